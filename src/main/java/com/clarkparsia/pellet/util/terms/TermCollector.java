package com.clarkparsia.pellet.util.terms;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.visitor.RecursiveTermVisitorVoid;

import java.util.LinkedHashSet;
import java.util.Set;

import shadow.com.google.common.google.common.base.Predicate;
import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * uses predicate to decide when to add stuff to result
 * result is guaranteed to be unique
 * 
 */
public class TermCollector extends RecursiveTermVisitorVoid {
	public static <T extends Term> Set<T> collect(Iterable<? extends Term> in, Class<T> clazz) {
		// This unchecked cast holds because the instanceOf predicate admits only instances of
		// clazz.
		return (Set<T>) (Set) collect( in, Predicates.instanceOf( clazz ) );
	}

	public static <T extends Term> Set<T> collect(Term in, Class<T> clazz) {
		return collect( ImmutableSet.of( in ), clazz );
	}

	public static Set<? extends Term> collect(Term in, Predicate<? super Term> p) {
		return collect( ImmutableSet.of( in ), p );
	}

	public static Set<? extends Term> collect(Iterable<? extends Term> in, Predicate<? super Term> p) {
		final TermCollector cc = new TermCollector( p );

		// A single collector gathers results across all inputs, so a term found in several inputs
		// appears once.
		for( Term t : in )
			cc.collectFrom( t );
		return cc.getResult();
	}

	private final Predicate<? super Term>	predicate;

	/**
	 * LinkedHashSet drops duplicates and keeps the order in which terms were first encountered.
	 */
	protected final Set<Term>				result	= new LinkedHashSet<>();

	public TermCollector(Predicate<? super Term> predicate) {
		super();
		this.predicate = predicate;
	}

	@Override
	protected void defaultVisit(Term term) {
		if( predicate.apply( term ) ) {
			result.add( term );
		}
	}

	/**
	 * Clear any terms that have already been collected
	 */
	public void reset() {
		result.clear();
	}

	/**
	 * Return the result of the collection.
	 */
	public Set<? extends Term> getResult() {
		// Returns the live set rather than a copy; later collectFrom or reset calls change what
		// callers see.
		return result;
	}

	/**
	 * Visits the given term, collecting every matching term encountered.
	 */
	public void collectFrom(Term t) {
		t.accept( this );
	}

}
