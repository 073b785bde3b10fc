/*
 * Sets out the class side of a tableau knowledge base. Classes are declared and class axioms are
 * added and removed. prepare turns the axioms into unfoldings, which unfold yields one at a time
 * per class. Declared classes are tracked apart from the axioms.
 */
package com.clarkparsia.pellet.tableau.tbox;

import com.clarkparsia.pellet.api.term.axiom.ClassAxiom;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.tableau.TableauKB;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * The class axioms of a tableau knowledge base, with the unfoldings of each class: the class expressions that hold
 * for every instance of it, each with the axioms it comes from.
 */
public interface TBox {

	TableauKB getKB();

	Set<NamedClass> getClasses();

	/**
	 * Declares the class; true if it was not declared before.
	 */
	boolean declare(NamedClass theClass);

	boolean isDeclared(NamedClass theClass);

	/**
	 * Changes only the stored axioms; the unfoldings reflect the change after the next prepare.
	 */
	boolean add(ClassAxiom theAxiom);

	boolean remove(ClassAxiom theAxiom);

	Collection<ClassAxiom> getAxioms();

	/**
	 * Computes the unfoldings after axioms were added or removed.
	 */
	void prepare();

	/**
	 * The unfoldings of the class; those of owl:Thing hold for every individual (the general axioms).
	 */
	Iterator<Unfolding> unfold(ClassExpression theClass);

	/**
	 * Whether the class has only necessary conditions (no equivalence defines it).
	 */
	boolean isPrimitive(NamedClass theClass);
}
