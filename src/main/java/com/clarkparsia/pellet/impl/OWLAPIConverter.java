/*
 * Walks a term tree with the visitor pattern and rebuilds it bottom-up as OWL API objects through
 * the supplied data factory. Each typed convert overload dispatches through accept to the matching
 * visit method and casts the result back. The visit methods call convert on their parts in turn,
 * so one call translates a whole axiom recursively. The set helpers gather operands in insertion
 * order. The only state is the factory, fixed at construction, so one converter can be reused for
 * any number of terms; term kinds without an override fall to defaultVisit and throw.
 */
package com.clarkparsia.pellet.impl;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.AxiomAnnotation;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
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
import com.clarkparsia.pellet.api.term.axiom.UnaryDataPropertyAxiom;
import com.clarkparsia.pellet.api.term.axiom.UnaryObjectPropertyAxiom;
import com.clarkparsia.pellet.api.term.entity.AnonIndividual;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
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
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.Datatype;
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
import com.clarkparsia.pellet.api.term.entity.ObjectSelf;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;

import java.util.List;
import java.util.Set;

import org.semanticweb.owlapi.model.IRI;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLClass;
import org.semanticweb.owlapi.model.OWLClassExpression;
import org.semanticweb.owlapi.model.OWLDataFactory;
import org.semanticweb.owlapi.model.OWLDataPropertyExpression;
import org.semanticweb.owlapi.model.OWLDataRange;
import org.semanticweb.owlapi.model.OWLDatatype;
import org.semanticweb.owlapi.model.OWLEntity;
import org.semanticweb.owlapi.model.OWLFacetRestriction;
import org.semanticweb.owlapi.model.OWLIndividual;
import org.semanticweb.owlapi.model.OWLLiteral;
import org.semanticweb.owlapi.model.OWLObject;
import org.semanticweb.owlapi.model.OWLObjectProperty;
import org.semanticweb.owlapi.model.OWLObjectPropertyExpression;
import org.semanticweb.owlapi.model.OWLPropertyExpression;
import org.semanticweb.owlapi.vocab.OWLFacet;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Translates terms into OWL API objects, for the reasoner served through the OWL API. Rule variables, rules,
 * functions and annotation terms have no counterpart here and give null.
 */
public class OWLAPIConverter extends BaseTermVisitor<OWLObject> {

	/**
	 * Builds every OWL API object returned here, so all results come from this one factory.
	 */
	private final OWLDataFactory mFactory;

	public OWLAPIConverter(final OWLDataFactory theFactory) {
		mFactory = theFactory;
	}

	/**
	 * Any term type with no visit override below reaches this method. A new term kind added to the
	 * visitor needs its own method here, or converting any axiom that contains it throws
	 * UnsupportedOperationException.
	 */
	@Override
	public OWLObject defaultVisit(final Term theTerm) {
		throw new UnsupportedOperationException("No OWL API form for " + theTerm);
	}

	/**
	 * Dispatches to the visit method for the axiom's concrete type. The cast throws
	 * ClassCastException if that method returns something other than an axiom, and it passes null
	 * through for axioms with no counterpart, such as a Rule.
	 */
	public OWLAxiom convert(final Axiom theAxiom) {
		return (OWLAxiom) theAxiom.accept(this);
	}

	/**
	 * Each typed overload works like the axiom one: accept picks the visit method and the cast
	 * narrows its result to the type the calling factory method needs.
	 */
	public OWLDataPropertyExpression convert(final DataProperty theProperty) {
		return (OWLDataPropertyExpression) theProperty.accept(this);
	}

	/**
	 * Covers named datatypes and composite ranges alike, since each has its own visit method
	 * below.
	 */
	public OWLDataRange convert(final Datatype theDatatype) {
		return (OWLDataRange) theDatatype.accept(this);
	}

	public OWLObjectPropertyExpression convert(final ObjectProperty theProperty) {
		return (OWLObjectPropertyExpression) theProperty.accept(this);
	}

	public OWLClassExpression convert(final ClassExpression theClass) {
		return (OWLClassExpression) theClass.accept(this);
	}

	/**
	 * An individual variable converts to null here, because its visit method returns null.
	 */
	public OWLIndividual convert(final Individual theIndividual) {
		return (OWLIndividual) theIndividual.accept(this);
	}

