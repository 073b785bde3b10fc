/*
 * Decides whether an axiom fits the OWL 2 RL profile: each visit method handles one axiom kind and
 * returns a Boolean by delegating to recursive checks on class expressions, data ranges and
 * properties. Subclass and superclass positions get different checks: isValidSubClass admits
 * unions, enumerations and existential restrictions, while isValidSuperClass admits negation,
 * universal restrictions and max cardinality 0 or 1. Property checks combine the overridable hooks
 * isValidSubProperty and isValidSuperProperty, and datatypes are matched against the fixed set
 * SUPPORTED_DATATYPES. The filter keeps no state of its own beyond that static set.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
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
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.NegativeDataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.NegativeObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.axiom.UnaryDataPropertyAxiom;
import com.clarkparsia.pellet.api.term.axiom.UnaryObjectPropertyAxiom;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.Properties;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.entity.Property;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>
 * Profile filter that distinguishes if input axioms are of OWL2RL type.
 * </p>
 */
public class RLFilter extends ProfileFilterBase {

	/**
	 * supported datatypes in OWL2RL
	 */
	protected static Set<NamedDatatype> SUPPORTED_DATATYPES = ImmutableSet
																	.<NamedDatatype> builder()
																	.add(Datatypes.LANG_STRING)
																	.add(Datatypes.XML_LITERAL)
																	.add(Datatypes.LITERAL)
																	.add(Datatypes.DECIMAL)
																	.add(Datatypes.INTEGER)
																	.add(Datatypes.NON_NEGATIVE_INTEGER)
																	.add(Datatypes.NON_POSITIVE_INTEGER)
																	.add(Datatypes.POSITIVE_INTEGER)
																	.add(Datatypes.NEGATIVE_INTEGER)
																	.add(Datatypes.LONG)
																	.add(Datatypes.INT)
																	.add(Datatypes.SHORT)
																	.add(Datatypes.BYTE)
																	.add(Datatypes.UNSIGNED_LONG)
																	.add(Datatypes.UNSIGNED_INT)
																	.add(Datatypes.UNSIGNED_SHORT)
																	.add(Datatypes.UNSIGNED_BYTE)
																	.add(Datatypes.FLOAT).add(Datatypes.DOUBLE)
																	.add(Datatypes.STRING)
																	.add(Datatypes.NORMALIZED_STRING)
																	.add(Datatypes.TOKEN).add(Datatypes.LANGUAGE)
																	.add(Datatypes.NAME).add(Datatypes.NCNAME)
																	.add(Datatypes.NMTOKEN).add(Datatypes.BOOLEAN)
																	.add(Datatypes.HEX_BINARY)
																	.add(Datatypes.BASE_64_BINARY)
																	.add(Datatypes.ANY_URI)
																	.add(Datatypes.DATE_TIME)
																	.add(Datatypes.DATE_TIME_STAMP).build();

	/**
	 * Create a new OWL2RL filter
	 */
	public RLFilter() {
		super(OWLProfile.RL);
	}

	/**
	 * Lets a subclass reuse every check below while passing its own profile value to the base
	 * class; the public constructor fixes it to OWLProfile.RL.
	 */
	protected RLFilter(OWLProfile theProfile) {
		super(theProfile);
	}

