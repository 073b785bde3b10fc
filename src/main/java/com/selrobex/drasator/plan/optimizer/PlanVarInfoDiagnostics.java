/*
 * Checks that the variable indices used by a plan's scan nodes fit within the variable count a
 * PlanVarInfo reports. A private visitor collects the integer names of variable subject, predicate
 * and object terms into a sorted set, which is printed to standard error before the check. An
 * IllegalStateException follows when the largest index is not below the expected count.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import shadow.com.google.common.google.common.collect.Lists;

public class PlanVarInfoDiagnostics extends BasePlanNodeVisitor {

    public static void checkNumOfVariables(final PlanNode theNode, final PlanVarInfo theInfo) {
        ThisVisitor aVisitor = new ThisVisitor();
        theNode.accept(aVisitor);
        printActualVarInfo(aVisitor.getFoundVarNames(), theInfo);
        // Printing happens first, so diagnostics appear even when the check fails; for example,
        // expected count 3 with found {0, 1, 3} throws because 3 >= 3, and an empty set never
        // throws.
        if (!aVisitor.getFoundVarNames().isEmpty() && aVisitor.getFoundVarNames().last() >= theInfo.getNumVariables()) {
            throw new IllegalStateException("There are problems with variable naming");
        }
    }

    public static void printActualVarInfo(SortedSet<Integer> theVarNames, final PlanVarInfo theInfo) {
        System.err.println("Actual number of variables: " + theVarNames.size());
        System.err.println("Expected number of variables: " + theInfo.getNumVariables());
        if (!theVarNames.isEmpty()) {
            System.err.println("Max variable index: " + theVarNames.last());
        }

        List<Integer> aMissingVars = Lists.newArrayList();
        // Gaps are indices strictly between consecutive names, starting from 0: {0, 2, 5} gives
        // [1, 3, 4], and {2} gives [1], so index 0 is never reported missing.
        int aPrevName = 0;
        for (int aVarName : theVarNames) {
            for (int i = aPrevName + 1; i < aVarName; i++) {
                aMissingVars.add(i);
            }
            aPrevName = aVarName;
        }
        System.err.println("Missing variable names: " + aMissingVars);
    }

    private static class ThisVisitor extends BasePlanNodeVisitor {
        /**
         * A tree set keeps names sorted and free of duplicates, so last() is the largest index
         * found.
         */
        private TreeSet<Integer> mVarNames = new TreeSet<>();

        private SortedSet<Integer> getFoundVarNames() {
            return mVarNames;
        }

        @Override
        public void visit(final ScanNode theNode) {
            super.visit(theNode);
            checkSize(theNode.getSubject());
            checkSize(theNode.getPredicate());
            checkSize(theNode.getObject());
        }

        @Override
        public void visit(final BindPlanNode theNode) {
            super.visit(theNode);

        }

        private void checkSize(QueryTerm theVar) {
            // Only variable terms are recorded; constant terms are ignored.
            if (theVar.isVariable()) {
                mVarNames.add(theVar.getName());
            }
        }
    }
}
