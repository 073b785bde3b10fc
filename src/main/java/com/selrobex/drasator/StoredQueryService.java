package com.selrobex.drasator;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.PathSerializationContext;
import com.selrobex.drasator.index.dictionary.QueryMappingDictionary;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanRenderer;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.SingleTrackerExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.SingletonOp;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.plan.eval.operator.impl.VariableReplacementSolutionTable;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQueryOptions;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.LazyValueConstant;
import com.selrobex.drasator.plan.optimizer.HandleCardinalityHints;
import com.selrobex.drasator.plan.optimizer.OptimizerUtil;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.util.AssignConstantIds;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.plan.util.ReplacementSemantics;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.server.QueryNotFoundException;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.impl.ImmutableNamespaces;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.QueryExecutionFailure;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;

/**
 * Service backed by stored queries; the kernel's stored-query registry is consulted at each call,
 * so queries added or removed after construction are seen.
 */
public class StoredQueryService implements Service {

    private static final Logger LOGGER = LoggerFactory.getLogger(StoredQueryService.class);

    /**
     * A provider rather than the kernel itself; every use calls get(), so the kernel is resolved
     * when a query is planned or checked, not when the service is built.
     */
    private final Provider<Kernel> mKernel;

    @Inject
    public StoredQueryService(final Provider<Kernel> theKernel) {
        mKernel = theKernel;
    }

    /**
     * Answers false; for stored queries, read filtering of graphs goes through the filter-aware
     * mapper in getDataset instead.
     */
    @Override
    public boolean respectsNamedGraphSecurity() {
        return false;
    }

    /**
     * Builds the service query for one call. The call body and variable naming give the SQSContext
     * that chooses the dataset, and the stored plan is parsed afresh from the kernel's stored text
     * on every call. Failures from getStoredPlan, such as a wrong database or an unsupported query
     * type, propagate out of here.
     */
    private ServiceQuery createQuery(final ExecutionContext execCxt,
                                     final IRI iri,
                                     final PlanNode body,
                                     final IntFunction<String> varNames) {
        SQSContext sqsContext = SQSContext.create(body, varNames);
        return new SQServiceQuery(iri,
                                  getStoredPlan(mKernel.get(), sqsContext, execCxt, getQueryName(iri)),
                                  body,
                                  varNames);
    }

    private String getQueryName(final IRI serviceIri) {
        return serviceIri.toString().substring("query://".length());
    }

    /**
     * Paired with replaceQueryTerms below, which performs replacement by rewriting the call body
     * rather than the stored plan.
     */
    @Override
    public boolean customTermReplacement() {
        return true;
    }

    @Override
    public PlanNode replaceQueryTerms(final PlanNodeVarReplacer replacer,
                                      final ServicePlanNode serviceNode) {
        return replaceBodyTerms(replacer, serviceNode);
    }

    /**
     * Rewrites the service call body and leaves the stored plan untouched. With substitution
     * semantics, the replacer runs on the body with insertBind forced on, and the caller's flag is
     * restored afterwards. Otherwise the replacement map is split. Constant keys are replaced
     * directly in the body, while variable keys the body uses become BIND assignments wrapped in a
     * new scope. When nothing changes, the same node object is returned.
     */
    private static PlanNode replaceBodyTerms(final PlanNodeVarReplacer replacer,
                                             final ServicePlanNode node) {
        // Body and query come from the same service query object; both casts require the node to
        // hold a PlanNodeBodyServiceQuery and throw ClassCastException otherwise.
        final PlanNode body = ((PlanNodeBodyServiceQuery) node.getQuery()).body();
        PlanNodeBodyServiceQuery query = (PlanNodeBodyServiceQuery) node.getQuery();
        if (replacer.getReplacementSemantics() == ReplacementSemantics.Substitution) {
            boolean insertBind = replacer.isInsertBind();
            // insertBind(true) is set on the caller's replacer before replacing, and the following
            // statement puts back the previous flag so the caller's replacer keeps its setting.
            PlanNode result = node.toBuilder().query(query.replaceBody(replacer.insertBind(true).replace(body))).build();
            replacer.insertBind(insertBind);
            return result;
        } else {
            Map<QueryTerm, QueryTerm> replacements = replacer.getReplacementMap();
            Map<QueryTerm, QueryTerm> constants = Maps.newHashMap();
            Map<Integer, Expression> bindMap = Maps.newHashMap();
            // Constant keys go to the constants map whatever the body holds; variable keys are
            // kept only when the body uses them. A variable mapped to a constant binds that
            // variable, e.g. ?x -> 5 gives BIND(5 AS ?x). A variable mapped to another variable
            // binds the target name to the source, e.g. ?x -> ?y gives BIND(?x AS ?y). Entries for
            // variables absent from the body are dropped.
            replacements.forEach((from, to) -> {
                if (Expressions.isConstant(from)) {
                    constants.put(from, to);
                } else if (body.getAllVars().contains(from.getName())) {
                    if (Expressions.isConstant(to)) {
                        bindMap.put(from.getName(), to);
                    } else {
                        bindMap.put(to.getName(), from);
                    }
                }
            });
            PlanNode newBody = body;
            if (!constants.isEmpty()) {
                // A replacer derived from the caller's through copy is given only the constant
                // entries, so variable entries are never substituted inside the body.
                newBody = replacer.copy(constants).replace(newBody);
            }
            if (!bindMap.isEmpty()) {
                // The BIND sits above the body and is wrapped in a scope, so the new names are
                // introduced outside the body's patterns instead of being substituted into them.
                newBody = PlanNodes.scopeOf(PlanNodes.bind().arg(newBody).bindAll(bindMap).build());
            }
            // Identity comparison: if neither step ran, newBody is still the original object and
            // the node is returned unchanged.
            if (newBody == body) {
                return node;
            } else {
                return node.toBuilder().query(query.replaceBody(newBody)).build();
            }
        }
    }

