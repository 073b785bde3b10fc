package com.selrobex.drasator.index.dictionary;

import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import shadow.com.google.common.google.common.collect.Lists;

public class DelegatingQueryMappingDictionary extends DelegatingMappingDictionary implements QueryMappingDictionary {

    /**
     * Contexts are kept in registration order. The index returned on registration is the context's
     * position in this list.
     */
    protected final List<PathSerializationContext> mPathSerializationContexts = Lists.newArrayListWithExpectedSize(4);

    public DelegatingQueryMappingDictionary(MappingDictionary theDict) {
        super(theDict);
    }

    /**
     * Registers a {@link PathSerializationContext} which describes a new path search query.
     *
     * @param context
     * @return the index of the registered context
     */
    @Override
    public int registerPathSerializationContext(final PathSerializationContext context) {
        mPathSerializationContexts.add(context);
        // For example, the third context registered gets index 2. Indexes stay valid only until
        // resetPathSerializationContexts.
        return mPathSerializationContexts.size() - 1;
    }

    /**
     * Invoke {@code theConsumer} for each stored entry thus far.
     *
     * @param theConsumer
     */
    void forEachPathEntry(final Consumer<PathSerializationContext> theConsumer) {
        mPathSerializationContexts.forEach(theConsumer);
    }

    /**
     * Clear out any stored path layouts.
     */
    public void resetPathSerializationContexts() {
        // Indexes handed out earlier no longer refer to anything after this, and the next
        // registration returns 0.
        mPathSerializationContexts.clear();
    }

    @Override
    public void close() throws IOException {
        // Close is forwarded only when the delegate is itself a QueryMappingDictionary. Otherwise
        // the wrapped dictionary is left open for its owner to close.
        if (delegate() instanceof QueryMappingDictionary) {
            super.close();
        }
    }
}
