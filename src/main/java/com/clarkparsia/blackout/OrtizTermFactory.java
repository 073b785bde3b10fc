/*
 * Static helpers that turn ontology-API entities, properties, datatype restrictions and built-ins
 * into this package's terms. Most of them delegate to TermFactory.atom, constant or atomID with a
 * fixed TermType. Class and property assertions take their predicate name from the entity, while
 * type, fact, TBox, cardinality and literal-inequality atoms use fixed names such as "TYPE" or
 * "MAX_CARDINALITY". Datatype restrictions go through the ontology API's own term factory and a
 * FunctionAtomRewriter, and are then clausified back into local terms. The class keeps no state,
 * so calls can come in any order.
 */
package com.clarkparsia.blackout;

import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.builtins.FunctionAtomRewriter;
import com.clarkparsia.pellet.api.term.entity.AnonIndividual;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.InverseObjectProperty;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.MaxCardinalityRestriction;
import com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.query.DatatypeAtom;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Maps;

public final class OrtizTermFactory {

	/**
	 * Throws rather than returning, so the class can never be instantiated, not even reflectively;
	 * every member is static.
	 */
	private OrtizTermFactory() {
		throw new AssertionError();
	}

	/**
	 * Wraps the atom built by classAssertion in TermFactory.view; the overload below does the same
	 * with propertyAssertion.
	 */
	public static FunctionalTerm view(NamedClass namedClass, Term arg) {
		return TermFactory.view(classAssertion(namedClass, arg));
	}

	public static FunctionalTerm view(Property property, Term arg1, Term arg2) {
		return TermFactory.view(propertyAssertion(property, arg1, arg2));
	}

	public static FunctionalTerm classAssertion(NamedClass namedClass, Term theArg) {
		String theClassName = namedClass.getName();
		// A class name containing the substring AUX anywhere, e.g. "C_AUX1", gets the auxiliary
		// class-assertion type instead of the ordinary one; the class name is the predicate name
		// in both cases.
		if (theClassName.contains("AUX")) {
			return TermFactory.atom(theClassName, TermType.AUXILIARY_CLASS_ASSERTION, theArg);
		}

		return TermFactory.atom(theClassName, TermType.CLASS_ASSERTION, theArg);
	}

	static FunctionalTerm propertyAssertion(Property property, Term arg1, Term arg2) {
		String propertyName = null;
		// Named object properties use their own name; other object properties are reduced to their
		// underlying named property. If that property is an inverse, the arguments are swapped, so
		// inverse(p) applied to (a, b) becomes p(b, a).
		if (property instanceof ObjectProperty) {
			if (property instanceof NamedTerm) {
				propertyName = ((NamedTerm) property).getName();
			}
			else {
				propertyName = ((ObjectProperty) property).getNamedProperty().getName();
				if (property instanceof InverseObjectProperty) {
					return TermFactory.atom(propertyName, TermType.PROPERTY_ASSERTION, arg2, arg1);
				}
			}
		}
		else if (property instanceof NamedDataProperty) {
			propertyName = ((NamedDataProperty) property).getName();
		}
		else if (property instanceof NamedAnnotationProperty) {
			propertyName = ((NamedAnnotationProperty) property).getName();
		}

		return TermFactory.atom(propertyName, TermType.PROPERTY_ASSERTION, arg1, arg2);
	}

	/**
	 * These builders use a fixed predicate name and put the class or property in an argument slot,
	 * so it can be a variable; atoms of one kind then differ only in their arguments.
	 */
	static FunctionalTerm typeAssertion(Term individual, Variable classVariable) {
		return TermFactory.atom("TYPE", TermType.TYPE_ASSERTION, individual, classVariable);
	}

	static FunctionalTerm directTypeAssertion(Term individual, Term classTerm) {
		return TermFactory.atom("DIRECT_TYPE", TermType.DIRECT_TYPE_ASSERTION, individual, classTerm);
	}