	/**
	 * A literal variable converts to null, and only a concrete literal gives an OWLLiteral.
	 */
	public OWLLiteral convert(final LiteralValue theLiteral) {
		return (OWLLiteral) theLiteral.accept(this);
	}

	/**
	 * Used where the factory needs a narrower type than the typed overloads give, such as a named
	 * class or a plain datatype. Class.cast returns null for a null result. It throws
	 * ClassCastException when the converted object is not of theClass, for example an ObjectAnd
	 * passed where OWLClass is asked for.
	 */
	public <T extends OWLObject> T convert(final Term theTerm, final Class<T> theClass) {
		return theClass.cast(theTerm.accept(this));
	}

	/**
	 * Takes the term name as the complete IRI string, and expands no prefix here.
	 */
	private static IRI iri(final String theName) {
		return IRI.create(theName);
	}

	/**
	 * Keeps operands in their original order and drops duplicates, so an intersection over A, B, A
	 * gives the two-element set {A, B}. The other set helpers below behave the same way.
	 */
	private Set<OWLClassExpression> classes(final Iterable<? extends ClassExpression> theClasses) {
		final Set<OWLClassExpression> aResult = Sets.newLinkedHashSet();
		for (ClassExpression aClass : theClasses) {
			aResult.add(convert(aClass));
		}
		return aResult;
	}

	private Set<OWLIndividual> individuals(final Iterable<? extends Individual> theIndividuals) {
		final Set<OWLIndividual> aResult = Sets.newLinkedHashSet();
		for (Individual aIndividual : theIndividuals) {
			aResult.add(convert(aIndividual));
		}
		return aResult;
	}

	private Set<OWLDataRange> dataRanges(final Iterable<? extends Datatype> theRanges) {
		final Set<OWLDataRange> aResult = Sets.newLinkedHashSet();
		for (Datatype aRange : theRanges) {
			aResult.add(convert(aRange));
		}
		return aResult;
	}

	private Set<OWLObjectPropertyExpression> objectProperties(final Iterable<? extends ObjectProperty> theProperties) {
		final Set<OWLObjectPropertyExpression> aResult = Sets.newLinkedHashSet();
		for (ObjectProperty aProperty : theProperties) {
			aResult.add(convert(aProperty));
		}
		return aResult;
	}

	/**
	 * Takes plain terms and casts each visit result, since its input is typed only as Term. An
	 * element that converts to anything other than a data property expression throws
	 * ClassCastException.
	 */
	private Set<OWLDataPropertyExpression> dataProperties(final Iterable<? extends Term> theProperties) {
		final Set<OWLDataPropertyExpression> aResult = Sets.newLinkedHashSet();
		for (Term aProperty : theProperties) {
			aResult.add((OWLDataPropertyExpression) aProperty.accept(this));
		}
		return aResult;
	}

	// --------------------------------------------------------------------------------------------- class expressions

	@Override
	public OWLObject visit(final ObjectAnd theAnd) {
		// The ObjectAnd itself is iterated as its list of operands, as are the other n-ary terms
		// passed to the set helpers.
		return mFactory.getOWLObjectIntersectionOf(classes(theAnd));
	}

	@Override
	public OWLObject visit(final ObjectNot theNot) {
		return mFactory.getOWLObjectComplementOf(convert(theNot.getArg()));
	}

	@Override
	public OWLObject visit(final ObjectOr theOr) {
		return mFactory.getOWLObjectUnionOf(classes(theOr));
	}

	@Override
	public OWLObject visit(final DataAll theAll) {
		// Property and filler are converted separately through their own overloads before the
		// factory combines them, and the other quantified restrictions below follow the same
		// shape.
		return mFactory.getOWLDataAllValuesFrom(convert(theAll.getProperty()), convert(theAll.getQualification()));
	}

	@Override
	public OWLObject visit(final DataCardinality theCard) {
		// The number and the qualified filler pass through as given: exactly 2 of property p over
		// datatype d becomes a data exact cardinality with 2, p and d.
		return mFactory.getOWLDataExactCardinality(theCard.getCardinality(), convert(theCard.getProperty()), convert(theCard.getQualification()));
	}

	@Override
	public OWLObject visit(final DataHasValue theValue) {
		return mFactory.getOWLDataHasValue(convert(theValue.getProperty()), convert(theValue.getValue()));
	}

