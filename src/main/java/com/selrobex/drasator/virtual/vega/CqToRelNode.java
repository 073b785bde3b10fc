/*
 * Turns a conjunctive query into a Calcite RelNode by pushing its inputs onto a shared RelBuilder
 * one at a time, inner-joining each onto what was built before. As each input is joined, its first
 * column's position in the combined row is recorded, and equalities with inputs joined earlier
 * become filters. After all inputs are joined, projection expressions are appended as extra
 * columns, and the remaining constraints become filters. Finally the custom field references are
 * replaced and Calcite rules are applied. Offsets must be recorded before getCanonicalRef or
 * offsetField runs for an input, so call order matters; input -1 stands for the projection
 * expressions.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.calcite.PullFiltersIntoJoin;
import com.selrobex.drasator.virtual.vega.calcite.RexReplaceFieldsRefs;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexVisitor;
import org.apache.calcite.tools.RelBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Converts a conjunctive query to a relational-algebra expression, as defined by Calcite's
 * {@link RelNode}.
 *
 */
public class CqToRelNode {
    private final static Logger LOGGER = LoggerFactory.getLogger(CqToRelNode.class);
    private final RelBuilderContext mRelBldCtx;
    private ConjunctiveQuery cq;
    /**
     * Maps each input index to the position of its first column in the joined row; build() later
     * adds -1, which points at the first projection-expression column.
     */
    private final Map<Integer, Integer> mInputToFieldOffset = new HashMap<>();
    /**
     * Running total of columns from the inputs joined so far, and so the offset given to the next
     * input.
     */
    private int mCurrFieldOffset  = 0;
    /**
     * Inputs still waiting to be joined; build() fills it and removes each index once it is
     * joined.
     */
    private Map<Integer, RelNode> mIndexedInputs;

    /**
     * Generate a {@link RelNode} for the specified conjunctive query, and wrap it
     * in a {@link RelQuery}.
     * @param theRelBldCtx RelBuilder context with which to build the query; the
     * resultant RelNode is built from this builder.
     * @param cq the conjunctive query
     */
    public CqToRelNode(RelBuilderContext theRelBldCtx, ConjunctiveQuery cq) {
        mRelBldCtx = theRelBldCtx;
        this.cq = cq;
        }

    /**
     * Picks the least FieldRef, by natural order, in fr's equivalence class and rewrites it
     * against the single joined row. For example, if that ref is field 2 of an input whose offset
     * is 5, the result is field 7 of input 0. The checkNotNull fails if the canonical input has
     * not been joined yet.
     */
    private FieldRef getCanonicalRef(FieldRef fr) {
        Preconditions.checkNotNull(fr);
        ImmutableSet<FieldRef> fc = cq.getFieldConstraints().fieldsInClass(fr);
        FieldRef canonicalRef = fc.stream().min(Comparator.naturalOrder()).get();
        RelDataType type = canonicalRef.getType();
        int x = Preconditions.checkNotNull(mInputToFieldOffset.get(canonicalRef.getInput()), "%s", "")
                        .intValue();
        return new FieldRef(0, x+canonicalRef.getField(), type);
        }

    /**
     * Same rewrite as getCanonicalRef but keeps fr's own field rather than its class
     * representative: adds the input's offset and sets the input to 0.
     */
    private FieldRef offsetField(FieldRef fr) {
        return FieldRef.incFieldBy(mInputToFieldOffset.get(fr.getInput())).andThen(FieldRef.ZERO_INPUT).apply(fr);
        }

    private void addInput(int input) {
        RelNode rel = mIndexedInputs.get(input);
        mRelBldCtx.mRelBuilder.push(rel);
        // The first input has nothing to its left, so a join is made only once columns already sit
        // below it on the builder stack.
        if (mCurrFieldOffset != 0) {
            mRelBldCtx.mRelBuilder.join(JoinRelType.INNER);
            }
        // Recorded before the constraints below, since offsetField needs this input's offset. For
        // example, inputs of 3 and 4 columns get offsets 0 and 3, leaving the running total at 7.
        mInputToFieldOffset.put(input, mCurrFieldOffset);
        mCurrFieldOffset += rel.getRowType().getFieldCount();
        // Keeps only pairs whose target is neither a projection expression (-1) nor an input still
        // in mIndexedInputs, so each equality is filtered once, when its later side joins.
        Stream<RexNode> stream
            = cq.getFieldConstraints().pairsForInputFilterTargetNoConst(input,
                fr -> fr.getInput() != -1
                    && !FieldRef.mapOverInput(mIndexedInputs::containsKey).apply(fr))
                .map(Pair.pairBiFunction((x, y) -> Pair.create(offsetField(x), offsetField(y))))
                .map(FieldRef.normalizeFrPair)
                .sorted(Pair.comparator())
                .map(Pair.pairBiFunction((f1, f2) -> {
                // Both sides are cast to a shared type so the equality compares like with like.
                RelDataType commonType = mRelBldCtx.findCommonType(f1.getType(), f2.getType());
                return mRelBldCtx.mRelBuilder.equals(
                    mRelBldCtx.ensureType(f1, commonType), mRelBldCtx.ensureType(f2, commonType));
                }));
        stream.forEach(mRelBldCtx.mRelBuilder::filter);
        }

