/*
 * Defines the optimizer's built-in query hints, plus helpers that read parsed hints back out of a
 * map keyed by hint name. Each nested hint type fixes a dotted key and a description, and its
 * create method turns the raw string into a BaseHint, usually through parseEnum or parseInteger.
 * Fixed-name hints are shared through static constants. The join and optimizer hints are
 * parameterized: their key is built per join type or optimizer name. getCardinality and
 * getProhibitedJoins translate values found in a hint map into a Cardinality and a per-join-type
 * state map.
 */
package com.selrobex.drasator.query.hints;

import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.eval.QueryExecutors;
import com.selrobex.drasator.plan.optimizer.JoinChoiceStrategy;
import com.selrobex.drasator.plan.optimizer.JoinTypeState;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.ToLongFunction;

import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Declares hints which are used across different code parts in the query optimization
 *
 */
public class CoreHints {

    /**
     * Shared instances of the fixed-name hints. GroupJoins and the three parameterized classes
     * (DisableOptimizer, JoinTypeHint, JoinTypeAdaptiveHint) have no constant here; each
     * parameterized instance is bound to one optimizer name or join type.
     */
    public static final EqualityIdentity EQUALITY_IDENTITY = new EqualityIdentity();
    public static final FromInlineLimit INLINE_FROM_NAMED = new FromInlineLimit();
    public static final PushFilters PUSH_FILTERS = new PushFilters();
    public static final DescribeStrategy DESCRIBE_STRATEGY = new DescribeStrategy();
    public static final PathsEval PATHS_EVALUATION = new PathsEval();
    public static final EdgePropertyEval EP_EVALUATION = new EdgePropertyEval();
    public static final QueryDecomposition QUERY_DECOMPOSITION = new QueryDecomposition();
    public static final QueryJoinDecomposition QUERY_JOIN_DECOMPOSITION = new QueryJoinDecomposition();
    public static final CardinalityHint CARDINALITY = new CardinalityHint();
    public static final EvaluateHint EVALUATE = new EvaluateHint();
    public static final EvaluateLimitHint EVALUATE_LIMIT = new EvaluateLimitHint();
    public static final LazyIdsHint LAZY_IDS = new LazyIdsHint();
    public static final SparqlBatchSizeHint SPARQL_BATCH = new SparqlBatchSizeHint();
    public static final PlanCacheHint PLAN_CACHE = new PlanCacheHint();
    public static final ValuesRewriteLimitHint VALUES_REWRITE_LIMIT = new ValuesRewriteLimitHint();
    public static final JoinChoiceStrategyHint JOIN_CHOICE_STRATEGY_HINT = new JoinChoiceStrategyHint();
    public static final StreamingJoinStrategyLimitHint STREAMING_JOIN_STRATEGY_LIMIT_HINT = new StreamingJoinStrategyLimitHint();
    public static final CoalesceServiceQueryHint COALESCE_SERVICE_QUERY_HINT = new CoalesceServiceQueryHint();
    public static final PrefetchServiceLimitHint PREFETCH_SERVICE_LIMIT_HINT = new PrefetchServiceLimitHint();
    public static final TopKJoinOrderHint TOP_K_JOIN_ORDER_HINT = new TopKJoinOrderHint();
    public static final ExecutorHint EXECUTORS_HINT = new ExecutorHint();
    public static final Reasoning REASONING = new Reasoning();
    public static final JoinOrderFilterAware JOIN_ORDER_FILTER_AWARE_HINT = new JoinOrderFilterAware();

    /**
     * Looks the hint up under CARDINALITY's key and delegates parsing to
     * CardinalityHint.getCardinality; categoryMapper turns the LOW and HIGH categories into
     * concrete counts, so each caller decides what those words are worth.
     */
    public static Cardinality getCardinality(final Map<String, Hint<?>> theHints, final ToLongFunction<CardinalityHint.Values> categoryMapper) {
        final Hint<?> aCardinalityHint = theHints.get(CARDINALITY.name());
        if (aCardinalityHint == null) {
            // No cardinality hint in the map means no estimate at all, not a count of zero.
            return Cardinality.UNKNOWN;
        }

        // The map holds Hint<?>, so the value is turned back into its string form; for
        // CardinalityHint that is exactly the raw string its create method stored.
        return CardinalityHint.getCardinality(aCardinalityHint.value().toString(), categoryMapper);
    }

