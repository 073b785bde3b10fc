package com.selrobex.drasator.triggers;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.IteratorAsQueryResult;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.eval.QueryEngine;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.service.SPARQLService;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.query.OnQueryEnd;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.security.ShiroUtils;
import com.drasator.stark.Value;
import com.drasator.stark.query.QueryResult;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * Plans trigger queries and computes a consistent hash of their results.
 */
@Singleton
public class TriggerExecutor {

    private final Kernel mKernel;
    private final ServiceRegistry mServiceRegistry;

    @Inject
    public TriggerExecutor(Kernel theKernel, ServiceRegistry theServiceRegistry) {
        mKernel = theKernel;
        mServiceRegistry = theServiceRegistry;
    }

    /**
     * Compute an appropriate hash for Solution s given vars and mappings
     * dictionary.
     *
     * The hash is an XOR over each var combined with its value.
     *
     * @param vars The variables of the solution whose values will be hashed
     * @param dict Used to retrieve the values associated to the var IDs
     * @param s The Solution carrying the bindings that will be hashed
     *
     * @return The hash value for Solution s
     */
    @VisibleForTesting
    public static long hashSolution(int[] vars, MappingDictionary dict, Solution s) {
        long hash = 0L;
        for (int var : vars) {
            long valueId = s.get(var);
            if (valueId > 0L) {
                hash ^= 31L * var ^ valueId;
            } else if (valueId != 0L) {
                Value v = dict.getValue(valueId);
                hash ^= 31L * var ^ v.hashCode();
            }
        }
        return hash;
    }

    /**
     * Runs as a superuser so that planning does not depend on the caller's permissions. Returns
     * false if any default or named graph is virtual, or if the plan calls a SPARQL SERVICE. The
     * stored trigger limit is applied, as it is when the trigger runs.
     */
    public boolean isLocalOnlyQuery(StoredQuery sq) {
        return ShiroUtils.executeAs(ShiroUtils.createSuperUser(mKernel.getSecurityManager()),
                                              () -> {
                                                  try (DatabaseConnection conn = mKernel.getConnection(sq.getDatabase(), Options.empty())) {
                                                      QueryEngine engine = createEngine(conn);
                                                      ReadQuery<SelectQueryResult> query = conn.select(sq.getQuery(), "http://api.drasator.com/")
                                                                                               .limit(sq.getTriggerLimit());
                                                      Plan plan = engine.planFor(query);
                                                      QueryDataset dataset = plan.getQueryDataset();
                                                      if (dataset.getDefaultGraphs().stream().anyMatch(Contexts::isVirtualOrVirtualWildcard)) {
                                                          return false; // virtual graphs are not local
                                                      }
                                                      if (dataset.getNamedGraphs().stream().anyMatch(Contexts::isVirtualOrVirtualWildcard)) {
                                                          return false; // virtual graphs are not local
                                                      }
                                                      return !containsFederatedService(plan);
                                                  }
                                              }
        );
    }

    /**
     * super.visit runs first so nested nodes are walked too. Only SPARQL service queries count;
     * other service kinds do not make the query non-local.
     */
    static boolean containsFederatedService(Plan plan) {
        AtomicBoolean found = new AtomicBoolean();
        plan.getNode().accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(ServicePlanNode theNode) {
                super.visit(theNode);
                if (theNode.getQuery() instanceof SPARQLService.SparqlServiceQuery) {
                    found.set(true);
                }
            }
        });
        return found.get();
    }

    /**
     * The engine uses the connection's own graph filter, aliases and properties, so plans match
     * what the connection would see.
     */
    QueryEngine createEngine(DatabaseConnection conn) {
        Options connOptions = conn.getConnectionProperties();
        GraphFilter aGraphFilter = connOptions.get(Plans.GRAPH_FILTER);
        return new QueryEngine(conn,
                               mKernel.getMemoryContext(),
                               mServiceRegistry,
                               aGraphFilter,
                               GraphMapper.forAliases(conn.graphAliases()),
                               connOptions);
    }

    /**
     * Compute a consistent hash for query and reasoning schema pair.
     *
     * A consistent hash for a trigger query will be defined as an hash function H(s) = s_1 ^ s_2 ^ s_3
     * ... ^ s_n, where s_k, 1 <= k <= n, is the hash value for the kth solution returned by the query expression.
     *
     * @param database The database name that the query will be executed and the hash will be computed for.
     * @param queryString The query that we are interested to compute the hash value for.
     * @param schema The reasoning schema which will be considered when evaluating the query.
     * @param limit The limit that the user opted for.
     * @param timeoutSecs Timeout for the executed query.
     * @param tu TimeUnits for the timeoutSecs.
     *
     * @return A hash value for the query and reasoning schema pair.
     */
    long computeQueryHash(String database, String queryString, String schema, int limit, int timeoutSecs, TimeUnit tu) {
        // With a null schema the connection opens with empty options and no reasoning schema.
        Options opts = Options.empty();
        if (schema != null) {
            opts = Options.of(ConnectionContext.REASONING_SCHEMA, schema);
        }
        try (DatabaseConnection conn = mKernel.getConnection(database, opts)) {
            ReadQuery<SelectQueryResult> query = conn.select(queryString, "tag:drasator:api:")
                                                     .limit(limit)
                                                     .timeout(tu.toMillis(timeoutSecs));
            QueryEngine engine = createEngine(conn);
            Plan plan = engine.planFor(query);

            long nextHash = 0;
            // The custom iterator keeps the operator's variable ids and mapping dictionary, so
            // solutions can be hashed from raw ids.
            try (OpBasedIterator it = engine.executePlan(() -> plan, query.getMonitor(), OnQueryEnd.noop(),
                                                         (exPlan, onEnd, onSuccess, onFailure) -> new OpBasedIterator(exPlan.execute(),
                                                                                                                      onEnd::handle,
                                                                                                                      onSuccess,
                                                                                                                      onFailure))) {
                while (it.hasNext()) {
                    // Thread.interrupted clears the flag. The iterator and connection are still
                    // closed by try-with-resources when this throws.
                    if (Thread.interrupted()) {
                        throw new CancellationException("Interrupted while computing the query hash");
                    }

                    // XOR is commutative, so the order in which solutions arrive does not change
                    // the hash.
                    nextHash ^= hashSolution(it.mVars, it.mMappingDictionary, it.next());
                }
            }
            return nextHash;
        }
    }

    /**
     * Captures the operator's variables and mapping dictionary at construction so that
     * hashSolution can read them for every solution.
     */
    private static final class OpBasedIterator extends IteratorAsQueryResult<Solution> implements QueryResult<Solution> {
        private final int[] mVars;
        private final MappingDictionary mMappingDictionary;

        public OpBasedIterator(Operator theIter, Runnable theOnClose, Runnable theOnSuccess, Function<Exception, RuntimeException> theOnError) {
            super(theIter, theOnClose, theOnSuccess, theOnError);
            Set<Integer> vars = theIter.getVars();
            // The order of the variables follows the set's iteration order. This is harmless
            // because the hash is an XOR.
            mVars = vars.stream().mapToInt(Integer::intValue).toArray();
            mMappingDictionary = theIter.getExecutionContext().getMappings();
        }
    }
}
