package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyFunctions;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.util.ScanCollector;
import com.drasator.stark.IRI;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Utilities for transforming the values in the scans relevant to the service call into a nested map representation of the parameters. Each
 * parameter may have one or more corresponding values, and each value may have further nested parameters.
 */
public class ServiceParameterUtils {

    /**
     * See {@link #build(List)}
     */
    public static Map<QueryTerm, ServiceParameters> build(PlanNode thePlanNode) {
        return build(ScanCollector.collect(thePlanNode));
    }

    /**
     * Constructs the map of parameters from the set of scans acting on the service call. Each parameter consists of a predicate <tt>IRI</tt>
     * and a set of values; these values may be other <tt>IRI</tt>s with nested parameters or literals.
     */
    public static Map<QueryTerm, ServiceParameters> build(List<ScanNode> theScans) {
        // Grab all the nodes which are lists
        Map<Boolean, List<ScanNode>> aScans = theScans.stream().collect(Collectors.partitioningBy(PlanNodes.isList()));

        // Grab all the subjects, we must form nested map in place of these
        Set<QueryTerm> aNodes = aScans.get(false).stream().map(ScanNode::getSubject).collect(Collectors.toSet());

        // Non-list scans become parameters. List scans are only used to expand an object that
        // heads a list into its members. Every non-list subject becomes a key in the result, so
        // any object equal to one of them turns into a nested group.
        return scansToServiceParams(aScans.get(false), aScans.get(true), aNodes);
    }

    /**
     * Returns one entry per subject. A nested subject appears both as its own key and under its
     * parent's predicate, and both places hold the same ServiceParameters instance.
     */
    private static Map<QueryTerm, ServiceParameters> scansToServiceParams(List<ScanNode> theScans,
                                                                          List<ScanNode> theLists,
                                                                          Set<QueryTerm> theNodes) {
        Map<QueryTerm, ServiceParameters> aAllParams = Maps.newHashMap();

        for (ScanNode aScan : theScans) {
            // Param
            Preconditions.checkArgument(aScan.getPredicate().isConstant(), "Variable predicates not supported");
            // Only a constant predicate reaches this cast.
            IRI aPredicate = (IRI) aScan.getPredicate().getValue().value();

            QueryTerm aObject = aScan.getObject();

            // the object will be a subject `object-subject-object(-more)` from nested service params
            ServiceParameters aParams = aAllParams.computeIfAbsent(aScan.getSubject(), k -> new ServiceParameters());

            if (theNodes.contains(aObject)) {
                // computeIfAbsent ensures the parent and the subject's own key share one instance,
                // whichever scan comes first. Values added later for the nested subject show up
                // under the parent too.
                ServiceParameters aSubParams = aAllParams.computeIfAbsent(aObject, k -> new ServiceParameters());
                // Nested groups are stored with put, so a second nested object under the same
                // predicate replaces the first.
                aParams.add(aPredicate, aSubParams);
            }
            else {
                List<QueryTerm> aList = PropertyFunctions.getFromScans(theLists, aObject);
                // An empty result means the object heads no list, so it is added as a single term.
                if (aList.size() > 0) {
                    aList.forEach(aTerm -> aParams.add(aPredicate, aTerm));
                }
                else {
                    aParams.add(aPredicate, aObject);
                }
            }
        }
        return aAllParams;
    }

}
