/*
 * Accepts axioms that fit the QL profile by overriding visits of ProfileFilterBase. Class
 * expressions are checked by helpers for the left-hand side of a subclass axiom, the right-hand
 * side and data ranges, and data ranges rely on a fixed datatype list. Property hierarchy and
 * characteristic axioms are accepted outright. Domains, ranges and class axioms go through the
 * helpers, and assertions must use named entities. Axiom kinds overridden neither here nor in the
 * base class are rejected.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;

public final class QLFilter extends ProfileFilterBase {
	public QLFilter() {
		super(OWLProfile.QL);
	}

	/**
	 * The left-hand side may be a named class, an object existential whose filler is exactly
	 * Thing, or a data existential over a valid range. So some(p, Thing) passes but some(p, C)
	 * fails, even when C is named.
	 */
	private boolean isValidSubClass(ClassExpression sub) {
		if (sub.isNamed()) {
			return true;
		}
		else if (sub instanceof ObjectSome) {
			return ((ObjectSome) sub).getQualification().equals(Classes.THING);
		}
		else if (sub instanceof DataSome) {
			return isValidDataRange(((DataSome) sub).getQualification());
		}
		else {
			return false;
		}
	}

	/**
	 * The right-hand side allows more: conjunctions of valid right-hand expressions, the negation
	 * of a valid left-hand expression, and object existentials with any named filler. An empty
	 * conjunction passes because the loop has nothing to reject.
	 */
	private boolean isValidSuperClass(ClassExpression sup) {
		if (sup.isNamed()) {
			return true;
		}

		if (sup instanceof ObjectAnd) {
			for (ClassExpression arg : ((ObjectAnd) sup).getArgs()) {
				if (!isValidSuperClass(arg)) {
					return false;
				}
			}

			return true;
		}
		else if (sup instanceof ObjectNot) {
			return isValidSubClass(((ObjectNot) sup).getArg());
		}
		else if (sup instanceof ObjectSome) {
			return ((ObjectSome) sup).getQualification().isNamed();
		}
		else if (sup instanceof DataSome) {
			return isValidDataRange(((DataSome) sup).getQualification());
		}
		else {
			return false;
		}
	}

	/**
	 * Only listed named datatypes and intersections of valid ranges pass; an empty intersection
	 * passes, and any other range form returns false.
	 */
	private boolean isValidDataRange(Datatype range) {
		if (range instanceof NamedDatatype) {
			return isValidDatatype((NamedDatatype) range);
		}
		else if (range instanceof DataAnd) {
			for (Datatype r : ((DataAnd) range).getArgs()) {
				if (!isValidDataRange(r)) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Tests membership in 19 datatype constants using equals; any named datatype outside that list
	 * is rejected.
	 */
	private boolean isValidDatatype(NamedDatatype datatype) {
		if (!datatype.equals(Datatypes.LANG_STRING)
		    && !datatype.equals(Datatypes.XML_LITERAL)
		    && !datatype.equals(Datatypes.LITERAL)
		    && !datatype.equals(Datatypes.REAL)
		    && !datatype.equals(Datatypes.RATIONAL)
		    && !datatype.equals(Datatypes.DECIMAL)
		    && !datatype.equals(Datatypes.INTEGER)
		    && !datatype.equals(Datatypes.NON_NEGATIVE_INTEGER)
		    && !datatype.equals(Datatypes.STRING)
		    && !datatype.equals(Datatypes.NORMALIZED_STRING)
		    && !datatype.equals(Datatypes.TOKEN)
		    && !datatype.equals(Datatypes.NAME)
		    && !datatype.equals(Datatypes.NCNAME)
		    && !datatype.equals(Datatypes.NMTOKEN)
		    && !datatype.equals(Datatypes.HEX_BINARY)
		    && !datatype.equals(Datatypes.BASE_64_BINARY)
		    && !datatype.equals(Datatypes.ANY_URI)
		    && !datatype.equals(Datatypes.DATE_TIME)
		    && !datatype.equals(Datatypes.DATE_TIME_STAMP)
				) {
			return false;
		}

		return true;
	}

	@Override
	public Boolean visit(SubClassOf axiom) {
		return isValidSubClass(axiom.getSub()) && isValidSuperClass(axiom.getSuper());
	}

	@Override
	public Boolean visit(EquivalentClasses axiom) {
		// Each operand must be valid on the left, because each one ends up on the left of an
		// implied subclass axiom (A under B, or A under not B), and a negated operand is valid on
		// the right only if it is valid on the left.
		for (ClassExpression arg : axiom.getArgs()) {
			if (!isValidSubClass(arg)) {
				return false;
			}
		}

		return true;
	}

	@Override
	public Boolean visit(DisjointClasses axiom) {
		for (ClassExpression arg : axiom.getArgs()) {
			if (!isValidSubClass(arg)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Property hierarchy, equivalence, disjointness, inverse and characteristic axioms are
	 * accepted without looking at the properties.
	 */
	@Override
	public Boolean visit(SubObjectPropertyOf axiom) {
		return true;
	}

	@Override
	public Boolean visit(EquivalentObjectProperties axiom) {
		return true;
	}

	@Override
	public Boolean visit(DisjointObjectProperties axiom) {
		return true;
	}

	@Override
	public Boolean visit(InverseProperties axiom) {
		return true;
	}

	@Override
	public Boolean visit(ObjectPropertyDomain axiom) {
		// Domains are checked as right-hand class expressions; data property ranges are checked as
		// data ranges.
		return isValidSuperClass(axiom.getDomain());
	}

	@Override
	public Boolean visit(ObjectPropertyRange axiom) {
		return isValidSuperClass(axiom.getRange());
	}

	@Override
	public Boolean visit(Reflexive axiom) {
		return true;
	}

	@Override
	public Boolean visit(Irreflexive axiom) {
		return true;
	}

	@Override
	public Boolean visit(Symmetric axiom) {
		return true;
	}

	@Override
	public Boolean visit(Asymmetric axiom) {
		return true;
	}

	@Override
	public Boolean visit(SubDataPropertyOf axiom) {
		return true;
	}

	@Override
	public Boolean visit(EquivalentDataProperties axiom) {
		return true;
	}

	@Override
	public Boolean visit(DisjointDataProperties axiom) {
		return true;
	}

	@Override
	public Boolean visit(DataPropertyDomain axiom) {
		return isValidSuperClass(axiom.getDomain());
	}

	@Override
	public Boolean visit(DataPropertyRange axiom) {
		return isValidDataRange(axiom.getRange());
	}

	@Override
	public Boolean visit(DifferentIndividuals axiom) {
		// One anonymous individual rejects the whole axiom; an axiom with no arguments passes.
		for (Individual arg : axiom.getArgs()) {
			if (arg.isAnon()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public Boolean visit(ObjectPropertyAssertion axiom) {
		// Object assertions need both individuals to be named, while data assertions check only
		// the subject.
		return axiom.getObject().isNamed() && axiom.getSubject().isNamed();
	}

	@Override
	public Boolean visit(DataPropertyAssertion axiom) {
		return axiom.getSubject().isNamed();
	}

	@Override
	public Boolean visit(TypeAssertion axiom) {
		// The type must itself be named, so a complex expression is rejected here even when it
		// would be a valid right-hand side.
		return axiom.getType().isNamed() && axiom.getIndividual().isNamed();
	}
}