	@Override
	public OWLObject visit(final DataMax theMax) {
		return mFactory.getOWLDataMaxCardinality(theMax.getCardinality(), convert(theMax.getProperty()), convert(theMax.getQualification()));
	}

	@Override
	public OWLObject visit(final DataMin theMin) {
		return mFactory.getOWLDataMinCardinality(theMin.getCardinality(), convert(theMin.getProperty()), convert(theMin.getQualification()));
	}

	@Override
	public OWLObject visit(final DataSome theSome) {
		return mFactory.getOWLDataSomeValuesFrom(convert(theSome.getProperty()), convert(theSome.getQualification()));
	}

	@Override
	public OWLObject visit(final NamedClass theClass) {
		// Named entities in this section are rebuilt from their name alone on every occurrence, so
		// two terms with the same name give OWL API objects with the same IRI.
		return mFactory.getOWLClass(iri(theClass.getName()));
	}

	@Override
	public OWLObject visit(final ObjectAll theAll) {
		return mFactory.getOWLObjectAllValuesFrom(convert(theAll.getProperty()), convert(theAll.getQualification()));
	}

	@Override
	public OWLObject visit(final ObjectCardinality theCard) {
		// Same as the data cardinality case, but the filler converts through the ClassExpression
		// overload.
		return mFactory.getOWLObjectExactCardinality(theCard.getCardinality(), convert(theCard.getProperty()), convert(theCard.getQualification()));
	}

	@Override
	public OWLObject visit(final ObjectHasValue theValue) {
		return mFactory.getOWLObjectHasValue(convert(theValue.getProperty()), convert(theValue.getValue()));
	}

	@Override
	public OWLObject visit(final ObjectMax theMax) {
		return mFactory.getOWLObjectMaxCardinality(theMax.getCardinality(), convert(theMax.getProperty()), convert(theMax.getQualification()));
	}

	@Override
	public OWLObject visit(final ObjectMin theMin) {
		return mFactory.getOWLObjectMinCardinality(theMin.getCardinality(), convert(theMin.getProperty()), convert(theMin.getQualification()));
	}

	@Override
	public OWLObject visit(final ObjectOneOf theOneOf) {
		// Each listed individual converts through the Individual overload, and repeats are dropped
		// by the set helper.
		return mFactory.getOWLObjectOneOf(individuals(theOneOf));
	}

	@Override
	public OWLObject visit(final ObjectSome theSome) {
		return mFactory.getOWLObjectSomeValuesFrom(convert(theSome.getProperty()), convert(theSome.getQualification()));
	}

	@Override
	public OWLObject visit(final ObjectSelf theSelf) {
		// A has-self restriction carries only a property and has no filler to convert.
		return mFactory.getOWLObjectHasSelf(convert(theSelf.getProperty()));
	}

	// --------------------------------------------------------------------------------------------- entities

	@Override
	public OWLObject visit(final Literal theLiteral) {
		// A literal with a language tag is built from its lexical form and tag only, and its
		// datatype is not read. Otherwise the datatype's name becomes the IRI of an OWL datatype
		// attached to the lexical form.
		return theLiteral.hasLanguage() ? mFactory.getOWLLiteral(theLiteral.getLexicalValue(), theLiteral.getLanguage())
		                                : mFactory.getOWLLiteral(theLiteral.getLexicalValue(), mFactory.getOWLDatatype(iri(theLiteral.getDatatype().getName())));
	}

	@Override
	public OWLObject visit(final LiteralVariable theVar) {
		return null;
	}

	@Override
	public OWLObject visit(final AnonIndividual theIndividual) {
		// The term name is passed as the anonymous individual's node id, so two terms with the
		// same name give the same OWL API node.
		return mFactory.getOWLAnonymousIndividual(theIndividual.getName());
	}

	@Override
	public OWLObject visit(final NamedIndividual theIndividual) {
		return mFactory.getOWLNamedIndividual(iri(theIndividual.getName()));
	}

	@Override
	public OWLObject visit(final IndividualVariable theVar) {
		return null;
	}

	@Override
	public OWLObject visit(final InverseObjectProperty theProperty) {
		// The inner property is cast to a named OWL object property. An inverse whose inner term
		// is itself an inverse therefore fails with ClassCastException instead of nesting.
		return mFactory.getOWLObjectInverseOf(convert(theProperty.getProperty(), OWLObjectProperty.class));
	}

