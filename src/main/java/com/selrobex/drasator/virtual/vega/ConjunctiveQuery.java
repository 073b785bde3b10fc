/*
 * Represents a conjunctive relational query as a list of input relations, field constraints over
 * their columns, projection expressions and a set of variable bindings to term maps. Join, bind,
 * constrain, unbind and the other operations return a new instance, or an empty Optional when the
 * result would be contradictory. The executable RelQuery is built lazily through the builder
 * context's cqToSimpleRelQuery and cached, and getRelNode, getVarBindings, isEmptyGuaranteed and
 * toString all go through it. Joins concatenate inputs and shift the other side's field
 * references. The static bind merges binding maps, adding OR constraints for partly assured
 * variables. Distinct-value estimates come from JDBC table index statistics, scaled by the ratio
 * of constrained to unconstrained row counts.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.virtual.vega.calcite.JdbcTableScan;
import com.selrobex.drasator.virtual.vega.calcite.RelNodeComparator;
import com.selrobex.drasator.virtual.vega.mapping.CoalescingTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TemplateTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.drasator.stark.Value;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.util.ImmutableBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

public class ConjunctiveQuery extends AbstractRelQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConjunctiveQuery.class);

    /**
     * Relations combined by cross product; a FieldRef's input number indexes into this list, and
     * validation skips references with a negative input.
     */
    private final ImmutableList<RelNode> mInputs;
    /**
     * Filters and join conditions over the input fields; join and constrain extend a copy through
     * toBuilder.
     */
    private final FieldConstraints mFieldConstraints;
    /**
     * Each projection expression is paired with its output field name; in joins, references at
     * input -1 are shifted by this list's size, so they index positions here.
     */
    private final ImmutableList<Pair<RexNode, String>> mProjExprs;
    /**
     * NaN means not yet computed; getUnconstrainedCardinality fills and caches it.
     */
    private Double mUnconstrainedCardinality = Double.NaN;

    /**
     * Null until getQuery first builds it; isEmpty reads it without forcing the build.
     */
    private RelQuery mQuery;

    public ConjunctiveQuery(RelBuilderContext theRelBldCtx) {
        // An empty query: no inputs, no constraints, no projections and no bindings.
        this(theRelBldCtx, ImmutableList.of(), new FieldConstraints(), ImmutableList.of(), new RelQueryVarInfo());
    }

    public ConjunctiveQuery(RelBuilderContext theRelBldCtx,
                            List<RelNode> theInputs,
                            @Nonnull FieldConstraints theFieldConstraints,
                            List<Pair<RexNode, String>> theProjExprs,
                            RelQueryVarInfo theVarInfo) {
        super(theRelBldCtx, theVarInfo);

        boolean checkAssertion = false;
        // The assignment runs only when JVM assertions are enabled, so the field-reference
        // validation below costs nothing otherwise.
        assert(checkAssertion = true);

        if(checkAssertion) {
            // Collects one message for each bound field reference with a non-negative input whose
            // input is null or whose index is past that input's column count, e.g. index 5 on a
            // 3-column input.
            Set<String> invalidFieldRefs = theVarInfo.getVarBindings().values().stream().flatMap(tm -> tm.getFieldRefs().stream())
                    .filter(fr -> fr.getInput() >= 0)
                    .map((FieldRef fr) -> {
                        RelNode i = theInputs.get(fr.getInput());
                        if (i == null) {
                            return Optional.of("Bad input: " + fr);
                        } else if (fr.getIndex() >= i.getRowType().getFieldCount()) {
                            return Optional.of("Invalid field index: " + fr);
                        } else {
                            return Optional.<String>empty();
                        }
                    })
                    .filter(Optional::isPresent).map(Optional::get)
                    .collect(Collectors.toSet());

            // All problems are reported together, comma-joined, in one IllegalArgumentException.
            Preconditions.checkArgument(invalidFieldRefs.isEmpty(), Joiner.on(", ").join(invalidFieldRefs));
        }

        mInputs = ImmutableList.copyOf(theInputs);
        mFieldConstraints = theFieldConstraints;
        mProjExprs = ImmutableList.copyOf(theProjExprs);
    }

    private RelQuery getQuery() {
        // Built once from this query's current state; later calls reuse the cached result.
        if(mQuery == null) {
            mQuery = mRelBldCtx.cqToSimpleRelQuery(this);
        }

        return mQuery;
    }

    @Override
    public RelNode getRelNode() {
        return getQuery().getRelNode();
    }

    @Override
    public ImmutableMap<Integer, TermMap> getVarBindings() {
        return getQuery().getVarBindings();
    }

    public ConjunctiveQuery updateVarInfo(RelQueryVarInfo theNewVarInfo) {
        // For each variable assured here but not in the new var info, the term map's "is bound"
        // condition is added as a constraint, so dropping the assurance does not admit rows where
        // that variable is unbound; e.g. var 3 assured now but not in theNewVarInfo gains "var 3
        // is bound".
        FieldConstraints.Builder constraintBuilder = getFieldConstraints().toBuilder();
        getRawVarBindings().entrySet().stream()
                .filter(e -> Sets.difference(getAssuredVars(), theNewVarInfo.getAssuredVars()).contains(e.getKey()))
                .map(Map.Entry::getValue)
                .map(tm -> tm.getIsBoundRexNode(mRelBldCtx.mRelBuilder))
                .forEach(opt -> opt.ifPresent(val -> constraintBuilder.addConstraint(mRelBldCtx, val)));

        return new ConjunctiveQuery(mRelBldCtx, mInputs, constraintBuilder.build(), mProjExprs, theNewVarInfo);
    }

    @Override
    public boolean isEmpty() {
        // Reports emptiness only when the query is already built; otherwise it answers false
        // rather than paying for construction, unlike isEmptyGuaranteed.
        if(mQuery != null) {
            return mQuery.isEmpty();
        } else {
            return false;
        }
    }

    @Override
    public boolean isEmptyGuaranteed() {
        return getQuery().isEmpty();
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

    public ImmutableList<RelNode> getInputs() {
        return mInputs;
    }

    public Map<Integer, RelNode> getIndexedInputs() {
        // Keys are the distinct positions 0..n-1, so the throwing combiner is never reached; the
        // TreeMap keeps them in ascending order.
        return IntStream.range(0, mInputs.size()).boxed()
                .collect(Collectors.toMap(Function.identity(),
                                          mInputs::get,
                                          Functional.throwingCombiner(),
                                          TreeMap<Integer, RelNode>::new));
    }

    public FieldConstraints getFieldConstraints() {
        return mFieldConstraints;
    }


    public ImmutableList<Pair<RexNode, String>> getProjExprs() {
        return mProjExprs;
    }

    public ConjunctiveQuery addProjExpr(String fieldName, RexNode rexNode) {
        // The new expression is appended, so it takes position getProjExprs().size() and earlier
        // positions keep their meaning.
        return new ConjunctiveQuery(mRelBldCtx, mInputs, mFieldConstraints,
                ImmutableList.<Pair<RexNode, String>>builder()
                        .addAll(getProjExprs())
                        .add(Pair.create(rexNode, fieldName))
                        .build(),
                getVarInfo());
    }


    @Override
    public ImmutableMap<Integer, TermMap> getRawVarBindings() {
        return getVarInfo().getVarBindings();
    }

    /**
     * Performs a cross join, with the resulting cq containing assured bindings
     * of both joined CQs.  Optionally, the smaller of the two cqs is allowed
     * to be merged in at the top of the inputs list.
     */
    public Optional<ConjunctiveQuery> joinToCq(ConjunctiveQuery other, boolean allowInputReordering) {
        // other.isEmpty only reports true once other's query has been built.
        if (other.isEmpty()) {
            return Optional.empty();
        }
        if (isSingleton()) {
            return Optional.of(other);
        }
        if (other.isSingleton()) {
            return Optional.of(this);
        }

        // With reordering, the query with more inputs becomes the receiver; e.g. 2 inputs here and
        // 5 in other makes other's inputs come first, and the recursive call passes false so it
        // cannot swap back.
        if (allowInputReordering && mInputs.size() < other.mInputs.size()) {
            return other.joinToCq(this, false);
        }

        List<RelNode> newInputs = new ArrayList<>(mInputs);
        newInputs.addAll(other.mInputs);

        // Other's input numbers move past this side's inputs, e.g. with 2 inputs here other's (0,
        // field 4) becomes (2, field 4).
        UnaryOperator<FieldRef> incInputs = ConjunctiveQueries.incFieldRefInputBy(mInputs.size());
        // Any reference still at input -1 after that shift is moved past this side's projections,
        // e.g. (-1, 1) with 3 projections here becomes (-1, 4), matching the concatenation order
        // of newProjExprs.
        UnaryOperator<FieldRef> adjustRefsToOtherSideInputs = incInputs.andThen(fr -> fr.getInput() == -1 ?
                new FieldRef(-1, fr.getField() + mProjExprs.size(), fr.getType()) : fr)::apply;

        FieldConstraints.Builder newConstraints = this.mFieldConstraints.toBuilder();
        // A false merge means the two constraint sets contradict, so the join has no rows.
        if (!newConstraints.merge(mRelBldCtx, other.mFieldConstraints.simpleMap(adjustRefsToOtherSideInputs))) {
            return Optional.empty();
        }

        Map<Integer, TermMap> newVarBindings = new HashMap<>(getVarInfo().getVarBindings());
        // Other's term maps are rewritten with the same field-reference shift before merging, so
        // their references point into the combined input and projection lists.
        if (!bind(mRelBldCtx, newVarBindings, getVarInfo().getAssuredVars(),
                new HashMap<>(Maps.transformValues(other.getVarInfo().getVarBindings(),
                        TermMap.liftOverFieldRefs(adjustRefsToOtherSideInputs)::apply)), other.getVarInfo().getAssuredVars(), newConstraints)) {
            return Optional.empty();
        }

        // This side's projections come first, matching the -1 reference shift applied to other.
        List<Pair<RexNode, String>> newProjExprs = new ArrayList<>(mProjExprs);
        other.mProjExprs.stream()
                .map(Pair.liftOverFirst(FieldRef.rexMapFieldRef(adjustRefsToOtherSideInputs)))
                .forEach(newProjExprs::add);

        // Both sides' assured variables stay assured, and both sides' variable positions are kept.
        RelQueryVarInfo aVarInfo = new RelQueryVarInfo(newVarBindings, Sets.union(getAssuredVars(), other.getAssuredVars()))
                .mergeVarPositions(getVarInfo())
                .mergeVarPositions(other.getVarInfo());

        return Optional.of(new ConjunctiveQuery(mRelBldCtx,
                newInputs,
                newConstraints.build(),
                newProjExprs,
                aVarInfo));
    }

    @Override
    public Optional<RelQuery> join(RelQuery o) {
        if (o instanceof ConjunctiveQuery) {
            return joinToCq((ConjunctiveQuery) o, true).map(RelQuery.class::cast);
        } else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Transforming {} to cq:", o.getClass().getSimpleName());
                LOGGER.trace(o.toString());
                LOGGER.trace("To join with:");
                LOGGER.trace(toString());
            }
            // Other RelQuery kinds are converted to a conjunctive query first, then joined with
            // reordering allowed.
            return joinToCq(ConjunctiveQueries.toCq(mRelBldCtx, o), true)
                    .map(RelQuery.class::cast);
        }
    }

    /**
     * Tries to merge the bindings from one map into another.  Returns false if this cannot be done without
     * potential conflict.
     *
     */
    public static boolean bind(RelBuilderContext relBldCtx, Map<Integer, TermMap> mergeInto, ImmutableSet<Integer> intoAssuredVars,
                               Map<Integer, TermMap> mergeFrom, ImmutableSet<Integer> fromAssuredVars,
                               FieldConstraints.Builder constraints) {
        // Non-left-join variant: a variable assured only in mergeFrom simply replaces mergeInto's
        // binding.
        return bind(relBldCtx, mergeInto, intoAssuredVars, mergeFrom, fromAssuredVars, constraints, false);
    }

    /**
     * Tries to merge the bindings from one map into another.  Returns false if this cannot be done without
     * potential conflict.
     *
     */
    public static boolean bind(RelBuilderContext relBldCtx, Map<Integer, TermMap> mergeInto, ImmutableSet<Integer> intoAssuredVars,
                               Map<Integer, TermMap> mergeFrom, ImmutableSet<Integer> fromAssuredVars,
                               FieldConstraints.Builder constraints, boolean leftJoin) {

        // Splits mergeFrom's bindings into variables also bound in mergeInto and new ones; the
        // shared ones are split again by whether both sides assure them.
        Map<Boolean, List<Map.Entry<Integer, TermMap>>> otherBindingsByShared = mergeFrom.entrySet().stream()
                .collect(Collectors.partitioningBy(e -> mergeInto.containsKey(e.getKey())));
        Map<Boolean, List<Map.Entry<Integer, TermMap>>> otherBindingsByBothAssured = otherBindingsByShared.get(true).stream()
                .collect(Collectors.partitioningBy(e -> intoAssuredVars.contains(e.getKey()) && fromAssuredVars.contains(e.getKey())));

        // Variables assured on both sides must have comparable term maps, and compareTo records
        // the equalities needed into constraints; one failure aborts, and the callers shown here
        // then discard the partly updated builder and maps.
        if (otherBindingsByBothAssured.get(true).stream()
                .map(Functional.mapEntryBiFunction((var, tm) -> mergeInto.get(var).compareTo(Optional.of(relBldCtx), tm, constraints)))
                .anyMatch(Predicate.isEqual(false))) {
            return false;
        }

        // Variables bound only in mergeFrom carry over unchanged.
        otherBindingsByShared.get(false).forEach(Functional.mapEntryBiConsumer(mergeInto::put));

        RexBuilder rexBuilder = relBldCtx.mRelBuilder.getRexBuilder();

        // The remaining shared variables are assured on at most one side, including those assured
        // on neither.
        otherBindingsByBothAssured.get(false).forEach(binding -> {
            Integer var = binding.getKey();
            TermMap fromTM = binding.getValue();

            // Both not-bound expressions are built before mergeInto is overwritten below, so
            // intoNotBound still refers to the original mergeInto binding.
            RexNode intoNotBound = createNotBoundExpr(relBldCtx, mergeInto, var);
            RexNode fromNotBound = createNotBoundExpr(relBldCtx, mergeFrom, var);
            RexNode equal = createEqualExpr(relBldCtx, mergeInto, constraints, rexBuilder, var, fromTM);

            // mergeInto's binding is kept; rows must either leave mergeFrom's side unbound or
            // agree with it.
            if (intoAssuredVars.contains(var) && !fromAssuredVars.contains(var)) {
                constraints.addConstraint(relBldCtx, rexBuilder.makeCall(SqlStdOperatorTable.OR, fromNotBound, equal));
            } else if (!intoAssuredVars.contains(var) && fromAssuredVars.contains(var)) {
                //Overwrite mergeinto's binding with mergefrom's.
                if(leftJoin) {
                    // In a left join the result takes mergeInto's value, falling back to
                    // mergeFrom's, rather than dropping mergeInto's binding.
                    CoalescingTermMap coalescingTermMap = new CoalescingTermMap(mergeInto.get(var),
                                                                                mergeFrom.get(var));
                    mergeInto.put(var, coalescingTermMap);
                } else {
                    mergeInto.put(var, mergeFrom.get(var));
                }
                // Rows must either leave the original mergeInto binding unbound or agree with
                // mergeFrom's.
                constraints.addConstraint(relBldCtx, rexBuilder.makeCall(SqlStdOperatorTable.OR, intoNotBound, equal));
            } else {
                //Create a coalesced type and constrain it appropriately.
                CoalescingTermMap coalescingTermMap;
                // Neither side is assured here, so rows are allowed where either side is unbound,
                // and otherwise the two must agree.
                RexNode eitherNotBound = rexBuilder.makeCall(SqlStdOperatorTable.OR, fromNotBound, intoNotBound);

                constraints.addConstraint(relBldCtx, rexBuilder.makeCall(SqlStdOperatorTable.OR, eitherNotBound, equal));

                // mergeFrom's term map is listed first in the coalescing map, the reverse of the
                // left-join case above.
                coalescingTermMap = new CoalescingTermMap(mergeFrom.get(var), mergeInto.get(var));

                mergeInto.put(var, coalescingTermMap);

            }
        });

        return true;
    }

    private static RexNode createNotBoundExpr(RelBuilderContext relBldCtx, Map<Integer, TermMap> bindings, Integer var) {
        // Translates not(bound(var)) against the given binding map, so the result depends on which
        // side's term map is looked up.
        return ExprToRexNode.translateWithTermType(relBldCtx,
                Expressions.not(Expressions.bound(Expressions.variable(var))), bindings::get).getValue();
    }

    private static RexNode createEqualExpr(RelBuilderContext relBldCtx, Map<Integer, TermMap> bindings, FieldConstraints.Builder constraints,
            RexBuilder rexBuilder, Integer var, TermMap otherTM) {
        // The first comparison runs on a copy of the constraints, testing compatibility without
        // changing the caller's builder.
        if (bindings.get(var).compareTo(Optional.<RelBuilderContext>of(relBldCtx), otherTM, constraints.build().toBuilder())) {
            // If compatible, the comparison is repeated into an empty builder, so only the
            // equalities tying the two term maps together are turned into the RexNode;
            // incompatible maps give FALSE, which leaves only the not-bound alternatives in the
            // caller's OR.
            FieldConstraints.Builder builder = new FieldConstraints().toBuilder();
            Preconditions.checkState(bindings.get(var).compareTo(Optional.<RelBuilderContext>of(relBldCtx), otherTM, builder));
            return builder.build().toRexNode(relBldCtx);
        } else {
            return rexBuilder.makeLiteral(false);
        }
    }

    @Override
    public Optional<ConjunctiveQuery> bind(int var, TermMap tm, boolean allowNull, SimpleVarInfo.VarPosition theVarPosition) {
        // The variable position is recorded before the merge is tried.
        addVarPosition(var, theVarPosition);

        Map<Integer, TermMap> varBindings = new HashMap<>(getVarInfo().getVarBindings());
        FieldConstraints.Builder constraints = mFieldConstraints.toBuilder();

        // allowNull leaves the variable unassured, so a conflicting existing binding gives an OR
        // constraint instead of a required equality; e.g. var 5 with allowNull false is assured
        // and must compare equal to any assured binding of var 5.
        ImmutableSet<Integer> addedAssuredVars = allowNull ? ImmutableSet.of() : ImmutableSet.of(var);
        Set<Integer> newAssuredBindings = Sets.union(getVarInfo().getAssuredVars(), addedAssuredVars);

        return bind(mRelBldCtx, varBindings, getVarInfo().getAssuredVars(), Collections.singletonMap(var, tm), addedAssuredVars, constraints)
                ? Optional.of(new ConjunctiveQuery(mRelBldCtx, mInputs, constraints.build(), mProjExprs,
                                                   new RelQueryVarInfo(varBindings, newAssuredBindings).mergeVarPositions(getVarInfo())))
                : Optional.empty();
    }

    @Override
    public Optional<ConjunctiveQuery> bind(int var, TermMap tm) {
        // A plain bind makes the variable assured and records no position.
        return bind(var, tm, false, null);
    }

    @Override
    public ConjunctiveQuery unbind(int var) {
        // Only the binding is dropped; constraints already derived from it stay in effect.
        return new ConjunctiveQuery(mRelBldCtx, mInputs, mFieldConstraints, mProjExprs,
                getVarInfo().copy().remove(var));
    }

    @Override
    public ConjunctiveQuery clearBindings() {
        // Removes all bindings and assured variables but keeps the recorded variable positions.
        return new ConjunctiveQuery(mRelBldCtx, mInputs, mFieldConstraints, mProjExprs, new RelQueryVarInfo(ImmutableMap.of(), ImmutableSet.of())
                .mergeVarPositions(getVarInfo()));
    }

    @Override
    public Optional<ConjunctiveQuery> constrain(TermMap tm, Value val) {
        FieldConstraints.Builder constraints = mFieldConstraints.toBuilder();
        // compareTo adds the constraints tying the term map to the value; false means they can
        // never match, so the result is empty.
        return tm.compareTo(Optional.<RelBuilderContext>of(mRelBldCtx), val, constraints)
               ? Optional.of(new ConjunctiveQuery(mRelBldCtx, mInputs, constraints.build(), mProjExprs, getVarInfo()))
               : Optional.empty();
    }

    @Override
    public Optional<ConjunctiveQuery> constrain(Expression expr) {
        // The expression is translated against the current bindings, coerced to BOOLEAN and
        // simplified, and SEARCH calls are expanded into plain comparisons before conversion to
        // CNF.
        RexNode constraint = ExprToRexNode.translate(mRelBldCtx, expr, getVarInfo().getVarBindings()::get);
        constraint = mRelBldCtx.ensureType(constraint, mRelBldCtx.mRelBuilder.getTypeFactory().createSqlType(SqlTypeName.BOOLEAN));
        constraint = mRelBldCtx.simplifyPredicate(constraint);

        constraint = RexUtil.expandSearch(mRelBldCtx.mRelBuilder.getRexBuilder(), null, constraint);

        FieldConstraints.Builder constraints = mFieldConstraints.toBuilder();

        // Each CNF conjunct of the form field = literal, in either operand order, is stored as a
        // constant equality; every other conjunct becomes a general constraint; e.g. "f = 5 AND g
        // > 3" gives one constant equality and one general constraint.
        RexNode cnf = RexUtil.toCnf(mRelBldCtx.mRelBuilder.getRexBuilder(), constraint);
        boolean addedFieldConstraint = false;
        for (RexNode conjunct : RelOptUtil.conjunctions(cnf)) {
            if (conjunct.isA(SqlKind.EQUALS)) {
                RexNode op0 = ((RexCall) conjunct).getOperands().get(0);
                RexNode op1 = ((RexCall) conjunct).getOperands().get(1);
                if (op0.isA(SqlKind.LITERAL) && op1 instanceof FieldRef) {
                    RexNode n = op1;
                    op1 = op0;
                    op0 = n;
                }
                if (op0 instanceof FieldRef && op1.isA(SqlKind.LITERAL)) {
                    if (!constraints.addConstantEquality((FieldRef) op0, RexLiteralToValue.rexLiteralToValue((RexLiteral) op1))) {
                        return Optional.empty();
                    }
                    addedFieldConstraint = true;
                    continue;
                }
            }

            if (!constraints.addConstraint(mRelBldCtx, conjunct)) {
                return Optional.empty(); //Empty cq.
            }
        }

        // With no constant equality found, the per-conjunct builder is discarded and the whole
        // simplified constraint, before CNF conversion, is added as one constraint on a fresh
        // copy.
        if (addedFieldConstraint == false) {
            FieldConstraints.Builder fc = mFieldConstraints.toBuilder();
            if (!fc.addConstraint(mRelBldCtx, constraint)) {
                return Optional.empty(); //Empty cq.
            }
            return Optional.of(new ConjunctiveQuery(mRelBldCtx, mInputs, fc.build(), mProjExprs, getVarInfo()));
        } else {
            return Optional.of(new ConjunctiveQuery(mRelBldCtx, mInputs, constraints.build(), mProjExprs, getVarInfo()));
        }
    }

    @Override
    public ConjunctiveQuery toThreadLocalQuery(RelBuilderContext theRelBldCtx, UnaryOperator<RelNode> f) {
        // Inputs are mapped through f for the new context; the var info is rebuilt from bindings
        // and assured variables only, so variable positions are not carried over.
        return new ConjunctiveQuery(theRelBldCtx,
                                    mInputs.stream().map(f).collect(Collectors.toList()),
                                    mFieldConstraints,
                                    mProjExprs,
                                    new RelQueryVarInfo(getVarInfo().getVarBindings(), getVarInfo().getAssuredVars()));
    }

    @Override
    public Cardinality distinctValues(int var) {
        // If solutions are already distinct for the variable, its distinct count equals the
        // query's cardinality.
        if(solutionsDistinctForVars(Collections.singleton(var))) {
            return mCardinality;
        }

        if(getRawVarBindings().get(var) instanceof TemplateTermMap || getRawVarBindings().get(var) instanceof ColumnTermMap) {
            List<FieldRef> fieldRefs = getRawVarBindings().get(var).getFieldRefs();
            // The first field reference's input is taken as the candidate; orElseThrow fails if
            // the term map has no field references.
            int inputIdx = fieldRefs.stream().findFirst().orElseThrow().getInput();

            ImmutableBitSet.Builder fieldBuilder = ImmutableBitSet.builder();
            for(FieldRef aFieldRef : fieldRefs) {
                if(inputIdx != aFieldRef.getInput()) {
                    // -1 marks bindings spread over several inputs, which falls back to the
                    // generic estimate.
                    inputIdx = -1;
                    break;
                }
                fieldBuilder.set(aFieldRef.getIndex());
            }
            if(inputIdx >= 0) {
                Cardinality result = distinctValuesInternal(mInputs.get(inputIdx), fieldBuilder.build());

                // Groups, by other input, the fields equated by constraints to this variable's
                // fields.
                Map<Integer, ImmutableSet<Integer>> inputIdxToFieldIdxs = getEqualFieldIdxConstraints(inputIdx, fieldRefs);

                for(Map.Entry<Integer, ImmutableSet<Integer>> entry : inputIdxToFieldIdxs.entrySet()) {
                    // Only an input equated on every one of the variable's fields is used, e.g. a
                    // one-field binding joined to input 1 field 0 gives {1: {0}}.
                    if(entry.getValue().size() == fieldRefs.size()) {
                        //In order for the field set to be unique across all join tables, we must be dealing with
                        //a FK->PK.
                        Cardinality joinTableCardinality = distinctValuesInternal(mInputs.get(entry.getKey()),
                                                                                  ImmutableBitSet.of(entry.getValue()));
                        // By operator precedence this reads (known and smaller) or result unknown,
                        // so an unknown result is replaced even by an unknown join-table estimate.
                        if(joinTableCardinality.isKnown() && joinTableCardinality.value() < result.value() || !result.isKnown()) {
                            result = joinTableCardinality;
                        }
                    }
                }

                return result;
            }
        }

        return super.distinctValues(var);
    }

    private Map<Integer, ImmutableSet<Integer>> getEqualFieldIdxConstraints(int theInputIdx, List<FieldRef> theFieldRefs) {
        // Keeps equality pairs whose first field is one of the variable's references and whose
        // other side is a different RelNode object by reference, then groups the other sides'
        // field numbers by input.
        return mFieldConstraints.pairsForInput(theInputIdx)
                .filter(p -> theFieldRefs.contains(p.first) && mInputs.get(theInputIdx) != mInputs.get(p.second.getInput()))
                .map(p -> p.second)
                .collect(Collectors.groupingBy(FieldRef::getInput,
                                                Collectors.mapping(FieldRef::getField, ImmutableCollectors.toSet())));
    }

    private Cardinality distinctValuesInternal(RelNode input, ImmutableBitSet fields) {
        if (input instanceof JdbcTableScan) {
            Cardinality result = ((JdbcTableScan) input).getJdbcTable().getTableIndexInfo().distinctValues(fields);
            // Table statistics are scaled by constrained over unconstrained row count, e.g. 1000
            // distinct values, cardinality 50 and unconstrained 500 give 100, with the table's
            // accuracy kept.
            return Cardinality.of(result.value() * (getCardinality().value()/getUnconstrainedCardinality()), result.accuracy());
        } else {
            return Cardinality.UNKNOWN;
        }
    }

    private Double getUnconstrainedCardinality() {
        if(mUnconstrainedCardinality.isNaN()) {
            // Only constant and opaque constraints are cleared, so join equalities still limit the
            // row count.
            FieldConstraints.Builder fcb = getFieldConstraints().toBuilder().clearConstantAndOpaqueConstraints();
            ConjunctiveQuery cq = new ConjunctiveQuery(mRelBldCtx, mInputs, fcb.build(), getProjExprs(), getVarInfo());

            // Taking the max with this query's cardinality keeps the scaling ratio in
            // distinctValuesInternal at or below one when the count is positive; the result is
            // cached in the field.
            mUnconstrainedCardinality = Math.max(mRelBldCtx.metadataQuery(mq -> mq.getRowCount(cq.getRelNode())), getCardinality().value());
        }

        return mUnconstrainedCardinality;
    }

    @Override
    public String toString() {
        return getQuery().toString();
    }

    @Override
    public Implementations order() {
        return Implementations.CQ;
    }

    @Override
    public int compareTo(@Nonnull RelQuery rq) {
        // Queries of a different implementation order are ranked by compareOrder first; a zero
        // result is taken to mean rq is also a ConjunctiveQuery for the cast below.
        int c = compareOrder(rq);
        if(c != 0) {
            return c;
        }
        ConjunctiveQuery o = (ConjunctiveQuery) rq;

        if(o == this) {
            return 0;
        }

        c = Integer.compare(mInputs.size(), o.mInputs.size());
        if(c != 0) {
            return c;
        }

        c = Integer.compare(getVarInfo().getVarBindings().size(), o.getVarInfo().getVarBindings().size());
        if(c != 0) {
            return c;
        }

        // Among variables bound in only one query, the one holding the smallest such variable
        // sorts first; e.g. bindings {1,2} against {1,3} give {2,3}, and 2 is here, so -1.
        TreeSet<Integer> diffVars = new TreeSet<>(Sets.symmetricDifference(getVarInfo().getVarBindings().keySet(), o.getVarInfo().getVarBindings().keySet()));
        if(!diffVars.isEmpty()) {
            if(getVarInfo().getVarBindings().containsKey(diffVars.iterator().next())) {
                return -1;
            }
            return 1;
        }

        // The same smallest-difference rule is applied to assured variables.
        diffVars = new TreeSet<>(Sets.symmetricDifference(getVarInfo().getAssuredVars(), o.getAssuredVars()));
        if(!diffVars.isEmpty()) {
            if(getVarInfo().getAssuredVars().contains(diffVars.iterator().next())) {
                return -1;
            }
            return 1;
        }

        // Input counts are equal by now, so the lists can be compared pairwise.
        for(int i = 0; i < mInputs.size(); i++) {
            c = RelNodeComparator.getInstance().compare(mInputs.get(i), o.mInputs.get(i));
            if(c != 0) {
                return c;
            }
        }

        // Key sets are equal by now; the first differing binding, by variable number, is ranked by
        // its string form.
        c = getVarInfo().getVarBindings().keySet().stream()
                .sorted()
                .map(var -> {
                    TermMap thisBinding = getVarInfo().getVarBindings().get(var);
                    TermMap otherBinding = o.getVarInfo().getVarBindings().get(var);
                    if(!thisBinding.equals(otherBinding)) {
                        return thisBinding.toString().compareTo(otherBinding.toString());
                    }
                    return 0;
                })
                .filter(comp -> comp != 0)
                .findFirst().orElse(0);
        if(c != 0) {
            return c;
        }

        c = mFieldConstraints.compareTo(o.mFieldConstraints);
        if(c != 0) {
            return c;
        }

        c = Integer.compare(mProjExprs.size(), o.mProjExprs.size());
        if(c != 0) {
            return c;
        }

        List<Pair<RexNode, String>> projExprList = new ArrayList<>(mProjExprs);
        projExprList.sort(Comparator.comparing(Pair::toString));
        List<Pair<RexNode, String>> otherProjList = new ArrayList<>(o.mProjExprs);
        otherProjList.sort(Comparator.comparing(Pair::toString));
        // Projection counts are equal by now, so the other iterator has one element for each
        // element streamed here; both lists are sorted by string form so order within a list does
        // not matter.
        Iterator<Pair<RexNode, String>> otherIterator = otherProjList.iterator();
        c = projExprList.stream()
                .map((Pair<RexNode, String> pair) -> {
                    Pair<RexNode, String> other = otherIterator.next();
                    int c1 = pair.first.toString().compareTo(other.first.toString());
                    if(c1 != 0) {
                        return c1;
                    }
                    return pair.second.compareTo(other.second);
                })
                .filter(comp -> comp != 0)
                .findFirst().orElse(0);

        if(c != 0) {
            return c;
        }
        return c;
    }
}
