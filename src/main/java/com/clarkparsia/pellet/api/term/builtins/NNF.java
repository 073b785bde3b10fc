/*
 * Rewrites class expressions and data ranges into negation normal form using four stateless
 * visitors that call one another through the static singletons at the end of the class. The
 * positive visitors walk a term and rebuild only the restrictions whose filler came back as a
 * different object. When they meet a negation, they hand its argument to the matching negated
 * visitor. The negated visitors build the complement of the term they visit by swapping and with
 * or, some with all, and min with max, and they return a double negation's argument to the
 * positive visitor. Data-range fillers go through the data visitors, and class fillers go through
 * the class visitors.
 */
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataCardinality;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataMin;
import com.clarkparsia.pellet.api.term.entity.DataNot;
import com.clarkparsia.pellet.api.term.entity.DataOr;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectCardinality;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectMin;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * Title: Negation Normal Form
 * </p>
 * <p>
 * Description:
 * Converts class expressions and data ranges into negation normal form by pushing
 * negations inwards, so that negation is only left in front of terms that cannot be
 * rewritten further.
 * </p>
 */
class NNF {

	/**
	 * Produces the NNF of the complement of the visited class expression. It is entered when a
	 * negation is met, or when a some/all filler has to be negated.
	 */
	private static class NegatedVisitor extends BaseTermVisitor<ClassExpression> {

		/**
		 * Applies this visitor to each member, so each result comes back negated and in NNF.
		 * Members whose negations are equal collapse into one set entry, and an empty collection
		 * gives an empty set.
		 */
		protected Set<ClassExpression> nnfAll(TermCollection<ClassExpression> classes) {
			Set<ClassExpression> results = Sets.newHashSetWithExpectedSize(classes.size());
			for (ClassExpression c : classes) {
				ClassExpression nnfC = c.accept(this);
				results.add(nnfC);
			}
			return results;
		}

		/**
		 * Any class expression without a rule below, such as a named class, cannot be pushed into
		 * further, so the negation stays in front of it.
		 */
		@Override
		public ClassExpression defaultVisit(Term c) {
			assert c instanceof ClassExpression;

			return TermFactory.not((ClassExpression) c);
		}

		/**
		 * The negation of all p.Q is some p.(not Q). The data range is negated by the negated data
		 * visitor.
		 */
		@Override
		public ClassExpression visit(DataAll all) {
			DataProperty p = all.getProperty();
			Datatype q = all.getQualification();

			return TermFactory.some(p, q.accept(negDataVisitor));
		}

		@Override
		public ClassExpression visit(ObjectAll all) {
			ObjectProperty p = all.getProperty();
			ClassExpression q = all.getQualification();

			return TermFactory.some(p, q.accept(negVisitor));
		}

		/**
		 * By De Morgan, the complement of an intersection is the union of the negated arguments,
		 * e.g. not(A and B) becomes (not A) or (not B).
		 */
		@Override
		public ClassExpression visit(ObjectAnd and) {
			Set<ClassExpression> args = nnfAll(and);

			return args == null ? and : TermFactory.or(args);
		}

		/**
		 * Negating exactly n splits into too few or too many. For n = 3 the result is (max 2) or
		 * (min 4). For n = 0 there is no too-few case, so the result is just min 1. The filler
		 * stays positive because only the count is negated.
		 */
		@Override
		public ClassExpression visit(DataCardinality card) {
			DataProperty p = card.getProperty();
			int n = card.getCardinality();
			Datatype q = card.getQualification();

			if (n == 0) {
				return TermFactory.min(p, 1, q.accept(posDataVisitor));
			}
			else {
				Datatype nnfQ = q.accept(posDataVisitor);
				return TermFactory.or(TermFactory.max(p, n - 1, nnfQ),
						TermFactory.min(p, n + 1, nnfQ));
			}
		}

