package com.selrobex.drasator.plan;

import com.selrobex.common.base.Streams;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>Utilities for dealing with property functions during planning</p>
 *
 */
public final class PropertyFunctions {

    /**
     * Utility class
     */
    private PropertyFunctions() {

    }

    /**
     * Rewrites each scope whose scans match the property-function predicate. Subclasses decide how
     * the matched scans are rebuilt.
     */
    public abstract static class AbstractPropertyFunctionReplacer<T> extends TransformingPlanNodeVisitor {
        /**
         * Empty until something is stored. This visitor does not raise it itself.
         */
        protected Optional<PlanException> mException = Optional.empty();
        protected Predicate<ScanNode> mPropertyFunctionPredicate;

        public AbstractPropertyFunctionReplacer(Predicate<ScanNode> thePropertyFunctionPredicate) {
            mPropertyFunctionPredicate = thePropertyFunctionPredicate;
        }

        @Override
        protected PlanNode transform(ScopeNode theNode) {
            // Joins and scans are cleared and then added again. Joined children are visited first,
            // so nested scopes are rewritten before this scope's scans are handled.
            ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder();
            aBuilder.clearJoins();
            aBuilder.clearScans();
            for (final PlanNode aJoined : theNode.getJoined()) {
                aJoined.accept(this);
                aBuilder.join(getNode());
            }
            // No scan matches, so the original scans are kept unchanged and in their original
            // order.
            if (Streams.stream(theNode.getScans()).noneMatch(mPropertyFunctionPredicate)) {
                aBuilder.addScans(theNode.getScans());
                return aBuilder.build();
            }
            else {
                // Separate the list scans, the property function scans and the remaining scans.
                final Set<ScanNode> aArgListScans = Streams.stream(theNode.getScans()).filter(PlanNodes.isList()).collect(Collectors.toSet());
                // A scan that is both a list scan and a property-function scan lands in both sets.
                // The remaining list keeps only scans that are neither, in their original order.
                final Set<ScanNode> aPropFuncScans = Streams.stream(theNode.getScans()).filter(mPropertyFunctionPredicate).collect(Collectors.toSet());
                final List<ScanNode> aNonPropFuncScans = Streams.stream(theNode.getScans()).filter(mPropertyFunctionPredicate.negate().and(aNode -> !aArgListScans.contains(aNode))).collect(Collectors.toList());
                return buildFromMatchedPredicates(aPropFuncScans, aArgListScans, aNonPropFuncScans, aBuilder);
            }
        }

        protected abstract PlanNode buildFromMatchedPredicates(Set<ScanNode> thePropFuncScans,
                                                               Set<ScanNode> theArgListScans,
                                                               List<ScanNode> theNonPropFuncScans,
                                                               ScopeNode.ScopeNodeBuilder theBuilder);
    }

    /**
     * <p>Given a collection of {@link ScanNode}s, attempt to convert the given QueryTerm into a list of QueryTerms, modifying
     * theListScans to remove the Scans that make up the list.</p>
     *
     * @param theListScans the various nodes that will comprise the list. If the list is constructed successfully from the
     *                     given {@link QueryTerm}, the {@link ScanNode}s within this collection that make up the list will be removed.
     * @param theVariable the QueryTerm to travel from to generate the list.
     * @return a list of the QueryTerm instances that make up the list. If theVariable is a constant,
     *         this returns a singleton list of theVariable. If it is non constant, it is possible that no list can be
     *         generated, in such a case a singleton, using theVariable will be returned.
     */
    public static List<QueryTerm> getFromScans(Collection<ScanNode> theListScans, QueryTerm theVariable) throws PlanException {
        // Walks the rdf:first/rdf:rest chain starting at theVariable. For example, (?l first ?a),
        // (?l rest ?r), (?r first ?b), (?r rest nil) give [?a, ?b], and those four scans are
        // removed.
        final List<QueryTerm> aList = Lists.newArrayList();
        final List<ScanNode> aScansToRemove = Lists.newArrayList();
        if (theVariable.isConstant() || theListScans.isEmpty()) {
            aList.add(theVariable);
        }
        else {
            QueryTerm aHead = theVariable;
            // Working copy, so theListScans changes only after the whole chain has been walked
            // successfully.
            final Set<ScanNode> aListScans = Sets.newHashSet(theListScans);
            boolean foundNil = false;
            while (!foundNil && !aListScans.isEmpty())  {
                QueryTerm aFirst = null;
                QueryTerm aRest = null;
                for(ScanNode aNode : aListScans) {
                    if(aNode.getSubject().equals(aHead)) {
                        if(aNode.getPredicate().getValue().value().equals(RDF.FIRST)) {
                            aFirst = aNode.getObject();
                            aScansToRemove.add(aNode);
                        }
                        else if(aNode.getPredicate().getValue().value().equals(RDF.REST)) {
                            aRest = aNode.getObject();
                            aScansToRemove.add(aNode);
                        }
                    }
                    // Stops looking once both first and rest are found for the current head.
                    if (aFirst != null && aRest != null) {
                        break;
                    }
                }
                // If either link is missing at some head, the walk gives up and theListScans is
                // left untouched.
                if (aFirst == null || aRest == null) {
                    // The list could not be constructed - just return what was passed in
                    return Collections.singletonList(theVariable);
                }
                // Consumed scans are removed, so every step shrinks the set. A cyclic chain
                // therefore ends by running out of scans.
                aListScans.removeAll(aScansToRemove);
                aList.add(aFirst);
                aHead = aRest;
                foundNil = aRest.isConstant() && RDF.NIL.equals(aRest.getValue().value());
            }
            // The scans ran out before rdf:nil was reached.
            if (!foundNil) {
                throw new PlanException("Mismatched or non-terminated list in query plan");
            }
            // The list in 'aList' has been walked.  Only remove those scans from 'theListScans'.
            theListScans.removeAll(aScansToRemove);
        }
        return aList;
    }
}
