/*
 * Declares one visit overload for each kind of term: functions, named entities, variables, class
 * and data expressions, axioms, rules and query atoms. An implementation can then handle each kind
 * in its own method instead of testing types. Every method returns void, so a visitor that builds
 * a result must keep it in its own state and expose it after the visit. There are no default
 * methods, so every implementation supplies all of them, and a new overload here breaks each
 * implementation until it adds the method. The interface does not walk into the parts of a term;
 * any descent is up to the implementation.
 */
package com.clarkparsia.pellet.api.term.visitor;

import com.clarkparsia.pellet.api.term.axiom.AnnotationEntityVariable;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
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
import com.clarkparsia.pellet.api.term.entity.AnnotationPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.AnonIndividual;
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
import com.clarkparsia.pellet.api.term.entity.DataPropertyList;
import com.clarkparsia.pellet.api.term.entity.DataPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.DatatypeVariable;
import com.clarkparsia.pellet.api.term.entity.Facet;
import com.clarkparsia.pellet.api.term.entity.FacetRestriction;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.InverseObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Literal;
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
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyList;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyVariable;
import com.clarkparsia.pellet.api.term.entity.ObjectSelf;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.FilterAtom;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.query.DatatypeAtom;
import com.clarkparsia.pellet.api.term.query.DirectSubClassOf;
import com.clarkparsia.pellet.api.term.query.DirectSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectTypeAssertion;
import com.clarkparsia.pellet.api.term.query.QueryAnd;
import com.clarkparsia.pellet.api.term.query.QueryNamedGraph;
import com.clarkparsia.pellet.api.term.query.QueryNot;
import com.clarkparsia.pellet.api.term.query.QueryOptional;
import com.clarkparsia.pellet.api.term.query.QueryOr;
import com.clarkparsia.pellet.api.term.query.StrictSubClassOf;
import com.clarkparsia.pellet.api.term.query.StrictSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.StrictSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.rule.Rule;

/**
 * Visits every kind of term.
 */
public interface TermVisitorVoid {

	/**
	 * Java picks among these overloads by the declared type of the argument at compile time, not
	 * by its runtime class, so a term held by a more general type does not select the specific
	 * method here by itself. This group covers function terms and the filter and bind atoms.
	 */
	void visit(Function theTerm);

	void visit(FunctionEval theTerm);

	void visit(FilterAtom theTerm);

	void visit(BindAtom theTerm);

	/**
	 * Named entities of each kind, followed by anonymous individuals and literals; each kind has
	 * its own method, so a visitor that treats all named terms alike must route every one of them
	 * to shared code.
	 */
	void visit(NamedClass theTerm);

	void visit(NamedDatatype theTerm);

	void visit(NamedObjectProperty theTerm);

	void visit(NamedDataProperty theTerm);

	void visit(NamedAnnotationProperty theTerm);

	void visit(NamedIndividual theTerm);

	void visit(AnonIndividual theTerm);

	void visit(Literal theTerm);

	/**
	 * Variables, one for each entity position, parallel to the named overloads above; a visitor
	 * that treats a named term and a variable in the same position alike has to implement both
	 * methods.
	 */
	void visit(ClassVariable theTerm);

	void visit(DatatypeVariable theTerm);

	void visit(ObjectPropertyVariable theTerm);

	void visit(DataPropertyVariable theTerm);

	void visit(AnnotationPropertyVariable theTerm);

	void visit(IndividualVariable theTerm);

	void visit(LiteralVariable theTerm);

	/**
	 * Property expressions: the inverse of an object property, and lists of object or data
	 * properties.
	 */
	void visit(InverseObjectProperty theTerm);

	void visit(ObjectPropertyList theTerm);

	void visit(DataPropertyList theTerm);

	/**
	 * Object restrictions; the min, max and exact cardinality forms each have their own overload,
	 * so a visitor that treats them alike must send all three to common code.
	 */
	void visit(ObjectSome theTerm);

	void visit(ObjectAll theTerm);

	void visit(ObjectMin theTerm);

	void visit(ObjectMax theTerm);

	void visit(ObjectCardinality theTerm);

	void visit(ObjectHasValue theTerm);

	void visit(ObjectSelf theTerm);

	/**
	 * Data restrictions, paired one for one with the object restrictions above; a visitor that
	 * covers both kinds needs each pair handled.
	 */
	void visit(DataSome theTerm);

	void visit(DataAll theTerm);

	void visit(DataMin theTerm);

