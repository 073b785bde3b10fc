/*
 * Holds a licensee's name, email and optional company as an immutable value. Equality and hashing
 * cover all three fields, and a null company matches only another null company.
 */
package com.clarkparsia.license;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>Implemenetation of a person</p>
 *
 */
public final class PersonImpl implements Person {

	private final String mName;
	private final String mEmail;
	private final Company mCompany;

	public PersonImpl(final String theName, final String theEmail, final Company theCompany) {
		mName = Preconditions.checkNotNull(theName);
		mEmail = Preconditions.checkNotNull(theEmail);
		// the company is optional
		mCompany = theCompany;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mName, mCompany, mEmail);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		else if (theObj instanceof PersonImpl) {
			final PersonImpl aPerson = (PersonImpl)theObj;
			
			return Objects.equal(mName, aPerson.mName)
				&& Objects.equal(mEmail, aPerson.mEmail)
				&& Objects.equal(mCompany, aPerson.mCompany);
		}
		return false;
	}

	@Override
	public String toString() {
		// Given name N, email E and company C, the output is "N (E), C"; without a company it is
		// just "N (E)".
		return String.format("%s (%s)%s", mName, mEmail, mCompany != null ? ", " + mCompany.getName() : "");
	}
	
	@Override
	public Company getCompany() {
		return mCompany;
	}
	
	@Override
	public String getName() {
		return mName;
	}
	
	@Override
	public String getEmail() {
		return mEmail;
	}	
}
