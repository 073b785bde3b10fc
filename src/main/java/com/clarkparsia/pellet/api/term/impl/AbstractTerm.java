/*
 * Stores one datum and a collection of sub-terms, and derives equality, hashing, printing and
 * rewriting from them. equals and hashCode use the concrete class, the datum and the sub-term
 * collection, and the hash is cached on first use. replace walks the sub-term tree depth first and
 * calls rebuild only on nodes whose children changed. rebuild finds a public constructor of the
 * subclass by reflection, so whether rewriting works depends on each subclass's constructor
 * shapes.
 */
package com.clarkparsia.pellet.api.term.impl;

import com.clarkparsia.pellet.api.term.Term;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * Base of the immutable term implementations: a term is its kind (its class), an optional datum (a name, a
 * cardinality, a lexical form) and its sub-terms. Two terms are equal when they are of the same class with equal
 * data and equal sub-terms; sub-terms held in a set compare as sets.
 */
public abstract class AbstractTerm implements Term {

	/**
	 * The single non-term datum; it may be null. It is compared with Objects.equals and is handed
	 * back to constructors by rebuild.
	 */
	private final Object mData;

	/**
	 * Stored exactly as passed, with no copy made here; the collection's own equals and hashCode
	 * decide term equality.
	 */
	private final Collection<? extends Term> mTerms;

	/**
	 * Cached hash, where zero means not yet computed, so a term whose real hash is zero recomputes
	 * it on every call.
	 */
	private int mHashCode;

	/**
	 * Any null sub-term is rejected with a NullPointerException naming the runtime subclass, so
	 * later code can dereference sub-terms freely. A null collection also throws, because the loop
	 * iterates it.
	 */
	protected AbstractTerm(final Object theData, final Collection<? extends Term> theTerms) {
		for (Term aTerm : theTerms) {
			if (aTerm == null) {
				throw new NullPointerException("Null argument in " + getClass().getSimpleName());
			}
		}
		mData = theData;
		mTerms = theTerms;
	}

	/**
	 * The sub-terms of any term; empty for terms that are not built from others.
	 */
	public static Collection<? extends Term> getTerms(final Term theTerm) {
		// Any term that is not an AbstractTerm has no visible sub-terms and gets an immutable
		// empty list.
		return theTerm instanceof AbstractTerm ? ((AbstractTerm) theTerm).getTerms() : Collections.<Term> emptyList();
	}

	protected Object getData() {
		return mData;
	}

	protected Collection<? extends Term> getTerms() {
		return mTerms;
	}

	protected Term getTerm(final int theIndex) {
		// Lists are indexed directly; other collections are walked by Iterables.get in iteration
		// order, so for a set the position follows that set's ordering. An index past the end
		// throws IndexOutOfBoundsException.
		return mTerms instanceof List ? ((List<? extends Term>) mTerms).get(theIndex) : Iterables.get(mTerms, theIndex);
	}

	@Override
	public boolean equals(final Object theObject) {
		if (theObject == this) {
			return true;
		}
		// The classes must match exactly rather than by instanceof, so two implementations of one
		// interface are never equal, and a subclass never equals its parent.
		if (theObject == null || theObject.getClass() != getClass()) {
			return false;
		}

		final AbstractTerm aTerm = (AbstractTerm) theObject;
		// Comparing the cached hashes first rejects most unequal terms before the deeper
		// comparison of data and sub-terms.
		return hashCode() == aTerm.hashCode() && Objects.equals(mData, aTerm.mData) && mTerms.equals(aTerm.mTerms);
	}

	@Override
	public int hashCode() {
		if (mHashCode == 0) {
			// The class name, datum and sub-terms are mixed together. A list and a set holding the
			// same terms hash differently, because each uses its own collection hash.
			mHashCode = Objects.hash(getClass().getName(), mData, mTerms);
		}
		return mHashCode;
	}

