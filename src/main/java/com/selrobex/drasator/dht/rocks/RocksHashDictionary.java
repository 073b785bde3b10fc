/*
 * Maps the SHA1 hash of each serialized value to its ID, with the hash-to-ID index kept in the
 * database's dictionary store and the values kept in its value table. The private constructor
 * picks a value file by create mode. RESTORE and BUILD use bulk-load value files and a hash table
 * opened with the flag true. Every other mode builds one write batch per processor and shares that
 * batch list between a RocksValueFile and a RocksHashTable. repair rebuilds the index from the
 * value file, and the nested Builder restores a backup in up to three passes before build reopens
 * the result as RocksHashDictionaryNew.
 */
package com.selrobex.drasator.dht.rocks;

import com.carrotsearch.hppc.LongLongHashMap;
import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.dht.dictionary.BaseHashDictionary;
import com.selrobex.drasator.dht.dictionary.BuiltinDatatypes;
import com.selrobex.drasator.dht.dictionary.DictionaryMode;
import com.selrobex.drasator.dht.dictionary.HashDictionary;
import com.selrobex.drasator.dht.dictionary.HashDictionary.CreateMode;
import com.selrobex.drasator.dht.dictionary.Hasher;
import com.selrobex.drasator.dht.dictionary.RestoreBulkLoadValueFile;
import com.selrobex.drasator.dht.dictionary.RocksBulkLoadValueFile;
import com.selrobex.drasator.dht.dictionary.RocksValueFile;
import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.index.io.IndexBackup;
import com.selrobex.drasator.index.statistics.HPPCLongMultiset;
import com.selrobex.drasator.index.statistics.LongMultiset;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.starrocks.NativeKVStore;
import com.drasator.starrocks.batches.RocksBatchManager;
import com.drasator.starrocks.index.NativeDatabase;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;

import static com.selrobex.drasator.dht.dictionary.HashDictionary.CREATE_MODE;

/**
 *
 * A hash dictionary that stores the hashes of the values on disk using rocksdb, and keeps the values in a separate value table.
 * The dictionary keeps an "index" on disk of a value's hash to the ID of the value.
 *
 */
public class RocksHashDictionary extends BaseHashDictionary  {

    /**
     * Parallelism for the hash table that repair creates; the constructor instead uses the
     * DICTIONARY_PARALLELISM option, or 64 when that option is unset.
     */
    private static final int CONCURRENCY_LEVEL = 16;

    /**
     * The estimated size of the cf on disk
     */
    public static final ConfigProperty<Long> CF_SIZE =
            MetaProperty.config("rocksdb.cf_size", 0L).temporary().build();

    private static final Logger LOGGER = LoggerFactory.getLogger(RocksHashDictionary.class);

    /**
     * Store backing the hash-to-ID table; Builder.build also reaches the owning database through
     * it to reopen the finished dictionary.
     */
    private final NativeKVStore mDictStore;

    /**
     * Whatever the stored data, this overload returns the newer implementation.
     */
    public static RocksHashDictionaryNew read(NativeDatabase theDb, Directory theDirectory, Metadata options) throws IOException {
        return new RocksHashDictionaryNew(theDb, theDirectory, options);
    }

    /**
     * Only a true legacy flag opens this class; false gives the same result as the three-argument
     * read.
     */
    public static MappingDictionary read(NativeDatabase theDb, Directory theDirectory, Metadata options, boolean legacy) throws IOException {
        if (legacy) {
            return new RocksHashDictionary(theDb, theDirectory, options);
        }
        return new RocksHashDictionaryNew(theDb, theDirectory, options);
    }

