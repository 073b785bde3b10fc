/*
 * Static entry points that build every kind of term by calling the matching implementation
 * constructor, so callers depend only on the interfaces. Most n-ary methods come in pairs: a
 * varargs form that wraps its array with Arrays.asList, and an Iterable form that passes the
 * argument straight through. Overloads share a name across object, data and annotation variants
 * and are chosen by the compile-time types of the arguments. Only a few methods do more than
 * construct: inverse unwraps, the Property form of some dispatches at run time, function reuses
 * built-ins, bind reorders its arguments, and the rule helpers cast and collect atoms.
 */
package com.clarkparsia.pellet.api.term;

import com.clarkparsia.pellet.api.term.axiom.AnnotationEntityVariable;
import com.clarkparsia.pellet.api.term.axiom.AnnotationEntity;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.AnnotationValue;
import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.AxiomAnnotation;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DatatypeDefinition;
import com.clarkparsia.pellet.api.term.axiom.Declaration;
import com.clarkparsia.pellet.api.term.axiom.DifferentIndividuals;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointUnion;
import com.clarkparsia.pellet.api.term.axiom.EntityAnnotation;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.HasKey;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.NamedAnnotationEntity;
import com.clarkparsia.pellet.api.term.axiom.NegativeDataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.NegativeObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SameIndividual;
import com.clarkparsia.pellet.api.term.axiom.SubAnnotationPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.AnnotationPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.AnonIndividual;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ClassVariable;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataAnd;
import com.clarkparsia.pellet.api.term.entity.DataCardinality;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataMin;
import com.clarkparsia.pellet.api.term.entity.DataNot;
import com.clarkparsia.pellet.api.term.entity.DataOneOf;
import com.clarkparsia.pellet.api.term.entity.DataOr;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataPropertyList;
import com.clarkparsia.pellet.api.term.entity.DataPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.DatatypeVariable;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Facet;
import com.clarkparsia.pellet.api.term.entity.FacetRestriction;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.InverseObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.LiteralVariable;
import com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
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
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyList;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.ObjectSelf;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.api.term.entity.SomeRestriction;
import com.clarkparsia.pellet.api.term.entity.Type;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.impl.TermSetImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.AnnotationEntityVariableImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.AnnotationPropertyDomainImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.AnnotationPropertyRangeImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.AsymmetricImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.AxiomAnnotationImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.DataFunctionalImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.DataInverseFunctionalImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.DataPropertyAssertionImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.DataPropertyDomainImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.DataPropertyRangeImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.DatatypeDefinitionImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.DeclarationImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.DifferentIndividualsImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.DisjointClassesImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.DisjointDataPropertiesImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.DisjointObjectPropertiesImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.DisjointUnionImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.EntityAnnotationImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.EquivalentClassesImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.EquivalentDataPropertiesImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.EquivalentObjectPropertiesImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.HasKeyImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.InversePropertiesImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.IrreflexiveImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.NamedAnnotationEntityImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.NegativeDataPropertyAssertionImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.NegativeObjectPropertyAssertionImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.ObjectFunctionalImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.ObjectInverseFunctionalImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.ObjectPropertyAssertionImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.ObjectPropertyDomainImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.ObjectPropertyRangeImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.ReflexiveImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.SameIndividualImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.SubAnnotationPropertyOfImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.SubClassOfImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.SubDataPropertyOfImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.SubObjectPropertyChainImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.SubObjectPropertyOfImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.SymmetricImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.TransitiveImpl;
import com.clarkparsia.pellet.api.term.impl.axiom.TypeAssertionImpl;
import com.clarkparsia.pellet.api.term.impl.entity.AnnotationPropertyVariableImpl;
import com.clarkparsia.pellet.api.term.impl.entity.AnonIndividualImpl;
import com.clarkparsia.pellet.api.term.impl.entity.ClassVariableImpl;
import com.clarkparsia.pellet.api.term.impl.entity.DataAllImpl;
import com.clarkparsia.pellet.api.term.impl.entity.DataAndImpl;
import com.clarkparsia.pellet.api.term.impl.entity.DataCardinalityImpl;
import com.clarkparsia.pellet.api.term.impl.entity.DataHasValueImpl;
import com.clarkparsia.pellet.api.term.impl.entity.DataMaxImpl;
import com.clarkparsia.pellet.api.term.impl.entity.DataMinImpl;
import com.clarkparsia.pellet.api.term.impl.entity.DataNotImpl;
import com.clarkparsia.pellet.api.term.impl.entity.DataOneOfImpl;
import com.clarkparsia.pellet.api.term.impl.entity.DataOrImpl;
import com.clarkparsia.pellet.api.term.impl.entity.DataPropertyListImpl;
import com.clarkparsia.pellet.api.term.impl.entity.DataPropertyVariableImpl;
import com.clarkparsia.pellet.api.term.impl.entity.DataSomeImpl;
import com.clarkparsia.pellet.api.term.impl.entity.DatatypeVariableImpl;
import com.clarkparsia.pellet.api.term.impl.entity.FacetImpl;
import com.clarkparsia.pellet.api.term.impl.entity.FacetRestrictionImpl;
import com.clarkparsia.pellet.api.term.impl.entity.IndividualVariableImpl;
import com.clarkparsia.pellet.api.term.impl.entity.InverseObjectPropertyImpl;
import com.clarkparsia.pellet.api.term.impl.entity.LiteralImpl;
import com.clarkparsia.pellet.api.term.impl.entity.LiteralVariableImpl;
import com.clarkparsia.pellet.api.term.impl.entity.NamedAnnotationPropertyImpl;
import com.clarkparsia.pellet.api.term.impl.entity.NamedClassImpl;
import com.clarkparsia.pellet.api.term.impl.entity.NamedDataPropertyImpl;
import com.clarkparsia.pellet.api.term.impl.entity.NamedDatatypeImpl;
import com.clarkparsia.pellet.api.term.impl.entity.NamedIndividualImpl;
import com.clarkparsia.pellet.api.term.impl.entity.NamedObjectPropertyImpl;
import com.clarkparsia.pellet.api.term.impl.entity.ObjectAllImpl;
import com.clarkparsia.pellet.api.term.impl.entity.ObjectAndImpl;
import com.clarkparsia.pellet.api.term.impl.entity.ObjectCardinalityImpl;
import com.clarkparsia.pellet.api.term.impl.entity.ObjectHasValueImpl;
import com.clarkparsia.pellet.api.term.impl.entity.ObjectMaxImpl;
import com.clarkparsia.pellet.api.term.impl.entity.ObjectMinImpl;
import com.clarkparsia.pellet.api.term.impl.entity.ObjectNotImpl;
import com.clarkparsia.pellet.api.term.impl.entity.ObjectOneOfImpl;
import com.clarkparsia.pellet.api.term.impl.entity.ObjectOrImpl;
import com.clarkparsia.pellet.api.term.impl.entity.ObjectPropertyListImpl;
import com.clarkparsia.pellet.api.term.impl.entity.ObjectPropertyVariableImpl;
import com.clarkparsia.pellet.api.term.impl.entity.ObjectSelfImpl;
import com.clarkparsia.pellet.api.term.impl.entity.ObjectSomeImpl;
import com.clarkparsia.pellet.api.term.impl.entity.RestrictedDatatypeImpl;
import com.clarkparsia.pellet.api.term.impl.function.BindAtomImpl;
import com.clarkparsia.pellet.api.term.impl.function.FilterAtomImpl;
import com.clarkparsia.pellet.api.term.impl.function.FunctionEvalImpl;
import com.clarkparsia.pellet.api.term.impl.function.FunctionImpl;
import com.clarkparsia.pellet.api.term.impl.query.DatatypeAtomImpl;
import com.clarkparsia.pellet.api.term.impl.query.DirectSubClassOfImpl;
import com.clarkparsia.pellet.api.term.impl.query.DirectSubDataPropertyOfImpl;
import com.clarkparsia.pellet.api.term.impl.query.DirectSubObjectPropertyOfImpl;
import com.clarkparsia.pellet.api.term.impl.query.DirectTypeAssertionImpl;
import com.clarkparsia.pellet.api.term.impl.query.QueryAndImpl;
import com.clarkparsia.pellet.api.term.impl.query.QueryNamedGraphImpl;
import com.clarkparsia.pellet.api.term.impl.query.QueryNotImpl;
import com.clarkparsia.pellet.api.term.impl.query.QueryOptionalImpl;
import com.clarkparsia.pellet.api.term.impl.query.QueryOrImpl;
import com.clarkparsia.pellet.api.term.impl.query.StrictSubClassOfImpl;
import com.clarkparsia.pellet.api.term.impl.query.StrictSubDataPropertyOfImpl;
import com.clarkparsia.pellet.api.term.impl.query.StrictSubObjectPropertyOfImpl;
import com.clarkparsia.pellet.api.term.impl.rule.RuleImpl;
import com.clarkparsia.pellet.api.term.query.DatatypeAtom;
import com.clarkparsia.pellet.api.term.query.DirectSubClassOf;
import com.clarkparsia.pellet.api.term.query.DirectSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectTypeAssertion;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryNamedGraph;
import com.clarkparsia.pellet.api.term.query.QueryNot;
import com.clarkparsia.pellet.api.term.query.QueryOptional;
import com.clarkparsia.pellet.api.term.query.QueryOr;
import com.clarkparsia.pellet.api.term.query.StrictSubClassOf;
import com.clarkparsia.pellet.api.term.query.StrictSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.StrictSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleAtom;

