package com.selrobex.common.io.impl;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.Page;
import com.selrobex.common.io.PageByteWriter;
import com.selrobex.common.io.PagedFile;
import com.selrobex.common.io.mem.MemoryByteReader;
import com.selrobex.common.primitives.Serializers;

import java.io.IOException;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Default implementation of a page file
 *
 */
final class SinglePage extends AbstractPage {

	/** Number of bytes at the start of each page reserved for the header. **/
	private static final int HEADER_SIZE = 4;

	/**
	 * Construct a new page
	 *
	 * @param theFile the file containing the page
	 * @param theFilePosition the file position
	 * @param theID the id of the page
	 */
	public SinglePage(PagedFile theFile, long theFilePosition, long theID) {
		super(theFile, theFilePosition, theID);	}

	@Override
	public int getMaxSize() {
		// The first HEADER_SIZE bytes of a page hold the payload length, so a 4096-byte page
		// carries at most 4092 bytes.
		return mPagedFile.getPageSize() - HEADER_SIZE;
	}

	@Override
	public ByteReader read() throws IOException {
		final int aPageSize = mPagedFile.getPageSize();

		final byte[] data = new byte[aPageSize];

		mPagedFile.getFile().read(data, mFilePosition);

		// The header holds the payload length that Writer.flush stored.
		final int length = Serializers.INT.deserialize(data, 0);

		// A length larger than the page can hold means the header is invalid, so the read fails
		// instead of running past the buffer.
		if (length > getMaxSize()) {
			throw new IOException("Data is too big for page. " + length + " > " + getMaxSize());
		}

		return new MemoryByteReader(data, HEADER_SIZE, length) {
			@Override
			public String toString() {
				return SinglePage.this.toString();
			}
		};
	}
	
	@Override
	public PageByteWriter write() throws IOException {
		return new Writer(this);
	}	

	@Override
	public PageByteWriter append() throws IOException {
		final int aPageSize = mPagedFile.getPageSize();

		final byte[] data = new byte[aPageSize];

		mPagedFile.getFile().read(data, mFilePosition);

		// Appending resumes at the stored length and keeps the existing payload in the buffer, so
		// the next flush rewrites it unchanged.
		final int length = Serializers.INT.deserialize(data, 0);

		return new Writer(this, data, length);
	}

	private static class Writer extends AbstractByteWriter implements PageByteWriter {

		/** The data */
		private final byte[] bytes;

		/** Max number of bytes to write to the array */
		private int maxPosition;

		/** Current position in the array */
		private int position;

		/** Flag indicating whether the writer has overflowed */
		private boolean overflowed;

		/** Page this writer is for */
		private SinglePage page;

		public Writer(SinglePage thePage) {
			page = thePage;
			bytes = new byte[page.mPagedFile.getPageSize()];
			// Positions and limits count payload bytes only; the header is added when indexing
			// into bytes.
			maxPosition = bytes.length - HEADER_SIZE;
			position = 0;
			overflowed = false;
		}

		public Writer(SinglePage thePage, byte[] theData, int thePosition) {
			page = thePage;
			bytes = theData;
			maxPosition = bytes.length - HEADER_SIZE;
			position = thePosition;
			overflowed = false;
		}

		@Override
		public boolean isOverflowed() {
			return overflowed;
		}

		/**
		 * Checks if there is <code>theLength</code> bytes available and returns
		 * the offset into the byte[] where they are available.
		 * 
		 * @param theLength the length 
		 * @return the offset into this buffer where <code>theLength</code> bytes are available.
		 */
		private int offset(int theLength) {
			int offset = HEADER_SIZE + position;

			// move our position
			position += theLength;

			// Overflow is sticky: after one failed write every later write is dropped, and
			// position stays at the end of the last write that fit. setPosition does not clear the
			// flag.
			overflowed = overflowed || position > maxPosition;

			if (overflowed) {
				position -= theLength;
				
				// the offset is invalid, return -1
				offset = -1;
			}

			return offset;
		}

		@Override
		public void writeByte(byte b) {
			final int offset = offset(1);
			if (offset != -1) {
				bytes[offset] = b;
			}
		}

		@Override
		public void writeShort(short theShort) throws IOException {
			final int offset = offset(2);
			if (offset != -1) {
				Serializers.SHORT.serialize(theShort, bytes, offset);
			}
		}

		@Override
		public void writeInt(int i) throws IOException {
			final int offset = offset(4);
			if (offset != -1) {
				Serializers.INT.serialize(i, bytes, offset);
			}
		}

		@Override
		public void writeLong(long i) throws IOException {
			final int offset = offset(8);
			if (offset != -1) {
				Serializers.LONG.serialize(i, bytes, offset);
			}
		}

		@Override
		public void write(byte[] theData, int theOffset, int theLength) throws IOException {
			final int offset = offset(theLength);
			if (offset != -1) {
				System.arraycopy(theData, theOffset, bytes, offset, theLength);
			}
		}

		@Override
		public void limit(final int thePageLimit) {

			// The limit is a payload position: it may not be below what is already written or
			// above the page's payload capacity.
			Preconditions.checkArgument(thePageLimit >= position, "The limit cannot be less than the current position: %s < %s", thePageLimit, maxPosition);
			Preconditions.checkArgument(thePageLimit <= page.getMaxSize(), "The limit cannot be greater than the page payload size: %s > %s", thePageLimit, page.getMaxSize());

			maxPosition = thePageLimit;
		}
		
		@Override
		public long length() throws IOException {
			// This reports the page's capacity, not the number of bytes written.
			return page.getMaxSize();
		}

		@Override
		public void setPosition(long thePosition) throws IOException {
			position = (int) thePosition;
		}		
		
		@Override
		public long getPosition() {
			return position;
		}

		@Override
		public void flush() throws IOException {
			// The header records the payload length; with 100 payload bytes, 104 bytes are written
			// at the page's file position.
			Serializers.INT.serialize(position, bytes, 0);

			// now write all the bytes to disk
			page.mPagedFile.getFile().write(bytes, page.mFilePosition, 0, HEADER_SIZE + position);
		}
		
	}

	/**
	 * Factory for creating new pages.
	 */
	public static class Factory implements Page.Factory {

		@Override
		public SinglePage create(PagedFile theFile, long theFilePosition, long theID) {
			return new SinglePage(theFile, theFilePosition, theID);
		}

		@Override
		public int getReservedPageSize() {
			// The page file reserves these header bytes in every page.
			return HEADER_SIZE;
		}
	}
}
