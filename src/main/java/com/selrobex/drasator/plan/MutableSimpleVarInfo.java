/*
 * Keeps variable ids grouped by where they occur (subject, predicate, object, context or other) in
 * five private hash sets. Callers grow these sets with the add methods and shrink them with
 * remove. The assured-variable set is separate and is changed only by the constructor, remove and
 * subclasses. Getters return immutable copies, so later changes are not seen through a set already
 * returned. mergeVarPositions copies another SimpleVarInfo's positions into this one, optionally
 * filtered, and copy uses it to build a separate instance. Equality and hashing look only at the
 * five position sets.
 */
package com.selrobex.drasator.plan;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * An implementation of {@link SimpleVarInfo} which can be modified.
 */
public abstract class MutableSimpleVarInfo implements SimpleVarInfo {

    private final Set<Integer> mSubjects = new HashSet<>();

    private final Set<Integer> mPredicates = new HashSet<>();

    private final Set<Integer> mObjects = new HashSet<>();

    private final Set<Integer> mContexts = new HashSet<>();

    private final Set<Integer> mOtherVars = new HashSet<>();

    /**
     * Replaced as a whole by remove rather than changed in place. Merging never touches it, so it
     * may hold variables that are in no position set.
     */
    protected ImmutableSet<Integer> mAssuredVars;

    public MutableSimpleVarInfo(ImmutableSet<Integer> theAssuredVars) {
        mAssuredVars = theAssuredVars;
    }

    public ImmutableSet<Integer> getSubjectVars() {
        return ImmutableSet.copyOf(mSubjects);
    }

    public ImmutableSet<Integer> getPredicateVars() {
        return ImmutableSet.copyOf(mPredicates);
    }

    public ImmutableSet<Integer> getObjectVars() {
        return ImmutableSet.copyOf(mObjects);
    }

    public ImmutableSet<Integer> getContextVars() {
        return ImmutableSet.copyOf(mContexts);
    }

    public ImmutableSet<Integer> getAssuredVars() {
        return mAssuredVars;
    }

    @Override
    public ImmutableSet<Integer> getOtherVars() {
        return ImmutableSet.copyOf(mOtherVars);
    }

    /**
     * Each add method returns true only if the variable was not already in that set. No add checks
     * the other sets, so one variable may sit in several positions at once.
     */
    public boolean addSubjectVar(int var) {
        return mSubjects.add(var);
    }


    public boolean addAllSubjectVars(Collection<Integer> var) {
        return mSubjects.addAll(var);
    }



    public boolean addPredicateVar(int var) {
        return mPredicates.add(var);
    }

    public boolean addAllPredicateVars(Collection<Integer> var) {
        return mPredicates.addAll(var);
    }


    public boolean addObjectVar(int var) {
        return mObjects.add(var);
    }

    public boolean addAllObjectVars(Collection<Integer> var) {
        return mObjects.addAll(var);
    }


    public boolean addContextVar(int var) {
        return mContexts.add(var);
    }


    public boolean addAllContextVars(Collection<Integer> var) {
        return mContexts.addAll(var);
    }


    public boolean addOtherVar(int var) {
        return mOtherVars.add(var);
    }

    public boolean addAllOtherVars(Collection<Integer> var) {
        return mOtherVars.addAll(var);
    }

    @Override
    public ImmutableSet<Integer> getAllVars() {
        ImmutableSet.Builder<Integer> aBuilder = new ImmutableSet.Builder<>();

        aBuilder.addAll(mSubjects);
        aBuilder.addAll(mPredicates);
        aBuilder.addAll(mObjects);
        aBuilder.addAll(mContexts);
        aBuilder.addAll(mOtherVars);

        return aBuilder.build();
    }

