/*
 * Splits a client's metadata into database options and index options, recording rejected ones. The
 * constructor walks the options once, copying each accepted value into one or both result sets; an
 * option marked both index and database lands in both.
 */
package com.selrobex.drasator.metadata;

import java.util.List;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Partition {@link com.selrobex.drasator.metadata.Metadata} from a client into valid database options and index
 * options.
 *
 */
public final class PartitionedMetadata {

    public final Metadata mDatabaseOptions;

    public final Metadata mIndexOptions;

    public final List<MetaProperty<?>> mUnrecognizedOptions;

    public final List<MetaProperty<?>> mInvalidOptions;

    PartitionedMetadata(Metadata theOptions, Predicate<MetaProperty<?>> theFilter, boolean theMemory) {
        mDatabaseOptions = Metadata.create();
        mIndexOptions = Metadata.create();

        mUnrecognizedOptions = Lists.newArrayList();
        mInvalidOptions = Lists.newArrayList();

        for (MetaProperty<Object> aDrasatorOption : theOptions) {
            // The filter runs before the registry check, so an unregistered option that fails the
            // filter is listed as invalid, not unrecognized.
            if (!theFilter.test(aDrasatorOption)) {
                mInvalidOptions.add(aDrasatorOption);
                continue;
            }
            if (!MetaProperties.contains(aDrasatorOption)) {
                mUnrecognizedOptions.add(aDrasatorOption);
                continue;
            }
            final Object aOptionVal = theOptions.get(aDrasatorOption);
            if (aDrasatorOption.isIndex()) {
                // With theMemory true only memory-index options pass, otherwise only disk-index
                // ones; a rejected index option also skips the database set because of the
                // continue.
                boolean aValidIndexOption = (theMemory) ? aDrasatorOption.isMemoryIndex() : aDrasatorOption.isDiskIndex();
                if (!aValidIndexOption) {
                    mInvalidOptions.add(aDrasatorOption);
                    continue;
                }
                mIndexOptions.set(aDrasatorOption, aOptionVal);
            }
            if (aDrasatorOption.isDatabase()) {
                mDatabaseOptions.set(aDrasatorOption, aOptionVal);
            }
        }
    }

}
