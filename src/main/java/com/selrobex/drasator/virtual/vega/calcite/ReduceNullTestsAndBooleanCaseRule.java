package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.AbstractRuleConfig;

import java.util.List;

import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelOptPredicateList;
import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.RelRule;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.logical.LogicalFilter;
import org.apache.calcite.rel.logical.LogicalJoin;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.rules.SubstitutionRule;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexSimplify;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilderFactory;
import org.apache.commons.lang3.mutable.MutableBoolean;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * A rule that focuses on reducing case statements in (e.g.) filter and projection over
 * BOOLEAN types that have the format of
 *
 *    ```
 *    CASE WHEN b THEN b' ELSE e END
 *    ```
 *
 *    After this rule is applied, the expression will be rewritten as
 *
 *    ```
 *    (b IS TRUE and b') OR ((not(b) or b is null) and e)
 *    ```
 *
 *    This class does not implement any rules itself, but rather is extended
 *    by three child classes for apply this case reduction on Filter, Project,
 *    and Join nodes.
 *
 *    The rule also expands SEARCH calls, strips a CAST or SEARCH under a null
 *    test, folds null tests on literals and on other null tests, and pushes
 *    null tests on comparisons, AND and OR down to their operands
 *    (e.g., `((x = 'y') IS NULL) => (x IS NULL OR 'y' IS NULL)`).
 */
public abstract class ReduceNullTestsAndBooleanCaseRule<C extends ReduceNullTestsAndBooleanCaseRule.Config> extends RelRule<C> implements SubstitutionRule {
    protected ReduceNullTestsAndBooleanCaseRule(C config) {
        super(config);
    }

    public interface Config extends RelRule.Config {

        @Override
        ReduceNullTestsAndBooleanCaseRule<?> toRule();

        /**
         * Matches any node of relClass whatever its inputs; the result is viewed as Config again
         * so the chain keeps this type.
         */
        default Config withOperandFor(Class<? extends RelNode> relClass) {
            return withOperandSupplier(b -> b.operand(relClass).anyInputs())
                .as(Config.class);
        }
    }

    /**
     * ForFilter applies the reduction to the filter in the input node.
     */
    public static class ForFilter extends ReduceNullTestsAndBooleanCaseRule<Config> {

        /**
         * Built from DEFAULT, so it matches LogicalFilter only.
         */
        public static final ForFilter INSTANCE = Config.DEFAULT.toRule();

        protected ForFilter(Config config) {
            super(config);
        }

        @Override
        public void onMatch(RelOptRuleCall call) {
            final Filter filter = call.rel(0);

            RexNode condition = filter.getCondition();
            RelOptCluster cluster = filter.getCluster();

            Reducer reducer = new Reducer(cluster);
            condition = reducer.reduce(condition);

            // Nothing is registered when no rewrite fired, so the planner is not handed an equal
            // copy.
            if (reducer.isModified()) {
                RelNode newFilter = call.builder()
                    .push(filter.getInput())
                    .filter(condition)
                    .build();
                call.transformTo(newFilter);
            }
        }

        public interface Config extends ReduceNullTestsAndBooleanCaseRule.Config {
            Config DEFAULT = new ConfigForFilter()
                .withOperandFor(LogicalFilter.class)
                .withDescription("ReduceNullTestsAndBooleanCaseRule(Filter)")
                .as(Config.class);

            @Override
            default ForFilter toRule() {
                return new ForFilter(this);
            }
        }

        private static class ConfigForFilter extends AbstractRuleConfig implements Config {

            public ConfigForFilter() {
            }

            public ConfigForFilter(RelBuilderFactory relBuilderFactory, String description, OperandTransform operandTransform) {
                super(relBuilderFactory, description, operandTransform);
            }

            @Override
            public ConfigForFilter with(RelBuilderFactory factory, String description, OperandTransform transform) {
                return new ConfigForFilter(factory, description, transform);
            }

            @Override
            public ForFilter toRule() {
                return new ForFilter(this);
            }
        }
    }

    /**
     * ForProject applies the reduction to each expression in the project in the input node.
     */
    public static class ForProject extends ReduceNullTestsAndBooleanCaseRule<Config> {
        public static final ForProject INSTANCE = Config.DEFAULT.toRule();

        protected ForProject(Config config) {
            super(config);
        }

