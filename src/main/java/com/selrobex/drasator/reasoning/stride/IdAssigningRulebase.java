/*
 * Assigns dictionary IDs to the constants of every rule's head and body and wraps in IDBConstant
 * each constant whose ID is treated as an IDB predicate; isEDB then judges a term by that wrapper
 * alone. Rules are stored under the head predicate's index after assignment, and later nodes can
 * be rewritten with an assigner that checks the stored rule heads.
 */
package com.selrobex.drasator.reasoning.stride;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.AssignConstantIds;

import java.util.Collections;
import java.util.function.LongPredicate;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A Rulebase that adds ids to Rules based on an underlying MappingDictionary.
 */
public class IdAssigningRulebase extends DefaultRulebase {

    protected final MappingDictionary dict;

    private final IDAssigner idAssigner;

    public IdAssigningRulebase(final Iterable<Rule> rules, final Options options) {
        // The superclass gets no rules because ID assignment needs the dictionary, which is only
        // read after super returns.
        super(Collections.emptyList(), options);

        dict = Preconditions.checkNotNull(options.get(RulebaseOptions.DICTIONARY), "Dictionary is required");
        // This assigner tests against the stored rule heads, so nodes passed to the public
        // assignIds are wrapped according to the final rule set.
        idAssigner = new IDAssigner(dict, idbs::containsKey);
        boolean introduceIdbPreds = options.is(RulebaseOptions.INTRODUCE_IDBS);
        addRules(rules, introduceIdbPreds);
    }

    /**
     * With INTRODUCE_IDBS, a first pass collects every head predicate ID, adding to the dictionary
     * any predicate whose index is -3 or lower, so body constants matching any head are wrapped
     * regardless of rule order. Without it the set stays empty and no constant in these rules is
     * wrapped.
     */
    private void addRules(Iterable<Rule> rules, boolean introduceIdbPreds) {
        LongSet idbPreds = new LongHashSet();
        if (introduceIdbPreds) {
            for (Rule rule : rules) {
                QueryTerm pred = Rules.predicateOf(rule.getHead());
                long predID = pred.getIndex() <= -3L ? dict.add(pred.getValue().value()) : pred.getIndex();
                idbPreds.add(predID);
            }
        }
        IDAssigner idAssigner = new IDAssigner(dict, idbPreds::contains);
        for (Rule rule : rules) {
            Rule newRule = assignIds(rule, idAssigner);
            QueryTerm pred = Rules.predicateOf(newRule.getHead());
            idbs.put(pred.getIndex(), newRule);
        }
    }

    private Rule assignIds(Rule rule, IDAssigner idAssigner) {
        ScanNode head = (ScanNode) TransformingPlanNodeVisitor.transform(rule.getHead(), idAssigner);
        PlanNode body = TransformingPlanNodeVisitor.transform(rule.getBody(), idAssigner);
        return Rule.create(head, body);
    }

    public <T extends PlanNode> T assignIds(T node) {
        return (T) TransformingPlanNodeVisitor.transform(node, idAssigner);
    }

    /**
     * Any term not wrapped as IDBConstant, variables included, counts as EDB.
     */
    @Override
    public boolean isEDB(QueryTerm pred) {
        return !(pred instanceof IDBConstant);
    }

    private static class IDAssigner extends AssignConstantIds {

        private final LongPredicate isIDB;

        protected IDAssigner(MappingDictionary dict, LongPredicate theIdbPreds) {
            super(dict);
            isIDB = theIdbPreds;
        }

        /**
         * Assigns an ID to a constant QueryTerm, wrapping it as an {@link IDBConstant} if its ID is an IDB predicate.
         *
         * @param term to assign an ID, may be null
         * @return The QueryTerm with the assigned ID; non-constant terms are returned unchanged, null yields null.
         */
        @Override
        protected QueryTerm assignID(final QueryTerm term) {
            if (term == null) {
                return null;
            }

            QueryTerm retVal = term;
            if (retVal.isConstant()) {
                retVal = super.assignID(retVal);
                // The IDB test uses the index assigned by the superclass, not the term's original
                // index.
                if (isIDB.test(retVal.getIndex())) {
                    retVal = new IDBConstant((Constant) retVal);
                }
            }
            return retVal;
        }
    }
}