    /**
     * Builds a map from join type to state out of every hint whose key starts with "join.". Join
     * types without a hint are simply absent from the result, and each call returns a new EnumMap.
     */
    public static Map<JoinType, JoinTypeState> getProhibitedJoins(final Map<String, Hint<?>> theHints) {

        final EnumMap<JoinType, JoinTypeState> joins = Maps.newEnumMap(JoinType.class);

        // The prefix also matches keys that are not per-type join hints, such as
        // join.choice.strategy; those are kept only if the part cut out below resolves to a
        // JoinType.
        theHints.entrySet().stream()
            .filter(entry -> entry.getKey().startsWith(JoinTypeHint.PREFIX))
            .forEach(entry -> {
                final String name = entry.getKey();
                // The state is worked out from the full key and its value before the type is
                // extracted, so the same off value gives a different state for an adaptive key
                // than for a plain one.
                final JoinTypeState state = getJoinTypeState(name, entry.getValue().value().toString());

                // names are either join.<type> or join.<type>.adaptive, the type sits after the first dot
                final int dotFirst = name.indexOf(".");
                final int dotLast = name.lastIndexOf(".");

                // Worked example: join.choice.strategy has its first dot at 4 and its last at 11,
                // giving "choice"; join.choice.strategy.streaming.limit has dots at 4 and 30,
                // giving "choice.strategy.streaming"; a key with a single dot keeps everything
                // after it.
                final String joinType = name.substring(dotFirst + 1, dotLast == dotFirst ? name.length() : dotLast);

                final JoinType type = JoinType.fromCaseInsensitiveString(joinType);

                // A null lookup result drops the entry without an error, so unrelated join.* keys
                // are ignored.
                if (type != null) {
                    // One state per type: if both join.<type> and join.<type>.adaptive are
                    // present, the entry the stream visits last overwrites the other, and the
                    // input map's iteration order decides which one that is.
                    joins.put(type, state);
                }

            });

        return joins;
    }

    /**
     * Only a value equal to Toggle.OFF's text, ignoring case, restricts a join; every other value,
     * including text that is not a toggle at all, yields ENABLED.
     */
    private static JoinTypeState getJoinTypeState(final String hintName, final String hintValue) {
        // Keys ending in the adaptive suffix map off to NON_ADAPTIVE, while a plain join key maps
        // off to DISABLED.
        if (hintName.endsWith(JoinTypeAdaptiveHint.SUFFIX)) {
            return Toggle.OFF.toString().equalsIgnoreCase(hintValue) ? JoinTypeState.NON_ADAPTIVE : JoinTypeState.ENABLED;
        } else {
            return Toggle.OFF.toString().equalsIgnoreCase(hintValue) ? JoinTypeState.DISABLED : JoinTypeState.ENABLED;
        }
    }

    /**
     * Specifies the limit of the number of graphs in FROM and FROM NAMED which can be inlined as unions.
     */
    public static final class FromInlineLimit extends RegisteredHint.Abstract<Integer> {
        public static final String NAME = "from_named.inline.limit";

        public FromInlineLimit() {
            super(NAME, "Specifies the limit of the number of graphs in FROM and FROM NAMED which could be inlined in the query string using UNION");
        }

        @Override
        public Hint<Integer> create(final String value) throws InvalidHintValue {
            // The value is parsed here, at hint creation, under this hint's key, so the optimizer
            // receives an Integer rather than text.
            return new BaseHint<>(NAME, parseInteger(NAME, value));
        }
    }

    /**
     * Its Strategy enum is also the value type of QueryJoinDecomposition.
     */
    public static final class QueryDecomposition extends RegisteredHint.Abstract<QueryDecomposition.Strategy> {
        public static final String NAME = "query.decomposition";

        public enum Strategy {
            AGGRESSIVE,
            DEFAULT,
            OFF
        }

        public QueryDecomposition() {
            super(NAME, "Specifies query decomposition strategy:\n" +
                "aggressive: always decompose joins on the subject variable\n" +
                "default: let the optimizer decide based on other factors, e.g. available indexes\n" +
                "off: don't decompose group graph patterns");
        }

