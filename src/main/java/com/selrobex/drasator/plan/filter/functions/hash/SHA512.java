/*
 * SHA-512 hash function for filter expressions; its hex result is 128 characters, 64 bytes at two
 * hex digits each.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.hash.Hashing;

/**
 * Calculates the SHA-512 hash of a given input.
 */
public final class SHA512 extends AbstractHashFunction {
	protected SHA512() {
		super(Hashing.sha512(), "SHA512");
	}

	public SHA512(Expression theChild) {
		this();
		setArgs(Lists.newArrayList(theChild));
	}

	private SHA512(SHA512 theFunc) {
		// The copy reuses the same Guava hasher instance, taken by reference in the base class.
		super(theFunc);
	}

	@Override
	public String getDescription() {
		return "Computes the SHA-512 hash of a given input.";
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		theVisitor.visit((HashFunction) this);
	}

	@Override
	public SHA512 copy() {
		return new SHA512(this);
	}
}
