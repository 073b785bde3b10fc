/*
 * A licensee: a name, an email and an optional company.
 */
package com.clarkparsia.license;

/**
 * A licensee.
 */
public interface Person {

	String getName();

	String getEmail();

	/**
	 * @return the company of the person, may be {@code null}
	 */
	Company getCompany();
}
