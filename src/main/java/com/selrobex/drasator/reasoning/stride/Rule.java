package com.selrobex.drasator.reasoning.stride;

import com.selrobex.drasator.plan.BindingPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A rule with a single triple pattern head and a plan node body.
 */
public class Rule {


    private final ScanNode head;

    private final PlanNode body;

    private final boolean isAggregation;

    /**
     * Null until the first getUnsafeVars call, which caches the result.
     */
    private Set<Integer> unsafeVars = null;

    private Rule(ScanNode head, PlanNode body) {
        this.head = head;
        // The body is stored collapsed, but aggregation detection uses the body as passed in.
        this.body = ScopeCollapse.collapse(body);
        this.isAggregation = PlanNodes.any(body, n -> n.getType() == PlanNodeType.Group);

        // The checks come after the fields are assigned, so the message's toString can render the
        // rule.
        Preconditions.checkArgument(body.getType() != PlanNodeType.Singleton, "Rule body cannot be empty: %s", this);
        Preconditions.checkArgument(head.getPredicate().isConstant(), "Rule head predicate cannot be a variable: %s", this);
        // With rdf:type the head object must be a constant.
        Preconditions.checkArgument(!head.getPredicate().getValue().value().equals(RDF.TYPE) || head.getObject().isConstant()
                , "Rule head object cannot be a variable if predicate is rdf:type: %s", this);

    }

    /**
     * Returns this rule's head
     *
     * @return this rule's head
     */
    public ScanNode getHead() {
        return head;
    }

    /**
     * Returns this rule's body as a {@link PlanNode}.
     *
     * @return this rule's body as a {@link PlanNode}.
     */
    public PlanNode getBody() {
        return body;
    }

    /**
     * Returns whether this rule includes aggregation (i.e. grouping).
     *
     * @return true if this rule includes aggregation
     */
    public boolean isAggregation() {
        return isAggregation;
    }

    /**
     * Returns whether the rule has no unsafe variables.
     *
     * @return true if this rule is safe.
     */
    public boolean isSafe() {
        return getUnsafeVars().isEmpty();
    }

    /**
     * Returns the set of head variables that are not bound or aggregated in the body.
     */
    public Set<Integer> getUnsafeVars() {
        if (unsafeVars == null) {
            Set<Integer> headVars = Sets.newHashSet(head.getAllVars());

            // remove all vars that are bound (or aggregated) in the body
            PlanNodes.forEach(body, n -> {
                if (n instanceof GroupPlanNode) {
                    // Aggregated variables count as bound by the body.
                    headVars.removeAll(((GroupPlanNode) n).getAggregates().keySet());
                }
                else {
                    if (n instanceof BindingPlanNode) {
                        headVars.removeAll(((BindingPlanNode) n).getBoundVars());
                    }
                }
            });

            // Stored as an unmodifiable copy, so callers cannot change the cached set.
            unsafeVars = Set.copyOf(headVars);
        }

        return unsafeVars;
    }

    /**
     * Returns true if the <code>other</code> parameter is non-null, a Rule, and the rule has the same head and body.
     */
    @Override
    public boolean equals(Object other) {
        if (other != null && other instanceof Rule) {
            Rule that = (Rule) other;
            // Compares the collapsed bodies, so rules whose bodies collapse to the same node are
            // equal.
            return getHead().equals(that.getHead()) && getBody().equals(that.getBody());
        }
        return false;
    }

    /**
     * Returns a hashCode for this rule.
     */
    @Override
    public int hashCode() {
        return Objects.hash(head, body);
    }

    @Override
    public String toString() {
        return RuleRenderer.render(this);
    }


    // Static constructors...
    public static Rule create(ScanNode head, PlanNode... body) {
        // Several body patterns are joined into one scope.
        return new Rule(head, Rules.scope(body));
    }

    public static Rule create(ScanNode head, PlanNode body) {
        return new Rule(head, body);
    }

    public static List<Rule> create(Collection<ScanNode> head, PlanNode body) {
        // Produces one rule per head, all sharing the same body.
        return head.stream().map(n -> create(n, body)).collect(Collectors.toList());
    }

}
