/*
 * A concatenating mutable solution sequence backed by a LinkedHashMap, so entries iterate in
 * insertion order.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import shadow.com.google.common.google.common.collect.Maps;

final class OrderedConcatMutableSolutionSequence extends AbstractConcatMutableSolutionSequence {
    public OrderedConcatMutableSolutionSequence() {
        super(Maps.newLinkedHashMap());
    }
}
