/*
 * Opens a disk-backed dictionary that maps values to ids. Each value's serialized bytes are hashed
 * by a Hasher, and a paged disk hash table maps that hash to the value's position in a value file;
 * the kind of value file depends on the create mode. A collision file (".hcf") is loaded if it
 * exists and can replace the hasher with the one whose id it stored. If the hash table cannot be
 * opened in READ mode with auto-repair on, repair() rebuilds it from the value file. Builder opens
 * the dictionary in BUILD mode, forwards adds to it, and build() closes it and reopens it without
 * a create mode.
 */
package com.selrobex.drasator.dht.dictionary;

import com.carrotsearch.hppc.cursors.ObjectLongCursor;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.io.ByteOutput;
import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.dht.HashFunctions;
import com.selrobex.drasator.dht.impl.PagedDiskHashTableBuilder;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionaryBuilder;
import com.selrobex.drasator.index.disk.DiskOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Value;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;

import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;

public class HashDictionary extends BaseHashDictionary {

	/**
	 * Control how the dictionary will be used
	 */
    public static final ConfigProperty<CreateMode> CREATE_MODE = MetaProperty.config("index.dictionary.create.mode", CreateMode.READ)
            .diskIndex()
            .temporary()
            .creatable()
            .build();

    /**
     * Defaults to true, but it is only consulted when opening the hash table fails while the
     * create mode is READ.
     */
    private static final ConfigProperty<Boolean> AUTO_REPAIR = MetaProperty.config("index.dictionary.auto.repair", true)
            .temporary()
            .creatable()
            .build();


    /**
     * Magic number
     */
    public static final int MAGIC = 1418588567;

    public static final int VERSION = 4;

    private static final Logger LOGGER = LoggerFactory.getLogger(HashDictionary.class);

    private Path mIndexFile;

    /**
     * Throws IllegalArgumentException unless the directory is a DiskDirectory, because every file
     * is resolved against its root directory.
     */
    public HashDictionary(final Directory theDirectory,
                          final Metadata options) throws IOException {
        super(options);


        Preconditions.checkArgument(theDirectory instanceof DiskDirectory, "Expecting a disk directory but got " + theDirectory );

        final DiskDirectory aDiskDirectory = (DiskDirectory) theDirectory;

        // This is only the starting hasher; an existing collision file that stored a positive
        // hasher id replaces it.
        mHasher = options.is(DiskOptions.DICT_MINIMIZE) ? Hasher.MURMUR : Hasher.SHA1;

        final String fileName = DiskOptions.DICT_FILENAME.getDefaultValue();

        final Path collisionFile = aDiskDirectory.getRootDir().resolve(fileName + ".hcf");
        if (Files.exists(collisionFile)) {
            mCollisionMap = DiskCollisionMap.read(collisionFile);
            // Only a positive stored id overrides the hasher picked from options; a stored id of 0
            // leaves that choice in place.
            if (mCollisionMap.hasherId() > 0) {
                // 0 is a default hasher
                mHasher = Hasher.forID(mCollisionMap.hasherId());
            }
        } else {
            // A new collision map records the current hasher's id, so a later open of the same
            // directory restores the same hasher.
            mCollisionMap = new DiskCollisionMap(4, collisionFile, mHasher.id());
        }

        mIndexFile = aDiskDirectory.getRootDir().resolve(fileName + ".key");

        final Path aValueFile = aDiskDirectory.getRootDir().resolve(fileName + ".val");

        final CreateMode createMode = options.get(CREATE_MODE);
        final boolean bulkLoad = createMode == CreateMode.BUILD;

        // RESTORE wins regardless of hasher. The bulk-load file is used only for BUILD with a
        // collision-free hasher (SHA1). Every other case, including READ and BUILD with MURMUR,
        // gets the memory-mapped file.
        if (createMode == CreateMode.RESTORE) {
            mValueFile = new RestoreValueFile(this, aValueFile, options);
        }
        else if (mHasher.isCollisionFree() && bulkLoad) {
            // no collisions? no need to check values, so we can use an append only file
            mValueFile = new BulkLoadValueFile(this, aValueFile, options);
        }
        else {

        	mValueFile = new MMapValueFile(this, aValueFile, options);

        }




        final PagedDiskHashTableBuilder builder = builder(options);

        // SHA1 reports 160 bits, so keys are 20 bytes; MURMUR keys vary in length and take the
        // other branch.
        if (mHasher.isFixedLength()) {
            builder.fixedKeyLength(mHasher.bits() / 8);
        }
        else {
            // variable-length keys use the compact entry format
            builder.compactEntry(true);
        }

        try {
			mIndexMap = builder.build();
		}
		catch (Exception e) {
			// BUILD and RESTORE modes, or auto-repair turned off, rethrow the original failure
			// instead of repairing.
			if (options.is(AUTO_REPAIR) && createMode == CreateMode.READ) {
				LOGGER.warn("Dictionary is corrupted, will try to repair automatically", e);
				repair();
			}
			else {
				throw e;
			}
		}
    }

