/*
 * Translates Pellet term trees (class expressions, object and data property expressions, data
 * ranges, individuals, literals and axioms) into ELK objects built by one shared ELK object
 * factory. A typed convert overload starts each conversion: it calls the term's accept with this
 * visitor and casts the result to the ELK type the caller expects. Each visit overload converts
 * its child terms through those same convert overloads first, then calls the matching factory
 * method, so an expression is rebuilt bottom-up. Variables, rules, functions and
 * annotation-related terms come back as null, while a term that reaches the default visit raises
 * UnsupportedOperationException.
 */
package com.clarkparsia.pellet.classifier.el;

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
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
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

import org.semanticweb.elk.owl.implementation.ElkObjectFactoryImpl;
import org.semanticweb.elk.owl.interfaces.ElkAnnotationProperty;
import org.semanticweb.elk.owl.interfaces.ElkAxiom;
import org.semanticweb.elk.owl.interfaces.ElkClass;
import org.semanticweb.elk.owl.interfaces.ElkClassExpression;
import org.semanticweb.elk.owl.interfaces.ElkDataProperty;
import org.semanticweb.elk.owl.interfaces.ElkDataPropertyExpression;
import org.semanticweb.elk.owl.interfaces.ElkDataRange;
import org.semanticweb.elk.owl.interfaces.ElkDatatype;
import org.semanticweb.elk.owl.interfaces.ElkEntity;
import org.semanticweb.elk.owl.interfaces.ElkFacetRestriction;
import org.semanticweb.elk.owl.interfaces.ElkIndividual;
import org.semanticweb.elk.owl.interfaces.ElkLiteral;
import org.semanticweb.elk.owl.interfaces.ElkObject;
import org.semanticweb.elk.owl.interfaces.ElkObjectFactory;
import org.semanticweb.elk.owl.interfaces.ElkObjectProperty;
import org.semanticweb.elk.owl.interfaces.ElkObjectPropertyExpression;
import org.semanticweb.elk.owl.iris.ElkFullIri;
import org.semanticweb.elk.owl.iris.ElkIri;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Visitor whose result type is ElkObject. The convert overloads add the cast to the narrower ELK
 * interface on top of whatever visit overload the term dispatches to.
 */
public class ELKConverter extends BaseTermVisitor<ElkObject> {

	/**
	 * One static factory shared by all converter instances. Every ELK object built in this class
	 * comes from it, except the IRIs made in iri.
	 */
	private static final ElkObjectFactory ELK = new ElkObjectFactoryImpl();

	public ElkObject obj;

	/**
	 * Any call that lands here fails with UnsupportedOperationException instead of returning a
	 * value, so a conversion stops rather than yielding a partial ELK object.
	 */
	@Override
	public ElkObject defaultVisit(final Term term) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Each typed convert overload uses double dispatch: accept picks the visit overload for the
	 * term's runtime type, and the result is cast. A wrong ELK type raises ClassCastException. A
	 * null result, such as the one for individual or literal variables, passes through the cast
	 * and is returned as null.
	 */
	public ElkAxiom convert(final Axiom axiom) {
		return (ElkAxiom) axiom.accept(this);
	}

	public ElkAnnotationProperty convert(final AnnotationProperty p) {
		return (ElkAnnotationProperty) p.accept(this);
	}

	public ElkDataProperty convert(final DataProperty p) {
		return (ElkDataProperty) p.accept(this);
	}

	public ElkDataRange convert(final Datatype d) {
		return (ElkDataRange) d.accept(this);
	}

	/**
	 * Returns the general object property expression type because an inverse property converts to
	 * an ELK inverse-of expression, not to a named property.
	 */
	public ElkObjectPropertyExpression convert(final ObjectProperty p) {
		return (ElkObjectPropertyExpression) p.accept(this);
	}

	public ElkClassExpression convert(final ClassExpression c) {
		return (ElkClassExpression) c.accept(this);
	}

	public ElkIndividual convert(final Individual p) {
		return (ElkIndividual) p.accept(this);
	}

	public ElkLiteral convert(final LiteralValue c) {
		return (ElkLiteral) c.accept(this);
	}

