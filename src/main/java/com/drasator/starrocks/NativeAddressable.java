package com.drasator.starrocks;

/**
 * Something backed by a native object.
 */
public interface NativeAddressable {

    /**
     * @return the address of the native object
     */
    long nativeAddress();

    /**
     * @return whether the native object is still there
     */
    boolean isValid();
}