        @Override
        public void onMatch(RelOptRuleCall call) {
            final Project project = call.rel(0);

            // A mutable copy, so reduced expressions can replace entries in place.
            List<RexNode> expList = Lists.newArrayList(project.getProjects());

            final Reducer reducer = new Reducer(project.getCluster());
            boolean modified = false;
            for (int i = 0; i < expList.size(); i++) {
                expList.set(i, reducer.reduce(expList.get(i)));
                // The flag is sticky, so this turns true at the first changed expression and stays
                // true.
                modified |= reducer.isModified();
            }
            if (modified) {
                // Passing the old field names keeps the output column names unchanged.
                RelNode newProject = call.builder()
                    .push(project.getInput())
                    .project(expList,
                        project.getRowType().getFieldNames())
                    .build();
                call.transformTo(newProject);
            }
        }

        public interface Config extends ReduceNullTestsAndBooleanCaseRule.Config {
            Config DEFAULT = new ConfigForProject()
                .withOperandFor(LogicalProject.class)
                .withDescription("ReduceNullTestsAndBooleanCaseRule(Project)")
                .as(Config.class);

            @Override
            default ForProject toRule() {
                return new ForProject(this);
            }
        }

        private static class ConfigForProject extends AbstractRuleConfig implements Config {

            public ConfigForProject() {
            }

            public ConfigForProject(RelBuilderFactory relBuilderFactory, String description, OperandTransform operandTransform) {
                super(relBuilderFactory, description, operandTransform);
            }

            @Override
            public ConfigForProject with(RelBuilderFactory factory, String description, OperandTransform transform) {
                return new ConfigForProject(factory, description, transform);
            }

            @Override
            public ForProject toRule() {
                return new ForProject(this);
            }
        }
    }

    /**
     * ForJoin applies the reduction to the join condition and replaces an INNER join whose
     * condition reduces to FALSE with an empty result.
     */
    public static class ForJoin extends ReduceNullTestsAndBooleanCaseRule<Config> {

        public static final ForJoin INSTANCE = Config.DEFAULT.toRule();

        protected ForJoin(Config config) {
            super(config);
        }

        @Override
        public void onMatch(RelOptRuleCall call) {
            final Join join = call.rel(0);

            RexNode condition = join.getCondition();

            final Reducer reducer = new Reducer(join.getCluster());

            RexNode reduced = reducer.reduce(condition);

            // Only INNER joins are emptied: an outer join still emits null-padded rows when its
            // condition is never true. The check runs even when no rewrite fired, e.g. for a
            // condition that was already FALSE.
            if (reduced.isAlwaysFalse() && join.getJoinType() == JoinRelType.INNER) {
                // empty() throws away every row of the pushed join, keeping its row type.
                call.transformTo(call.builder().push(join).empty().build());
            } else if (reducer.isModified()) {
                // copy keeps the traits, inputs, join type and semi-join flag; only the condition
                // changes.
                RelNode newJoin = join.copy(join.getTraitSet(),
                    reduced,
                    join.getLeft(),
                    join.getRight(),
                    join.getJoinType(),
                    join.isSemiJoinDone());
                call.transformTo(newJoin);
            }
        }

        public interface Config extends ReduceNullTestsAndBooleanCaseRule.Config {
            Config DEFAULT = new ConfigForJoin()
                .withOperandFor(LogicalJoin.class)
                .withDescription("ReduceNullTestsAndBooleanCaseRule(Join)")
                .as(Config.class);

            @Override
            default ForJoin toRule() {
                return new ForJoin(this);
            }
        }

        private static class ConfigForJoin extends AbstractRuleConfig implements Config {

            public ConfigForJoin() {
            }

            public ConfigForJoin(RelBuilderFactory relBuilderFactory, String description, OperandTransform operandTransform) {
                super(relBuilderFactory, description, operandTransform);
            }

            @Override
            public ConfigForJoin with(RelBuilderFactory factory, String description, OperandTransform transform) {
                return new ConfigForJoin(factory, description, transform);
            }

            @Override
            public ForJoin toRule() {
                return new ForJoin(this);
            }
        }
    }

    /**
     * Applies the rewrites to one node's expressions. A new instance is made per match, and its
     * change flag covers every reduce call made on it.
     */
    private static class Reducer {
        private final RexBuilder mRexBuilder;
        /**
         * Shared by every reduce call on this Reducer and never cleared, so once set it stays true
         * for the rest of the Reducer's use.
         */
        private final MutableBoolean mModified = new MutableBoolean(false);
        private final RexSimplify mRexSimplify;

