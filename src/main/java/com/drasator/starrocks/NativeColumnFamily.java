package com.drasator.starrocks;

public interface NativeColumnFamily extends NativeAddressable {
    /**
     * Address of the database holding this column family.
     */
    long dbAddress();

    String getName();

    int getCFId();

    /**
     * @return the exact number of the keys in the column family
     */
    long size();

    /**
     * @return the approximate number of the keys in the column family
     */
    long estimatedSize();

    void flush();
}