        @Override
        public Hint<Strategy> create(final String value) throws InvalidHintValue {
            return new BaseHint<>(NAME, parseEnum(NAME, value, Strategy.values()));
        }
    }

    /**
     * Reuses QueryDecomposition.Strategy, so both decomposition hints accept the same three values
     * but are read under different keys.
     */
    public static final class QueryJoinDecomposition extends RegisteredHint.Abstract<QueryDecomposition.Strategy> {
        public static final String NAME = "query.join.decomposition";

        public QueryJoinDecomposition() {
            super(NAME, "Enables the optimizer to decompose query patterns in order to prevent non-selective joins before main optimization phase:\n" +
                "aggressive: always prefer to prevent non-selective joins\n" +
                "default: let the optimizer decide based on join selectivity\n" +
                "off: don't decompose group graph patterns along non-selective joins");
        }

        @Override
        public Hint<QueryDecomposition.Strategy> create(final String value) {
            return new BaseHint<>(name(), parseEnum(name(), value, QueryDecomposition.Strategy.values()));
        }
    }

    /**
     * Enumerates the variables for which equality is treated as identity.
     */
    public static final class EqualityIdentity extends RegisteredHint.Abstract<String[]> {
        public static final String NAME = "equality.identity";

        public EqualityIdentity() {
            super(NAME, "Enumerates variables for which equality (i.e. ==) should be treated as identity (i.e. sameTerm in SPARQL)");
        }

        @Override
        public Hint<String[]> create(final String varList) {
            // The stored array holds the listed variables with one leading '?' removed from each
            // entry.
            return new BaseHint<>(NAME, parseVars(varList));
        }

        private static String[] parseVars(final String varList) {
            final String[] vars = parseCsv(varList, ",");
            // With no entries there is nothing to normalize, so the empty array from parseCsv is
            // returned as it is.
            if (vars.length == 0) {
                return vars;
            }

            final String[] results = new String[vars.length];
            for (int i = 0; i < vars.length; i++) {
                // Strips exactly one leading '?', so "?x" and "x" both become "x" and name the
                // same variable.
                results[i] = vars[i].charAt(0) == '?'
                    ? vars[i].substring(1)
                    : vars[i];
            }
            return results;
        }
    }

    /**
     * Specifies how the optimizer pushes filters down the query plan.
     */
    public static final class PushFilters extends RegisteredHint.Abstract<PushFilters.Strategy> {
        public static final String NAME = "push.filters";

        public enum Strategy {
            AGGRESSIVE,
            DEFAULT,
            POST,
            OFF
        }

        public PushFilters() {
            super(NAME, "Specifies how the optimizer tries to push filters down the query plan:\n" +
                "aggressive: every filter will be pushed as deep down as possible\n" +
                "default: the optimizer will decide how deep to push based on other factors, e.g. estimated cardinality\n" +
                "post: the optimizer will only push filters which do not require dictionary access after the join order optimization\n" +
                "off: the optimization is off");
        }

        @Override
        public Hint<Strategy> create(final String value) throws InvalidHintValue {
            // The value must match one of the four Strategy constants through parseEnum.
            return new BaseHint<>(NAME, parseEnum(NAME, value, Strategy.values()));
        }
    }

    /**
     * Specifies the strategy to evaluate DESCRIBE queries (either builtin or custom).
     */
    public static final class DescribeStrategy extends RegisteredHint.Abstract<String> {
        public static final String NAME = "describe.strategy";

        public DescribeStrategy() {
            super(NAME, "Specifies the strategy to evaluate DESCRIBE queries (either built-in or custom)");
        }

        @Override
        public Hint<String> create(final String value) {
            // The strategy name is stored verbatim without validation; whether it names a built-in
            // or a custom strategy is left to the code that reads the hint.
            return new BaseHint<>(NAME, value);
        }
    }

    /**
     * Disables the specific optimizers.
     */
    @ParameterizedHint
    public static class DisableOptimizer extends RegisteredHint.Abstract<Toggle> {
        /**
         * Prepended to the optimizer name to form the key, e.g. an optimizer called abc gets
         * optimizer.abc; the fixed hints optimizer.join.order.topk and
         * optimizer.join.order.filter.aware use the same prefix.
         */
        public static final String PREFIX = "optimizer.";