        public Reducer(RelOptCluster cluster) {
            this.mRexBuilder = cluster.getRexBuilder();
            // With RelOptPredicateList.EMPTY nothing is known about the input rows, so
            // simplification can only draw on the expression itself.
            mRexSimplify = new RexSimplify(mRexBuilder, RelOptPredicateList.EMPTY, RexUtil.EXECUTOR);
        }

        public boolean isModified() {
            return mModified.getValue();
        }

        /**
         * Returns the rewritten expression, simplified once more if this Reducer has flagged any
         * rewrite so far, including one from an earlier call.
         */
        public RexNode reduce(RexNode condition) {
            RexNode reduced = condition.accept(new RexShuttle() {
                @Override
                public RexNode visitCall(RexCall rexCall) {
                    // Operands are reduced first, so every pattern below sees already-reduced
                    // children.
                    RexNode visitedNode = super.visitCall(rexCall);

                    if (visitedNode instanceof RexCall) {
                        RexCall visitedCall = (RexCall) visitedNode;

                        SqlOperator visitedOperator = visitedCall.getOperator();

                        // SEARCH is expanded into plain comparisons over its first operand. The
                        // expansion goes back through visitCall, which also revisits its operands,
                        // so null tests and comparisons it produces are reduced too.
                        if (visitedOperator.getKind() == SqlKind.SEARCH) {
                            // For calls of Sarg, use RexUtil.expandSearch to get an equivalent expression.
                            RexNode expanded = RexUtil.expandSearch(mRexBuilder, null, visitedCall);
                            // If more reduction could happen, do it.
                            if (expanded instanceof RexCall) {
                                expanded = visitCall((RexCall) expanded);
                            }
                            RexNode simplified = mRexSimplify.simplify(expanded);
                            // Set even when the result equals the input, so any SEARCH counts as a
                            // change and triggers the final simplify.
                            mModified.setTrue();
                            // If simplification folds the expansion back into a SEARCH, the
                            // expanded form is returned instead, so no SEARCH leaves this branch.
                            if (simplified.getKind() == SqlKind.SEARCH) {
                                return expanded;
                            } else {
                                // reduce the simplified node further
                                if (simplified instanceof RexCall) {
                                    return visitCall((RexCall) simplified);
                                } else {
                                    return simplified;
                                }
                            }
                        }

                        // Null tests on any other operand kind are returned unchanged.
                        if (visitedCall.getKind() == SqlKind.IS_NULL || visitedCall.getKind() == SqlKind.IS_NOT_NULL) {
                            RexNode operand = visitedCall.getOperands().get(0);

                            switch(operand.getKind()) {
                                // The nullness of CAST(x) or SEARCH(x, sarg) is taken to be the
                                // nullness of x; the test is rebuilt on the first operand only and
                                // not visited again.
                                case CAST:
                                case SEARCH:
                                    // IS NULL and IS NOT NULL are handled specially
                                    // strip the cast and search, keeping only the attribute
                                    RexNode arg0 = ((RexCall) operand).getOperands().get(0);
                                    mModified.setTrue();
                                    return makeCall(mRexBuilder, visitedOperator, arg0);
                                case IS_NULL: // fall through
                                case IS_NOT_NULL:
                                    // a null test never yields null:
                                    // (x IS [NOT] NULL) IS NULL --> FALSE
                                    // (x IS [NOT] NULL) IS NOT NULL --> TRUE
                                    mModified.setTrue();
                                    return mRexBuilder.makeLiteral(visitedCall.getKind() == SqlKind.IS_NOT_NULL);
                                case LITERAL:
                                    // Example: NULL IS NULL and 5 IS NOT NULL fold to TRUE; NULL
                                    // IS NOT NULL and 5 IS NULL fold to FALSE.
                                    boolean isNull = ((RexLiteral) operand).isNull();

                                    // is this alone sufficient to resolve the nullness?
                                    boolean result = (visitedCall.getKind() == SqlKind.IS_NULL && isNull) || (visitedCall.getKind() == SqlKind.IS_NOT_NULL && ! isNull);

                                    mModified.setTrue();
                                    return mRexBuilder.makeLiteral(result);
                                case EQUALS:
                                case NOT_EQUALS:
                                case LESS_THAN:
                                case GREATER_THAN:
                                case LESS_THAN_OR_EQUAL:
                                case GREATER_THAN_OR_EQUAL: {
                                    // reduce:
                                    // (a = b) IS NULL --> (a IS NULL) OR (b IS NULL)
                                    // (a = b) IS NOT NULL --> (a IS NOT NULL) AND (b IS NOT NULL)
                                    RexCall comparison = (RexCall) operand;
                                    // Each side's null test goes back through visitCall, so (x =
                                    // 'y') IS NULL becomes x IS NULL OR FALSE, which the final
                                    // simplify turns into x IS NULL.
                                    RexNode a = visitCall(makeCall(mRexBuilder, visitedCall.getOperator(), comparison.getOperands().get(0)));
                                    RexNode b = visitCall(makeCall(mRexBuilder, visitedCall.getOperator(), comparison.getOperands().get(1)));

                                    SqlOperator merge = visitedCall.getOperator().getKind() == SqlKind.IS_NULL ? SqlStdOperatorTable.OR : SqlStdOperatorTable.AND;

                                    mModified.setTrue();
                                    return makeCall(mRexBuilder, merge, a, b);
                                }
                                case OR: {
                                    // (a OR b) IS NULL
                                    //  --> (a IS NULL and b IS NOT TRUE) or (b IS NULL and a IS NOT TRUE)

                                    // (a OR b) IS NOT NULL
                                    // --> (a or b) IS TRUE or (a IS NOT NULL AND b IS NOT NULL)
                                    RexCall orCall = (RexCall) operand;
                                    RexNode a = orCall.getOperands().get(0);
                                    RexNode b = RexUtil.composeDisjunction(mRexBuilder, orCall.getOperands().subList(1, orCall.getOperands().size()));

                                    // An OR is null only when one side is null and the other is
                                    // not TRUE. Check: a=NULL, b=FALSE gives TRUE; a=NULL, b=TRUE
                                    // gives FALSE, since the OR is then TRUE.
                                    if (visitedCall.getKind() == SqlKind.IS_NULL) {
                                        // (a IS NULL and b IS NOT true) or (b IS NULL and a IS NOT true)
                                        RexNode aNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, a));
                                        RexNode bNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, b));
                                        RexNode aNotTrue = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_TRUE, a));
                                        RexNode bNotTrue = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_TRUE, b));

                                        RexNode aNullNotB = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.AND, aNull, bNotTrue));
                                        RexNode bNullNotA = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.AND, bNull, aNotTrue));

                                        RexNode aOrBNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.OR, aNullNotB, bNullNotA));

                                        mModified.setTrue();
                                        return aOrBNull;
                                    } else {
                                        // (a or b) IS TRUE OR ((a IS NOT NULL) and (b IS NOT NULL))
                                        RexNode aNotNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_NULL, a));
                                        RexNode bNotNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_NULL, b));
                                        RexNode aOrB = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.OR, a, b));
                                        RexNode noNulls = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.AND, aNotNull, bNotNull));
                                        RexNode aOrBNotNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.OR, makeCall(mRexBuilder, SqlStdOperatorTable.IS_TRUE, aOrB), noNulls));

                                        mModified.setTrue();
                                        return aOrBNotNull;
                                    }
                                }
                                case AND: {
                                    // IS NULL expr: (a IS NULL AND b IS NOT FALSE) OR (b IS NULL AND a IS NOT FALSE)
                                    //
                                    // IS NOT NULL expr: (NOT a OR NOT b) IS TRUE OR (a AND b) IS TRUE
                                    RexCall andCall = (RexCall) operand;
                                    RexNode a = andCall.getOperands().get(0);
                                    RexNode b = RexUtil.composeConjunction(mRexBuilder, andCall.getOperands().subList(1, andCall.getOperands().size()));
                                    // An AND is null only when one side is null and the other is
                                    // not FALSE. Check: a=NULL, b=TRUE gives TRUE; a=NULL, b=FALSE
                                    // gives FALSE, since the AND is then FALSE.
                                    if (visitedCall.getKind() == SqlKind.IS_NULL) {
                                        // (a IS NULL and b IS NOT FALSE) or (b IS NULL and a IS NOT FALSE)
                                        RexNode aNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, a));
                                        RexNode bNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, b));
                                        RexNode aNotFalse = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_FALSE, a));
                                        RexNode bNotFalse = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_FALSE, b));

                                        RexNode aNullBNotFalse = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.AND, aNull, bNotFalse));
                                        RexNode bNullANotFalse = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.AND, bNull, aNotFalse));

                                        RexNode aAndBNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.OR, aNullBNotFalse, bNullANotFalse));

                                        mModified.setTrue();
                                        return aAndBNull;
                                    } else {
                                        // (NOT a OR NOT b) IS TRUE OR (a AND b) IS TRUE
                                        RexNode notA = negate(mRexBuilder, a);
                                        RexNode notB = negate(mRexBuilder, b);

                                        // notA and notB come from negate; visiting the OR around
                                        // them also visits them through super.visitCall.
                                        RexNode anyFalse = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.OR, notA, notB));
                                        RexNode aAndB = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.AND, a, b));
                                        RexNode aAndBNotNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.OR, makeCall(mRexBuilder, SqlStdOperatorTable.IS_TRUE, anyFalse), makeCall(mRexBuilder, SqlStdOperatorTable.IS_TRUE, aAndB)));

                                        mModified.setTrue();
                                        return aAndBNotNull;
                                    }
                                }
                            }
                        }

                        // (CASE WHEN x1 THEN x2 ELSE x3 END) to
                        // ((x1 IS TRUE and x2) or ((not(x1) or x1 is null) and x3))
                        if (visitedCall.getKind() == SqlKind.CASE && visitedCall.getType().getSqlTypeName() == SqlTypeName.BOOLEAN) {
                            List<RexNode> caseOperands = visitedCall.getOperands();

                            // Only a single WHEN with an ELSE has exactly three operands; a CASE
                            // with more branches is left as is.
                            if (caseOperands.size() == 3) {
                                // A null WHEN falls through to ELSE, yet NOT(NULL) is NULL, so the
                                // IS NULL term is what selects ELSE then. Example: x1=NULL,
                                // x2=TRUE, x3=TRUE gives (FALSE AND TRUE) OR ((NULL OR TRUE) AND
                                // TRUE) = TRUE, matching the CASE.
                                RexNode when = caseOperands.get(0);
                                RexNode then = caseOperands.get(1);
                                RexNode elseCase = caseOperands.get(2);

                                // (x1 IS TRUE and x2)
                                RexNode thenAndWhen = makeCall(mRexBuilder, SqlStdOperatorTable.AND, makeCall(mRexBuilder, SqlStdOperatorTable.IS_TRUE, when), then);

                                // NOT x1
                                RexNode notWhen = negate(mRexBuilder, when);

                                // (x1 IS NULL)
                                RexNode nullWhen = makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, when);

                                // (not(x1) or x1 is null)
                                RexNode notOrNullWhen = makeCall(mRexBuilder, SqlStdOperatorTable.OR, notWhen, nullWhen);

                                // ((not(x1) or x1 is null) AND x3)
                                RexNode notOrNullWhenAndElse = makeCall(mRexBuilder, SqlStdOperatorTable.AND, notOrNullWhen, elseCase);

                                // The result is returned without another visit, so the new IS NULL
                                // on x1 is left to the final simplify.
                                mModified.setTrue();
                                // (thenAndWhen) or ((not(x1) or x1 is null) and x3)
                                return makeCall(mRexBuilder, SqlStdOperatorTable.OR, thenAndWhen, notOrNullWhenAndElse);
                            }
                        } else if (visitedCall.getKind() == SqlKind.IS_NOT_TRUE) {
                            // x is not true -> (not x, or x is null)
                            RexNode arg = visitedCall.getOperands().get(0);

                            // NOT x alone is NULL when x is NULL; the added null test makes the OR
                            // TRUE then, as IS NOT TRUE requires.
                            RexNode not = negate(mRexBuilder, arg);
                            RexNode isNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, arg));

                            mModified.setTrue();
                            return makeCall(mRexBuilder, SqlStdOperatorTable.OR, not, isNull);
                        } else if (visitedCall.getKind() == SqlKind.IS_NOT_FALSE) {
                            // x is not false -> (x is null or x)
                            RexNode arg = visitedCall.getOperands().get(0);

                            // x OR x IS NULL gives TRUE for TRUE and NULL and FALSE for FALSE,
                            // matching IS NOT FALSE.
                            RexNode isNull = visitCall(makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, arg));

                            mModified.setTrue();

                            // reduce this to x or x is null
                            return makeCall(mRexBuilder, SqlStdOperatorTable.OR, arg, isNull);
                        } else if (visitedCall.getKind().belongsTo(SqlKind.COMPARISON)) {
                            // handle literal comparisons where both sides have the same SQL type name
                            // but different types (e.g. precision, scale or nullability)
                            RexNode arg0 = visitedCall.getOperands().get(0);
                            RexNode arg1 = visitedCall.getOperands().get(1);

                            if (arg0.getKind() == SqlKind.LITERAL && arg1.getKind() == SqlKind.LITERAL) {
                                RexLiteral literal0 = (RexLiteral) arg0;
                                RexLiteral literal1 = (RexLiteral) arg1;

                                RelDataType type0 = literal0.getType();
                                RelDataType type1 = literal1.getType();

                                // Example: 'a' as CHAR(1) against 'abc' as CHAR(3) share the name
                                // CHAR but not the type; both are cast to their common type so the
                                // comparison can fold.
                                if (!type0.equals(type1) && type0.getSqlTypeName().equals(type1.getSqlTypeName())) {
                                    // cast both literals to their least restrictive common type
                                    RelDataType leastRestrictive = mRexBuilder.getTypeFactory().leastRestrictive(Lists.newArrayList(type0, type1));

                                    RexNode cast0 = mRexBuilder.makeCast(leastRestrictive, literal0);
                                    RexNode cast1 = mRexBuilder.makeCast(leastRestrictive, literal1);

                                    // If either cast does not fold to a literal, the comparison is
                                    // left unchanged and not counted as a change.
                                    if (cast0 instanceof RexLiteral && cast1 instanceof RexLiteral) {
                                        // the comparison might not be simplified, so explicitly simplify it
                                        mModified.setTrue();
                                        RexCall newCall = makeCall(mRexBuilder, visitedOperator, cast0, cast1);
                                        return mRexSimplify.simplify(newCall);
                                    }
                                }
                            }
                        }
                    }

                    return visitedNode;
                }
            });
            return mModified.isTrue() ? mRexSimplify.simplify(reduced) : reduced;
        }

        /**
         * WE ASSUME THE INPUT NODES ARE BOOLEANS, SO LOGICALLY, WE SHOULD ONLY GET BOOLEAN OUTPUTS
         */
        private RexNode negate(RexBuilder mRexBuilder, RexNode arg) {
            // RexUtil.negate returns null when it knows no inverse operator, which sends the call
            // to the cases below.
            if (arg instanceof RexCall) {
                RexCall rexCall = (RexCall) arg;
                // if there is a well-defined reverse operator for our operator, let's use it
                RexNode negated = RexUtil.negate(mRexBuilder, rexCall);
                if (negated != null) {
                    return negated;
                }

                SqlKind kind = rexCall.getKind();
                // TODO: other kinds

                switch (kind) {
                    case IS_NULL:
                        // x is null -> x is not null
                        return makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_NULL, rexCall.getOperands().get(0));
                    case IS_NOT_NULL:
                        // x is not null -> x is null
                        return makeCall(mRexBuilder, SqlStdOperatorTable.IS_NULL, rexCall.getOperands().get(0));
                    // NOT x negates to x by dropping the NOT.
                    case NOT:
                        return rexCall.getOperands().get(0);
                    // IS TRUE, IS NOT TRUE, IS FALSE and IS NOT FALSE never yield NULL, so
                    // swapping each with its opposite is an exact negation.
                    case IS_TRUE:
                        // x is TRUE -> x is not true
                        return makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_TRUE, rexCall.getOperands().get(0));
                    case IS_NOT_TRUE:
                        // x is not true -> x is TRUE
                        return makeCall(mRexBuilder, SqlStdOperatorTable.IS_TRUE, rexCall.getOperands().get(0));
                    case IS_FALSE:
                        return makeCall(mRexBuilder, SqlStdOperatorTable.IS_NOT_FALSE, rexCall.getOperands().get(0));
                    case IS_NOT_FALSE:
                        return makeCall(mRexBuilder, SqlStdOperatorTable.IS_FALSE, rexCall.getOperands().get(0));
                }
            }

            // fall through to just wrapping with not
            return makeCall(mRexBuilder, SqlStdOperatorTable.NOT, arg);
        }

        /**
         * The cast assumes the builder hands back a call for the operators used here.
         */
        private RexCall makeCall(RexBuilder mRexBuilder, SqlOperator operator, RexNode... operands) {
            return (RexCall) mRexBuilder.makeCall(operator, operands);
        }
    }
}
