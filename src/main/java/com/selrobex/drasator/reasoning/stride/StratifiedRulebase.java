/*
 * Splits a rulebase into ordered strata by building a predicate dependency graph and walking it
 * from its start node. For each rule it adds edges from each IDB body predicate to the head
 * predicate, and it records which body predicates are used under negation or aggregation. After
 * the graph's cycles are simplified, buildStrata puts the rules of each graph node into a stratum
 * chosen by the node's depth, and rejects negation or aggregation inside one recursive group. When
 * the ENFORCE_LINEAR option is set, each rule is also traced through its recursive group to reject
 * non-linear unguarded recursion and to fill the RecursionInfo that getRecursionInfo and
 * getRecursiveIDBs expose.
 */
package com.selrobex.drasator.reasoning.stride;

import com.clarkparsia.pellet.reachability.EntityNode;
import com.clarkparsia.pellet.reachability.Node;
import com.clarkparsia.pellet.reachability.ReachabilityGraph;
import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.FluentIterable;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.HashMultiset;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Multiset;
import shadow.com.google.common.google.common.collect.SetMultimap;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * <p>A {@link Rulebase} whose rules are split into strata, each of which is itself a {@link Rulebase}.</p>
 */
public class StratifiedRulebase extends IdAssigningRulebase {

    private static final Logger LOGGER = LoggerFactory.getLogger(StratifiedRulebase.class);

    /**
     * Rule groups in the order the graph walk produced them; index 0 holds the rules of nodes one
     * step below the start node.
     */
    private final List<Rulebase> strata;

    /**
     * An enum indicating whether a recursive rule is guarded or not.
     */
    public enum RecursionType {
        GUARDED,
        UNGUARDED;

        /**
         * Maps the boolean result of the guard check in checkForNonLinearRecursion onto the enum.
         */
        private static RecursionType valueOf(boolean isGuarded) {
            return isGuarded ? GUARDED : UNGUARDED;
        }
    }
    
    /**
     * A class to describe the recursion of a given predicate.
     * 
     * isSymmetric -- whether the predicate describes a symmetric relationship
     * isTransitive -- whether the predicate describes a transitive relationship
     * recursiveRules -- rules where the predicate is part of a recursive chain, each marked as guarded or unguarded
     */
    public static class RecursionInfo {

        /**
         * Per rule, the strongest recursion type seen so far: GUARDED overrides UNGUARDED but
         * never the reverse.
         */
        private final Map<Rule, RecursionType> recursiveRules = new HashMap<>();

        private boolean isSymmetric = false;

        private boolean isTransitive = false;

        public Set<Rule> getRecursiveRules() {
            return recursiveRules.keySet();
        }

        /**
         * Lazy view that filters the map on each iteration, so it also shows rules recorded after
         * the call.
         */
        public Iterable<Rule> getRecursiveRules(RecursionType recursionType) {
            return FluentIterable.from(recursiveRules.entrySet()).filter(e -> e.getValue() == recursionType).transform(Map.Entry::getKey);
        }

        private void addRecursiveRule(Rule rule, RecursionType recursionType) {
            if (recursionType == RecursionType.UNGUARDED) {
                // An unguarded sighting never downgrades a rule that is already recorded as
                // guarded.
                recursiveRules.putIfAbsent(rule, recursionType);
            }
            else {
                // a guarded entry replaces an existing unguarded one
                recursiveRules.put(rule, recursionType);
            }
        }
        
        public boolean isSymmetric() {
            return isSymmetric;
        }

        /**
         * Marks the predicate symmetric and counts the symmetry rule itself as guarded recursion.
         */
        private void setSymmetryRule(Rule rule) {
            isSymmetric = true;
            addRecursiveRule(rule, RecursionType.GUARDED);
        }

        public boolean isTransitive() {
            return isTransitive;
        }