    private RocksHashDictionary(NativeDatabase theDb, Directory theDirectory, Metadata options) throws IOException {
        super(options);
        // The directory must be a DiskDirectory because its root directory is handed to every
        // value file; anything else fails with IllegalArgumentException.
        Preconditions.checkArgument(theDirectory instanceof DiskDirectory, "Expecting a disk directory but got " + theDirectory);
        Preconditions.checkArgument(theDb != null, "No Database present when attempting to initialize the dictionary");

        final DiskDirectory aDiskDirectory = (DiskDirectory) theDirectory;

        // The hasher is fixed to SHA1, and the assertion, checked only when assertions are
        // enabled, requires it to be collision free.
        mHasher = Hasher.SHA1;
        assert mHasher.isCollisionFree();


        String fileName = DiskOptions.DICT_FILENAME.getDefaultValue();

        NativeKVStore vtStore = theDb.valueTable();

        mDictStore = theDb.dictionary();

        final CreateMode aCreateMode = options.get(CREATE_MODE);

        // True only for BUILD; RESTORE is tested separately just below.
        final boolean bulkLoad = aCreateMode == CreateMode.BUILD;

        final Integer dictionaryParallelism = options.get(DiskOptions.DICTIONARY_PARALLELISM);

        // Both the RESTORE and BUILD branches fall through to the index creation after the if
        // chain.
        if (aCreateMode == CreateMode.RESTORE) {
            mValueFile = new RestoreBulkLoadValueFile(this, vtStore, options, aDiskDirectory.getRootDir());
        } else if (bulkLoad) {
            mValueFile = new RocksBulkLoadValueFile(this, vtStore, options, aDiskDirectory.getRootDir());
        } else {

            // One batch for each available processor; the same list goes to the value file and the
            // hash table.
            List<RocksBatchManager> list = new ArrayList<>();
            DictionaryMode mode;

            for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
                list.add(mDictStore.newDefaultBatch(false));
            }
            // BUILD was already handled above, so bulkLoad is false in this branch and the mode
            // written into the caller's options is READ_WRITE.
            mode = bulkLoad ? (mHasher.isCollisionFree() ? DictionaryMode.WRITE : DictionaryMode.WRITE_READ) : DictionaryMode.READ_WRITE;
            options.set(DictionaryMode.DICT_MODE, mode);

            this.mValueFile = new RocksValueFile(this, vtStore, options, aDiskDirectory.getRootDir(), list);
            // A null DICTIONARY_PARALLELISM option gives 64; the false flag here differs from the
            // true passed for the bulk-load table below.
            this.mIndexMap = new RocksHashTable(mDictStore, dictionaryParallelism == null ? 64 : dictionaryParallelism, false, list);

            // Returning early skips the index creation that follows, since the batched table is
            // already set.
            return;
        }