    /**
     * Loads and prepares the stored plan for one call. The database check and the query-type check
     * both come before parsing. The dataset is resolved on the freshly parsed plan before constant
     * ids are assigned. The returned Plan then combines the id-assigned node with that dataset and
     * the parsed variable info.
     */
    private PlanWithNamespaces getStoredPlan(final Kernel kernel, final SQSContext sqsContext, final ExecutionContext execCxt, final String queryName) {
        // Lookup by name; an unknown name throws QueryNotFoundException from the registry, the
        // case getAvailability catches.
        StoredQuery query = kernel.getStoredQueries().get(queryName);

        String dbName = execCxt.get(ConnectionContext.DATABASE_NAME);

        // A stored query runs only on its own database, or on any database when its database is
        // "*"; e.g. a query saved for "db1" and called from "db2" fails here with
        // QueryExecutionFailure.
        if (!query.getDatabase().equals(dbName) && !query.getDatabase().equals("*")) {
            throw new QueryExecutionFailure("Stored query " + queryName + " cannot be executed over " + dbName);
        } else {
            SPARQLUtil.QueryType type = SPARQLUtil.getType(query.getQuery());

            // Only SELECT and PATH texts are accepted; any other type reaches the MalformedQuery
            // below.
            if (type == SPARQLUtil.QueryType.SELECT || type == SPARQLUtil.QueryType.PATH) {

                // Namespaces come from the index connection, so prefixed names in the stored text
                // resolve against the current database; a connection with no index view fails with
                // IllegalStateException.
                Namespaces namespaces = execCxt.getConnection()
                                               .as(ConnectableIndexConnection.class)
                                               .orElseThrow(() -> new IllegalStateException("Connection to index not present"))
                                               .getNamespaces();

                // A separate plan context for parsing that shares the caller's connection and
                // service registry, so service calls inside the stored text can be resolved, and
                // is pinned to the caller's database name.
                PlanContext planCxt = PlanContext.builder()
                                                 .connection(execCxt.getConnection())
                                                 .services(execCxt.getServiceRegistry())
                                                 .namespaces(namespaces)
                                                 .set(ConnectionContext.DATABASE_NAME, dbName)
                                                 .build();

                QueryParserImpl parser = new QueryParserImpl(planCxt, namespaces);

                Plan storedPlan = parser.parseQuery(query.getQuery(), "tag:drasator:api:", PlanVarInfo.builder(execCxt.getPlan().getVarInfo()));
                // The dataset is chosen before ids are assigned; the parsed plan's own dataset is
                // consulted only when the call supplies none.
                final QueryDataset dataset = getDataset(storedPlan, sqsContext, execCxt);

                // Constant terms in the stored plan get ids from the execution's mapping
                // dictionary, the same dictionary behind the caller's solutions.
                storedPlan = AssignConstantIds.assign(storedPlan, execCxt.getMappings());

                return new PlanWithNamespaces(Plan.create(storedPlan.getNode(), dataset, storedPlan.getVarInfo()),
                                              namespaces);
            } else {
                throw new MalformedQuery("Unsupported query type of the stored query " + queryName + ": " + type);
            }
        }
    }

    /**
     * Chooses the dataset the stored query runs over, in order of precedence. First comes the
     * dataset given with the service call, then the one declared in the stored query, then the
     * execution's cached active graph. The first two pass through a mapper that applies the
     * current graph filter for READ; the cached active graph is returned as it is.
     */
    private QueryDataset getDataset(final Plan queryPlan,
                                    final SQSContext sqsContext,
                                    final ExecutionContext execCxt) {
        // get the graph filters for READ actions
        GraphMapper mapper = GraphMapper.filterAware(execCxt.getGraphMapper(), execCxt.getGraphFilter(), ActionType.READ);
        if (!sqsContext.getDataset().isEmpty()) {
            return sqsContext.getDataset().map(mapper);
        } else {
            if (queryPlan.getQueryDataset().isDefined()) {
                return queryPlan.getQueryDataset().map(mapper);
            } else {
                return execCxt.getCachedActiveGraph().getQueryDataset();
            }
        }
    }

    @Override
    public PlanNode translate(final ExecutionContext execCxt,
                              final IRI iri,
                              final PlanNode body,
                              final IntFunction<String> varNames,
                              final Function<String, Integer> varAllocator,
                              final boolean silent) {
        return PlanNodes.service()
                        .query(createQuery(execCxt, iri, body, varNames))
                        .silent(silent)
                        .build();
    }

    @Override
    public boolean canEvaluate(final IRI iri) {
        return iri.toString().startsWith("query://");
    }

    /**
     * Answers true; constants bound in the call body are carried into the stored plan by
     * bindVariables.
     */
    @Override
    public boolean supportsConstantReplacement() {
        return true;
    }

    @Override
    public boolean answersSparqlQueries() {
        return false;
    }

    /**
     * Always true; the database restriction is enforced later, when the plan is loaded in
     * getStoredPlan.
     */
    @Override
    public boolean isAccessibleFrom(final String database, final IRI serviceIri) {
        return true;
    }

    /**
     * Resolves the stored query once, when the supplier is made, and then reports availability
     * through that query object's isAvailable on each call. An unknown name gives a supplier that
     * always answers false, and only a debug message is logged instead of an exception.
     */
    @Override
    public BooleanSupplier getAvailability(final IRI serviceIri) {
        String qName = getQueryName(serviceIri);

        try {
            StoredQuery query = mKernel.get().getStoredQueries().get(qName);
            return query::isAvailable;
        } catch (QueryNotFoundException e) {
            LOGGER.debug("Stored query not found {}", qName);
            return () -> false;
        }
    }

    /**
     * Service query for one stored-query call. It pairs the call body, seen through SQSContext,
     * with the parsed stored plan, and answers optimizer questions about inputs, outputs and
     * cardinality. At run time it joins each incoming solution with the stored plan's results.
     * Copies are made through SQServiceQueryBuilder, which passes the same stored plan object
     * along.
     */
    private static final class SQServiceQuery extends PlanNodeBodyServiceQuery {

        private final String mQueryName;

        private final SQSContext mSQSContext;