	static FunctionalTerm propertyFactAssertion(Term subject, Variable propertyVariable, Term object) {
		return TermFactory.atom("FACT", TermType.FACT_PROPERTY_ASSERTION, subject, propertyVariable, object);
	}

	/**
	 * The caller picks the TermType, so the single "TBOX" name covers several TBox assertion
	 * kinds.
	 */
	static FunctionalTerm TBoxAssertion(Term subject, Term property, Term object, TermType type) {
		return TermFactory.atom("TBOX", type, subject, property, object);
	}

	/**
	 * The constant's TermType follows the entity's runtime kind; named and anonymous individuals
	 * both become INDIVIDUAL constants.
	 */
	public static Term constant(Entity entity) {
		if (entity instanceof NamedClass) {
			return TermFactory.constant(((NamedClass) entity).getName(), TermType.CLASS_CONSTANT);
		}
		else if (entity instanceof NamedProperty) {
			return TermFactory.constant(((NamedProperty) entity).getName(), TermType.PROPERTY_CONSTANT);
		}
		else if (entity instanceof NamedIndividual) {
			return TermFactory.constant(((NamedIndividual) entity).getName(), TermType.INDIVIDUAL);
		}
		else if (entity instanceof AnonIndividual) {
			return TermFactory.constant(((AnonIndividual) entity).getName(), TermType.INDIVIDUAL);
		}
		else if (entity instanceof NamedDatatype) {
			return TermFactory.constant(((NamedDatatype) entity).getName(), TermType.DATATYPE_CONSTANT);
		}
		else if (entity instanceof com.clarkparsia.pellet.api.term.entity.Literal) {
			// A language-tagged literal keeps its tag and ignores its datatype. Otherwise the
			// datatype name is parsed as a URI, and if that parse fails the literal's whole
			// toString becomes the name of an untyped literal.
			if (((com.clarkparsia.pellet.api.term.entity.Literal) entity).hasLanguage()) {
				return literal(((com.clarkparsia.pellet.api.term.entity.Literal) entity).getLexicalValue(), ((com.clarkparsia.pellet.api.term.entity.Literal) entity).getLanguage());
			}
			else {
				try {
					return literal(((com.clarkparsia.pellet.api.term.entity.Literal) entity).getLexicalValue(), new URI(((com.clarkparsia.pellet.api.term.entity.Literal) entity).getDatatype().getName()));
				}
				catch (URISyntaxException e) {
					return literal(entity.toString());
				}
			}
		}
		else {
			// Any other entity becomes an untyped constant named by its toString.
			return TermFactory.constant(entity.toString());
		}
	}

	static Collection<Term> negativeDatatypeAssertion(FunctionAtomRewriter theFunctionAtomRewriter, Datatype theDataType, Term theTerm) {
		return datatypeAssertion(theFunctionAtomRewriter, theDataType, theTerm, false);
	}

	static Collection<Term> datatypeAssertion(FunctionAtomRewriter theFunctionAtomRewriter, Datatype theDataType, Term theTerm) {
		return datatypeAssertion(theFunctionAtomRewriter, theDataType, theTerm, true);
	}

	/**
	 * The term's name becomes an ontology-API literal variable, which is wrapped in a datatype
	 * atom and rewritten to a filter atom, negated when positive is false. The map lets the
	 * clausifier put the original term back in place of that variable. When the rewriter returns
	 * null, no clauses result and an empty immutable list is returned.
	 */
	private static Collection<Term> datatypeAssertion(FunctionAtomRewriter theFunctionAtomRewriter, Datatype theDataType, Term theTerm, boolean positive) {
		final LiteralValue aLiteralValue = com.clarkparsia.pellet.api.term.TermFactory.literalVariable(theTerm.getName());
		final DatatypeAtom aDatatypeAtom = com.clarkparsia.pellet.api.term.TermFactory.datatypeAtom(theDataType, aLiteralValue);
		final FilterAtom aFilterAtom = theFunctionAtomRewriter.rewrite(aDatatypeAtom, positive);

		if (aFilterAtom != null) {
			Map<com.clarkparsia.pellet.api.term.Term, Term> aVarsMap = Maps.newHashMap();
			aVarsMap.put(aLiteralValue, theTerm);

			final FilterClausificationVisitor aRuleAtomVisitor = new FilterClausificationVisitor(aVarsMap);
			return aRuleAtomVisitor.clausify(aFilterAtom);
		}

		return ImmutableList.of();
	}

