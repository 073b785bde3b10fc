/*
 * Opens on-disk index directories, backs them up to a backup sink, restores them through a bulk
 * loader, drops and vacuums versioned databases, and checks index integrity. Reading checks the
 * directory, rebuilds a missing metadata file by opening the index with default options and
 * scanning it, rewrites metadata whose version is below 4, and hands off to the highest-version
 * disk reader that accepts the stored format. Backup runs inside one read transaction and writes
 * either a dictionary plus compressed sorted quads, or decoded N-Quads for repair. Restore picks
 * the matching path from the backup's value count, and verification hashes every index order
 * concurrently in one transaction.
 */
package com.selrobex.drasator.index.io;

import com.carrotsearch.hppc.BitMixer;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.base.ProgressReporter;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.collect.BufferList;
import com.selrobex.common.collect.BufferLists;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.io.ByteSinks;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ByteWriters;
import com.selrobex.common.io.ObjectWriter;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.common.util.concurrent.ExecutionGroup;
import com.selrobex.memory.util.Utilities;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.UpgradeRequired;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.dht.dictionary.HashDictionary;
import com.selrobex.drasator.index.BackendCache;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexBulkLoader;
import com.selrobex.drasator.index.IndexBulkLoaderFactory;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexCount;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexStrategy;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.NaryIndex;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.ReadOptions;
import com.selrobex.drasator.index.DrasatorIndexLoader;
import com.selrobex.drasator.index.SupportsContext;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.disk.compression.QuadCompressors;
import com.selrobex.drasator.index.memory.CompactValueSerializer;
import com.selrobex.drasator.index.memory.ValueSerializer;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.spi.annotations.Disk;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.index.VersionedDatabaseManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.annotation.CheckForNull;

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Ordering;
import shadow.com.google.common.google.common.io.ByteStreams;
import shadow.com.google.common.google.common.primitives.Longs;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * Bound as a Guice singleton, so one sorted reader list and one set of kernel, oracle and
 * cancellation services serve every read, backup, restore, drop and verify call.
 */
@Singleton
public final class IndexIO {
	private static final Logger LOGGER = LoggerFactory.getLogger(IndexIO.class);

	/**
	 * Output stream used to display progress
	 */
	public static final Option<PrintStream> DISPLAY_PROGRESS = Option.create("display.progress", null);

	/**
	 * Enabling this sets it so Drasator will produce an error on setup if a backwards incompatible index is found.
	 */
	public static final Option<Boolean> OBSOLETE_INDEX_REQUIRES_UPGRADE = Option.create("index.obsolete.upgrade", true);


	/**
	 * Whether statistics are loaded when reading the index.
	 */
	public static final Option<Boolean> INDEX_LOAD_STATISTICS = Option.create("index.load.statistics", true);

	/**
	 * Holds the dictionary-size info property, built as temporary and registered with
	 * MetaProperties by the static initializer that follows.
	 */
	public static final class BackupOptions implements MetaPropertyProvider {
		@Deprecated
                public static final InfoProperty<Long> DICT_SIZE = (InfoProperty) MetaProperty.info("backup.dict.size", Long.class)
				.temporary()
				.build();
        }

	static {MetaProperties.register(BackupOptions.class);}


	/**
	 * Repair backups write the index data as quads in this format and restore it using the standard
	 * RDF document loading mechanisms.
	 */
	public static final RDFFormat REPAIR_BACKUP_FORMAT = RDFFormats.NQUADS;

	/**
	 * Entry names inside a backup sink: the options copy goes to BACKUP_META, the quads to
	 * BACKUP_INDEX and the gzip-compressed dictionary to BACKUP_DICT.
	 */
	public static final String BACKUP_META = "metadata.bk";

	public static final String BACKUP_INDEX = "index.bk";

	public static final String BACKUP_DICT = "dict.bk";

	/**
	 * Name of the metadata file that read requires in an index directory and that repairMeta
	 * writes when it is missing.
	 */
	public static final String INDEX_METADATA = "index.metadata";


	/**
	 * Sorted by version, highest first, so get(0) is the newest reader and the first reader whose
	 * canRead accepts a format is the newest one able to read it.
	 */
	private final List<Reader> mDiskReaders;

	/**
	 * Creates the bulk loaders that restore fills with dictionary entries and quads.
	 */
	private final IndexBulkLoaderFactory mFactory;

	/**
	 * The default value serializer.
	 */
	private final ValueSerializer  mValueSerializer     = new CompactValueSerializer();
	/**
	 * Looks up versioned databases by name for drop and vacuum.
	 */
	private final NativeStorageKernel       mNativeStorageKernel;
	/**
	 * Begins, commits and rolls back the transactions used by drop, and receives the drop action
	 * when the caller supplies the transaction.
	 */
	private final TransactionOracle        mTransactionOracle;
	/**
	 * Runs the self-contained drop as an exclusive operation on the named database.
	 */
	private final CancellationManager      mCancellationManager;


	/**
	 * The injected set has no defined order, so a reverse-ordered sorted copy is kept instead.
	 */
	@Inject
	IndexIO(final @Disk Set<Reader> theDiskReaders, IndexBulkLoaderFactory theFactory, NativeStorageKernel theNativeStorageKernel,
		TransactionOracle theTransactionOracle, CancellationManager theCancellationManager) {
		// sort so the highest version reader is used if multiple readers can read
		// the same index.
		Ordering<Reader> aOrder = Ordering.from(new VersionComparator()).reverse();

		mNativeStorageKernel = theNativeStorageKernel;
		mTransactionOracle = theTransactionOracle;
		mDiskReaders = aOrder.sortedCopy(theDiskReaders);
		mCancellationManager = theCancellationManager;
		mFactory = theFactory;
	}

