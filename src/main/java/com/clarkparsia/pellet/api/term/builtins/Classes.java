/*
 * Holds the owl:Thing and owl:Nothing constants, each built once by TermFactory.namedClass from
 * its IRI. Types compares against them to recognise top and bottom classes.
 */
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.NamedClass;

/**
 * <p>
 * Title: Classes
 * </p>
 * <p>
 * Description: Access the OWL built-in classes
 * </p>
 */
public class Classes {

	private Classes() {}

	/**
	 * owl:Thing, the class of all individuals.
	 */
	public static final NamedClass THING = TermFactory.namedClass("http://www.w3.org/2002/07/owl#Thing");

	/**
	 * owl:Nothing, the empty class.
	 */
	public static final NamedClass NOTHING = TermFactory.namedClass("http://www.w3.org/2002/07/owl#Nothing");
}
