package com.selrobex.drasator.reasoning.stride;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.optimizer.ScopeExpand;
import com.selrobex.drasator.plan.util.AssignConstantIds;

import java.util.Map;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

/**
 * Evaluates rule bodies against the Database level by level. Each stratum is run to a fixed point,
 * and in a pass one IDB scan reads the delta while the others read the current or previous level.
 */
public class MaterializationEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(MaterializationEngine.class);

    private final Database db;

    private final MappingDictionary dict;

    private final SolutionFactory<?> factory = new LeanSolutionFactory(20);

    private final StratifiedRulebase rulebase;

    /**
     * Consulted by join to tell whether a right operand is an IDB scan. It is set per stratum in
     * expandDatabase and stays at the last stratum, or an empty rulebase, afterwards.
     */
    private Rulebase currRules;

    public MaterializationEngine(Database db, StratifiedRulebase rules) {
        this.db = db;
        this.rulebase = rules;
        dict = db.getDictionary();
    }

    /**
     * Given a collection of patterns, will return a ClosableIterator over solutions satisfying these patterns.
     */
    @VisibleForTesting
    public CloseableIterator<Solution> query(PlanNode... patterns) throws RuntimeException {
        // Writes the id-assigned form of each pattern back into the caller's array, so the array
        // is changed.
        PlanNode pattern;
        for (int i = 0; i < patterns.length; i++) {
            pattern = patterns[i];
            patterns[i] = AssignConstantIds.assign(pattern, dict);
        }
        Solution soln = factory.newSolution();
        // With idbIndex -1 and idbDelta Integer.MAX_VALUE, every scan index stays below idbDelta,
        // so all scans read the CURR level.
        return execute(Rules.scope(patterns), soln, -1, Integer.MAX_VALUE);
    }

    /**
     * Unlike the overload above, patterns are used as given, without assigning constant ids. soln
     * supplies the starting bindings.
     */
    public CloseableIterator<Solution> query(Solution soln, PlanNode... patterns) throws RuntimeException {
        return execute(Rules.scope(patterns), soln, -1, Integer.MAX_VALUE);
    }

    /**
     * Expand the database by iteratively applying rules until fixed point
     */
    void expandDatabase() throws RuntimeException {
        // Strata run in list order, each to a fixed point, so a later stratum sees the finished
        // output of earlier ones.
        int strata = 0;
        for (Rulebase stratum : rulebase.getStrata()) {
            this.currRules = stratum;
            LOGGER.info("Expanding strata: {} Rules: {}}", strata, currRules.size());
            expandRules(stratum);
            strata++;
        }
        // a rulebase without any strata is always empty
        if (rulebase.getStrata().isEmpty())
            this.currRules = Rulebase.builder().build();
    }

    /**
     * Checks if node is a scan and if its predicate is IDB
     * @param node node to check
     * @param rulebase rulebase defining the IDB predicates
     */
    public boolean isIDB(PlanNode node, Rulebase rulebase) {
        return node.getType() == PlanNodeType.Scan && rulebase.isIDB(Rules.predicateOf((ScanNode) node));
    }

    /**
     * Counts the number of idb terms in the rule body
     * @param rule rule to check
     * @return number of idb terms
     */
    public int countIDBs(Rule rule, Rulebase rulebase) {
        return PlanNodes.countNodes(rule.getBody(), node -> isIDB(node, rulebase));
    }

    private void expandRules(Rulebase rulebase) throws RuntimeException {
        // A single solution is reused for every rule and cleared before each body runs.
        final Solution soln = factory.newSolution();

        boolean firstIter = true;
        boolean isChanged = true;

        while (isChanged) {
            for (Rule rule : rulebase) {
                if (LOGGER.isTraceEnabled())
                    LOGGER.trace(rule.toString());
                // Without clearing, bindings left from the previous rule would constrain this
                // body.
                soln.clear();
                int idbCount = countIDBs(rule, rulebase);

                // rules with no idb groups can be ignored after the first iteration
                if (idbCount > 0 || firstIter) {
                    // make sure we do at least one iteration so that rules w/o IDB run
                    int n = Math.max(1, idbCount);
                    // each instance of an idb term could match part of the current level delta
                    for (int i = 0; i < n; i++) {
                        // On the first pass idbIndex starts at Integer.MIN_VALUE, so every scan
                        // index stays below i and reads CURR. Later passes start at -1 and the
                        // scan whose index equals i reads the delta.
                        try (CloseableIterator<Solution> i2 = execute(rule.getBody(), soln
                                                                     , firstIter ? Integer.MIN_VALUE : -1, i)) {
                            while (i2.hasNext()) {
                                Solution s = i2.next();
                                // Every head variable must be bound in s; constants in the head
                                // keep their ids.
                                db.add(toQuad(rule.getHead(), s));
                            }
                        }
                    }
                }
            }

            // Called once per pass, after every rule has added its quads. Iteration stops as soon
            // as it returns false.
            isChanged = db.finishLevel();
            firstIter = false;
        }
    }

    /**
     * Compute all solutions to a plan for the database represented by query
     * assumes db already contains term in the pattern
     *
     * @param goal plan to evaluate
     * @param soln partial solution, should be split between variable bindings for the entire plan, and a resolver that is aware of any bindings in local variables
     * @param idbIndex index of the current idb term, compared against {@code idbDelta} to choose the database level
     * @param idbDelta index of the idb term that queries the delta of the current level
     */
    protected CloseableIterator<Solution> execute(PlanNode goal, final Solution soln, final int idbIndex, final int idbDelta) {
        switch (goal.getType()) {
            case Scan:
                // The level read depends on this scan's idbIndex relative to idbDelta.
                return db.query(queryMode(idbIndex, idbDelta), soln, (ScanNode) goal);
            case Join:
                JoinPlanNode join = (JoinPlanNode) goal;
                return join(join.getLeft(), join.getRight(), soln, idbIndex, idbDelta);
            case Hint: // skip all the hints for search optimization
                HintNode hint = (HintNode) goal;
                return execute(hint.getArg(), soln, idbIndex, idbDelta);
            case Filter: {
                FilterPlanNode filter = (FilterPlanNode) goal;
                CloseableIterator<Solution> solutions = execute(filter.getArg(), soln, idbIndex, idbDelta);
                // The negation check or constraint runs per solution, lazily as the iterator
                // advances.
                return CloseableIterator.filter(solutions, asPredicate(filter));
            }
            case Bind: {
                BindPlanNode bind = (BindPlanNode) goal;
                CloseableIterator<Solution> solutions = execute(bind.getArg(), soln, idbIndex, idbDelta);
                // The bind predicate both drops solutions and writes the bound ids into the
                // solution it is given.
                return CloseableIterator.filter(solutions, asPredicate(bind));
            }
            case Singleton:
                // Yields the incoming partial solution once, as the same instance.
                return new CloseableIterator<Solution>() {
                    boolean first = true;

                    @Override
                    public void close() throws RuntimeException {
                    }

                    @Override
                    public boolean hasNext() {
                        return first;
                    }

                    @Override
                    public Solution next() {
                        first = false;
                        return soln;
                    }
                };
            case Scope:
                // The scope is expanded first, and the result is evaluated with the same indexes.
                return execute(ScopeExpand.expand(goal), soln, idbIndex, idbDelta);
        }
        throw new UnsupportedOperationException(goal.getType().toString());
    }


    /**
     * Determine which database would be used for the current {@code idbIndex} considering the first term that
     * queries the output of the previous iteration is given by {@code idbFirst}.
     * @param idbIndex the current index into the body of idb terms being mutated
     * @param idbFirst the index of the first idb term and corresponding database used in this iteration
     * @return query mode for current
     */
    private Database.QueryLevel queryMode(final int idbIndex, final int idbFirst) {
        // Example with idbFirst 1: idbIndex 0 gives CURR, 1 gives DELTA, and 2 gives PREV.
        return idbIndex < idbFirst ? Database.QueryLevel.CURR : (idbIndex == idbFirst ? Database.QueryLevel.DELTA : Database.QueryLevel.PREV);
    }

    private CloseableIterator<Solution> join(final PlanNode left, final PlanNode right, final Solution soln, final int idbIndexArg, final int idbDelta) {
        int leftIdbIndex = idbIndexArg;
        // The left side is opened immediately. The right side is re-evaluated for each left
        // solution, as a nested loop.
        final CloseableIterator<Solution> leftSolutions = execute(left, soln, leftIdbIndex, idbDelta);
        return new CloseableIterator.AbstractCloseableIterator<Solution>() {

            // at the start there are no right solutions
            CloseableIterator<Solution> rightSolutions = CloseableIterator.empty();

            @Override
            protected Solution computeNext() {
                // The exhausted right iterator is closed before the next left solution opens a new
                // one. Starting from an empty iterator makes the first call pull from the left.
                while (!rightSolutions.hasNext()) {
                    rightSolutions.close();

                    if (!leftSolutions.hasNext()) {
                        return endOfData();
                    }

                    final Solution leftSoln = leftSolutions.next();
                    // The right operand gets one index higher than the left only when it is itself
                    // an IDB scan.
                    final int rightIdbIndex = leftIdbIndex + (isIDB(right, currRules) ? 1 : 0);

                    PlanNode newRight;
                    // predicate variables are constants at execute time
                    if (right.getType() == PlanNodeType.Scan) {
                        ScanNode scan = (ScanNode) right;
                        if (scan.getPredicate().isVariable()) {
                            long predId = leftSoln.get(scan.getPredicate().getName());
                            Constant predTerm = Expressions.constant(dict.getValue(predId));
                            scan = scan.toBuilder().predicate(predTerm).build();
                            scan = (ScanNode) AssignConstantIds.assign(scan, dict);
                        }
                        newRight = scan;

                        // leftSoln carries the left bindings into the right evaluation.
                        rightSolutions = execute(newRight, leftSoln, rightIdbIndex, idbDelta);
                    }
                    else {
                        rightSolutions = execute(right, leftSoln, rightIdbIndex, idbDelta);
                    }
                }

                return rightSolutions.next();
            }

            @Override
            public void close() throws RuntimeException {
                // Closes both sides even when iteration stopped early.
                leftSolutions.close();
                rightSolutions.close();
            }
        };
    }

    private Predicate<Solution> asPredicate(final FilterPlanNode filter) {
        // For a negated node, a solution is kept only when the negated pattern has no match under
        // its bindings. The pattern is read at the CURR level.
        final PlanNode negation = Rules.findNegatedNode(filter);
        if (negation != null) {
            return soln -> {
                try (CloseableIterator<Solution> negatedSolutions = execute(negation, soln, -1, Integer.MAX_VALUE)) {
                    return !negatedSolutions.hasNext();
                }
            };
        }

        // One ValueSolution is shared by every call of the returned predicate and reset on each
        // call.
        final ValueSolution valSoln = new ValueSolution();

        return soln -> {
            valSoln.set(soln, dict);
            return EvalUtil.ebv(filter.getConstraint().evaluate(valSoln)).isTrue();
        };
    }


    private Predicate<Solution> asPredicate(final BindPlanNode bind) {
        final ValueSolution valSoln = new ValueSolution();

        return soln -> {
            valSoln.set(soln, dict);
            long result;
            // Every binding must produce an id; a result of 0 drops the whole solution.
            for (Map.Entry<Integer, Expression> aEntry : bind.getBindings().entrySet()) {
                Expression expr = aEntry.getValue();
                result = getId(expr, valSoln);
                if (result == 0) {
                    return false;
                }
                else {
                    // Writes into the solution being tested, so later bindings and the head can
                    // see the value.
                    soln.set(aEntry.getKey(), result);
                }
            }
            return true;
        };
    }


    /**
     * Returns 0 when the expression evaluates to an error. Other values are added to the
     * dictionary so that newly computed values get ids.
     */
    private long getId(Expression theExpression, ValueSolution mValueSolution) {
        //optimization for constants and variables
        if (theExpression instanceof ProvidesLong) {
            long aId = ((ProvidesLong) theExpression).longValue(mValueSolution);
            //we may have missing ids for constants now that we get them with mutable data strucutres where we dont know if there is an id or not cause they may be there
            if (aId != 0L && aId != -3L) {
                return aId;
            }
        }
        final ValueOrError aValue = theExpression.evaluate(mValueSolution);
        return aValue.isError() ? 0L : dict.add(aValue.value());
    }

    /**
     * Maps a pattern and a solution to a Quad.
     *
     * @param pattern the pattern whose variables are replaced
     * @param soln the solution giving the id values for the variables
     * @return a quad with the variables replaced with their ids
     */
    public static Quad toQuad(ScanNode pattern, Solution soln) {
        // Constant terms use their stored index, and variables take their id from soln.
        long s = valueOf(pattern.getSubject(), soln);
        long p = valueOf(pattern.getPredicate(), soln);
        long o = valueOf(pattern.getObject(), soln);
        return Quads.create(s, p, o);
    }

    private static long valueOf(QueryTerm subj, Solution soln) {
        return subj.isConstant() ? subj.getIndex() : soln.get(subj.getName());
    }
}
