package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;

import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>Helper methods for creating updates.</p>
 */
public final class UpdatePlanNodes {

	/**
	 * Private constructor
	 */
	private UpdatePlanNodes()  {
		// Throws so that this helper class cannot be instantiated, even through reflection.
		throw new AssertionError();
	}

	/**
	 * <p>Returns a {@link ModifyPlanNode.ModifyPlanNodeBuilder}.</p>
	 *
	 * @return a builder for modifying updates.
	 */
	public static ModifyPlanNode.ModifyPlanNodeBuilder modify() {
		return new ModifyPlanNodeImpl.ModifyPlanNodeBuilderImpl();
	}

	/**
	 * Return a new instance for the given statements.
	 *
	 * @param theGraph the graph of statements to insert
	 * @return a new instance of InsertDataPlanNode
	 */
	public static InsertDataPlanNode insert(final Set<Statement> theGraph, final UpdateQueryDataset theDataset) {
		return new InsertDataPlanNodeImpl(theGraph, theDataset);
	}

	/**
	 * Return a new instance for the given statements
	 * @param theGraph The graph of statements to delete
	 * @return A new instance of DeleteDataPlanNode
	 */
	public static DeleteDataPlanNode delete(final Set<Statement> theGraph, final UpdateQueryDataset theDataset) {
		return new DeleteDataPlanNodeImpl(theGraph, theDataset);
	}

	/**
	 * <p>Returns a {@link LoadPlanNode.LoadPlanNodeBuilder}.</p>
	 */
	public static LoadPlanNode.LoadPlanNodeBuilder load() {
		return new LoadPlanNodeImpl.LoadPlanNodeBuilderImpl();
	}

	/**
	 * <p>Returns a {@link AddPlanNode.AddPlanNodeBuilder}.</p>
	 */
	public static AddPlanNode.AddPlanNodeBuilder add() {
		return new AddPlanNodeImpl.AddPlanNodeBuilderImpl();
	}

	/**
	 * <p>Returns a {@link MovePlanNode.MovePlanNodeBuilder}.</p>
	 */
	public static MovePlanNode.MovePlanNodeBuilder move() {
		return new MovePlanNodeImpl.MovePlanNodeBuilderImpl();
	}

	/**
	 * <p>Returns a {@link CreatePlanNode.CreatePlanNodeBuilder}.</p>
	 */
	public static CreatePlanNode.CreatePlanNodeBuilder create() {
		return new CreatePlanNodeImpl.CreatePlanNodeBuilderImpl();
	}

	/**
	 * <p>Returns a {@link ClearPlanNode.ClearPlanNodeBuilder}.</p>
	 */
	public static ClearPlanNode.ClearPlanNodeBuilder clear() {
		return new ClearPlanNodeImpl.ClearPlanNodeBuilderImpl();
	}

	/**
	 * <p>Returns a {@link CopyPlanNode.CopyPlanNodeBuilder}.</p>
	 */
	public static CopyPlanNode.CopyPlanNodeBuilder copy() {
		return new CopyPlanNodeImpl.CopyPlanNodeBuilderImpl();
	}

	/**
	 * Return a update sequence node.
	 *
	 * @param theUpdates the sequence of updates to execute on the storage
	 * @return a new update sequence node
	 */
	public static UpdateSequencePlanNode updateSequence(final Namespaces theNamespaces, final Iterable<UpdatePlanNode> theUpdates) {
		return new UpdateSequencePlanNodeImpl(theNamespaces, theUpdates);
	}