        /**
         * Shared with builder copies unless assignIDs replaces it; estimateCardinality writes
         * cardinality onto its root node, so an estimate made once is seen by every copy holding
         * this plan.
         */
        private final Plan mStoredPlan;

        /**
         * Namespaces of the database the query was parsed against; they are used only when
         * rendering in explain.
         */
        private final Iterable<Namespace> mNamespaces;

        /**
         * Taken from the plan's shape, not from the query text: PATH when the plan holds any
         * PathPlanNode, SELECT otherwise.
         */
        private final SPARQLUtil.QueryType mType;

        /**
         * Rebuilds the SQSContext from body and varNames instead of receiving the one used to pick
         * the dataset, and validates before returning, so every builder copy is checked again.
         * SUPPORTS_JOINS follows the context's isCorrelated result, and JOINED_ARG_ORDER is always
         * set.
         */
        SQServiceQuery(final IRI iri, final PlanWithNamespaces storedPlan, final PlanNode body, final IntFunction<String> varNames) {
            super(iri, body);
            // Same prefix strip as getQueryName, which is an instance method of the outer class
            // and so is out of reach from this static nested class.
            mQueryName = iri.toString().substring("query://".length());
            mSQSContext = SQSContext.create(body, varNames);
            mStoredPlan = storedPlan.mPlan;
            mNamespaces = storedPlan.mNamespaces;
            mType = PlanNodes.find(mStoredPlan.getNode(), n -> n instanceof PathPlanNode).isPresent() ? SPARQLUtil.QueryType.PATH : SPARQLUtil.QueryType.SELECT;
            mOptions.set(ServiceQueryOptions.SUPPORTS_JOINS, mSQSContext.isCorrelated());
            mOptions.set(ServiceQueryOptions.JOINED_ARG_ORDER, true);
            validate();
        }

        /**
         * A path query's ?path result cannot be supplied by the caller; passing the stored ?path
         * as an input variable throws MalformedQuery at construction.
         */
        private void validate() {
            if (mType == SPARQLUtil.QueryType.PATH && mSQSContext.getInputVariables().contains(mStoredPlan.getVarInfo().getVarId("path"))) {
                throw new MalformedQuery("The ?path cannot be an input variable");
            }
        }

        /**
         * Outputs minus inputs; e.g. variables {?a, ?b, ?c} with input ?a give {?b, ?c}.
         */
        @Override
        public Set<Integer> getRequiredUnboundOutputs() {
            // assume that all output variables (except bound input constants) should be optimized as optional
            return Sets.filter(mSQSContext.getVariables(), v -> !mSQSContext.getInputVariables().contains(v));
        }

        /**
         * Error text for calls whose inputs cannot be bound, followed by the full explain
         * rendering of this call.
         */
        @Override
        public String getUnsatisfiableConstraintsMessage(final PlanVarInfo varInfo) {
            return "Unable to bind input variables for Stored Query Service call:\n" + explain(varInfo, new QueryTermRenderer(varInfo));
        }

        /**
         * Inputs with no constant binding, which an outer solution has to supply before the call
         * can run.
         */
        @Override
        public Set<Integer> getRequiredInputBindings() {
            return mSQSContext.getUnboundInputVariables();
        }

        /**
         * Renders the call as StoredQuery(name: (inputs) -> (outputs) [offset/limit][, dataset])
         * followed by the stored plan in braces. Inputs list the input variables and the
         * constant-bound names, deduplicated and sorted. A constant shows as "value as ?var" when
         * the call is correlated on that name and as "?var = value" otherwise. Outputs list the
         * non-input variables plus inputs mapped to a stored variable, shown as "?stored as ?main"
         * when the names differ.
         */
        @Override
        public String explain(final PlanVarInfo varInfo, final QueryTermRenderer termRenderer) {
            final StringBuilder builder = new StringBuilder("StoredQuery(")
                    .append(mQueryName)
                    .append(": (");

            final ImmutableMap<String, Constant> constantBindings = mSQSContext.getConstantBindings();

            // An input counts as remapped when the context maps it to some stored variable name;
            // such inputs are listed among the outputs as well.
            final Predicate<Integer> isRemapped = var -> mSQSContext.mainQueryVarToStoredQueryVar(var) != null;

            final Stream<String> inputs = Stream.concat(mSQSContext.getInputVariables()
                                                                   .stream()
                                                                   .map(varInfo::getName),
                                                        constantBindings.keySet()
                                                                        .stream())
                                                .distinct()
                                                .sorted();

            builder.append(Joiner.on(", ")
                                 .join(inputs.map(var -> {
                                     final int varId = varInfo.getVarId(var);
                                     final Constant constant = mSQSContext.getConstantBindings().get(var);
                                     final String storedVar = mSQSContext.mainQueryVarToStoredQueryVar(varId);
                                     // The stored query's name is preferred for display, falling
                                     // back to the main query name when there is no mapping.
                                     final String varStr = "?" + MoreObjects.firstNonNull(storedVar, var);
                                     if (constant != null) {
                                         final String constantStr = termRenderer.render(constant.getValue().value());
                                         return isCorrelatedOn(var) ? constantStr + " as " + varStr : varStr + " = " + constantStr;
                                     } else {
                                         return "?" + var;
                                     }
                                     })
                                 .collect(Collectors.toList())))
            .append(") -> (").append(Joiner.on(", ")
                                             .join(mSQSContext.getVariables()
                                                              .stream()
                                                              .filter(v -> !mSQSContext.getInputVariables().contains(v) || isRemapped.test(v))
                                                              .map(varId -> {
                                                                       String var = varInfo.getName(varId);
                                                                       String storedVar = mSQSContext.mainQueryVarToStoredQueryVar(varId);
                                                                       return Objects.equal(var, storedVar) ? "?" + var : "?" + storedVar + " as ?" + var;
                                                               })
                                                              .sorted()
                                                              .collect(Collectors.toList())))
            .append(")");

            // Offset and limit appear only when the call is a slice.
            if (mSQSContext.isSlice()) {
                renderOffsetLimit(mSQSContext, builder);
            }

            // Sets the stored query's namespaces on the renderer the caller passed in; the input
            // constants above were rendered before this call.
            termRenderer.setNamespaces(mNamespaces);

            if (!mSQSContext.getDataset().isEmpty()) {
                builder.append(", ");
                renderDataset(mSQSContext.getDataset(), builder);
            }

            builder.append(") {")
                   .append(System.lineSeparator());

            final ExplainRenderer renderer = new ExplainRenderer();

            // Default namespaces are removed, so the plan renderer is given only prefixes beyond
            // Namespaces.DEFAULT.
            Set<Namespace> standard = Namespaces.DEFAULT.stream().collect(Collectors.toSet());

            renderer.setNamespaces(ImmutableNamespaces.of(Streams.stream(mNamespaces).filter(ns -> !standard.contains(ns)).collect(Collectors.toSet())));
            builder.append(renderer.render(mStoredPlan));

            return builder.append('}')
                          .toString();
        }

