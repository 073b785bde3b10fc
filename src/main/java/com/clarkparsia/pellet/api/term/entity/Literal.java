/*
 * A literal made of a lexical form, an optional language tag and a named datatype; hasLanguage
 * depends only on whether getLanguage returns null.
 */
package com.clarkparsia.pellet.api.term.entity;

/**
 * The literal term of the OWL 2 structural model.
 */
public interface Literal extends LiteralValue {

	String getLexicalValue();

	String getLanguage();

	default boolean hasLanguage() {
		return getLanguage() != null;
	}

	NamedDatatype getDatatype();
}
