/*
 * Gives every term type a void visit overload that forwards to one empty hook, so a subclass acts
 * only on the types it overrides and silently skips the rest. Because nothing is returned, a
 * subclass collects its results in its own fields, for example a counter incremented in
 * visit(NamedClass). The void accept forms in StrictSubClassOfImpl and RuleImpl call visit(this),
 * and the overload is chosen from the term's static type. Child terms are never visited by these
 * defaults, so a walk over nested terms must be written into the overriding methods.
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
public class BaseTermVisitorVoid implements TermVisitorVoid {

	/**
	 * Called by every visit method that is not overridden; does nothing unless overridden.
	 */
	protected void defaultVisit(final Term theTerm) {
	}

	/**
	 * With the empty defaultVisit, a visitor overriding only visit(NamedClass) ignores Function
	 * and every other type without any error. Overriding defaultVisit to throw, for instance with
	 * UnsupportedOperationException, makes each unhandled type fail loudly instead, while
	 * overridden methods keep working as before.
	 */
	@Override
	public void visit(final Function theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final FunctionEval theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * FilterAtom and BindAtom have their own overloads; no shared one covers both, so a visitor
	 * handling every function atom overrides each.
	 */
	@Override
	public void visit(final FilterAtom theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final BindAtom theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Named entities follow; a counter kept in a subclass field rises only in the overloads that
	 * subclass overrides, so visiting two named classes and one named individual gives 2 if only
	 * visit(NamedClass) counts.
	 */
	@Override
	public void visit(final NamedClass theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final NamedDatatype theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final NamedObjectProperty theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final NamedDataProperty theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final NamedAnnotationProperty theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final NamedIndividual theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Anonymous and named individuals are split, so collecting all individuals takes two
	 * overrides.
	 */
	@Override
	public void visit(final AnonIndividual theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final Literal theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Each variable kind arrives in its own overload and none shares a method with its named
	 * counterpart, so ClassVariable is never seen by an override of visit(NamedClass).
	 */
	@Override
	public void visit(final ClassVariable theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DatatypeVariable theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final ObjectPropertyVariable theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DataPropertyVariable theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final AnnotationPropertyVariable theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final IndividualVariable theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final LiteralVariable theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * The default does not visit the property wrapped by an InverseObjectProperty.
	 */
	@Override
	public void visit(final InverseObjectProperty theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Lists of properties are received whole; their members are not visited by default.
	 */
	@Override
	public void visit(final ObjectPropertyList theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DataPropertyList theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * For an ObjectSome the default does nothing, so its nested terms are reached only if this
	 * overload is overridden to call accept on them. The same holds for every restriction below,
	 * object or data, since each one forwards straight to the empty hook.
	 */
	@Override
	public void visit(final ObjectSome theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final ObjectAll theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final ObjectMin theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final ObjectMax theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final ObjectCardinality theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final ObjectHasValue theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final ObjectSelf theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Data restrictions are distinct overloads from their object counterparts, so handling
	 * ObjectMin says nothing about DataMin.
	 */
	@Override
	public void visit(final DataSome theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DataAll theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DataMin theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DataMax theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DataCardinality theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DataHasValue theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * For an ObjectOr over two classes, the default runs once and visits neither class.
	 */
	@Override
	public void visit(final ObjectAnd theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final ObjectOr theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final ObjectNot theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final ObjectOneOf theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Data range combinations are separate from class combinations, each with its own overload.
	 */
	@Override
	public void visit(final DataAnd theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DataOr theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DataNot theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DataOneOf theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Facet, FacetRestriction and RestrictedDatatype each come in separately; the parts of a
	 * restricted datatype are reached only through an override that passes them on.
	 */
	@Override
	public void visit(final Facet theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final FacetRestriction theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final RestrictedDatatype theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Class axioms start here; each needs its own override, and nothing inside an axiom is visited
	 * by default.
	 */
	@Override
	public void visit(final SubClassOf theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * An EquivalentClasses axiom is not routed through visit(SubClassOf); a visitor interested in
	 * both must override both.
	 */
	@Override
	public void visit(final EquivalentClasses theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DisjointClasses theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DisjointUnion theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * SubObjectPropertyOf and SubObjectPropertyChain are different overloads, so a chain axiom is
	 * missed by a visitor overriding only the former.
	 */
	@Override
	public void visit(final SubObjectPropertyOf theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final SubObjectPropertyChain theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Data and annotation sub-property axioms are separate overloads again.
	 */
	@Override
	public void visit(final SubDataPropertyOf theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final SubAnnotationPropertyOf theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Equivalence and disjointness of properties are split by object and data kind, four overloads
	 * in all.
	 */
	@Override
	public void visit(final EquivalentObjectProperties theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final EquivalentDataProperties theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DisjointObjectProperties theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DisjointDataProperties theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final InverseProperties theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Domain and range come in object, data and annotation forms, six overloads in all.
	 */
	@Override
	public void visit(final ObjectPropertyDomain theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final ObjectPropertyRange theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DataPropertyDomain theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DataPropertyRange theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final AnnotationPropertyDomain theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final AnnotationPropertyRange theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Functional and InverseFunctional have object and data versions; the remaining
	 * characteristics have one overload each.
	 */
	@Override
	public void visit(final ObjectFunctional theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DataFunctional theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final ObjectInverseFunctional theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DataInverseFunctional theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Reflexive, Irreflexive, Symmetric, Asymmetric and Transitive each reach only their own
	 * overload; none falls back to another characteristic's method.
	 */
	@Override
	public void visit(final Reflexive theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final Irreflexive theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final Symmetric theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final Asymmetric theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final Transitive theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Individual assertions follow; negative assertions are not routed through the positive
	 * overloads.
	 */
	@Override
	public void visit(final TypeAssertion theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final ObjectPropertyAssertion theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DataPropertyAssertion theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * A visitor collecting property assertions must override the negative forms too if it needs
	 * them, since these land on the empty default.
	 */
	@Override
	public void visit(final NegativeObjectPropertyAssertion theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final NegativeDataPropertyAssertion theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final SameIndividual theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DifferentIndividuals theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * HasKey is received as one axiom; any properties it names are not visited by default.
	 */
	@Override
	public void visit(final HasKey theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Declarations and datatype definitions get no default action.
	 */
	@Override
	public void visit(final Declaration theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final DatatypeDefinition theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Annotation entities and the two annotation kinds each have their own overload.
	 */
	@Override
	public void visit(final NamedAnnotationEntity theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final AnnotationEntityVariable theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final EntityAnnotation theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final AxiomAnnotation theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * The void accept in RuleImpl lands here; head and body atoms are visited only if an override
	 * calls accept on each term set or on its atoms, and the empty default leaves the whole rule
	 * untouched.
	 */
	@Override
	public void visit(final Rule theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * The atoms of a QueryAnd are not visited by default, even though it is itself a TermSet of
	 * query atoms.
	 */
	@Override
	public void visit(final QueryAnd theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * The list inside a QueryOr is likewise left untouched.
	 */
	@Override
	public void visit(final QueryOr theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * QueryNot, QueryOptional and QueryNamedGraph each wrap an inner atom that stays unvisited
	 * unless overridden.
	 */
	@Override
	public void visit(final QueryNot theTerm) {
		defaultVisit(theTerm);
	}

	@Override
	public void visit(final QueryOptional theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * The graph term of a QueryNamedGraph is ignored by default, just like its inner atom.
	 */
	@Override
	public void visit(final QueryNamedGraph theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * DatatypeAtom has no parent-type overload to fall back on, so this is its only entry.
	 */
	@Override
	public void visit(final DatatypeAtom theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Direct and strict subsumption queries follow, one overload each per kind of entity.
	 */
	@Override
	public void visit(final DirectSubClassOf theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * The void accept in StrictSubClassOfImpl passes this, and the compiler resolves the call to
	 * this overload because the class implements StrictSubClassOf.
	 */
	@Override
	public void visit(final StrictSubClassOf theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * Direct and strict forms never share an overload, so overriding this one leaves
	 * StrictSubObjectPropertyOf on the empty default.
	 */
	@Override
	public void visit(final DirectSubObjectPropertyOf theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * StrictSubObjectPropertyOfImpl dispatches here the same way.
	 */
	@Override
	public void visit(final StrictSubObjectPropertyOf theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * As with object properties, the direct data property form is separate from the strict one
	 * below.
	 */
	@Override
	public void visit(final DirectSubDataPropertyOf theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * StrictSubDataPropertyOfImpl dispatches here the same way.
	 */
	@Override
	public void visit(final StrictSubDataPropertyOf theTerm) {
		defaultVisit(theTerm);
	}

	/**
	 * DirectTypeAssertion is separate from TypeAssertion, so each needs its own override.
	 */
	@Override
	public void visit(final DirectTypeAssertion theTerm) {
		defaultVisit(theTerm);
	}
}
