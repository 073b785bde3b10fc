/*
 * Presents the pushback bytes and then the underlying reader as one stream, whose position 0 is
 * the first pushback byte. mStart records where the reader stood when it was wrapped. A position
 * past the pushback maps to mStart plus the excess: with 3 pushback bytes and the reader at 100,
 * position 5 is reader position 102. Seeking back into the pushback also rewinds the reader to
 * mStart, so reading carries on there once the pushback is used up.
 */
package com.selrobex.common.io.impl;

import java.io.IOException;

import com.selrobex.common.io.ByteReader;

/**
 * Reads given bytes first, then the bytes of a reader, e.g. to read again bytes read ahead. The position counts the
 * given bytes too.
 */
public final class PushbackByteReader extends AbstractByteReader {

    private final ByteReader mReader;

    private final byte[] mPushback;

    private final long mStart;

    private int mPushbackPosition = 0;

    public PushbackByteReader(final ByteReader theReader, final byte[] thePushback) throws IOException {
        mReader = theReader;
        mPushback = thePushback;
        mStart = theReader.getPosition();
    }

    @Override
    public byte readByte() throws IOException {
        return mPushbackPosition < mPushback.length ? mPushback[mPushbackPosition++] : mReader.readByte();
    }

    @Override
    public long length() throws IOException {
        // Only the reader's bytes from mStart on are counted.
        return mPushback.length + mReader.length() - mStart;
    }

    @Override
    public long getPosition() throws IOException {
        return mPushbackPosition < mPushback.length ? mPushbackPosition : mPushback.length + mReader.getPosition() - mStart;
    }

    @Override
    public void setPosition(final long thePosition) throws IOException {
        if (thePosition < mPushback.length) {
            mPushbackPosition = (int) thePosition;
            mReader.setPosition(mStart);
        }
        else {
            mPushbackPosition = mPushback.length;
            mReader.setPosition(mStart + thePosition - mPushback.length);
        }
    }
}