import java.util.Arrays;
import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Creates the terms of the OWL 2 model: entities, class expressions, data ranges, axioms, query atoms, functions
 * and rules. Terms are immutable and compare structurally, so the same call twice gives equal terms.
 */
public final class TermFactory {

	/**
	 * Private and never called inside the class, so the factory can't be instantiated and every
	 * member is reached statically.
	 */
	private TermFactory() {
	}

	/**
	 * Entity factories from here through facet take only a name string and pass it to the
	 * implementation unchanged; no lookup or caching happens, so each call returns a new object.
	 */
	public static NamedClass namedClass(final String theName) {
		return new NamedClassImpl(theName);
	}

	/**
	 * Named object property, built from its name alone like the other entity kinds.
	 */
	public static NamedObjectProperty namedObjectProperty(final String theName) {
		return new NamedObjectPropertyImpl(theName);
	}

	/**
	 * Named data property; same one-argument pattern with its own implementation class.
	 */
	public static NamedDataProperty namedDataProperty(final String theName) {
		return new NamedDataPropertyImpl(theName);
	}

	/**
	 * Named annotation property, built the same way.
	 */
	public static NamedAnnotationProperty namedAnnotationProperty(final String theName) {
		return new NamedAnnotationPropertyImpl(theName);
	}

	/**
	 * Named individual, created from its name with no check against existing individuals.
	 */
	public static NamedIndividual namedIndividual(final String theName) {
		return new NamedIndividualImpl(theName);
	}

