package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.rdbms.LeftJoinTranslator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Implementation of {@link VirtualTranslator} that joins {@link ConjunctiveQuery conjunctive queries} locally where possible
 * and unions the translations of the mapped scans.
 * <p>
 * The generated queries are wrapped in virtual service queries.
 */
public class LocalJoinUnionVirtualTranslator extends VirtualTranslator {

    protected final RelBuilderContext mRelBldCtx;

    protected final MappedPredicateIndex mMappedPredicateIndex;

    protected final VirtualGraphMetadata mMetadata;

    protected final RelExecutor mRelExecutor;

    protected final ValueGeneratorFactory mValueGeneratorFactory;

    protected final boolean mSilent;

    public LocalJoinUnionVirtualTranslator(RelBuilderContext relBldCtx, MappedPredicateIndex mappedPredicateIndex, VirtualGraphMetadata metadata,
                                           RelExecutor relExecutor, ValueGeneratorFactory theValueGeneratorFactory, boolean silent) {
        mRelBldCtx = relBldCtx;
        mMappedPredicateIndex = mappedPredicateIndex;
        mMetadata = metadata;
        mRelExecutor = relExecutor;
        mValueGeneratorFactory = theValueGeneratorFactory;
        mSilent = silent;
    }

    /**
     * Wraps a rel query in a service node over a VirtualServiceQuery; mSilent is passed through as
     * the node's silent setting.
     */
    protected PlanNode toVirtualServiceQuery(RelQuery q) {
        return PlanNodes.service().silent(mSilent).query(new VirtualServiceQuery(mRelBldCtx, null, q, mMetadata,
                                                                                 mRelExecutor, mValueGeneratorFactory, true)).build();
    }

    @Override
    public final PlanNode toPlanNode(RelQuery q) {
        // Only ConjunctiveQuery and SimpleRelQuery are accepted; a CQ may be split into several
        // local queries, while a simple query is wrapped as it is.
        if (q instanceof ConjunctiveQuery) {
            return cqToPlanNode((ConjunctiveQuery) q);
        } else if (q instanceof SimpleRelQuery) {
            return toVirtualServiceQuery(q);
        } else {
            throw new IllegalArgumentException("RelQuery type not expected: " + q.getClass());
        }
    }

    @Override
    public TranslationResult join(Collection<RelQuery> args) {
        // CQ Fast Path: separate queries by whether they are a conjunctive query (CQ).
        // If they're all CQs, then we attempt to join them inside of our RelBuilder context.
        // If successful, this gives us a CQ, which we can use to compute the final produced PlanNode.
        final Map<Boolean, List<RelQuery>> rqsByRelQuery = args.stream().collect(Collectors.partitioningBy(rq -> rq instanceof ConjunctiveQuery));
        final List<RelQuery> cqs = rqsByRelQuery.get(true);
        final List<RelQuery> rqs = rqsByRelQuery.get(false);
        // The fast path applies only when there is at least one argument and every argument is a
        // CQ; a mixed list goes straight to the general join.
        if (!cqs.isEmpty() && rqs.isEmpty()) {
            // The reduce has no identity, but get() cannot fail because cqs is non-empty here.
            RelQuery joined = cqs.stream().reduce(mRelBldCtx::join).get();
            if (joined.isEmpty()) {
                return TranslationResult.EMPTY;
            }
            if (joined instanceof ConjunctiveQuery) {
                ConjunctiveQuery cq = (ConjunctiveQuery) joined;

                cq = CqOptimizer.optimize(mRelBldCtx, cq);
                // Only a CQ that optimizes down to a single input is returned directly;
                // multi-input CQs use the general join.
                if (cq.getInputs().size() == 1) {
                    // building the rel node may throw; in that case fall back to the general join
                    try {
                        // Building the rel node eagerly surfaces a failure here, so the fallback
                        // joins the original args rather than the optimized CQ.
                        cq.getRelNode();
                        return asTranslationResult(cq);
                    } catch (RuntimeException ignore) {
                    }
                }
            }
        }
        return super.join(args);
    }

