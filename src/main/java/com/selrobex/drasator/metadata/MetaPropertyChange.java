/*
 * An immutable pair of property name and new value, both strings, with equality, hash and text
 * form all based on both.
 */
package com.selrobex.drasator.metadata;

import java.util.Objects;

/**
 * A change of the value of a property, as it is sent in events and written to the logs.
 */
public final class MetaPropertyChange {

	private final String mPropertyName;

	private final String mNewValue;

	public MetaPropertyChange(final String thePropertyName, final String theNewValue) {
		mPropertyName = thePropertyName;
		mNewValue = theNewValue;
	}

	public String getPropertyName() {
		return mPropertyName;
	}

	public String getNewValue() {
		return mNewValue;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (!(theObj instanceof MetaPropertyChange)) {
			return false;
		}
		final MetaPropertyChange aOther = (MetaPropertyChange) theObj;
		// Objects.equals lets either field be null; two changes with the same name but different
		// values are not equal.
		return Objects.equals(mPropertyName, aOther.mPropertyName) && Objects.equals(mNewValue, aOther.mNewValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mPropertyName, mNewValue);
	}

	@Override
	public String toString() {
		// Gives 'name=value', for example 'a=1'; a null value prints as 'null'.
		return mPropertyName + "=" + mNewValue;
	}
}
