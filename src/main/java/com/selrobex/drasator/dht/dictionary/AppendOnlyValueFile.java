/*
 * Stores dictionary values one after another in a file and gives each value its file offset as its
 * id. initialize must run before any other method, because it sets the segment size and the
 * allocator that write, writeHeader, usedLength and toString all use. On a new file it starts the
 * allocator just past the header and writes a header. On an existing one it checks the magic and
 * segment size, then restores the value count, end offset and used bytes. Subclasses supply the
 * actual reads and writes of header and value bytes.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.io.ByteOutput;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Path;

/**
 * A value file that only appends: each value is written at the next free offset of the file (the start of the next
 * segment when it does not fit in the current one), and its offset is its id. The file starts with a 256-byte header
 * holding the number of values, the end offset, the segment size and the bytes used, in the format of the other value
 * files of the hash dictionary.
 */
public abstract class AppendOnlyValueFile extends AbstractValueFile {

	/**
	 * Values start after the header
	 */
	protected static final int HEADER_SIZE = 256;

	/**
	 * Set only by initialize; it tracks the end of the file and the bytes in use, and both are
	 * saved in the header.
	 */
	private Allocator mAllocator;

	private int mSegmentSize;

	protected AppendOnlyValueFile(final MappingDictionary theDictionary, final Path theFile, final Metadata theOptions) throws IOException {
		super(theDictionary, theFile, theOptions);
	}

	/**
	 * @return the first segment of the file, positioned at the header
	 */
	protected abstract ByteBuffer readHeaderData() throws IOException;

	/**
	 * Write the header at the start of the file
	 */
	protected abstract void writeHeaderData(ByteOutput theHeaderData) throws IOException;

	/**
	 * Write the bytes at the offset, which was allocated for them
	 */
	protected abstract void writeAllocated(ByteOutput theBytes, long theOffset) throws IOException;

	/**
	 * Start a new file, or read the header of the existing one
	 */
	protected void initialize(final boolean theFirstTime, final int theSegmentSize) throws IOException {
		mSegmentSize = theSegmentSize;

		if (theFirstTime) {
			// The allocator starts at HEADER_SIZE so the first value never overwrites the header.
			// It is created before writeHeader, which reads its totals.
			mAllocator = new AppendOnlyAllocator(HEADER_SIZE, 0, theSegmentSize);
			writeHeader();
			return;
		}

		// The duplicate is read big-endian from position 0, which leaves the subclass's buffer
		// unmoved and matches the order ByteOutput wrote the fields in.
		final ByteBuffer aHeader = readHeaderData().duplicate().order(ByteOrder.BIG_ENDIAN);
		aHeader.position(0);

		final int aMagic = aHeader.getInt();
		if (aMagic != HashDictionary.MAGIC) {
			throw new IOException("Not a dictionary value file: " + this);
		}
		// the version
		aHeader.getInt();

		// The four longs follow the magic and version, in the order writeHeader writes them:
		// count, end offset, segment size and bytes used.
		final long aSize = aHeader.getLong();
		final long aEndOffset = aHeader.getLong();
		final long aSegmentSize = aHeader.getLong();
		final long aUsedLength = aHeader.getLong();

		// Offsets depend on where segments break, so a file opened with a different segment size
		// would place new values wrongly; it is refused instead.
		if (aSegmentSize != theSegmentSize) {
			throw new IOException("The value file was written with segments of " + aSegmentSize + " bytes, not " + theSegmentSize);
		}

		// The count is added to the size counter rather than set, so it assumes that counter
		// starts at zero before initialize.
		size.add(aSize);
		// The max keeps a stored end offset that is smaller than the header, such as 0, from
		// placing values inside the header.
		mAllocator = new AppendOnlyAllocator(Math.max(aEndOffset, HEADER_SIZE), aUsedLength, theSegmentSize);
	}

	/**
	 * Write the header with the current counts
	 */
	protected void writeHeader() throws IOException {
		final ByteOutput aHeader = new ByteOutput(HEADER_SIZE);

		aHeader.writeInt(HashDictionary.MAGIC);
		aHeader.writeInt(HashDictionary.VERSION);

		// The field order here is the layout initialize reads back, so the two must change
		// together.
		aHeader.writeLong(estimatedSize());
		aHeader.writeLong(mAllocator.getTotalSize());
		aHeader.writeLong(mSegmentSize);
		aHeader.writeLong(mAllocator.getUsedSize());

		// The -1 fills the lengthValidated field, which this class never reads back.
		aHeader.writeInt(-1); // lengthValidated

		aHeader.writeBoolean(mValueIO.isCompressURIs());
		aHeader.writeBoolean(mValueIO.isCompressLiteralTypes());
		aHeader.writeInt(mValueIO.getCompressLiteralThreshold());

		// the whole header is written, padded with zeros
		aHeader.length = HEADER_SIZE;

		writeHeaderData(aHeader);
	}

	/**
	 * Appends the value; the requested offset is not used, the offset of a value is where it was written
	 */
	@Override
	public long write(final ByteOutput theBytes, final long theRequestedOffset) throws IOException {
		// The id returned is the allocated offset, so ids grow as values are appended. The header
		// on disk is only updated when writeHeader is called again.
		final long aOffset = mAllocator.allocate(theBytes.length);
		writeAllocated(theBytes, aOffset);
		size.increment();
		return aOffset;
	}

	@Override
	public long usedLength() {
		return mAllocator.getUsedSize();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + mAllocator;
	}
}
