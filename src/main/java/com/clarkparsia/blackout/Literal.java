/*
 * Represents an immutable literal term: a lexical value with either a language tag, a datatype URI
 * or neither, held as a FunctionalTerm with no arguments whose name is the quoted lexical form.
 * Ordering, equality and hashing look at these three fields before deferring to the superclass.
 * Substitution and variable renaming return the literal itself because it contains no variables.
 */
package com.clarkparsia.blackout;

import java.net.URI;
import java.util.Map;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ComparisonChain;

/**
 * Represents a literal.  This class is immutable.
 */
public final class Literal extends FunctionalTerm {
	private final String mLexicalValue;
	private final String mLanguage;
	private final URI mDatatype;

	Literal(long theId, String theLexicalValue) {
		// The term name is the lexical value in double quotes, so abc becomes "abc".
		super(theId, "\"" + theLexicalValue + "\"", TermType.LITERAL, NO_ARGUMENTS);
		mLexicalValue = Preconditions.checkNotNull(theLexicalValue,
        	"lexical value cannot be null in blackout Literal");
		mLanguage = null;
		mDatatype = null;
	}

	Literal(long theId, String theLexicalValue, String theLanguage) {
		// The language form appends @ and the tag, so abc with tag en is named "abc"@en.
		super(theId, "\"" + theLexicalValue + "\"@" + theLanguage, TermType.LITERAL, NO_ARGUMENTS);
		mLexicalValue = Preconditions.checkNotNull(theLexicalValue,
        	"lexical value cannot be null in blackout Literal");
		mLanguage = Preconditions.checkNotNull(theLanguage,
        	"language cannot be null in blackout Literal");
		mDatatype = null;
	}

	Literal(long theId, String theLexicalValue, URI theDatatype) {
		// The datatype form appends ^^ and the URI in angle brackets, giving "5"^^<dt> for value 5
		// and datatype dt.
		super(theId, "\"" + theLexicalValue + "\"^^<" + theDatatype.toString() + ">", TermType.LITERAL, NO_ARGUMENTS);
		mLexicalValue = Preconditions.checkNotNull(theLexicalValue,
        	"lexical value cannot be null in blackout Literal");
		mDatatype = Preconditions.checkNotNull(theDatatype,
        	"datatype may not be null in blackout Literal");
		mLanguage = null;
	}

	Literal(Literal theLiteral) {
		super(theLiteral);
		mLexicalValue = theLiteral.mLexicalValue;
		mLanguage = theLiteral.mLanguage;
		mDatatype = theLiteral.mDatatype;
	}

	@Override
	public int compareTo(Term theTerm) {
		// Literals are ordered by lexical value, then language, then datatype. When only one side
		// has a language or datatype, compareTrueFirst puts the side that has it first, and a full
		// tie falls back to super.compareTo. Any non-Literal argument yields 1, so from a
		// literal's side it sorts after other terms.
		if (theTerm instanceof Literal) {
			final Literal aLiteral = (Literal) theTerm;
			ComparisonChain aChain = ComparisonChain.start().compare(mLexicalValue, aLiteral.mLexicalValue);
			if (mLanguage != null && aLiteral.mLanguage != null) {
				aChain = aChain.compare(mLanguage, aLiteral.mLanguage);
			} else {
				aChain = aChain.compareTrueFirst(mLanguage != null, aLiteral.mLanguage != null);
			}
			if (mDatatype != null && aLiteral.mDatatype != null) {
				aChain = aChain.compare(mDatatype, aLiteral.mDatatype);
			} else {
				aChain = aChain.compareTrueFirst(mDatatype != null, aLiteral.mDatatype != null);
			}
			final int aResult = aChain.result();
			return aResult != 0 ? aResult : super.compareTo(theTerm);
		}
		return 1;
	}

	/**  Get the lexical value. */
	public String getLexicalValue() {
		return mLexicalValue;
	}

	/** Get the language or null if none was specified. */
	public String getLanguage() {
		return mLanguage;
	}

	/** Get the datatype or null if none was specified. */
	public URI getDatatype() {
		return mDatatype;
	}

	private boolean canEquals(Object theObject) {
		return theObject instanceof Literal;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof Literal) {
			final Literal aLiteral = (Literal) o;
			// canEquals is checked on the other object so the test stays symmetric, and the
			// superclass equality must also hold.
			return aLiteral.canEquals(this) &&
				Objects.equal(mLexicalValue, aLiteral.mLexicalValue) &&
				Objects.equal(mLanguage, aLiteral.mLanguage) &&
				Objects.equal(mDatatype, aLiteral.mDatatype) &&
				super.equals(o);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Only the three literal fields feed the hash, so literals that pass equals, which
		// compares these same fields, always hash alike.
		int aResult = 1;
		aResult = 11 * aResult + mLexicalValue.hashCode();
		aResult = 13 * aResult + (mLanguage != null ? mLanguage.hashCode() : 0);
		aResult = 17 * aResult + (mDatatype != null ? mDatatype.hashCode() : 0);
		return aResult;
	}

	/**
	 * A literal holds no variables, so renaming, substitution and offsetting leave it as is.
	 */
	@Override
	protected Term renameVariables(Map<Variable, Integer> theMapping) {
		return this;
	}

	@Override
	public Term apply(Substitution theSubstitution) {
		return this;
	}

	@Override
	public Term offsetVariables(int theOffset) {
		return this;
	}
}
