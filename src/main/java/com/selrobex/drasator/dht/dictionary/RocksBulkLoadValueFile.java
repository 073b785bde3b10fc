/*
 * Appends values to a native key-value store during bulk loading. The caller may not choose ids:
 * it must pass the marker -3, and each value is stored under the next id from the timestamp
 * generator, which is returned.
 */
package com.selrobex.drasator.dht.dictionary;

import com.selrobex.common.io.ByteOutput;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.starrocks.NativeKVStore;

import java.io.IOException;
import java.nio.file.Path;

import shadow.com.google.common.google.common.base.Preconditions;

public final class RocksBulkLoadValueFile extends BaseLoadValueFile {
    public RocksBulkLoadValueFile(MappingDictionary theDictionary, NativeKVStore valueStore, Metadata theOptions, Path theRootDir) throws IOException {
        super(theDictionary, valueStore, theOptions, theRootDir);
    }

    @Override
    public long write(ByteOutput theBytes, long theRequestedId) throws IOException {
        // Any requested id other than -3 throws IllegalArgumentException.
        Preconditions.checkArgument(theRequestedId == -3, "Requested id shouldn't be passed for this kind of loader");
        final long aNextId = mTimestampGenerator.nextTimestamp();
        writeNext(theBytes, aNextId);
        return aNextId;
    }
}
