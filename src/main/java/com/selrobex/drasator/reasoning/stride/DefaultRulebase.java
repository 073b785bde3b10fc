/*
 * Stores rules in a multimap keyed by the index of their head predicate, so rules sharing a head
 * are listed together in insertion order, and a predicate is IDB exactly when some rule has it as
 * head. The options are copied into an unmodifiable snapshot, the cancel check is read from the
 * passed options, and each instance gets its own random UUID.
 */
package com.selrobex.drasator.reasoning.stride;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.plan.QueryTerm;

import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

import shadow.com.google.common.google.common.collect.ListMultimap;
import shadow.com.google.common.google.common.collect.MultimapBuilder;

/**
 * Default implementation that backs rule storage with a mutable ListMultimap and a random UUID.
 */
public class DefaultRulebase implements Rulebase {
    private final UUID uuid = UUID.randomUUID();
    protected final ListMultimap<Long, Rule> idbs = MultimapBuilder.hashKeys().arrayListValues().build();

    protected final Options options;

    protected final CancelCheck cancelCheck;

    public DefaultRulebase(final Iterable<Rule> rules, final Options theOptions) {
        options = Options.unmodifiable(theOptions.copy());
        cancelCheck = theOptions.get(RulebaseOptions.CANCEL_CHECK);

        for (Rule rule : rules) {
            QueryTerm term = Rules.predicateOf(rule.getHead());
            // The -3 check runs only with assertions enabled; otherwise such a head is stored
            // under that key like any other.
            assert term.getIndex() != -3L;

            idbs.put(term.getIndex(), rule);
        }
    }

    @Override
    public UUID getUUID() {
        return uuid;
    }

    @Override
    public Iterator<Rule> iterator() {
        return idbs.values().iterator();
    }

    @Override
    public boolean isIDB(final QueryTerm pred) {
        return idbs.containsKey(pred.getIndex());
    }

    @Override
    public Collection<Rule> getRules(final QueryTerm pred) {
        return idbs.get(pred.getIndex());
    }

    /**
     * Counts rules, not distinct head predicates.
     */
    @Override
    public int size() {
        return idbs.size();
    }
}