    @Override
    public TranslationResult translate(Iterable<ScanNode> theScans) {
        final ScanMapper scanMapper = new ScanMapper(mRelBldCtx, mMappedPredicateIndex);
        // Each candidate is mapped on its own, giving one union of CQs per candidate, in the order
        // findCandidatesOrdered returns.
        final List<UnionRelQuery> urqs = scanMapper.findCandidatesOrdered(theScans).stream().map(Pair::first) // { {candidate} }
            .map(Collections::singleton) // { [{candidate}] }
            .map(scanMapper::mapScans) // { union([CQ]) }
            .collect(Collectors.toList());

        // { union([TR]) } -> [[TR]]
        final List<TranslationResult> trsToUnion = urqs.stream()
            .map(this::expandUrqsToListsOfTrs)
            .reduce(this::joinDisjunctions)
            .orElseGet(Collections::emptyList);

        // The reduce above takes the Cartesian product across candidates, e.g. unions of 2 and 3
        // arguments give up to 6 results. With no candidates, or when every pairing joins to
        // empty, the list is empty.
        if (trsToUnion.size() == 0) {
            return TranslationResult.EMPTY;

        } else if (trsToUnion.size() == 1) {
            // A lone CQ result goes back through cqToTranslationResult so that a multi-input CQ is
            // optimized or split into a local scope.
            final TranslationResult tr = trsToUnion.get(0);

            return tr.getRelQuery()
                .filter(ConjunctiveQuery.class::isInstance)
                .map(ConjunctiveQuery.class::cast)
                .map(this::cqToTranslationResult)
                .orElseGet(() -> TranslationResult.of(tr.toPlanNode()));

        } else {
            // Two or more results become a left-deep union of their plan nodes; the orElse is not
            // reached because the list has at least two entries.
            return trsToUnion.stream()
                .map(TranslationResult::toPlanNode)
                .reduce(PlanNodes::union)
                .map(TranslationResult::of)
                .orElse(TranslationResult.EMPTY);
        }
    }

    /**
     * Expands a union into a list of translation results.
     *
     * @param unionRelQuery The union rel query to expand
     * @return The expanded list of translation results
     */
    private List<TranslationResult> expandUrqsToListsOfTrs(UnionRelQuery unionRelQuery) {
        // Nested unions are flattened one level only; deeper arguments are kept as they are.
        return unionRelQuery.getArgs().stream()
            .flatMap(q -> q instanceof UnionRelQuery
                    ? ((UnionRelQuery) q).getArgs().stream()
                    : Stream.of(q))
            .map(rq -> TranslationResult.of(rq, this::toPlanNode))
            .collect(Collectors.toList());
    }

    /**
     * Takes the Cartesian product of two disjunctions.
     * <p>
     * That is, every element in the left is joined with every element in the right; empty joins are dropped.
     *
     * @param l A list of translation results representing a disjunction
     * @param r A list of translation results representing a disjunction
     * @return The translated disjunction
     */
    private List<TranslationResult> joinDisjunctions(List<TranslationResult> l, List<TranslationResult> r) {
        // The result has at most l.size() * r.size() entries. Once a product is empty, every later
        // product is empty too, so translate returns EMPTY.
        List<TranslationResult> result = new ArrayList<>();
        for (TranslationResult ltr : l) {
            for (TranslationResult rtr : r) {
                TranslationResult join = join(ltr, rtr);
                if (!join.isEmpty()) {
                    result.add(join);
                }
            }
        }
        return result;
    }

    /**
     * Joins two translation results.
     *
     * @param l The left translation result
     * @param r The right translation result
     * @return The joined translation result
     */
    private TranslationResult join(TranslationResult l, TranslationResult r) {
        // attempt to join any local queries in the translations first
        Optional<RelQuery> lrq = l.getRelQuery().filter(ConjunctiveQuery.class::isInstance);
        Optional<RelQuery> rrq = r.getRelQuery().filter(ConjunctiveQuery.class::isInstance);
        // Only two CQs are joined as rel queries; an empty join result becomes EMPTY, and that
        // pairing is then dropped by joinDisjunctions.
        if (lrq.isPresent() && rrq.isPresent()) {
            return lrq.get()
                .join(rrq.get())
                .map(rq -> TranslationResult.of(rq, this::toPlanNode))
                .orElse(TranslationResult.EMPTY);

        } else {
            // otherwise join the plan nodes of both translations in a scope
            return TranslationResult.of(PlanNodes.scopeOf(l.toPlanNode(), r.toPlanNode()));
        }
    }

