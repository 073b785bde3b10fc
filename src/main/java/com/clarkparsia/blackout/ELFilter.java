/*
 * Decides, axiom by axiom, whether an ontology axiom fits the EL profile, each visit method
 * answering true or false for one axiom kind. Class expressions are checked by the recursive
 * isValidClassExpression and data ranges by isValidDataRange, which uses the fixed datatype set.
 * Properties are accepted only when Properties.isBuiltIn reports them as not built in. The
 * constructor hands OWLProfile.EL to ProfileFilterBase.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.NegativeDataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.NegativeObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.Properties;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataOneOf;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectSelf;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.entity.OneOf;
import com.clarkparsia.pellet.api.term.entity.Property;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public final class ELFilter extends ProfileFilterBase {
	/**
	 * Named datatypes that isValidDatatype accepts; a data range naming any datatype outside this
	 * set fails the check, even when it is nested inside an intersection.
	 */
	private static Set<NamedDatatype> SUPPORTED_DATATYPES = ImmutableSet.<NamedDatatype>builder()
		.add(Datatypes.LANG_STRING)
		.add(Datatypes.XML_LITERAL)
		.add(Datatypes.LITERAL)
		.add(Datatypes.REAL)
		.add(Datatypes.RATIONAL)
		.add(Datatypes.DECIMAL)
		.add(Datatypes.INTEGER)
		.add(Datatypes.NON_NEGATIVE_INTEGER)
		.add(Datatypes.STRING)
		.add(Datatypes.NORMALIZED_STRING)
		.add(Datatypes.TOKEN)
		.add(Datatypes.NAME)
		.add(Datatypes.NCNAME)
		.add(Datatypes.NMTOKEN)
		.add(Datatypes.HEX_BINARY)
		.add(Datatypes.BASE_64_BINARY)
		.add(Datatypes.ANY_URI)
		.add(Datatypes.DATE_TIME)
		.add(Datatypes.DATE_TIME_STAMP)
		.build();

	/**
	 * Default constructor
	 */
	public ELFilter() {
		// Ties this filter to the EL profile in the base class; the visit methods below supply the
		// per-axiom answers.
		super(OWLProfile.EL);
	}

	/**
	 * The key class of a HasKey axiom is held to exactly the same rules as any other class
	 * expression.
	 */
	private boolean isValidSubClass(final ClassExpression ce) {
		return isValidClassExpression(ce);
	}

	/**
	 * Recursive check where named classes pass at once and compound expressions pass only if all
	 * their parts pass, so an intersection of a named class with an existential over a
	 * non-built-in property and a named filler is accepted. Any expression type not matched below
	 * returns false.
	 */
	private boolean isValidClassExpression(final ClassExpression ce) {
		if (ce.isNamed()) {
			return true;
		}
		else if (ce instanceof ObjectAnd) {
			for (ClassExpression arg : ((ObjectAnd)ce).getArgs()) {
				if (!isValidClassExpression(arg)) {
					return false;
				}
			}
			return true;
		}
		else if (ce instanceof OneOf) {
			// Only single-element enumerations pass, and that element must be a named individual
			// or a literal; an enumeration of two individuals returns false here.
			if (((OneOf) ce).getArgs().size() == 1) {
				for (Object arg : ((OneOf) ce).getArgs()) {
					if (!(arg instanceof NamedIndividual) && !(arg instanceof LiteralValue)) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
		else if (ce instanceof ObjectSome) {
			// An object existential needs a non-built-in property and a filler that itself passes
			// this check recursively.
			return isValidProperty(((ObjectSome) ce).getProperty()) && isValidClassExpression(((ObjectSome) ce).getQualification());
		}
		else if (ce instanceof ObjectHasValue) {
			// Besides the property check, the value individual must be named; an anonymous value
			// makes the expression invalid.
			return isValidProperty(((ObjectHasValue) ce).getProperty()) && ((ObjectHasValue) ce).getValue().isNamed();
		}
		else if (ce instanceof ObjectSelf) {
			return isValidProperty(((ObjectSelf) ce).getProperty());
		}
		else if (ce instanceof DataSome) {
			// A data existential is judged only by its data range; its property is not examined.
			return isValidDataRange(((DataSome) ce).getQualification());
		}
		else if (ce instanceof DataHasValue) {
			// Data value restrictions are accepted with no further check.
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Named datatypes must be in the supported set, intersections need every member valid, and
	 * enumerations must hold exactly one value; any other range returns false.
	 */
	private boolean isValidDataRange(final Datatype range) {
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
		else if (range instanceof DataOneOf) {
			return ((DataOneOf) range).getArgs().size() == 1;
		}
		else {
			return false;
		}
	}

	private boolean isValidDatatype(final NamedDatatype datatype) {
		return SUPPORTED_DATATYPES.contains(datatype);
	}

	private boolean isValidProperty(final Property property) {
		// A property is valid exactly when it is not one of the built-in properties.
		return !Properties.isBuiltIn(property);
	}

	/**
	 * Fails on the first built-in property; an empty collection yields true.
	 */
	private boolean isValidProperties(final Iterable<? extends Property> properties) {
		for (Property property : properties) {
			if (!isValidProperty(property)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Boolean visit(final SubClassOf axiom) {
		// Both sides must pass the same class expression rules.
		return isValidClassExpression(axiom.getSub()) && isValidClassExpression(axiom.getSuper());
	}

	@Override
	public Boolean visit(final EquivalentClasses axiom) {
		// Every member must pass; an axiom with no members yields true.
		for (ClassExpression arg : axiom.getArgs()) {
			if (!isValidClassExpression(arg)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Boolean visit(final DisjointClasses axiom) {
		// Same rule as for equivalent classes: every member must pass.
		for (ClassExpression arg : axiom.getArgs()) {
			if (!isValidClassExpression(arg)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Boolean visit(final EquivalentObjectProperties axiom) {
		return isValidProperties(axiom.getArgs());
	}

	@Override
	public Boolean visit(final SubObjectPropertyOf axiom) {
		return isValidProperty(axiom.getSub()) && isValidProperty(axiom.getSuper());
	}

	@Override
	public Boolean visit(final SubObjectPropertyChain axiom) {
		// Each property in the chain and the super property must be non-built-in.
		return isValidProperties(axiom.getSub()) && isValidProperty(axiom.getSuper());
	}

	@Override
	public Boolean visit(final ObjectPropertyDomain axiom) {
		// Checks the property and the domain class expression; range axioms below follow the same
		// pattern.
		return isValidProperty(axiom.getProperty()) && isValidClassExpression(axiom.getDomain());
	}

	@Override
	public Boolean visit(final ObjectPropertyRange axiom) {
		return isValidProperty(axiom.getProperty()) && isValidClassExpression(axiom.getRange());
	}

	@Override
	public Boolean visit(final Reflexive axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final Transitive axiom) {
		return isValidProperty(axiom.getProperty());
	}

	@Override
	public Boolean visit(final SubDataPropertyOf axiom) {
		// Data property hierarchy, equivalence and disjointness axioms are accepted without
		// inspecting their properties.
		return true;
	}

	@Override
	public Boolean visit(final EquivalentDataProperties axiom) {
		return true;
	}

	@Override
	public Boolean visit(final DisjointDataProperties axiom) {
		return true;
	}

	@Override
	public Boolean visit(final DataPropertyDomain axiom) {
		// The property is not inspected; only the domain class expression decides.
		return isValidClassExpression(axiom.getDomain());
	}

	@Override
	public Boolean visit(final DataPropertyRange axiom) {
		// The range must pass the data range rules, including the supported datatype set.
		return isValidDataRange(axiom.getRange());
	}

	@Override
	public Boolean visit(final DataFunctional axiom) {
		// Functional data property axioms are accepted unconditionally.
		return true;
	}

	@Override
	public Boolean visit(final SameIndividual axiom) {
		// A single anonymous individual among the arguments rejects the whole axiom; the
		// different-individuals check below works the same way.
		for (Individual arg : axiom.getArgs()) {
			if (arg.isAnon()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Boolean visit(final DifferentIndividuals axiom) {
		for (Individual arg : axiom.getArgs()) {
			if (arg.isAnon()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Boolean visit(final TypeAssertion axiom) {
		// The asserted type must be a valid class expression and the individual must be named.
		return isValidClassExpression(axiom.getType()) && axiom.getIndividual().isNamed();
	}

	@Override
	public Boolean visit(final ObjectPropertyAssertion axiom) {
		// Only the individuals are checked; the property itself is not tested for being built in.
		return axiom.getObject().isNamed() && axiom.getSubject().isNamed();
	}

	@Override
	public Boolean visit(final NegativeObjectPropertyAssertion axiom) {
		return axiom.getObject().isNamed() && axiom.getSubject().isNamed();
	}

	@Override
	public Boolean visit(final DataPropertyAssertion axiom) {
		// Only the subject must be named; the property and the literal are not checked.
		return axiom.getSubject().isNamed();
	}

	@Override
	public Boolean visit(final NegativeDataPropertyAssertion axiom) {
		return axiom.getSubject().isNamed();
	}

	@Override
	public Boolean visit(final HasKey axiom) {
		// The key class and every key property must pass their checks.
		return isValidSubClass(axiom.getKeyClass()) && isValidProperties(axiom.getProperties());
	}

}