	/**
	 * Generic form used where a narrower type than the overloads give is required, for example
	 * ElkClass for a disjoint union's named class. Class.cast throws ClassCastException when the
	 * converted object is not an instance of cls; a null result is returned as null.
	 */
	public <T extends ElkObject> T convert(final Term term, final Class<T> cls) {
		return cls.cast(term.accept(this));
	}

	/**
	 * Wraps the whole name as a full IRI. No prefix splitting or abbreviation is done, so a name
	 * is passed to ELK exactly as the Pellet term holds it.
	 */
	private ElkIri iri(final String iri) {
		return new ElkFullIri(iri);
	}

	/**
	 * Operands are converted in the intersection's iteration order into a fresh list. An
	 * intersection with no operands gives the factory an empty list.
	 */
	@Override
	public ElkObject visit(final ObjectAnd and) {
		final List<ElkClassExpression> result = Lists.newArrayList();
		for (final ClassExpression term : and)
			result.add(convert(term));
		return ELK.getObjectIntersectionOf(result);
	}

	@Override
	public ElkObject visit(final ObjectNot not) {
		return ELK.getObjectComplementOf(convert(not.getArg()));
	}

	/**
	 * Same pattern as the intersection: each disjunct is converted in order and the list goes to
	 * the ELK union factory method.
	 */
	@Override
	public ElkObject visit(final ObjectOr or) {
		final List<ElkClassExpression> result = Lists.newArrayList();
		for (final ClassExpression term : or)
			result.add(convert(term));
		return ELK.getObjectUnionOf(result);
	}

	/**
	 * For data restrictions the converted data range (qualification) is passed before the
	 * property, while the object restrictions below pass the property first. Keep each argument
	 * order matched to the factory method it calls.
	 */
	@Override
	public ElkObject visit(final DataAll all) {
		return ELK.getDataAllValuesFrom(convert(all.getQualification()), convert(all.getProperty()));
	}

	/**
	 * A data cardinality term becomes an exact qualified cardinality. The number is copied
	 * unchanged, so a cardinality of 2 on property p with range r becomes exactly 2 values of p in
	 * r.
	 */
	@Override
	public ElkObject visit(final DataCardinality card) {
		return ELK.getDataExactCardinalityQualified(convert(card.getProperty()), card.getCardinality(),
				convert(card.getQualification()));
	}

	/**
	 * The value goes through convert(LiteralValue), so a literal variable here would hand null to
	 * the factory.
	 */
	@Override
	public ElkObject visit(final DataHasValue value) {
		return ELK.getDataHasValue(convert(value.getProperty()), convert(value.getValue()));
	}

	/**
	 * Max and min differ from the exact form only in the factory method chosen; property, number
	 * and qualification are converted the same way.
	 */
	@Override
	public ElkObject visit(final DataMax max) {
		return ELK.getDataMaxCardinalityQualified(convert(max.getProperty()), max.getCardinality(),
				convert(max.getQualification()));
	}

	@Override
	public ElkObject visit(final DataMin min) {
		return ELK.getDataMinCardinalityQualified(convert(min.getProperty()), min.getCardinality(),
				convert(min.getQualification()));
	}

	@Override
	public ElkObject visit(final DataSome some) {
		return ELK.getDataSomeValuesFrom(convert(some.getQualification()), convert(some.getProperty()));
	}

	/**
	 * Named entities, here and below, are rebuilt from their name alone via iri.
	 */
	@Override
	public ElkObject visit(final NamedClass c) {
		return ELK.getClass(iri(c.getName()));
	}

	@Override
	public ElkObject visit(final ObjectAll all) {
		return ELK.getObjectAllValuesFrom(convert(all.getProperty()), convert(all.getQualification()));
	}

	/**
	 * Object cardinalities mirror the data ones but pass a converted class expression as the
	 * qualification.
	 */
	@Override
	public ElkObject visit(final ObjectCardinality card) {
		return ELK.getObjectExactCardinalityQualified(convert(card.getProperty()), card.getCardinality(),
				convert(card.getQualification()));
	}

	@Override
	public ElkObject visit(final ObjectHasValue value) {
		return ELK.getObjectHasValue(convert(value.getProperty()), convert(value.getValue()));
	}