	@Override
	public OWLObject visit(final NamedAnnotationProperty theProperty) {
		return mFactory.getOWLAnnotationProperty(iri(theProperty.getName()));
	}

	@Override
	public OWLObject visit(final NamedDataProperty theProperty) {
		return mFactory.getOWLDataProperty(iri(theProperty.getName()));
	}

	@Override
	public OWLObject visit(final NamedObjectProperty theProperty) {
		return mFactory.getOWLObjectProperty(iri(theProperty.getName()));
	}

	// --------------------------------------------------------------------------------------------- data ranges

	@Override
	public OWLObject visit(final DataAnd theAnd) {
		return mFactory.getOWLDataIntersectionOf(dataRanges(theAnd));
	}

	@Override
	public OWLObject visit(final DataOneOf theOneOf) {
		// Literal values are collected in order without duplicates, in the same way as the set
		// helpers.
		final Set<OWLLiteral> aLiterals = Sets.newLinkedHashSet();
		for (LiteralValue aValue : theOneOf) {
			aLiterals.add(convert(aValue));
		}
		return mFactory.getOWLDataOneOf(aLiterals);
	}

	@Override
	public OWLObject visit(final DataNot theNot) {
		// A single data range argument converts through the Datatype overload.
		return mFactory.getOWLDataComplementOf(convert(theNot.getArg()));
	}

	@Override
	public OWLObject visit(final DataOr theOr) {
		return mFactory.getOWLDataUnionOf(dataRanges(theOr));
	}

	@Override
	public OWLObject visit(final NamedDatatype theDatatype) {
		return mFactory.getOWLDatatype(iri(theDatatype.getName()));
	}

	@Override
	public OWLObject visit(final RestrictedDatatype theDatatype) {
		// Each facet restriction is dispatched through accept to the FacetRestriction visit below.
		// The base datatype must convert to a named datatype, so a data union or another
		// restriction in that position throws ClassCastException.
		final Set<OWLFacetRestriction> aRestrictions = Sets.newLinkedHashSet();
		for (FacetRestriction aRestriction : theDatatype.getRestrictions()) {
			aRestrictions.add((OWLFacetRestriction) aRestriction.accept(this));
		}
		return mFactory.getOWLDatatypeRestriction(convert(theDatatype.getDatatype(), OWLDatatype.class), aRestrictions);
	}

	@Override
	public OWLObject visit(final FacetRestriction theRestriction) {
		// Looks up the facet by its name, taken as a full IRI, and pairs it with the converted
		// literal bound.
		return mFactory.getOWLFacetRestriction(OWLFacet.getFacet(iri(theRestriction.getFacet().getName())), convert(theRestriction.getValue()));
	}

	// --------------------------------------------------------------------------------------------- axioms

	@Override
	public OWLObject visit(final DisjointClasses theAxiom) {
		// Each axiom below maps one to one onto an OWL API axiom factory call, with every argument
		// converted recursively first.
		return mFactory.getOWLDisjointClassesAxiom(classes(theAxiom));
	}

	@Override
	public OWLObject visit(final DisjointUnion theAxiom) {
		// The left side is cast to a named OWL class because the factory requires one. The class
		// expressions of the definition go through the ordered set helper.
		return mFactory.getOWLDisjointUnionAxiom(convert(theAxiom.getNamedClass(), OWLClass.class), classes(theAxiom.getDefinition()));
	}

	@Override
	public OWLObject visit(final EquivalentClasses theAxiom) {
		return mFactory.getOWLEquivalentClassesAxiom(classes(theAxiom));
	}

	@Override
	public OWLObject visit(final SubClassOf theAxiom) {
		return mFactory.getOWLSubClassOfAxiom(convert(theAxiom.getSub()), convert(theAxiom.getSuper()));
	}

	@Override
	public OWLObject visit(final DataPropertyAssertion theAxiom) {
		// The subject converts through the Individual overload and the object through the
		// LiteralValue one, so a variable in either position converts to null.
		return mFactory.getOWLDataPropertyAssertionAxiom(convert(theAxiom.getProperty()), convert(theAxiom.getSubject()), convert(theAxiom.getObject()));
	}

