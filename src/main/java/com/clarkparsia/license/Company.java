/*
 * Names the company returned by Person.getCompany.
 */
package com.clarkparsia.license;

/**
 * The company of a licensee.
 */
public interface Company {

	String getName();
}
