package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.base.AutoDisposable;
import com.selrobex.drasator.index.EqualityReasoningLevel;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.reasoning.Reasoner;

import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The connection given to update must stay open for as long as the index lives. isOptionsUpdated
 * compares given metadata with getOptions, and close releases the resources the index holds. The
 * reasoner function may return null.
 */
public interface EqualityIndex extends AutoDisposable {
    /**
     * Return an open connection to the equality index
     */
    EqualityIndexConnection openConnection();

    /**
     * Return the reasoning level of the data imported through {@link #update(IndexConnection, Function, Liveness)}
     */
    @Deprecated
    EqualityReasoningLevel getLevel();

    /**
     * Return the configuration parameters
     */
    Metadata getOptions();

    /**
     * Return {@code true} if the current option values differ from the values provided
     * @param theMetadata
     */
    boolean isOptionsUpdated(Metadata theMetadata);

    /**
     * Update the current instance according to the options provided (see {@link #getOptions()}) and the
     * axioms in the provided index connection.
     * Note: the {@code theConnection} must remain open for the lifetime of the {@code EqualityIndex}
     * @param theConnection The connection to read data from, not {@code null}
     * @param theReasonerFunction A function which provides a reasoner for the index, possibly {@code null}
     */
    EqualityIndex update(IndexConnection theConnection, Function<EqualityIndex, @Nullable Reasoner> theReasonerFunction, Liveness theLiveness) throws Exception;

    /**
     * Close the index and release any resources being used
     *
     * @throws IndexException
     */
    @Override
    void close() throws IndexException;
}
