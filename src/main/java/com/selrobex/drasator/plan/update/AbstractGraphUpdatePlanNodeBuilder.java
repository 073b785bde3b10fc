/*
 * Base builder for graph-level update nodes, holding a silent flag, source, destination and
 * options. It can start empty or be seeded from an existing node. The source and destination
 * setters pass their argument through Contexts.nullToDefault, while the seeding constructor copies
 * values unchanged. validate requires only a source; subclasses add their own destination rules on
 * top.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.Contexts;
import com.drasator.stark.Resource;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * An abstract implementation of a {@link GraphUpdatePlanNodeBuilder} which enforces that the source is considered
 * mandatory.
 * 
 * @param <T>
 */
public abstract class AbstractGraphUpdatePlanNodeBuilder<T extends GraphUpdatePlanNode> extends AbstractUpdatePlanNodeBuilder<T> implements GraphUpdatePlanNodeBuilder<T> {

	/** @see GraphUpdatePlanNode#isSilent() */
	protected boolean mIsSilent = false;
	
	/** @see GraphUpdatePlanNode#getSourceGraph() */
	protected Resource mSource;
	
	/** @see GraphUpdatePlanNode#getDestinationGraph() */
	protected Resource mDestination;

    /**
     * Starts as a fresh Options, so a builder whose options are never set still holds a non-null
     * value.
     */
    protected Options mOptions = Options.create();

	protected AbstractGraphUpdatePlanNodeBuilder() {
	}
	
	protected AbstractGraphUpdatePlanNodeBuilder(final GraphUpdatePlanNode theNode) {
		mDestination = theNode.getDestinationGraph();
		mSource = theNode.getSourceGraph();
		mIsSilent = theNode.isSilent();
        // A node that reports null options is given a fresh Options instead.
        mOptions = theNode.getOptions() == null ? Options.create() : theNode.getOptions();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public GraphUpdatePlanNodeBuilder<T> silent(final boolean theIsSilent) {
		mIsSilent = theIsSilent;
		return this;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public GraphUpdatePlanNodeBuilder<T> destination(Resource theResource) {
		// A destination never set through this method stays null, which the Clear and Create
		// builders require.
		mDestination = Contexts.nullToDefault(theResource);
		return this;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public GraphUpdatePlanNodeBuilder<T> source(Resource theResource) {
		mSource = Contexts.nullToDefault(theResource);
		return this;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validate() {
		// Throws IllegalStateException when no source was given, including on a fresh builder,
		// where the source starts as null.
		Preconditions.checkState(mSource != null, "You must specify a source for the graph operation");
	}

    /**
     * {@inheritDoc}
     */
    @Override
    public GraphUpdatePlanNodeBuilder<T> options(Options theOptions) {
        // Stores the argument directly, with no null replacement as in the seeding constructor.
        mOptions = theOptions;
        return this;
    }
}
