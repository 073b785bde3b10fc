/*
 * Mutable solution sequence stored in a HashSet that the parent holds as mSolutions. Duplicates
 * collapse by equals and hashCode, and add or remove return whether the set changed.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.MutableSolutionSequence;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Collection;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Simple mutable solution sequence backed by a hash set
 */
public final class HashSetMutableSolutionSequence extends AbstractSolutionSequence implements MutableSolutionSequence {

    public HashSetMutableSolutionSequence() {
        super(Sets.<Solution>newHashSet());
    }

    public HashSetMutableSolutionSequence(final Collection<Solution> theSolutions) {
        // The given solutions are copied into a new set, so later changes to the collection do not
        // affect this sequence.
        super(Sets.newHashSet(theSolutions));
    }

    @Override
    public boolean add(final Solution theSoln) {
        return mSolutions.add(theSoln);
    }

    @Override
    public boolean remove(final Solution theSoln) {
        return mSolutions.remove(theSoln);
    }
}