        /**
         * Marks the predicate transitive and counts the transitivity rule itself as guarded
         * recursion.
         */
        private void setTransitivityRule(Rule rule) {
            isTransitive = true;
            addRecursiveRule(rule, RecursionType.GUARDED);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                              .add("isSymmetric", isSymmetric)
                              .add("isTransitive", isTransitive)
                              .add("recursiveRules", recursiveRules)
                              .toString();
        }
    }

    // For non-recursive predicates, we can avoid creating a new object for all of them
    private static RecursionInfo EMPTY_INFO = new RecursionInfo();
    
    /**
     * Filled only by checkForNonLinearRecursion, which runs only when ENFORCE_LINEAR is on;
     * without that option every lookup yields EMPTY_INFO and getRecursiveIDBs is empty.
     */
    private final Map<Long, RecursionInfo> recursivePredicates;

    public StratifiedRulebase(Iterable<Rule> rules, Options options) {
        super(rules, options);
        // Must exist before computeStratification runs, because the linearity check writes into
        // it; the superclass constructor has already set options, idbs and dict, which the
        // stratification reads.
        recursivePredicates = new HashMap<>();
        strata = computeStratification(this); // compute what strata the rules belong in
    }

    /**
     * Each strata is itself a Rulebase.
     */
    public List<Rulebase> getStrata() {
        return strata;
    }

    /**
     * Returns the node for pred, creating it on first sight and attaching it to the start node, so
     * a predicate with no IDB dependencies sits at the first level.
     */
    private EntityNode<Long> createNode(ReachabilityGraph<Long> graph, long pred) {
        EntityNode<Long> node = graph.getNode(pred);
        if (node == null) {
            node = graph.createEntityNode(pred);
            // a new node is initially reachable from the start node
            graph.getStartNode().addOutput(node);
        }
        return node;
    }

    /**
     * Records that headNode depends on bodyPred: the head loses its start-node edge and is fed
     * from the body node instead, which places the head at least one level below the body. For p
     * :- q with q an IDB, the edges become start -> q -> p.
     */
    private EntityNode<Long> createNode(ReachabilityGraph<Long> graph, long bodyPred, EntityNode<Long> headNode) {
        EntityNode<Long> bodyNode = createNode(graph, bodyPred);
        // remove direct dependency from the start node and instead depend on the predicate's input
        graph.getStartNode().removeOutput(headNode);
        bodyNode.addOutput(headNode);
        return bodyNode;
    }

