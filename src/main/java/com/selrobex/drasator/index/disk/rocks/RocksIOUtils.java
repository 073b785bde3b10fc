/*
 * Reads transaction ids stored bitwise-inverted at the tail of element keys, and copies the part
 * of a key before that tail, reusing the caller's buffer when its length already fits.
 */
package com.selrobex.drasator.index.disk.rocks;

import com.selrobex.common.primitives.Serializers;

import java.io.IOException;
import java.util.Arrays;

public class RocksIOUtils {

    /**
     * Deserialize the txn Id from the given {@code elementKey} at {@code offset}.
     *
     * @param offset       where the long txnId begins
     * @return the txn Id, deserialized from inverted long
     */
    public static long readTransactionId(byte[] elementKey, int offset) throws IOException {
        final long encodedTxn = Serializers.LONG.deserialize(elementKey, offset);
        // Inverting undoes the stored encoding. For example, eight 0xFF bytes deserialize to -1,
        // which yields txn id 0.
        return ~encodedTxn;
    }

    public static long readTxnId(byte[] elementKey, int overheadSize) throws IOException {
        // The id starts overheadSize bytes before the end; a 16-byte key with overhead 8 is read
        // at offset 8.
        return readTransactionId(elementKey, elementKey.length - overheadSize);
    }

    static byte[] extractPrefix(byte[] element, int offset, int length, byte[] currPrefix, int overheadSize) {
        // The buffer is reused only when its length equals length - overheadSize; otherwise a new
        // one is allocated.
        if (currPrefix == null || currPrefix.length != length - overheadSize) {
            currPrefix = new byte[length - overheadSize];
        }

        System.arraycopy(element, offset, currPrefix, 0, length - overheadSize);

        return currPrefix;
    }

    public static void main(String... args) throws IOException {
        byte[] b = new byte[16];
        Arrays.fill(b, (byte) 0xFF);
        b[0] = (byte) 0x7F;
        long txnId1 = readTxnId(b, 8);

        b[b.length - 1] = (byte) 0xFC;
        long txnId2 = readTxnId(b, 8);

        System.out.printf("%d,%d%n", txnId1, txnId2);
    }
}
