/*
 * SHA-1 hash function for filter expressions; it registers only under the name SHA1, while MD5 and
 * SHA256 add a second identifier.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.hash.Hashing;

/**
 * SHA1
 */
public final class SHA1 extends AbstractHashFunction {

	protected SHA1() {
		super(Hashing.sha1(), "SHA1");
	}

	public SHA1(Expression theChild) {
		this();
		setArgs(Lists.newArrayList(theChild));
	}


	private SHA1(SHA1 theFunc) {
		super(theFunc);
	}

	@Override
	public String getDescription() {
		return "Computes the SHA-1 hash of a given input.";
	}

	@Override
	public void accept(ExpressionVisitor theVisitor) {
		// Casting selects the HashFunction overload of visit, as the class also implements
		// StringFunction through its base.
		theVisitor.visit((HashFunction) this);
	}

	@Override
	public SHA1 copy() {
		return new SHA1(this);
	}
}
