/*
 * Shape tests that sort class expressions for normalization, plus a counter that makes new
 * auxiliary class names. Each instance counts from zero, so names are distinct only among classes
 * made by the same instance.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;

/**
 * Shape tests on class expressions for normalization, and fresh auxiliary classes.
 */
final class NormalizationUtilities {

	/**
	 * Post-incremented on each use, so successive calls append the suffixes 0, 1, 2 and so on.
	 */
	private int mNextAuxiliaryClass = 0;

	/**
	 * A new class named after {@link NormalizationVisitor#AUX_PREDICATE} and a running number.
	 */
	NamedClass getNewAuxiliaryAtomicClass() {
		return TermFactory.namedClass(NormalizationVisitor.AUX_PREDICATE + mNextAuxiliaryClass++);
	}

	/**
	 * A named class or an intersection of named classes.
	 */
	boolean isAtomicConjunction(final ClassExpression theClass) {
		// A lone named class counts as a conjunction of one.
		if (theClass.isNamed()) {
			return true;
		}
		if (theClass instanceof ObjectAnd) {
			// Every operand must be named: an intersection that holds an existential fails. An
			// intersection with no operands passes the loop and counts as atomic.
			for (ClassExpression aArg : (ObjectAnd) theClass) {
				if (!aArg.isNamed()) {
					return false;
				}
			}
			return true;
		}
		// Any other expression, such as a union, is not atomic.
		return false;
	}

	boolean isMaxCardinality(final ClassExpression theClass) {
		return theClass instanceof ObjectMax || theClass instanceof DataMax;
	}

	boolean isObjectSomeWithAtomicFiller(final ClassExpression theClass) {
		return theClass instanceof ObjectSome && ((ObjectSome) theClass).getQualification().isNamed();
	}

	boolean isObjectSomeWithComplexFiller(final ClassExpression theClass) {
		// The atomic and complex tests are exact complements, so every ObjectSome matches exactly
		// one of them. The same holds for ObjectAll below.
		return theClass instanceof ObjectSome && !((ObjectSome) theClass).getQualification().isNamed();
	}

	boolean isObjectAllWithAtomicFiller(final ClassExpression theClass) {
		return theClass instanceof ObjectAll && ((ObjectAll) theClass).getQualification().isNamed();
	}

	boolean isObjectAllWithComplexFiller(final ClassExpression theClass) {
		return theClass instanceof ObjectAll && !((ObjectAll) theClass).getQualification().isNamed();
	}

	boolean isDataSome(final ClassExpression theClass) {
		return theClass instanceof DataSome;
	}

	boolean isObjectOneOf(final ClassExpression theClass) {
		return theClass instanceof ObjectOneOf;
	}
}