	/**
	 * Determine if the provided class expression is a valid sub class expression
	 * 
	 * @param sub the subclass expression
	 * @return true if it is valid, false otherwise
	 */
	protected boolean isValidSubClass(final ClassExpression sub) {
		// A named class passes in subclass position unless it is Classes.THING.
		if (sub.isNamed()) {
			// THING is rejected here, which is why the ObjectSome branch below accepts a THING
			// filler through a separate equals test.
			return !sub.equals(Classes.THING);
		}

		else if (sub instanceof ObjectAnd) {
			// Each conjunct must itself pass as a subclass; the first failure returns false, and
			// an intersection with no arguments passes.
			for (final ClassExpression arg : ((ObjectAnd) sub).getArgs()) {
				if (!isValidSubClass(arg)) {
					return false;
				}
			}
			return true;
		}

		else if (sub instanceof ObjectOr) {
			// Unions follow the same rule as intersections, so A or THING fails because THING
			// fails at the named-class test.
			for (final ClassExpression arg : ((ObjectOr) sub).getArgs()) {
				if (!isValidSubClass(arg)) {
					return false;
				}
			}
			return true;
		}
		else if (sub instanceof ObjectOneOf) {
			// An enumeration passes without its individuals being inspected.
			return true;
		}
		else if (sub instanceof ObjectSome) {
			// we allow only class expression OWL 2 RL supported in the filler
			return isValidProperty(((ObjectSome) sub).getProperty())
					&& (isValidSubClass(((ObjectSome) sub).getQualification()) || ((ObjectSome) sub)	.getQualification()
																										.equals(Classes.THING));
		}
		else if (sub instanceof ObjectHasValue) {
			// Only the property is checked; the value is not looked at.
			return isValidProperty(((ObjectHasValue) sub).getProperty());
		}

		else if (sub instanceof DataSome) {
			// Needs both a valid property and a filler that passes isValidDataRange, so a filler
			// of an unlisted datatype fails.
			return isValidProperty(((DataSome) sub).getProperty())
					&& isValidDataRange(((DataSome) sub).getQualification());
		}

		else if (sub instanceof DataHasValue) {
			// As with ObjectHasValue, only the property decides.
			return isValidProperty(((DataHasValue) sub).getProperty());
		}
		else {
			// we don't allow all other class expressions
			return false;
		}
	}

	/**
	 * Determine if the provided class expression is a valid super class expression
	 * 
	 * @param sup the super class expression
	 * @return true if it is valid, false otherwise
	 */
	protected boolean isValidSuperClass(final ClassExpression sup) {

		// Named classes follow the same THING rule as in subclass position.
		if (sup.isNamed()) {
			return !sup.equals(Classes.THING);
		}

		else if (sup instanceof ObjectAnd) {
			// Each conjunct is checked as a superclass; there is no ObjectOr branch here, so any
			// union on the right side ends in the final else and fails.
			for (final ClassExpression arg : ((ObjectAnd) sup).getArgs()) {
				if (!isValidSuperClass(arg)) {
					return false;
				}
			}

			return true;
		}
		else if (sup instanceof ObjectNot) {
			// the negated class must be a valid subclass expression
			return isValidSubClass(((ObjectNot) sup).getArg());
		}
		else if (sup instanceof ObjectAll) {
			// the filler must be a valid super class expression
			return isValidProperty(((ObjectAll) sup).getProperty())
					&& isValidSuperClass(((ObjectAll) sup).getQualification());
		}
		else if (sup instanceof ObjectHasValue) {
			// Has-value is allowed on both sides and checks only the property.
			return isValidProperty(((ObjectHasValue) sup).getProperty());
		}
		else if (sup instanceof ObjectMax) {
			// only cardinality 0 or 1 is allowed
			return (((ObjectMax) sup).getCardinality() == 0 || ((ObjectMax) sup).getCardinality() == 1)
					&& isValidProperty(((ObjectMax) sup).getProperty())
					&& (isValidSubClass(((ObjectMax) sup).getQualification()) || ((ObjectMax) sup)	.getQualification()
																									.equals(Classes.THING));
		}

		else if (sup instanceof DataAll) {
			// A universal data restriction needs a valid property and a filler that passes
			// isValidDataRange.
			return isValidProperty(((DataAll) sup).getProperty())
					&& isValidDataRange(((DataAll) sup).getQualification());
		}

		else if (sup instanceof DataHasValue) {
			// Only the property decides.
			return isValidProperty(((DataHasValue) sup).getProperty());
		}
		else if (sup instanceof DataMax) {
			// we allow only datatypes supported by OWL 2 RL
			return (((DataMax) sup).getCardinality() == 0 || ((DataMax) sup).getCardinality() == 1)
					&& isValidProperty(((DataMax) sup).getProperty())
					&& isValidDataRange(((DataMax) sup).getQualification());
		}
		else {
			// we don't allow all other class expressions
			return false;
		}
	}

	/**
	 * Determine if the provided class expression is a valid equivalent class expression
	 * 
	 * @param eq the class expression
	 * @return true if it is valid, false otherwise
	 */
	private boolean isValidEquivClass(final ClassExpression eq) {
		// Uses the same named-class rule as the other two checks: anything named passes except
		// THING.
		if (eq.isNamed()) {
			return !eq.equals(Classes.THING);
		}
		else if (eq instanceof ObjectAnd) {
			// Conjuncts are checked recursively with this same narrower test.
			for (final ClassExpression arg : ((ObjectAnd) eq).getArgs()) {
				if (!isValidEquivClass(arg)) {
					return false;
				}
			}

			return true;
		}
		else if (eq instanceof ObjectHasValue) {
			// Has-value restrictions pass on a valid property alone.
			return isValidProperty(((ObjectHasValue) eq).getProperty());
		}
		else if (eq instanceof DataHasValue) {
			return isValidProperty(((DataHasValue) eq).getProperty());
		}
		else {
			// Every other form is rejected, including unions and existential restrictions that
			// isValidSubClass would accept.
			return false;
		}
	}

