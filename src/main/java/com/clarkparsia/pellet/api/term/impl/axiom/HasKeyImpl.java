/*
 * Holds a key axiom as an immutable term with no data value and three children in fixed order: the
 * key class, the object property set and the data property set. The getters read each child back
 * by its position and cast it. Both accept methods pass this object to a visitor.
 */
package com.clarkparsia.pellet.api.term.impl.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermSet;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.impl.AbstractTerm;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Immutable implementation of {@link HasKey}.
 */
public class HasKeyImpl extends AbstractTerm implements HasKey {

	/**
	 * The getters read indices 0, 1 and 2, so they depend on this exact order. ImmutableList.of
	 * throws NullPointerException if any argument is null.
	 */
	public HasKeyImpl(final ClassExpression theKeyClass, final TermSet<ObjectProperty> theObjectProperties, final TermSet<DataProperty> theDataProperties) {
		super(null, ImmutableList.<Term> of(theKeyClass, theObjectProperties, theDataProperties));
	}

	@Override
	public ClassExpression getKeyClass() {
		return (ClassExpression) getTerm(0);
	}

	@Override
	@SuppressWarnings("unchecked")
	public TermSet<ObjectProperty> getObjectProperties() {
		return (TermSet<ObjectProperty>) getTerm(1);
	}

	@Override
	@SuppressWarnings("unchecked")
	public TermSet<DataProperty> getDataProperties() {
		return (TermSet<DataProperty>) getTerm(2);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T accept(final TermVisitor<? super T> theVisitor) {
		// Passing this with its static type selects the visitor's overload for this type. The cast
		// to T is unchecked.
		return (T) theVisitor.visit(this);
	}

	@Override
	public void accept(final TermVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}
}