		/**
		 * Same split as the data version, with the filler put into NNF by the positive class
		 * visitor.
		 */
		@Override
		public ClassExpression visit(ObjectCardinality card) {
			ObjectProperty p = card.getProperty();
			int n = card.getCardinality();
			ClassExpression q = card.getQualification();

			if (n == 0) {
				return TermFactory.min(p, 1, q.accept(posVisitor));
			}
			else {
				ClassExpression nnfQ = q.accept(posVisitor);
				return TermFactory.or(TermFactory.max(p, n - 1, nnfQ), TermFactory.min(p, n + 1, nnfQ));
			}
		}

		/**
		 * The negation of at most n is at least n + 1, e.g. not(max 2 p.Q) becomes min 3 p.Q.
		 */
		@Override
		public ClassExpression visit(DataMax max) {
			DataProperty p = max.getProperty();
			int n = max.getCardinality();
			Datatype q = max.getQualification();

			return TermFactory.min(p, n + 1, q.accept(posDataVisitor));
		}

		@Override
		public ClassExpression visit(ObjectMax max) {
			ObjectProperty p = max.getProperty();
			int n = max.getCardinality();
			ClassExpression q = max.getQualification();

			return TermFactory.min(p, n + 1, q.accept(posVisitor));
		}

		/**
		 * The negation of at least n is at most n - 1, e.g. min 3 becomes max 2. Every individual
		 * satisfies min 0, so its complement is the empty class; this also keeps n - 1 from
		 * reaching -1.
		 */
		@Override
		public ClassExpression visit(DataMin min) {
			DataProperty p = min.getProperty();
			int n = min.getCardinality();
			Datatype q = min.getQualification();

			if (n == 0) return Classes.NOTHING;

			return TermFactory.max(p, n - 1, q.accept(posDataVisitor));
		}

		@Override
		public ClassExpression visit(ObjectMin min) {
			ObjectProperty p = min.getProperty();
			int n = min.getCardinality();
			ClassExpression q = min.getQualification();

			if (n == 0) return Classes.NOTHING;

			return TermFactory.max(p, n - 1, q.accept(posVisitor));
		}

		/**
		 * A double negation cancels, and the inner argument is returned in positive NNF.
		 */
		@Override
		public ClassExpression visit(ObjectNot not) {
			return not.getArg().accept(posVisitor);
		}

		/**
		 * This is the dual of the intersection case: not(A or B) becomes (not A) and (not B).
		 */
		@Override
		public ClassExpression visit(ObjectOr or) {
			Set<ClassExpression> args = nnfAll(or);

			return args == null ? or : TermFactory.and(args);
		}

		/**
		 * The negation of some p.Q is all p.(not Q).
		 */
		@Override
		public ClassExpression visit(DataSome some) {
			DataProperty p = some.getProperty();
			Datatype q = some.getQualification();

			return TermFactory.all(p, q.accept(negDataVisitor));
		}

		@Override
		public ClassExpression visit(ObjectSome some) {
			ObjectProperty p = some.getProperty();
			ClassExpression q = some.getQualification();

			return TermFactory.all(p, q.accept(negVisitor));
		}
	}

	/**
	 * Puts a term into NNF without negating it. Fillers are compared by identity, so an unchanged
	 * subterm keeps its original instance.
	 */
	private static class PositiveVisitor extends BaseTermVisitor<ClassExpression> {

		/**
		 * Named classes and any term kind without its own rule are already in NNF and are returned
		 * as is.
		 */
		@Override
		protected ClassExpression defaultVisit(Term term) {
			assert term instanceof ClassExpression;

			return (ClassExpression) term;
		}

		/**
		 * Normalizes each member with this visitor and collects the results into a new set sized
		 * for the input.
		 */
		protected Set<ClassExpression> nnfAll(TermCollection<ClassExpression> classes) {
			Set<ClassExpression> results = Sets.newHashSetWithExpectedSize(classes.size());
			boolean alreadyInNNF = false;
			for (ClassExpression c : classes) {
				ClassExpression nnfC = c.accept(this);
				alreadyInNNF &= (c == nnfC);
				results.add(nnfC);
			}
			return alreadyInNNF ? null : results;
		}

