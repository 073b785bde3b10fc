/*
 * Rewrites class expressions and data ranges: negate builds complements, simplify prunes trivial
 * operands, and dnf produces a union of intersections. normalize and nnf pass straight through to
 * Normalize and NNF. dnf first calls nnf, then objectDisjuncts or dataDisjuncts expand the result
 * into a list of conjunct sets, which dnf wraps back into terms. The Type overloads choose the
 * class or data version by instanceof, treating any Type that is not a ClassExpression as a
 * Datatype.
 */
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataNot;
import com.clarkparsia.pellet.api.term.entity.DataOr;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.Type;

import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * Title: Types
 * </p>
 * <p>
 * Description: Operations on class expressions and data ranges: negation, simplification, normal forms
 * </p>
 */
public class Types {

	private Types() {}

	/**
	 * Whether the type is owl:Thing or rdfs:Literal.
	 */
	public static boolean isTop(Type theType) {
		return Classes.THING.equals(theType) || Datatypes.TOP.equals(theType);
	}

	/**
	 * Whether the type is owl:Nothing.
	 */
	public static boolean isBottom(Type theType) {
		// Only owl:Nothing is tested; no data range counts as bottom here.
		return Classes.NOTHING.equals(theType);
	}

	/**
	 * The complement of the class: not C, except that a negation loses its negation and Thing and Nothing swap.
	 */
	public static ClassExpression negate(ClassExpression c) {
		// Examples: not(not A) gives not A's argument A, Thing gives Nothing, and any other C
		// gives a new not(C).
		if (c instanceof ObjectNot) {
			return ((ObjectNot) c).getArg();
		}
		else if (c.equals(Classes.THING)) {
			return Classes.NOTHING;
		}
		else if (c.equals(Classes.NOTHING)) {
			return Classes.THING;
		}
		return TermFactory.not(c);
	}

	/**
	 * The complement of the data range, removing a double negation.
	 */
	public static Datatype negate(Datatype d) {
		// Only one DataNot is removed and no data range is swapped with another, so negating
		// rdfs:Literal gives dataNot(rdfs:Literal).
		return d instanceof DataNot ? ((DataNot) d).getArg() : TermFactory.dataNot(d);
	}

	public static ClassExpression normalize(ClassExpression c) {
		return Normalize.normalize(c);
	}

	public static ClassExpression nnf(ClassExpression c) {
		return NNF.nnf(c);
	}

	public static Datatype nnf(Datatype d) {
		return NNF.nnf(d);
	}

	public static Type nnf(Type t) {
		// A Type that is neither kind makes the Datatype cast throw ClassCastException.
		return t instanceof ClassExpression ? nnf((ClassExpression) t) : nnf((Datatype) t);
	}

	/**
	 * Flattens nested intersections and unions, drops Thing from intersections and Nothing from unions, reduces an
	 * intersection with Nothing to Nothing and a union with Thing to Thing, removes double negation and unwraps
	 * single-member intersections and unions. Sub-expressions of intersections, unions and negations are simplified
	 * too.
	 */
	public static ClassExpression simplify(ClassExpression c) {
		if (c instanceof ObjectAnd) {
			// A LinkedHashSet drops duplicate operands while keeping their first order.
			final Set<ClassExpression> aArgs = Sets.newLinkedHashSet();
			for (ClassExpression aArg : (ObjectAnd) c) {
				final ClassExpression aSimple = simplify(aArg);
				// Nothing absorbs the whole intersection, so the remaining operands are not
				// visited.
				if (aSimple.equals(Classes.NOTHING)) {
					return Classes.NOTHING;
				}
				else if (aSimple instanceof ObjectAnd) {
					// The nested intersection was already simplified, so its arguments are flat
					// and adding them one level up is enough.
					aArgs.addAll(((ObjectAnd) aSimple).getArgs());
				}
				else if (!aSimple.equals(Classes.THING)) {
					aArgs.add(aSimple);
				}
			}
			// Example: and(A, and(B, Thing), A) gives and(A, B); an intersection left with no
			// operands is Thing, and one left with a single operand is that operand.
			return aArgs.isEmpty() ? Classes.THING : aArgs.size() == 1 ? aArgs.iterator().next() : TermFactory.and(aArgs);
		}
		else if (c instanceof ObjectOr) {
			final Set<ClassExpression> aArgs = Sets.newLinkedHashSet();
			for (ClassExpression aArg : (ObjectOr) c) {
				final ClassExpression aSimple = simplify(aArg);
				// Thing absorbs the whole union, the mirror of the Nothing case above.
				if (aSimple.equals(Classes.THING)) {
					return Classes.THING;
				}
				else if (aSimple instanceof ObjectOr) {
					aArgs.addAll(((ObjectOr) aSimple).getArgs());
				}
				else if (!aSimple.equals(Classes.NOTHING)) {
					aArgs.add(aSimple);
				}
			}
			// An empty union is Nothing; for example, or(Nothing, B) gives B.
			return aArgs.isEmpty() ? Classes.NOTHING : aArgs.size() == 1 ? aArgs.iterator().next() : TermFactory.or(aArgs);
		}
		else if (c instanceof ObjectNot) {
			// The argument is simplified before negating, so not(and(Thing)) becomes not(Thing)
			// and then Nothing.
			final ClassExpression aArg = simplify(((ObjectNot) c).getArg());
			return negate(aArg);
		}
		// Any other expression is returned as it is; the fillers of restrictions are not
		// simplified.
		return c;
	}