        // Reached only for RESTORE and BUILD, and the table is created only if no index map has
        // been set yet.
        if (this.mIndexMap == null) {
            this.mIndexMap = new RocksHashTable(mDictStore, dictionaryParallelism == null ? 64 : dictionaryParallelism, true);
        }



    }

    public void repair() throws IOException {

        // The progress maximum is the value file's estimated size, and progress lines go to this
        // class's log4j logger through a PrintStream.
        ProgressMonitor pm = ProgressMonitor.create("Repairing dictionary",
                                                    this.mValueFile.estimatedSize(),
                                                    IoBuilder.forLogger(RocksHashDictionary.class).buildPrintStream());

        // Replaces the index map with a new table before any entry is put, so the index is filled
        // only from the values the loop below reads.
        this.mIndexMap = new RocksHashTable(mDictStore, CONCURRENCY_LEVEL);

        Iterator iterator = this.mValueFile.iterator();
        while (iterator.hasNext()) {
            // Each element pairs a value (key) with its ID (value).
            final ObjectLongCursor<Value> aCursor = (ObjectLongCursor<Value>) iterator.next();
            pm.increment(1);
            // The hash is taken over exactly these serialized bytes, so the index key depends on
            // how the value IO serializes the value.
            final ByteOutput bytes = mValueFile.io().write(aCursor.key, this, true);

            final byte[] hashBytes = mHasher.hash(bytes.data, bytes.length);
            // The ID is stored as bytes produced by VAL_SERIALIZER.
            this.mIndexMap.put(hashBytes, VAL_SERIALIZER.serialize(aCursor.value));

        }
        pm.stop();
        LOGGER.warn("Dictionary repaired, persisting results");
        // Puts are persisted only after the whole value file has been read, and isRepaired is set
        // only if persist does not throw.
        this.mIndexMap.persist();
        this.isRepaired = true;

    }


    /**
     * Wraps a dictionary opened in BUILD mode, or in the caller's create mode if one is set, and
     * either forwards single-value calls to it or fills it from a backup with SST files.
     */
    public static class Builder implements MappingDictionaryBuilder {

        /**
         * How large do we expect the inserted value to be?
         * 20 bytes for the hash, 8 for the id.
         */
        private static final int DICTIONARY_VALUE_SIZE = 28;

        /**
         * During loadDictionary, the ordinals serve as keys in the per-step count multiset.
         */
        private enum ProcessingStep {
            NAMESPACES("Restoring namespaces", "Writing namespaces"),
            STANDARD("Restoring dictionary values", "Writing dictionary values"),
            SPECIALS("Restoring edge properties", "Writing edge properties");

            /**
             * The title during the first phase, where we add the values to the value file
             */
            private final String mRestoringTitle;


            /**
             * The title during the second phase, where we begin add the hashes to the actual dictionary
             */
            private final String mWritingTitle;

            /**
             * Arguments come in the order restoring title, then writing title.
             */
            ProcessingStep(String theRestoringTitle, String theWritingTitle) {
                mWritingTitle = theWritingTitle;
                mRestoringTitle = theRestoringTitle;
            }
        }

        /**
         * Dictionary under construction; loadDictionary replaces its value file before each step
         * after namespaces.
         */
        private final RocksHashDictionary dict;
        private final int SORTING_CHUNK_SIZE = 1024 * 1024;

        /**
         * Private copy of the caller's options. The builder sets CREATE_MODE in it, and build
         * later removes CREATE_MODE and sets CF_SIZE.
         */
        private final Metadata options;

        private final NativeDatabase mDb;

        private final DiskDirectory mDir;


        public Builder(NativeDatabase db, Directory theDirectory, Metadata theOptions) throws IOException {

            mDb = db;
            // The cast throws ClassCastException for a non-disk directory, before the dictionary's
            // own precondition runs.
            mDir = (DiskDirectory) theDirectory;
            this.options = theOptions.copy();
            // Defaulting to BUILD makes the constructor choose the bulk-load value file, while a
            // caller-supplied RESTORE is kept.
            if (!this.options.contains(CREATE_MODE)) {
                this.options.set(CREATE_MODE, CreateMode.BUILD);
            }
            // set up a new one
            this.dict = new RocksHashDictionary(db, theDirectory, options);
        }

        /**
         * This and the next few methods forward directly to the dictionary under construction.
         */
        @Override
        public long add(Value value) {
            return dict.add(value);
        }

        @Override
        public long getID(Value value) {
            return dict.getID(value);
        }

        @Override
        public void persist() throws IOException {
            dict.persist();
        }


        @Override
        public long size() {
            return dict.size();
        }

        @Override
        public void add(Value value, long id) throws IllegalArgumentException {
            dict.add(value, id);
        }

        /**
         * Serializes the value with the flag false, ignores the ID, and lets IOException
         * propagate.
         */
        private final ValueWriter mValueWriter = new ValueWriter() {
            @Override
            public ByteOutput writeValue(long theId, Value theValue) throws IOException {

                // todo: skip serialization if ID set
                return getValueIO().write(theValue, dict, false);
            }
        };

        @Override
        public void loadDictionary(IndexBackup theBackup, PrintStream theOutput, Liveness theAlive) {
            try {
                // Keyed by step ordinal. Only the namespaces pass passes this multiset, and since
                // that pass walks the whole backup it counts every value's step.
                final LongMultiset aCounts = new HPPCLongMultiset(new LongLongHashMap());
                long aValueCount = theBackup.getValueCount();
                // Namespaces load first, into whichever value file the constructor opened.
                long aLastRequestedId = processNameSpaces(theOutput, theAlive, theBackup, aCounts, aValueCount);

                List<ProcessingStep> aProcessingSteps = ImmutableList.of(ProcessingStep.STANDARD, ProcessingStep.SPECIALS);

                // the dictionary size grows with each new ID we read in. so we keep a reference to the "current" size
                // this is used for the batch writing out the IDs later on
                long aCount = aCounts.count(ProcessingStep.NAMESPACES.ordinal());

                for (ProcessingStep aStep : aProcessingSteps) {
                    // no nodes of the specified type to process
                    if (aCounts.count(aStep.ordinal()) == 0) {
                        continue;
                    }

                    initializeValueFile(aCount, aLastRequestedId);
                    // Taking the max keeps the largest last ID. If namespaces ended on ID 120 and
                    // standard values ended on 90, the next step is given 120.
                    aLastRequestedId = Math.max(loadValues(theOutput, theAlive, mValueWriter, theBackup, aStep, aValueCount, null), aLastRequestedId);
                    // bump our size estimate for processing the next batch of nodes
                    aCount += aCounts.count(aStep.ordinal());
                }
            }
            catch (IOException theE) {
                // IOException from the backup or the value file leaves as an unchecked exception.
                throw Utilities.rethrow(theE);
            }

        }

        private long processNameSpaces(PrintStream theOutput, Liveness theAlive, IndexBackup theBackup, LongMultiset theCounts, long theValueCount) {
            return loadValues(theOutput, theAlive, new ValueWriter() {
                // The value IO is fetched once when the writer is created, and the writer wraps
                // IOException so it can be thrown from writeValue.
                final ValueIO mValueIO = getValueIO();
                @Override
                @SuppressWarnings("unchecked")
                public ByteOutput writeValue(long theId, Value theValue) {
                    try {
                        return mValueIO.write(theValue, dict, false);
                    }
                    catch (IOException theE) {
                        throw Utilities.rethrow(theE);
                    }
                }
            }, theBackup, ProcessingStep.NAMESPACES, theValueCount, theCounts);
        }

        /**
         * Initialize the value file for the relevant processing step
         */
        private void initializeValueFile(long theDictionarySize, long theTheLastRequestedId) throws IOException {
            // The current value file is closed before it is replaced. CF_SIZE goes into a copy, so
            // the builder's own options are not changed.
            dict.mValueFile.close();
            Metadata aOptions = this.options.copy();
            aOptions.set(CF_SIZE, theDictionarySize);
            dict.mValueFile = new RestoreBulkLoadValueFile(dict, mDb.valueTable(), aOptions,
                                                           mDir.getRootDir(),
                                                           theTheLastRequestedId);
        }

        /**
         * Each call reads the whole backup. Values of other steps are skipped, but they are still
         * counted when theCounts is not null.
         */
        private long loadValues(PrintStream theOutput, Liveness theAlive, ValueWriter theValueWriter, IndexBackup theBackup, ProcessingStep theCurrentStep,
                                long theValueCount, LongMultiset theCounts) {

            // initialize our two progress monitors
            ProgressMonitor aMonitor = ProgressMonitor.builder(theCurrentStep.mRestoringTitle)
                                                      .maxProgress(theValueCount)
                                                      .output(theOutput)
                                                      .reportingDelegate(theAlive.reporter())
                                                      .build();

            long aCount = 0;
            // Returned unchanged when no backup entry belongs to the current step.
            long aLastRequestedId = 0xFF;


            // Try-with-resources closes both the iterator and the SST creator even when loading
            // fails.
            try (CloseableIterator<ObjectLongCursor<Value>> aValues = theBackup.getValues();
                 DictionarySstCreator aCreator = new DictionarySstCreator(mDb, options, mDir,
                                                                          theAlive)) {

                while (aValues.hasNext()) {
                    ObjectLongCursor<Value> aEntry = aValues.next();
                    final long aId = aEntry.value;
                    Value aValue = aEntry.key;

                    ProcessingStep aStep = getStep(aValue);

                    if (theCounts != null) {
                        theCounts.increment(aStep.ordinal());
                    }

                    // Counting happens before this test, so the counts include values of every
                    // step.
                    if (aStep != theCurrentStep) {
                        continue;
                    }

                    // This is the ID of the last matching entry in backup order, not necessarily
                    // the largest one.
                    aLastRequestedId = aId;

                    aCount += 1;

                    ByteOutput aByteOutput = theValueWriter.writeValue(aId, aValue);

                    // The value is written to the value file under its backup ID, so IDs are kept
                    // from the backup rather than assigned anew.
                    dict.mValueFile.write(aByteOutput, aId);

                    // Hashing is always SHA1 here, matching the hasher the constructor fixes.
                    byte[] aHashBytes = Hasher.SHA1.hash(aByteOutput.data, aByteOutput.length);
                    ByteOutput aValueOut = new ByteOutput(new byte[DICTIONARY_VALUE_SIZE], 0);

                    // Hash-to-ID pairs are only collected here and are written out by create after
                    // the loop.
                    aCreator.add(aHashBytes, aId);
                    // Checked once per loaded value, so a stopped process ends the load between
                    // values.
                    theAlive.check();

                    aMonitor.increment(1);
                }

                aMonitor.stop();

                // The second monitor's maximum is the number of values in this step, not the
                // backup total, and it has no reporting delegate.
                final ProgressMonitor aDumpingMonitor = ProgressMonitor.builder(theCurrentStep.mWritingTitle)
                                                                       .maxProgress(aCount)
                                                                       .output(theOutput)
                                                                       .build();

                // Index pairs are written before the value file is persisted.
                aCreator.create(aDumpingMonitor);

                dict.mValueFile.persist();
                return aLastRequestedId;
            }
            catch (Exception theE) {
                // Any failure, checked or not, is rethrown through Utilities.rethrow.
                throw Utilities.rethrow(theE);
            }
        }

        /**
         * An IRI with a non-empty local name goes to STANDARD only when URI compression is on. Any
         * other IRI, such as one with an empty local name, goes to NAMESPACES.
         */
        private ProcessingStep getStep(Value theValue) {
            if (theValue instanceof IRI) {
                IRI uri = (IRI) theValue;
                String localName = uri.localName();
                if (getValueIO().isCompressURIs() && localName.length() > 0) {
                    return ProcessingStep.STANDARD;
                }
                else {
                    return ProcessingStep.NAMESPACES;
                }
            }
            else if (theValue instanceof Literal) {
                Literal theLiteral = (Literal) theValue;
                String label = theLiteral.label();
                Datatype aBuiltInDt = theLiteral.datatype();
                // Language literals, and labels at or above the compression threshold, skip the
                // datatype test and go to STANDARD.
                if (!Literal.isLanguageLiteral(theLiteral) && label.length() < getValueIO().getCompressLiteralThreshold()) {

                    // UDF gives -1 directly; any other datatype takes its builtin index.
                    final byte aDetId = (aBuiltInDt != Datatype.UDF ? BuiltinDatatypes.getIndex(aBuiltInDt) : -1);

                    // If the type id is negative, that means we don't have a known datatype.
                    if (aDetId < 0 && getValueIO().getCompressLiteralTypes()) {
                        // A short literal with no known datatype index goes to SPECIALS only when
                        // literal-type compression is on.
                        return ProcessingStep.SPECIALS;
                    }
                }
                return ProcessingStep.STANDARD;
            } else if (theValue instanceof BNode) {
                return ProcessingStep.STANDARD;
            }
            else {
                // Any value that is not an IRI, literal or blank node is handled with the
                // specials.
                return ProcessingStep.SPECIALS;
            }
        }


        @Override
        public MappingDictionary build() {
            // Removing the mode keeps it from reaching the reopened dictionary through these
            // options.
            this.options.remove(CREATE_MODE);

            try {
                //close writes done to underlying kvstore
                dict.close();
                //set the long value of the estimated size
                this.options.set(CF_SIZE, dict.mValueFile.estimatedSize());
                //read the values now from the underlying database
                return new RocksHashDictionaryNew(dict.mDictStore.getOwningDatabase(),mDir, this.options);
            } catch (IOException e) {
                //can't handle the exception... rethrow
                throw new RuntimeException(e);
            }
        }

        @Override
        public ValueIO getValueIO() {
            // The builder and the dictionary share one value IO, which also drives getStep's
            // compression choices.
            return dict.getValueIO();
        }
    }
}
