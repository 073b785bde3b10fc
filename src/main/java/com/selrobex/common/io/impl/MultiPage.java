/*
 * Stores content of any length in a chain of fixed size pages of one page manager, linked by the
 * next field in each page's header. Reading follows the chain from this page and joins the data of
 * each page into one array, which read hands out as an in-memory reader. Writing is buffered:
 * write and append return a Writer that collects bytes in memory, starting empty or with the
 * current content. Only the Writer's flush calls store, which lays the bytes over the chain,
 * growing or shrinking it. The page holds no state beyond its file, position and id, so every read
 * goes to the file.
 */
package com.selrobex.common.io.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.primitives.Serializers;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A page whose content can be larger than a physical page: it goes on in further pages of the same manager. Each
 * physical page starts with the length of the data it holds (an int) and the id of the next page plus one (a long, 0
 * for none, so that a page never written has no next page).
 */
final class MultiPage extends AbstractPage {

    /**
     * 4 bytes for the data length plus 8 for the next page id plus one.
     */
    private static final int HEADER_SIZE = 12;

    MultiPage(final PagedFile theFile, final long theFilePosition, final long theID) {
        super(theFile, theFilePosition, theID);
    }

    @Override
    public int getMaxSize() {
        return Integer.MAX_VALUE - HEADER_SIZE;
    }

    private PageManager manager() {
        return mPagedFile.getPageManager();
    }

    private byte[] readPhysical() throws IOException {
        final byte[] aData = new byte[mPagedFile.getPageSize()];
        mPagedFile.getFile().read(aData, mFilePosition);
        return aData;
    }

    /**
     * Returns the pages of the chain, this one first.
     */
    private List<MultiPage> chain() throws IOException {
        final List<MultiPage> aChain = new ArrayList<>();
        MultiPage aPage = this;
        while (aPage != null) {
            aChain.add(aPage);
            // The next field sits after the int length. Subtracting one turns a stored 0 into -1,
            // the end of the chain, and a stored 8 into page 7.
            final long aNext = Serializers.LONG.deserialize(aPage.readPhysical(), 4) - 1;
            // The walk also stops once the chain has more pages than the manager's size() reports,
            // so a loop of links in damaged headers cannot run forever.
            aPage = aNext < 0 || aChain.size() > manager().size() ? null : (MultiPage) manager().getPage(aNext);
        }
        return aChain;
    }

    private byte[] content() throws IOException {
        byte[] aResult = new byte[0];
        for (MultiPage aPage : chain()) {
            final byte[] aData = aPage.readPhysical();
            // The stored length is kept between 0 and the page's data room, so a damaged or never
            // written header cannot copy beyond the page. With 4096 byte pages, a stored 5000
            // reads 4084 bytes.
            final int aLength = Math.max(0, Math.min(Serializers.INT.deserialize(aData, 0), aData.length - HEADER_SIZE));
            final int aOld = aResult.length;
            aResult = Arrays.copyOf(aResult, aOld + aLength);
            System.arraycopy(aData, HEADER_SIZE, aResult, aOld, aLength);
        }
        return aResult;
    }

    @Override
    public ByteReader read() throws IOException {
        final byte[] aContent = content();
        // The reader works on a copy of the content taken now, so later writes to the page do not
        // show in it.
        return new MemoryByteReader(aContent, 0, aContent.length) {
            @Override
            public String toString() {
                return MultiPage.this.toString();
            }
        };
    }

    @Override
    public PageByteWriter write() throws IOException {
        return new Writer(new byte[0]);
    }

    @Override
    public PageByteWriter append() throws IOException {
        // Appending starts from the whole current content, with the writer positioned at its end.
        return new Writer(content());
    }