	@Override
	public ElkObject visit(final ObjectMax max) {
		return ELK.getObjectMaxCardinalityQualified(convert(max.getProperty()), max.getCardinality(),
				convert(max.getQualification()));
	}

	@Override
	public ElkObject visit(final ObjectMin min) {
		return ELK.getObjectMinCardinalityQualified(convert(min.getProperty()), min.getCardinality(),
				convert(min.getQualification()));
	}

	/**
	 * Enumerated individuals keep their iteration order in the list handed to the factory.
	 */
	@Override
	public ElkObject visit(final ObjectOneOf oneOf) {
		final List<ElkIndividual> result = Lists.newArrayList();
		for (final Individual term : oneOf)
			result.add(convert(term));
		return ELK.getObjectOneOf(result);
	}

	@Override
	public ElkObject visit(final ObjectSome some) {
		return ELK.getObjectSomeValuesFrom(convert(some.getProperty()), convert(some.getQualification()));
	}

	@Override
	public ElkObject visit(final ObjectSelf self) {
		return ELK.getObjectHasSelf(convert(self.getProperty()));
	}

	/**
	 * The language check decides the datatype. A literal with a language gets the plain-literal
	 * datatype and only its lexical value; the language tag itself is not passed on. Otherwise the
	 * literal's datatype name becomes an IRI, so lexical value "5" with a datatype named D becomes
	 * ELK literal ("5", datatype D).
	 */
	@Override
	public ElkObject visit(final Literal literal) {
		return literal.hasLanguage() ? ELK.getLiteral(literal.getLexicalValue(), ELK.getDatatypeRdfPlainLiteral())
				: ELK.getLiteral(literal.getLexicalValue(), ELK.getDatatype(iri(literal.getDatatype().getName())));
	}

	/**
	 * Literal variables yield null instead of an ELK object; callers see that null through
	 * convert.
	 */
	@Override
	public ElkObject visit(final LiteralVariable var) {
		return null;
	}

	/**
	 * An anonymous individual's name is used directly as the ELK node identifier, not turned into
	 * an IRI.
	 */
	@Override
	public ElkObject visit(final AnonIndividual ind) {
		return ELK.getAnonymousIndividual(ind.getName());
	}

	@Override
	public ElkObject visit(final NamedIndividual ind) {
		return ELK.getNamedIndividual(iri(ind.getName()));
	}

	/**
	 * Individual variables also yield null, so any axiom containing one is built with a null
	 * individual argument.
	 */
	@Override
	public ElkObject visit(final IndividualVariable var) {
		return null;
	}

	/**
	 * The wrapped property must convert to a named ElkObjectProperty. A nested inverse would
	 * convert to an inverse-of expression, and Class.cast would then throw ClassCastException.
	 */
	@Override
	public ElkObject visit(final InverseObjectProperty p) {
		return ELK.getObjectInverseOf(convert(p.getProperty(), ElkObjectProperty.class));
	}

	@Override
	public ElkObject visit(final NamedAnnotationProperty p) {
		return ELK.getAnnotationProperty(iri(p.getName()));
	}

	@Override
	public ElkObject visit(final NamedDataProperty p) {
		return ELK.getDataProperty(iri(p.getName()));
	}

	@Override
	public ElkObject visit(final NamedObjectProperty p) {
		return ELK.getObjectProperty(iri(p.getName()));
	}

	/**
	 * Data intersection, enumeration and union below follow the list pattern of their object
	 * counterparts, converting members in iteration order.
	 */
	@Override
	public ElkObject visit(final DataAnd and) {
		final List<ElkDataRange> result = Lists.newArrayList();
		for (final Datatype term : and)
			result.add(convert(term));
		return ELK.getDataIntersectionOf(result);
	}

	@Override
	public ElkObject visit(final DataOneOf oneOf) {
		final List<ElkLiteral> result = Lists.newArrayList();
		for (final LiteralValue term : oneOf)
			result.add(convert(term));
		return ELK.getDataOneOf(result);
	}

	@Override
	public ElkObject visit(final DataNot not) {
		return ELK.getDataComplementOf(convert(not.getArg()));
	}

	@Override
	public ElkObject visit(final DataOr or) {
		final List<ElkDataRange> result = Lists.newArrayList();
		for (final Datatype term : or)
			result.add(convert(term));
		return ELK.getDataUnionOf(result);
	}