        /**
         * Appends " offset=N, limit=M" from whichever values are present and nothing when neither
         * is. The parts are gathered into a set, so their order in the text is not fixed; e.g.
         * offset 10 and limit 5 may print as "limit=5, offset=10".
         */
        private void renderOffsetLimit(final SQSContext context, final StringBuilder builder) {
            final Set<String> options = Stream.concat(context.getOffset()
                                                             .map(x -> "offset=" + x)
                                                             .map(Stream::of)
                                                             .orElseGet(Stream::empty),
                                                      context.getLimit()
                                                             .map(x -> "limit=" + x)
                                                             .map(Stream::of)
                                                             .orElseGet(Stream::empty))
                                              .collect(Collectors.toSet());
            if (!options.isEmpty()) {
                builder.append(" ")
                       .append(Joiner.on(", ").join(options));
            }
        }

        /**
         * Writes default graphs after "from " and named graphs after "from named ", separating the
         * two with "; " when both exist. For example, default g1,g2 and named g3 give "from g1,g2;
         * from named g3". An empty dataset writes nothing.
         */
        private void renderDataset(final QueryDataset dataset, final StringBuilder builder) {
            if (!dataset.getDefaultGraphs().isEmpty()) {
                renderGraphs("from ", dataset.getDefaultGraphs(), builder);
                if (!dataset.getNamedGraphs().isEmpty()) {
                    renderGraphs("; from named ", dataset.getNamedGraphs(), builder);
                }
            } else if (!dataset.getNamedGraphs().isEmpty()) {
                renderGraphs("from named ", dataset.getNamedGraphs(), builder);
            }
        }

        private void renderGraphs(String prefix, final Set<Resource> graphs, final StringBuilder builder) {
            builder.append(prefix)
                   .append(Joiner.on(',').join(graphs));
        }

        /**
         * Estimates result size in three steps. A call with inputs is correlated and reports
         * UNKNOWN. Otherwise, a verified cardinality hint in the options wins and is stored on the
         * stored plan's root. Failing both, a cardinality already on the root is reused. If none
         * is known yet, constants are bound into a copy, scope costs are computed on it, and the
         * result is written back to the stored root for later calls.
         */
        @Override
        public Cardinality estimateCardinality(ConnectableConnection conn, Options options) {
            if (!mSQSContext.getInputVariables().isEmpty()) { // not estimable, since correlated
                return Cardinality.UNKNOWN;
            } else {
                if (options != null) {
                    // check the annotation:
                    Cardinality card = options.get(HandleCardinalityHints.CARDINALITY_HINT);

                    if (card.isVerified()) {
                        mStoredPlan.getNode()
                                   .setCardinality(options.get(HandleCardinalityHints.CARDINALITY_HINT));

                        return mStoredPlan.getNode()
                                          .getCardinality();
                    }
                }
            }
            // check the database:
            if (!mStoredPlan.getNode().getCardinality().isKnown()) {
                final ExecutionContext execCxt = ExecutionContext.create(conn, mStoredPlan);
                Plan plan = bindVariables(mStoredPlan);
                // The cardinality is read from the bound copy's root after costing rather than
                // from what costOf returns, and is then copied onto the stored root.
                getCostsForScopes(execCxt).costOf(plan.getNode());
                // store the cost on the node so that it can be used in optimization of other plans:
                mStoredPlan.getNode().setCardinality(plan.getNode().getCardinality());
                return plan.getNode().getCardinality();
            } else {
                return mStoredPlan.getNode().getCardinality();
            }
        }

        /**
         * Puts the call's constants into the stored plan; each constant is keyed by a stored-query
         * variable name. When the call is correlated on that name, the constant goes to a
         * substituting replacer; otherwise it goes to a replacer built with join(), so the two
         * kinds get different replacement semantics. Substitution runs first, then the join
         * replacer. With no constants, the same plan object is returned.
         */
        private Plan bindVariables(Plan storedPlan) {
            final PlanVarInfo queryVarInfo = storedPlan.getVarInfo();
            final Map<String, Constant> bindings = mSQSContext.getConstantBindings();
            if (!bindings.isEmpty()) {
                PlanNodeVarReplacer joinReplacer = null;
                PlanNodeVarReplacer replacer = null;
                for (Map.Entry<String, Constant> bnd : bindings.entrySet()) {
                    final QueryTerm constant = bnd.getValue();
                    // Stored variable ids come from the stored plan's own variable info, not from
                    // the main query's.
                    final int storedVarName = queryVarInfo.getVarId(bnd.getKey());
                    if (isCorrelatedOn(bnd.getKey())) {
                        // Each replacer is created only when it first receives an entry, so a kind
                        // with no entries stays null and replace skips it.
                        replacer = replacer == null ? PlanNodeVarReplacer.create().allScopes(true).substitute() : replacer;
                        replacer.var(storedVarName, constant);
                    } else {
                        joinReplacer = joinReplacer == null ? PlanNodeVarReplacer.create().allScopes(true).join() : joinReplacer;
                        joinReplacer.var(storedVarName, constant);
                    }
                }
                // Dataset and variable info are carried over unchanged; only the node tree is
                // rewritten.
                return Plan.create(replace(storedPlan.getNode(), replacer, joinReplacer), storedPlan.getQueryDataset(), queryVarInfo);
            } else {
                return storedPlan;
            }
        }

