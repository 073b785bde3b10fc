/*
 * Rewrites a set of triple-pattern scans into a union of relational queries by folding the scans
 * one at a time over a UnionRelQuery. findCandidatesOrdered looks up the mapping candidates for
 * each scan's predicate and sorts the pairs with ScanOrdering. mapScans2 then walks that list and
 * stops with the empty union as soon as a scan has no candidates. For each scan, mapScans binds
 * every candidate to the scan and expands the running union. The largest union size seen is kept
 * across calls for tests.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.index.ScanComparator;
import com.selrobex.drasator.virtual.vega.mapping.MappedPredicateIndex;
import com.selrobex.drasator.virtual.vega.mapping.MappingCandidate;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

public class ScanMapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(ScanMapper.class);

    private final RelBuilderContext mRelBldCtx;

    private final MappedPredicateIndex mMappedPredicateIndex;

    /**
     * Never reset, so it holds the maximum over every mapScans call made on this instance.
     */
    private int mMaxCqUnionSize = 0;

    public ScanMapper(RelBuilderContext theRelBldCtx, MappedPredicateIndex theMappedPredicateIndex) {
        mRelBldCtx = theRelBldCtx;
        mMappedPredicateIndex = theMappedPredicateIndex;
    }

    public UnionRelQuery mapScans(Iterable<ScanNode> scans) {
        // The singleton union is the starting value, so an empty scan list returns it unchanged.
        return mapScans2(scans,
            UnionRelQuery.singleton(mRelBldCtx),
            UnionRelQuery.empty(mRelBldCtx),
            (urq,pair) -> {
                ScanNode scan = pair.first;
                Collection<MappingCandidate> cands = pair.second;

                // A candidate whose bindQuery returns empty is dropped here rather than failing
                // the whole scan.
                UnionRelQuery exp = urq.expand2(cands
                    .stream()
                    .map(mp -> mp.bindQuery(mRelBldCtx, scan.getSubject(), scan.getPredicate(), scan.getObject()))
                    .filter(Optional::isPresent)
                    .map(Optional::get));

                mMaxCqUnionSize = Math.max(exp.size(), mMaxCqUnionSize);

                LOGGER.trace("UCQ size {} after {}", exp.size(), scan);

                return exp;
            });
    }

    private <T> T mapScans2(Iterable<ScanNode> scans,
                      T identity,
                      T empty,
                      BiFunction<T,Pair<ScanNode,Collection<MappingCandidate>>, T> accumulator) {

        List<Pair<ScanNode, Collection<MappingCandidate>>> matched = findCandidatesOrdered(scans);

        T ucq = identity;

        for (Pair<ScanNode, Collection<MappingCandidate>> pair : matched) {
            // One scan without candidates ends the fold with the caller's empty value, and the
            // scans after it are never passed to the accumulator.
            if (pair.second.isEmpty()) {
                return empty;
            }

            ucq = accumulator.apply(ucq, pair);

        }

        return ucq;
    }


    public List<Pair<ScanNode, Collection<MappingCandidate>>> findCandidatesOrdered(Iterable<ScanNode> scans) {

        // Pair each scan with its mapping candidates and sort them
        return Streams.stream(scans)
            .map(scan -> Pair.create(scan, mMappedPredicateIndex.findCandidates(scan.getPredicate())))
            .sorted(ScanOrdering.INSTANCE)
            .collect(Collectors.toList());
    }


    /**
     * Orders scans: scans with a variable predicate come first, the rest are sorted by the number
     * of mapping candidates, ties are broken by the scan comparator.
     */
    private static class ScanOrdering implements Comparator<Pair<ScanNode, Collection<MappingCandidate>>> {
        /**
         * Holds no state, so one shared instance serves every sort.
         */
        static final ScanOrdering INSTANCE = new ScanOrdering();

        @Override
        public int compare(Pair<ScanNode, Collection<MappingCandidate>> o1,
                           Pair<ScanNode, Collection<MappingCandidate>> o2) {

            boolean o1IsVarPred = o1.first.getPredicate().isVariable();
            boolean o2IsVarPred = o2.first.getPredicate().isVariable();

            if (o1IsVarPred && !o2IsVarPred) {
                return -1;

            } else if (!o1IsVarPred && o2IsVarPred) {
                return 1;

            } else {
                // Within each group, fewer candidates sort first: sizes 0, 4 and 2 come out as 0,
                // 2, 4, so a scan with no candidates is reached before the larger ones of its
                // group.
                int c = Integer.compare(o1.second.size(), o2.second.size());

                if (c == 0) {
                    c = ScanComparator.instance().compare(o1.first, o2.first);
                }

                return c;
            }
        }
    }

    @VisibleForTesting
    protected int getMaxCqUnionSize() {
        return mMaxCqUnionSize;
    }
}