	@Override
	public ElkObject visit(final NamedDatatype d) {
		return ELK.getDatatype(iri(d.getName()));
	}

	/**
	 * Facets are dispatched through accept and cast individually, since no typed convert overload
	 * exists for them. The base datatype is converted as a data range and then cast to
	 * ElkDatatype, so only a base that converts to a plain datatype is accepted; anything else
	 * raises ClassCastException.
	 */
	@Override
	public ElkObject visit(final RestrictedDatatype d) {
		final List<ElkFacetRestriction> result = Lists.newArrayList();
		for (final FacetRestriction restriction : d.getRestrictions())
			result.add((ElkFacetRestriction) restriction.accept(this));
		return ELK.getDatatypeRestriction((ElkDatatype) convert(d.getDatatype()), result);
	}

	/**
	 * The facet's name becomes an IRI and its value is converted as a literal, pairing them as one
	 * ELK facet restriction.
	 */
	@Override
	public ElkObject visit(final FacetRestriction fr) {
		return ELK.getFacetRestriction(iri(fr.getFacet().getName()), convert(fr.getValue()));
	}

	/**
	 * N-ary class axioms collect their converted operands in iteration order before calling the
	 * factory.
	 */
	@Override
	public ElkObject visit(final DisjointClasses axiom) {
		final List<ElkClassExpression> result = Lists.newArrayList();
		for (final ClassExpression term : axiom)
			result.add(convert(term));
		return ELK.getDisjointClassesAxiom(result);
	}

	/**
	 * The named class is narrowed to ElkClass through Class.cast, while the union's members are
	 * converted as general class expressions.
	 */
	@Override
	public ElkObject visit(final DisjointUnion axiom) {
		final List<ElkClassExpression> result = Lists.newArrayList();
		for (final ClassExpression term : axiom.getDefinition())
			result.add(convert(term));
		return ELK.getDisjointUnionAxiom(convert(axiom.getNamedClass(), ElkClass.class), result);
	}

	@Override
	public ElkObject visit(final EquivalentClasses axiom) {
		final List<ElkClassExpression> result = Lists.newArrayList();
		for (final ClassExpression term : axiom)
			result.add(convert(term));
		return ELK.getEquivalentClassesAxiom(result);
	}

	@Override
	public ElkObject visit(final SubClassOf axiom) {
		return ELK.getSubClassOfAxiom(convert(axiom.getSub()), convert(axiom.getSuper()));
	}

	/**
	 * Assertions convert property, subject and object separately. With a variable subject, for
	 * instance, the subject argument reaches the factory as null.
	 */
	@Override
	public ElkObject visit(final DataPropertyAssertion axiom) {
		return ELK.getDataPropertyAssertionAxiom(convert(axiom.getProperty()), convert(axiom.getSubject()),
				convert(axiom.getObject()));
	}

	@Override
	public ElkObject visit(final DifferentIndividuals axiom) {
		final List<ElkIndividual> result = Lists.newArrayList();
		for (final Individual term : axiom)
			result.add(convert(term));
		return ELK.getDifferentIndividualsAxiom(result);
	}

	/**
	 * The factory takes the class first and the individual second, the reverse of how the term is
	 * read here.
	 */
	@Override
	public ElkObject visit(final TypeAssertion axiom) {
		return ELK.getClassAssertionAxiom(convert(axiom.getType()), convert(axiom.getIndividual()));
	}

	@Override
	public ElkObject visit(final NegativeDataPropertyAssertion axiom) {
		return ELK.getNegativeDataPropertyAssertionAxiom(convert(axiom.getProperty()), convert(axiom.getSubject()),
				convert(axiom.getObject()));
	}

	@Override
	public ElkObject visit(final NegativeObjectPropertyAssertion axiom) {
		return ELK.getNegativeObjectPropertyAssertionAxiom(convert(axiom.getProperty()), convert(axiom.getSubject()),
				convert(axiom.getObject()));
	}

	@Override
	public ElkObject visit(final ObjectPropertyAssertion axiom) {
		return ELK.getObjectPropertyAssertionAxiom(convert(axiom.getProperty()), convert(axiom.getSubject()),
				convert(axiom.getObject()));
	}

