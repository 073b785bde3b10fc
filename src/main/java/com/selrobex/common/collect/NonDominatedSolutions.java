/*
 * Keeps a set of mutually non-dominated solutions. add first rejects a solution that some kept one
 * dominates, then drops the kept ones the newcomer dominates before storing it. Dominance is
 * decided by the comparators, while getIdealPoint reads the costs by iterating each solution.
 */
package com.selrobex.common.collect;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/**
 * The Pareto front of solutions with several costs: a solution added is kept only if no kept solution dominates it
 * (is no worse by every comparator and better by one), and the kept solutions it dominates are dropped. The costs of
 * a solution are its elements, in the order of the comparators.
 */
public final class NonDominatedSolutions<T extends Iterable<Double>> implements Iterable<T> {

    private final List<Comparator<T>> mComparators;

    private final List<T> mSolutions;

    public NonDominatedSolutions(final List<Comparator<T>> theComparators, final int theExpectedSize) {
        // The comparator list is copied; an expected size of zero or less is raised to 1, as
        // ArrayList rejects a negative capacity.
        mComparators = new ArrayList<>(theComparators);
        mSolutions = new ArrayList<>(Math.max(1, theExpectedSize));
    }

    private boolean dominates(final T theFirst, final T theSecond) {
        boolean aBetter = false;
        for (Comparator<T> aComparator : mComparators) {
            final int aCmp = aComparator.compare(theFirst, theSecond);
            // A lower comparison result is better, e.g. costs (1,3) dominate (2,3) with results -1
            // and 0, while (1,4) against (2,3) gives -1 and +1, and neither dominates the other.
            if (aCmp > 0) {
                return false;
            }
            aBetter |= aCmp < 0;
        }
        // Solutions that compare equal by every comparator do not dominate each other, so
        // duplicates are all kept.
        return aBetter;
    }

    /**
     * Adds the solution unless a kept one dominates it.
     *
     * @return whether it was kept
     */
    public boolean add(final T theSolution) {
        // The rejection check comes first, so a dominated newcomer leaves the kept set untouched.
        for (T aSolution : mSolutions) {
            if (dominates(aSolution, theSolution)) {
                return false;
            }
        }
        // Since the newcomer passed the check above, dropping what it dominates keeps the rule
        // that no kept solution dominates another.
        mSolutions.removeIf(theKept -> dominates(theSolution, theKept));
        mSolutions.add(theSolution);
        return true;
    }

    public int size() {
        return mSolutions.size();
    }

    public Stream<T> stream() {
        return mSolutions.stream();
    }

    @Override
    public Iterator<T> iterator() {
        return mSolutions.iterator();
    }

    /**
     * Returns the lowest value of each cost among the kept solutions.
     */
    public List<Double> getIdealPoint() {
        final List<Double> aIdeal = new ArrayList<>();
        for (T aSolution : mSolutions) {
            int i = 0;
            // Costs are matched by position, and a solution with more costs extends the result,
            // e.g. (3,1) and (2,5,4) give (2,1,4); with no solutions the list is empty.
            for (Double aCost : aSolution) {
                if (i < aIdeal.size()) {
                    aIdeal.set(i, Math.min(aIdeal.get(i), aCost));
                }
                else {
                    aIdeal.add(aCost);
                }
                i++;
            }
        }
        return aIdeal;
    }
}