	/**
	 * Functional syntax: the kind followed by the given body in parentheses.
	 */
	protected String toString(final String theBody) {
		// For example, a class named ObjectSomeImpl with body "p C" prints ObjectSome(p C); every
		// occurrence of Impl in the simple name is removed.
		return getClass().getSimpleName().replace("Impl", "") + "(" + theBody + ")";
	}

	@Override
	public String toString() {
		final StringBuilder aBuilder = new StringBuilder();
		// Sub-terms are printed with their own toString and separated by single spaces; this
		// default leaves the datum out.
		for (Term aTerm : mTerms) {
			if (aBuilder.length() > 0) {
				aBuilder.append(' ');
			}
			aBuilder.append(aTerm);
		}
		return toString(aBuilder.toString());
	}

	/**
	 * The term with every sub-term t (at any depth) for which the function gives a non-null value replaced by that
	 * value; the term itself is returned when nothing changes.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Term> T replace(final T theTerm, final java.util.function.Function<Term, Term> theReplacement) {
		// The function is tried on the whole term first; a non-null answer replaces the term
		// outright, and its sub-terms are not visited.
		final Term aReplaced = theReplacement.apply(theTerm);
		if (aReplaced != null) {
			return (T) aReplaced;
		}
		// Terms that are not AbstractTerm, or that have no sub-terms, are treated as leaves and
		// come back unchanged.
		if (!(theTerm instanceof AbstractTerm) || ((AbstractTerm) theTerm).mTerms.isEmpty()) {
			return theTerm;
		}

		final AbstractTerm aTerm = (AbstractTerm) theTerm;
		final List<Term> aTerms = new java.util.ArrayList<>();
		boolean aChanged = false;
		for (Term aSub : aTerm.mTerms) {
			final Term aNew = replace(aSub, theReplacement);
			// A change is detected by identity, not equals, so a replacement that is equal to the
			// original but a different object still forces a rebuild.
			aChanged |= aNew != aSub;
			aTerms.add(aNew);
		}
		// Unchanged subtrees keep their original objects, so replace(t, x -> null) returns t
		// itself and allocates nothing but the scratch lists.
		return aChanged ? (T) aTerm.rebuild(aTerms) : theTerm;
	}

	/**
	 * A term of the same kind and datum with the given sub-terms, made with the public constructor of the
	 * implementation: one taking the sub-terms as an iterable, one taking them one by one, or one taking the
	 * cardinality between the property and the qualification.
	 */
	protected Term rebuild(final List<Term> theTerms) {
		try {
			// Constructors are tried in the order getConstructors returns them, which the JDK does
			// not specify, and the first one matching a shape wins.
			for (java.lang.reflect.Constructor<?> aCtor : getClass().getConstructors()) {
				final Class<?>[] aParams = aCtor.getParameterTypes();
				// First shape: all sub-terms passed as one iterable, with the datum dropped.
				if (aParams.length == 1 && aParams[0] == Iterable.class) {
					return (Term) aCtor.newInstance(theTerms);
				}
				else if (aParams.length == 2 && aParams[1] == Iterable.class) {
					return (Term) aCtor.newInstance(mData, theTerms);
				}
				else if (aParams.length == 3 && aParams[1] == int.class) {
					return (Term) aCtor.newInstance(theTerms.get(0), mData, theTerms.get(1));
				}
				else if (aParams.length == theTerms.size() && mData == null) {
					return (Term) aCtor.newInstance(theTerms.toArray());
				}
			}
		}
		catch (ReflectiveOperationException | IllegalArgumentException e) {
			// Reflection and argument failures are wrapped in an IllegalStateException that names
			// the term and keeps the cause.
			throw new IllegalStateException("Cannot rebuild " + this, e);
		}
		// Reached when no public constructor fits any of the four shapes.
		throw new IllegalStateException("Cannot rebuild " + this);
	}

	/**
	 * An immutable copy of the given terms, kept in order.
	 */
	protected static <T extends Term> ImmutableList<T> list(final Iterable<? extends T> theTerms) {
		// Guava's copyOf throws NullPointerException on a null element, so a list built here never
		// holds null.
		return ImmutableList.copyOf(theTerms);
	}
}
