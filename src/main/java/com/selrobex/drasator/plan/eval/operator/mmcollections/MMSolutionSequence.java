package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.collect.ResettableIterator;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.Array;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.memory.structure.impl.array.DefaultArrayImpl;
import com.selrobex.drasator.plan.eval.operator.MultiIterationSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionSequences;
import com.google.errorprone.annotations.MustBeClosed;

import java.util.function.Supplier;

/**
 * A solution sequence that spills to disk when the data no longer fits in the memory
 */
public class MMSolutionSequence extends AbstractMMSolutionSequence<Array> implements MultiIterationSolutionSequence {

    /** Supplier of working objects for this sequence */
    private final Supplier<SolutionIO<Solution>> mIOSupplier;

    /**
     * Create a new sequence, for use in the builder
     * @param theArray internal array with solutions
     * @param theIO IO to use
     * @param theIOSupplier working object supplier
     */
    private MMSolutionSequence(Array theArray, SolutionIO<Solution> theIO, Supplier<SolutionIO<Solution>> theIOSupplier) {
        super(theArray, theIO);
        mIOSupplier = theIOSupplier;
    }

    /**
     * Passes getSolutionIO as a method reference, so SolutionIO objects are requested when needed.
     * The builder takes one at construction, and each iterator of the built sequence requests
     * another.
     */
    public static MMSolutionSequence.Builder createBuilder(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, OperationTracker theTracker, SolutionFactory<?> theSolutionFactory) {
        return new MMSolutionSequence.Builder(theSolutionFactory::getSolutionIO, theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker);
    }

    @Override
    public @MustBeClosed ResettableIterator<Solution>  newIterator() {
        assertData();
        // Asks the supplier for a SolutionIO for each iterator instead of reusing mIO. The tape
        // source is passed as a supplier, so the iterator decides when to create tape iterators
        // over the array.
        return new DisposableTapeToSolutionIterator<>(mDataArray::createTapeIterator, mIOSupplier.get());
    }

    /**
     * Get a factory for solution sequence builders
     * @param theSpillingBufferSize buffer size
     * @param theMemoryContext memory context
     * @param theMemoryTypeUsageStrategy memory strategy
     * @param theSolutionFactory solution factory
     * @return factory
     */
    public static MultiIterationSolutionSequence.BuilderFactory<?> factory(int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryTypeUsageStrategy, SolutionFactory<?> theSolutionFactory) {
        // The tracker is bound only when a builder is requested, so each builder from this factory
        // can run under its own tracker.
        return theTracker -> createBuilder(theSpillingBufferSize, theMemoryContext, theMemoryTypeUsageStrategy, theTracker, theSolutionFactory);
    }

    /**
     * Builder for a memory sequence
     */
    static class Builder extends AbstractMMSolutionSequence.Builder<Array> implements MultiIterationSolutionSequence.Builder {

        private final Supplier<SolutionIO<Solution>> mIOSupplier;

        /**
         * Create a new builder
         * @param theSolutionIO working object factory
         * @param theSpillingBufferSize buffer size
         * @param theMemoryContext memory context
         * @param theMemoryType memory type to use
         * @param theTracker operation tracker to use
         */
        Builder(Supplier<SolutionIO<Solution>> theSolutionIO, int theSpillingBufferSize, MemoryContext theMemoryContext, MemoryTypeUsageStrategy theMemoryType, OperationTracker theTracker) {
            // One SolutionIO is taken now for the builder's own writing. The supplier is kept and
            // handed to every sequence this builder produces.
            super(theSolutionIO.get(), theSpillingBufferSize, theMemoryContext, theMemoryType, theTracker);

            mIOSupplier = theSolutionIO;
        }

        @Override
        Array initSequence(int theSpillingBufferSize, MemoryContext theMemoryContext, OperationTracker theTracker) {
            Array aArray = new DefaultArrayImpl(theSpillingBufferSize, theMemoryContext, theTracker);
            // The array is created here, before it is handed to the base builder.
            aArray.createArray();

            return aArray;
        }

        @Override
        public MultiIterationSolutionSequence build() throws OperatorException {
            preBuild();

            // If the sequence was never initialised, SolutionSequences.empty() is returned instead
            // of an MMSolutionSequence, so no array is wrapped.
            return mSequence == null ? SolutionSequences.empty() : new MMSolutionSequence(mSequence, mSolutionIO, mIOSupplier);
        }
    }
}
