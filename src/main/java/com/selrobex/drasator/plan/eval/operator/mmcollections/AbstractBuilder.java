package com.selrobex.drasator.plan.eval.operator.mmcollections;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.memory.memoryblock.MemoryTypeUsageStrategy;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionSequence;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Base for builders that fill a sequence of type T one solution at a time. The sequence is created
 * on the first add and is disposed on close only if it was never built.
 */
abstract class AbstractBuilder<T> implements SolutionSequence.Builder {
    static final Logger LOGGER = LoggerFactory.getLogger(AbstractBuilder.class);
    /**
     * Size of the in-memory buffer that will be converted to a spill tape
     */
    final int mSpillingBufferSize;

    /**
     * Will the sequence be allowed to spill to disk if too large?
     */
    private final MemoryTypeUsageStrategy mMemoryTypeUsageStrategy;

    /**
     * Memory context to allocate memory blocks in
     */
    private final MemoryContext mMemoryContext;

    /**
     * Operation tracker passed to the sequence.
     */
    private final OperationTracker mOperationTracker;

    /**
     * Stays null until the first add, so a builder that receives no solutions never allocates
     * memory.
     */
    T mSequence = null;

    final SolutionIO<Solution> mSolutionIO;

    boolean mBuilt = false;

    long mSize = 0;

    // BUILDER INTERFACE

    AbstractBuilder(final SolutionIO<Solution> theSolutionIO,
                    final int theSpillingBufferSize,
                    final MemoryContext theMemoryContext,
                    final MemoryTypeUsageStrategy theMemType,
                    final OperationTracker theTracker) {
        mSolutionIO = theSolutionIO;
        mSpillingBufferSize = theSpillingBufferSize;
        mMemoryContext = theMemoryContext;
        mMemoryTypeUsageStrategy = theMemType;
        mOperationTracker = theTracker;
        LOGGER.debug("Creating a builder: {}", getClass());
    }

    /**
     * Return a new sequence to be built.
     * @param theBufferSize max size of the in-memory buffer that is converted to a tape
     * @return a new sequence
     */
    abstract T initSequence(final int theBufferSize, final MemoryContext theContext, final OperationTracker theTracker);

    /**
     * Dispose of the currently initialized sequence
     */
    abstract void disposeSequence();

    /**
     * Add byte representation of a solution to the sequence
     * @param theSolution byte representation of a solution
     */
    abstract void add(final ByteReader theSolution) throws IOException;

    // OPERATIONS

    void checkSequence() {
        // Lazy creation: the first add allocates the sequence, and later adds reuse it.
        if (mSequence == null) {
            mSequence = initSequence(mSpillingBufferSize, mMemoryContext, mOperationTracker);
        }
    }

    @Override
    public boolean add(final Solution theSolution) throws OperatorException {
        try {
            checkSequence();
            LOGGER.trace("Adding {} to {}", theSolution, getClass());
            addSolution(theSolution);
            // Incremented only after the solution was stored, so an add that fails with an
            // IOException is not counted.
            mSize++;
            return true;
        } catch (IOException theE) {
            // The IOException is rethrown as an OperatorException, wrapping the original as its
            // cause.
            throw new OperatorException(theE);
        }
    }

    protected void addSolution(final Solution theSolution) throws IOException {
        add(mSolutionIO.getReader(theSolution));
    }

    void preBuild() {
        // A second build fails here with IllegalArgumentException, before any state changes.
        Preconditions.checkArgument(!mBuilt, "The sequence cannot be built twice");
        mBuilt = true;
        LOGGER.debug("Building sequence {}", getClass());
    }

    // OPERATOR INTERFACE

    @Override
    public void close() throws OperatorException {
        // After a build, close leaves the sequence untouched; only an unbuilt one is disposed
        // here.
        if (!mBuilt) {
            LOGGER.debug("Closing builder {} (sequence has NOT been built)", getClass());
            if (mSequence != null) {
                disposeSequence();
                // Clearing the field makes a repeated close a no-op instead of a second dispose.
                mSequence = null;
            }
        }
    }

    /**
     * The number of successful adds, kept apart from the sequence and 0 before the first add.
     */
    @Override
    public long size() {
        return mSize;
    }
}