	@Override
	public ElkObject visit(final SameIndividual axiom) {
		final List<ElkIndividual> result = Lists.newArrayList();
		for (final Individual term : axiom)
			result.add(convert(term));
		return ELK.getSameIndividualAxiom(result);
	}

	@Override
	public ElkObject visit(final Asymmetric axiom) {
		return ELK.getAsymmetricObjectPropertyAxiom(convert(axiom.getProperty()));
	}

	@Override
	public ElkObject visit(final DataPropertyDomain axiom) {
		return ELK.getDataPropertyDomainAxiom(convert(axiom.getProperty()), convert(axiom.getDomain()));
	}

	@Override
	public ElkObject visit(final DataPropertyRange axiom) {
		return ELK.getDataPropertyRangeAxiom(convert(axiom.getProperty()), convert(axiom.getRange()));
	}

	/**
	 * Members are visited as plain terms and cast to ElkDataProperty; a member that converts to
	 * another ELK type raises ClassCastException.
	 */
	@Override
	public ElkObject visit(final DisjointDataProperties axiom) {
		final List<ElkDataProperty> result = Lists.newArrayList();
		for (final Term term : axiom)
			result.add((ElkDataProperty) term.accept(this));
		return ELK.getDisjointDataPropertiesAxiom(result);
	}

	/**
	 * Object property members go through the typed overload, so inverse expressions are accepted
	 * alongside named properties.
	 */
	@Override
	public ElkObject visit(final DisjointObjectProperties axiom) {
		final List<ElkObjectPropertyExpression> result = Lists.newArrayList();
		for (final ObjectProperty term : axiom)
			result.add(convert(term));
		return ELK.getDisjointObjectPropertiesAxiom(result);
	}

	@Override
	public ElkObject visit(final EquivalentDataProperties axiom) {
		final List<ElkDataProperty> result = Lists.newArrayList();
		for (final Term term : axiom)
			result.add((ElkDataProperty) term.accept(this));
		return ELK.getEquivalentDataPropertiesAxiom(result);
	}

	@Override
	public ElkObject visit(final EquivalentObjectProperties axiom) {
		final List<ElkObjectPropertyExpression> result = Lists.newArrayList();
		for (final ObjectProperty term : axiom)
			result.add(convert(term));
		return ELK.getEquivalentObjectPropertiesAxiom(result);
	}

	/**
	 * The property is read through the UnaryDataPropertyAxiom view of the axiom, which the cast
	 * requires the axiom to implement.
	 */
	@Override
	public ElkObject visit(final DataFunctional axiom) {
		return ELK.getFunctionalDataPropertyAxiom(convert(((UnaryDataPropertyAxiom) axiom).getProperty()));
	}

	/**
	 * The same unary-axiom cast supplies the property for the functional and inverse-functional
	 * object property axioms.
	 */
	@Override
	public ElkObject visit(final ObjectFunctional axiom) {
		return ELK.getFunctionalObjectPropertyAxiom(convert(((UnaryObjectPropertyAxiom) axiom).getProperty()));
	}

	@Override
	public ElkObject visit(final ObjectInverseFunctional axiom) {
		return ELK.getInverseFunctionalObjectPropertyAxiom(convert(((UnaryObjectPropertyAxiom) axiom).getProperty()));
	}

	/**
	 * Both sides are converted as general property expressions, so either may itself be an
	 * inverse.
	 */
	@Override
	public ElkObject visit(final InverseProperties axiom) {
		return ELK.getInverseObjectPropertiesAxiom(convert(axiom.getProperty()), convert(axiom.getInverseProperty()));
	}

	@Override
	public ElkObject visit(final Irreflexive axiom) {
		return ELK.getIrreflexiveObjectPropertyAxiom(convert(axiom.getProperty()));
	}

	@Override
	public ElkObject visit(final ObjectPropertyRange axiom) {
		return ELK.getObjectPropertyRangeAxiom(convert(axiom.getProperty()), convert(axiom.getRange()));
	}

	@Override
	public ElkObject visit(final ObjectPropertyDomain axiom) {
		return ELK.getObjectPropertyDomainAxiom(convert(axiom.getProperty()), convert(axiom.getDomain()));
	}