    private List<Rulebase> computeStratification(Iterable<Rule> rules) throws RuntimeException {
        final ReachabilityGraph<Long> graph = new ReachabilityGraph<>();

        // Linearity analysis runs only when this option is set, and it is also what fills
        // recursivePredicates.
        final boolean checkLinear = options.is(RulebaseOptions.ENFORCE_LINEAR);

        // map body preds to head preds which are present in negated contexts
        final SetMultimap<Long, Long> negatedReferences = HashMultimap.create();
        // Same shape as negatedReferences, for body predicates scanned beneath a group-by.
        final SetMultimap<Long, Long> aggregatedReferences = HashMultimap.create();

        // build the rulebase's graph
        for (Rule rule : rules) {
            // Cancellation is checked once per rule, so a long graph build can be interrupted.
            cancelCheck.check();

            final long headPred = Rules.predicateOf(rule.getHead()).getIndex();

            // Every rule gets a node for its head, even when its body scans no IDB predicate.
            final EntityNode<Long> headNode = createNode(graph, headPred);

            rule.getBody().accept(new BasePlanNodeVisitor() {

                // Context flags set while the negated part of a filter or the argument of a group
                // is visited, so visit(ScanNode) knows where the scan sits.
                boolean isNegated = false;

                boolean isAggregated = false;

                @Override
                public void visit(ScanNode scan) {
                    long bodyPred = Rules.predicateOf(scan).getIndex();
                    // the reserved predicate index -3 must never appear in a rule body
                    Preconditions.checkArgument(bodyPred != -3L);
                    // we avoid self-cycles: strata are constructed using edges to the body predicates of the
                    // rule; if a node which has a self-cycle were to be compiled into a stratum, then
                    // that stratum will not appear to be compiled before any node it is connected to
                    // (which is itself!)
                    // only IDB predicates get nodes in the graph.
                    if ((headPred != bodyPred) && idbs.containsKey(bodyPred)) {
                        createNode(graph, bodyPred, headNode);
                    }
                    if (isNegated) {
                        // Before simplify each node holds exactly one predicate, so element 0 of
                        // the head node's entities is headPred.
                        negatedReferences.put(bodyPred, Iterables.get(headNode.getEntities(), 0));
                    }
                    if (isAggregated) {
                        aggregatedReferences.put(bodyPred, Iterables.get(headNode.getEntities(), 0));
                    }
                }

                @Override
                public void visit(FilterPlanNode filter) {
                    // When we analyze the scans in a negated context, we note the predicates that these are negated against.
                    final PlanNode negation = Rules.findNegatedNode(filter);
                    // The negated sub-plan is visited with the flag on, and the flag is cleared
                    // before the filter's ordinary argument is visited, so only scans inside the
                    // negation are recorded.
                    if (negation != null) {
                        isNegated = true;
                        negation.accept(this);
                        isNegated = false;
                    }
                    filter.getArg().accept(this);
                }

                @Override
                public void visit(GroupPlanNode groupBy) {
                    // Only scans beneath the group's argument are recorded as aggregated; the flag
                    // is cleared afterwards.
                    isAggregated = true;
                    groupBy.getArg().accept(this);
                    isAggregated = false;
                }
            });
        }

        // compress nodes which call themselves
        graph.simplify();

        // One builder per level; buildStrata appends to this list as the walk reaches deeper
        // levels.
        List<ImmutableList.Builder<Rule>> strata = Lists.newArrayList();
        // Starts at level -1 so the start node owns no stratum and its direct outputs land in
        // stratum 0.
        buildStrata(graph.getStartNode(), -1, strata, negatedReferences, aggregatedReferences, checkLinear);

        MutableInt ruleCount = new MutableInt(0);
        List<Rulebase> result = strata.stream()
                                      .map(list -> Rulebase.builder()
                                                           .rules(list.build())
                                                           .build())
                                      .peek(rulebase -> ruleCount.add(rulebase.size()))
                                      .collect(ImmutableCollectors.toList());

        // Each rule should end up in exactly one stratum, so the stratum sizes must add up to the
        // rulebase size; this is checked only when assertions are enabled.
        assert ruleCount.intValue() == this.size() : "Conflicting number of rules: " + ruleCount + " != " + this.size();

        // Per-stratum listing is built only when trace logging is on.
        if (LOGGER.isTraceEnabled()) {
            for (int i = 0; i < strata.size(); i++) {
                Rulebase stratum = result.get(i);
                LOGGER.trace("stratum " + i + " (" + stratum.size() + " rules)");
                for (Rule rule : stratum) {
                    LOGGER.trace("\t{}", rule);
                }
            }
        }

        return result;
    }