	void visit(DataMax theTerm);

	void visit(DataCardinality theTerm);

	void visit(DataHasValue theTerm);

	/**
	 * Boolean and enumeration constructors for classes; the same four follow below for data
	 * ranges, again as separate methods.
	 */
	void visit(ObjectAnd theTerm);

	void visit(ObjectOr theTerm);

	void visit(ObjectNot theTerm);

	void visit(ObjectOneOf theTerm);

	void visit(DataAnd theTerm);

	void visit(DataOr theTerm);

	void visit(DataNot theTerm);

	void visit(DataOneOf theTerm);

	/**
	 * Facets, facet restrictions and the datatypes restricted by them.
	 */
	void visit(Facet theTerm);

	void visit(FacetRestriction theTerm);

	void visit(RestrictedDatatype theTerm);

	/**
	 * From here the overloads take axioms rather than expressions; class axioms come first.
	 */
	void visit(SubClassOf theTerm);

	void visit(EquivalentClasses theTerm);

	void visit(DisjointClasses theTerm);

	void visit(DisjointUnion theTerm);

	/**
	 * Property axioms; object, data and annotation variants of the same axiom are separate
	 * overloads, so each must be handled even when the logic is shared.
	 */
	void visit(SubObjectPropertyOf theTerm);

	void visit(SubObjectPropertyChain theTerm);

	void visit(SubDataPropertyOf theTerm);

	void visit(SubAnnotationPropertyOf theTerm);

	void visit(EquivalentObjectProperties theTerm);

	void visit(EquivalentDataProperties theTerm);

	void visit(DisjointObjectProperties theTerm);

	void visit(DisjointDataProperties theTerm);

	void visit(InverseProperties theTerm);

	void visit(ObjectPropertyDomain theTerm);

	void visit(ObjectPropertyRange theTerm);

	void visit(DataPropertyDomain theTerm);

	void visit(DataPropertyRange theTerm);

	void visit(AnnotationPropertyDomain theTerm);

	void visit(AnnotationPropertyRange theTerm);

	/**
	 * Property characteristics, each its own method even where data and object forms differ only
	 * in the kind of property.
	 */
	void visit(ObjectFunctional theTerm);

	void visit(DataFunctional theTerm);

	void visit(ObjectInverseFunctional theTerm);

	void visit(DataInverseFunctional theTerm);

	void visit(Reflexive theTerm);

	void visit(Irreflexive theTerm);

	void visit(Symmetric theTerm);

	void visit(Asymmetric theTerm);

	void visit(Transitive theTerm);

	/**
	 * Assertions about individuals, with positive and negative forms as separate methods.
	 */
	void visit(TypeAssertion theTerm);

	void visit(ObjectPropertyAssertion theTerm);

	void visit(DataPropertyAssertion theTerm);

	void visit(NegativeObjectPropertyAssertion theTerm);

	void visit(NegativeDataPropertyAssertion theTerm);

	void visit(SameIndividual theTerm);

	void visit(DifferentIndividuals theTerm);

	void visit(HasKey theTerm);

	void visit(Declaration theTerm);

	void visit(DatatypeDefinition theTerm);

	void visit(NamedAnnotationEntity theTerm);

	void visit(AnnotationEntityVariable theTerm);

	void visit(EntityAnnotation theTerm);

	void visit(AxiomAnnotation theTerm);

	/**
	 * Rules and query atoms share this visitor with the ontology terms, so a visitor written only
	 * for axioms still has to implement these methods, even if only to reject them.
	 */
	void visit(Rule theTerm);

	void visit(QueryAnd theTerm);

	void visit(QueryOr theTerm);

	void visit(QueryNot theTerm);

	void visit(QueryOptional theTerm);

	void visit(QueryNamedGraph theTerm);

	void visit(DatatypeAtom theTerm);

	/**
	 * The direct and strict forms are separate methods from the plain sub class, sub property and
	 * type assertion overloads, so handling SubClassOf does not cover DirectSubClassOf or
	 * StrictSubClassOf.
	 */
	void visit(DirectSubClassOf theTerm);

	void visit(StrictSubClassOf theTerm);

	void visit(DirectSubObjectPropertyOf theTerm);

	void visit(StrictSubObjectPropertyOf theTerm);

	void visit(DirectSubDataPropertyOf theTerm);

	void visit(StrictSubDataPropertyOf theTerm);

	void visit(DirectTypeAssertion theTerm);
}
