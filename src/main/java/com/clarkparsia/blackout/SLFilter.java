package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.DataInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataOneOf;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.entity.OneOf;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.api.term.rule.Rule;

import java.util.Iterator;

/**
 * An {@link RLFilter} extension that accepts the SL fragment.
 *
 */
public final class SLFilter extends RLFilter {
	public SLFilter(){
		super(OWLProfile.ALL);
	}

	/**
	 * Checks whether a class expression is allowed on the LHS of a subclass axiom.
	 * (C and B) or (D or A and B) is SL. This is because (D or A and B) simply produces a disjunction: D or (A and B),
	 * or in other words: D(X) :- body and A(X) :- body
	 *
	 * @param sub The class expression that appears in the subclass axiom
	 * @return   The subclass is valid.
	 */
	@Override
	protected boolean isValidSubClass(ClassExpression sub) {
		// Any single named class is fine.
		if (sub.isNamed()) {
			return true;
		}
		// And then check each:
		else if (sub instanceof ObjectAnd){
			for (ClassExpression arg : ((ObjectAnd)sub).getArgs()){
				if (!isValidSubClass(arg)) {
					return false;
				}
			}
			return true;
		}
		// Same for or. As C or (A and B) or (D and E) is SL:
		// C(X) :- body
		// A(X) :- body, B(X) :- body
		// D(X) :- big body, E(X) :- big body
		// Note: we are generating a Head/Body
		else if (sub instanceof ObjectOr){
			for (ClassExpression arg : ((ObjectOr)sub).getArgs()){
				if (!isValidSubClass(arg)) {
					return false;
				}
			}
			return true;
		}

		else if (sub instanceof ObjectOneOf){
			// Any enumeration is accepted on the left, whatever its size.
			return true;
		}
		// Then, there are just a few legal cases:
		else if (sub instanceof ObjectSome) {
			// The filler of an existential on the left must itself be a valid subclass expression,
			// checked recursively.
			return isValidProperty(((ObjectSome)sub).getProperty()) && isValidSubClass(((ObjectSome)sub).getQualification());
		} else if (sub instanceof ObjectHasValue) {
			return isValidProperty(((ObjectHasValue)sub).getProperty());
		} else if (sub instanceof DataSome) {
			return isValidProperty(((DataSome)sub).getProperty()) && isValidDataRange(((DataSome)sub).getQualification());
		} else if (sub instanceof DataHasValue) {
			return isValidProperty(((DataHasValue)sub).getProperty());
		}
		// In other case, it's not valid.
		else {
			return false;
		}
	}

	/**
	 * Checks whether a class expression is allowed on the RHS of a subclass axiom.
	 * Negation is only accepted over expressions that are valid subclasses.
	 *
	 * @param sup The class expression that appears in the super class axiom
	 * @return `true` if and only if sup is SL.
	 *
	 */
	@Override
	protected boolean isValidSuperClass(ClassExpression sup) {
		// Any named class fits here.
		if (sup.isNamed()){
			return true;
		}
		// Intersection (∧) is totally fine in this logic.
		else if (sup instanceof ObjectAnd){
			for (ClassExpression arg : ((ObjectAnd)sup).getArgs()) {
				if (!isValidSuperClass(arg)) {
					return false;
				}
			}
			return true;
		}
		// Some style is also fine.
		else if (sup instanceof ObjectSome) {
			return isValidProperty(((ObjectSome)sup).getProperty()) && isValidSuperClass(((ObjectSome)sup).getQualification());
		}
		// Negation is allowed only over valid subclass expressions.
		else if (sup instanceof ObjectNot) {
			// A ⊑ ¬C is equivalent to A ⊓ C ⊑ ⊥, so C ends up in a rule body and must pass the
			// subclass check.
			return isValidSubClass(((ObjectNot)sup).getArg());
		}

		else if (sup instanceof ObjectAll) {
			// A universal on the right keeps its filler on the right, so the filler is checked as
			// a superclass.
			return isValidProperty(((ObjectAll)sup).getProperty()) && isValidSuperClass(((ObjectAll)sup).getQualification());
		} else if (sup instanceof ObjectHasValue) {
			return isValidProperty(((ObjectHasValue)sup).getProperty());
		} else if (sup instanceof ObjectMax) {
			// Only cardinality 0 or 1 is accepted. The qualification is checked with the subclass
			// rules, not the superclass rules.
			return (((ObjectMax)sup).getCardinality() == 0 || ((ObjectMax)sup).getCardinality() == 1)
			&& isValidProperty(((ObjectMax)sup).getProperty()) && isValidSubClass(((ObjectMax)sup).getQualification());
		} else if (sup instanceof DataAll) {
			return isValidProperty(((DataAll)sup).getProperty()) && isValidDataRange(((DataAll)sup).getQualification());
		} else if (sup instanceof DataSome) {
			return isValidProperty(((DataSome)sup).getProperty()) && isValidDataRange(((DataSome)sup).getQualification());
		} else if (sup instanceof DataHasValue) {
			return isValidProperty(((DataHasValue)sup).getProperty());
		} else if (sup instanceof DataMax) {
			return (((DataMax)sup).getCardinality() == 0 || ((DataMax)sup).getCardinality() == 1)
			&& isValidProperty(((DataMax)sup).getProperty()) && isValidDataRange(((DataMax)sup).getQualification());
		} else if (sup instanceof OneOf) {
			// Only a one-member enumeration is accepted, and its member must be a named individual
			// or a literal. {a} passes, while {a, b} and {} fail.
			if (((OneOf)sup).getArgs().size() == 1){
				for (Iterator<?> i = ((OneOf)sup).getArgs().iterator(); i.hasNext();) {
					Object o = i.next();
					if (!(o instanceof NamedIndividual || o instanceof LiteralValue)) {
						return false;
					}
				}
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	@Override
	protected boolean isValidDataRange(Datatype range) {
		if (range instanceof NamedDatatype) {
			return isValidDatatype((NamedDatatype)range);
		} else if (range instanceof DataAnd) {
			for (Datatype r : ((DataAnd)range).getArgs()) {
				if (!isValidDataRange(r)) {
					return false;
				}
			}
			return true;
		} else if (range instanceof RestrictedDatatype) {
			// Only the base datatype is checked. The facets of the restriction are not examined.
			return isValidDatatype(((RestrictedDatatype)range).getDatatype());
		} else if (range instanceof DataOneOf) {
			// Any literal enumeration is accepted, whatever its size.
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected boolean isValidDatatype(NamedDatatype datatype) {
		// Accepts built-in datatypes and any datatype whose string form lacks the XML Schema
		// namespace. A non-built-in name in that namespace is rejected.
		return Datatypes.isBuiltIn(datatype) || !datatype.toString().contains("http://www.w3.org/2001/XMLSchema#");
	}

	@Override
	public Boolean visit(Reflexive axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(DataInverseFunctional axiom) {
		return isValidProperty((axiom).getProperty());
	}

	@Override
	public Boolean visit(Rule axiom) {
		// Rules are accepted without looking at their atoms.
		return true;
	}
}
