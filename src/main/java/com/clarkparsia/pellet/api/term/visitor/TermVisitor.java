/*
 * Declares one visit overload per term type, each returning a value of the type argument T, so an
 * implementer picks the result type, for example a string or a count. There are no default
 * methods, so a concrete implementation must supply all of them, and the overload list matches the
 * one RecursiveTermVisitorVoid overrides one for one. There is no visit(Term) overload, and the
 * choice among these is made on the static type of the argument, so code holding only a Term
 * reference cannot call visit directly. Nothing here descends into sub-terms, so an implementation
 * that combines results for nested terms has to visit the children itself.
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
 * Visits every kind of term, returning a result.
 */
public interface TermVisitor<T> {

	/**
	 * Each overload receives the term with its exact static type, so an implementation needs no
	 * cast or instanceof test to know what it holds.
	 */
	T visit(Function theTerm);

	T visit(FunctionEval theTerm);

	T visit(FilterAtom theTerm);

	T visit(BindAtom theTerm);

	/**
	 * Each named entity kind has its own overload, so a result computed for a NamedClass can
	 * differ from one for a NamedDatatype even when both are plain names.
	 */
	T visit(NamedClass theTerm);

	T visit(NamedDatatype theTerm);

	T visit(NamedObjectProperty theTerm);

	T visit(NamedDataProperty theTerm);

	T visit(NamedAnnotationProperty theTerm);

	T visit(NamedIndividual theTerm);

	/**
	 * Anonymous and named individuals are split, so an implementation that treats them alike must
	 * still write both overloads, for instance by having each call a shared helper.
	 */
	T visit(AnonIndividual theTerm);

	T visit(Literal theTerm);

	/**
	 * Every variable kind has an overload apart from its named counterpart, which lets an
	 * implementation return one kind of result for a ClassVariable and another for a NamedClass.
	 */
	T visit(ClassVariable theTerm);

	T visit(DatatypeVariable theTerm);

	T visit(ObjectPropertyVariable theTerm);

	T visit(DataPropertyVariable theTerm);

	T visit(AnnotationPropertyVariable theTerm);

	T visit(IndividualVariable theTerm);

	T visit(LiteralVariable theTerm);

	T visit(InverseObjectProperty theTerm);

	T visit(ObjectPropertyList theTerm);

	T visit(DataPropertyList theTerm);

	/**
	 * Object and data restrictions are separate overloads even where they share a shape, such as
	 * ObjectSome and DataSome, so each such pair needs two implementations.
	 */
	T visit(ObjectSome theTerm);

	T visit(ObjectAll theTerm);

	T visit(ObjectMin theTerm);

	T visit(ObjectMax theTerm);

	/**
	 * Min, max and exact cardinality each have their own overload, so no single method sees all
	 * cardinality restrictions.
	 */
	T visit(ObjectCardinality theTerm);

	T visit(ObjectHasValue theTerm);

	T visit(ObjectSelf theTerm);

	T visit(DataSome theTerm);

	T visit(DataAll theTerm);

	T visit(DataMin theTerm);

	T visit(DataMax theTerm);

	T visit(DataCardinality theTerm);

	T visit(DataHasValue theTerm);

	/**
	 * For compound terms such as ObjectAnd, returning a combined T means calling visit on the
	 * children and merging their results inside this overload, since the interface has no hook for
	 * sub-terms.
	 */
	T visit(ObjectAnd theTerm);

	T visit(ObjectOr theTerm);

	T visit(ObjectNot theTerm);

	T visit(ObjectOneOf theTerm);

	T visit(DataAnd theTerm);

	T visit(DataOr theTerm);

	T visit(DataNot theTerm);

	T visit(DataOneOf theTerm);

	/**
	 * Facet and FacetRestriction have overloads separate from RestrictedDatatype, so an
	 * implementation can produce a result for a single facet without the datatype around it.
	 */
	T visit(Facet theTerm);

	T visit(FacetRestriction theTerm);

	T visit(RestrictedDatatype theTerm);

	/**
	 * Axioms share the interface with class and data expressions, so one implementation can return
	 * results both for whole axioms and for the expressions inside them.
	 */
	T visit(SubClassOf theTerm);

	T visit(EquivalentClasses theTerm);

	T visit(DisjointClasses theTerm);

	T visit(DisjointUnion theTerm);

	T visit(SubObjectPropertyOf theTerm);

	T visit(SubObjectPropertyChain theTerm);

	T visit(SubDataPropertyOf theTerm);

	T visit(SubAnnotationPropertyOf theTerm);

	T visit(EquivalentObjectProperties theTerm);

	T visit(EquivalentDataProperties theTerm);

	T visit(DisjointObjectProperties theTerm);

	T visit(DisjointDataProperties theTerm);

	T visit(InverseProperties theTerm);

	T visit(ObjectPropertyDomain theTerm);

	T visit(ObjectPropertyRange theTerm);

	T visit(DataPropertyDomain theTerm);

	T visit(DataPropertyRange theTerm);

	T visit(AnnotationPropertyDomain theTerm);

	T visit(AnnotationPropertyRange theTerm);

	T visit(ObjectFunctional theTerm);

	T visit(DataFunctional theTerm);

	T visit(ObjectInverseFunctional theTerm);

	T visit(DataInverseFunctional theTerm);

	T visit(Reflexive theTerm);

	T visit(Irreflexive theTerm);

	T visit(Symmetric theTerm);

	T visit(Asymmetric theTerm);

	T visit(Transitive theTerm);

	T visit(TypeAssertion theTerm);

	T visit(ObjectPropertyAssertion theTerm);

	T visit(DataPropertyAssertion theTerm);

	T visit(NegativeObjectPropertyAssertion theTerm);

	T visit(NegativeDataPropertyAssertion theTerm);

	T visit(SameIndividual theTerm);

	T visit(DifferentIndividuals theTerm);

	T visit(HasKey theTerm);

	T visit(Declaration theTerm);

	T visit(DatatypeDefinition theTerm);

	/**
	 * Annotation entities and annotation axioms each get their own overloads, separate from the
	 * entity and axiom overloads above.
	 */
	T visit(NamedAnnotationEntity theTerm);

	T visit(AnnotationEntityVariable theTerm);

	T visit(EntityAnnotation theTerm);

	T visit(AxiomAnnotation theTerm);

	/**
	 * Rule, query and function terms use the same T as every other term, so an implementation
	 * cannot return a different type for them.
	 */
	T visit(Rule theTerm);

	T visit(QueryAnd theTerm);

	T visit(QueryOr theTerm);

	T visit(QueryNot theTerm);

	T visit(QueryOptional theTerm);

	T visit(QueryNamedGraph theTerm);

	T visit(DatatypeAtom theTerm);

	/**
	 * The direct and strict query forms are separate from SubClassOf and TypeAssertion, so an
	 * implementation that handles those axioms does not cover these as well.
	 */
	T visit(DirectSubClassOf theTerm);

	T visit(StrictSubClassOf theTerm);

	T visit(DirectSubObjectPropertyOf theTerm);

	T visit(StrictSubObjectPropertyOf theTerm);

	T visit(DirectSubDataPropertyOf theTerm);

	T visit(StrictSubDataPropertyOf theTerm);

	/**
	 * Nothing in the signature rules out null because T is a reference type, so callers that
	 * combine results need to know whether their implementation can return it.
	 */
	T visit(DirectTypeAssertion theTerm);
}