    /**
     * Depth-first walk with no visited set: every output is visited at level + 1, and
     * inputActivated() decides whether a reached entity node adds its rules.
     */
    private void buildStrata(Node node,
                             int level,
                             List<ImmutableList.Builder<Rule>> strata,
                             SetMultimap<Long, Long> negatedReferences,
                             SetMultimap<Long, Long> aggregatedReferences,
                             boolean checkLinear) {
        cancelCheck.check();

        ImmutableList.Builder<Rule> stratum = null;

        // Levels grow one step at a time, so level >= size means level == size and a new stratum
        // is appended; level -1 (the start node) gets none.
        if (level >= strata.size()) {
            stratum = ImmutableList.builder();
            strata.add(stratum);
        }
        else if (level >= 0) {
            stratum = strata.get(level);
        }

        // After simplify a node's entities are the predicates of one dependency cycle, so they all
        // share this stratum.
        if (node instanceof EntityNode && node.inputActivated()) {
            EntityNode<Long> entityNode = (EntityNode<Long>) node;

            Set<Long> currStratum = entityNode.getEntities();

            for (Long pred : currStratum) {
                // Throws if pred is negated or aggregated by a rule whose head is in the same
                // node, since that stratum would then depend on itself.
                checkForIllegalRecursion(negatedReferences, aggregatedReferences, currStratum, pred);

                // The rules idbs lists for this predicate are added after the optional linearity
                // check, which throws on failure before the rule is added.
                for (Rule rule : idbs.get(pred)) {

                    if (checkLinear) {
                        // linearity check over a rule
                        Map<QueryTerm, Integer> path = Maps.newHashMap();
                        // The head predicate starts the dependency path at position 0, and every
                        // head variable starts out guarded.
                        path.put(Rules.predicateOf(rule.getHead()), 0);
                        checkForNonLinearRecursion(rule, path, currStratum, rule.getHead().getAllVars());
                    }

                    stratum.add(rule);
                }
            }
        }

        for (Node outputNode : node.getOutputs()) {
            buildStrata(outputNode, level + 1, strata, negatedReferences, aggregatedReferences, checkLinear);
        }
    }

    private void checkForIllegalRecursion(SetMultimap<Long, Long> negatedReferences,
                                          SetMultimap<Long, Long> aggregatedReferences,
                                          Set<Long> currStratum,
                                          Long pred) {
        checkForIllegalRecursion(negatedReferences, currStratum, pred, "negated");
        checkForIllegalRecursion(aggregatedReferences, currStratum, pred, "aggregated");
    }

    /**
     * refs maps a body predicate to the heads that use it in this context. For p :- not q with q
     * :- p, both end up in one node and refs holds q -> p, so the check for q finds p in the
     * stratum and throws.
     */
    private void checkForIllegalRecursion(SetMultimap<Long, Long> refs, Set<Long> currStratum, Long pred, String refType) {
        if (refs.containsKey(pred)) {
            Set<Long> others = Sets.intersection(refs.get(pred), currStratum);
            if (!others.isEmpty()) {
                String message = String.format("Illegal recursion between %s (%s) and %s",
                                               dict.getValue(pred),
                                               refType,
                                               others.stream().map(dict::getValue).map(Object::toString).sorted().collect(Collectors.joining(", ")));

                throw new IllegalArgumentException(message);
            }
        }
    }