	@Override
	public OWLObject visit(final DifferentIndividuals theAxiom) {
		return mFactory.getOWLDifferentIndividualsAxiom(individuals(theAxiom));
	}

	@Override
	public OWLObject visit(final TypeAssertion theAxiom) {
		return mFactory.getOWLClassAssertionAxiom(convert(theAxiom.getType()), convert(theAxiom.getIndividual()));
	}

	@Override
	public OWLObject visit(final NegativeDataPropertyAssertion theAxiom) {
		return mFactory.getOWLNegativeDataPropertyAssertionAxiom(convert(theAxiom.getProperty()), convert(theAxiom.getSubject()), convert(theAxiom.getObject()));
	}

	@Override
	public OWLObject visit(final NegativeObjectPropertyAssertion theAxiom) {
		return mFactory.getOWLNegativeObjectPropertyAssertionAxiom(convert(theAxiom.getProperty()), convert(theAxiom.getSubject()), convert(theAxiom.getObject()));
	}

	@Override
	public OWLObject visit(final ObjectPropertyAssertion theAxiom) {
		return mFactory.getOWLObjectPropertyAssertionAxiom(convert(theAxiom.getProperty()), convert(theAxiom.getSubject()), convert(theAxiom.getObject()));
	}

	@Override
	public OWLObject visit(final SameIndividual theAxiom) {
		return mFactory.getOWLSameIndividualAxiom(individuals(theAxiom));
	}

	@Override
	public OWLObject visit(final Asymmetric theAxiom) {
		return mFactory.getOWLAsymmetricObjectPropertyAxiom(convert(theAxiom.getProperty()));
	}

	@Override
	public OWLObject visit(final DataPropertyDomain theAxiom) {
		return mFactory.getOWLDataPropertyDomainAxiom(convert(theAxiom.getProperty()), convert(theAxiom.getDomain()));
	}

	@Override
	public OWLObject visit(final DataPropertyRange theAxiom) {
		return mFactory.getOWLDataPropertyRangeAxiom(convert(theAxiom.getProperty()), convert(theAxiom.getRange()));
	}

	@Override
	public OWLObject visit(final DisjointDataProperties theAxiom) {
		return mFactory.getOWLDisjointDataPropertiesAxiom(dataProperties(theAxiom));
	}

	@Override
	public OWLObject visit(final DisjointObjectProperties theAxiom) {
		return mFactory.getOWLDisjointObjectPropertiesAxiom(objectProperties(theAxiom));
	}

	@Override
	public OWLObject visit(final EquivalentDataProperties theAxiom) {
		return mFactory.getOWLEquivalentDataPropertiesAxiom(dataProperties(theAxiom));
	}

	@Override
	public OWLObject visit(final EquivalentObjectProperties theAxiom) {
		return mFactory.getOWLEquivalentObjectPropertiesAxiom(objectProperties(theAxiom));
	}

	@Override
	public OWLObject visit(final DataFunctional theAxiom) {
		// Casts the axiom to UnaryDataPropertyAxiom to read its property, and the cast succeeds
		// only if the concrete DataFunctional type implements that interface.
		return mFactory.getOWLFunctionalDataPropertyAxiom(convert(((UnaryDataPropertyAxiom) theAxiom).getProperty()));
	}

	@Override
	public OWLObject visit(final ObjectFunctional theAxiom) {
		// Reads the property through the same kind of cast, here to UnaryObjectPropertyAxiom.
		return mFactory.getOWLFunctionalObjectPropertyAxiom(convert(((UnaryObjectPropertyAxiom) theAxiom).getProperty()));
	}

	@Override
	public OWLObject visit(final ObjectInverseFunctional theAxiom) {
		return mFactory.getOWLInverseFunctionalObjectPropertyAxiom(convert(((UnaryObjectPropertyAxiom) theAxiom).getProperty()));
	}

	@Override
	public OWLObject visit(final InverseProperties theAxiom) {
		// The property and its inverse become the two factory arguments in the order the axiom
		// holds them.
		return mFactory.getOWLInverseObjectPropertiesAxiom(convert(theAxiom.getProperty()), convert(theAxiom.getInverseProperty()));
	}