	static FunctionalTerm maxAssertion(MaxCardinalityRestriction restriction, Term theTerm) {
		// The arguments are, in order, the cardinality as a decimal string (3 becomes "3"), the
		// property and the qualification by toString, and then the restricted term.
		final Term cardinality = TermFactory.constant(Integer.toString(restriction.getCardinality()));
		final Term property = TermFactory.constant(restriction.getProperty().toString());
		final Term qualification = TermFactory.constant(restriction.getQualification().toString());
		final TermType type = restriction instanceof ObjectMax ? TermType.MAX_CARDINALITY_ASSERTION : TermType.MAX_CARDINALITY_ASSERTION;

		return TermFactory.atom("MAX_CARDINALITY", type, ImmutableList.of(cardinality, property, qualification, theTerm));
	}

	/**
	 * Eval and bind differ only in this flag: eval passes false and bind passes true. The varargs
	 * overloads first copy their arguments into an immutable list.
	 */
	private static Term swrlBuiltInAssertion(Function theFunction, boolean theFilter, Iterable<Term> theArgs) {
		return new SWRLBuiltIn(theFunction, theFilter, theArgs);
	}

	static Term swrlEvalAssertion(Function theFunction, Term... theArgs) {
		return swrlBuiltInAssertion(theFunction, false, ImmutableList.copyOf(theArgs));
	}

	static Term swrlEvalAssertion(Function theFunction, Iterable<Term> theArgs) {
		return swrlBuiltInAssertion(theFunction, false, theArgs);
	}

	static Term swrlBindAssertion(Function theFunction, Term... theArgs) {
		return swrlBuiltInAssertion(theFunction, true, ImmutableList.copyOf(theArgs));
	}

	static Term swrlBindAssertion(Function theFunction, Iterable<Term> theArgs) {
		return swrlBuiltInAssertion(theFunction, true, theArgs);
	}

	static FunctionalTerm metaproperty(String name) {
		return TermFactory.atom(name, TermType.META_PROPERTY, ImmutableList.of());
	}

	/**
	 * The predicate is the OWL sameAs IRI with its own equality TermType; inequalityAssertion uses
	 * the OWL differentFrom IRI.
	 */
	static FunctionalTerm equalityAssertion(Term term1, Term term2) {
		return TermFactory.atom("http://www.w3.org/2002/07/owl#sameAs", TermType.EQUALITY_PROPERTY_ASSERTION, term1, term2);
	}

	static FunctionalTerm inequalityAssertion(Term term1, Term term2) {
		return TermFactory.atom("http://www.w3.org/2002/07/owl#differentFrom", TermType.PROPERTY_ASSERTION, term1, term2);
	}

	static FunctionalTerm inequalityLiterals(Term term1, Term term2) {
		return TermFactory.atom("DIFFERENT_LITERALS", TermType.INEQUALITY_LITERALS_PROPERTY_ASSERTION, term1, term2);
	}

	/**
	 * All three literal factories compute the id from the lexical form and the LITERAL type alone;
	 * a language tag or datatype is stored in the Literal but is not passed to atomID.
	 */
	static Literal literal(String theName) {
		long id = TermFactory.atomID(theName, TermType.LITERAL);

		return new Literal(id, theName);
	}

	static Literal literal(String theName, String theLanguage) {
		long id = TermFactory.atomID(theName, TermType.LITERAL);

		return new Literal(id, theName, theLanguage);
	}

	static Literal literal(String theName, URI theDataType) {
		long id = TermFactory.atomID(theName, TermType.LITERAL);

		return new Literal(id, theName, theDataType);
	}

}
