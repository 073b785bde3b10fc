/*
 * Binds Guava's SHA-384 hash function to the name "SHA384" and hands both to the shared
 * hash-function base, adding only a description, visitor dispatch and copying.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.hash.Hashing;

/**
 * Calculates the SHA-384 hash of a given input.
 */
public final class SHA384 extends AbstractHashFunction {
	protected SHA384() {
		// Only the short name is registered. Output is 128 hex characters.
		super(Hashing.sha384(), "SHA384");
	}

	/**
	 * Builds the one-argument form: the no-arg constructor fixes the algorithm and name first,
	 * then the single child becomes the whole argument list.
	 */
	public SHA384(Expression theChild) {
		this();
		setArgs(Lists.newArrayList(theChild));
	}

	/**
	 * Backs copy(), delegating to the base copy constructor so the copy keeps the SHA384 type.
	 */
	private SHA384(SHA384 theFunc) {
		super(theFunc);
	}

	@Override
	public String getDescription() {
		return "Computes the SHA-384 hash of a given input.";
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		// The cast fixes which visit overload is chosen, since this is both a HashFunction and a
		// StringFunction.
		theVisitor.visit((HashFunction) this);
	}

	@Override
	public SHA384 copy() {
		return new SHA384(this);
	}
}
