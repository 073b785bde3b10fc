/*
 * Walks a plan from its leaf upward and appends one JSON text stage per node to a shared list, so
 * the stages come out in the order MongoDB must run them. The state shared between steps is the
 * current column list. The leaf sets it from the unwound projection, and each later node
 * translates its expressions against it before replacing it with its own output paths. A converter
 * accumulates stages for one plan, and the getters are read after conversion.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;
import com.selrobex.drasator.virtual.vega.json.PathElement;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalAggregate;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rel.logical.LogicalUnion;
import org.apache.calcite.rel.logical.LogicalValues;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Turns the relational plan of a MongoDB virtual graph query into an aggregation pipeline over
 * one collection: the unwinding of arrays, then a stage for each filter ($match with $expr),
 * computed column ($addFields), grouping ($group), sort ($sort, $skip, $limit). Each column of the
 * result is read from a path of the documents the pipeline returns ({@link #getProjection()}).
 * As a shuttle, the plan it is passed to ({@code plan.accept(converter)}) is converted whole.
 */
public class RelToMongoDbConverter extends RelShuttleImpl {

    /**
     * Passed on to every expression converter created for filters and computed columns.
     */
    private final Supplier<RexBuilder> mRexBuilder;

    /**
     * Stages in execution order, each a JSON document as text; they are only appended, never
     * removed.
     */
    private final List<String> mStages = new ArrayList<>();

    /**
     * Null until the unwound leaf of the plan is converted.
     */
    private String mCollectionName;

    /**
     * The path of each column of the plan node converted last.
     */
    private List<PathRef> mColumns = new ArrayList<>();

    /**
     * Numbers the computed fields so each gets a distinct name: the first is _vega0, the next
     * _vega1.
     */
    private int mComputed = 0;

    public RelToMongoDbConverter(final Supplier<RexBuilder> theRexBuilder) {
        mRexBuilder = theRexBuilder;
    }

    public void convert(final RelNode theRel) {
        // A planner vertex is unwrapped, and the node it currently holds is converted.
        final RelNode aRel = theRel instanceof HepRelVertex ? ((HepRelVertex) theRel).getCurrentRel() : theRel;
        // Each branch converts its input first, so the input's stages come before this node's and
        // mColumns describes the input when this node reads it. Only UnwoundRel ends the
        // recursion.
        if (aRel instanceof UnwoundRel) {
            unwound((UnwoundRel) aRel);
        }
        else if (aRel instanceof Filter) {
            convert(((Filter) aRel).getInput());
            mStages.add("{\"$match\": {\"$expr\": " + expr(((Filter) aRel).getCondition()) + "}}");
        }
        else if (aRel instanceof Project) {
            convert(((Project) aRel).getInput());
            project((Project) aRel);
        }
        else if (aRel instanceof Aggregate) {
            convert(((Aggregate) aRel).getInput());
            aggregate((Aggregate) aRel);
        }
        else if (aRel instanceof Sort) {
            convert(((Sort) aRel).getInput());
            sort((Sort) aRel);
        }
        else {
            // Any other node, such as a join, a union or a list of values, stops the translation.
            throw new UnsupportedTranslation("Unsupported plan node: " + RelOptUtil.toString(aRel));
        }
    }

    /**
     * Every typed visit routes here, so the plan is walked only by convert's own recursion and is
     * returned unchanged.
     */
    @Override
    public RelNode visit(final RelNode theRel) {
        convert(theRel);
        return theRel;
    }

    @Override
    public RelNode visit(final TableScan theScan) {
        return visit((RelNode) theScan);
    }

    @Override
    public RelNode visit(final LogicalFilter theFilter) {
        return visit((RelNode) theFilter);
    }

    @Override
    public RelNode visit(final LogicalProject theProject) {
        return visit((RelNode) theProject);
    }

    @Override
    public RelNode visit(final LogicalAggregate theAggregate) {
        return visit((RelNode) theAggregate);
    }

    @Override
    public RelNode visit(final LogicalSort theSort) {
        return visit((RelNode) theSort);
    }

    @Override
    public RelNode visit(final LogicalJoin theJoin) {
        return visit((RelNode) theJoin);
    }

    @Override
    public RelNode visit(final LogicalUnion theUnion) {
        return visit((RelNode) theUnion);
    }

    @Override
    public RelNode visit(final LogicalValues theValues) {
        return visit((RelNode) theValues);
    }

    public List<String> getAggregationStages() {
        return mStages;
    }

    public String getCollectionName() {
        return mCollectionName;
    }

    /**
     * @return the document path of each column of the result
     */
    public List<PathRef> getProjection() {
        return mColumns;
    }

    private String expr(final RexNode theExpr) {
        // Captures the list current at this call, so the expression's column references resolve
        // against this node's input even though mColumns is replaced afterwards.
        final List<PathRef> aColumns = mColumns;
        return new RexToMongoDbExprConverter(mRexBuilder, aColumns::get, true).translateExpr(theExpr);
    }

    private static String fieldPath(final PathRef thePath) {
        return RexToMongoDbExprConverter.quote(thePath.toString());
    }

    private void unwound(final UnwoundRel theRel) {
        mCollectionName = theRel.getCollectionName();
        // With preserveNullAndEmptyArrays, a document whose array is missing, null or empty is
        // still output once instead of being dropped.
        for (PathRef aArray : theRel.getUnwoundArrays()) {
            mStages.add("{\"$unwind\": {\"path\": " + fieldPath(aArray) + ", \"preserveNullAndEmptyArrays\": true}}");
        }
        // Only the path of each projection pair is kept, and a column's index in that projection
        // is its index for the nodes above.
        mColumns = theRel.getProjection().stream().map(Pair::first).collect(Collectors.toList());
    }

