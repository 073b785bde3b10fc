package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Variable;

import java.util.Iterator;

import shadow.com.google.common.google.common.base.Function;

/**
 * <p>
 * An interface for all objects which bind a variable to a particular term.
 * </p>
 *
 */
public interface Binding extends Function<Variable, Term> {

	/**
	 * Makes a persistent, read-only snapshot of this binding.
	 * 
	 * @return a persistent, read-only snapshot of this binding.
	 */
	public Binding copy();

	/**
	 * Return the term bound to the specified variable.
	 * 
	 * @param vertex
	 *            the variable to find the value for
	 * @return the term bound to the specified variable
	 */
	@Override
	public Term apply(Variable vertex);

	/**
	 * Return <tt>true</tt> if this result contains a value for the
	 * named variable.
	 * 
	 * @param variable
	 *            the variable to test for contents
	 * @return <tt>true</tt> if this result contains a value for the
	 *         named variable
	 */
	public boolean contains(Variable variable);

	/**
	 * Return an iterator over the variables in this result. The elements
	 * of the returned iterator are of the type
	 * {@link Variable}.
	 * 
	 * @return an iterator over the variables in this result
	 */
	public Iterator<Variable> vars();

	/**
	 * Return <tt>true</tt> if this result is empty.
	 * 
	 * @return <tt>true</tt> if this result is empty
	 */
	public boolean isEmpty();

	/**
	 * Return the number of variable/value pairs in this result.
	 * 
	 * @return the number of variable/value pairs in this result.
	 */
	public int size();
}