        /**
         * For a correlated call, the estimate joins the outer node with the bound stored plan and
         * asks OptimizerUtil for the cardinality, using scope-aware costs. Calls without inputs
         * use the inherited estimate.
         */
        @Override
        public Cardinality estimateJoinCardinality(ConnectableConnection conn, Options options, PlanNode joined) {
            if (!mSQSContext.getInputVariables().isEmpty()) {
                Plan storedPlan = bindVariables(mStoredPlan);
                Plan plan = Plan.create(PlanNodes.join(joined, storedPlan.getNode()), storedPlan.getQueryDataset());
                return OptimizerUtil.estimateCardinality(Arrays.asList(joined, storedPlan.getNode()),
                                                         getCostsForScopes(ExecutionContext.create(conn, plan)));
            }
            return super.estimateJoinCardinality(conn, options, joined);
        }

        /**
         * Costs estimate scopes and resolve variables through the stored plan's variable info,
         * since the stored nodes use stored-query ids.
         */
        private Costs getCostsForScopes(final ExecutionContext cxt) {
            return Costs.newCosts(cxt).estimateScopes().info(mStoredPlan.getVarInfo()).build();
        }

        /**
         * Every output variable is reported as assured, the same set as getAllVars.
         */
        @Override
        public ImmutableSet<Integer> getAssuredVars() {
            return getAllVars();
        }

        /**
         * The call's variables in main query ids, as chosen by SQSContext.
         */
        @Override
        public ImmutableSet<Integer> getAllVars() {
            return mSQSContext.getVariables();
        }

        /**
         * Takes a stored-query variable name. It returns true when the name has no main query
         * counterpart, which storedQueryVarToMain signals with a negative result, or when its main
         * variable is an input. For example, a stored ?x mapped to the main input ?id gives true,
         * while one mapped to a plain output gives false.
         */
        private boolean isCorrelatedOn(final String storedVar) {
            int mainVar = mSQSContext.storedQueryVarToMain(storedVar);
            if (mainVar < 0) return true; // bound to constant
            return mSQSContext.getInputVariables().contains(mainVar);
        }

        /**
         * Runs the stored plan for a call. It first registers the query name with the context to
         * detect cycles, then assigns ids, binds constants and applies any slice from the call. It
         * then hands off to the SELECT or PATH evaluator. The finally block removes the name once
         * the iterator is built, whether or not building succeeded.
         */
        @Override
        public SolutionIterator<?> evaluate(final ExecutionContext execCxt, final Operator arg, final PlanVarInfo varInfo)
                throws OperatorException {

            // enterQuery returns false when this name is already being evaluated; the message
            // lists the chain, e.g. evaluating a inside b inside a gives "a -> b -> a".
            if (!execCxt.enterQuery(mQueryName)) {
                throw new OperatorException("Circular stored query evaluation detected: " +
                                            Joiner.on(" -> ")
                                                  .join(Iterables.concat(execCxt.getQueryNames(),
                                                                         Collections.singleton(mQueryName))));
            }

            // Ids are assigned again using this execution's mappings before binding, so plan
            // constants and incoming values share one dictionary.
            Plan plan = bindVariables(AssignConstantIds.assign(mStoredPlan, execCxt.getMappings()));
            final PlanVarInfo queryVarInfo = plan.getVarInfo();

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Stored query's {} unoptimized plan:{}{}",
                             mQueryName,
                             System.lineSeparator(),
                             new ExplainRenderer().render(plan));
            }

            // Maps a main query variable id to a stored plan variable id through its stored-query
            // name; evaluateSelect treats a negative result as having no stored counterpart.
            final IntUnaryOperator mainToStored = var -> queryVarInfo.getVarId(mSQSContext.mainQueryVarToStoredQueryVar(var));

            // The call's offset and limit take priority over the stored query's. A missing value
            // is taken from a slice at the root of the stored plan, and that slice is replaced
            // rather than nested. For example, a root slice with offset 20 and limit 100 plus a
            // call limit of 10 becomes one slice with offset 20 and limit 10. Values still absent
            // default to 0 for offset and -1 for limit.
            if (mSQSContext.isSlice()) {
                PlanNode root = plan.getNode();

                Optional<Long> offset = mSQSContext.getOffset();
                Optional<Long> limit = mSQSContext.getLimit();

                PlanNode sliceArg = root;
                if (root instanceof SlicePlanNode) {
                    sliceArg = ((SlicePlanNode) root).getArg();
                    if (!limit.isPresent()) {
                        limit = Optional.of(((SlicePlanNode) root).getLimit());
                    }
                    if (!offset.isPresent()) {
                        offset = Optional.of(((SlicePlanNode) root).getOffset());
                    }
                }
                root = PlanNodes.slice(sliceArg,
                                       offset.orElse(0L),
                                       limit.orElse(-1L));
                plan = Plan.create(root, plan.getQueryDataset(), plan.getVarInfo());
            }