    @Override
    public TranslationResult translate(JoinPlanNode leftJoin, RelQuery left, RelQuery right) {
        // Self-join elimination is tried first; when it yields nothing, the general left-join
        // translation is used.
        return new LeftJoinTranslator(mRelBldCtx)
                                                  .attemptSelfJoinElimination(leftJoin, left, right)
                                                  .map(this::asTranslationResult)
                                                  .orElseGet(() -> super.translate(leftJoin, left, right));
    }

    /**
     * Converts the given {@link ConjunctiveQuery} into an equivalent {@link PlanNode}.
     *
     */
    private PlanNode cqToPlanNode(ConjunctiveQuery q) {
        // When the translation still carries a rel query, it is wrapped as a virtual service
        // query; otherwise its already-built plan node is returned.
        TranslationResult tr = cqToTranslationResult(q);
        return tr.getRelQuery().map(this::toVirtualServiceQuery).orElseGet(tr::toPlanNode);
    }

    private TranslationResult cqToTranslationResult(ConjunctiveQuery cq) {
        if (cq.isEmpty()) {
            return TranslationResult.EMPTY;
        }
        // A single-input CQ needs neither optimization nor splitting.
        if (cq.getInputs().size() == 1) {
            return asTranslationResult(cq);
        }
        // Optimization can show the CQ is empty or merge its inputs down to one, and both cases
        // skip the local scope.
        ConjunctiveQuery optimizedCq = CqOptimizer.optimize(mRelBldCtx, cq);
        if (optimizedCq.isEmpty()) {
            return TranslationResult.EMPTY;
        }

        if (optimizedCq.getInputs().size() == 1) {
            return asTranslationResult(optimizedCq);
        }

        CqToLocalScope joiner = new CqToLocalScope(mRelBldCtx, getAddNotNullFiltersVirtually(), cq);
        List<RelQuery> queries = joiner.getQueries();
        if (queries.isEmpty()) {
            return TranslationResult.EMPTY;
        } else if (queries.size() == 1) {
            return asTranslationResult(queries.get(0));
        } else {
            PlanNode node = PlanNodes.nodeOrScopeUnwrapped(PlanNodes.scopeOf(queries.stream()
                                                                                    .map(this::toPlanNode)
                                                                                    .collect(Collectors.toList())));
            // Join variables made up during the split are projected away so the node exposes only
            // variables that do not come from the conversion.
            if (!joiner.getGeneratedJoinVariables().isEmpty()) {
                // remove extra variables introduced during conversion to LocalScope
                node = PlanNodes.projection(Projection.project(Sets.difference(node.getAllVars(), joiner.getGeneratedJoinVariables())))
                                .arg(node)
                                .build();
            }
            return TranslationResult.of(node);
        }
    }

    /**
     * Converts the given {@link ConjunctiveQuery} into a {@link RelQuery} which may be {@link SimpleRelQuery}.
     * <p>
     * The conversion must yield at most one query; otherwise an {@link IllegalStateException} is thrown.
     *
     */
    public static RelQuery cqToSimpleRelQuery(RelBuilderContext relBldCtx, ConjunctiveQuery cq, boolean addNotNullFiltersVirtually) {
        // An empty CQ, or one that converts to no queries, yields the context's empty query rather
        // than null.
        if (cq.isEmpty()) {
            return relBldCtx.empty();
        }
        CqToLocalScope joiner = new CqToLocalScope(relBldCtx, addNotNullFiltersVirtually, cq);
        List<RelQuery> queries = joiner.getQueries();
        if (queries.isEmpty()) {
            return relBldCtx.empty();
        } else if (queries.size() == 1) {
            return queries.get(0);
        } else {
            // A CQ that needs more than one local query cannot be expressed as one RelQuery.
            throw new IllegalStateException("ConjunctiveQuery must have at most one input");
        }
    }

    /**
     * Subclasses override this to change how not-null filters are added during conversion to a
     * local scope.
     */
    protected boolean getAddNotNullFiltersVirtually() {
        return true;
    }

    @Override
    protected boolean equals(VirtualTranslator o) {
        // Equality requires the exact same runtime class and equal metadata; the other fields are
        // not compared.
        if (!getClass().equals(o.getClass())) {
            return false;
        }
        return mMetadata.equals((((LocalJoinUnionVirtualTranslator) o)).mMetadata);
    }
}