        public DisableOptimizer(final String name) {
            super(PREFIX + name, "Disables " + name + " optimizer");
        }

        @Override
        public Hint<Toggle> create(final String value) {
            // The key comes from name(), which differs per instance, because no single constant
            // fits a parameterized hint.
            return new BaseHint<>(name(), parseEnum(name(), value, Toggle.values()));
        }

        @Override
        public boolean retainedAfterTermReplacement() {
            // Overridden to true so this hint is flagged to survive term replacement, as are both
            // join-type hints and Reasoning.
            return true;
        }
    }


    /**
     * Disables the specific join types.
     */
    @ParameterizedHint
    public static final class JoinTypeHint extends RegisteredHint.Abstract<Toggle> {
        /**
         * The prefix that getProhibitedJoins filters on; the adaptive hint's key starts with the
         * same text but spells the literal out instead of using this constant.
         */
        public static final String PREFIX = "join.";

        public JoinTypeHint(final JoinType type) {
            // The key uses the lower-cased enum text, e.g. join.abc for a type that prints as ABC;
            // getProhibitedJoins maps that text back with a case-insensitive lookup.
            super(PREFIX + type.toString().toLowerCase(), "Disables " + type  + " joins");
        }

        @Override
        public Hint<Toggle> create(final String value) throws InvalidHintValue {
            return new BaseHint<>(name(), parseEnum(name(), value, Toggle.values()));
        }

        @Override
        public boolean retainedAfterTermReplacement() {
            return true;
        }
    }

    /**
     * Disables the adaptive variants of the specific join types.
     */
    @ParameterizedHint
    public static final class JoinTypeAdaptiveHint extends RegisteredHint.Abstract<Toggle> {
        /**
         * getJoinTypeState tests keys with endsWith on this suffix to tell adaptive hints from
         * plain join hints.
         */
        public static final String SUFFIX = "adaptive";

        public JoinTypeAdaptiveHint(final JoinType type) {
            // Produces join.<type>.adaptive, so the key's last dot sits just before the suffix and
            // getProhibitedJoins can cut the type out between the first and last dots.
            super("join." + type.toString().toLowerCase() + "." + SUFFIX, "Disables adaptive " + type  + " joins");
        }

        @Override
        public Hint<Toggle> create(final String value) throws InvalidHintValue {
            return new BaseHint<>(name(), parseEnum(name(), value, Toggle.values()));
        }

        @Override
        public boolean retainedAfterTermReplacement() {
            return true;
        }
    }

    /**
     * Specifies how paths are traversed.
     */
    public static final class PathsEval extends RegisteredHint.Abstract<PathPlanNode.Evaluation> {
        public static final String NAME = "paths.evaluation";

        public PathsEval() {
            super(NAME, "Specifies how paths should be traversed:\n" +
                "lazy: search is stopped after each new path is found so it can be returned (not available for PATHS ALL queries)\n" +
                "eager: all reachable nodes are reached first");
        }

        @Override
        public Hint<PathPlanNode.Evaluation> create(final String value) throws InvalidHintValue {
            // Accepted values are the constants of PathPlanNode.Evaluation, parsed through
            // parseEnum.
            return new BaseHint<>(NAME, parseEnum(NAME, value, PathPlanNode.Evaluation.values()));
        }
    }

    /**
     * Edge property evaluation strategy. Supported hints: direct, inverse.
     */
    public static final class EdgePropertyEval extends RegisteredHint.Abstract<EdgePropertyEval.Strategy> {
        public static final String NAME = "edge.properties.lookup";

        public enum Strategy {
            direct,
            inverse
        }

        public EdgePropertyEval() {
            super(NAME, "Specifies how edge property patterns like '<<?s :p ?o>> :q ?t' should be evaluated:\n" +
                "direct: first by :p (embedded predicate), then by :q (outside predicate)\n" +
                "inverse: first by :q (outside predicate), then by :p (embedded predicate)");
        }