    /**
     * <p>Transforms an "update plan node" (e.g. {@link AddPlanNode}) into an equivalent update plan of more basic constructs (e.g. {@link ModifyPlanNode}).</p>
     *
     * @param theUpdatePlanNode the node to transform
     * @param theVarBuilder the builder from which to create variables for
     * @return the transformed update
     */
    public static UpdatePlanNode transform(final GraphUpdatePlanNode theUpdatePlanNode, final PlanVarInfo.Builder theVarBuilder) {
        final PlanNodeType aType = theUpdatePlanNode.getType();

        if (aType != PlanNodeType.Add && aType != PlanNodeType.Copy && aType != PlanNodeType.Move) {
            // we don't transform updates other than ADD, MOVE, and COPY here
            return theUpdatePlanNode;
        }

        // a simple case: if the source and destination graphs are the same, then ADD/MOVE/COPY are all the same operation: a no-op
        final Resource aSourceGraph = theUpdatePlanNode.getSourceGraph();
        final Resource aDestinationGraph = theUpdatePlanNode.getDestinationGraph();
        // Returning the input is needed, not just cheaper. For a MOVE with equal graphs, clearing
        // the destination and then the source would delete the very data being moved.
        if (aSourceGraph.equals(aDestinationGraph)) {
            return theUpdatePlanNode;
        }

        // otherwise we have a non-trivial update to transform

        // build up an "insert where" query that does the copy from source to destination graphs
        // where { ?s_ ?p_ ?o_ ?c_ }
        // insert { ?s_ ?p_ ?o_ }

        final Variable s = getVar("subject", theVarBuilder);
        final Variable p = getVar("predicate", theVarBuilder);
        final Variable o = getVar("object", theVarBuilder);
        final Variable c = getVar("context", theVarBuilder);

        // build the insert portion of the modify
        final ProjectionPlanNode aInsertNode = PlanNodes.projection(Projection.project(ProjectionExpression.builder()
                                                                                    .add(s.getName())
                                                                                    .add(p.getName())
                                                                                    .add(o.getName())
                                                                                    .add(Expressions.constant(Contexts.DEFAULT, -1L), c.getName())
                                                                                    .build()),
                                                                    PlanNodes.singleton());

        // build the where clause
        final PlanNode aWhereClause = PlanNodes.scan(s, p, o, c);

        // create a read only dataset that reads just the source graph
        final QueryDataset aReadDataset = QueryDataset.builder().namedGraphs(aSourceGraph).build();

        // define the active graph
        final UpdateQueryDataset aDataset = UpdateQueryDataset.create(aReadDataset, ImmutableSet.of(), aDestinationGraph);

        // There is no delete projection and the remove graphs are empty, so this modify only
        // inserts. The source is the sole named graph, so the context variable binds only to quads
        // from the source. The insert gives each quad no graph, so it is written into the destination.
        final UpdatePlanNode aModifyNode = modify().insert(aInsertNode)
                                                   .where(aWhereClause)
                                                   .activeGraph(aDataset)
                                                   .build();

        // if it's an ADD, then the modify is it
        if (aType == PlanNodeType.Add) {
            // ADD merges into whatever the destination already holds, so no clear is needed.
            return aModifyNode;
        }

        // The capacity of 3 fits clear-destination, the modify and, for MOVE only, clear-source.
        final List<UpdatePlanNode> aSequence = Lists.newArrayListWithCapacity(3);

        // otherwise, for a copy/move, clear the destination first and then run the modify to copy the data

        final ClearPlanNode aClearDestination = clear().silent(true).source(aDestinationGraph).build();
        // Clearing the destination first makes COPY and MOVE replace its contents rather than
        // merge into them. It is silent, so a destination that does not exist yet does not fail
        // the update.
        aSequence.add(aClearDestination);

        aSequence.add(aModifyNode);

        // if it's a MOVE we add a clear the source as well
        if (aType == PlanNodeType.Move) {
            // This comes after the modify, so the source has already been read. It is not silent,
            // so a failure here is reported.
            final ClearPlanNode aClearSource = clear().silent(false).source(aSourceGraph).build();
            aSequence.add(aClearSource);
        }

        // The list order carries the dependencies between the steps: clear, then copy, then remove
        // the source.
        return updateSequence(Namespaces.DEFAULT, aSequence);
    }

    /**
     * <p>Returns a variable for the given name, adding it to the builder and its projection if it is not yet known.</p>
     */
    private static Variable getVar(final String theName, PlanVarInfo.Builder theVarBuilder) {
        int aVar = theVarBuilder.getVarId(theName);
        // -1 marks a name the builder does not know yet. Only a newly added variable is put into
        // the projection, so an existing one is never added twice.
        if (aVar == -1) {
            aVar = theVarBuilder.addVar(theName);
            theVarBuilder.addToProjection(aVar);
        }

        return Expressions.variable(aVar);
    }
}
