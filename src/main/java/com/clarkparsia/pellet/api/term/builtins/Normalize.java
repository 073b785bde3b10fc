/*
 * Rewrites class expressions into a form built from intersection, negation, universal
 * restrictions, at-least restrictions, named classes, self restrictions and nominals. Every other
 * constructor is re-expressed through these, and the new term is fed back into normalize until
 * only the kept constructors remain. The kept constructors have their parts normalized and are
 * passed through Types.simplify. Negations are built with Types.negate, and one shared static
 * visitor does all the work.
 */
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataCardinality;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataMin;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectCardinality;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectMin;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectSelf;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;

import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * Title: Normalize
 * </p>
 * <p>
 * Description: Rewrites class expressions into a normal form built from
 * intersection, negation, universal and at-least restrictions and
 * singleton nominals.
 * </p>
 */
class Normalize {

	private static class NormalizeVisitor extends BaseTermVisitor<ClassExpression> {

		@Override
		protected ClassExpression defaultVisit(Term term) {
			assert term instanceof ClassExpression;

			return (ClassExpression) term;
		}

		/**
		 * Negates each member, as needed for the De Morgan rewrite of a union. Members whose
		 * negations are equal collapse into one set entry.
		 */
		private Set<ClassExpression> negateList(Iterable<ClassExpression> classes) {
			Set<ClassExpression> result = Sets.newHashSet();
			for (ClassExpression c : classes)
				result.add(Types.negate(c));
			return result;
		}

		/**
		 * Normalizes each member, first negating it when negate is true, and collects the results
		 * in a new set.
		 */
		private Set<ClassExpression> normalizeList(Set<ClassExpression> classes,
				boolean negate) {
			Set<ClassExpression> result = Sets.newHashSet();
			for (ClassExpression c : classes) {
				result.add(Normalize.normalize(negate ? Types.negate(c) : c));
			}
			return result;
		}

		/**
		 * An intersection keeps its shape; only its arguments are normalized before simplifying.
		 */
		@Override
		public ClassExpression visit(ObjectAnd and) {
			return Types.simplify(TermFactory.and(normalizeList(and.getArgs(), false)));
		}

		/**
		 * A negated named class is kept as it is, except that not Thing and not Nothing become the
		 * other built-in. Any other argument is normalized first and then negated.
		 */
		@Override
		public ClassExpression visit(ObjectNot not) {
			ClassExpression arg = not.getArg();
			if (arg.isNamed()) {
				if (arg.equals(Classes.THING)) return Classes.NOTHING;
				else if (arg.equals(Classes.NOTHING)) return Classes.THING;
				else return not;
			}
			return Types.simplify(Types.negate(normalize(arg)));
		}

		/**
		 * A union is rewritten by De Morgan, so A or B becomes not(not A and not B), which the
		 * intersection and negation rules then handle.
		 */
		@Override
		public ClassExpression visit(ObjectOr or) {
			return normalize(
					TermFactory.not(TermFactory.and(negateList(or))));
		}

		@Override
		public ClassExpression visit(DataAll all) {
			DataProperty p = all.getProperty();
			Datatype q = all.getQualification();
			return Types.simplify(p.only(q));
		}

		/**
		 * Exactly n p.Q becomes (min n p.Q) and (max n p.Q). The max part is then rewritten
		 * through the DataMax rule.
		 */
		@Override
		public ClassExpression visit(DataCardinality card) {
			DataProperty p = card.getProperty();
			int n = card.getCardinality();
			Datatype q = card.getQualification();

			return normalize(TermFactory.and(p.min(n, q), p.max(n, q)));
		}

		/**
		 * p has value v becomes not(only p.(not {v})), because some value of p is v exactly when
		 * not every value lies outside {v}.
		 */
		@Override
		public ClassExpression visit(DataHasValue value) {
			DataProperty p = value.getProperty();
			Datatype t = TermFactory.dataOneOf(value.getValue());

			return normalize(TermFactory.not(p.only(TermFactory.dataNot(t))));
		}