        @Override
        public Hint<Strategy> create(final String value) throws InvalidHintValue {
            // The enum constants are lower case (direct, inverse), unlike the other strategy enums
            // in this class.
            return new BaseHint<>(NAME, parseEnum(NAME, value, Strategy.values()));
        }
    }

    /**
     * Estimated cardinality hint.
     */
    public static final class CardinalityHint extends RegisteredHint.Abstract<String> {
        public static final String NAME = "cardinality";

        public enum Values {
            LOW,
            HIGH
        }

        public CardinalityHint() {
            super(NAME, "Suggests the cardinality of the following graph pattern");
        }

        /**
         * Parses the cardinality value.
         *
         * @param value            string value
         * @param categoryMapper   mapper to the real cardinality estimate
         * @return                 estimated cardinality
         */
        public static Cardinality getCardinality(final String value, final ToLongFunction<CardinalityHint.Values> categoryMapper) {
            // The category names are tried first: the value is upper-cased, matched against Values
            // and passed through categoryMapper. Both successful paths mark the result VERIFIED.
            try {
                return Cardinality.of(categoryMapper.applyAsLong(Values.valueOf(value.toUpperCase())), Accuracy.VERIFIED);
            } catch (final IllegalArgumentException e) {
                try {
                    // Example: "low" maps through categoryMapper, "2500" yields a cardinality of
                    // 2500, and "many" fails both parses.
                    return Cardinality.of(Long.parseLong(value), Accuracy.VERIFIED);
                } catch (final NumberFormatException nfe) {
                    // Unparseable text gives UNKNOWN instead of failing the query.
                    return Cardinality.UNKNOWN;
                }
            }
        }

        @Override
        public Hint<String> create(final String value) throws InvalidHintValue {
            // The raw string is kept without validation and is only interpreted when
            // getCardinality reads it, so a bad value shows up as UNKNOWN rather than as
            // InvalidHintValue.
            return new BaseHint<>(NAME, value);
        }
    }

    /**
     * The presence of such a hint suggests to evaluate the scope at the query optimization time.
     */
    public static final class EvaluateHint extends RegisteredHint.Abstract<Toggle> {
        public static final String NAME = "evaluate";

        public EvaluateHint() {
            super(NAME, "Suggests to evaluate the scope at the query optimization time");
        }

        @Override
        public Hint<Toggle> create(final String value) throws InvalidHintValue {
            // A bare evaluate hint with a null or empty value counts as ON, so the hint works as a
            // simple switch; any other value goes through the toggle parser.
            if (Strings.isNullOrEmpty(value)) {
                return new BaseHint<>(NAME, Toggle.ON);
            }
            return new BaseHint<>(NAME, parseEnum(NAME, value, Toggle.values()));
        }
    }

    /**
    * Limits the number of results produced by a pattern evaluated at optimization time.
    */
    public static final class EvaluateLimitHint extends RegisteredHint.Abstract<Integer> {
        public static final String NAME = "evaluate.limit";

        public EvaluateLimitHint() {
            super(NAME, "Limits the number of results that a pattern evaluated at optimization time is allowed to produce");
        }

        @Override
        public Hint<Integer> create(final String value) throws InvalidHintValue {
            // The limit is parsed as an Integer under this hint's key when the hint is created.
            return new BaseHint<>(NAME, parseInteger(NAME, value));
        }
    }

    /**
     * SPARQL batch size.
     */
    public static final class SparqlBatchSizeHint extends RegisteredHint.Abstract<Integer> {
        public static final String NAME = "service.batch";

        public SparqlBatchSizeHint() {
            super(NAME, "Specifies how many SPARQL SERVICE results will be parsed from the response before processing");
        }

        @Override
        public Hint<Integer> create(final String value) throws InvalidHintValue {
            return new BaseHint<>(NAME, parseInteger(NAME, value));
        }
    }

    /**
     * Query engine will try to postpone dictionary encoding for nodes generated during the evaluation until necessary
     */
    public static final class LazyIdsHint extends RegisteredHint.Abstract<Toggle> {
        public static final String NAME = "values.id.lazy";

        public LazyIdsHint() {
            super(NAME, "If On, the query engine will try to postpone dictionary encoding for nodes generated" +
                "during query evaluation until necessary, for example, till a join condition requires it for evaluation.");
        }

