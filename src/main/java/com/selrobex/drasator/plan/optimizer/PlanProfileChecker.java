/*
 * Classifies a plan as simple, general or custom by walking it with a cancellable visitor that
 * starts from SIMPLE and overwrites the result when it meets a disqualifying node, then cancels
 * the walk. Node types outside SIMPLE_OPERATORS, scopes holding more than one node, orderings by
 * anything but plain variables, and scans whose subject is an embedded triple pattern give
 * GENERAL. Hints near the top of the plan that switch optimizers off give a custom profile
 * carrying the switched-off optimizer names. getPlanProfile additionally turns a simple result
 * into GENERAL when the connection has query rewritings.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.query.hints.Toggle;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableObject;

public class PlanProfileChecker {

    /**
     * Node types that do not by themselves make a plan general; defaultVisit sets GENERAL for a
     * node of any other type.
     */
    private static final EnumSet<PlanNodeType> SIMPLE_OPERATORS = EnumSet.of(
            PlanNodeType.Scan,
            PlanNodeType.Bind,
            PlanNodeType.Empty,
            PlanNodeType.Singleton,
            PlanNodeType.Hint,
            PlanNodeType.Order,
            PlanNodeType.Distinct,
            PlanNodeType.Group,
            PlanNodeType.Slice,
            PlanNodeType.Reduced,
            PlanNodeType.Projection,
            PlanNodeType.Describe,
            PlanNodeType.Validate,
            PlanNodeType.Add,
            PlanNodeType.Clear,
            PlanNodeType.Copy,
            PlanNodeType.Create,
            PlanNodeType.DeleteData,
            PlanNodeType.InsertData,
            PlanNodeType.Load,
            PlanNodeType.Modify,
            PlanNodeType.Move,
            PlanNodeType.Update);

    /**
     * Returns one of SIMPLE, CUSTOM, or GENERAL associated with the plan.
     *
     * @param theRoot the root of the plan
     */
    public static PlanProfile getProfile(final PlanNode theRoot) {
        // A mutable holder is used because the anonymous visitor cannot assign to a local variable
        // of the enclosing method.
        MutableObject<PlanProfile> profile = new MutableObject<>(PlanProfile.SIMPLE);

        theRoot.accept(new CancellablePlanNodeVisitor() {
            // Counts the scope nodes visited so far; it is only incremented, and hints are
            // examined while it is at most one.
            private int mLevel = 0;

            @Override
            protected void defaultVisit(final PlanNode theNode) {
                // Cancelling makes the first node with an unlisted type decide the profile.
                if (!SIMPLE_OPERATORS.contains(theNode.getType())) {
                    profile.setValue(PlanProfile.GENERAL);
                    cancel();
                }
                else {
                    super.defaultVisit(theNode);
                }
            }

            @Override
            public void visit(final HintNode theNode) {
                // optimizers disabled by hints near the top of the plan give a custom profile
                if (mLevel <= 1) {
                    // Keys are matched case-insensitively on the prefix, then trimmed, stripped of
                    // the prefix and lowercased; for example a hint "Optimizer.OrderBy.Limit" set
                    // to OFF yields "orderby.limit", the name the limit push-down optimizer
                    // reports.
                    Set<String> disabled = theNode.hints()
                                                  .entrySet()
                                                  .stream()
                                                  .filter(e -> e.getKey().toLowerCase().startsWith("optimizer."))
                                                  .filter(e -> e.getValue().value() == Toggle.OFF)
                                                  .map(e -> e.getKey().trim().substring("optimizer.".length()).toLowerCase())
                                                  .collect(Collectors.toSet());

                    // If no optimizer is switched off, the hint leaves the profile unchanged.
                    if (!disabled.isEmpty()) {
                        profile.setValue(PlanProfile.custom(disabled));
                        cancel();
                    }
                }
                super.visit(theNode);
            }

            @Override
            public void visit(final ScopeNode theNode) {
                mLevel += 1;
                if (theNode.getAllNodes().size() > 1) {
                    // <pessimization>We don't support multiple nodes inside of a scope</pessimization>
                    profile.setValue(PlanProfile.GENERAL);
                    cancel();
                }
                else {
                    super.visit(theNode);
                }
            }

            @Override
            public void visit(final OrderPlanNode theNode) {
                // An ordering key that is any expression other than a plain variable makes the
                // plan general.
                if (theNode.getOrder().stream().anyMatch(orderBy -> !Expressions.isVariable(orderBy.getExpression()))) {
                    profile.setValue(PlanProfile.GENERAL);
                    cancel();
                }
                else {
                    super.visit(theNode);
                }
            }

            @Override
            public void visit(final ScanNode theNode) {
                // A scan does not call the superclass visit, so any scan whose subject is not an
                // embedded triple pattern keeps the current profile.
                if (theNode.getSubject() instanceof EmbeddedTriplePattern) {
                    profile.setValue(PlanProfile.GENERAL);
                    cancel();
                }
            }
        });

        return profile.getValue();
    }

    public static PlanProfile getPlanProfile(final com.selrobex.drasator.plan.PlanNode theRoot,
                                             final ConnectableConnection theConnection) {
        PlanProfile aProfile = PlanProfileChecker.getProfile(theRoot);
        // Only a SIMPLE result is changed; custom and general profiles are returned as they are,
        // whatever the connection's rewritings.
        return aProfile == PlanProfile.SIMPLE
                   && !theConnection.getQueryRewritings().isEmpty()
            ? PlanProfile.GENERAL
            : aProfile;
    }
}
