/*
 * Moves whole page buffers to and from disk with positional channel reads and writes. The file is
 * chosen by the sign of the page address, and the byte position comes from the table.
 */
package com.selrobex.drasator.dht.impl;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads and writes page buffers at their places in the files of a hash table: bucket pages in the table file, overflow
 * pages in the overflow file.
 */
final class NativeBufferIO implements HashPageIO {

	private final PagedDiskHashTable mTable;

	NativeBufferIO(final PagedDiskHashTable theTable) {
		mTable = theTable;
	}

	private FileChannel channel(final int theAddress) {
		// Addresses of 0 and above are bucket pages; negative ones are overflow pages.
		final RandomAccessFile aFile = theAddress >= 0 ? mTable.file : mTable.overflowFile;
		return aFile.getChannel();
	}

	@Override
	public void read(final int theAddress, final NativeBuffer theBuffer) throws IOException {
		final FileChannel aChannel = channel(theAddress);
		final ByteBuffer aBuffer = theBuffer.asByteBuffer();
		long aPosition = mTable.filePosition(theAddress);
		while (aBuffer.hasRemaining()) {
			// A positional read leaves the channel's position unchanged and may return fewer bytes
			// than asked for, hence the loop.
			final int aRead = aChannel.read(aBuffer, aPosition);
			if (aRead < 0) {
				// a page never written in full reads as zeros
				while (aBuffer.hasRemaining()) {
					// Zeros in the header read back as no entries and no overflow page.
					aBuffer.put((byte) 0);
				}
				break;
			}
			aPosition += aRead;
		}
	}

	@Override
	public void write(final int theAddress, final NativeBuffer theBuffer) throws IOException {
		final FileChannel aChannel = channel(theAddress);
		final ByteBuffer aBuffer = theBuffer.asByteBuffer();
		long aPosition = mTable.filePosition(theAddress);
		while (aBuffer.hasRemaining()) {
			// A write may also take only part of the buffer, so it repeats until all of it is
			// written.
			aPosition += aChannel.write(aBuffer, aPosition);
		}
	}
}