	/**
	 * Rebuilds the hash table from the value file, which is treated as the source of truth. The
	 * table is recreated cleared in BUILD mode. Every stored value is re-serialized through the
	 * value IO and hashed, and its hash is mapped to its position. The table is then persisted and
	 * isRepaired is set.
	 */
	public void repair() throws IOException {
		// Progress is measured against the value file's estimated entry count and printed to this
		// class's logger through a print stream.
		ProgressMonitor pm = ProgressMonitor.create("Repairing dictionary", mValueFile.estimatedSize(),
		                                            IoBuilder.forLogger(HashDictionary.class).buildPrintStream());
		mIndexMap = builder(Metadata.of(CREATE_MODE, CreateMode.BUILD)).clear(true).build(); 
		
		Iterator<ObjectLongCursor<Value>> iterator = mValueFile.iterator(); 

		while (iterator.hasNext()) {
			ObjectLongCursor<Value> aCursor = iterator.next();
			pm.increment(1);
			ByteOutput bytes = mValueFile.io().write(aCursor.key, this, true);

			byte[] hashBytes = mHasher.hash(bytes.data, bytes.length);
			// The stored table value is the cursor's long, i.e. the value's position in the value
			// file, serialized with VAL_SERIALIZER.
			mIndexMap.put(hashBytes, VAL_SERIALIZER.serialize(aCursor.value));
		}

		pm.stop();
		
		LOGGER.warn("Dictionary repaired, persisting results");
		mIndexMap.persist();
		isRepaired = true;
	}


    public enum CreateMode {
    	BUILD, RESTORE, READ
    }


	/**
	 * Builds a dictionary by wrapping one HashDictionary opened in BUILD mode (unless the caller
	 * chose another create mode); after build() that instance is closed, so the builder should not
	 * be used again.
	 */
	public static final class Builder implements MappingDictionaryBuilder {

		private final Directory dir;
		private final HashDictionary dict;
		private final Metadata options;

		public Builder(final Directory dir, Metadata options) throws IOException {
			this.dir = dir;
			// Options are copied so that setting or removing the create mode here never changes
			// the caller's Metadata.
			this.options = options.copy();
			if (!this.options.contains(HashDictionary.CREATE_MODE)) {
				this.options.set(HashDictionary.CREATE_MODE, CreateMode.BUILD);
			}
			dict = new HashDictionary(dir, this.options);
		}

		@Override
		public long add(Value value) {
			return this.dict.getOrAddID(value, true);
		}

		@Override
		public long getID(Value value) {
			return this.dict.getID(value);
		}

		@Override
		public void persist() throws IOException {
			this.dict.persist();
		}

		/**
		 * getOrAddUncached returns the id already stored for an existing value, so a value that is
		 * present under a different id gives a mismatch and IllegalArgumentException.
		 */
		@Override
		public void add(final Value theValue, final long theID) throws IllegalArgumentException {
			final long aId = dict.getOrAddUncached(theValue, true, theID);

			if (aId != theID) {
				throw new IllegalArgumentException("ID already exists for " + theValue);
			}
		}

		@Override
		public long size() {
			return dict.size();
		}

		/**
		 * Closes the building dictionary and reopens the same files with the create mode removed,
		 * which makes the new instance use the default READ mode; IOException is wrapped in
		 * RuntimeException.
		 */
		@Override
		public HashDictionary build() {
			final HashDictionary aDict = dict;
			try {
				aDict.close();
				options.remove(HashDictionary.CREATE_MODE);
				return new HashDictionary(dir, options);
			}
			catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

        @Override
        public ValueIO getValueIO() {
            return dict.getValueIO();
        }

		@Override
		public void dispose() {
			dict.dispose();
		}
	}

	/**
	 * Keys are already hashes, so the table uses the identity hash function. The table is cleared
	 * only in BUILD mode and is read-only when DICT_MODE is READ_ONLY. With persistBeforeClose
	 * off, data reaches disk only through explicit persist calls.
	 */
	private PagedDiskHashTableBuilder builder(Metadata options) {
		return new PagedDiskHashTableBuilder(mIndexFile)
        		.clear(options.get(CREATE_MODE) == CreateMode.BUILD)
                .byteOrder(ByteOrder.BIG_ENDIAN)
                .persistBeforeClose(false)
                .readOnly(options.get(DictionaryMode.DICT_MODE) == DictionaryMode.READ_ONLY)
                .pageSizeInBytes(options.get(DiskOptions.DICT_PAGE_SIZE))
                .initTableSizeInBytes(65536L)
                .overflowRatioThreshold(0.35f)
                .fillRatioThreshold(0.95f)
                .hashFunction(HashFunctions.IDENTITY)
                .progressOutput(options.get(IndexOptions.PROGRESS_OUTPUT));
	}
}
