/*
 * Holds either a Stark value or a variable name, never both and never neither. The private
 * constructor and the null-checking factories enforce this. Equality and hashing use both fields,
 * so a value node and a variable node are never equal, and variables are equal exactly when their
 * names are.
 */
package com.clarkparsia.pellet.stark;

import com.drasator.stark.Value;

import java.util.Objects;

/**
 * A node of a basic graph pattern: a Stark value or a named variable.
 */
public final class StarkBGPNode {

	private final Value mValue;

	private final String mVarName;

	private StarkBGPNode(final Value theValue, final String theVarName) {
		mValue = theValue;
		mVarName = theVarName;
	}

	public static StarkBGPNode createValue(final Value theValue) {
		// requireNonNull throws NullPointerException on null, so null cannot create a node that is
		// neither value nor variable.
		return new StarkBGPNode(Objects.requireNonNull(theValue), null);
	}

	public static StarkBGPNode createVar(final String theName) {
		return new StarkBGPNode(null, Objects.requireNonNull(theName));
	}

	/**
	 * Whether the node is a value rather than a variable.
	 */
	public boolean hasValue() {
		return mValue != null;
	}

	/**
	 * The value, or null for a variable.
	 */
	public Value getValue() {
		return mValue;
	}

	/**
	 * The name of the variable, or null for a value.
	 */
	public String getVarName() {
		return mVarName;
	}

	@Override
	public boolean equals(final Object theObject) {
		return theObject instanceof StarkBGPNode && Objects.equals(mValue, ((StarkBGPNode) theObject).mValue)
		       && Objects.equals(mVarName, ((StarkBGPNode) theObject).mVarName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mValue, mVarName);
	}

	@Override
	public String toString() {
		// Variables print as ?name, the form the text output also uses.
		return hasValue() ? mValue.toString() : "?" + mVarName;
	}
}
