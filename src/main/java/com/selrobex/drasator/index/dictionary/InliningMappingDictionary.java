package com.selrobex.drasator.index.dictionary;

import com.selrobex.drasator.dht.dictionary.ValueIO;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.io.IndexBackup;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.drasator.stark.Value;

import java.io.IOException;
import java.io.PrintStream;

/**
 * A {@link MappingDictionary} which wraps another {@link MappingDictionary} and handles inlining derived literals.
 */
public class InliningMappingDictionary extends DelegatingMappingDictionary implements MappingDictionary {

    /**
     * inline returns -1 when a value cannot be inlined. extract returns null when an ID is not an
     * inlined one.
     */
    private final ValueInliner mInliner;

    /**
     * A {@code MappingBuilder} which wraps another {@link MappingDictionaryBuilder} and data value inling.
     */
    public static class Builder implements MappingDictionaryBuilder {

        /** the builder to which we delegate */
        private final MappingDictionaryBuilder mBuilder;
        /** the inliner to extract the inlinable values */
        private final ValueInliner mInliner;

        public Builder(MappingDictionaryBuilder theBuilder, final Metadata theOptions) {
            mBuilder = theBuilder;
            mInliner = ValueInlinerFactory.create(theOptions);
        }

        @Override
        public long add(final Value value) {
            // An inlined ID is returned without touching the wrapped builder, so inlined values
            // never count toward its size.
            final long aInlined = mInliner.inline(value);

            return aInlined == -1
                   ? mBuilder.add(value)
                   : aInlined;
        }

        @Override
        public long getID(final Value value) {
            return mBuilder.getID(value);
        }

        @Override
        public void persist() throws IOException {
            mBuilder.persist();
        }

        @Override
        public void add(final Value theValue, final long theID) throws IllegalArgumentException {
            // An add with an explicit ID bypasses the inliner and goes straight to the wrapped
            // builder.
            mBuilder.add(theValue, theID);
        }

        @Override
        public long size() {
            return mBuilder.size();
        }

        @Override
        public void loadDictionary(final IndexBackup theBackup, final PrintStream theOutput, final Liveness theAlive) {
            mBuilder.loadDictionary(theBackup, theOutput, theAlive);
        }

        @Override
        public MappingDictionary build() {
            // The built dictionary shares this builder's inliner, so IDs handed out while building
            // decode the same way afterwards.
            return new InliningMappingDictionary(mBuilder.build(), mInliner);
        }

        @Override
        public ValueIO getValueIO() {
            return mBuilder.getValueIO();
        }

        @Override
        public void dispose() {
            mBuilder.dispose();
        }
    }

    /**
     * Create a {@link MappingDictionary} which delegate to {@code theDict}, wrapping it in data value inlining.
     *
     * @param theDict       the dict to which we delegate
     * @param theOptions    the database options to determine what should be inlined
     */
    public InliningMappingDictionary(MappingDictionary theDict, final Metadata theOptions) {
        this(theDict, ValueInlinerFactory.create(theOptions));
    }

    /**
     * Create a {@link MappingDictionary} which delegate to {@code theDict}, wrapping it in data value inlining.
     *
     * @param theDict       the dict to which we delegate
     * @param theInliner    the inliner to extract the inlinable values
     */
    public InliningMappingDictionary(MappingDictionary theDict, final ValueInliner theInliner) {
        super(theDict);
        mInliner = theInliner;
    }

    @Override
    public long add(final Value value) {
        final long aInlined = mInliner.inline(value);

        return aInlined == -1
               ? super.add(value)
               : aInlined;
    }

    @Override
    public long getID(final Value value) {
        // This mirrors add: an inlinable value is answered by the inliner with no dictionary
        // lookup.
        final long aInlined = mInliner.inline(value);

        return aInlined == -1
               ? super.getID(value)
               : aInlined;
    }

    @Override
    public Value getValue(final long theIndex, final boolean theUseCache) {
        // The inliner is tried first. A null result falls back to the stored dictionary.
        final Value aValue = mInliner.extract(theIndex);

        return aValue != null
               ? aValue
               : super.getValue(theIndex, theUseCache);
    }

    @Override
    public void getValues(final long[] theIndices, final Value[] theResults) {
        // The two arrays are parallel. This is checked only when assertions are enabled.
        assert theResults.length == theIndices.length;

        // count how many we need to lookup
        int needLookup = 0;
        /* check inline'd values */
        for (int i = 0; i < theIndices.length; i++) {
            // Slots the caller has already filled are kept, and ID 0 is skipped, the same as in
            // the default getValues.
            if (theResults[i] == null && theIndices[i] != 0) {
                theResults[i] = mInliner.extract(theIndices[i]);
                if (theResults[i] == null) {
                    needLookup++;
                }
            }
        }

        // The delegate is called only when some slot is still unresolved. The default
        // MappingDictionary.getValues skips slots that are already filled, so inlined results
        // survive.
        if (needLookup > 0) {
            super.getValues(theIndices, theResults);
        }
    }

    /**
     * Wraps only when CANONICAL_LITERALS is set. Otherwise the base dictionary is returned
     * unchanged.
     */
    public static MappingDictionary wrapIfPossible(final MappingDictionary theBaseDictionary, final Metadata theOptions) {
        if (theOptions.is(IndexOptions.CANONICAL_LITERALS)) {
            return new InliningMappingDictionary(theBaseDictionary, theOptions);
        }

        return theBaseDictionary;
    }

    /**
     * This overload keeps the QueryMappingDictionary type, so path contexts still reach the
     * delegate.
     */
    public static QueryMappingDictionary wrapIfPossible(final QueryMappingDictionary theBaseDictionary, final Metadata theOptions) {
        if (theOptions.is(IndexOptions.CANONICAL_LITERALS)) {
            return new QueryInlining(theBaseDictionary, theOptions);
        }

        return theBaseDictionary;
    }

    private static class QueryInlining extends InliningMappingDictionary implements QueryMappingDictionary {

        public QueryInlining(QueryMappingDictionary theDict, Metadata theOptions) {
            super(theDict, theOptions);
        }

        @Override
        public int registerPathSerializationContext(PathSerializationContext context) {
            // The cast holds because the constructor accepts only a QueryMappingDictionary.
            return ((QueryMappingDictionary)delegate()).registerPathSerializationContext(context);
        }

        @Override
        public void resetPathSerializationContexts() {
            ((QueryMappingDictionary)delegate()).resetPathSerializationContexts();
        }
    }
}