	@Override
	public ElkObject visit(final Reflexive axiom) {
		return ELK.getReflexiveObjectPropertyAxiom(convert(axiom.getProperty()));
	}

	@Override
	public ElkObject visit(final SubDataPropertyOf axiom) {
		return ELK.getSubDataPropertyOfAxiom(convert(axiom.getSub()), convert(axiom.getSuper()));
	}

	/**
	 * The chain's order is preserved in the list, so a chain [p, q] becomes p followed by q in the
	 * ELK property chain. That chain is then used as the sub-property of the converted
	 * super-property.
	 */
	@Override
	public ElkObject visit(final SubObjectPropertyChain axiom) {
		final List<ElkObjectPropertyExpression> result = Lists.newArrayList();
		for (final ObjectProperty p : axiom.getSub())
			result.add(convert(p));
		return ELK.getSubObjectPropertyOfAxiom(ELK.getObjectPropertyChain(result), convert(axiom.getSuper()));
	}

	@Override
	public ElkObject visit(final SubObjectPropertyOf axiom) {
		return ELK.getSubObjectPropertyOfAxiom(convert(axiom.getSub()), convert(axiom.getSuper()));
	}

	@Override
	public ElkObject visit(final Symmetric axiom) {
		return ELK.getSymmetricObjectPropertyAxiom(convert(axiom.getProperty()));
	}

	@Override
	public ElkObject visit(final Transitive axiom) {
		return ELK.getTransitiveObjectPropertyAxiom(convert(axiom.getProperty()));
	}

	/**
	 * The declared datatype is converted as a data range and cast to ElkDatatype; its definition
	 * may be any converted data range.
	 */
	@Override
	public ElkObject visit(final DatatypeDefinition axiom) {
		return ELK.getDatatypeDefinitionAxiom((ElkDatatype) convert(axiom.getDatatype()),
				convert(axiom.getDefinition()));
	}

	/**
	 * Function evaluations, functions and rules have no conversion here and yield null.
	 */
	@Override
	public ElkObject visit(final FunctionEval axiom) {
		return null;
	}

	@Override
	public ElkObject visit(final Function function) {
		return null;
	}

	@Override
	public ElkObject visit(final Rule axiom) {
		return null;
	}

	/**
	 * The declared entity is narrowed to ElkEntity through Class.cast, so a declaration whose
	 * entity converts to a non-entity object fails with ClassCastException.
	 */
	@Override
	public ElkObject visit(final Declaration declaration) {
		return ELK.getDeclarationAxiom(convert(declaration.getEntity(), ElkEntity.class));
	}

	/**
	 * Annotation terms and annotation-property axioms, here and below, all yield null. Converting
	 * one through convert(Axiom) therefore returns null rather than throwing.
	 */
	@Override
	public ElkObject visit(final AxiomAnnotation annotation) {
		return null;
	}

	@Override
	public ElkObject visit(final EntityAnnotation annotation) {
		return null;
	}

	@Override
	public ElkObject visit(final NamedAnnotationEntity entity) {
		return null;
	}

	@Override
	public ElkObject visit(final AnnotationPropertyDomain axiom) {
		return null;
	}

	@Override
	public ElkObject visit(final AnnotationPropertyRange axiom) {
		return null;
	}

	@Override
	public ElkObject visit(final SubAnnotationPropertyOf axiom) {
		return null;
	}

	/**
	 * Key properties are gathered into hash sets, so duplicates collapse and their original order
	 * is not kept. Object properties keep the full property expression type, and the key class is
	 * converted as a general class expression.
	 */
	@Override
	public ElkObject visit(final HasKey hasKey) {
		Set<ElkObjectPropertyExpression> objProperties = Sets.newHashSet();
		Set<ElkDataPropertyExpression> dataProperties = Sets.newHashSet();
		for (ObjectProperty p : hasKey.getObjectProperties())
			objProperties.add(convert(p));
		for (DataProperty p : hasKey.getDataProperties())
			dataProperties.add(convert(p));
		return ELK.getHasKeyAxiom(convert(hasKey.getKeyClass()), objProperties, dataProperties);
	}
}
