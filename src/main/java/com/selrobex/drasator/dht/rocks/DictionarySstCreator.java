/*
 * Collects fixed-size entries, each holding a value's bytes followed by a long id, sorts them on
 * disk by the value bytes, and writes the sorted stream into one or more LZ4-compressed SST files
 * that are committed to the database's dictionary. add passes entries through an in-memory buffer
 * into an external sorter backed by a temporary page manager. create may run only once: it flushes
 * what remains, finishes the sorter and streams the sorted entries into SST writers, starting a
 * new file after a fixed number of entries. close releases the sorter, the page manager and the
 * page builder.
 */
package com.selrobex.drasator.dht.rocks;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Exceptions;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.ExternalSorter;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexUpdateOptions;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.btree.impl.DiskExternalSorter;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.index.ByteArrayCompressor;
import com.drasator.starrocks.DictionarySstFileWriter;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.primitives.UnsignedBytes;

class DictionarySstCreator implements AutoCloseable {

	/**
	 * Entry width in bytes: the value bytes come first and the 8-byte id last, which leaves 20
	 * bytes for the value part.
	 */
	private static final int DICTIONARY_VALUE_SIZE = 28;

	/**
	 * Capacity of the in-memory buffer, which is also the size estimate handed to the sorter
	 * (1,048,576 entries).
	 */
	private final int SORTING_CHUNK_SIZE = 1 << 20;

	private static final int SST_MEMORY_BUFFER_SIZE = 1 << 20;

	/**
	 * Entries per SST file, counted as entries rather than bytes: a new file starts after 1 << 30
	 * entries.
	 */
	private static final long SST_FILE_SIZE = 1L << 30;

	private final NativeDatabase db;

	private final Metadata options;

	private final DiskDirectory dir;

	private final PageManager manager;

	private final ExternalSorter<byte[]> sorter;

	private final PageManagerBuilder builder;

	/**
	 * Entries gather here before they are passed to the sorter as one batch, and the buffer is
	 * cleared after each hand-off.
	 */
	private final BufferList<byte[]> buffer = BufferLists.fixed(SORTING_CHUNK_SIZE);

	/**
	 * Guards create so that sorting and SST writing run only once.
	 */
	private boolean created = false;

	private final CancelCheck cancellation;

	public DictionarySstCreator(NativeDatabase db, Metadata options, DiskDirectory dir, CancelCheck cancellation) throws IOException {
		this.db = db;
		this.options = options;
		this.dir = dir;
		this.builder = createPages(options);
		this.manager = builder.fileName("dictionary").build(dir);
		this.cancellation = cancellation;

		this.sorter = new DiskExternalSorter<>(
				manager.createTempManager(),
				Options.of(IndexUpdateOptions.ESTIMATED_SIZE, SORTING_CHUNK_SIZE),
				new ByteArrayCompressor(DICTIONARY_VALUE_SIZE),

				(left, right) -> {
					// Only the bytes before the trailing 8-byte id are compared as unsigned
					// values, so the id never affects the order; for two 28-byte entries the first
					// 20 bytes decide, and equal prefixes of equal length compare as 0.
					int minLength = Math.min(left.length - Long.BYTES, right.length - Long.BYTES); // exclude id part
					for (int i = 0; i < minLength; i++) {
						int result = UnsignedBytes.compare(left[i], right[i]);
						if (result != 0) {
							return result;
						}
					}

					return left.length - right.length;
				});
	}

	/**
	 * adds hashed value and id to sorter
	 */
	public void add(byte[] value, long id) throws IndexException {

		// A new 28-byte array is made for every entry, because the buffer holds the array itself
		// until it is sorted.
		ByteOutput output = new ByteOutput(new byte[DICTIONARY_VALUE_SIZE], 0);
		output.write(value);
		output.writeLong(id);

		// When add reports true, the whole buffer goes to the sorter as one batch and is emptied
		// for the next entries.
		if (buffer.add(output.data)) {
			sorter.values(buffer);

			buffer.clear();
		}
	}

	/**
	 * Sort added values and writes them to SST files
	 * @throws IndexException
	 */
	public void create() throws IndexException {
		PrintStream out = options.get(IndexOptions.PROGRESS_OUTPUT);

		// The maximum progress is the sorter's size, and progress advances by one for each entry
		// written.
		ProgressMonitor monitor = out == null ? ProgressMonitor.silent() :
		                          ProgressMonitor.builder("Creating dictionary")
		                                         .maxProgress(sorter.size())
		                                         .output(out)
		                                         .build();

		create(monitor);
	}

	/**
	 * Sort added values and writes them to SST files
	 * @throws IndexException
	 */
	public void create(ProgressReporter monitor) throws IndexException {
		Preconditions.checkState(!created, "Dictionary already created");
		created = true;

		// Entries still sitting in a partly filled buffer must reach the sorter before finish, or
		// they would be missing from the output.
		if(buffer.size() > 0) {
			sorter.values(buffer);
		}
		sorter.finish();

		dumpToSstFile(monitor);
	}

	private void dumpToSstFile(final ProgressReporter monitor) throws IndexException {
		int fileCount = 0;
		DictionarySstFileWriter writer = createDictionarySstFileWriter(fileCount);

		// each entry is the value hash followed by the id as a long, sorted by hash
		Iterator<byte[]> iterator = sorter.sort();

		try {
			long iteration = 0L;

			while (iterator.hasNext()) {

				// files have to be added in order
				if(iteration == SST_FILE_SIZE) {
					cancellation.check();

					writer.finish();

					writer.commit(db.dictionary());
					writer.dispose();
					fileCount++;

					writer = createDictionarySstFileWriter(fileCount);
					iteration = 0L;
				}

				writer.add(iterator.next());

				monitor.increment(1);
				iteration += 1;
			}

			// With no entries at all, nothing is committed, and the writer created up front is
			// still disposed in the finally block.
			if (iteration > 0L) {

				writer.finish();
				writer.commit(db.dictionary());
			}
		}
		finally {
			monitor.stop();
			writer.dispose();
		}
	}

	private DictionarySstFileWriter createDictionarySstFileWriter(int sstIndex) {
		// The name joins the current time in milliseconds with the file index, and any file left
		// at that path is deleted first.
		final Path sstFilePath = dir.getRootDir().resolve("dictionary_sst_file" + System.currentTimeMillis() + "_" + sstIndex + ".sst"); //file might already exist after a crash
		try {
			Files.deleteIfExists(sstFilePath);
		}
		catch (IOException e) {
			throw Exceptions.rethrowChecked(e);
		}
		// Each writer buffers 1 MiB in memory and compresses with LZ4.
		return db.dictionary().newDictionarySstFileWriter(sstFilePath.toAbsolutePath().toString(), SST_MEMORY_BUFFER_SIZE, IndexOptions.CompressionType.LZ4.value());
	}

	/**
	 * The page settings come from the disk options: file name, single page, file size and page
	 * size; the constructor then replaces the file name with "dictionary".
	 */
	private static PageManagerBuilder createPages(Metadata options) {
		return new PageManagerBuilder()
				.fileName(options.get(DiskOptions.PAGES_FILENAME))
				.singlePage()
				.fileSize(options.get(DiskOptions.FILESIZE))
				.pageSize(options.get(DiskOptions.PAGESIZE));
	}

	@Override
	public void close() {
		// Closes the sorter and the page manager and clears the page builder, all through
		// AutoCloser.
		AutoCloser.close(sorter, manager, builder::clear);
	}
}
