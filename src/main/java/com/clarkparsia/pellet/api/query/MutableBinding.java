/*
 * A Binding whose values can be set, one variable at a time.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Variable;

/**
 * A binding whose values can be set.
 */
public interface MutableBinding extends Binding {

	void set(Variable theVar, Term theValue);
}
