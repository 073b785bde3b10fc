/*
 * Prunes a query plan before it is sent to a remote endpoint, using sets of predicates and classes
 * known to exist there. A scan whose constant predicate is absent from the predicate set, or an
 * rdf:type scan whose constant class is absent from the class set, is replaced by an empty node.
 * Entity label service nodes are returned untouched; other nodes are walked by the base visitor.
 */
package com.selrobex.drasator.virtual.vega.sparql;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.service.EntityLabelService;
import com.drasator.stark.Resource;
import com.drasator.stark.vocabs.RDF;

import java.util.Set;

/**
 * Removes individual scans that are indicated to have no results from some remote location
 */
class RemoveUnsatisfiableScans extends TransformingPlanNodeVisitor {

    private final Set<Resource> mExistingPredicates;
    private final Set<Resource> mExistingClasses;

    RemoveUnsatisfiableScans(final Set<Resource> existingPredicates, final Set<Resource> existingClasses) {
        mExistingPredicates = existingPredicates;
        mExistingClasses = existingClasses;
    }

    @Override
    protected PlanNode transform(final ScanNode theNode) {
        // Membership is tested on the term's value, e.g. a scan ?s ex:p ?o with ex:p missing from
        // the set becomes empty.
        if (!theNode.getPredicate().isVariable() && !mExistingPredicates.contains(theNode.getPredicate().getValue().value())) {
            return PlanNodes.empty();
        }

        // For example, ?s rdf:type ex:C becomes empty when ex:C is not in the class set; a
        // variable object is never pruned here.
        if (theNode.getPredicate().isConstant() && theNode.getPredicate().getValue().value().equals(RDF.TYPE) &&
                theNode.getObject().isConstant() && !mExistingClasses.contains(theNode.getObject().getValue().value())) {
            return PlanNodes.empty();
        }

        return super.transform(theNode);
    }

    @Override
    protected PlanNode transform(final ServicePlanNode theNode) {
        if (EntityLabelService.IS_ENTITY_SERVICE.test(theNode)) {
            // Returned as is, so scans inside this service are never visited or removed.
            return theNode;
        }

        return super.transform(theNode);
    }
}