		/**
		 * Data fillers go through the positive data visitor. When q == nnfQ the original
		 * restriction object is returned instead of a new one.
		 */
		@Override
		public ClassExpression visit(DataAll all) {
			DataProperty p = all.getProperty();
			Datatype q = all.getQualification();
			Datatype nnfQ = q.accept(posDataVisitor);

			return q == nnfQ ? all : TermFactory.all(p, nnfQ);
		}

		@Override
		public ClassExpression visit(ObjectAll all) {
			ObjectProperty p = all.getProperty();
			ClassExpression q = all.getQualification();
			ClassExpression nnfQ = q.accept(this);

			return q == nnfQ ? all : TermFactory.all(p, nnfQ);
		}

		@Override
		public ClassExpression visit(ObjectAnd and) {
			Set<ClassExpression> nnfArgs = nnfAll(and);
			boolean alreadyInNNF = nnfArgs == null;

			return alreadyInNNF ? and : TermFactory.and(nnfArgs);
		}

		/**
		 * The count n is carried over unchanged; only the filler is normalized.
		 */
		@Override
		public ClassExpression visit(DataCardinality card) {
			DataProperty p = card.getProperty();
			int n = card.getCardinality();
			Datatype q = card.getQualification();
			Datatype nnfQ = q.accept(posDataVisitor);

			return q == nnfQ ? card : TermFactory.cardinality(p, n, nnfQ);
		}

		@Override
		public ClassExpression visit(ObjectCardinality card) {
			ObjectProperty p = card.getProperty();
			int n = card.getCardinality();
			ClassExpression q = card.getQualification();
			ClassExpression nnfQ = q.accept(this);

			return q == nnfQ ? card : TermFactory.cardinality(p, n, nnfQ);
		}

		@Override
		public ClassExpression visit(DataMax max) {
			DataProperty p = max.getProperty();
			int n = max.getCardinality();
			Datatype q = max.getQualification();
			Datatype nnfQ = q.accept(posDataVisitor);

			return q == nnfQ ? max : TermFactory.max(p, n, nnfQ);
		}

		@Override
		public ClassExpression visit(ObjectMax max) {
			ObjectProperty p = max.getProperty();
			int n = max.getCardinality();
			ClassExpression q = max.getQualification();
			ClassExpression nnfQ = q.accept(this);

			return q == nnfQ ? max : TermFactory.max(p, n, nnfQ);
		}

		@Override
		public ClassExpression visit(DataMin min) {
			DataProperty p = min.getProperty();
			int n = min.getCardinality();
			Datatype q = min.getQualification();
			Datatype nnfQ = q.accept(posDataVisitor);

			return q == nnfQ ? min : TermFactory.min(p, n, nnfQ);
		}

		@Override
		public ClassExpression visit(ObjectMin min) {
			ObjectProperty p = min.getProperty();
			int n = min.getCardinality();
			ClassExpression q = min.getQualification();
			ClassExpression nnfQ = q.accept(this);

			return q == nnfQ ? min : TermFactory.min(p, n, nnfQ);
		}

		/**
		 * A negation is resolved by letting the negated visitor push it into the argument, e.g.
		 * not(A and B) reaches NegatedVisitor.visit(ObjectAnd).
		 */
		@Override
		public ClassExpression visit(ObjectNot not) {
			return not.getArg().accept(negVisitor);
		}

		@Override
		public ClassExpression visit(ObjectOr or) {
			Set<ClassExpression> nnfArgs = nnfAll(or);

			return nnfArgs == null ? or : TermFactory.or(nnfArgs);
		}

		@Override
		public ClassExpression visit(DataSome some) {
			DataProperty p = some.getProperty();
			Datatype q = some.getQualification();
			Datatype nnfQ = q.accept(posDataVisitor);

			return q == nnfQ ? some : TermFactory.some(p, nnfQ);
		}