    // add the value expressions from the binding specs to our RelNode
    // this should be a simple project expression over everything we've
    // built; all field refs must be renamed
    private void addProjectionExpressions() {
        // Lets offsetField turn a projection-expression ref k into column mCurrFieldOffset + k,
        // which is where the expressions are appended below.
        mInputToFieldOffset.put(-1, mCurrFieldOffset);
        List<String> fieldNames = new ArrayList<>();
        // Starts with an identity projection of every current column, keeping their names, so the
        // expressions are only added after them.
        List<RexNode> baseProj
            = mRelBldCtx.mRelBuilder.peek().getRowType().getFieldList().stream().peek(f -> fieldNames.add(f.getName()))
                .map(f -> new FieldRef(0, f.getIndex(), f.getType()))
                .collect(Collectors.toList());
        int projExprOffset = baseProj.size();
        RexVisitor<RexNode> visitor = new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef inputRef) {
                Preconditions.checkArgument(inputRef instanceof FieldRef, "Not a FieldRef %s", inputRef);
                FieldRef fr = (FieldRef) inputRef;
                // A reference to another projection expression reuses the RexNode already built
                // for it. With 7 base columns, a reference to expression 0 yields baseProj.get(7);
                // this works only for expressions added earlier in the list.
                if (fr.getInput() == -1) {
                    return baseProj.get(projExprOffset + fr.getField());
                    }
                // Any other input reference is redirected to its class's canonical column, so
                // equal fields collapse to one.
                return new RexInputRef(getCanonicalRef(fr).getField(), fr.getType());
                }
            };
        cq.getProjExprs().forEach(expr -> {
            fieldNames.add(expr.second);
            baseProj.add(expr.first.accept(visitor));
            });
        mRelBldCtx.mRelBuilder.project(baseProj, fieldNames);
        }

    /**
     * Add all constraints not already added as part of the incremental build process.
     */
    private void addOtherConstraints(Map<Integer, TermMap> newVarBindings) {
        // Resolves a ref to input -1 as the projection expression at that field index, with its
        // own refs moved into joined-row positions.
        Function<FieldRef, RexNode> projExprToRex =
            Functional.compose(cq.getProjExprs()::get, FieldRef::getField)
                .andThen(Pair::first)
                .andThen(FieldRef.rexMapFieldRef(this::offsetField));
        // Equalities that touch projection expressions; distinct drops duplicates that normalizing
        // may create.
        cq.getFieldConstraints()
            .pairsForInput(-1)
            // be sure to use the same ordering as addInput() in case it adds the same thing
            .map(FieldRef.normalizeFrPair)
            .sorted(Pair.comparator())
            .distinct()
            .map(Pair.liftOverFirst(fr -> fr.getInput() == -1 ? projExprToRex.apply(fr) : fr))
            .map(Pair.liftOverSecond(fr -> fr.getInput() == -1 ? projExprToRex.apply(fr) : fr))
            .map(Pair.pairBiFunction(mRelBldCtx.mRelBuilder::equals))
            .forEach(mRelBldCtx.mRelBuilder::filter);
        // Comparisons of projection expressions with constants, sorted by expression for a fixed
        // order.
        cq.getFieldConstraints().constantsForInput(-1)
            .sorted(Comparator.comparing(Pair::first))
            .map(Pair.liftOverFirst(projExprToRex))
            .map(Pair.pairBiFunction(mRelBldCtx::exprToConstantComparison))
            .forEach(mRelBldCtx.mRelBuilder::filter);
        // The opaque constraint, when present, is rewritten onto canonical columns and added as
        // one more filter.
        cq.getFieldConstraints().getOpaqueConstraint()
            .map(FieldRef.rexMapFieldRef(this::getCanonicalRef))
            .ifPresent(mRelBldCtx.mRelBuilder::filter);
        addNotNullFilters(mRelBldCtx.mRelBuilder, newVarBindings, cq.getAssuredVars()::contains);
        }

    /**
     * Finish constructing the query and return the {@link RelQuery}. The query's variable
     * info is the union of the original CQ's variable info and var info for the new expression.
     * @return the relational-algebra expression represented by the call to
     *         {@link CqToRelNode#CqToRelNode(RelBuilderContext, ConjunctiveQuery)}
     */
    public RelQuery build() {
        // optimize if there are bindings to replace
        if (!cq.getRawVarBindings().isEmpty()) {
            // The optimizer runs only when there are variable bindings for it to rewrite.
            cq = CqOptimizer.optimize(mRelBldCtx, cq);
            }

        cq = ConjunctiveQueries.pushFiltersToInputs(mRelBldCtx, cq);

        // With no inputs there is nothing to join, so the empty query is returned.
        if (cq.getInputs().size() == 0) {
           return mRelBldCtx.empty();
           }
        mIndexedInputs
            = IntStream.range(0, cq.getInputs().size())
                .boxed()
                .collect(Collectors.toMap(Function.identity(), cq.getInputs()::get));
        // visit all inputs, connecting inputs for which there are constraints on the same input
        // field
        int input = 0;
        while (!mIndexedInputs.isEmpty()) {
            addInput(input);
            mIndexedInputs.remove(input);
            // pick another input that is itself related to an input we've already added
            input = cq.getFieldConstraints()
                .pairsForInputFilterTarget(input, FieldRef.isInput(input).negate())
                .map(Pair::second)
                .map(FieldRef::getInput)
                .filter(mIndexedInputs::containsKey)
                .findFirst()
                .orElse(mIndexedInputs.isEmpty() ? -1 : mIndexedInputs.keySet().iterator().next());
            }
        // Without projection expressions, no project step is added and -1 gets no offset.
        if (!cq.getProjExprs().isEmpty()) {
            addProjectionExpressions();
            }
        // Each binding is rewritten onto canonical columns; this runs after the loop, when every
        // input has an offset.
        Map<Integer, TermMap> newVarBindings
            = Maps.transformValues(cq.getRawVarBindings(), TermMap.liftOverFieldRefs(this::getCanonicalRef)::apply);
        addOtherConstraints(newVarBindings);
        // The custom FieldRef subclass is replaced before the rules run on the tree.
        RelNode relNode = scrubFieldRefs(mRelBldCtx.mRelBuilder.build());
        try {
            relNode = mRelBldCtx.applyRules(relNode,
                                                CoreRules.FILTER_PROJECT_TRANSPOSE,
                                                CoreRules.FILTER_MERGE,
                                                CoreRules.FILTER_INTO_JOIN,
                                                PullFiltersIntoJoin.INSTANCE);

            }
        catch (RuntimeException e) {
            ImmutableList<RelNode> inputs = cq.getInputs();
            LOGGER.warn("Error encountered while optimizing " + inputs.size() + "-input conjunctive query: "
                + RelOptUtil.toString(relNode));
            throw e;
            }
        // The rules may reduce the plan to one known to return no rows, which is reported as the
        // empty query.
        if (RelUtil.isEmpty(relNode)) {
            return mRelBldCtx.empty();
            }
         // Bindings from this build are merged with the var info already held by the query.
         return new SimpleRelQuery(mRelBldCtx,
                                   relNode,
                                   new RelQueryVarInfo(newVarBindings, ImmutableSet.of())
                                     .mergeVarPositions(cq.getVarInfo()));
        }

    /**
     * Replaces the {@link FieldRef} subclass of {@link org.apache.calcite.rex.RexInputRef}
     * in filters, joins and projections with plain input references.
     */
    RelNode scrubFieldRefs(RelNode n) {
        // Only filters, joins and projections hold expressions here; RelShuttleImpl visits every
        // other node's children unchanged.
        RexShuttle shuttle = new RexReplaceFieldsRefs();
        return n.accept(
            new RelShuttleImpl() {
                @Override
                public RelNode visit(LogicalFilter filter) {
                    RexNode condition = filter.getCondition().accept(shuttle);
                    // The input is visited first, so FieldRefs are replaced throughout the
                    // subtree, not just at this node.
                    return new LogicalFilter(
                        filter.getCluster(),
                        filter.getTraitSet(),
                        filter.getInput().accept(this),
                        condition,
                        (ImmutableSet) filter.getVariablesSet());
                    }

                @Override
                public RelNode visit(LogicalJoin join) {
                    RexNode condition = join.getCondition().accept(shuttle);
                    return new LogicalJoin(
                        join.getCluster(),
                        join.getTraitSet(),
                        join.getLeft().accept(this),
                        join.getRight().accept(this),
                        condition,
                        join.getVariablesSet(),
                        join.getJoinType(),
                        join.isSemiJoinDone(),
                        (ImmutableList) join.getSystemFieldList());
                    }

                @Override
                public RelNode visit(LogicalProject projection) {
                    List<RexNode>
                        projects = projection.getProjects().stream().map(n1 -> n1.accept(shuttle)).collect(Collectors.toList());
                    return new LogicalProject(
                        projection.getCluster(),
                        projection.getTraitSet(),
                        projection.getHints(),
                        projection.getInput().accept(this),
                        projects,
                        projection.getRowType());
                    }
                }
            );
        }

        /**
         * Adds to the relBuilder filters that prevent null values from appearing in the bindings
         * of the variables that are assured.
         */
    public static void addNotNullFilters(RelBuilder relBuilder,
                                         Map<Integer, TermMap> vars,
                                         Predicate<Integer> isVarAssured) {
        // For each assured variable, the TermMap may give a condition that it is bound; when it
        // gives none, no filter is added for that variable.
        vars.entrySet()
            .stream()
            .filter(e -> isVarAssured.test(e.getKey()))
            .map(Map.Entry::getValue)
            .map(tm -> tm.getIsBoundRexNode(relBuilder))
            .forEach(opt -> opt.ifPresent(relBuilder::filter));
        }
    }