	/**
	 * Named datatype; this is the kind that literal and restrict accept as a datatype argument.
	 */
	public static NamedDatatype namedDatatype(final String theName) {
		return new NamedDatatypeImpl(theName);
	}

	/**
	 * Named annotation entity, built from a name like the entity kinds above.
	 */
	public static NamedAnnotationEntity namedAnnotationEntity(final String theName) {
		return new NamedAnnotationEntityImpl(theName);
	}

	/**
	 * Anonymous individuals are still built from a name string, exactly as named ones are; only
	 * the implementation class differs.
	 */
	public static AnonIndividual anonymousIndividual(final String theName) {
		return new AnonIndividualImpl(theName);
	}

	/**
	 * A facet is created from a name like an entity and is meant to be paired with a value through
	 * facetRestriction.
	 */
	public static Facet facet(final String theName) {
		return new FacetImpl(theName);
	}

	/**
	 * Variable factories, from here through annotationEntityVariable, each wrap the name in the
	 * implementation for one kind of variable, so the kind is fixed by which method is called, not
	 * by the name; the same name passed to two of these methods gives two variables of different
	 * kinds.
	 */
	public static IndividualVariable individualVariable(final String theName) {
		return new IndividualVariableImpl(theName);
	}

	/**
	 * Literal variable, built from its name like the other variables.
	 */
	public static LiteralVariable literalVariable(final String theName) {
		return new LiteralVariableImpl(theName);
	}

	/**
	 * Class variable, built from its name.
	 */
	public static ClassVariable classVariable(final String theName) {
		return new ClassVariableImpl(theName);
	}

	/**
	 * Datatype variable, built from its name.
	 */
	public static DatatypeVariable datatypeVariable(final String theName) {
		return new DatatypeVariableImpl(theName);
	}

	/**
	 * Object property variable, built from its name.
	 */
	public static ObjectPropertyVariable objectPropertyVariable(final String theName) {
		return new ObjectPropertyVariableImpl(theName);
	}

	/**
	 * Data property variable, built from its name.
	 */
	public static DataPropertyVariable dataPropertyVariable(final String theName) {
		return new DataPropertyVariableImpl(theName);
	}

	/**
	 * Annotation property variable, built from its name.
	 */
	public static AnnotationPropertyVariable annotationPropertyVariable(final String theName) {
		return new AnnotationPropertyVariableImpl(theName);
	}

	/**
	 * Annotation entity variable, built from its name.
	 */
	public static AnnotationEntityVariable annotationEntityVariable(final String theName) {
		return new AnnotationEntityVariableImpl(theName);
	}

	/**
	 * Plain literal: the language is null and the datatype is Datatypes.STRING, so literal("abc")
	 * carries lexical form abc, no tag and the string datatype.
	 */
	public static Literal literal(final String theLexicalValue) {
		return new LiteralImpl(theLexicalValue, null, Datatypes.STRING);
	}

	/**
	 * Language-tagged literal: the tag is stored as given and the datatype is always
	 * Datatypes.LANG_STRING, so literal("chat", "fr") and literal("chat") carry different tags and
	 * different datatypes.
	 */
	public static Literal literal(final String theLexicalValue, final String theLanguage) {
		return new LiteralImpl(theLexicalValue, theLanguage, Datatypes.LANG_STRING);
	}

	/**
	 * Typed literal with no language; passing Datatypes.STRING here hands the implementation the
	 * same three values as the one-argument form.
	 */
	public static Literal literal(final String theLexicalValue, final NamedDatatype theDatatype) {
		return new LiteralImpl(theLexicalValue, null, theDatatype);
	}

	/**
	 * Varargs forms wrap the array with Arrays.asList, a fixed-size list backed by that array, and
	 * hand it to the implementation constructor; a call with no arguments gives an empty list, not
	 * null.
	 */
	public static ObjectAnd and(final ClassExpression... theArgs) {
		return new ObjectAndImpl(Arrays.asList(theArgs));
	}

	/**
	 * The Iterable form passes the argument through unchanged and makes no copy of its own.
	 */
	public static ObjectAnd and(final Iterable<? extends ClassExpression> theArgs) {
		return new ObjectAndImpl(theArgs);
	}