	/**
	 * Determine if the provided data range is valid
	 * 
	 * @param range the data range
	 * @return true if it is valid, false otherwise
	 */
	protected boolean isValidDataRange(final Datatype range) {
		// A named datatype passes only if it is in SUPPORTED_DATATYPES.
		if (range instanceof NamedDatatype) {
			// check if the datatype is supported
			return isValidDatatype((NamedDatatype) range);
		}
		// An intersection of data ranges passes only if every argument does; an empty intersection
		// passes.
		if (range instanceof DataAnd) {
			for (final Datatype r : ((DataAnd) range).getArgs()) {
				if (!isValidDataRange(r)) {
					return false;
				}
			}

			return true;
		}

		else {
			// we don't allow all other datatypes
			return false;
		}
	}

	/**
	 * Determine if the provided datatype is valid
	 * 
	 * @param datatype the datatype
	 * @return true if it is valid, false otherwise
	 */
	protected boolean isValidDatatype(final NamedDatatype datatype) {
		// Plain membership test against the immutable static set.
		if (SUPPORTED_DATATYPES.contains(datatype)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Determine if the provided property is valid
	 * 
	 * @param property the property
	 * @return true if it is valid, false otherwise
	 */
	protected boolean isValidProperty(final Property property) {
		// Both hooks must agree. With the hooks as defined here, the result reduces to "the
		// property is not the top property", but a subclass can override either hook.
		return isValidSubProperty(property) && isValidSuperProperty(property);
	}

	/**
	 * Determine if the provided property is a valid sub property
	 * 
	 * @param property the property
	 * @return true if it is valid, false otherwise
	 */
	protected boolean isValidSubProperty(final Property property) {
		// Rejects the property only when Properties.isTop reports it as the top property.
		return !Properties.isTop(property);
	}

	/**
	 * Determine if the provided property is a valid super property
	 * 
	 * @param property the property
	 * @return true if it is valid, false otherwise
	 */
	protected boolean isValidSuperProperty(final Property property) {
		// Accepts every property; this is the hook a subclass overrides to restrict what may
		// appear on the super side.
		return true;
	}

	/**
	 * Applies the full property check to each element; the first failure returns false, and an
	 * empty iterable yields true.
	 */
	protected boolean isValidProperties(final Iterable<? extends Property> properties) {
		for (final Property property : properties) {
			if (!isValidProperty(property)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Boolean visit(final SubClassOf axiom) {
		// A subclass axiom passes when its left side passes the subclass rules and its right side
		// the superclass rules. For example, an ObjectSome on the left with an ObjectAll on the
		// right passes, but swapped it fails, since neither check has a branch for the other's
		// form.
		return isValidSubClass(axiom.getSub()) && isValidSuperClass(axiom.getSuper());
	}

	@Override
	public Boolean visit(final EquivalentClasses axiom) {
		// Every member must pass as both a subclass and a superclass. A named class passes, but an
		// ObjectSome member fails the superclass check and an ObjectNot member fails the subclass
		// check.
		for (final ClassExpression arg : axiom.getArgs()) {
			if (!(isValidSubClass(arg) && isValidSuperClass(arg))) {
				return false;
			}
		}

		return true;
	}

	@Override
	public Boolean visit(final DisjointClasses axiom) {
		// Disjointness checks each member only against the subclass rules.
		for (final ClassExpression arg : axiom.getArgs()) {
			if (!isValidSubClass(arg)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Boolean visit(final SubObjectPropertyOf axiom) {
		// Each side gets only its own hook. With the hooks as defined here, a top property on the
		// right passes, while on the left it fails.
		return isValidSubProperty(axiom.getSub()) && isValidSuperProperty(axiom.getSuper());
	}

	@Override
	public Boolean visit(final SubObjectPropertyChain axiom) {
		// Every link in the chain must pass the full property check; the super property needs only
		// the super hook.
		return isValidProperties(axiom.getSub()) && isValidSuperProperty(axiom.getSuper());
	}

	@Override
	public Boolean visit(final EquivalentObjectProperties axiom) {
		// All equivalent properties need the full check.
		return isValidProperties(axiom.getArgs());
	}

	@Override
	public Boolean visit(final DisjointObjectProperties axiom) {
		// Same rule as for equivalent properties.
		return isValidProperties(axiom.getArgs());
	}

	@Override
	public Boolean visit(final InverseProperties axiom) {
		// Both the property and its inverse need the full check.
		return isValidProperty(axiom.getProperty()) && isValidProperty(axiom.getInverseProperty());
	}

	@Override
	public Boolean visit(final ObjectPropertyDomain axiom) {
		// The domain must pass as a superclass expression, so an existential domain fails.
		return isValidProperty(axiom.getProperty()) && isValidSuperClass(axiom.getDomain());
	}

	@Override
	public Boolean visit(final ObjectPropertyRange axiom) {
		// The range is checked with the same superclass rules as the domain.
		return isValidProperty(axiom.getProperty()) && isValidSuperClass(axiom.getRange());
	}

	@Override
	public Boolean visit(final ObjectFunctional axiom) {
		// Only the property is checked, read through the UnaryObjectPropertyAxiom view of the
		// axiom.
		return isValidProperty(((UnaryObjectPropertyAxiom) axiom).getProperty());
	}

	@Override
	public Boolean visit(final ObjectInverseFunctional axiom) {
		return isValidProperty(((UnaryObjectPropertyAxiom) axiom).getProperty());
	}

	@Override
	public Boolean visit(final Irreflexive axiom) {
		// Property characteristics such as this one and the three that follow check only that the
		// property is valid.
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final Symmetric axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final Asymmetric axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final Transitive axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final SubDataPropertyOf axiom) {
		// Same split as sub object properties: the sub side gets the sub hook and the super side
		// the super hook.
		return isValidSubProperty(axiom.getSub()) && isValidSuperProperty(axiom.getSuper());
	}

	@Override
	public Boolean visit(final EquivalentDataProperties axiom) {
		// All members need the full property check.
		return isValidProperties(axiom.getArgs());
	}

	@Override
	public Boolean visit(final DisjointDataProperties axiom) {
		return isValidProperties(axiom.getArgs());
	}

	@Override
	public Boolean visit(final DataPropertyDomain axiom) {
		// A data property domain is a class expression, so it uses the superclass rules.
		return isValidProperty(axiom.getProperty()) && isValidSuperClass(axiom.getDomain());
	}

	@Override
	public Boolean visit(final DataPropertyRange axiom) {
		// A data property range is a data range, so it must pass isValidDataRange.
		return isValidProperty(axiom.getProperty()) && isValidDataRange(axiom.getRange());
	}

	@Override
	public Boolean visit(final DataFunctional axiom) {
		// Only the property is checked, read through the UnaryDataPropertyAxiom view.
		return isValidProperty(((UnaryDataPropertyAxiom) axiom).getProperty());
	}

	@Override
	public Boolean visit(final SameIndividual axiom) {
		// Equality and inequality axioms between individuals pass without their individuals being
		// inspected.
		return true;
	}

	@Override
	public Boolean visit(final DifferentIndividuals axiom) {
		return true;
	}

	@Override
	public Boolean visit(final TypeAssertion axiom) {
		// The asserted type must pass as a superclass expression, so asserting an ObjectSome or
		// ObjectOr type fails.
		return isValidSuperClass(axiom.getType());
	}

	@Override
	public Boolean visit(final ObjectPropertyAssertion axiom) {
		// Property assertions, positive or negative, object or data, pass unconditionally.
		return true;
	}

	@Override
	public Boolean visit(final NegativeObjectPropertyAssertion axiom) {
		return true;
	}

	@Override
	public Boolean visit(final DataPropertyAssertion axiom) {
		return true;
	}

	@Override
	public Boolean visit(final NegativeDataPropertyAssertion axiom) {
		return true;
	}

	@Override
	public Boolean visit(final HasKey axiom) {
		// The key class must pass as a subclass expression and every key property the full check;
		// an empty property list passes that second test.
		return isValidSubClass(axiom.getKeyClass()) && isValidProperties(axiom.getProperties());
	}

}
