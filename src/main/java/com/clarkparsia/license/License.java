/*
 * Read-only license facts: the licensee, product and version coverage, edition, kind, dates,
 * quantity, identity and free-form data. Licenses.getDurationInfo reads the expiration date from
 * it.
 */
package com.clarkparsia.license;

import java.util.Date;
import java.util.UUID;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * <p>A product license: who it is for, which product and versions it covers, its kind and dates, and its other data
 * (limits and flags) as key/value pairs.</p>
 *
 */
public interface License {

	/**
	 * @return the other data of the license, such as limits and enabled features
	 */
	ImmutableMap<String, String> getData();

	/**
	 * @return whether the license may move between machines
	 */
	boolean isFloating();

	/**
	 * @return the licensee
	 */
	Person getLicensee();

	/**
	 * @return a note on the license, may be {@code null}
	 */
	String getNote();

	/**
	 * @return the version of the product the license was issued for
	 */
	String getVersionIssued();

	/**
	 * The edition licensed, Community or Enterprise.
	 */
	LicenseVariant getVariant();

	/**
	 * Trial, Subscription or Perpetual.
	 */
	LicenseType getType();

	/**
	 * @return whether the license was downloaded (a trial)
	 */
	boolean isDownload();

	/**
	 * @return when the license expires, {@code null} if it never does
	 */
	Date getExpirationDate();

	/**
	 * @return when support ends, {@code null} if there is no support
	 */
	Date getSupportEndDate();

	/**
	 * @return the product licensed
	 */
	String getProduct();

	/**
	 * @return the version expression of the versions licensed, e.g. {@code 7.*}
	 */
	String getVersion();

	/**
	 * @return the number of instances (e.g. cluster nodes) licensed
	 */
	int getQuantity();

	/**
	 * When the license was issued.
	 */
	Date getIssueDate();

	/**
	 * Identifier of this license.
	 */
	UUID getUUID();
}