        @Override
        public Hint<Toggle> create(final String value) throws InvalidHintValue {
            return new BaseHint<>(NAME, parseEnum(NAME, value, Toggle.values()));
        }
    }

    /**
     * If On, we search the plan in the plan cache.
     */
    public static final class PlanCacheHint extends RegisteredHint.Abstract<Toggle> {
        public static final String NAME = "plan.cache";

        /**
         * Protected constructor on a final class: outside this package, the PLAN_CACHE constant is
         * the only way to obtain this hint.
         */
        protected PlanCacheHint() {
            super(NAME, "Toggles plan cache for this query\n" +
                    "If Off, the query will be optimized without any plan cache lookup\n");
        }

        @Override
        public Hint<Toggle> create(final String value) throws InvalidHintValue {
            return new BaseHint<>(NAME, parseEnum(NAME, value, Toggle.values()));
        }
    }

    /**
     * The limit of number of elements in VALUES nodes.
     * VALUES with more elements are not rewritten into UNIONs.
     */
    public static final class ValuesRewriteLimitHint extends RegisteredHint.Abstract<Integer> {
        public static final String NAME = "values.rewrite.limit";

        /**
         * Protected constructor on a final class, so code outside the package uses the
         * VALUES_REWRITE_LIMIT constant.
         */
        protected ValuesRewriteLimitHint() {
            super(NAME, "Maximum number of elements in VALUES nodes\n" +
                    "VALUES with more elements will not be rewritten into UNIONs");
        }

        @Override
        public Hint<Integer> create(final String value) throws InvalidHintValue {
            return new BaseHint<>(NAME, parseInteger(NAME, value));
        }
    }

    /**
     * The strategy to select the joins.
     */
    public static final class JoinChoiceStrategyHint extends RegisteredHint.Abstract<JoinChoiceStrategy.Config> {
        /**
         * This key also starts with JoinTypeHint.PREFIX, so getProhibitedJoins sees it and
         * extracts "choice" as a candidate join type.
         */
        public static final String NAME = "join.choice.strategy";

        protected JoinChoiceStrategyHint() {
            super(NAME, "Strategy to select join algorithms during optimization\n" +
                    "standard: the join order optimizer will decide.\n" +
                    "economic: the join order optimizer should try to avoid joins with large memory footprints.\n" +
                    "aggressive: the join order optimizer should select the fastest joins pretending there won't be memory issues.\n" +
                    "streaming: the join order optimizer should avoid pipeline breaking operations.");
        }

        @Override
        public Hint<JoinChoiceStrategy.Config> create(final String value) throws InvalidHintValue {
            // Values come from JoinChoiceStrategy.Config rather than from an enum nested here.
            return new BaseHint<>(NAME, parseEnum(NAME, value, JoinChoiceStrategy.Config.values()));
        }
    }

    /**
     * Limit of the query limit for triggering streaming join strategy.
     */
    public static final class StreamingJoinStrategyLimitHint extends RegisteredHint.Abstract<Integer> {
        public static final String NAME = "join.choice.strategy.streaming.limit";

        /**
         * Held as a Long, while the hint's own value is parsed as an Integer.
         */
        public static final Long DEFAULT_LIMIT = 512L;

        protected StreamingJoinStrategyLimitHint() {
            super(NAME, "Maximum value of query limit for considering streaming join strategy\n" +
                "For queries with higher limit, the optimizer will not try to eliminate pipeline breaker operators (unless explicitly requested with join.choice.strategy hint)");
        }

        @Override
        public Hint<Integer> create(final String value) throws InvalidHintValue {
            // Parsed when the hint is created, like the other integer limits in this class.
            return new BaseHint<>(NAME, parseInteger(NAME, value));
        }
    }

    public static final class CoalesceServiceQueryHint extends RegisteredHint.Abstract<CoalesceServiceQueryHint.Strategy> {
        public static final String NAME = "service.coalesce";

        public enum Strategy {
            UNION,
            JOIN,
            DEFAULT,
            OFF
        }

        public CoalesceServiceQueryHint() {
            super(NAME,
                "Specifies coalesce strategy for service queries:\n" +
                "union: only push union and unary operators into service queries\n" +
                "join: only push join and unary operators into service queries\n" +
                "default: push union, join, and unary operators into service queries\n" +
                "off: don't push any operator into service queries");
        }

