package com.selrobex.common.rdf.model;

import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Arrays;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * An extension that allows for the representation of a long array as a literal
 *
 */
public class ArrayLiteral implements Literal, TransientValue {

	public static final IRI ARRAY = Values.iri("tag:drasator:api:array");

	/**
	 * -1 marks "not yet computed". If the real hash is -1, it is simply recomputed on each call,
	 * which stays correct.
	 */
	private int mHashCode = -1;

	private final long[] mValues;

	private String mLabel;

	/**
	 * Create a new {@link ArrayLiteral} from the values
	 * 
	 * @param theValues
	 *            the values
	 */
	public ArrayLiteral(final long... theValues) {
		Preconditions.checkArgument(theValues != null, "Array literal must have non-null values");
		// The array is kept without copying. Changing it after label() or hashCode() has run
		// leaves their cached results stale.
		mValues = theValues;
	}

	public long[] getValues() {
		return mValues;
	}

	@Override
	@Nonnull
	public Datatype datatype() {
		return Datatype.UDF;
	}

	@Override
	@Nonnull
	public IRI datatypeIRI() {
		return ARRAY;
	}

	@Override
	@Nonnull
	public String label() {
		if (mLabel == null) {
			mLabel = Arrays.toString(mValues);
		}
		return mLabel;
	}

	@Override
	public int hashCode() {
		if (mHashCode == -1) {
			mHashCode = Arrays.hashCode(mValues);
		}
		return mHashCode;
	}

	@Override
	public boolean equals(final Object theObject) {
		if (this == theObject) {
			return true;
		}
		else if (theObject instanceof ArrayLiteral) {
			final ArrayLiteral that = (ArrayLiteral) theObject;
			return Arrays.equals(mValues, that.mValues);
		}
		else {
			return false;
		}
	}

	/**
	 * Create a new {@link ArrayLiteral} from the encoded value
	 * 
	 * @param theEncodedValue
	 *            the encoded value
	 * 
	 * @return the array literal
	 */
	public static ArrayLiteral coerce(final Literal theEncodedValue) {
		String aEncodedString = Value.lex(theEncodedValue);
		/*
		 * Val would be in the form '[id1, id2, ..., idn]', as produced by label().
		 */
		aEncodedString = aEncodedString.substring(1, aEncodedString.length() - 1);

		if (aEncodedString.isEmpty()) {
			return new ArrayLiteral();
		}

		// The separator must be a comma followed by at least one whitespace character, matching
		// the ", " written by Arrays.toString.
		final String[] aStrIds = aEncodedString.split(",\\s+");
		final long[] aIds = new long[aStrIds.length];
		for (int i = 0; i < aStrIds.length; i++) {
			aIds[i] = Long.parseLong(aStrIds[i]);
		}

		return new ArrayLiteral(aIds);
	}
}
