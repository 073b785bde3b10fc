/*
 * Holds facet constants, each built by TermFactory.facet from the XML Schema namespace followed by
 * the facet's local name. FunctionAtomRewriter maps the four bound facets and PATTERN to
 * comparisons; it has no mapping for the three length facets, so those drop out of the filters it
 * builds.
 */
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.Facet;

/**
 * <p>
 * Title: Facets
 * </p>
 * <p>
 * Description: The XML Schema constraining facets that OWL 2 datatype restrictions use
 * </p>
 */
public class Facets {

	private static final String XSD = "http://www.w3.org/2001/XMLSchema#";

	private Facets() {}

	public static final Facet LENGTH = TermFactory.facet(XSD + "length");

	public static final Facet MIN_LENGTH = TermFactory.facet(XSD + "minLength");

	public static final Facet MAX_LENGTH = TermFactory.facet(XSD + "maxLength");

	public static final Facet PATTERN = TermFactory.facet(XSD + "pattern");

	public static final Facet MIN_INCLUSIVE = TermFactory.facet(XSD + "minInclusive");

	public static final Facet MIN_EXCLUSIVE = TermFactory.facet(XSD + "minExclusive");

	public static final Facet MAX_INCLUSIVE = TermFactory.facet(XSD + "maxInclusive");

	public static final Facet MAX_EXCLUSIVE = TermFactory.facet(XSD + "maxExclusive");
}