	/**
	 * Read an index file.
	 *
	 * @param theFile the directory that contains the index
	 */
	public Index read(final File theFile, CancelCheck check) throws IOException, IndexException {
		// Same as the three-argument read, but progress goes to NO_PROGRESS_OUTPUT, which discards
		// everything written to it.
		return read(theFile, Options.of(DISPLAY_PROGRESS, NO_PROGRESS_OUTPUT), check);
	}

	/**
	 * Read an index file.
	 *
	 * @param theFile the directory that contains the index
	 */
	public Index read(final File theFile, final Options theOptions, CancelCheck check) throws IOException, IndexException {
		// A plain file or a missing path is rejected before any metadata lookup.
		if (!theFile.isDirectory()) {
			throw new IndexException(String.format("File (%s) is not a directory, could not find an index at this location", theFile));
		}

		// This one flag controls three things below: whether a missing metadata file is rebuilt,
		// whether old metadata is rewritten, and whether an older index format raises
		// UpgradeRequired.
		boolean isUpgrade = theOptions.get(OBSOLETE_INDEX_REQUIRES_UPGRADE);

		File aMetaFile = new File(theFile, INDEX_METADATA);

		// Without upgrades a missing metadata file is an error. With upgrades, repairMeta writes a
		// new file, and its return value is unused because the file is read back just below.
		if (!aMetaFile.exists()) {
			if (!isUpgrade) {
				throw new FileNotFoundException(aMetaFile + " is not found");
			}

			repairMeta(theFile, check);
		}

		// Gives a cancelled caller a chance to stop after a possibly long repair and before
		// parsing the metadata.
		check.check();

		// Parses the metadata file that now exists.
		IndexMetadata aMeta = IndexMetadata.read(aMetaFile.toPath());

		// Metadata with a version below 4 is re-serialized to a temporary file and then copied
		// over the original. A failure while writing therefore leaves the existing file untouched,
		// and loading continues with the in-memory metadata either way.
		if (aMeta.getMetadataVersion() < 4L && isUpgrade) {
			try {
				Path aTmp = Files.createTempFile("metadata", ".tmp");
				IndexMetadata.write(aTmp, aMeta);
				Files.copy(aTmp, aMetaFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				try {
					Files.delete(aTmp);
				} catch (IOException e) {
					// Not deleting the temporary file is only logged; the migrated metadata is
					// already in place.
					LOGGER.error("Unable to delete temporary file {}", aTmp, e);
				}
			}
			catch (IOException e) {
				LOGGER.warn("Automatic migration of index metadata failed.  We'll try again the next time this index is loaded");
			}
		}

		// Metadata flagged as memory-based cannot be loaded by any disk reader, so it fails here
		// with an explicit message.
		if (aMeta.isMemory()) {
			LOGGER.error("Can no longer read from old memory based indexes. Please downgrade");
			throw new IndexException("Can no longer read from old memory based indexes. Please downgrade");
		}

		// Requires at least one bound disk reader; on an empty list get(0) throws
		// IndexOutOfBoundsException.
		long aCurrentVersion = mDiskReaders.get(0).version();

		// Picks the newest reader that accepts the stored format version, or null when none does.
		Reader aReader = mDiskReaders.stream()
			.filter(theReader -> theReader.canRead(aMeta.getIndexFormatVersion()))
			.findFirst()
			.orElse(null);

		// The reader lookup comes first, so an index that no reader understands fails with
		// IndexException even when it would also need an upgrade.
		if (aReader == null) {
			throw new IndexException("Directory may contain a valid index, but an appropriate reader could not be found for the index type or version.");
		}

		// Example: the newest reader has version 5 and the metadata holds format 4. With the
		// upgrade option on, UpgradeRequired is thrown even though a format-4 reader exists. With
		// it off, the older reader opens the index.
		if (aCurrentVersion > aMeta.getIndexFormatVersion() && theOptions.get(OBSOLETE_INDEX_REQUIRES_UPGRADE)) {
			throw new UpgradeRequired();
		}

		// The statistics flag is passed to the reader, along with the cancel check for the load.
		return aReader.read(theFile, theOptions.get(INDEX_LOAD_STATISTICS), check);
	}

	/**
	 * Writes the index to the sink within a single read transaction, so the quads and dictionary
	 * come from one consistent snapshot. IndexException and IOException reach the caller
	 * unchanged; any other failure is logged and wrapped in RuntimeException.
	 */
	public BackupResult backup(final Index theIndex, final Backup.BackupSink theDestination, final Options theOptions, final Liveness theAlive) throws IndexException, IOException {
		Preconditions.checkNotNull(theIndex, "Index cannot be null");
		Preconditions.checkNotNull(theDestination, "Backup destination cannot be null");

		try (IndexConnection aConn = theIndex.openConnection()) {
			// The order of the ternary index that is read is also recorded in the backup metadata,
			// so the stored quads follow it.
			IndexOrder aIndexOrder = theOptions.get(com.selrobex.drasator.util.backup.BackupOptions.INDEX_ORDER);

			final boolean isRepair = theOptions.get(com.selrobex.drasator.util.backup.BackupOptions.REPAIR);
			final boolean isPartial = theOptions.get(com.selrobex.drasator.util.backup.BackupOptions.PARTIAL);

			// only sort on regular backup
			BackupMetadata.Builder aBackupMetadata = new BackupMetadata.Builder()
			     .order(aIndexOrder)
			     .sorted(!isRepair);

			LOGGER.debug("Backing up database {} using {}", theIndex.getName(), aIndexOrder);

			return IndexUtils.readInTx(aConn, aReader -> {
				MappingDictionary aDict = aReader.getMappings();

				// Progress maximum is the estimated quad count plus the dictionary size. The
				// regular path counts both quads and dictionary entries, while the repair path
				// counts only written quads.
				long aMaxProgress = aReader.estimatedSize() + aDict.size();

				// When the index options name no progress output, null is passed to the monitor
				// builder.
				PrintStream aProgress = IndexOptions.progressOutput(theIndex.getOptions()).orElse(null);

				ProgressMonitor aMonitor = createProgressMonitor("Backing up " + theIndex.getName(), aMaxProgress,
						aProgress, theAlive.reporter());

				// A copy of the index options goes to BACKUP_META before any data is written.
				Backups.backup(theIndex.getOptions().copy(), theDestination.get(BACKUP_META));

				IndexStrategy aIndexStrategy = theIndex.getOptions().get(IndexOptions.INDEX_STRATEGY);
				LOGGER.debug("Using IndexStrategy for backup: {}", aIndexStrategy.toString());

				// Repair writes decoded statements and can tolerate bad quads when partial. The
				// regular path copies the raw dictionary and the encoded quads.
				BackupResult aResult = isRepair ? backupRepair(theDestination, isPartial, aReader, theIndex.getOptions(), aBackupMetadata,
				                                               aMonitor, theAlive) :
				                       backupRegular(theDestination, aReader, aBackupMetadata, aMonitor, theAlive);

				// Backup metadata is written last because the dictionary size is only known once
				// the data has been written. The regular path sets it when the dictionary writer
				// closes; repair sets it to -1.
				aBackupMetadata.build().write(theDestination);

				aMonitor.stop();

				LOGGER.debug("Backed up {} for database {}", aResult, theIndex.getName());

				return aResult;

			});


		}
		catch (Exception e) {
			LOGGER.error("Error in creating backup", e);

			// Checked exceptions of the two declared types are rethrown as they are; any other
			// type is wrapped below.
			Throwables.throwIfInstanceOf(e, IndexException.class);
			Throwables.throwIfInstanceOf(e, IOException.class);

			throw new RuntimeException(e);
		}
	}

	/**
	 * Counts of written and undecodable triples. For example, 1234567 written and 0 errors prints
	 * as "1,234,567 triples", and 3 errors appends " (3 errors)", with grouping taken from the
	 * default locale.
	 */
	public static class BackupResult {
		private final long backupCount;
		private final long errorCount;

		private BackupResult(long backupCount, long errorCount) {
			this.backupCount = backupCount;
			this.errorCount = errorCount;
		}

		@Override
		public String toString() {
			return String.format("%,d triples", backupCount) + (errorCount == 0 ? "" : String.format(" (%,d errors)", errorCount));
		}
	}

	/**
	 * Runs a dictionary task and then a quad task and returns the quad count with zero errors. The
	 * counter is a MutableLong because the lambda below must update it.
	 */
	private BackupResult backupRegular(final Backup.BackupSink        theDestination,
	                                   final IndexReader              aReader,
	                                   final BackupMetadata.Builder   metadata,
	                                   final ProgressMonitor          aMonitor,
	                                   final CancelCheck              aBackUpCancellationPoint) throws ExecutionException, InterruptedException {

		final MutableLong aCount = new MutableLong();

		final IndexOrder aIndexOrder = metadata.getOrder();

		// Reads the ternary index in the metadata's order and encodes each quad with the
		// compressor that QuadCompressors.sorted returns for that same order. This matches the
		// sorted(true) flag recorded for regular backups.
		Callable<Void> aBackupIndex = () -> {
			Stopwatch aWatch = Stopwatch.createStarted();
			try (SkippingIterator<Quad> i = aReader.getTernaryIndex(aIndexOrder)
					.iterator(NaryIndex.DEFAULT_READ_OPTS, aBackUpCancellationPoint);
				 OutputStream aIdxOut = theDestination.get(BACKUP_INDEX).openBufferedStream()) {

				ObjectWriter<Quad> aWriter = QuadCompressors.sorted(aIndexOrder).writer(ByteWriters.asByteWriter(aIdxOut));

				while (i.hasNext()) {
					aWriter.write(i.next());
					aCount.increment();
					aMonitor.increment(1);
					// Cancellation is checked after every quad, so a cancelled backup stops
					// partway and the exception propagates from the task.
					aBackUpCancellationPoint.check();
				}

				// Pushes any bytes still buffered in the writer into the stream before
				// try-with-resources closes it.
				aWriter.flush();
			}
			LOGGER.debug("Finished backing up {} triples in {}", aCount, aWatch);
			return null;
		};

		// Copies every dictionary entry. The cursor's key is the value and its value is the long
		// ID, so the arguments are swapped into the writer's (id, value) order.
		Callable<Void> aBackupDict = () -> {
			Stopwatch aWatch = Stopwatch.createStarted();
			try (DictionaryBackupWriter aDictWriter = new DictionaryBackupWriter(theDestination, metadata);
			CloseableIterator<ObjectLongCursor<Value>> aEntries = aReader.getMappings().entries()) {
				while (aEntries.hasNext()) {
					ObjectLongCursor<Value> aCursor = aEntries.next();

					aDictWriter.write(aCursor.value, aCursor.key);

					aMonitor.increment(1);
					aBackUpCancellationPoint.check();
				}
			}
			LOGGER.debug("Finished backing up dictionary in {}", aWatch);
			return null;
		};

		// The dictionary task is added before the quad task. Failures surface from executeAndWait
		// as ExecutionException or InterruptedException.
		ExecutionGroup.sequential()
				.add(aBackupDict)
				.add(aBackupIndex)
				.executeAndWait();

		// Only quads are counted in the result; dictionary entries are counted separately by the
		// writer.
		return new BackupResult(aCount.getValue(), 0);
	}

	/**
	 * Writes each dictionary entry to the gzip-compressed BACKUP_DICT entry as a long ID followed
	 * by the value in compact serialized form, and counts the entries.
	 */
	private class DictionaryBackupWriter implements AutoCloseable {
		private final OutputStream            mOut;
		private final ByteWriter mByteWriter;
		private final BackupMetadata.Builder mBuilder;
		/**
		 * Number of entries written so far, published as the backup's dictionary size on close.
		 */
		private long mSize = 0;

		DictionaryBackupWriter(final Backup.BackupSink theDestination, final BackupMetadata.Builder theBuilder) throws IOException {
			mOut = ByteSinks.gzip(theDestination.get(BACKUP_DICT)).openBufferedStream();
			mByteWriter = ByteWriters.asByteWriter(mOut);
			mBuilder = theBuilder;
		}


		void write(final long theID, final Value theValue) throws IOException {
			mByteWriter.writeLong(theID);
			mValueSerializer.write(theValue, mByteWriter);
			mSize++;
		}

		@Override
		public void close() throws IOException {
			// Sets the size before closing the stream, so the builder holds the count even if
			// closing fails.
			mBuilder.dictSize(mSize);
			mOut.close();
		}
	}

	/**
	 * Turns every encoded quad back into values through the dictionary and writes N-Quads through
	 * gzip. Quads that do not decode are counted. Without isPartial the first such quad aborts the
	 * backup; with it, warnings are logged for errors 1 to 999, one suppression notice at the
	 * 1000th, and nothing after that.
	 */
	private BackupResult backupRepair(final Backup.BackupSink theDestination,
	                                  final boolean          isPartial,
	                                  final IndexReader      theReader,
	                                  final Metadata         theIndexOptions,
	                                  final BackupMetadata.Builder theBackupMetadata,
	                                  final ProgressReporter theMonitor,
	                                  final CancelCheck      check)
					throws IOException, IndexException {

		Stopwatch aWatch = Stopwatch.createStarted();

		// we don't store a dictionary now
		theBackupMetadata.dictSize(-1);

		IndexOrder aIndexOrder = theBackupMetadata.getOrder();

		Metadata aIndexOptions = theIndexOptions.copy();

		aIndexOptions.remove(IndexOptions.DIFF_INDEX_SIZE);

		try (SkippingIterator<Quad> aIter = theReader.getTernaryIndex(aIndexOrder).iterator(ReadOptions.DISABLE_CACHE_REUSE_QUAD, check);
			OutputStream aIdxOut = new GZIPOutputStream(theDestination.get(BACKUP_INDEX).openBufferedStream())) {
			// Prefixes come from the database's namespace option. If no writer exists for the
			// format, a DrasatorException is thrown.
			RDFWriter aWriter = RDFWriters.to(aIdxOut, REPAIR_BACKUP_FORMAT, theIndexOptions.get(DatabaseOptions.NAMESPACES))
			                              .orElseThrow(() -> new DrasatorException("No writer found for " + REPAIR_BACKUP_FORMAT));

			aWriter.start();

			int backupCount = 0;
			int errorCount  = 0;

			while (aIter.hasNext()) {
				Quad quad = aIter.next();
				Value s = theReader.getMappings().getValue(quad.getX());
				Value p = theReader.getMappings().getValue(quad.getY());
				Value o = theReader.getMappings().getValue(quad.getZ());
				// Context ID -1 means the default graph, so c stays null and the statement is
				// created without a context.
				Value c = quad.getContext() == -1 ? null : theReader.getMappings()
				        .getValue(quad.getContext());

				// A subject must be a Resource, a predicate an IRI, an object any non-null Value,
				// and a context a Resource when the quad has one. A null from the dictionary fails
				// these instanceof tests.
				if (!(s instanceof Resource) ||
				    !(p instanceof IRI) ||
				    !(o instanceof Value) ||
				    (quad.hasContext() && !(c instanceof Resource))) {
					errorCount++;
					final String msg = String.format("Failed to decode a triple:%n\tEncoded : %s%n\tSubject : %s%n\tProperty: %s%n\tObject  : %s%n\tGraph   : %s%n", quad, s, p, o, c);

					if (!isPartial) {
						throw new IndexException("Error creating the backup, use partial backup option: " + msg);
					}
					else if (errorCount < 1000) {
						LOGGER.warn(msg);
					}
					else if (errorCount == 1000) {
						LOGGER.warn("Too many warnings printed during backup, suppressing further warnings.");
					}
				}
				else {
					backupCount++;

					aWriter.handle(Values.statement((Resource) s, (IRI) p, o, (Resource) c));

					theMonitor.increment(1);

					// Cancellation is only checked after quads that were written; rejected quads
					// skip the check.
					check.check();
				}
			}

			// Ends the RDF document and flushes the gzip stream; closing the stream at the end of
			// the try block finishes the compressed data.
			aWriter.end();
			aIdxOut.flush();

			theMonitor.stop();

			LOGGER.debug("Finished backing up {} in {}", backupCount, aWatch);

			return new BackupResult(backupCount, errorCount);
		}
	}

	/**
	 * Uses the index directory's name as the database name and restores without a creating
	 * transaction.
	 */
	public Index restore(final Backup theBackup, final File theIndexDir, final Liveness theAlive) throws IndexException, IOException {
		Preconditions.checkNotNull(theBackup, "Backup location cannot be null");
		return restore(new DefaultIndexBackup(theBackup), theIndexDir, theIndexDir.getName(), null, theAlive);
	}

	/**
	 * Restores into theIndexDir using the backup's options, with the name overridden by dbName
	 * when it is given and the index strategy forced to NO_AGGREGATE_INDEXES. The loader builds
	 * and returns the new index.
	 */
	public Index restore(final IndexBackup theBackup, final File theIndexDir, String dbName, Txn createTxn, final Liveness theAlive) throws IndexException, IOException {
		Metadata aMetadata;
		try {
			aMetadata = theBackup.getOptions().copy();
		}
		catch (Throwable theE) {
			LOGGER.error("Error in restoring from backup", theE);

			// Guava lets IndexException, IOException and unchecked throwables through as they are;
			// anything else is wrapped in IndexException.
			Throwables.propagateIfPossible(theE, IndexException.class, IOException.class);

			throw new IndexException(theE);
		}

		if (IndexOptions.isMemory(aMetadata)) {
			throw new UnsupportedOperationException("Cannot restore memory databases");
		}

		if (dbName != null) {
			aMetadata.set(DatabaseOptions.NAME, dbName);
		}

		aMetadata.set(IndexOptions.INDEX_STRATEGY, IndexStrategy.NO_AGGREGATE_INDEXES);

		// Progress text goes to the log through a log4j-backed PrintStream rather than to a
		// console.
		PrintStream theProgress = IoBuilder.forLogger(IndexIO.class)
				.buildPrintStream();

		theProgress.printf("Restoring database %s%n", aMetadata.get(DatabaseOptions.NAME));

		LOGGER.debug("Restoring database {}", aMetadata.get(DatabaseOptions.NAME));

		long dictSize = theBackup.getValueCount();

		// A value count of -1 is what repair backups record, so it selects parsing N-Quads with
		// BUILD mode; any other count selects RESTORE mode and binary dictionary loading.
		boolean repaired = dictSize == -1;

		HashDictionary.CreateMode aDictionaryCreateMode = repaired ? HashDictionary.CreateMode.BUILD : HashDictionary.CreateMode.RESTORE;

		aMetadata.set(HashDictionary.CREATE_MODE, aDictionaryCreateMode);

		try (IndexBulkLoader aLoader = mFactory.create(theIndexDir, aMetadata, createTxn, theAlive)) {
			// With a creating transaction, a marker file named .create_txn is written in the
			// directory after the loader has been created.
			if (createTxn != null) {
				NativeStorageKernel.writeTxMarkerFile(theIndexDir.toPath(), createTxn, ".create_txn");
			}

			if (repaired) {
				// The backup stream is gunzipped and parsed as N-Quads, using the parser
				// configuration taken from the loader's options, then fed to the standard document
				// loader.
				try (InputStream in = new GZIPInputStream(theBackup.openInputStream())) {

					List<RDFStream> streams = RDFStreams.forStream(in)
					                                    .format(REPAIR_BACKUP_FORMAT)
					                                    .config(DatabaseOptions.getParserConfig(aLoader.getOptions()))
					                                    .build();

					DrasatorIndexLoader.loader(aLoader, streams).process();
				}
			}
			else {


				// Mirrors the regular backup layout: dictionary entries are loaded into the
				// loader's mappings first, then the quads follow through the updater.
				restoreDictionary(theBackup, aLoader, theProgress, theAlive);
				restoreIndex(theBackup, aLoader, theProgress, theAlive);
			}

			// build produces the index before try-with-resources closes the loader.
			return aLoader.build();
		}
		catch (Exception e) {
			LOGGER.error("Error in restoring from backup", e);

			Throwables.propagateIfPossible(e, IndexException.class, IOException.class);

			throw new IndexException(e);
		}
	}

	private static ProgressMonitor createProgressMonitor(final String theName, final long theCount, final PrintStream theOutput, final Optional<ProgressReporter> delegate) {
		return ProgressMonitor.builder(theName)
		                      .maxProgress(theCount)
		                      .output(theOutput)
		                      .reportingDelegate(delegate)
		                      .build();
	}

	/**
	 * Streams quads from the backup into the loader's updater in batches held in a fixed buffer of
	 * 1,000,000. Whenever add returns true, the whole batch is sent, counted toward progress and
	 * cleared.
	 */
	private static void restoreIndex(final IndexBackup theBackup, final IndexBulkLoader theLoader, final PrintStream theOutput, final Liveness theAlive) throws Exception {

		long aCount = theBackup.getQuadCount();

		final ProgressMonitor aMonitor = createProgressMonitor("Restoring index", aCount, theOutput, theAlive.reporter());

		try (CloseableIterator<Quad> aQuads = theBackup.getQuads()) {
			BufferList<Quad> aList = BufferLists.fixed(1000000);

			IndexUpdater<Quad> aUpdater = theLoader.updater();

			while (aQuads.hasNext()) {
				Quad aQuad = aQuads.next();
				if (aList.add(aQuad)) {
					aMonitor.increment(aList.size());

					aUpdater.values(aList);

					aList.clear();
				}

				// Checked once per quad, so a dead or cancelled process stops between quads rather
				// than only between batches.
				theAlive.check();
			}

			// Sends the last, partly filled batch that never triggered a flush.
			if (!aList.isEmpty()) {
				aMonitor.increment(aList.size());

				aUpdater.values(aList);
			}

			aMonitor.stop();
		}
	}

	/**
	 * Delegates dictionary loading to the loader's mapping dictionary, which reads the backup and
	 * reports progress.
	 */
	private static void restoreDictionary(final IndexBackup theBackup, final IndexBulkLoader theLoader, final PrintStream theOutput, final Liveness theAlive) {
		theLoader.getMappings().loadDictionary(theBackup, theOutput, theAlive);
	}

	/**
	 * Drops the database with the given name within the given transaction, or in a new transaction if none is given.
	 */
	public void drop(String theDatabaseName, @CheckForNull Txn theTxn, final CancelCheck theCheck) {
		// With no transaction, the self-contained exclusive drop is used instead.
		if (theTxn == null) {
			drop(theDatabaseName);
			return;
		}

		VersionedDatabaseManager vdb = mNativeStorageKernel.getVersionedDatabase(theDatabaseName);

		// A database name that is not known does nothing.
		if (vdb != null) {
			try {
				// The data goes once the caller's transaction commits, as the drop action is told of
				// that commit.
				mTransactionOracle.registerStateListener(vdb.drop(theTxn, theCheck), true);
			}
			catch (IOException theE) {
				// IOException from drop or registration is wrapped as an unchecked
				// DrasatorException.
				throw new DrasatorException(theE);
			}
		}
	}

	/**
	 * Drops the database with the given name in its own transaction, as an exclusive database operation.
	 */
	public void drop(String theDatabaseName) {
		// Runs as an exclusive operation on the database: begins a transaction, gets the drop
		// action, commits and then calls onCommit directly, because the action was never
		// registered with the oracle. A missing database only rolls back.
		mCancellationManager.executeExclusiveDatabaseOperation(theDatabaseName, "Drop database", null, cp -> {
			Txn aTxn = null;
			try {
				aTxn = mTransactionOracle.beginTransaction(true);

				VersionedDatabaseManager vdb = mNativeStorageKernel.getVersionedDatabase(theDatabaseName);

				if (vdb == null) {
					mTransactionOracle.rollback(aTxn);
					return null;
				}

				final TransactionStateListener dropAction = vdb.drop(aTxn, cp);

				mTransactionOracle.commit(aTxn);

				if (dropAction != null) {
					dropAction.onCommit();
				}

				return null;
			}
			catch (Throwable theE) {
				// On failure the transaction is rolled back. A rollback error is attached as
				// suppressed, so the original exception is the one rethrown.
				if (aTxn != null) {
					try {
						mTransactionOracle.rollback(aTxn);
					}
					catch (IOException theE1) {
						theE.addSuppressed(theE1);
					}
				}

				throw Utilities.rethrow(theE);
			}
		});
	}

	/**
	 * Returns 0 for an unknown database; otherwise returns whatever the versioned database's
	 * vacuum reports for the given transaction.
	 */
	public int vacuumDatabasesNoLock(final String theDatabaseName, final Txn theTxn, final CancelCheck theCheck) throws IOException {
		VersionedDatabaseManager vdb = mNativeStorageKernel.getVersionedDatabase(theDatabaseName);
		if (vdb == null) {
			return 0;
		}
		return vdb.vacuum(theTxn, theCheck);
	}

	/**
	 * Scans every index order and the dictionary concurrently in one transaction and collects one
	 * checksum per order. It also records whether IDs map back consistently and whether every ID
	 * used in SPO has a value.
	 */
	public IndexVerifyResult verify(final Index theIndex,
									final Liveness theAlive) throws IndexException {
		long aExpectedSize = theIndex.size();
		IndexStrategy aStrategy = theIndex.getOptions().get(IndexOptions.INDEX_STRATEGY);
		MappingDictionary aDict = theIndex.getMappings();

		String aName = theIndex.getName();
		long aExpectedDictSize = aDict.size();

		LOGGER.info("Verifying {} (estimated index size = {}, estimated dictionary size = {})", aName, Numbers.readable(aExpectedSize), Numbers.readable(aExpectedDictSize));

		// weight of each dictionary entry in the overall progress
		final int aDictProgressWeight = 10;

		// Example: 1,000,000 quads, 3 orders and 50,000 dictionary entries give 3,000,000 + 10 ×
		// 50,000 = 3,500,000. The dictionary task scales each increment by aDictProgressWeight to
		// match.
		long aMaxProgress = aExpectedSize * aStrategy.getOrders().size() + (aDictProgressWeight * aExpectedDictSize);

		ProgressMonitor aProgress = createProgressMonitor("Verifying index " + aName, aMaxProgress, IoBuilder.forLogger(IndexIO.class).buildPrintStream(), theAlive.reporter());

		final AtomicBoolean aDictConsistent = new AtomicBoolean(true);
		final AtomicBoolean aDictComplete = new AtomicBoolean(true);

		final Map<IndexOrder, IndexVerifyResult.IndexChecksum> aIndexHashes = Maps.newConcurrentMap();

		// Every order starts at (-1, -1), so an order whose task never stores a checksum shows as
		// (-1, -1) in the result.
		aStrategy.getOrders().forEach(aOrder -> aIndexHashes.put(aOrder, new IndexVerifyResult.IndexChecksum(-1, -1)));

		// all indexes and the dictionary are read within a single transaction
		IndexUtils.doInTx(theIndex, aReader -> {
			// One checker instance is shared, but only the task for SPO feeds it, so a single
			// thread updates it. If the strategy has no SPO order, it stays complete.
			DictionaryCompletenessChecker aDictionaryCompletenessChecker = new DictionaryCompletenessChecker(aDict);

			ExecutionGroup aExecGroup = ExecutionGroup.concurrent(DrasatorExecutor.get());

			for (final IndexOrder aOrder : aStrategy.getOrders()) {
				aExecGroup.add(() -> {
					Consumer aProcessor = aOrder.equals(IndexOrder.SPO) ? aDictionaryCompletenessChecker : x -> {};

					NaryIndex<?> aIndex = IndexUtils.getNaryIndex(aReader, aOrder);

					IndexVerifyResult.IndexChecksum aHash = computeHash(aIndex, aProcessor, ProgressMonitor.newBufferedMonitor(aProgress, 10000L), theAlive);

					// A concurrent map, because each order's task stores its checksum from its own
					// thread.
					aIndexHashes.put(aIndex.order(), aHash);

					return null;
				});
			}

			// The dictionary consistency scan runs as one more task beside the index scans.
			aExecGroup.add(() -> {
				ProgressMonitor aDictProgress = ProgressMonitor.newMultiplyingMonitor(ProgressMonitor.newBufferedMonitor(aProgress, 10000L), aDictProgressWeight);

				if (!isDictionaryConsistent(aReader.getMappings(), aDictProgress, theAlive)) {
					aDictConsistent.set(false);
				}

				return null;
			});

			aExecGroup.executeAndWait();

			// Read after executeAndWait returns, when the SPO task has finished updating the
			// checker.
			aDictComplete.set(aDictionaryCompletenessChecker.isComplete);

			return null;
		});

		aProgress.stop();


		// The result's validity decides whether the summary is logged at info or at error.
		IndexVerifyResult aResult = new IndexVerifyResult(aName, aIndexHashes, aDictConsistent.get(), aDictComplete.get(), true);

		if (aResult.isValid()) {
			LOGGER.info("Verification result: {}", aResult.toString());
		}
		else {
			LOGGER.error("Verification result: {}", aResult.toString());
		}

		return aResult;
	}


	/**
	 * Checks that every ID in the scanned quads has a dictionary value. It remembers the last ID
	 * in each position, so consecutive repeats are looked up once. For example, after (s1,p1,o1),
	 * the quad (s1,p2,o2) looks up only p2 and o2. isComplete only ever changes from true to
	 * false.
	 */
	private static class DictionaryCompletenessChecker implements Consumer<Quad> {
		private final MappingDictionary dict;
		private boolean isComplete = true;
		private long lastS = -3;
		private long lastP = -3;
		private long lastO = -3;
		private long lastC = -3;

		private DictionaryCompletenessChecker(MappingDictionary theDict) {
			dict = theDict;
		}

		@Override
		public void accept(final Quad quad) {
			if (lastS != quad.getX()) {
				if (dict.getValue(quad.getX()) == null) {
					isComplete = false;
				}
				lastS = quad.getX();
			}
			if (lastP != quad.getY()) {
				if (dict.getValue(quad.getY()) == null) {
					isComplete = false;
				}
				lastP = quad.getY();
			}
			if (lastO != quad.getZ()) {
				if (dict.getValue(quad.getZ()) == null) {
					isComplete = false;
				}
				lastO = quad.getZ();
			}
			if (lastC != quad.getContext()) {
				// Context -1 means no context, so it is skipped rather than counted as a missing
				// entry.
				if (quad.getContext() != -1 && dict.getValue(quad.getContext()) == null) {
					isComplete = false;
				}
				lastC = quad.getContext();
			}
		}

		boolean isComplete() {
			return isComplete;
		}
	}


	/**
	 * Checks that every value maps back to the ID stored with it, stopping at the first mismatch.
	 * It then compares the reported size with the number of entries seen; for example, size() of
	 * 100 with 98 entries iterated returns false. Any exception also yields false, and the count
	 * processed is logged in every case.
	 */
	public boolean isDictionaryConsistent(final MappingDictionary theDict, final ProgressMonitor theProgress, final CancelCheck theCancellationPoint) {
		long aSize = 0;

		try {
			try (CloseableIterator<ObjectLongCursor<Value>> it = theDict.entries()) {
				// only dictionary id <-> value consistency is checked here
				while (it.hasNext()) {
					ObjectLongCursor<Value> aCursor = it.next();

					theCancellationPoint.check();
					theProgress.increment(1);

					Value aVal = aCursor.key;
					long aID = aCursor.value;

					long aVerifyID = theDict.getID(aVal);

					if (aID != aVerifyID) {
						LOGGER.error("Stopping verification, dictionary ID inconsistent for {}: {} != {}", aVal, aID, aVerifyID);
						return false;
					}

					aSize++;
				}
			}

			if (theDict.size() != aSize) {
				LOGGER.error("Dictionary size invalid: {} != {}", theDict.size(), aSize);
				return false;
			}

			return true;
		}
		catch (Exception e) {
			LOGGER.error("Unexpected error while verifying dictionary consistency", e);
			return false;
		}
		finally {
			LOGGER.info("Dictionary verification complete, processed {} dictionary entries", aSize);
		}
	}


	/**
	 * Running count and hash for one index scan; hash() takes a snapshot of both.
	 */
	private abstract static class IndexHasher<T extends SupportsContext> {
		protected long count = 0;
		protected long hash  = 0L;

		abstract void put(T item);

		IndexVerifyResult.IndexChecksum hash() {
			return new IndexVerifyResult.IndexChecksum(count, hash);
		}
	}

	// xor quads for hash
	private static class TernaryIndexHash extends IndexHasher<Quad> {

		@Override
		void put(Quad quad) {
			count++;

			// Shifting each position differently keeps quads that merely swap IDs between
			// positions from always matching. Summing mixed values makes the total independent of
			// iteration order, so SPO and POS over the same quads give equal hashes.
			long qhash = (quad.getContext() >> 2) ^ (quad.getX() >> 1) ^ (quad.getY()) ^ (quad.getZ() << 1);

			hash += BitMixer.mix64(qhash);
		}
	}

	// just sum counts for hash
	private static class CountIndexHash<T extends IndexCount> extends IndexHasher<T> {

		@Override
		void put(T value) {
			count += value.getCount();
		}
	}

	private <T extends SupportsContext> IndexVerifyResult.IndexChecksum computeHash(NaryIndex<T> theIndex, final Consumer<T> theProcessor, final ProgressMonitor theProgress, final CancelCheck theCancellationPoint) {

		// Ternary orders hash individual quads, and all other orders only sum counts; raw casts
		// bridge the two generic types.
		IndexHasher<T> aHasher = theIndex.order().isTernary() ? (IndexHasher<T>) (IndexHasher) new TernaryIndexHash() : new CountIndexHash();

		long aCount = 0;

		try (CloseableIterator<T> aIter = theIndex.iterator(ReadOptions.DISABLE_CACHE_REUSE_QUAD, theCancellationPoint)) {
			while (aIter.hasNext()) {
				T aNext = aIter.next();
				theProcessor.accept(aNext);
				aHasher.put(aNext);

				// report the increase in count since the previous entry
				theProgress.increment(aHasher.count - aCount);

				aCount = aHasher.count;
			}

			theProgress.stop();
		}
		catch (Exception e) {
			// A failed scan is marked with a negative count, for example 1200 entries read gives
			// -1200, and 0 becomes Long.MIN_VALUE, which is still negative. The exception is
			// logged rather than thrown, so the other tasks carry on.
			aHasher.count = aHasher.count == 0L ? Long.MIN_VALUE : -aHasher.count;

			LOGGER.error("Malformed index {}", theIndex.order(), e);
		}

		IndexVerifyResult.IndexChecksum aHash = aHasher.hash();

		LOGGER.info("Completed verifying {}: {}", theIndex.order(), aHash);

		return aHash;
	}

	/**
	 * Orders readers by ascending version; the constructor reverses it.
	 */
	private static class VersionComparator implements Comparator<Reader> {
		@Override
		public int compare(final Reader theFirst, final Reader theSecond) {
			return Longs.compare(theFirst.version(), theSecond.version());
		}
	}

	// rebuilds a missing index metadata file
	private IndexMetadata repairMeta(File theIndexDir, final CancelCheck check) throws IOException, IndexException {
		// create metadata with the defaults
		// only size and canonical literals are computed
		Metadata aOpts   = Metadata.create();
		// Writes provisional metadata with metadata and format version 4 and disk defaults, so
		// read can open the directory. It then derives canonical literals and size from the data
		// and rewrites the file.
		long     aIdxVer = 4L;

		aOpts.setAll(DiskOptions.defaults());
		// The directory's name becomes the database name.
		aOpts.set(DatabaseOptions.NAME, theIndexDir.getName());

		IndexMetadata aMeta = new IndexMetadata(4L, aIdxVer, aOpts);

		IndexMetadata.write(new File(theIndexDir, INDEX_METADATA).toPath(), aMeta);

		Index aIndex;
		try {
			// The metadata file now exists, so this read does not call repairMeta again. If the
			// newest reader is newer than format 4, UpgradeRequired leaves the provisional
			// metadata on disk and returns it.
			aIndex = read(theIndexDir, Options.of(DrasatorConfiguration.AUTO_UPGRADE, false, DISPLAY_PROGRESS, NO_PROGRESS_OUTPUT), check);
		}
		catch (UpgradeRequired e) {
			// there is an older index version
			// just return the meta data
			return aMeta;
		}

		try {
			long    aCount     = 0;
			boolean aCanonical = false;

			try (IndexConnection aConnection = aIndex.openConnection()) {
				// The connection is begun with the cancel check before any reader is taken from
				// it.
				aConnection.begin(check);

				// canonical literals are in use if any object is inlined
				try (IndexReader aReader = aConnection.getReader()) {
					// Scans object IDs through O_NOC with local contexts when the OSPC order
					// exists, and through O without contexts otherwise. It stops at the first
					// inlined ID and scans everything when there is none.
					try (SkippingIterator<UnaryCount> aIterator = aReader.getOrders().contains(IndexOrder.OSPC) ?
						                                          IteratorBuilder.create(aReader, IndexOrder.O_NOC, IteratorBuilder.CountsRequired.No, BackendCache.Disabled, check)
						                                                  .contexts(QuadContexts.LOCAL)
						                                                  .iterator() :
						                                          IteratorBuilder.create(aReader, IndexOrder.O, IteratorBuilder.CountsRequired.No, BackendCache.Disabled, check)
						                                                  .contexts(QuadContexts.NO_CONTEXT)
						                                                  .iterator()) {
						while (aIterator.hasNext()) {
							UnaryCount aEntry = aIterator.next();

							if (ValueInliner.isInlined(aEntry.getX())) {
								aCanonical = true;
								break;
							}
						}
					}
				}

				// Sums the per-context counts for the size; for example, contexts holding 10 and
				// 25 quads give SIZE 35.
				try (IndexReader aReader = aConnection.getReader();
					 SkippingIterator<ContextCount> aIterator = aReader.getContextIndex()
						 .iterator(check)) {
					while (aIterator.hasNext()) {
						ContextCount aEntry = aIterator.next();

						aCount += aEntry.getCount();
					}
				}

				aConnection.commit();
			}

			aOpts.set(IndexOptions.CANONICAL_LITERALS, aCanonical);
			aOpts.set(IndexOptions.INDEX_STRATEGY, IndexStrategy.REDUCED_QUADS);
			// unlikely to have been an in memory index
			aOpts.set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Disk);
			aOpts.set(IndexOptions.LAST_COMMITTED_TX, UUID.randomUUID());
			// this must have been true since it's ultimately referenced as a file
			aOpts.set(IndexOptions.PERSIST, true);
			// no way to restore this value really
			aOpts.set(IndexOptions.STATS_UPDATE_COUNT, Long.MAX_VALUE);
			// restore size from the contexts
			aOpts.set(IndexOptions.SIZE, aCount);
		}
		finally {
			// The index is closed even if a scan fails. In that case the exception propagates and
			// the provisional file stays as written.
			aIndex.close();
		}

		// Rewrites the metadata with the scanned values added to the defaults, under the same
		// version numbers.
		aMeta = new IndexMetadata(4L, aIdxVer, aOpts);
		// write the repaired metadata
		IndexMetadata.write(new File(theIndexDir, INDEX_METADATA).toPath(), aMeta);
		return aMeta;
	}

	/**
	 * Discards all output; it is the progress stream for the two-argument read and for
	 * repairMeta's read.
	 */
	public static final PrintStream   NO_PROGRESS_OUTPUT = new PrintStream(ByteStreams.nullOutputStream());
}
