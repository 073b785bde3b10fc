/*
 * Sets the byte order as each buffer is made and keeps it on duplicates and slices, which
 * ByteBuffer otherwise returns big-endian. It also frees direct buffers early through the Unsafe
 * invokeCleaner method, found once by reflection in the static initialiser. When Unsafe or the
 * method is missing, the method stays null and freeing does nothing, leaving the memory to the
 * garbage collector.
 */
package com.selrobex.common.nio;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import com.selrobex.common.unsafe.UnsafeUtil;

/**
 * Creation and release of {@link ByteBuffer byte buffers} with a given byte order.
 */
public final class ByteBuffers {

    private static final Method INVOKE_CLEANER;

    static {
        // Stays null when the method is not found, which freeDirectByteBuffer takes to mean no
        // early release.
        Method aMethod = null;
        if (UnsafeUtil.UNSAFE_AVAILABLE) {
            try {
                aMethod = UnsafeUtil.UNSAFE.getClass().getMethod("invokeCleaner", ByteBuffer.class);
            }
            catch (NoSuchMethodException e) {
                // buffers are then released by the garbage collector
            }
        }
        INVOKE_CLEANER = aMethod;
    }

    private ByteBuffers() {
        throw new AssertionError();
    }

    public static ByteBuffer allocateDirect(final int theCapacity, final ByteOrder theOrder) {
        // A new direct buffer is big-endian until its order is set.
        return ByteBuffer.allocateDirect(theCapacity).order(theOrder);
    }

    public static ByteBuffer wrap(final byte[] theBytes, final ByteOrder theOrder) {
        return ByteBuffer.wrap(theBytes).order(theOrder);
    }

    public static ByteBuffer wrap(final byte[] theBytes, final int theOffset, final int theLength, final ByteOrder theOrder) {
        return ByteBuffer.wrap(theBytes, theOffset, theLength).order(theOrder);
    }

    /**
     * Returns a duplicate of the buffer (sharing its content, with its own position and limit) that keeps its byte
     * order.
     */
    public static ByteBuffer duplicate(final ByteBuffer theBuffer) {
        // ByteBuffer.duplicate always returns a big-endian buffer, so the order is copied
        // explicitly.
        return theBuffer.duplicate().order(theBuffer.order());
    }

    /**
     * Returns a slice of the buffer, from its position to its limit, that keeps its byte order.
     */
    public static ByteBuffer slice(final ByteBuffer theBuffer) {
        // A slice also starts big-endian, and its index 0 is the source's current position.
        return theBuffer.slice().order(theBuffer.order());
    }

    /**
     * Maps a region of the file.
     */
    public static MappedByteBuffer map(final FileChannel theChannel, final FileChannel.MapMode theMode, final long thePosition,
                                       final long theSize, final ByteOrder theOrder) throws IOException {
        final MappedByteBuffer aBuffer = theChannel.map(theMode, thePosition, theSize);
        // This is a separate statement because order returns a plain ByteBuffer, which would lose
        // the MappedByteBuffer type.
        aBuffer.order(theOrder);
        return aBuffer;
    }

    /**
     * Releases the memory of a direct buffer now, rather than when it is garbage collected; the buffer must not be
     * used afterwards. Other buffers are left as they are.
     */
    public static void freeDirectByteBuffer(final ByteBuffer theBuffer) {
        // Heap buffers hold no native memory, so they and null are ignored.
        if (theBuffer == null || !theBuffer.isDirect() || INVOKE_CLEANER == null) {
            return;
        }
        try {
            INVOKE_CLEANER.invoke(UnsafeUtil.UNSAFE, theBuffer);
        }
        catch (ReflectiveOperationException | RuntimeException e) {
            // a slice or duplicate cannot be freed: it is released with the buffer it views
        }
    }
}