	@Override
	public OWLObject visit(final Irreflexive theAxiom) {
		return mFactory.getOWLIrreflexiveObjectPropertyAxiom(convert(theAxiom.getProperty()));
	}

	@Override
	public OWLObject visit(final ObjectPropertyRange theAxiom) {
		return mFactory.getOWLObjectPropertyRangeAxiom(convert(theAxiom.getProperty()), convert(theAxiom.getRange()));
	}

	@Override
	public OWLObject visit(final ObjectPropertyDomain theAxiom) {
		return mFactory.getOWLObjectPropertyDomainAxiom(convert(theAxiom.getProperty()), convert(theAxiom.getDomain()));
	}

	@Override
	public OWLObject visit(final Reflexive theAxiom) {
		return mFactory.getOWLReflexiveObjectPropertyAxiom(convert(theAxiom.getProperty()));
	}

	@Override
	public OWLObject visit(final SubDataPropertyOf theAxiom) {
		return mFactory.getOWLSubDataPropertyOfAxiom(convert(theAxiom.getSub()), convert(theAxiom.getSuper()));
	}

	@Override
	public OWLObject visit(final SubObjectPropertyChain theAxiom) {
		// Uses a list, not a set, because a chain's order and repeats matter: a chain of p then p
		// keeps both entries, where a set would collapse them into one.
		final List<OWLObjectPropertyExpression> aChain = Lists.newArrayList();
		for (ObjectProperty aProperty : theAxiom.getSub()) {
			aChain.add(convert(aProperty));
		}
		return mFactory.getOWLSubPropertyChainOfAxiom(aChain, convert(theAxiom.getSuper()));
	}

	@Override
	public OWLObject visit(final SubObjectPropertyOf theAxiom) {
		return mFactory.getOWLSubObjectPropertyOfAxiom(convert(theAxiom.getSub()), convert(theAxiom.getSuper()));
	}

	@Override
	public OWLObject visit(final Symmetric theAxiom) {
		return mFactory.getOWLSymmetricObjectPropertyAxiom(convert(theAxiom.getProperty()));
	}

	@Override
	public OWLObject visit(final Transitive theAxiom) {
		return mFactory.getOWLTransitiveObjectPropertyAxiom(convert(theAxiom.getProperty()));
	}

	@Override
	public OWLObject visit(final DatatypeDefinition theAxiom) {
		return mFactory.getOWLDatatypeDefinitionAxiom(convert(theAxiom.getDatatype(), OWLDatatype.class), convert(theAxiom.getDefinition()));
	}

	@Override
	public OWLObject visit(final HasKey theAxiom) {
		// Object and data properties share one ordered set typed as general property expressions,
		// with object properties first, because the has-key factory call takes them mixed.
		final Set<OWLPropertyExpression> aProperties = Sets.newLinkedHashSet();
		aProperties.addAll(objectProperties(theAxiom.getObjectProperties()));
		aProperties.addAll(dataProperties(theAxiom.getDataProperties()));
		return mFactory.getOWLHasKeyAxiom(convert(theAxiom.getKeyClass()), aProperties);
	}

	@Override
	public OWLObject visit(final Declaration theDeclaration) {
		// The declared entity must convert to an OWLEntity, and a complex class or an inverse
		// property here throws ClassCastException.
		return mFactory.getOWLDeclarationAxiom(convert(theDeclaration.getEntity(), OWLEntity.class));
	}

	// --------------------------------------------------------------------------------------------- no counterpart

	@Override
	public OWLObject visit(final FunctionEval theAxiom) {
		return null;
	}

	@Override
	public OWLObject visit(final Function theFunction) {
		return null;
	}

	@Override
	public OWLObject visit(final Rule theAxiom) {
		return null;
	}

	@Override
	public OWLObject visit(final AxiomAnnotation theAnnotation) {
		return null;
	}

	@Override
	public OWLObject visit(final EntityAnnotation theAnnotation) {
		return null;
	}

	@Override
	public OWLObject visit(final NamedAnnotationEntity theEntity) {
		return null;
	}

	@Override
	public OWLObject visit(final AnnotationPropertyDomain theAxiom) {
		return null;
	}

	@Override
	public OWLObject visit(final AnnotationPropertyRange theAxiom) {
		return null;
	}

	@Override
	public OWLObject visit(final SubAnnotationPropertyOf theAxiom) {
		return null;
	}
}
