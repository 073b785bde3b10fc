/*
 * MD5 hash function for filter expressions, relying on the base class for the string hashing and
 * hex output.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.functions.LeviathanFunctions;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.hash.Hashing;

public final class MD5 extends AbstractHashFunction {

	protected MD5() {
		// Registers under both the plain name MD5 and the md5hash function identifier.
		super(Hashing.md5(), "MD5",
		      LeviathanFunctions.md5hash.toString()
		);
	}

	public MD5(Expression theArg) {
		this();
		setArgs(Lists.newArrayList(theArg));
	}

	private MD5(MD5 theFunc) {
		super(theFunc);
	}

	@Override
	public String getDescription() {
		return "Computes the MD5 hash of a given input string.";
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		// The cast picks the visitor's HashFunction overload, since this class is also a
		// StringFunction through its base.
		theVisitor.visit((HashFunction) this);
	}

	@Override
	public MD5 copy() {
		return new MD5(this);
	}
}