	/**
	 * Union of class expressions, with the same varargs wrapping as and.
	 */
	public static ObjectOr or(final ClassExpression... theArgs) {
		return new ObjectOrImpl(Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the union, passed through unchanged.
	 */
	public static ObjectOr or(final Iterable<? extends ClassExpression> theArgs) {
		return new ObjectOrImpl(theArgs);
	}

	/**
	 * Enumeration of individuals; the arguments reach the implementation in the order given,
	 * duplicates included.
	 */
	public static ObjectOneOf oneOf(final Individual... theArgs) {
		return new ObjectOneOfImpl(Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the enumeration.
	 */
	public static ObjectOneOf oneOf(final Iterable<? extends Individual> theArgs) {
		return new ObjectOneOfImpl(theArgs);
	}

	/**
	 * Intersection of data ranges, the datatype counterpart of and.
	 */
	public static DataAnd dataAnd(final Datatype... theArgs) {
		return new DataAndImpl(Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the data intersection.
	 */
	public static DataAnd dataAnd(final Iterable<? extends Datatype> theArgs) {
		return new DataAndImpl(theArgs);
	}

	/**
	 * Union of data ranges, the datatype counterpart of or.
	 */
	public static DataOr dataOr(final Datatype... theArgs) {
		return new DataOrImpl(Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the data union.
	 */
	public static DataOr dataOr(final Iterable<? extends Datatype> theArgs) {
		return new DataOrImpl(theArgs);
	}

	/**
	 * Enumeration of literal values, the data counterpart of oneOf.
	 */
	public static DataOneOf dataOneOf(final LiteralValue... theArgs) {
		return new DataOneOfImpl(Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the literal enumeration.
	 */
	public static DataOneOf dataOneOf(final Iterable<? extends LiteralValue> theArgs) {
		return new DataOneOfImpl(theArgs);
	}

	/**
	 * Complement of one class expression; the argument is always wrapped and never simplified, so
	 * not(not(c)) is a two-level term, unlike the result of inverse applied twice.
	 */
	public static ObjectNot not(final ClassExpression theArg) {
		return new ObjectNotImpl(theArg);
	}

	/**
	 * Data complement, wrapped the same way without simplification.
	 */
	public static DataNot dataNot(final Datatype theArg) {
		return new DataNotImpl(theArg);
	}

	/**
	 * The test is on the run-time class, so an inverse term typed only as ObjectProperty is still
	 * unwrapped; any other property, named or variable, is wrapped in a new
	 * InverseObjectPropertyImpl.
	 */
	public static ObjectProperty inverse(final ObjectProperty theProperty) {
		// The inverse of an inverse is the property itself.
		return theProperty instanceof InverseObjectProperty ? ((InverseObjectProperty) theProperty).getProperty() : new InverseObjectPropertyImpl(theProperty);
	}

	/**
	 * Existential restriction over an object property; the object and data overloads of some, all,
	 * min, max and cardinality are picked from the compile-time argument types.
	 */
	public static ObjectSome some(final ObjectProperty theProperty, final ClassExpression theQualification) {
		return new ObjectSomeImpl(theProperty, theQualification);
	}

	/**
	 * Existential restriction over a data property with a data range qualification.
	 */
	public static DataSome some(final DataProperty theProperty, final Datatype theQualification) {
		return new DataSomeImpl(theProperty, theQualification);
	}

	/**
	 * Universal restriction over an object property.
	 */
	public static ObjectAll all(final ObjectProperty theProperty, final ClassExpression theQualification) {
		return new ObjectAllImpl(theProperty, theQualification);
	}

	/**
	 * Universal restriction over a data property.
	 */
	public static DataAll all(final DataProperty theProperty, final Datatype theQualification) {
		return new DataAllImpl(theProperty, theQualification);
	}

	/**
	 * Run-time dispatch for callers holding only Property and Type: anything that is an
	 * ObjectProperty takes the object branch with its qualification cast to ClassExpression, and
	 * anything else is cast to DataProperty and Datatype. A mismatched pair, such as an object
	 * property with a Datatype qualification, fails with ClassCastException before any term is
	 * built. The casts make the inner calls resolve to the typed overloads, not back to this
	 * method.
	 */
	public static SomeRestriction<?, ?> some(final Property theProperty, final Type theQualification) {
		return theProperty instanceof ObjectProperty
		       ? some((ObjectProperty) theProperty, (ClassExpression) theQualification)
		       : some((DataProperty) theProperty, (Datatype) theQualification);
	}

	/**
	 * Cardinality restrictions take the count as a plain int and pass it on as given; the min, max
	 * and exact forms differ only in the implementation class.
	 */
	public static ObjectMin min(final ObjectProperty theProperty, final int theCardinality, final ClassExpression theQualification) {
		return new ObjectMinImpl(theProperty, theCardinality, theQualification);
	}

	/**
	 * Minimum cardinality over a data property.
	 */
	public static DataMin min(final DataProperty theProperty, final int theCardinality, final Datatype theQualification) {
		return new DataMinImpl(theProperty, theCardinality, theQualification);
	}

	/**
	 * Maximum cardinality over an object property.
	 */
	public static ObjectMax max(final ObjectProperty theProperty, final int theCardinality, final ClassExpression theQualification) {
		return new ObjectMaxImpl(theProperty, theCardinality, theQualification);
	}

	/**
	 * Maximum cardinality over a data property.
	 */
	public static DataMax max(final DataProperty theProperty, final int theCardinality, final Datatype theQualification) {
		return new DataMaxImpl(theProperty, theCardinality, theQualification);
	}

	/**
	 * Exact cardinality over an object property.
	 */
	public static ObjectCardinality cardinality(final ObjectProperty theProperty, final int theCardinality, final ClassExpression theQualification) {
		return new ObjectCardinalityImpl(theProperty, theCardinality, theQualification);
	}

	/**
	 * Exact cardinality over a data property.
	 */
	public static DataCardinality cardinality(final DataProperty theProperty, final int theCardinality, final Datatype theQualification) {
		return new DataCardinalityImpl(theProperty, theCardinality, theQualification);
	}

	/**
	 * Has-value restriction with a fixed individual; the data form takes a literal value instead.
	 */
	public static ObjectHasValue value(final ObjectProperty theProperty, final Individual theValue) {
		return new ObjectHasValueImpl(theProperty, theValue);
	}

	/**
	 * Has-value restriction on a data property with a literal value.
	 */
	public static DataHasValue value(final DataProperty theProperty, final LiteralValue theValue) {
		return new DataHasValueImpl(theProperty, theValue);
	}

	/**
	 * Self restriction needs only the property.
	 */
	public static ObjectSelf self(final ObjectProperty theProperty) {
		return new ObjectSelfImpl(theProperty);
	}

	/**
	 * Property lists have only an Iterable form, no varargs; the iteration order is the order
	 * handed to the implementation, and it matters for a chain passed to subPropertyOf.
	 */
	public static ObjectPropertyList objectPropertyList(final Iterable<? extends ObjectProperty> theProperties) {
		return new ObjectPropertyListImpl(theProperties);
	}

	/**
	 * Data property list, built the same way from an iterable.
	 */
	public static DataPropertyList dataPropertyList(final Iterable<? extends DataProperty> theProperties) {
		return new DataPropertyListImpl(theProperties);
	}

	/**
	 * Restricted datatype pairs a named base datatype with facet restrictions given as an ordered
	 * List, not as a set.
	 */
	public static RestrictedDatatype restrict(final NamedDatatype theDatatype, final List<FacetRestriction> theRestrictions) {
		return new RestrictedDatatypeImpl(theDatatype, theRestrictions);
	}

	/**
	 * One facet and value pair, used as an element of the list that restrict takes.
	 */
	public static FacetRestriction facetRestriction(final Facet theFacet, final LiteralValue theValue) {
		return new FacetRestrictionImpl(theFacet, theValue);
	}

	/**
	 * Generic set of terms, also used by disjointUnion, hasKey and ruleAtoms; the element type T
	 * is inferred from the caller's target type.
	 */
	public static <T extends Term> TermSet<T> set(final Iterable<? extends T> theTerms) {
		return new TermSetImpl<T>(theTerms);
	}

	/**
	 * Subclass axiom; the argument order is sub, then super.
	 */
	public static SubClassOf subClassOf(final ClassExpression theSub, final ClassExpression theSuper) {
		return new SubClassOfImpl(theSub, theSuper);
	}

	/**
	 * N-ary axioms from here on follow the same varargs and Iterable pairing as the class
	 * constructors above.
	 */
	public static EquivalentClasses equivalentClasses(final ClassExpression... theArgs) {
		return new EquivalentClassesImpl(Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the equivalence axiom.
	 */
	public static EquivalentClasses equivalentClasses(final Iterable<? extends ClassExpression> theArgs) {
		return new EquivalentClassesImpl(theArgs);
	}

	/**
	 * Disjoint classes axiom, varargs form.
	 */
	public static DisjointClasses disjointClasses(final ClassExpression... theArgs) {
		return new DisjointClassesImpl(Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the disjointness axiom.
	 */
	public static DisjointClasses disjointClasses(final Iterable<? extends ClassExpression> theArgs) {
		return new DisjointClassesImpl(theArgs);
	}

	/**
	 * Equivalent object properties; the name has no Object prefix, unlike the data variant below.
	 */
	public static EquivalentObjectProperties equivalentProperties(final ObjectProperty... theArgs) {
		return new EquivalentObjectPropertiesImpl(Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the object property equivalence.
	 */
	public static EquivalentObjectProperties equivalentProperties(final Iterable<? extends ObjectProperty> theArgs) {
		return new EquivalentObjectPropertiesImpl(theArgs);
	}

	/**
	 * Equivalent data properties, varargs form.
	 */
	public static EquivalentDataProperties equivalentDataProperties(final DataProperty... theArgs) {
		return new EquivalentDataPropertiesImpl(Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the data property equivalence.
	 */
	public static EquivalentDataProperties equivalentDataProperties(final Iterable<? extends DataProperty> theArgs) {
		return new EquivalentDataPropertiesImpl(theArgs);
	}

	/**
	 * Disjoint object properties, varargs form.
	 */
	public static DisjointObjectProperties disjointProperties(final ObjectProperty... theArgs) {
		return new DisjointObjectPropertiesImpl(Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the object property disjointness.
	 */
	public static DisjointObjectProperties disjointProperties(final Iterable<? extends ObjectProperty> theArgs) {
		return new DisjointObjectPropertiesImpl(theArgs);
	}

	/**
	 * Disjoint data properties, varargs form.
	 */
	public static DisjointDataProperties disjointDataProperties(final DataProperty... theArgs) {
		return new DisjointDataPropertiesImpl(Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the data property disjointness.
	 */
	public static DisjointDataProperties disjointDataProperties(final Iterable<? extends DataProperty> theArgs) {
		return new DisjointDataPropertiesImpl(theArgs);
	}

	/**
	 * Same-individual axiom, varargs form.
	 */
	public static SameIndividual sameIndividual(final Individual... theArgs) {
		return new SameIndividualImpl(Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the same-individual axiom.
	 */
	public static SameIndividual sameIndividual(final Iterable<? extends Individual> theArgs) {
		return new SameIndividualImpl(theArgs);
	}

	/**
	 * Different-individuals axiom, varargs form.
	 */
	public static DifferentIndividuals differentIndividuals(final Individual... theArgs) {
		return new DifferentIndividualsImpl(Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the different-individuals axiom.
	 */
	public static DifferentIndividuals differentIndividuals(final Iterable<? extends Individual> theArgs) {
		return new DifferentIndividualsImpl(theArgs);
	}

	/**
	 * The definition is turned into a TermSet through set before construction, unlike the n-ary
	 * axioms above, which pass their iterable directly.
	 */
	public static DisjointUnion disjointUnion(final NamedClass theClass, final Iterable<? extends ClassExpression> theDefinition) {
		return new DisjointUnionImpl(theClass, set(theDefinition));
	}

	/**
	 * The four subPropertyOf overloads differ only in static argument types; a property held in a
	 * variable of a wider type needs a cast to reach the intended overload.
	 */
	public static SubObjectPropertyOf subPropertyOf(final ObjectProperty theSub, final ObjectProperty theSuper) {
		return new SubObjectPropertyOfImpl(theSub, theSuper);
	}

	/**
	 * Sub data property axiom, sub first, then super.
	 */
	public static SubDataPropertyOf subPropertyOf(final DataProperty theSub, final DataProperty theSuper) {
		return new SubDataPropertyOfImpl(theSub, theSuper);
	}

	/**
	 * Sub annotation property axiom, same argument order.
	 */
	public static SubAnnotationPropertyOf subPropertyOf(final AnnotationProperty theSub, final AnnotationProperty theSuper) {
		return new SubAnnotationPropertyOfImpl(theSub, theSuper);
	}

	/**
	 * A property list on the sub side gives a chain axiom; the super side is always a single
	 * object property.
	 */
	public static SubObjectPropertyChain subPropertyOf(final ObjectPropertyList theChain, final ObjectProperty theSuper) {
		return new SubObjectPropertyChainImpl(theChain, theSuper);
	}

	/**
	 * Inverse-properties axiom takes the two properties separately and builds no inverse term
	 * itself, unlike inverse.
	 */
	public static InverseProperties inverseProperties(final ObjectProperty theProperty, final ObjectProperty theInverse) {
		return new InversePropertiesImpl(theProperty, theInverse);
	}

	/**
	 * The domain of an object property is a class expression.
	 */
	public static ObjectPropertyDomain domain(final ObjectProperty theProperty, final ClassExpression theDomain) {
		return new ObjectPropertyDomainImpl(theProperty, theDomain);
	}

	/**
	 * Data property domains are class expressions too, unlike data property ranges.
	 */
	public static DataPropertyDomain domain(final DataProperty theProperty, final ClassExpression theDomain) {
		return new DataPropertyDomainImpl(theProperty, theDomain);
	}

	/**
	 * The annotation property domain is also typed as a class expression.
	 */
	public static AnnotationPropertyDomain domain(final AnnotationProperty theProperty, final ClassExpression theDomain) {
		return new AnnotationPropertyDomainImpl(theProperty, theDomain);
	}

	/**
	 * The range of an object property is a class expression.
	 */
	public static ObjectPropertyRange range(final ObjectProperty theProperty, final ClassExpression theRange) {
		return new ObjectPropertyRangeImpl(theProperty, theRange);
	}

	/**
	 * The data property range is a Datatype, so both argument types steer the overload choice.
	 */
	public static DataPropertyRange range(final DataProperty theProperty, final Datatype theRange) {
		return new DataPropertyRangeImpl(theProperty, theRange);
	}

	/**
	 * The annotation range accepts any NamedTerm, the loosest type among the range overloads.
	 */
	public static AnnotationPropertyRange range(final AnnotationProperty theProperty, final NamedTerm theRange) {
		return new AnnotationPropertyRangeImpl(theProperty, theRange);
	}

	/**
	 * Characteristic axioms take a single property; functional and inverseFunctional exist for
	 * both object and data properties.
	 */
	public static ObjectFunctional functional(final ObjectProperty theProperty) {
		return new ObjectFunctionalImpl(theProperty);
	}

	/**
	 * Functional data property axiom.
	 */
	public static DataFunctional functional(final DataProperty theProperty) {
		return new DataFunctionalImpl(theProperty);
	}

	/**
	 * Inverse-functional object property axiom.
	 */
	public static ObjectInverseFunctional inverseFunctional(final ObjectProperty theProperty) {
		return new ObjectInverseFunctionalImpl(theProperty);
	}

	/**
	 * Inverse-functional data property axiom.
	 */
	public static DataInverseFunctional inverseFunctional(final DataProperty theProperty) {
		return new DataInverseFunctionalImpl(theProperty);
	}

	/**
	 * Symmetric, asymmetric, transitive, reflexive and irreflexive accept only object properties;
	 * none of them has a data overload.
	 */
	public static Symmetric symmetric(final ObjectProperty theProperty) {
		return new SymmetricImpl(theProperty);
	}

	/**
	 * Asymmetric object property axiom.
	 */
	public static Asymmetric asymmetric(final ObjectProperty theProperty) {
		return new AsymmetricImpl(theProperty);
	}

	/**
	 * Transitive object property axiom.
	 */
	public static Transitive transitive(final ObjectProperty theProperty) {
		return new TransitiveImpl(theProperty);
	}

	/**
	 * Reflexive object property axiom.
	 */
	public static Reflexive reflexive(final ObjectProperty theProperty) {
		return new ReflexiveImpl(theProperty);
	}

	/**
	 * Irreflexive object property axiom.
	 */
	public static Irreflexive irreflexive(final ObjectProperty theProperty) {
		return new IrreflexiveImpl(theProperty);
	}

	/**
	 * Class assertion of an individual; the type may be any class expression, not only a named
	 * class.
	 */
	public static TypeAssertion type(final Individual theIndividual, final ClassExpression theType) {
		return new TypeAssertionImpl(theIndividual, theType);
	}

	/**
	 * Property assertions take subject, property and object in triple order; the object is an
	 * individual or a literal value depending on the property kind.
	 */
	public static ObjectPropertyAssertion assertion(final Individual theSubject, final ObjectProperty theProperty, final Individual theObject) {
		return new ObjectPropertyAssertionImpl(theSubject, theProperty, theObject);
	}

	/**
	 * Data property assertion with a literal value as object.
	 */
	public static DataPropertyAssertion assertion(final Individual theSubject, final DataProperty theProperty, final LiteralValue theObject) {
		return new DataPropertyAssertionImpl(theSubject, theProperty, theObject);
	}

	/**
	 * Negative assertions use the same argument order as the positive ones.
	 */
	public static NegativeObjectPropertyAssertion negativeAssertion(final Individual theSubject, final ObjectProperty theProperty, final Individual theObject) {
		return new NegativeObjectPropertyAssertionImpl(theSubject, theProperty, theObject);
	}

	/**
	 * Negative data property assertion, literal value as object.
	 */
	public static NegativeDataPropertyAssertion negativeAssertion(final Individual theSubject, final DataProperty theProperty, final LiteralValue theObject) {
		return new NegativeDataPropertyAssertionImpl(theSubject, theProperty, theObject);
	}

	/**
	 * Both property groups go through set, so the object and data keys reach the implementation as
	 * two separate TermSets.
	 */
	public static HasKey hasKey(final ClassExpression theClass, final Iterable<? extends ObjectProperty> theObjectProperties, final Iterable<? extends DataProperty> theDataProperties) {
		return new HasKeyImpl(theClass, set(theObjectProperties), set(theDataProperties));
	}

	/**
	 * Declaration of any named entity.
	 */
	public static Declaration declaration(final NamedEntity theEntity) {
		return new DeclarationImpl(theEntity);
	}

	/**
	 * Datatype definition binds a named datatype to a data range.
	 */
	public static DatatypeDefinition datatypeDefinition(final NamedDatatype theDatatype, final Datatype theDefinition) {
		return new DatatypeDefinitionImpl(theDatatype, theDefinition);
	}

	/**
	 * Annotations are overloaded by subject: an AnnotationEntity gives an entity annotation and an
	 * Axiom gives an axiom annotation, chosen at compile time.
	 */
	public static EntityAnnotation annotation(final AnnotationEntity theSubject, final AnnotationProperty theProperty, final AnnotationValue theObject) {
		return new EntityAnnotationImpl(theSubject, theProperty, theObject);
	}

	/**
	 * Axiom annotation: the annotated axiom is the subject.
	 */
	public static AxiomAnnotation annotation(final Axiom theSubject, final AnnotationProperty theProperty, final AnnotationValue theObject) {
		return new AxiomAnnotationImpl(theSubject, theProperty, theObject);
	}

	/**
	 * Query atoms from here on are built like axioms; the strict and direct subclass atoms keep
	 * the sub-then-super order of subClassOf.
	 */
	public static StrictSubClassOf strictSubClassOf(final ClassExpression theSub, final ClassExpression theSuper) {
		return new StrictSubClassOfImpl(theSub, theSuper);
	}

	/**
	 * Direct subclass atom, sub then super.
	 */
	public static DirectSubClassOf directSubClassOf(final ClassExpression theSub, final ClassExpression theSuper) {
		return new DirectSubClassOfImpl(theSub, theSuper);
	}

	/**
	 * Strict sub object property atom.
	 */
	public static StrictSubObjectPropertyOf strictSubPropertyOf(final ObjectProperty theSub, final ObjectProperty theSuper) {
		return new StrictSubObjectPropertyOfImpl(theSub, theSuper);
	}

	/**
	 * Direct sub object property atom.
	 */
	public static DirectSubObjectPropertyOf directSubPropertyOf(final ObjectProperty theSub, final ObjectProperty theSuper) {
		return new DirectSubObjectPropertyOfImpl(theSub, theSuper);
	}

	/**
	 * Strict sub data property atom, overloaded by argument type like subPropertyOf.
	 */
	public static StrictSubDataPropertyOf strictSubPropertyOf(final DataProperty theSub, final DataProperty theSuper) {
		return new StrictSubDataPropertyOfImpl(theSub, theSuper);
	}

	/**
	 * Direct sub data property atom.
	 */
	public static DirectSubDataPropertyOf directSubPropertyOf(final DataProperty theSub, final DataProperty theSuper) {
		return new DirectSubDataPropertyOfImpl(theSub, theSuper);
	}

	/**
	 * Direct type atom keeps the individual-then-type order of type.
	 */
	public static DirectTypeAssertion directTypeAssertion(final Individual theIndividual, final ClassExpression theType) {
		return new DirectTypeAssertionImpl(theIndividual, theType);
	}

	/**
	 * Query connectives follow the varargs and Iterable pairing.
	 */
	public static QueryAnd queryAnd(final QueryAtom... theArgs) {
		return new QueryAndImpl(Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the query conjunction.
	 */
	public static QueryAnd queryAnd(final Iterable<? extends QueryAtom> theArgs) {
		return new QueryAndImpl(theArgs);
	}

	/**
	 * Query disjunction, varargs form.
	 */
	public static QueryOr queryOr(final QueryAtom... theArgs) {
		return new QueryOrImpl(Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the query disjunction.
	 */
	public static QueryOr queryOr(final Iterable<? extends QueryAtom> theArgs) {
		return new QueryOrImpl(theArgs);
	}

	/**
	 * Negation wraps exactly one atom; several atoms must first be joined with queryAnd.
	 */
	public static QueryNot queryNot(final QueryAtom theArg) {
		return new QueryNotImpl(theArg);
	}

	/**
	 * Optional part, also wrapping a single atom.
	 */
	public static QueryOptional queryOptional(final QueryAtom theArg) {
		return new QueryOptionalImpl(theArg);
	}

	/**
	 * Named-graph atom: the graph is typed only as Term, then wraps one atom.
	 */
	public static QueryNamedGraph queryNamedGraph(final Term theGraph, final QueryAtom theArg) {
		return new QueryNamedGraphImpl(theGraph, theArg);
	}

	/**
	 * Datatype atom pairs a data range with a literal value; nothing is checked here.
	 */
	public static DatatypeAtom datatypeAtom(final Datatype theDatatype, final LiteralValue theLiteral) {
		return new DatatypeAtomImpl(theDatatype, theLiteral);
	}

	/**
	 * The arity is used only for names that are not built-ins: function("f", 2) with no matching
	 * built-in yields a FunctionImpl with name f and arity 2, while a built-in name returns its
	 * constant whatever arity is passed.
	 */
	public static Function function(final String theName, final int theArity) {
		// A built-in keeps its own constant, so calls built from its IRI compare equal to it.
		final Functions aBuiltIn = Functions.forName(theName);
		return aBuiltIn != null ? aBuiltIn : new FunctionImpl(theName, theArity);
	}

	/**
	 * Function call term; varargs arguments are wrapped in a list in the order given.
	 */
	public static FunctionEval functionEval(final Function theFunction, final Expression... theArgs) {
		return new FunctionEvalImpl(theFunction, Arrays.asList(theArgs));
	}

	/**
	 * Iterable form of the function call.
	 */
	public static FunctionEval functionEval(final Function theFunction, final Iterable<? extends Expression> theArgs) {
		return new FunctionEvalImpl(theFunction, theArgs);
	}

	/**
	 * Filter atom wrapping one expression.
	 */
	public static FilterAtom filter(final Expression theValue) {
		return new FilterAtomImpl(theValue);
	}

	/**
	 * The atom's constructor takes the variable first, so the two arguments are swapped on the way
	 * through; keep that in mind when changing either signature.
	 */
	public static BindAtom bind(final Expression theValue, final Variable theVar) {
		return new BindAtomImpl(theVar, theValue);
	}

	/**
	 * The varargs entry delegates to the Iterable form, so both share the same cast and
	 * collection.
	 */
	public static TermSet<RuleAtom> ruleAtoms(final Term... theAtoms) {
		return ruleAtoms(Arrays.asList(theAtoms));
	}

	/**
	 * Accepts plain Terms and checks each one, so callers can pass atoms typed more loosely than
	 * RuleAtom.
	 */
	public static TermSet<RuleAtom> ruleAtoms(final Iterable<? extends Term> theAtoms) {
		// Atoms are collected into a fresh list first, so a failed cast leaves no partial set
		// behind, and the input is iterated exactly once.
		final List<RuleAtom> aAtoms = Lists.newArrayList();
		for (Term aAtom : theAtoms) {
			// Each element must be a RuleAtom; the first one that is not throws ClassCastException
			// and ends the loop. An empty input gives an empty list.
			aAtoms.add((RuleAtom) aAtom);
		}
		// The collected list becomes a TermSet typed by the method's return type.
		return set(aAtoms);
	}

	/**
	 * Java evaluates the head argument before the body, so a bad atom in the head is reported even
	 * if the body also holds one.
	 */
	public static Rule rule(final Iterable<? extends Term> theHead, final Iterable<? extends Term> theBody) {
		return new RuleImpl(ruleAtoms(theHead), ruleAtoms(theBody));
	}
}
