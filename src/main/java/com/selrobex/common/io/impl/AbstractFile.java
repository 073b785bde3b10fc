/*
 * Implements the typed reads and writes of an IOFile on top of single-byte readByte and writeByte
 * calls, and stores the file's name, mode and directory. Multi-byte numbers are laid out
 * big-endian, and floating-point values go through their raw IEEE bit patterns. Strings are a
 * four-byte byte count followed by UTF-8 bytes. Variable-length integers carry seven bits per
 * byte, lowest group first, with the high bit marking that another byte follows. Each positional
 * overload computes the offset of every byte from the given position, while the unpositioned
 * overloads write one byte after another through writeByte.
 */
package com.selrobex.common.io.impl;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.IOFile;

import java.io.IOException;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.primitives.Shorts;

public abstract class AbstractFile extends AbstractByteReader implements IOFile {

    protected final IOFile.Mode mMode;


    protected final String mName;

    protected final Directory mDir;

    public AbstractFile(String theName, IOFile.Mode theMode, Directory theDir) {
        mName = theName;
        mMode = theMode;
        mDir = theDir;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Directory getDirectory() {
        return mDir;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return mName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Mode mode() {
        return mMode;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int read(final byte[] theData) throws IOException {
        // Fills the whole array one byte at a time through the sequential readByte, so the count
        // returned is always the array length.
        for (int i = 0; i < theData.length; i++) {
            theData[i] = readByte();
        }


        return theData.length;
    }

    @Override
    public int read(final byte[] theData, final int offset, final int size, final long thePosition) throws IOException {
        // Byte i of the range is read from thePosition plus i and stored at offset plus i, so the
        // file range and the array range line up byte for byte.
        for (int i = 0; i < size; i++) {
            theData[offset + i] = readByte(thePosition + i);
        }


        return theData.length;
    }

    @Override
    public int read(final byte[] theData, final long thePosition) throws IOException {
        return read(theData, 0, theData.length, thePosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int readInt(final long thePosition) throws IOException {
        // Big-endian: the first byte becomes the top eight bits. The & 0xff masks are needed
        // because a byte such as 0xFF would otherwise widen to -1 and set every higher bit of the
        // result.
        int a = (readByte(thePosition) & 0xff) << 24;
        int b = (readByte(thePosition + 1) & 0xff) << 16;
        int c = (readByte(thePosition + 2) & 0xff) << 8;
        int d = readByte(thePosition + 3) & 0xff;

        return a | b | c | d;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long readLong(long thePosition) throws IOException {
        long a = readInt(thePosition);
        long b = readInt(thePosition + 4);

        // The low word is masked because readInt returns a signed value, so a low word of
        // 0x80000000 would otherwise sign-extend and fill the high word with ones.
        return (a << 32) | (b & 0xffffffffL);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double readDouble(final long thePosition) throws IOException {
        return Double.longBitsToDouble(readLong(thePosition));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float readFloat(final long thePosition) throws IOException {
        return Float.intBitsToFloat(readInt(thePosition));
    }

    @Override
    public int readVInt(long thePosition) throws IOException {
        byte b = readByte(thePosition++);

        // Example: bytes 0xAC 0x02 give 0x2C = 44 from the first byte. Its high bit is set, so the
        // second byte adds 2 << 7 = 256, and the result is 300.
        int i = b & 0x7F;
        for (int shift = 7; (b & 0x80) != 0; shift += 7) {
            b = readByte(thePosition++);
            i |= (b & 0x7F) << shift;
        }

        return i;
    }

    @Override
    public long readVLong(long thePosition) throws IOException {
        byte b = readByte(thePosition++);

        long i = b & 0x7F;
        for (int shift = 7; (b & 0x80) != 0; shift += 7) {
            b = readByte(thePosition++);
            i |= (b & 0x7FL) << shift;
        }

        return i;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String readString(long thePosition) throws IOException {
        // Reads the four-byte length written by writeString, then reads that many bytes starting
        // just after it.
        int length = readInt(thePosition);

        byte[] bytes = new byte[length];

        read(bytes, thePosition + 4);

        return new String(bytes, 0, length, "UTF-8");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(byte[] theData) throws IOException {
        for (int i = 0; i < theData.length; i++) {
            writeByte(theData[i]);
        }
    }

    @Override
    public void write(byte[] theData, long thePosition) throws IOException {
        for (int i = 0; i < theData.length; i++) {
            writeByte(theData[i], thePosition + i);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeInt(int theValue) throws IOException {
        // Writes the most significant byte first, matching readInt; each cast keeps only the low
        // eight bits of its shift.
        writeByte((byte) (theValue >> 24));
        writeByte((byte) (theValue >> 16));
        writeByte((byte) (theValue >> 8));
        writeByte((byte) (theValue));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeInt(int theValue, long thePosition) throws IOException {
        writeByte((byte) (theValue >> 24), thePosition);
        writeByte((byte) (theValue >> 16), thePosition + 1);
        writeByte((byte) (theValue >> 8), thePosition + 2);
        writeByte((byte) (theValue), thePosition + 3);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeLong(long theValue) throws IOException {
        // The high half is written before the low half, giving the same eight-byte big-endian
        // layout that readLong expects.
        writeInt((int) (theValue >> 32));
        writeInt((int) theValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeLong(long theValue, long thePosition) throws IOException {
        writeInt((int) (theValue >> 32), thePosition);
        writeInt((int) theValue, thePosition + 4);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeDouble(double theValue) throws IOException {
        writeLong(Double.doubleToLongBits(theValue));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeDouble(double theValue, long thePosition) throws IOException {
        writeLong(Double.doubleToLongBits(theValue), thePosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeFloat(float theValue) throws IOException {
        writeInt(Float.floatToIntBits(theValue));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeFloat(float theValue, long thePosition) throws IOException {
        writeInt(Float.floatToIntBits(theValue), thePosition);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeString(String theValue) throws IOException {
        byte[] aBytes = theValue.getBytes(Charsets.UTF_8);

        // The prefix counts UTF-8 bytes, not characters; for example a single é takes two bytes,
        // so the prefix is 2.
        writeInt(aBytes.length);
        write(aBytes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeString(String theValue, long thePosition) throws IOException {
        byte[] aBytes = theValue.getBytes(Charsets.UTF_8);

        writeInt(aBytes.length, thePosition);
        write(aBytes, thePosition + 4);
    }


    @Override
    public void writeVInt(int theValue) throws IOException {
        // Emits the low seven bits with the high bit set while any higher bit remains. Example:
        // 300 gives 0xAC, then 300 >>> 7 = 2 is written as the final byte 0x02. The unsigned shift
        // makes a negative value end after five bytes instead of looping forever.
        while ((theValue & ~0x7F) != 0) {
            writeByte((byte) ((theValue & 0x7F) | 0x80));
            theValue >>>= 7;
        }
        writeByte((byte) theValue);
    }

    @Override
    public void writeVInt(int theValue, long thePosition) throws IOException {
        while ((theValue & ~0x7F) != 0) {
            writeByte((byte) ((theValue & 0x7F) | 0x80), thePosition++);
            theValue >>>= 7;
        }
        writeByte((byte) theValue, thePosition);
    }

    @Override
    public void writeVLong(long theValue) throws IOException {
        // Same scheme as writeVInt over 64 bits; a negative long takes ten bytes, because the
        // unsigned shift clears the sign bit after the first step.
        while ((theValue & ~0x7FL) != 0) {
            writeByte((byte) ((theValue & 0x7FL) | 0x80L));
            theValue >>>= 7;
        }
        writeByte((byte) theValue);
    }

    @Override
    public void writeVLong(long theValue, long thePosition) throws IOException {
        while ((theValue & ~0x7FL) != 0) {
            writeByte((byte) ((theValue & 0x7FL) | 0x80L), thePosition++);
            theValue >>>= 7;
        }
        writeByte((byte) theValue, thePosition);
    }

    @Override
    public void writeShort(short theValue) throws IOException {
        // Guava's Shorts.toByteArray returns the two bytes big-endian, consistent with the other
        // numeric writes.
        byte[] aBytes = Shorts.toByteArray(theValue);

        for (byte aByte : aBytes) {
            writeByte(aByte);
        }
    }

    @Override
    public void write(byte[] theData, int theOffset, int theLength) throws IOException {
        write(theData, getPosition(), theOffset, theLength);
    }

    @Override
    public void write(byte[] theData, long thePosition, int theOffset, int theLength) throws IOException {
        // Stops at the end of the array as well as after theLength bytes, so a range running past
        // the array is silently shortened. The counter j is the offset from thePosition for each
        // byte written.
        for (int i = theOffset, j = 0; i < theOffset + theLength && i < theData.length; i++, j++) {
            writeByte(theData[i], thePosition + j);
        }
    }

    @Override
    public boolean isOverflowed() {
        // This class never reports overflow.
        return false;
    }

    @Override
    public String toString() {
        return getName();
    }
}