            try {
                switch (mType) {
                    case SELECT:
                        return evaluateSelect(plan, arg, execCxt, mainToStored);
                    default :
                        return evaluatePaths(plan, arg, execCxt, mainToStored);
                }
            } finally {
                execCxt.leaveQuery(mQueryName);
            }
        }

        private PlanNode replace(final PlanNode root, final PlanNodeVarReplacer replacer1, final PlanNodeVarReplacer replacer2) {
            PlanNode result = root;
            if (replacer1 != null) {
                result = replacer1.replace(root);
            }
            if (replacer2 != null) {
                result = replacer2.replace(result);
            }
            return result;
        }

        /**
         * Evaluates a SELECT stored plan as a nested loop. For each outer solution, the input
         * values are written into joinSolution under stored ids, and matching rows are read from a
         * solution table built once over the plan. With no outer operator, a single solution
         * holding the constant-bound main variables is used, and there are no join keys. Results
         * are copied into one reused solution under main query ids.
         */
        private SolutionIterator<?> evaluateSelect(final Plan selectPlan,
                                                   final Operator arg,
                                                   final ExecutionContext execCxt,
                                                   final IntUnaryOperator mainToStored) {
            final PlanNode root = selectPlan.getNode();
            final Solution joinSolution = getJoinSolution(selectPlan, execCxt, mainToStored);

            Operator joinArg;

            final int[] joinKeysMain;  // list of variables to copy from the arg to the query vars
            final int[] joinKeysStored; // list of variables to use as bound variables for query
            if (arg != null) {
                joinArg = arg;
                int i = 0;
                // Both key arrays follow the iteration order of the input set, so position i in
                // each refers to the same variable.
                joinKeysMain = new int[mSQSContext.getInputVariables().size()];
                joinKeysStored = new int[mSQSContext.getInputVariables().size()];
                for (final int input : mSQSContext.getInputVariables()) {
                    joinKeysMain[i] = input;
                    joinKeysStored[i] = mainToStored.applyAsInt(input);
                    i++;
                }
            } else {
                joinArg = new SingletonOp(execCxt, getConstantInputSolution(execCxt));
                joinKeysMain = joinKeysStored = new int[0];
            }

            final Solution returnedSolution = getTargetSolution(execCxt, joinArg);

            // Reasoning is applied only when the context has a reasoning schema and no enclosing
            // hint turns it off for this service call.
            final boolean isReasoningOff = execCxt.get(ConnectionContext.REASONING_SCHEMA) == null || isReasoningOff(execCxt.getPlan().getNode(), this);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Reasoning status: {} for Stored Query:\n{}",
                             !isReasoningOff,
                             new PlanRenderer().render(PlanNodes.serviceOf(this)));
            }

            // Built once over the stored plan with the stored join keys, then queried once per
            // outer solution through compatibleWith.
            final VariableReplacementSolutionTable queryTable = new VariableReplacementSolutionTable(root,
                                                                                                     selectPlan.getVarInfo(),
                                                                                                     selectPlan.getQueryDataset(),
                                                                                                     execCxt,
                                                                                                     joinKeysStored)
                                                                       .replaceJoinKeysBySubstitution()
                                                                       .applyRewritings(true)
                                                                       .setReasoning(!isReasoningOff)
                                                                       // avoid possible interference of gc during
                                                                       // operator executions which could remove
                                                                       // or deallocate mapping id's created in one execution of the iterator
                                                                       .preventMemManagementControl();

            // Keeps the current table cursor, the current outer solution and a reused variable
            // cursor. Each call returns the same returnedSolution object, overwritten in place, so
            // a consumer must use or copy a row before asking for the next one.
            return SolutionIterator.of(new CloseableIterator.AbstractCloseableIterator<Solution>() {

                private CloseableIterator<Solution> mCurrent = SolutionIterator.empty();

                private final Solution.VariableCursor mVarCursor = new Solution.VariableCursor();

                private Solution mArgCurrent;

                @Override
                public void close() throws RuntimeException {
                    // Closes both the running cursor and the table; the table is owned by this
                    // iterator alone.
                    AutoCloser.close(mCurrent, queryTable);
                }

                @Override
                protected Solution computeNext() {
                    // Loops until a row is produced or the outer input runs out, so outer
                    // solutions that match nothing are skipped.
                    while (true) {
                        if (mCurrent.hasNext()) {
                            Solution next = mCurrent.next();
                            // Only variables unbound in the outer solution (value 0) are filled
                            // from the stored row, so outer bindings take priority. A variable
                            // with no stored counterpart gets a cleared cursor written, without
                            // reading from the stored row.
                            mSQSContext.getVariables()
                                       .forEach(var -> {
                                           if (mArgCurrent.get(var) == 0) {
                                               int storedVar = mainToStored.applyAsInt(var);
                                               mVarCursor.clear();
                                               if (storedVar >= 0) {
                                                   mVarCursor.name = storedVar;
                                                   next.readVariable(mVarCursor);
                                               }
                                               mVarCursor.name = var;
                                               returnedSolution.writeVariable(mVarCursor);
                                           }
                                       });
                            // Multiplicity comes from the stored row, so duplicate counts from the
                            // stored query carry through.
                            returnedSolution.setMultiplicity(next.getMultiplicity());
                            return returnedSolution;
                        } else {
                            // The finished cursor is closed before the next outer solution is
                            // fetched.
                            mCurrent.close();
                            if (!joinArg.hasNext()) {
                                return endOfData();
                            }
                            mArgCurrent = joinArg.next();
                            // The outer solution's values are copied first, so every returned row
                            // carries the outer bindings plus the stored outputs.
                            Solutions.copy(returnedSolution, mArgCurrent);
                            for (int i = 0; i < joinKeysMain.length; i++) {
                                // Only the join key slots change per outer solution; the constant
                                // slots filled in getJoinSolution stay as set.
                                joinSolution.set(joinKeysStored[i], mArgCurrent.get(joinKeysMain[i]));
                            }
                            mCurrent = queryTable.compatibleWith(joinSolution);
                        }
                    }
                }
            });
        }

        /**
         * Makes the single solution returned for every row. It is sized for the call's variables
         * plus the outer operator's, using the factory that matches generatesValues.
         */
        private Solution getTargetSolution(final ExecutionContext execCxt, final Operator arg) {
            final SolutionFactory<?> factory = execCxt.getSolutionFactory(generatesValues())
                                                      .variables(Sets.union(mSQSContext.getVariables(), arg.getVars()));
            return factory.newSolution();
        }

        /**
         * Builds a solution in stored-query ids. Its keys are the constant-bound stored variables
         * and the stored counterparts of unbound inputs, and the constants are filled in from
         * their index. The input slots are left for the caller to fill per outer solution.
         */
        private Solution getJoinSolution(final Plan subquery, final ExecutionContext execCxt, final IntUnaryOperator mainToStored) {
            final PlanVarInfo subqueryVarInfo = subquery.getVarInfo();

            // bindings from vars to constants
            final Set<Integer> lookupKeys = Streams.concat(mSQSContext.getConstantBindings().keySet()
                                                                      .stream()
                                                                      .map(subqueryVarInfo::getVarId),
                                                           // bindings from the input to the subquery vars, only of the unbound inputs
                                                           mSQSContext.getUnboundInputVariables()
                                                                      .stream()
                                                                      .map(mainToStored::applyAsInt))
                                                   .collect(Collectors.toSet());

            final Solution solution = execCxt.getSolutionFactory().variables(lookupKeys).newSolution();
            mSQSContext.getConstantBindings()
                       .forEach((var, constant) -> solution.set(subqueryVarInfo.getVarId(var), constant.getIndex()));
            return solution;
        }

        /**
         * Builds the single outer solution used when no operator is given. For each constant
         * binding whose stored variable has a main counterpart, the main variable holds the
         * constant's index. For example, a stored ?c bound to a constant and mapped to main ?x
         * gives a solution with only ?x set. A constant-bound stored variable with no main
         * counterpart is skipped.
         */
        private Solution getConstantInputSolution(final ExecutionContext execCxt) {
            final Set<Integer> mainVarsBoundToConstants = mSQSContext.getConstantBindings()
                                                                     .keySet()
                                                                     .stream()
                                                                     .map(mSQSContext::storedQueryVarToMain)
                                                                     .filter(v -> v >=0)
                                                                     .collect(Collectors.toSet());

            final Solution solution = execCxt.getSolutionFactory().variables(mainVarsBoundToConstants).newSolution();

            mSQSContext.getConstantBindings()
                       .forEach((var, constant) -> {
                           int mainVar = mSQSContext.storedQueryVarToMain(var);
                           if (mainVar >= 0) {
                               solution.set(mSQSContext.storedQueryVarToMain(var), constant.getIndex());
                           }
                       });
            return solution;
        }

        /**
         * Evaluates a PATH stored plan by planning and running it afresh for each outer solution.
         * Each bound input is substituted into the plan as a lazily resolved constant; unbound
         * inputs (value 0) stay as variables. The child plan is then optimized and executed, and
         * its rows are mapped back to main query ids. One target solution is reused for every
         * returned row, as in the SELECT case.
         */
        private SolutionIterator<?> evaluatePaths(final Plan plan,
                                                  final Operator arg,
                                                  final ExecutionContext execCxt,
                                                  final IntUnaryOperator mainToStored) {

            final MappingDictionary mappings = execCxt.getMappings();
            final PlanNodeVarReplacer replacer = PlanNodeVarReplacer.create().allScopes(true).substitute();
            final Solution lookupSolution = getJoinSolution(plan, execCxt, mainToStored);
            final Operator joinArg = arg == null ? new SingletonOp(execCxt, getConstantInputSolution(execCxt)) : arg;
            final Solution targetSolution = getTargetSolution(execCxt, joinArg);

            // need to avoid registering exposed variables in the memory tracker, since
            // this leak a mapping id
            final ExecutionContext singleTrackerCxt = SingleTrackerExecutionContext.create(execCxt);

            return SolutionIterator.of(new CloseableIterator.AbstractCloseableIterator<Solution>() {

                private SolutionIterator<?> mCurrent = SolutionIterator.empty();
                // Input ids in main query numbering, fixed once in the set's iteration order.
                private final int[] mInputs = mSQSContext.getInputVariables().stream().mapToInt(Integer::intValue).toArray();

                @Override
                public void close() {
                    mCurrent.close();
                }

                @Override
                protected Solution computeNext() {
                    // Keeps fetching outer solutions until one yields at least one path, so outer
                    // solutions with no paths are skipped.
                    while (!mCurrent.hasNext()) {
                        mCurrent.close();
                        if (!joinArg.hasNext()) {
                            return endOfData();
                        }
                        Solution argNext = joinArg.next();
                        Solutions.copy(targetSolution, argNext);
                        // One replacer serves every outer solution, so it is reset before the new
                        // inputs are added.
                        replacer.reset();
                        for (int var : mInputs) {
                            long value = argNext.get(var);
                            int storedName = mainToStored.applyAsInt(var);
                            if (value != 0) { // insert bound values where appropriate
                                replacer.var(storedName, new LazyValueConstant(value, mappings));
                            }
                            // set lookup solution
                            lookupSolution.set(storedName, value);
                        }
                        // Replacement starts from the original plan node each time, not from the
                        // previous iteration's result.
                        Plan newPlan = Plan.create(replacer.replace(plan.getNode()), plan.getQueryDataset(), plan.getVarInfo());
                        mCurrent = mapResults(newPlan,
                                              singleTrackerCxt.optimizeAndExecuteChild(newPlan),
                                              execCxt,
                                              mainToStored,
                                              targetSolution,
                                              argNext);
                    }
                    return mCurrent.next();
                }
            });
        }

        /**
         * Wraps the child rows so each one is copied into the target solution under main ids, but
         * only for variables the outer solution left unbound (value 0). First, a path
         * serialization context for the plan's path node is registered with the mapping
         * dictionary. A plan without a path node fails with MalformedQuery showing the rendered
         * plan.
         */
        private SolutionIterator<?> mapResults(final Plan plan,
                                               final SolutionIterator<?> results,
                                               final ExecutionContext execCxt,
                                               final IntUnaryOperator mainToStored,
                                               final Solution targetSolution,
                                               final Solution argSolution) {
            final PathPlanNode pathNode = (PathPlanNode) PlanNodes.find(plan.getNode(), n -> n.getType() == PlanNodeType.Path)
                                                   .orElseThrow(() -> new MalformedQuery("Invalid path query: " + new ExplainRenderer().render(plan)));

            final QueryMappingDictionary mappings = execCxt.getMappings();

            mappings.registerPathSerializationContext(createPathSerializationContext(pathNode, execCxt));

            final Solution.VariableCursor cursor = new Solution.VariableCursor();

            return SolutionIterator.map(results, solution -> {
                for (int resultVar : mSQSContext.getVariables()) {
                    int storedVar = mainToStored.applyAsInt(resultVar);
                    // if the value is not bound in the arg solution
                    if (argSolution.get(resultVar) == 0) {
                        cursor.clear();
                        cursor.name = storedVar; // lookup in the solution
                        solution.readVariable(cursor);
                        cursor.name = resultVar; // write into the output solution
                        targetSolution.writeVariable(cursor);
                    }
                }
                return targetSolution;
            });
        }

        /**
         * Walks the main plan, tracking the reasoning toggle set by enclosing hint nodes, starting
         * from ON, and restores the previous toggle on leaving each hint's subtree. On reaching
         * the service node whose query is this very object (identity, not equality), it records
         * whether reasoning is OFF there and cancels the walk. If that node is never found, the
         * answer is false.
         */
        private boolean isReasoningOff(final PlanNode theNode, final SQServiceQuery theServiceQuery) {
            MutableBoolean result = new MutableBoolean(false);
            theNode.accept(new CancellablePlanNodeVisitor() {
                /**
                 * The current reasoning setting.
                 */
                Toggle mReasoning = Toggle.ON;

                @Override
                public void visit(final HintNode theNode) {
                    Toggle aPrevious = mReasoning;
                    // The current toggle is passed as the default, so a hint that does not set
                    // reasoning inherits the outer value.
                    mReasoning = Hints.getHintValue(theNode, CoreHints.REASONING, mReasoning);
                    try {
                        super.visit(theNode);
                    }
                    finally {
                        mReasoning = aPrevious;
                    }
                }

                @Override
                public void visit(final ServicePlanNode theNode) {
                    if (theNode.getQuery() == theServiceQuery) {
                        result.setValue(mReasoning == Toggle.OFF);
                        cancel();
                    }
                    super.visit(theNode);
                }
            });
            return result.getValue();
        }

        /**
         * Same body rewrite as the outer service's replaceQueryTerms; the assertion requires the
         * node to wrap this query.
         */
        @Override
        public PlanNode replaceBodyTerms(final PlanNodeVarReplacer replacer, final ServicePlanNode node) {
            assert this == node.getQuery();
            return StoredQueryService.replaceBodyTerms(replacer, node);
        }

        /**
         * For a reversed path node the start and end variables swap, so the first argument is the
         * end variable; e.g. a reversed node with start ?a and end ?b passes ?b then ?a. The
         * solution factory covers all variables of the path expression.
         */
        private PathSerializationContext createPathSerializationContext(final PathPlanNode pathNode, final ExecutionContext execCxt) {
            boolean reversed = pathNode.isReversed();
            return new PathSerializationContext(
                    reversed ? pathNode.getPathEnd().getVariable() : pathNode.getPathStart().getVariable(),
                    reversed ? pathNode.getPathStart().getVariable() : pathNode.getPathEnd().getVariable(),
                    execCxt.getSolutionFactory().variables(pathNode.getPath().getAllVars())
            );
        }

        /**
         * Copies carry the same stored plan, the same namespaces and the main variable names, so
         * build neither reloads nor reparses the stored query.
         */
        @Override
        public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
            return new SQServiceQueryBuilder(new PlanWithNamespaces(mStoredPlan, mNamespaces), mSQSContext.getMainVarNames())
                    .serviceTerm(serviceTerm())
                    .body(body());
        }

        /**
         * PATH results report LazyValues.Always and SELECT results LazyValues.Yes; this value also
         * picks the solution factory in getTargetSolution.
         */
        @Override
        public LazyValues generatesValues() {
            return mType == SPARQLUtil.QueryType.PATH ? LazyValues.Always : LazyValues.Yes;
        }
    }

    /**
     * Rebuilds an SQServiceQuery from a stored plan and a call body. Body edits go through the
     * inherited builder, while assignIDs also assigns ids to constants in the stored plan.
     */
    private static final class SQServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {
        private PlanWithNamespaces mStoredPlan;

        SQServiceQueryBuilder(final PlanWithNamespaces storedPlan, final IntFunction<String> varNames) {
            mVarNames = varNames;
            mStoredPlan = storedPlan;
        }

        /**
         * Validation is not supported: performValidation must be false, or an
         * IllegalArgumentException is thrown. The result is a canonicalized builder wrapping this
         * one, with the body's constants mapped.
         */
        @Override
        public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder replaceConstants(final MappingDictionary dictionary,
                                                   final UnaryOperator<Constant> mapping,
                                                   final boolean performValidation) {
            Preconditions.checkArgument(!performValidation);
            return new PlanNodeBodyServiceQuery.CanonicalizedPlanNodeBodyServiceQueryBuilder(this)
                    .body(replaceBodyConstants(dictionary, mapping, false));
        }

        /**
         * Assigns ids in the body through the parent and in the stored plan here, replacing the
         * held plan, so both draw on the same dictionary.
         */
        @Override
        public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder assignIDs(final MappingDictionary mappings) {
            super.assignIDs(mappings);
            mStoredPlan = new PlanWithNamespaces(AssignConstantIds.assign(mStoredPlan.mPlan, mappings),
                                                 mStoredPlan.mNamespaces);
            return this;
        }

        /**
         * Creates a new query from the service term's value, which must be an IRI or the cast
         * fails; the constructor rebuilds the context and validates again.
         */
        @Override
        public PlanNodeBodyServiceQuery build() {
            return new SQServiceQuery((IRI) mServiceTerm.getValue().value(), mStoredPlan, mBody, mVarNames);
        }
    }

    /**
     * Pairs a parsed stored plan with the namespaces it was parsed against, so explain can still
     * render prefixes after the plan passes between builders.
     */
    private static final class PlanWithNamespaces {

        private final Plan mPlan;

        private final Iterable<Namespace> mNamespaces;

        PlanWithNamespaces(Plan thePlan, Iterable<Namespace> theNamespaces) {
            mPlan = thePlan;
            mNamespaces = theNamespaces;
        }
    }
}