		@Override
		public ClassExpression visit(ObjectSome some) {
			ObjectProperty p = some.getProperty();
			ClassExpression q = some.getQualification();
			ClassExpression nnfQ = q.accept(this);

			return q == nnfQ ? some : TermFactory.some(p, nnfQ);
		}
	}

	/**
	 * This is the data-range counterpart of NegatedVisitor and returns the NNF of the complement
	 * of the visited data range.
	 */
	private static class NegatedDataVisitor extends BaseTermVisitor<Datatype> {
		protected Set<Datatype> nnfAll(TermCollection<Datatype> datatypes) {
			Set<Datatype> results = Sets.newHashSetWithExpectedSize(datatypes.size());
			for (Datatype d : datatypes) {
				Datatype nnfD = d.accept(this);
				results.add(nnfD);
			}
			return results;
		}

		/**
		 * Data ranges without a rule below, such as a plain datatype, stay behind a dataNot.
		 */
		@Override
		public Datatype defaultVisit(Term c) {
			assert c instanceof Datatype;

			return TermFactory.dataNot((Datatype) c);
		}

		/**
		 * not(D1 and D2) becomes (not D1) or (not D2).
		 */
		@Override
		public Datatype visit(DataAnd and) {
			Set<Datatype> args = nnfAll(and);

			return args == null ? and : TermFactory.dataOr(args);
		}

		/**
		 * not(not D) reduces to the positive NNF of D.
		 */
		@Override
		public Datatype visit(DataNot not) {
			return not.getArg().accept(posDataVisitor);
		}

		@Override
		public Datatype visit(DataOr or) {
			Set<Datatype> args = nnfAll(or);

			return args == null ? or : TermFactory.dataAnd(args);
		}

	}

	/**
	 * This is the data-range counterpart of PositiveVisitor. It returns ranges as they are, except
	 * for and, or and not, which are rebuilt or handed to the negated data visitor.
	 */
	private static class PositiveDataVisitor extends BaseTermVisitor<Datatype> {
		@Override
		protected Datatype defaultVisit(Term term) {
			assert term instanceof Datatype;

			return (Datatype) term;
		}

		protected Set<Datatype> nnfAll(TermCollection<Datatype> classes) {
			Set<Datatype> results = Sets.newHashSetWithExpectedSize(classes.size());
			boolean alreadyInNNF = false;
			for (Datatype c : classes) {
				Datatype nnfC = c.accept(this);
				alreadyInNNF &= (c == nnfC);
				results.add(nnfC);
			}
			return alreadyInNNF ? null : results;
		}

		@Override
		public Datatype visit(DataAnd and) {
			Set<Datatype> nnfArgs = nnfAll(and);

			return nnfArgs == null ? and : TermFactory.dataAnd(nnfArgs);
		}

		@Override
		public Datatype visit(DataNot not) {
			// A negated data range is pushed inward by the negated data visitor.
			return not.getArg().accept(negDataVisitor);
		}

		@Override
		public Datatype visit(DataOr or) {
			Set<Datatype> nnfArgs = nnfAll(or);

			return nnfArgs == null ? or : TermFactory.dataOr(nnfArgs);
		}
	}

	/**
	 * Entry point for class expressions. It starts in the positive visitor because the input
	 * itself is not negated.
	 */
	public static ClassExpression nnf(ClassExpression c) {
		return c.accept(posVisitor);
	}

	/**
	 * Entry point for data ranges, mirroring the class-expression version.
	 */
	public static Datatype nnf(Datatype d) {
		return d.accept(posDataVisitor);
	}

	/**
	 * The visitors hold no state, so one instance of each serves every call. The nested classes
	 * read these fields when a visit runs, not when they are built, so declaring them after the
	 * classes does not matter.
	 */
	private static final NegatedVisitor negVisitor = new NegatedVisitor();

	private static final PositiveVisitor posVisitor = new PositiveVisitor();

	private static final NegatedDataVisitor negDataVisitor = new NegatedDataVisitor();

	private static final PositiveDataVisitor posDataVisitor = new PositiveDataVisitor();
}
