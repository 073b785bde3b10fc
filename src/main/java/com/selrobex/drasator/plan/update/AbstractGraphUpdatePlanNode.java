package com.selrobex.drasator.plan.update;

import com.selrobex.common.base.Options;
import com.drasator.stark.Resource;

import shadow.com.google.common.google.common.base.Objects;

/**
 * Abstract implementation of a {@link GraphUpdatePlanNode}
 */
public abstract class AbstractGraphUpdatePlanNode extends AbstractUpdatePlanNode implements GraphUpdatePlanNode {
	
	/** If an error occurred, whether the operation should be ignored */
	private final boolean mSilent;
	
	/** Source of the update, may be null if that is the implied meaning of the operation */
	private final Resource mSource;
	
	/** Dest of the update, may be null if that is the implied meaning of the operation */
	private final Resource mDestination;

    /**
     * Not part of equals or hashCode, so nodes that differ only in options compare equal.
     */
    private final Options mOptions;
	
	/**
	 * @param theSilent 		Whether errors during the operation should be ignored
	 * @param theSource 		The source graph
	 * @param theDestination 	The destination graph
	 */
	protected AbstractGraphUpdatePlanNode(final boolean theSilent, final Resource theSource, final Resource theDestination) {
		mSilent = theSilent;
		mSource = theSource;
		mDestination = theDestination;
        // This constructor always gets a fresh empty Options, so getOptions() is non-null for
        // nodes made this way.
        mOptions = Options.create();
	}

    protected AbstractGraphUpdatePlanNode(final boolean theSilent, final Resource theSource, final Resource theDestination, final Options theOptions) {
        mSilent = theSilent;
        mSource = theSource;
        mDestination = theDestination;
        // Stored as given. A null here makes getOptions() return null.
        mOptions = theOptions;
    }
	
	/**
	 * Create a new node copying the properties of the provided node.
	 * 
	 * @param theNode
	 */
	protected AbstractGraphUpdatePlanNode(final AbstractGraphUpdatePlanNode theNode) {
		// Shares the source, destination and Options instances with the original node.
		super(theNode);
		
		mSilent = theNode.isSilent();
		mSource = theNode.mSource;
		mDestination = theNode.mDestination;
        mOptions = theNode.mOptions;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// mOptions is left out to match equals.
		return Objects.hashCode(super.hashCode(), mSilent, mSource, mDestination);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object theObj) {
		if (super.equals(theObj)) {
			AbstractGraphUpdatePlanNode aNode = (AbstractGraphUpdatePlanNode) theObj;
			return mSilent == aNode.mSilent
				   && Objects.equal(mSource, aNode.mSource)
				   && Objects.equal(mDestination, aNode.mDestination);
		}
		
		return false;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public final Resource getDestinationGraph() {
		return mDestination;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Resource getSourceGraph() {
		return mSource;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isSilent() {
		return mSilent;
	}

    @Override
    public Options getOptions() {
        return mOptions;
    }
}
