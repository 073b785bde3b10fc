/*
 * Growable big-endian byte buffer implementing Guava's ByteArrayDataOutput: every write first
 * grows the array if needed, then stores bytes at length and advances it. data and length are
 * public, so callers can read written bytes without a copy; only the first length bytes are
 * meaningful, and toByteArray copies exactly those.
 */
package com.selrobex.common.io;

import java.io.IOException;
import java.util.Arrays;

import shadow.com.google.common.google.common.io.ByteArrayDataOutput;

public final class ByteOutput implements ByteArrayDataOutput {

    /**
     * Public and mutable; the array is replaced whenever it grows, so a held reference to an old
     * array goes stale.
     */
    public byte[] data;
    public int length;

    public ByteOutput(int capacity) {
        this(new byte[capacity], 0);
    }

    /**
     * Treats all bytes of the array as already written, so later writes append after them; reset
     * makes writes overwrite from index 0.
     */
    public ByteOutput(byte[] data) {
        this(data, data.length);
    }

    public ByteOutput(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, length);
    }

    public void reset() {
        length = 0;
    }

    void ensureCapacity(int n) {
        if (n > data.length) {
            // Doubles the array or jumps straight to n: capacity 10 needing 25 becomes 25, needing
            // 12 becomes 20; capacity 0 uses n.
            data = Arrays.copyOf(data, Math.max(data.length << 1, n));
        }
    }

    public void write(int b) {
        ensureCapacity(length + 1);
        data[length++] = (byte) b;
    }

    public void write(byte b[]) {
        write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) {
        ensureCapacity(length + len);
        System.arraycopy(b, off, data, length, len);
        length += len;
    }

    public final void writeBoolean(boolean v) {
        writeByte(v ? 1 : 0);
    }

    public final void writeByte(int v) {
        ensureCapacity(length + 1);
        data[length++] = (byte) (v);
    }

    public final void writeShort(int v) {
        ensureCapacity(length + 2);
        // High byte first: 0x1234 is stored as 0x12 then 0x34.
        data[length++] = (byte) ((v >>> 8) & 0xFF);
        data[length++] = (byte) ((v >>> 0) & 0xFF);
    }

    public final void writeChar(int v) {
        ensureCapacity(length + 2);
        data[length++] = (byte) ((v >>> 8) & 0xFF);
        data[length++] = (byte) ((v >>> 0) & 0xFF);
    }

    public final void writeInt(int v) {
        ensureCapacity(length + 4);
        data[length++] = (byte) ((v >>> 24) & 0xFF);
        data[length++] = (byte) ((v >>> 16) & 0xFF);
        data[length++] = (byte) ((v >>> 8) & 0xFF);
        data[length++] = (byte) ((v >>> 0) & 0xFF);
    }

    public final void writeLong(long v) {
        ensureCapacity(length + 8);
        data[length++] = (byte) ((v >>> 56) & 0xFF);
        data[length++] = (byte) ((v >>> 48) & 0xFF);
        data[length++] = (byte) ((v >>> 40) & 0xFF);
        data[length++] = (byte) ((v >>> 32) & 0xFF);
        data[length++] = (byte) ((v >>> 24) & 0xFF);
        data[length++] = (byte) ((v >>> 16) & 0xFF);
        data[length++] = (byte) ((v >>> 8) & 0xFF);
        data[length++] = (byte) ((v >>> 0) & 0xFF);
    }

    public final void writeFloat(float v) {
        writeInt(Float.floatToIntBits(v));
    }

    public final void writeDouble(double v) {
        writeLong(Double.doubleToLongBits(v));
    }

    public final void writeBytes(String s) {
        final int len = s.length();
        ensureCapacity(length + len);
        // Keeps only the low 8 bits of each char, one byte per char.
        for (int i = 0; i < len; i++)
            data[length++] = (byte) s.charAt(i);
    }

    public final void writeChars(String s) {
        final int len = s.length();
        // Two bytes per char, high byte first, so "ab" takes four bytes.
        ensureCapacity(length + 2 * len);
        for (int i = 0; i < len; i++) {
            int v = s.charAt(i);
            data[length++] = (byte) ((v >>> 8) & 0xFF);
            data[length++] = (byte) ((v >>> 0) & 0xFF);
        }
    }

    public final void writeUTF(String str) {
        try {
            // StringIO writes the string into this buffer; its checked IOException is rethrown
            // unchecked, since this writeUTF declares none.
            StringIO.INSTANCE.write(str, this);
        }
        catch (IOException e) {
            // should never happen
            throw new RuntimeException(e);
        }
    }
}
