/*
 * Builds a definition order once, in the constructor, from the uses between named classes. Every
 * named class that occurs in any unfolding of a class counts as used by it. Subclasses store the
 * uses and compute the cycles and the order. After construction the cycles and the order are fixed
 * and only read.
 */
package com.clarkparsia.pellet.classifier.impl;

import com.clarkparsia.pellet.api.kb.Expressivity;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.tableau.tbox.TBox;
import com.clarkparsia.pellet.tableau.tbox.Unfolding;
import com.clarkparsia.pellet.util.terms.TermCollector;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

/**
 * Builds a definition order from the uses between classes: a class uses the named classes that occur in its
 * unfoldings. Subclasses keep the uses and compute the cycles and the order.
 */
public abstract class AbstractDefinitionOrder implements DefinitionOrder {

	/**
	 * Given to subclasses for computing the order; nothing in this class uses it.
	 */
	protected final Comparator<NamedClass> comparator;

	private Set<NamedClass> mCyclicClasses;

	private Iterable<NamedClass> mOrder;

	/**
	 * Calls the abstract methods from inside the constructor, before any subclass field
	 * initializer has run, so a subclass must set up its storage in initialize and not in field
	 * declarations.
	 */
	public AbstractDefinitionOrder(final TBox theTBox, final Expressivity theExpressivity, final Comparator<NamedClass> theComparator) {
		comparator = theComparator;

		// Must come before the first addUses, which records into what initialize prepared.
		initialize(theTBox);

		for (NamedClass aClass : theTBox.getClasses()) {
			// A class can have several unfoldings, and the uses of every one of them are recorded.
			final Iterator<Unfolding> aUnfoldings = theTBox.unfold(aClass);
			while (aUnfoldings.hasNext()) {
				for (NamedClass aUsed : TermCollector.collect(aUnfoldings.next().getResult(), NamedClass.class)) {
					addUses(aClass, aUsed);
				}
			}
		}

		// Both results are computed once, so later changes to the TBox are not reflected.
		mCyclicClasses = computeCycles();
		mOrder = computeDefinitionOrder();
	}

	/**
	 * Prepares to collect the uses of the classes of the TBox.
	 */
	protected abstract void initialize(TBox theTBox);

	/**
	 * Records that the definition of c uses the class.
	 */
	protected abstract void addUses(NamedClass theClass, NamedClass theUsedClass);

	/**
	 * The classes on cycles of uses.
	 */
	protected abstract Set<NamedClass> computeCycles();

	/**
	 * The classes, each after the ones it uses.
	 */
	protected abstract Iterable<NamedClass> computeDefinitionOrder();

	@Override
	public boolean isCyclic(final NamedClass theClass) {
		return mCyclicClasses.contains(theClass);
	}

	@Override
	public Iterator<NamedClass> iterator() {
		return mOrder.iterator();
	}
}