        @Override
        public Hint<Strategy> create(final String value) throws InvalidHintValue {
            // The value must match one of the four Strategy constants through parseEnum.
            return new BaseHint<>(NAME, parseEnum(NAME, value, Strategy.values()));
        }
    }

    /**
     * Limits the number of solutions prefetched from a service.
     */
    public static final class PrefetchServiceLimitHint extends RegisteredHint.Abstract<Integer> {
        public static final String NAME = "service.prefetch.limit";

        public PrefetchServiceLimitHint() {
            super(NAME, "Limits the number of solutions that are prefetch from a service. Defaults to 10000.");
        }

        @Override
        public Hint<Integer> create(final String value) throws InvalidHintValue {
            // Only the parsed Integer is stored; no default is applied here when the hint is
            // absent.
            return new BaseHint<>(NAME, parseInteger(NAME, value));
        }
    }

    public static final class TopKJoinOrderHint extends RegisteredHint.Abstract<Integer> {
        /**
         * The key begins with DisableOptimizer.PREFIX, so it shares the optimizer.* namespace with
         * the per-optimizer disable hints.
         */
        public static final String NAME = "optimizer.join.order.topk";

        public TopKJoinOrderHint() {
            super(NAME, "In the presence of Services in a query, generate top k plan and choose most robust plan.");
        }

        @Override
        public Hint<Integer> create(final String value) throws InvalidHintValue {
            // The value is the k to use, parsed as an Integer when the hint is created.
            return new BaseHint<>(NAME, parseInteger(NAME, value));
        }
    }

    /**
     * Query execution engine: block-based (BARQ) or legacy row-based executor
     */
    public static final class ExecutorHint extends RegisteredHint.Abstract<QueryExecutors> {
        public static final String NAME = "executor";

        public ExecutorHint() {
            super(NAME, "Specifies if the query should use the new block-based query executor (BARQ) or the legacy row-based query executor." +
                    "The hint can only be used in the preamble and applies to the entire query.");
        }

        @Override
        public Hint<QueryExecutors> create(final String value) throws InvalidHintValue {
            // Accepted values are the constants of QueryExecutors.
            return new BaseHint<>(NAME, parseEnum(NAME, value, QueryExecutors.values()));
        }
    }

    public static final class Reasoning extends RegisteredHint.Abstract<Toggle> {
        public static final String NAME = "reasoning";

        public Reasoning() {
            super(NAME, "Specifies whether query rewriting is on or off for this group graph pattern");
        }

        @Override
        public Hint<Toggle> create(final String value) throws InvalidHintValue {
            return new BaseHint<>(NAME, parseEnum(NAME, value, Toggle.values()));
        }

        @Override
        public boolean retainedAfterTermReplacement() {
            // Overridden to true so a reasoning toggle is flagged to survive term replacement.
            return true;
        }
    }

    public static final class JoinOrderFilterAware extends RegisteredHint.Abstract<Toggle> {
        /**
         * This key also begins with DisableOptimizer.PREFIX.
         */
        public static final String NAME = "optimizer.join.order.filter.aware";

        public JoinOrderFilterAware() {
            super(NAME, "If On, the join order optimizer will incorporate filters during optimization. " +
                    "If Off, filters will pushed after join order optimization.");
        }

        @Override
        public Hint<Toggle> create(final String value) throws InvalidHintValue {
            // The toggle is parsed through parseEnum against Toggle.values().
            return new BaseHint<>(NAME, parseEnum(NAME, value, Toggle.values()));
        }
    }

    /**
     * Not exposed through a constant in this class, unlike most fixed-name hints here.
     */
    public static final class GroupJoins extends RegisteredHint.Abstract<Void> {
        public static final String NAME = "group.joins";

        public GroupJoins() {
            super(NAME, "Enables grouping of graph patterns for join order optimization: " +
                "all patterns in the group will be joined together before joining with other patterns");
        }

        @Override
        public Hint<Void> create(final String ignored) {
            // The supplied value is discarded and createEmpty() is returned for any input, so only
            // the hint's presence carries meaning.
            return createEmpty();
        }
    }
}
