/*
 * Turns a left-outer join plan node into a relational query, given already translated left and
 * right queries. translate first tries self-join elimination. If the right side is a single scan
 * sharing only its subject with the left, reads the same input with unique subject columns, and
 * adds no field constraints the left lacks, its bindings are moved onto the left's input instead
 * of joining. Otherwise join shifts right field references past the left's fields, merges variable
 * bindings, pushes constant right-only bindings as columns, and builds a Calcite LEFT join. If the
 * bindings cannot be combined, the left query comes back unchanged.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.vega.ConjunctiveQueries;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.CqOptimizer;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.RelQueryVarInfo;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.calcite.PullFiltersIntoJoin;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.rules.CoreRules;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.util.ImmutableBitSet;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

public class LeftJoinTranslator extends BasePlanNodeVisitor {

    /**
     * Shared builder context. join pushes and builds on its RelBuilder stack, so every push must
     * be matched by a build.
     */
    private final RelBuilderContext mRelBldCtx;

    public LeftJoinTranslator(RelBuilderContext theRelBldCtx) {
        mRelBldCtx = theRelBldCtx;
    }

    /**
     * Returns either leftQuery itself, when the two sides can never match or cannot be combined,
     * or a new query over the joined node whose assured variables are only the left's.
     */
    RelQuery join(RelQuery leftQuery, RelQuery rightQuery, @Nullable Expression constraint) {
        RelNode leftRelNode = leftQuery.getRelNode();

        // In the joined row the right fields follow the left ones, so each right field reference
        // is shifted by the left field count. For example, with 3 left fields, right field 0
        // becomes field 3.
        UnaryOperator<FieldRef> rightFieldRefAdjustment = FieldRef.incFieldBy(leftRelNode.getRowType().getFieldCount());

        // Guava's transformValues gives a lazy view, so the shift is applied again on each lookup.
        Map<Integer, TermMap> rightBindings = Maps.transformValues(rightQuery.getVarBindings(), TermMap.liftOverFieldRefs(rightFieldRefAdjustment)::apply);

        ImmutableMap<Integer, TermMap> leftBindings = leftQuery.getVarBindings();

        Set<Integer> joinVars = Sets.intersection(leftBindings.keySet(), rightBindings.keySet());

        FieldConstraints.Builder tempFcBuilder = new FieldConstraints.Builder();
        // A join variable assured on both sides whose term maps compareTo reports as incompatible
        // means no right row can ever match. The left join then adds nothing, so the left query is
        // returned as is; tempFcBuilder is thrown away.
        if (joinVars.stream().anyMatch(v -> leftQuery.getAssuredVars().contains(v) && rightQuery.getAssuredVars().contains(v) && !leftBindings.get(v).compareTo(Optional.of(mRelBldCtx), rightBindings.get(v), tempFcBuilder))) {
            return leftQuery;
        }

        // bindings of variables that only occur on the right-hand side
        Map<Integer, TermMap> rightOnlyBindings = rightBindings.entrySet().stream()
                .filter(v -> !leftBindings.containsKey(v.getKey()))
                .collect(Streams.entriesToMap());

        // without a constraint and with all join vars assured on both sides, rewrite the
        // right-only bindings to use the first field of each field equivalence class
        if (constraint == null && joinVars.stream().allMatch(v -> leftQuery.getAssuredVars().contains(v) && rightQuery.getAssuredVars().contains(v))) {
            FieldConstraints.Builder fcBuilder = new FieldConstraints.Builder();
            // The earlier anyMatch check already returned for this case, so the state check only
            // guards that the two checks agree.
            boolean impossible = joinVars.stream().anyMatch(v -> !leftBindings.get(v).compareTo(Optional.of(mRelBldCtx), rightBindings.get(v), fcBuilder));
            Preconditions.checkState(!impossible, "Unexpected incompatible left join bindings");
            FieldConstraints fc = fcBuilder.build();
            rightOnlyBindings = rightOnlyBindings.entrySet().stream()
                    .map(Pair.fromMapEntry())
                    .map(Pair.liftOverSecond(TermMap.liftOverFieldRefs(fr -> fc.fieldsInClassStream(fr).sorted().findFirst().get())))
                    .collect(Pair.toMap());
        }

        RelNode rightRelNode = rightQuery.getRelNode();

        // The right node is pushed so constant bindings can be appended to it as extra columns;
        // build() pops it again further down.
        mRelBldCtx.mRelBuilder.push(rightRelNode);


        // Push constant right-only bindings as columns of the right-hand side
        Map<Integer, TermMap> newRightBindings = new HashMap<>(rightBindings);
        rightOnlyBindings.forEach((var, tm) -> {
            if (tm.getType() == TermMap.TermMapType.CONSTANT) {
                // The pushed column name is built from the variable name and normalized by the
                // context's unquoted-name rules.
                String fieldName = mRelBldCtx.normalizeUnquotedFieldName("right_pushed_" + mRelBldCtx.getVarName(var));
                mRelBldCtx.appendField(fieldName, tm.toSql(mRelBldCtx));
                // The new column's reference is taken against the right node on the stack, then
                // shifted by the left field count like every other right reference.
                FieldRef fr = FieldRef.of(mRelBldCtx.mRelBuilder.peek(), fieldName);
                tm = new ColumnTermMap(rightFieldRefAdjustment.apply(fr), tm.getDataType());
            }
            // Right-only references are made nullable because left rows without a match get nulls
            // in every right column. Shared variables keep the plain shifted bindings copied from
            // rightBindings.
            newRightBindings.put(var, TermMap.liftOverFieldRefs(FieldRef.toNullable(mRelBldCtx.getTypeFactory())).apply(tm));
        });

        rightRelNode = mRelBldCtx.mRelBuilder.build();


        Map<Integer, TermMap> combinedBindings = new HashMap<>(leftBindings);
        FieldConstraints.Builder fcBuilder = new FieldConstraints.Builder();

        // bind merges the right bindings into combinedBindings in place and collects field
        // equalities for shared variables into fcBuilder.
        if (!ConjunctiveQuery.bind(mRelBldCtx, combinedBindings, leftQuery.getAssuredVars(), newRightBindings, rightQuery.getAssuredVars(), fcBuilder, true)) {
            // if we can't safely combine the bindings then just return the LHS
            return leftQuery;
        }

        FieldConstraints fc = fcBuilder.build();

        // The join condition is the AND of those field equalities and the plan constraint,
        // translated with the combined bindings.
        RelNode relNode = mRelBldCtx.mRelBuilder.push(leftRelNode)
                .push(rightRelNode)
                .join(JoinRelType.LEFT, mRelBldCtx.mRelBuilder.and(
                        fc.toRexNode(mRelBldCtx),
                        ExprToRexNode.translate(mRelBldCtx, constraint, combinedBindings::get)))
                .build();


        // The rules move projects through the outer join and pull filters into the join condition.
        // Only the left's assured variables stay assured, since right variables may be null.
        return new SimpleRelQuery(
                mRelBldCtx,
                mRelBldCtx.applyRules(relNode,
                        CoreRules.JOIN_PROJECT_LEFT_TRANSPOSE_INCLUDE_OUTER,
                        CoreRules.JOIN_PROJECT_RIGHT_TRANSPOSE_INCLUDE_OUTER,
                        PullFiltersIntoJoin.INSTANCE),
                new RelQueryVarInfo(combinedBindings, leftQuery.getAssuredVars())
                        .mergeVarPositions(leftQuery.getVarInfo())
                        .mergeVarPositions(rightQuery.getVarInfo()));
    }


    public static RelQuery translate(RelBuilderContext theRelBldCtx, JoinPlanNode theJoin, RelQuery left, RelQuery right) {
        return new LeftJoinTranslator(theRelBldCtx).translate(theJoin, left, right);
    }

    public RelQuery translate(JoinPlanNode join, RelQuery left, RelQuery right) {

        // When elimination yields nothing, a full left join is built with the node's constraint.
        return attemptSelfJoinElimination(join, left, right).orElseGet(() -> join(left,right, join.getConstraint()));
    }

    public Optional<RelQuery> attemptSelfJoinElimination(JoinPlanNode theJoin, RelQuery left, RelQuery right) {

        // Both sides are turned into optimized conjunctive queries so empty results and shared
        // inputs can be detected.
        ConjunctiveQuery leftQuery = CqOptimizer.optimize(mRelBldCtx, ConjunctiveQueries.toCq(mRelBldCtx, left));
        ConjunctiveQuery rightQuery = CqOptimizer.optimize(mRelBldCtx, ConjunctiveQueries.toCq(mRelBldCtx, right));

        // An empty left side gives an empty result.
        if (leftQuery.isEmpty()) {
            return Optional.of(leftQuery);
        }
        // An empty right side leaves every left row unmatched, so the left query alone is the
        // answer.
        if (rightQuery.isEmpty()) {
            return Optional.of(leftQuery);
        }

        // Only unconstrained joins whose right side is a single triple scan with variable subject,
        // constant predicate and variable object qualify.
        if (theJoin.getConstraint() == null && theJoin.getRight().getType() == PlanNodeType.Scan) {

            ScanNode rightScan = (ScanNode) theJoin.getRight();
            if (rightScan.getSubject().isVariable() && rightScan.getPredicate().isConstant() && rightScan.getObject().isVariable()) {

                ImmutableSet<Integer> leftVars = leftQuery.getRawVarBindings().keySet();
                Set<Integer> sharedVars = Sets.intersection(leftVars, rightQuery.getVarBindings().keySet());
                int rightSubject = rightScan.getSubject().getName();
                // Exactly one variable may be shared, it must be the scan's subject, and the right
                // query may read only one input.
                if (sharedVars.size() == 1 && rightQuery.getInputs().size() == 1 && sharedVars.contains(rightSubject)) {
                    TermMap leftTm = Preconditions.checkNotNull(leftQuery.getVarBindings().get(rightSubject));
                    TermMap rightTm = Preconditions.checkNotNull(rightQuery.getVarBindings().get(rightSubject));

                    List<FieldRef> leftRefs = leftTm.getFieldRefs();
                    List<FieldRef> rightRefs = rightTm.getFieldRefs();

                    Set<Integer> leftSubjectInputRefs = leftRefs.stream().map(FieldRef::getInput).collect(Collectors.toSet());
                    // All field references of the left subject must come from one input, which
                    // becomes the target for the right's bindings.
                    if (leftSubjectInputRefs.size() == 1) {
                        Integer leftSubjectInputRef = leftSubjectInputRefs.iterator().next();

                        RelNode rightInput = rightQuery.getInputs().get(0);
                        // The left reads that same input, so the join is a self-join on it.
                        if (leftQuery.getInputs().get(leftSubjectInputRef).equals(rightInput)) {

                            FieldConstraints.Builder fc = new FieldConstraints.Builder();

                            List<Integer> rightFields = rightRefs.stream().map(FieldRef::getField).collect(Collectors.toList());
                            List<Integer> leftFields = Lists.transform(leftRefs, FieldRef::getField);
                            FieldConstraints leftConstraints = leftQuery.getFieldConstraints();
                            FieldConstraints rightConstraints = rightQuery.getFieldConstraints();

                            // Besides compatible term maps, the subject must use the same field
                            // indexes on both sides. Every right constraint must already be on the
                            // left, and the subject columns must be unique, so each left row
                            // matches at most one right row: the row it came from.
                            if (leftTm.compareTo(Optional.of(mRelBldCtx), rightTm, fc)
                                    && leftFields.equals(rightFields)
                                    && rightIsSupersetOfLeft(leftConstraints, rightConstraints)
                                    && areColumnsUnique(mRelBldCtx, rightInput, rightFields)) {
                                // TODO consider checking cardinality to decide whether self-join
                                //   elimination is profitable or not.

                                return Optional.of(rightQuery.getVarBindings().entrySet().stream()
                                        .filter(v -> v.getKey() != rightSubject) // our bound subject uses the scan result, which is being removed
                                        .map(Pair.fromMapEntry())
                                        .map(Pair.liftOverSecond(TermMap.liftOverFieldRefs(FieldRef.liftOverInput(unusedInput -> leftSubjectInputRef))))
                                        .reduce(Optional.of(leftQuery),
                                                (cq, binding) -> cq.flatMap(q -> q.bind(binding.first, binding.second, true, rightQuery.getVarInfo().getPosition(binding.first).orElse(SimpleVarInfo.VarPosition.OTHER))),
                                                Functional.throwingCombiner())
                                        .map(RelQuery.class::cast)
                                        .orElseGet(ConjunctiveQueries.emptySupplier(mRelBldCtx)));
                            }
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }
    /**
     * True when the left constraints are always false, or every CNF conjunct of the right
     * constraints also appears on the left. For example, left a=b AND c=d with right a=b gives
     * true.
     */
    private boolean rightIsSupersetOfLeft(FieldConstraints leftConstraints, FieldConstraints rightConstraints) {
        RexBuilder rexBuilder = mRelBldCtx.getCluster().getRexBuilder();

        RexNode leftRexNode = leftConstraints.toRexNode(mRelBldCtx);
        RexNode rightRexNode = rightConstraints.toRexNode(mRelBldCtx);

        Set<RexNode> leftRexNodes = new HashSet<>(RelOptUtil.conjunctions(RexUtil.toCnf(rexBuilder, leftRexNode)));
        List<RexNode> rightRexNodes = RelOptUtil.conjunctions(RexUtil.toCnf(rexBuilder, rightRexNode));

        return leftRexNode.isAlwaysFalse() || leftRexNodes.containsAll(rightRexNodes);
    }

    private static Boolean areColumnsUnique(RelBuilderContext theRelBldCtx, RelNode theRelNode, List<Integer> theFields) {
        // Calcite metadata may answer null when uniqueness is unknown; Boolean.TRUE.equals counts
        // that as not unique.
        return Boolean.TRUE.equals(theRelBldCtx.metadataQuery(mq -> mq.areColumnsUnique(theRelNode, ImmutableBitSet.of(theFields))));
    }
}