    /*
     * computes the dependency path as it searches for unguarded, non-linear rules
     */
    private Map<Long, RecursionType> checkForNonLinearRecursion(Rule rule,
                                                                Map<QueryTerm, Integer> dependencyPath,
                                                                Set<Long> currStratum,
                                                                Set<Integer> guardedVars) {

        // this rule is presumed to be part of the current stratum, i.e., part of some recursive chain
        // the rule is then guaranteed to mention a predicate in recursive chain

        final QueryTerm pred = Rules.predicateOf(rule.getHead());

        cancelCheck.check();

        // Transitivity and symmetry rules are recorded in the head's RecursionInfo and stop the
        // search with no cycles, so they never count toward non-linearity.
        if (Rules.isTransitivityRule(rule)) {
            // record the rule(s) to use for the transitive closure
            getOrCreateRecursionInfo(pred.getIndex()).setTransitivityRule(rule);
            return ImmutableMap.of(); // transitivity rules are implicitly guarded
        }

        if (Rules.isSymmetryRule(rule)) {
            // record the rule for symmetry closure
            getOrCreateRecursionInfo(pred.getIndex()).setSymmetryRule(rule);
            return ImmutableMap.of(); // symmetry rules are implicitly guarded
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Check non-linear rule {} with path {}", rule, dependencyPath);
        }

        // Body predicates sorted so that those already on the path come first, most recent first,
        // then the others by index; this order decides which dependencies the guarded break below
        // skips.
        SortedMap<QueryTerm, List<ScanNode>> dependencies = collectDependencies(rule, dependencyPath);

        // the return value keeps track what predicates are reachable from this recursive predicate
        // and whether such a predicate is recursive in a guarded or unguarded manner
        Map<Long, RecursionType> cyclicPreds = Maps.newHashMap();

        // keep track of any illegal recursive dependencies
        Multiset<QueryTerm> unguardedDependencyCounts = HashMultiset.create();

        for (Map.Entry<QueryTerm, List<ScanNode>> entry : dependencies.entrySet()) {

            QueryTerm dependentPred = entry.getKey();
            Collection<ScanNode> dependentScans = entry.getValue();

            // Number of scans of this predicate in the body; two scans of one recursive predicate
            // count as two dependencies.
            int dependencyCount = dependentScans.size();

            if (dependencyPath.containsKey(dependentPred)) {

                // IMP This check must come before the next check where we check if the dependent predicate is in the current stratum because
                // the previous predicate could be itself, which occurs in the same stratum by definition.

                // recursion is guarded if any of the dependent scans are guarded
                boolean dependencyPathGuarded = isAnyGuarded(dependentScans, guardedVars);

                RecursionType recursionType = RecursionType.valueOf(dependencyPathGuarded);

                cyclicPreds.put(dependentPred.getIndex(), recursionType);

                // Recorded under the predicate that closes the cycle, not under this rule's head.
                getOrCreateRecursionInfo(dependentPred.getIndex()).addRecursiveRule(rule, recursionType);

                if (dependencyPathGuarded) {
                    // leave it to the consumer of this analysis to ascertain the type of guard
                    break;
                }
                else {
                    // For P(x,z) :- P(x,y), P(y,w), R(w,z) with guarded vars {x,z}, neither P scan
                    // has all its variables guarded, so P is added with count 2 and the check
                    // throws.
                    addUnguardedDependency(pred, unguardedDependencyCounts, dependentPred, dependencyCount);
                }
            }
            else if (currStratum.contains(dependentPred.getIndex())) {

                // Pushes the predicate at the next position, so later collectDependencies calls
                // sort it ahead of older path entries; it is popped once its rules are explored.
                dependencyPath.put(dependentPred, dependencyPath.size());

                // Keeps the argument positions of the best-guarded scan; they are mapped onto each
                // defining rule's head to give that rule's guarded variables.
                VarPositions guardedVarPositions = computeGuardedVarPositions(dependentScans, guardedVars);

                List<Rule> rules = idbs.get(dependentPred.getIndex());
                // recursively explore the path for this rule set
                for (Rule dependentRule : rules) {
                    Set<Integer> newGuardedVars = guardedVarPositions.apply(dependentRule.getHead());

                    Map<Long, RecursionType> dependentCycles = checkForNonLinearRecursion(dependentRule,
                                                                                          dependencyPath,
                                                                                          currStratum,
                                                                                          newGuardedVars );

                    if (!dependentCycles.isEmpty()) {

                        cyclicPreds.putAll(dependentCycles);

                        // A nested result contains pred only if a deeper rule closed a cycle back
                        // to it; an absent entry is treated as guarded.
                        RecursionType recursionType = cyclicPreds.getOrDefault(pred.getIndex(), RecursionType.GUARDED);

                        if (recursionType == RecursionType.UNGUARDED) {
                            addUnguardedDependency(pred, unguardedDependencyCounts, dependentPred, dependencyCount);
                        }
                    }
                }

                // Popping restores the path before the next dependency of this rule is examined.
                dependencyPath.remove(dependentPred);
            }

        }

        // The cycle through pred closes at this rule, so pred is dropped and callers only see
        // cycles through predicates earlier on their path.
        cyclicPreds.remove(pred.getIndex());

        return cyclicPreds;
    }