    /**
     * A new column computed from the current ones, kept in a field of its own.
     */
    private PathRef computed(final String theExpr, final RexNode theNode) {
        // For example, the third computed column of a conversion is stored as _vega2 by an
        // $addFields stage and read back through that one-field path with the expression's type.
        final String aField = "_vega" + mComputed++;
        mStages.add("{\"$addFields\": {" + RexToMongoDbExprConverter.quote(aField) + ": " + theExpr + "}}");
        return new PathRef(ImmutableList.of(PathElement.ofField(aField)), theNode.getType());
    }

    private void project(final Project theProject) {
        final List<PathRef> aColumns = new ArrayList<>();
        for (RexNode aExpr : theProject.getProjects()) {
            // A plain column reference reuses its input path and adds no stage; any other
            // expression gets a computed field. With no earlier computed fields, projecting [$2,
            // $0 + 1] gives the path of input column 2 and _vega0.
            if (aExpr instanceof RexInputRef) {
                aColumns.add(mColumns.get(((RexInputRef) aExpr).getIndex()));
            }
            else {
                aColumns.add(computed(expr(aExpr), aExpr));
            }
        }
        mColumns = aColumns;
    }

    private void aggregate(final Aggregate theAggregate) {
        // Grouping sets, cubes and rollups are rejected; only a single plain group set is
        // translated.
        if (theAggregate.getGroupType() != Aggregate.Group.SIMPLE) {
            throw new UnsupportedTranslation("Unsupported grouping: " + theAggregate);
        }
        final List<String> aIds = new ArrayList<>();
        final List<PathRef> aColumns = new ArrayList<>();
        int i = 0;
        // Group keys are named g0, g1 in group-set order and end up under _id; accumulators a0, a1
        // are top-level fields. Group set {1, 3} with COUNT(*) gives {$group: {_id: {g0: path of
        // column 1, g1: path of column 3}, a0: {$sum: 1}}} and columns _id.g0, _id.g1, a0.
        for (int aKey : theAggregate.getGroupSet()) {
            final String aName = "g" + i++;
            aIds.add(RexToMongoDbExprConverter.quote(aName) + ": " + fieldPath(mColumns.get(aKey)));
            aColumns.add(new PathRef(ImmutableList.of(PathElement._ID, PathElement.ofField(aName)), mColumns.get(aKey).getType()));
        }
        final List<String> aAccumulators = new ArrayList<>();
        int j = 0;
        for (AggregateCall aCall : theAggregate.getAggCallList()) {
            final String aName = "a" + j++;
            aAccumulators.add(RexToMongoDbExprConverter.quote(aName) + ": " + accumulator(aCall));
            aColumns.add(new PathRef(ImmutableList.of(PathElement.ofField(aName)), aCall.getType()));
        }
        // With an empty group set, _id is an empty document, so all input forms a single group.
        mStages.add("{\"$group\": {\"_id\": {" + String.join(", ", aIds) + "}"
                    + (aAccumulators.isEmpty() ? "" : ", " + String.join(", ", aAccumulators)) + "}}");
        mColumns = aColumns;
    }

    private String accumulator(final AggregateCall theCall) {
        if (theCall.isDistinct() || theCall.filterArg >= 0) {
            throw new UnsupportedTranslation("Unsupported aggregate function: " + theCall);
        }
        // Only the first argument is read; COUNT(*) has none and gets a null argument.
        final String aArgument = theCall.getArgList().isEmpty() ? null : fieldPath(mColumns.get(theCall.getArgList().get(0)));
        switch (theCall.getAggregation().getKind()) {
            case COUNT:
                // COUNT(*) adds 1 per row. With an argument, $ifNull turns a missing field into
                // null, so the $cond adds 0 for missing and null values and 1 otherwise.
                if (aArgument == null) {
                    return "{\"$sum\": 1}";
                }
                // rows where the argument has a value
                return "{\"$sum\": {\"$cond\": [{\"$eq\": [{\"$ifNull\": [" + aArgument + ", null]}, null]}, 0, 1]}}";
            case SUM:
            case SUM0:
                return "{\"$sum\": " + aArgument + "}";
            case MIN:
                return "{\"$min\": " + aArgument + "}";
            case MAX:
                return "{\"$max\": " + aArgument + "}";
            case AVG:
                return "{\"$avg\": " + aArgument + "}";
            default:
                throw new UnsupportedTranslation("Unsupported aggregate function: " + theCall);
        }
    }

    private void sort(final Sort theSort) {
        // The sort keys are the document paths of the sorted columns, with -1 for descending and 1
        // otherwise; with no collation, no $sort is emitted.
        if (!theSort.getCollation().getFieldCollations().isEmpty()) {
            final List<String> aKeys = new ArrayList<>();
            for (RelFieldCollation aCollation : theSort.getCollation().getFieldCollations()) {
                aKeys.add(RexToMongoDbExprConverter.quote(mColumns.get(aCollation.getFieldIndex()).getPathString()) + ": "
                          + (aCollation.getDirection().isDescending() ? -1 : 1));
            }
            mStages.add("{\"$sort\": {" + String.join(", ", aKeys) + "}}");
        }
        // $skip is appended before $limit, so the limit counts rows after the offset: offset 5 and
        // fetch 10 give rows 6 to 15.
        if (theSort.offset != null) {
            mStages.add("{\"$skip\": " + RexLiteral.intValue(theSort.offset) + "}");
        }
        if (theSort.fetch != null) {
            mStages.add("{\"$limit\": " + RexLiteral.intValue(theSort.fetch) + "}");
        }
    }
}