    /**
     * Removes the variable from every position set and rebuilds the assured set without it:
     * assured {1,4} after remove(4) is {1}. A variable found nowhere is ignored.
     */
    public SimpleVarInfo remove(int var) {
        mSubjects.remove(var);
        mObjects.remove(var);
        mPredicates.remove(var);
        mContexts.remove(var);
        mOtherVars.remove(var);

        // Sets.filter gives a view over the old set, so copyOf is what makes the new assured set
        // independent of it.
        mAssuredVars = ImmutableSet.copyOf(Sets.filter(mAssuredVars, x -> x.intValue() != var));

        return this;
    }

    /**
     * Any position other than the four named ones, OTHER included, goes to the other-vars set. A
     * null position throws NullPointerException from the switch.
     */
    public boolean add(int var, VarPosition theVarPosition) {
		switch(theVarPosition) {
		
            case SUBJECT: {
                return addSubjectVar(var);
            }
            case PREDICATE: {
                return addPredicateVar(var);
            }
            case OBJECT: {
                return addObjectVar(var);
            }
            case CONTEXT: {
                return addContextVar(var);
            }
            default: {
                return addOtherVar(var);
            }
		}
	}

    /**
     * Checks subject, predicate, object, context, then other, and reports the first match. A
     * variable held in both the subject and object sets is reported as SUBJECT.
     */
    public Optional<VarPosition> getPosition(int var) {
        if (mSubjects.contains(var)) {
            return Optional.of(VarPosition.SUBJECT);
        }
        else if (mPredicates.contains(var)) {
            return Optional.of(VarPosition.PREDICATE);
        }
        else if (mObjects.contains(var)) {
            return Optional.of(VarPosition.OBJECT);
        }
        else if (mContexts.contains(var)) {
            return Optional.of(VarPosition.CONTEXT);
        }
        else if (mOtherVars.contains(var)) {
            return Optional.of(VarPosition.OTHER);
        }

        return Optional.empty();
    }

    public MutableSimpleVarInfo mergeVarPositions(SimpleVarInfo theOther) {
        return mergeVarPositions(theOther, Predicates.alwaysTrue());
    }

    /**
     * A null argument leaves this object unchanged. The filter applies to every position set, and
     * assured variables are not merged. For example, with filter x -> x > 2, another info with
     * subjects {1,3} adds only 3.
     */
    public MutableSimpleVarInfo mergeVarPositions(SimpleVarInfo theOther, Predicate<Integer> theFilter) {
        if (theOther == null) {
            return this;
        }

        theOther.getSubjectVars().stream().filter(theFilter::test).forEach(mSubjects::add);
        theOther.getPredicateVars().stream().filter(theFilter::test).forEach(mPredicates::add);
        theOther.getObjectVars().stream().filter(theFilter::test).forEach(mObjects::add);
        theOther.getContextVars().stream().filter(theFilter::test).forEach(mContexts::add);

        theOther.getOtherVars().stream().filter(theFilter::test).forEach(mOtherVars::add);

        return this;
    }

    /**
     * The copy holds its own position sets, so adding or removing vars on it leaves this object
     * unchanged.
     */
    @Override
    public SimpleVarInfo copy() {
        // The anonymous subclass is needed because this class is abstract. The copy shares the
        // same immutable assured set.
        return new MutableSimpleVarInfo(mAssuredVars) {}.mergeVarPositions(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof SimpleVarInfo) {
            SimpleVarInfo varInfo = (SimpleVarInfo) obj;

            // Compares against any SimpleVarInfo through its getters. Assured variables are
            // ignored, so infos with equal positions but different assured sets are equal.
            return getSubjectVars().equals(varInfo.getSubjectVars()) &&
                    getPredicateVars().equals(varInfo.getPredicateVars()) &&
                    getObjectVars().equals(varInfo.getObjectVars()) &&
                    getContextVars().equals(varInfo.getContextVars()) &&
                    getOtherVars().equals(varInfo.getOtherVars());
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(mSubjects, mPredicates, mObjects, mContexts, mOtherVars);
    }

}