    private SortedMap<QueryTerm, List<ScanNode>> collectDependencies(Rule rule, Map<QueryTerm, Integer> path) {

        // Path predicates get the key -position and other predicates the key +index. With path
        // {A:0, B:1} and body scans of A, B and C (index 7), the order is B (-1), A (0), C (7);
        // terms whose keys compare equal share one TreeMap entry.
        Comparator<QueryTerm> comparator = Comparator.comparing(
            term -> -path.getOrDefault(term, -Ints.saturatedCast(term.getIndex()))
        );

        final SortedMap<QueryTerm, List<ScanNode>> dependencies = Maps.newTreeMap(comparator);

        rule.getBody().accept(new BasePlanNodeVisitor() {

            @Override
            public void visit(ScanNode scan) {

                QueryTerm dependentPred = Rules.predicateOf(scan);

                // Groups scans by predicate; each list starts with its first scan, so lists are
                // never empty, which computeGuardedVarPositions relies on.
                dependencies.compute(dependentPred, (p, list) -> {
                    if (list == null) {
                        return Lists.newArrayList(scan);
                    }
                    list.add(scan);
                    return list;
                });
            }

            /**
             * Don't recurse past group nodes.
             */
            @Override
            public void visit(GroupPlanNode group) {
            }

            // Filters are walked through unaryVisit, not the negation-aware path used during
            // stratification.
            @Override
            public void visit(FilterPlanNode theNode) {
                unaryVisit(theNode);
            }
        });

        return dependencies;
    }

    private boolean isAnyGuarded(Collection<ScanNode> scans, Set<Integer> guardedVars) {
        // A scan counts as guarded only when all its variables are already guarded; a scan with no
        // variables passes trivially.
        return scans.stream().anyMatch(s -> guardedVars.containsAll(s.getAllVars()));
    }

    /**
     * Picks the scan with the most guarded positions and stops early once that count equals the
     * number of guarded variables; the do-while needs a non-empty collection. With guardedVars {x}
     * and scans Q(y,z), Q(x,y), the first gives NONE, the second gives SUBJ with arity 1, and the
     * loop stops.
     */
    private VarPositions computeGuardedVarPositions(Collection<ScanNode> scans, Set<Integer> guardedVars) {
        Iterator<ScanNode> i = scans.iterator();
        VarPositions newGuardedVars = VarPositions.NONE;
        do {
            ScanNode scan = i.next();
            VarPositions scanGuardedVars = computeGuardedVarPositions(scan, guardedVars);
            if (scanGuardedVars.arity() > newGuardedVars.arity()) {
                newGuardedVars = scanGuardedVars;
            }
        }
        while (i.hasNext() && newGuardedVars.arity() != guardedVars.size());

        return newGuardedVars;
    }

    private VarPositions computeGuardedVarPositions(ScanNode scan, Set<Integer> guardedVars) {
        // The result records only which positions matched, not the names themselves.
        if (guardedVars.contains(scan.getSubject().getName())) {
            if (guardedVars.contains(scan.getObject().getName())) {
                return VarPositions.SUBJ_OBJ;
            }
            else {
                return VarPositions.SUBJ;
            }
        }
        else if (guardedVars.contains(scan.getObject().getName())) {
            return VarPositions.OBJ;
        }
        else {
            return VarPositions.NONE;
        }
    }

    /**
     * Entries are created lazily, so only predicates touched by the linearity analysis appear in
     * recursivePredicates.
     */
    private RecursionInfo getOrCreateRecursionInfo(long pred) {
        return recursivePredicates.computeIfAbsent(pred, p -> new RecursionInfo());
    }

    public RecursionInfo getRecursionInfo(long pred) {
        // Non-recursive predicates all share the one EMPTY_INFO instance instead of each getting a
        // new object.
        return recursivePredicates.getOrDefault(pred, EMPTY_INFO);
    }

