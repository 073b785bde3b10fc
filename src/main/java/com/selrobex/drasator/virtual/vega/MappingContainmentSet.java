package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.IRI;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * A set of {@link MappingContainment} instances, one per triples map, which is capable of reducing a BGP by removing scans that are
 * implied under one of the mappings.
 */
public class MappingContainmentSet {

    private final Set<MappingContainmentWithMappedPredicates> mMappingContainments;

    /**
     * Instances are collected by identity, since MappingContainmentWithMappedPredicates does not
     * override equals, so every triples map contributes one.
     */
    public MappingContainmentSet(Collection<TriplesMap> triplesMaps) {
        this.mMappingContainments = triplesMaps.stream()
                                               .map(MappingContainmentWithMappedPredicates::new)
                                               .collect(Collectors.toSet());
    }

    /**
     * Eliminates predicate-object scans that are implied under at least one of the mappings being considered.
     * <p>
     * The input is grouped by subject and each group is reduced under every mapping; a scan is kept only if no mapping removes it.
     *
     * @param input The input set of scan nodes.
     * @return The reduced set of scan nodes.
     */
    public Set<ScanNode> reduceBgp(Collection<ScanNode> input) {
        // Containment only holds between scans on the same subject, so the input is reduced one
        // subject group at a time.
        Map<QueryTerm, Set<ScanNode>> scansBySubject = new HashMap<>();
        input.forEach(sc -> {
            Set<ScanNode> sharedSubjectScans = scansBySubject.getOrDefault(sc.getSubject(), new HashSet<>());
            sharedSubjectScans.add(sc);
            scansBySubject.put(sc.getSubject(), sharedSubjectScans);
        });
        // Starting from a copy of the group, the intersection drops a scan as soon as any mapping
        // removes it. With no mappings, the group is kept whole.
        return scansBySubject.values()
                             .stream()
                             .flatMap(bgp -> mMappingContainments.stream()
                                                                 .map(mc -> reduceUnder(bgp, mc))
                                                                 .reduce(Sets.newHashSet(bgp), Sets::<ScanNode> intersection) // keep scans no mapping removes
                                                                 .stream())
                             .collect(Collectors.toSet());
    }

    /**
     * For a provided SHARED-SUBJECT bgp and a {@link MappingContainmentWithMappedPredicates}, removes triples that are implied under
     * that mapping.
     *
     * @param sharedSubjectBgp The shared subject BGP to reduce.
     * @param mc The mapping containment with mapped predicates to use.
     * @return The reduced BGP.
     */
    private Set<ScanNode> reduceUnder(Set<ScanNode> sharedSubjectBgp, MappingContainmentWithMappedPredicates mc) {
        // A null mMappedPredicates on another mapping means it may map any predicate, so it always
        // blocks the reduction. The IRI cast relies on non-variable predicates being IRIs.
        Set<ScanNode> reduced = mc.mMappingContainment.reduceSharedSubjectBgp(sharedSubjectBgp);
        // the reduction is used only if it changed something and no remaining predicate is variable or mapped by any other
        // triples map
        if (!reduced.equals(sharedSubjectBgp)
            && reduced.stream()
                      .map(ScanNode::getPredicate)
                      .noneMatch(qt -> qt.isVariable()
                                       || mMappingContainments.stream()
                                                              .filter(otherMapping -> otherMapping != mc)
                                                              .anyMatch(other -> other.mMappedPredicates == null
                                                                                 || other.mMappedPredicates
                                                                                         .contains((IRI) qt.getValue()
                                                                                                           .value())))) {
            return reduced;
        } else {
            return sharedSubjectBgp;
        }
    }

    /**
     * Pairs a containment with the constant predicates this triples map can produce with
     * non-constant objects.
     */
    static class MappingContainmentWithMappedPredicates {

        final MappingContainment mMappingContainment;

        /**
         * All mapped predicates in this MappingContainment whose objects are not constant.
         * <p>
         * If null, then a non-constant predicate in the triples map was encountered.
         */
        @Nullable
        final Set<IRI> mMappedPredicates;

        public MappingContainmentWithMappedPredicates(TriplesMap triplesMap) {
            this.mMappingContainment = new MappingContainment(triplesMap);

            Set<IRI> mappedPredicates = new HashSet<>();
            boolean hasVariablePredicate = false;
            // The loop stops at the first non-constant predicate, since the collected set is then
            // discarded for null.
            for (Map.Entry<PrimitiveTermMap, PrimitiveTermMap> po : triplesMap.getPredicateObjectMaps().entries()) {
                PrimitiveTermMap predicateTm = po.getKey();
                if (predicateTm.getType() != TermMap.TermMapType.CONSTANT) {
                    hasVariablePredicate = true; // any predicate may be mapped
                    break;
                } else {
                    // predicates whose object is mapped to a constant are not recorded
                    if (po.getValue().getType() != TermMap.TermMapType.CONSTANT) {
                        // Constant predicates are assumed to be IRIs; any other constant would
                        // fail this cast.
                        mappedPredicates.add((IRI) ((ConstantTermMap) predicateTm).getConstant());
                    }
                }
            }

            this.mMappedPredicates = hasVariablePredicate ? null : mappedPredicates;
        }

        @Override
        public String toString() {
            return mMappingContainment.toString();
        }
    }
}
