package com.clarkparsia.blackout;

import java.util.LinkedHashSet;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Splits rewriting output into the UCQ and the other clauses; both sets and the string are fixed
 * at construction.
 */
public class RewritingResult {

    private final Set<Clause> mUCQ;
    
    /**
     * Disjoint from mUCQ, since each clause goes into exactly one of the two sets.
     */
    private final Set<Clause> mAdditionalClauses; // all clauses not in mUCQ

    private final String mString;

    /**
     * Clauses keep their input order; a duplicate clause is stored once.
     */
    public RewritingResult(final Iterable<Clause> clauses) {
        LinkedHashSet<Clause> ucq = Sets.newLinkedHashSet();
        LinkedHashSet<Clause> additionalClauses = Sets.newLinkedHashSet();

        for (Clause clause : clauses) {
            // Only clauses whose head has type QUERY_HEAD belong to the UCQ.
            if ((clause.getHead().getType()) == TermType.QUERY_HEAD) {
                ucq.add(clause);
            }
            else {
                additionalClauses.add(clause);
            }
        }

        // Immutable copies, so the returned sets can't be changed by callers.
        mUCQ = ImmutableSet.copyOf(ucq);
        mAdditionalClauses = ImmutableSet.copyOf(additionalClauses);
        // mString is still null here, so toString builds the text and it is cached; this must stay
        // after both sets are assigned.
        mString = toString();
    }

    /**
     * Returns a set containing all of the UCQ derived from the rewriting
     * 
     * @return set containing all clauses of the UCQ
     */
    public Set<Clause> getUCQ() {
        return mUCQ;
    }

    /**
     * Returns a set containing all clauses that are not part of the UCQ
     * 
     * @return set containing all clauses not belonging to the UCQ
     */
    public Set<Clause> getAdditionalClauses() {
        return mAdditionalClauses;
    }

    /**
     * @return the number of elements in this {@link RewritingResult} (UCQ + additional clauses)
     */
    public int size() {
        return mUCQ.size() + mAdditionalClauses.size();
    }

    /**
     * Check whether the provided {@link Clause} is in this {@link RewritingResult}
     * 
     * @param theTerm the clause
     * @return true if the clause is in this {@link RewritingResult}, false otherwise
     */
    public boolean containsClause(final Clause theTerm) {
        return mUCQ.contains(theTerm) || mAdditionalClauses.contains(theTerm);
    }

    @Override
    public String toString() {
        // Null only during construction; afterwards the cached text is returned.
        if (mString == null) {
            final StringBuilder builder = new StringBuilder();
            // Numbering runs on across both sections: with two UCQ clauses, the first additional
            // clause is numbered 3.
            int i = 1;
            if (!mUCQ.isEmpty()) {
                builder.append("UCQ:\n");
                for (Clause query : mUCQ) {
                    builder.append("\t" + i++ + ": " + query + "\n");
                }
            }
            if (!mAdditionalClauses.isEmpty()) {
                builder.append("Additional Clauses:\n");
                for (Clause clause : mAdditionalClauses) {
                    builder.append("\t" + i++ + ": " + clause + "\n");
                }
            }
            return builder.toString();
        }
        else {
            return mString;
        }
    }
}
