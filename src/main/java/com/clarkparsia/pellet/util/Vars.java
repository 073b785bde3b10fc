/*
 * Holds one constant variable per term kind, made once through the term factory when the class
 * loads and named cls, op, dp, ind and lit. Every user gets the very same object, so a query
 * needing two distinct unknowns of one kind cannot take both from here.
 */
package com.clarkparsia.pellet.util;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.ClassVariable;
import com.clarkparsia.pellet.api.term.entity.DataPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.LiteralVariable;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyVariable;

/**
 * Shared variables of each kind, for query atoms with a single unknown.
 */
public final class Vars {

	private Vars() {
	}

	public static final ClassVariable CLS = TermFactory.classVariable("cls");

	public static final ObjectPropertyVariable OP = TermFactory.objectPropertyVariable("op");

	public static final DataPropertyVariable DP = TermFactory.dataPropertyVariable("dp");

	public static final IndividualVariable IND = TermFactory.individualVariable("ind");

	public static final LiteralVariable LIT = TermFactory.literalVariable("lit");
}