		/**
		 * At most n is the complement of at least n + 1, e.g. max 2 becomes not(min 3), which is
		 * then normalized.
		 */
		@Override
		public ClassExpression visit(DataMax max) {
			DataProperty p = max.getProperty();
			int n = max.getCardinality();
			Datatype q = max.getQualification();

			return normalize(TermFactory.not(p.min(n + 1, q)));
		}

		@Override
		public ClassExpression visit(DataMin min) {
			DataProperty p = min.getProperty();
			int n = min.getCardinality();
			Datatype q = min.getQualification();

			return Types.simplify(p.min(n, q));
		}

		/**
		 * some p.Q becomes not(all p.(not Q)).
		 */
		@Override
		public ClassExpression visit(DataSome some) {
			DataProperty p = some.getProperty();
			Datatype q = some.getQualification();

			Datatype negQ = Types.negate(q);
			return normalize(TermFactory.not(p.only(negQ)));
		}

		@Override
		public ClassExpression visit(NamedClass c) {
			return c;
		}

		/**
		 * The filler of a universal restriction is normalized recursively before the restriction
		 * is rebuilt.
		 */
		@Override
		public ClassExpression visit(ObjectAll all) {
			ObjectProperty p = all.getProperty();
			ClassExpression q = all.getQualification();

			ClassExpression normQ = normalize(q);

			return Types.simplify(p.only(normQ));
		}

		@Override
		public ClassExpression visit(ObjectCardinality card) {
			ObjectProperty p = card.getProperty();
			int n = card.getCardinality();
			ClassExpression q = card.getQualification();

			return normalize(TermFactory.and(p.min(n, q), p.max(n, q)));
		}

		@Override
		public ClassExpression visit(ObjectHasValue value) {
			ObjectProperty p = value.getProperty();
			ClassExpression q = TermFactory.oneOf(value.getValue());
			return normalize(TermFactory.not(p.only(TermFactory.not(q))));
		}

		@Override
		public ClassExpression visit(ObjectMax max) {
			ObjectProperty p = max.getProperty();
			int n = max.getCardinality();
			ClassExpression q = max.getQualification();

			return normalize(TermFactory.not(p.min(n + 1, q)));
		}

		/**
		 * At-least is kept, and it is rebuilt only when normalizing the filler returned a
		 * different object.
		 */
		@Override
		public ClassExpression visit(ObjectMin min) {
			ObjectProperty p = min.getProperty();
			int n = min.getCardinality();
			ClassExpression q = min.getQualification();

			ClassExpression normQ = normalize(q);

			return Types.simplify(q == normQ ? min : p.min(n, normQ));
		}

		/**
		 * A nominal with one individual is returned unchanged. A larger one, e.g. {a, b}, becomes
		 * not(not {a} and not {b}), the De Morgan form of the union of its singletons.
		 */
		@Override
		public ClassExpression visit(ObjectOneOf oneOf) {
			int n = oneOf.size();
			if (n == 1)
				return oneOf;

			List<ClassExpression> singletons = Lists.newArrayListWithExpectedSize(n);
			for (Individual individual : oneOf) {
				singletons.add(TermFactory.not(TermFactory.oneOf(individual)));
			}
			return TermFactory.not(TermFactory.and(singletons));
		}

		@Override
		public ClassExpression visit(ObjectSome some) {
			ObjectProperty p = some.getProperty();
			ClassExpression q = some.getQualification();

			ClassExpression negQ = Types.negate(q);
			return normalize(TermFactory.not(p.only(negQ)));
		}

		@Override
		public ClassExpression visit(ObjectSelf self) {
			return self;
		}
	}

	private static final NormalizeVisitor VISITOR = new NormalizeVisitor();

	public static ClassExpression normalize(ClassExpression c) {
		return c.accept(VISITOR);
	}
}