    /**
     * Writes the content over the chain of pages, reusing its pages, taking new ones as needed and freeing the rest.
     */
    private void store(final byte[] theContent, final int theLength) throws IOException {
        final List<MultiPage> aChain = chain();
        final int aChunk = mPagedFile.getPageSize() - HEADER_SIZE;
        // The page count is rounded up and is at least one, so empty content still leaves this
        // page with a zero length and no next page. With 4084 data bytes a page, 10000 bytes need
        // 3 pages.
        final int aPages = Math.max(1, (theLength + aChunk - 1) / aChunk);
        // Missing pages are taken from the manager, and excess pages at the end of the old chain
        // are freed. This page always stays first, so its id keeps naming the content.
        while (aChain.size() < aPages) {
            aChain.add((MultiPage) manager().newPage());
        }
        for (int i = aPages; i < aChain.size(); i++) {
            manager().freePage(aChain.get(i).getID());
        }
        for (int i = 0; i < aPages; i++) {
            final MultiPage aPage = aChain.get(i);
            final int aFrom = i * aChunk;
            final int aLength = Math.min(aChunk, theLength - aFrom);
            // Only the header and the data are written. The rest of the page keeps its old bytes,
            // which reads skip because of the stored length.
            final byte[] aData = new byte[HEADER_SIZE + Math.max(0, aLength)];
            Serializers.INT.serialize(Math.max(0, aLength), aData, 0);
            // Each header links to the next page's id plus one, and the last page holds 0.
            Serializers.LONG.serialize(i + 1 < aPages ? aChain.get(i + 1).getID() + 1 : 0, aData, 4);
            if (aLength > 0) {
                System.arraycopy(theContent, aFrom, aData, HEADER_SIZE, aLength);
            }
            aPage.mPagedFile.getFile().write(aData, aPage.mFilePosition, 0, aData.length);
        }
    }

    /**
     * Buffers the whole content in memory. Nothing reaches the file until flush.
     */
    private final class Writer extends AbstractByteWriter implements PageByteWriter {

        private byte[] mBytes;

        private int mPosition;

        private int mLength;

        /**
         * A byte that would pass mLimit is dropped and marks the writer overflowed. From then on
         * every byte is dropped, so callers must check isOverflowed.
         */
        private int mLimit = getMaxSize();

        private boolean mOverflowed = false;

        Writer(final byte[] theContent) {
            mBytes = Arrays.copyOf(theContent, Math.max(64, theContent.length));
            mPosition = theContent.length;
            mLength = theContent.length;
        }

        @Override
        public boolean isOverflowed() {
            return mOverflowed;
        }

        @Override
        public void writeByte(final byte theValue) {
            if (mOverflowed || mPosition + 1 > mLimit) {
                mOverflowed = true;
                return;
            }
            if (mPosition >= mBytes.length) {
                // Capacity doubles, starting from at least 64 bytes.
                mBytes = Arrays.copyOf(mBytes, Math.max(mBytes.length * 2, mPosition + 1));
            }
            mBytes[mPosition++] = theValue;
            mLength = Math.max(mLength, mPosition);
        }

        @Override
        public void limit(final int theLimit) {
            // The limit cannot go below the current position, so the bytes already written up to
            // it still fit.
            Preconditions.checkArgument(theLimit >= mPosition, "The limit cannot be less than the current position: %s < %s", theLimit, mPosition);
            mLimit = theLimit;
        }

        @Override
        public long length() {
            return mLength;
        }

        @Override
        public long getPosition() {
            return mPosition;
        }

        @Override
        public void setPosition(final long thePosition) {
            mPosition = (int) thePosition;
            // Moving the position also truncates the content there, so seeking back and then
            // flushing drops the later bytes.
            mLength = mPosition;
        }

        @Override
        public void flush() throws IOException {
            // Each flush rewrites the whole buffered content over the chain.
            store(mBytes, mLength);
        }
    }

    public static class Factory implements Page.Factory {
        @Override
        public MultiPage create(final PagedFile theFile, final long theFilePosition, final long theID) {
            return new MultiPage(theFile, theFilePosition, theID);
        }

        @Override
        public int getReservedPageSize() {
            // Reports the header bytes that each physical page keeps for the chain.
            return HEADER_SIZE;
        }
    }
}
