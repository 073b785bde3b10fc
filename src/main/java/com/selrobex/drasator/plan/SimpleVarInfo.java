package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyable;

import java.util.HashSet;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 *
 * <p>
 * Simplified interface to provide information about variables in a query
 * </p>
 *
 */
public interface SimpleVarInfo extends Copyable<SimpleVarInfo> {
    /**
     * OTHER covers variables that are in none of the four triple positions; see getOtherVars.
     */
    enum VarPosition{
        SUBJECT,
        PREDICATE,
        OBJECT,
        CONTEXT,
        OTHER
    }


    /**
     * Returns all the vars that *possibly* have subject-positioned values
     * {@see #getAssuredVars()}
     */
    ImmutableSet<Integer> getSubjectVars();

    /**
     * Returns all the vars that *possibly* have predicate-positioned values
     * {@see #getAssuredVars()}
     */
    ImmutableSet<Integer> getPredicateVars();

    /**
     * Returns all the vars that *possibly* have object-positioned values
     * {@see #getAssuredVars()}
     */
    ImmutableSet<Integer> getObjectVars();

    /**
     * Returns all the vars that *possibly* have context-positioned values
     * {@see #getAssuredVars()}
     */
    ImmutableSet<Integer> getContextVars();

    /**
     * Returns all non-optional variables in the node.
     */
    ImmutableSet<Integer> getAssuredVars();

    /**
     * Returns any variables that are not in one of the given positions: {@link VarPosition}
     */
    default ImmutableSet<Integer> getOtherVars() {
        // The immutable sets are copied into a HashSet so that removeAll can be used. For example,
        // all {1,2,3} with subject {1} and object {2} leaves {3}.
        final Set<Integer> otherVars = new HashSet<>(getAllVars());
        otherVars.removeAll(getSubjectVars());
        otherVars.removeAll(getPredicateVars());
        otherVars.removeAll(getObjectVars());
        otherVars.removeAll(getContextVars());

        // The result is a new immutable set and does not follow later changes.
        return ImmutableSet.copyOf(otherVars);
    }

    /**
     * Returns all the variables in the node, including in optional children.
     */
    ImmutableSet<Integer> getAllVars();
}
