/*
 * Pairs a data property with a datatype as an immutable two-term axiom. Each getter reads the
 * position the constructor assigned, and visiting calls the visitor once with this axiom.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link DataPropertyRange}.
 */
public class DataPropertyRangeImpl extends AbstractTerm implements DataPropertyRange {

	public DataPropertyRangeImpl(final DataProperty theProperty, final Datatype theRange) {
		super(null, ImmutableList.<Term> of(theProperty, theRange));
	}

	@Override
	public DataProperty getProperty() {
		// Index 0 is the property, passed first.
		return (DataProperty) getTerm(0);
	}

	@Override
	public Datatype getRange() {
		// Index 1 is the datatype, passed second. Reordering the constructor would make this cast
		// fail.
		return (Datatype) getTerm(1);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T accept(final TermVisitor<? super T> theVisitor) {
		return (T) theVisitor.visit(this);
	}

	@Override
	public void accept(final TermVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}
}
