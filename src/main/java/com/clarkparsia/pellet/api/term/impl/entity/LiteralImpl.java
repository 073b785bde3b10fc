/*
 * Immutable literal that keeps its lexical form and language tag in its own fields and its
 * datatype as the single AbstractTerm child. A combined string serves as the superclass data.
 */
package com.clarkparsia.pellet.api.term.impl.entity;

import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link Literal}.
 */
public class LiteralImpl extends AbstractTerm implements Literal {

	/**
	 * Lexical form exactly as passed in, kept apart from the combined data string.
	 */
	private final String mLexicalValue;

	/**
	 * Language tag, or null; null selects the datatype form in toString.
	 */
	private final String mLanguage;

	/**
	 * The data is the lexical form with "@" and the language appended when a language is given:
	 * ("chat", "fr") gives chat@fr, and ("5", null) gives 5.
	 */
	public LiteralImpl(final String theLexicalValue, final String theLanguage, final NamedDatatype theDatatype) {
		super(theLanguage == null ? theLexicalValue : theLexicalValue + "@" + theLanguage, ImmutableList.of(theDatatype));
		mLexicalValue = theLexicalValue;
		mLanguage = theLanguage;
	}

	@Override
	public String getLexicalValue() {
		return mLexicalValue;
	}

	@Override
	public String getLanguage() {
		return mLanguage;
	}

	@Override
	public NamedDatatype getDatatype() {
		return (NamedDatatype) getTerm(0);
	}

	@Override
	public String toString() {
		return "\"" + mLexicalValue + "\"" + (mLanguage != null ? "@" + mLanguage : "^^" + getDatatype());
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T accept(final TermVisitor<? super T> theVisitor) {
		return (T) theVisitor.visit(this);
	}

	@Override
	public void accept(final TermVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}
}