    public Set<Long> getRecursiveIDBs() {
        // Read-only view that follows later changes to the map.
        return Collections.unmodifiableSet(recursivePredicates.keySet());
    }

    private void addUnguardedDependency(QueryTerm pred, Multiset<QueryTerm> unguardedDependencyCounts, QueryTerm dependentPred, int dependencyCount) {
        // Multiset.size() counts all occurrences, so one predicate added with count 2 exceeds the
        // limit just as two predicates with count 1 do.
        unguardedDependencyCounts.add(dependentPred, dependencyCount);

        // we cannot have more than 1 unguarded dependency, otherwise the recursion is non-linear

        if (unguardedDependencyCounts.size() > 1) {
            throw nonLinearRuleException(pred, unguardedDependencyCounts.elementSet());
        }
    }

    /**
     * Builds the message with the other predicates sorted by name, then throws the exception
     * itself rather than returning it.
     */
    private IllegalArgumentException nonLinearRuleException(QueryTerm pred, Set<QueryTerm> preds) {
        String message = String.format("Illegal recursion between %s (non-linear) and %s", toString(pred), preds.stream().map(this::toString).sorted().collect(Collectors.joining(", ")));
        throw new IllegalArgumentException(message);
    }

    private String toString(QueryTerm term) {
        // IDB constants are printed through their delegate so the message names the underlying
        // term.
        if (term instanceof IDBConstant) {
            term = ((IDBConstant) term).getDelegate();
        }

        return term.toString();
    }

    /**
     * Writes each entity node and its entity-node outputs to standard error in the form {a,b} ->
     * {c} , turning indices into values through dict.
     */
    public void print(ReachabilityGraph<Long> graph) {
        for (EntityNode<Long> node : graph.getEntityNodes()) {
            print(node);
            System.err.print(" -> ");
            for (Node outNode : node.getOutputs()) {
                if (outNode instanceof EntityNode) {
                    print((EntityNode<Long>) outNode);
                    System.err.print(" ");
                }
            }
            System.err.println();
        }
    }

    private void print(EntityNode<Long> node) {
        System.err.print(node.getEntities()
                             .stream()
                             .map(id -> dict.getValue(id).toString())
                             .collect(Collectors.joining(",", "{", "}")));
    }

    /**
     * Records which argument positions of a dependency carry guarded variables; apply turns those
     * positions into the variable names of a given rule head. For SUBJ and head Q(?a, :c) the
     * result is {a}, while for head Q(:c, ?b) it is empty because constants are dropped.
     */
    private enum VarPositions implements Function<ScanNode, Set<Integer>> {
        // The order of the enum elements indicate their specificity
        NONE(0),
        SUBJ(1),
        OBJ(1),
        SUBJ_OBJ(2);

        /**
         * Number of positions covered, used to rank candidates in computeGuardedVarPositions.
         */
        private final int arity;

        VarPositions(int arity) {
            this.arity = arity;
        }

        int arity() {
            return arity;
        }

        @Override
        public Set<Integer> apply(ScanNode input) {
            switch (this) {
                case NONE:
                    return ImmutableSet.of();
                case SUBJ:
                    return setOf(input.getSubject());
                case OBJ:
                    return setOf(input.getObject());
                case SUBJ_OBJ:
                    return setOf(input.getSubject(), input.getObject());
                default:
                    throw new AssertionError();
            }
        }

        private Set<Integer> setOf(QueryTerm term) {
            return term.isVariable() ? ImmutableSet.of(term.getName()) : ImmutableSet.of();
        }

        /**
         * If either term is a constant, only the other term's name is kept, so the result never
         * holds a constant.
         */
        private Set<Integer> setOf(QueryTerm term1, QueryTerm term2) {
            return !term1.isVariable()
                   ? setOf(term2)
                   : !term2.isVariable()
                     ? setOf(term1)
                     : ImmutableSet.of(term1.getName(), term2.getName());
        }
    }
}
