/*
 * SHA-256 hash function for filter expressions, returning a 64-character lowercase hex digest (32
 * bytes) of the UTF-8 string via its base class.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.hash.Hashing;

/**
 * Calculates the SHA-256 hash of a given input.
 */
public final class SHA256 extends AbstractHashFunction {

	protected SHA256() {
		// Registered under the name SHA256 and under the sha256hash function identifier.
		super(Hashing.sha256(), "SHA256",
		      LeviathanFunctions.sha256hash.toString());
	}

	public SHA256(Expression theChild) {
		this();
		// The argument goes into a fresh mutable list as the only child.
		setArgs(Lists.newArrayList(theChild));
	}

	private SHA256(SHA256 theFunc) {
		super(theFunc);
	}

	@Override
	public String getDescription() {
		return "Computes the SHA-256 hash of a given input.";
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit((HashFunction) this);
	}

	@Override
	public SHA256 copy() {
		return new SHA256(this);
	}
}
