/*
 * A node of the ABox that stands for one literal value. It always reports itself as a literal, and
 * its term is that value.
 */
package com.clarkparsia.pellet.tableau.abox;

import com.clarkparsia.pellet.api.term.entity.LiteralValue;

/**
 * The node of a literal.
 */
public class LitNode extends Node {

	private final LiteralValue mLiteral;

	public LitNode(final LiteralValue theLiteral) {
		mLiteral = theLiteral;
	}

	@Override
	public LiteralValue getTerm() {
		return mLiteral;
	}

	@Override
	public boolean isLiteral() {
		return true;
	}
}