	/**
	 * Disjunctive normal form: the NNF with intersections distributed over unions, so the result is a union of
	 * intersections (or a single intersection or a single term).
	 */
	public static ClassExpression dnf(ClassExpression c) {
		// Each set in the list is one intersection and the list is their union.
		final List<Set<ClassExpression>> aDisjuncts = objectDisjuncts(nnf(c));
		final List<ClassExpression> aResult = Lists.newArrayList();
		for (Set<ClassExpression> aConjuncts : aDisjuncts) {
			// A single-member set becomes its member instead of an intersection of one.
			aResult.add(aConjuncts.size() == 1 ? aConjuncts.iterator().next() : TermFactory.and(aConjuncts));
		}
		// One disjunct is returned on its own rather than as a union of one.
		return aResult.size() == 1 ? aResult.get(0) : TermFactory.or(aResult);
	}

	public static Datatype dnf(Datatype d) {
		// The data-range counterpart of the class version, built with dataAnd and dataOr.
		final List<Set<Datatype>> aDisjuncts = dataDisjuncts(nnf(d));
		final List<Datatype> aResult = Lists.newArrayList();
		for (Set<Datatype> aConjuncts : aDisjuncts) {
			aResult.add(aConjuncts.size() == 1 ? aConjuncts.iterator().next() : TermFactory.dataAnd(aConjuncts));
		}
		return aResult.size() == 1 ? aResult.get(0) : TermFactory.dataOr(aResult);
	}

	public static Type dnf(Type t) {
		// Any Type that is not a ClassExpression is cast to Datatype.
		return t instanceof ClassExpression ? dnf((ClassExpression) t) : dnf((Datatype) t);
	}

	/**
	 * Returns the disjuncts of c as a list of conjunct sets: a union concatenates its operands'
	 * lists, an intersection forms their cross product, and anything else is a one-member set.
	 */
	private static List<Set<ClassExpression>> objectDisjuncts(ClassExpression c) {
		final List<Set<ClassExpression>> aResult = Lists.newArrayList();
		if (c instanceof ObjectOr) {
			for (ClassExpression aArg : (ObjectOr) c) {
				aResult.addAll(objectDisjuncts(aArg));
			}
		}
		else if (c instanceof ObjectAnd) {
			// Starting from one empty set lets the first operand's disjuncts be copied in
			// unchanged by the product below.
			aResult.add(Sets.<ClassExpression> newLinkedHashSet());
			for (ClassExpression aArg : (ObjectAnd) c) {
				final List<Set<ClassExpression>> aProduct = Lists.newArrayList();
				for (Set<ClassExpression> aLeft : aResult) {
					// Example: for and(or(A, B), C), the list goes from one empty set to {A} and
					// {B}, then to {A, C} and {B, C}; an intersection of n two-way unions yields 2
					// to the n sets.
					for (Set<ClassExpression> aRight : objectDisjuncts(aArg)) {
						// Each pairing gets a fresh copy of the left set, so sets already in the
						// product are never changed.
						final Set<ClassExpression> aConjuncts = Sets.newLinkedHashSet(aLeft);
						aConjuncts.addAll(aRight);
						aProduct.add(aConjuncts);
					}
				}
				// The product replaces the list so the next operand multiplies against it.
				aResult.clear();
				aResult.addAll(aProduct);
			}
		}
		else {
			// A leaf, including any negation or restriction, stays whole inside one singleton set.
			aResult.add(Sets.newLinkedHashSet(Lists.newArrayList(c)));
		}
		return aResult;
	}

	/**
	 * Mirrors objectDisjuncts for data ranges, over DataOr and DataAnd.
	 */
	private static List<Set<Datatype>> dataDisjuncts(Datatype d) {
		final List<Set<Datatype>> aResult = Lists.newArrayList();
		if (d instanceof DataOr) {
			for (Datatype aArg : (DataOr) d) {
				aResult.addAll(dataDisjuncts(aArg));
			}
		}
		else if (d instanceof DataAnd) {
			// Starts from one empty set, as in the class version, so the first operand's disjuncts
			// pass through unchanged.
			aResult.add(Sets.<Datatype> newLinkedHashSet());
			for (Datatype aArg : (DataAnd) d) {
				final List<Set<Datatype>> aProduct = Lists.newArrayList();
				for (Set<Datatype> aLeft : aResult) {
					for (Set<Datatype> aRight : dataDisjuncts(aArg)) {
						final Set<Datatype> aConjuncts = Sets.newLinkedHashSet(aLeft);
						aConjuncts.addAll(aRight);
						aProduct.add(aConjuncts);
					}
				}
				aResult.clear();
				aResult.addAll(aProduct);
			}
		}
		else {
			// A leaf range stays whole inside one singleton set.
			aResult.add(Sets.newLinkedHashSet(Lists.newArrayList(d)));
		}
		return aResult;
	}
}
