/*
 * Gives every term type a visit overload that forwards to one shared hook, so a subclass handles
 * only the types it cares about and lets defaultVisit decide the rest. A term's accept method
 * calls visit(this), and the compiler picks the overload from the term's static type, as
 * StrictSubClassOfImpl reaching visit(StrictSubClassOf) shows. Nothing here descends into child
 * terms: a visited Rule, QueryAnd or ObjectSome returns at once without touching its parts, so a
 * subclass that walks a tree must call accept on the children itself. The class keeps no state of
 * its own.
 */
package com.clarkparsia.pellet.api.term.visitor;

import com.clarkparsia.pellet.api.term.Term;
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
 * A visitor whose visit methods all fall back to {@link #defaultVisit(Term)}.
 */
public class BaseTermVisitor<T> implements TermVisitor<T> {

	/**
	 * Called by every visit method that is not overridden; returns null unless overridden.
	 */
	protected T defaultVisit(final Term theTerm) {
		// Every overload that is not overridden ends here, so a BaseTermVisitor<Boolean> subclass
		// handling only NamedClass gets null for, say, an ObjectSome, and unboxing that result
		// into a boolean throws NullPointerException. Overriding this hook to throw or to return a
		// fixed value changes all unhandled types at once.
		return null;
	}

	/**
	 * Overriding one overload changes only that type: overriding visit(Function), for example,
	 * leaves FunctionEval, FilterAtom and BindAtom on the default path.
	 */
	@Override
	public T visit(final Function theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final FunctionEval theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * FilterAtom and BindAtom each have their own overload and no shared parent overload exists,
	 * so a subclass handling both must override both.
	 */
	@Override
	public T visit(final FilterAtom theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final BindAtom theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * Named entities start here; the default returns null for each without reading its name or any
	 * other part.
	 */
	@Override
	public T visit(final NamedClass theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final NamedDatatype theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final NamedObjectProperty theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final NamedDataProperty theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final NamedAnnotationProperty theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final NamedIndividual theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * AnonIndividual and NamedIndividual are separate overloads, so a visitor that treats every
	 * individual alike must override both or rely on defaultVisit.
	 */
	@Override
	public T visit(final AnonIndividual theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final Literal theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * The variable overloads follow; each variable kind, from ClassVariable to LiteralVariable,
	 * arrives in its own method rather than a shared one.
	 */
	@Override
	public T visit(final ClassVariable theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DatatypeVariable theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final ObjectPropertyVariable theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DataPropertyVariable theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final AnnotationPropertyVariable theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final IndividualVariable theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final LiteralVariable theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * InverseObjectProperty reaches this overload alone; the default never looks at the property
	 * it inverts.
	 */
	@Override
	public T visit(final InverseObjectProperty theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * Property lists are single terms to this visitor; the default does not visit the properties
	 * in the list.
	 */
	@Override
	public T visit(final ObjectPropertyList theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DataPropertyList theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * For object restrictions the default visits neither the property nor any nested term, so a
	 * subclass that needs them must call accept on them.
	 */
	@Override
	public T visit(final ObjectSome theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final ObjectAll theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final ObjectMin theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final ObjectMax theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final ObjectCardinality theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final ObjectHasValue theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final ObjectSelf theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * Data restrictions mirror the object ones above, each with its own overload, so handling
	 * ObjectSome says nothing about DataSome.
	 */
	@Override
	public T visit(final DataSome theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DataAll theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DataMin theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DataMax theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DataCardinality theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DataHasValue theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * For an ObjectAnd of three classes, the default returns null once and visits none of the
	 * three.
	 */
	@Override
	public T visit(final ObjectAnd theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final ObjectOr theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final ObjectNot theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final ObjectOneOf theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * Data range combinations get the same treatment as the class ones; DataAnd and ObjectAnd
	 * never share an overload.
	 */
	@Override
	public T visit(final DataAnd theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DataOr theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DataNot theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DataOneOf theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * Facet, FacetRestriction and RestrictedDatatype are separate overloads, so the parts of a
	 * restricted datatype reach a visitor only if visit(RestrictedDatatype) is overridden to pass
	 * them on.
	 */
	@Override
	public T visit(final Facet theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final FacetRestriction theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final RestrictedDatatype theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * Axioms start here; the default treats an axiom the same as any entity, returning null
	 * without looking at its arguments.
	 */
	@Override
	public T visit(final SubClassOf theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * Each class axiom has its own overload; handling SubClassOf does not cover EquivalentClasses,
	 * DisjointClasses or DisjointUnion.
	 */
	@Override
	public T visit(final EquivalentClasses theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DisjointClasses theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DisjointUnion theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * The property hierarchy axioms below are split by kind of property, so SubObjectPropertyOf
	 * and SubDataPropertyOf need separate overrides.
	 */
	@Override
	public T visit(final SubObjectPropertyOf theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final SubObjectPropertyChain theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final SubDataPropertyOf theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final SubAnnotationPropertyOf theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final EquivalentObjectProperties theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final EquivalentDataProperties theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DisjointObjectProperties theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DisjointDataProperties theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final InverseProperties theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * Domain and range axioms are split by property kind as well, six overloads in all.
	 */
	@Override
	public T visit(final ObjectPropertyDomain theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final ObjectPropertyRange theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DataPropertyDomain theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DataPropertyRange theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final AnnotationPropertyDomain theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final AnnotationPropertyRange theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * Property characteristics each get one overload; Functional and InverseFunctional come in
	 * object and data forms, the rest only once.
	 */
	@Override
	public T visit(final ObjectFunctional theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DataFunctional theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final ObjectInverseFunctional theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DataInverseFunctional theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final Reflexive theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final Irreflexive theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final Symmetric theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final Asymmetric theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final Transitive theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * Assertions about individuals follow, including the negative property assertions, which are
	 * distinct overloads from their positive forms.
	 */
	@Override
	public T visit(final TypeAssertion theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final ObjectPropertyAssertion theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DataPropertyAssertion theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final NegativeObjectPropertyAssertion theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final NegativeDataPropertyAssertion theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final SameIndividual theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DifferentIndividuals theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * HasKey reaches this overload as a single axiom; any properties it lists are left unvisited
	 * by the default.
	 */
	@Override
	public T visit(final HasKey theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * Declaration and DatatypeDefinition land here with nothing inspected by default.
	 */
	@Override
	public T visit(final Declaration theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DatatypeDefinition theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * NamedAnnotationEntity and AnnotationEntityVariable are separate overloads, as are
	 * EntityAnnotation and AxiomAnnotation.
	 */
	@Override
	public T visit(final NamedAnnotationEntity theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final AnnotationEntityVariable theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final EntityAnnotation theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final AxiomAnnotation theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * RuleImpl.accept calls this overload; the default returns null without visiting getHead or
	 * getBody, so rule atoms are reached only if a subclass passes them on.
	 */
	@Override
	public T visit(final Rule theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * A QueryAnd is also a TermSet, but it lands only here, and the atoms from its getArgs are not
	 * visited by default.
	 */
	@Override
	public T visit(final QueryAnd theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * QueryOr arrives here as one term; the default ignores the order and content of its argument
	 * list.
	 */
	@Override
	public T visit(final QueryOr theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * QueryNot, QueryOptional and QueryNamedGraph each wrap one inner atom that the default never
	 * visits.
	 */
	@Override
	public T visit(final QueryNot theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final QueryOptional theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * The graph term of a QueryNamedGraph is no more visited than its inner atom.
	 */
	@Override
	public T visit(final QueryNamedGraph theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * A DatatypeAtom is both an AtomicQueryAtom and a RuleAtom, and neither parent type has an
	 * overload of its own, so this is its only entry.
	 */
	@Override
	public T visit(final DatatypeAtom theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * The direct and strict subsumption queries come next, one overload each for classes, object
	 * properties and data properties.
	 */
	@Override
	public T visit(final DirectSubClassOf theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * StrictSubClassOfImpl.accept passes this, and since that class implements StrictSubClassOf
	 * the compiler resolves the call to this overload; overriding it is how a visitor sees those
	 * terms.
	 */
	@Override
	public T visit(final StrictSubClassOf theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DirectSubObjectPropertyOf theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * StrictSubObjectPropertyOfImpl reaches this overload the same way; the two properties it
	 * holds are not visited by default.
	 */
	@Override
	public T visit(final StrictSubObjectPropertyOf theTerm) {
		return defaultVisit(theTerm);
	}

	@Override
	public T visit(final DirectSubDataPropertyOf theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * StrictSubDataPropertyOfImpl likewise dispatches here.
	 */
	@Override
	public T visit(final StrictSubDataPropertyOf theTerm) {
		return defaultVisit(theTerm);
	}

	/**
	 * DirectTypeAssertion is kept apart from TypeAssertion above, so overriding one leaves the
	 * other on the default path.
	 */
	@Override
	public T visit(final DirectTypeAssertion theTerm) {
		return defaultVisit(theTerm);
	}
}
