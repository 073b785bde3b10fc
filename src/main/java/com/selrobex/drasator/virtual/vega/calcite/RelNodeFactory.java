/*
 * Rebuilds a plan tree on a given RelOptCluster, so the nodes of the copy belong to that cluster.
 * copyRelNode reconstructs each node from the fields of its concrete class, copying its inputs
 * recursively as they are read, and records the result in mapped under the source node's digest.
 * Because the cache outlives a single call, nodes with equal digests, inside one tree or across
 * calls on the same factory, resolve to one shared copy. Unsupported node classes throw
 * IllegalStateException, and the private helpers throw IllegalArgumentException when a node's
 * input count does not match what its class needs.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.mongodb.UnwoundRel;
import com.selrobex.drasator.virtual.vega.rdbms.PropertyPathTranslator;
import com.selrobex.drasator.virtual.vega.rdbms.ValuesTranslator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.rel.BiRel;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.SetOp;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalTableScan;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.logical.LogicalValues;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;

public class RelNodeFactory {

    private final RelOptCluster mCluster;

    /**
     * Copies already made, keyed by RelNode digest, so that nodes with the same digest share a single copy.
     */
    Map<String, RelNode> mapped = new HashMap<>();

    public RelNodeFactory(RelOptCluster theCluster) {
        mCluster = theCluster;
    }

    public RelNode copyRelNode(RelNode theRelNode) {
        // Cache hit: a node whose digest was already copied, in this call or an earlier one on the
        // same factory, returns that copy without visiting its inputs.
        RelNode aCopy = mapped.get(theRelNode.getDigest());
        if (aCopy != null) {
            return aCopy;
        }

        // Lists.transform gives a lazy view, so an input is copied when the helpers below read its
        // element, and again on each read; the digest cache makes repeated reads return the same
        // object.
        List<RelNode> aInputs = Lists.transform(theRelNode.getInputs(), this::copyRelNode);
        if (theRelNode instanceof LogicalProject) {
            final LogicalProject n = ((LogicalProject) theRelNode);
            aCopy = new LogicalProject(
                    mCluster,
                    n.getTraitSet(),
                    getSingleInput(n, aInputs),
                    n.getProjects(),
                    n.getRowType()
            );
        } else if (theRelNode instanceof JdbcTableScan) {
            // A JdbcTableScan is a leaf: getEmptyInputs throws if it has any input, then the scan
            // copies itself onto mCluster.
            aCopy = ((JdbcTableScan) theRelNode).copy(getEmptyInputs(theRelNode, aInputs), mCluster);
        } else if (theRelNode instanceof LogicalTableScan) {
            final LogicalTableScan n = ((LogicalTableScan) theRelNode);
            aCopy = new LogicalTableScan(mCluster, n.getTraitSet(), n.getTable());
        } else if (theRelNode instanceof LogicalJoin) {
            final LogicalJoin n = ((LogicalJoin) theRelNode);
            // Left and right copies come from input positions 0 and 1; condition, variables, join
            // type and system fields are taken from the source join.
            aCopy = new LogicalJoin(
                    mCluster,
                    n.getTraitSet(),
                    getLeftInput(n, aInputs),
                    getRightInput(n, aInputs),
                    n.getCondition(),
                    n.getVariablesSet(),
                    n.getJoinType(),
                    n.isSemiJoinDone(),
                    ImmutableList.copyOf(n.getSystemFieldList())
            );
        } else if (theRelNode instanceof LogicalFilter) {
            final LogicalFilter n = ((LogicalFilter) theRelNode);
            aCopy = new LogicalFilter(
                    mCluster,
                    n.getTraitSet(),
                    getSingleInput(n, aInputs),
                    n.getCondition(),
                    ImmutableSet.copyOf(n.getVariablesSet())
            );
        } else if (theRelNode instanceof LogicalAggregate) {
            final LogicalAggregate n = ((LogicalAggregate) theRelNode);
            // Group set, grouping sets and aggregate calls are taken from the source; the boolean
            // argument is always passed as false.
            aCopy = new LogicalAggregate(
                    mCluster,
                    n.getTraitSet(),
                    getSingleInput(n, aInputs),
                    false,
                    n.getGroupSet(),
                    n.getGroupSets(),
                    n.getAggCallList()
            );
        } else if (theRelNode instanceof LogicalUnion) {
            final LogicalUnion n = ((LogicalUnion) theRelNode);
            aCopy = new LogicalUnion(mCluster, n.getTraitSet(), getMultipleInputs(n, aInputs), n.all);
        } else if (theRelNode instanceof LogicalValues) {
            final LogicalValues n = ((LogicalValues) theRelNode);
            aCopy = new LogicalValues(mCluster, n.getTraitSet(), n.getRowType(), n.tuples);
        } else if (theRelNode instanceof LogicalSort) {
            final LogicalSort n = ((LogicalSort) theRelNode);
            // LogicalSort.create takes its cluster from the copied input, which is already on
            // mCluster.
            aCopy = LogicalSort.create(getSingleInput(n, aInputs), n.getCollation(), n.offset, n.fetch);
        } else if (theRelNode instanceof PropertyPathTranslator.ExprTableScan) {
            final PropertyPathTranslator.ExprTableScan n = (PropertyPathTranslator.ExprTableScan) theRelNode;
            aCopy = new PropertyPathTranslator.ExprTableScan(mCluster, n.getRelTypeName(), n.getRowType());
        } else if (theRelNode instanceof TableExpressionQuery) {
            final TableExpressionQuery n = (TableExpressionQuery) theRelNode;
            // Input 0 is passed to the constructor and input 1 is set as the body afterwards; name
            // and fields come from the source node.
            final TableExpressionQuery aTableExpressionQuery = new TableExpressionQuery(
                    getLeftInput(n, aInputs),
                    n.getTableExprName(),
                    n.getTableExprFields()
            );
            aTableExpressionQuery.setBody(getRightInput(n, aInputs));
            aCopy = aTableExpressionQuery;
        } else if (theRelNode instanceof UnwoundRel) {
            final UnwoundRel n = (UnwoundRel) theRelNode;
            // Leaf rebuilt from the source's collection name, row count, unwound arrays, keys and
            // projection; its inputs are never read.
            aCopy = new UnwoundRel(
                    mCluster,
                    n.typeFactory,
                    n.getCollectionName(),
                    n.getRowCount(),
                    n.getUnwoundArrays(),
                    n.getKeys(),
                    n.getProjection()
            );
        } else if (theRelNode instanceof ValuesTranslator.SingletonTableScan) {
            // Needs only the cluster; nothing from the source node is carried over.
            aCopy = new ValuesTranslator.SingletonTableScan(mCluster);
        } else {
            // add support for translating more types of RelNode classes as needed
            throw new IllegalStateException("Unexpected RelNode class: " + theRelNode.getClass().getSimpleName());
        }

        // Cached only after construction, so a failure leaves no entry for this digest.
        mapped.put(theRelNode.getDigest(), aCopy);

        return aCopy;
    }

    /**
     * BiRel inputs: exactly two are required, left at index 0 and right at index 1.
     */
    private static RelNode getLeftInput(BiRel theBiRel, List<RelNode> theInputs) {
        return getSingleInput(theBiRel, theInputs, 2, 0);
    }

    private static RelNode getRightInput(BiRel theBiRel, List<RelNode> theInputs) {
        return getSingleInput(theBiRel, theInputs, 2, 1);
    }

    private static RelNode getSingleInput(RelNode theNode, List<RelNode> theInputs) {
        return getSingleInput(theNode, theInputs, 1, 0);
    }

    private static List<RelNode> getMultipleInputs(SetOp theNode, List<RelNode> theInputs) {
        return getMultipleInputs(theNode, theInputs, theNode.getInputs().size());
    }

    /**
     * For leaf nodes: any input at all throws, otherwise the same empty list is returned.
     */
    private static List<RelNode> getEmptyInputs(RelNode theNode, List<RelNode> theInputs) {
        if (!theInputs.isEmpty()) {
            throw new IllegalArgumentException("Expected 0 inputs for query plan node: " + theNode + " Found " + theInputs.size());
        }
        return theInputs;
    }

    /**
     * Throws IllegalArgumentException unless there are exactly theExpectedSize inputs, then
     * returns the one at theIndex; size() on the lazy input view triggers no copying.
     */
    private static RelNode getSingleInput(RelNode theNode, List<RelNode> theInputs, int theExpectedSize, int theIndex) {
        if (theInputs.size() != theExpectedSize) {
            throw new IllegalArgumentException(
                    "Expected " + theExpectedSize + " inputs for query plan node: " + theNode + " Found " + theInputs.size()
            );
        }
        return theInputs.get(theIndex);
    }

    /**
     * Same count check, but returns the whole list; for a SetOp the expected count is the node's
     * own input count.
     */
    private static List<RelNode> getMultipleInputs(RelNode theNode, List<RelNode> theInputs, int theExpectedSize) {
        if (theInputs.size() != theExpectedSize) {
            throw new IllegalArgumentException("Expected " + theExpectedSize + " inputs for query plan node: " + theNode + " Found " + theInputs.size());
        }
        return theInputs;
    }
}
