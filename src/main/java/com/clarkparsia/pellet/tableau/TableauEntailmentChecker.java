/*
 * Answers entailment questions against a tableau knowledge base by visiting each axiom or query
 * term and picking the cheapest test that can decide it. Each visit first tries role flags, the
 * class hierarchy or the ABox's known-fact shortcuts. Failing those, it reduces the question to a
 * consistency test: it builds assertions or a class expression whose unsatisfiability is
 * equivalent to the entailment and hands them to unsat. The doExplanation flag, set by ask or
 * explain, decides whether a result is one of the markers ENTAILED and NOT_ENTAILED or a real set
 * of supporting axioms. It also turns off shortcuts that cannot yield those axioms. Callers test
 * results by reference against NOT_ENTAILED.
 */
package com.clarkparsia.pellet.tableau;

import com.clarkparsia.pellet.api.kb.ReasoningTask;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.AnnotationPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.Assertion;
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
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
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
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.Types;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.DataPropertyList;
import com.clarkparsia.pellet.api.term.entity.Datatype;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Facet;
import com.clarkparsia.pellet.api.term.entity.FacetRestriction;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.clarkparsia.pellet.api.term.entity.NamedIndividual;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyList;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.RestrictedDatatype;
import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;
import com.clarkparsia.pellet.api.term.query.DirectSubClassOf;
import com.clarkparsia.pellet.api.term.query.DirectSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.query.DirectTypeAssertion;
import com.clarkparsia.pellet.api.term.query.StrictSubClassOf;
import com.clarkparsia.pellet.api.term.query.StrictSubDataPropertyOf;
import com.clarkparsia.pellet.api.term.query.StrictSubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;
import com.clarkparsia.pellet.classifier.RealizerUtils;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.tableau.abox.ABox;
import com.clarkparsia.pellet.tableau.abox.Clash;
import com.clarkparsia.pellet.tableau.abox.DefaultABox;
import com.clarkparsia.pellet.tableau.abox.IndNode;
import com.clarkparsia.pellet.tableau.rbox.Role;
import com.clarkparsia.pellet.util.Vars;
import com.clarkparsia.pellet.util.collections.SetUtils;
import com.selrobex.common.base.Bool;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * Description: checks entailments using tableau algorithm.
 * </p>
 *
 */
public class TableauEntailmentChecker extends BaseTermVisitor<Set<Axiom>>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(TableauEntailmentChecker.class.getName());

	/**
	 * Marker returned whenever an entailment does not hold. It is an empty set just like ENTAILED,
	 * so the two can only be told apart by reference; every check in this class uses == or !=
	 * against it, and equals would confuse the two.
	 */
	public static final Set<Axiom> NOT_ENTAILED = Sets.newHashSet();

	/**
	 * Marker for an entailment that holds when no explanation is wanted. It is also returned in
	 * explain mode by a few shortcuts that collect no axioms, where it then reads as entailed with
	 * an empty explanation.
	 */
	public static final Set<Axiom> ENTAILED = Sets.newHashSet();

	private TableauKB kb;

	/**
	 * The ABox of the same kb, taken once at construction; consistency tests and known-fact
	 * shortcuts go through it.
	 */
	private ABox abox;

	/**
	 * Mode flag read by every visit method: true makes results carry supporting axioms and skips
	 * shortcuts that only yield yes or no. It is instance state, so calls on one instance must not
	 * overlap.
	 */
	private boolean doExplanation;

	public TableauEntailmentChecker(TableauKB kb)
	{
		this.kb = kb;
		this.abox = kb.getABox();
	}

	/**
	 * Runs the query in yes/no mode. Any result other than the NOT_ENTAILED instance counts as
	 * entailed, including an explanation set that a visit returns directly, such as the domain
	 * explanation for AnnotationPropertyDomain.
	 */
	public boolean ask(final AtomicQueryAtom atom) {
		this.doExplanation = false;
		Set<Axiom> result = atom.accept(this);
		return result != NOT_ENTAILED;
	}

	/**
	 * Determines whether an axiom is entailed by the KB or not.
	 *
	 * @param atom the axiom to check for entailment
	 * @return the explanation for the axiom if entailed, otherwise, empty set
	 */
	public Set<Axiom> explain(final Axiom atom)
	{
		this.doExplanation = true;
		try
		{
			return atom.accept(this);
		}
		finally
		{
			// Reset in finally even when a visit throws, for example UnsupportedOperationException
			// from defaultVisit, so later direct calls to public helpers such as isSubClassOf run
			// in yes/no mode.
			this.doExplanation = false;
		}
	}

	Role getDefinedRole(final Property p)
	{
		// A null result means the RBox has no role for the property; the visit methods turn that
		// into NOT_ENTAILED.
		return kb.getRBox().getDefinedRole(p);
	}

	private Set<Axiom> constainsCheck(final Axiom axiom)
	{
		// Entailed only when this exact axiom is stored in the KB; no reasoning is done, and the
		// explanation is the axiom alone.
		final boolean entailed = kb.contains(axiom);
		return entailed ? (doExplanation ? ImmutableSet.of(axiom) : ENTAILED) : NOT_ENTAILED;
	}

	private Set<Axiom> declarationCheck(final Collection<? extends Entity> definedEntities, final NamedEntity entity, final Axiom declaration)
	{
		// Plain membership test against the collection the caller chose for the entity's kind; the
		// declaration itself serves as the explanation.
		final boolean entailed = definedEntities.contains(entity);
		return entailed ? (doExplanation ? ImmutableSet.of(declaration) : ENTAILED) : NOT_ENTAILED;
	}

	private Set<Axiom> explanation(final Set<Axiom> explanation)
	{
		// Collapses a collected explanation to the ENTAILED marker in yes/no mode. It never
		// returns NOT_ENTAILED, so callers pass it only sets for entailments already known to
		// hold.
		return doExplanation ? explanation : ENTAILED;
	}

	private Set<Axiom> unsat(final ClassExpression c)
	{
		// Class c is unsatisfiable exactly when asserting it as the type of the ABox's dedicated
		// satisfiability individual makes the KB inconsistent.
		return unsat(DefaultABox.SATISFIABILITY_IND.type(c));
	}

	private Set<Axiom> isSubDataPropertyOf(final DataProperty sub, final Role roleSub, final DataProperty sup, final Role roleSup)
	{
		// Data subproperties are decided only by the role hierarchy, with no tableau fallback, so
		// a relation the hierarchy does not record yields NOT_ENTAILED.
		if (roleSub.isSubRoleOf(roleSup))
			return explanation(roleSub.getExplainSuper(sup));
		else
			return NOT_ENTAILED;
	}

	private Set<Axiom> isSubObjectPropertyOf(final ObjectProperty sub, final Role roleSub, final ObjectProperty sup, final Role roleSup)
	{
		if (roleSub.isSubRoleOf(roleSup))
			return explanation(roleSub.getExplainSuper(sup));

		// Fallback with a fresh class _C_: an object having a sub-successor in _C_ while all its
		// sup-successors lie outside _C_ is impossible exactly when every sub edge is also a sup
		// edge.
		ClassExpression c = TermFactory.namedClass("_C_");
		return unsat(sub.some(c).and(sup.only(TermFactory.not(c))));
	}

	private Set<Axiom> isType(final Individual ind, ClassExpression c)
	{
		c = Types.normalize(c);

		if (!doExplanation)
		{
			// Stays empty unless classification has run and c is a named class present in the
			// hierarchy.
			Set<NamedClass> subs = ImmutableSet.of();

			if( kb.isPerformed( ReasoningTask.CLASSIFICATION ) ) {
				if( c.isNamed() && kb.getClassHierarchy().contains((NamedClass) c) ) {
					// Collects every class the hierarchy places below c into a mutable set, so
					// NOTHING can be removed next; isKnownType receives this set together with c.
					subs = Sets.newHashSet(Iterables.concat(kb.getClassHierarchy().getSubs((NamedClass) c)));
					subs.remove(Classes.NOTHING);
				}
			}

			// Three-valued answer: a known result skips the tableau, an unknown one falls through
			// to the full test below. Explain mode always takes the full test so that a clash can
			// supply axioms.
			Bool type = abox.isKnownType(ind, c, subs);

			if (type.isKnown()) {
				return type.isTrue() ? ENTAILED : NOT_ENTAILED;
			}
		}

		LOGGER.debug("Checking type {} for individual {}", c, ind);

		// ind is an instance of c exactly when also asserting ind as an instance of not c makes
		// the ABox inconsistent.
		Set<Axiom> result = unsat(ind.type(Types.negate(c)));

		LOGGER.debug("Type {} {} for individual {}", (result != null), c, ind);

		return result;
	}

	public Set<Axiom> isSubClassOf(final ClassExpression c1, final ClassExpression c2)
	{
		if (!doExplanation) {
			// Yes/no shortcut from the ABox; an unknown answer, or explain mode, falls through to
			// the tableau.
			Bool isKnownSubClass = abox.isKnownSubClassOf( c1, c2 );
			if( isKnownSubClass.isKnown() ) {
				return isKnownSubClass.isTrue() ? ENTAILED : NOT_ENTAILED;
			}
		}

		// c1 is a subclass of c2 exactly when c1 and not c2 is unsatisfiable; for Student and
		// Person the test is Student and not Person.
		return unsat(c1.and(TermFactory.not(c2)));
	}

	public Set<Axiom> unsat()
	{
		// With no extra assertions this tests the KB itself: the result is entailed only when the
		// KB is inconsistent.
		return unsat(ImmutableList.<Assertion>of());
	}

	public Set<Axiom> unsat(final Assertion assertion) {
		return unsat(ImmutableList.of(assertion));
	}

	public Set<Axiom> unsat(final Assertion... assertions) {
		return unsat(Arrays.asList(assertions));
	}

	/**
	 * Core reduction behind every tableau fallback: the entailment holds exactly when the KB plus
	 * these assertions is inconsistent. In explain mode a null clash means consistent, and
	 * otherwise the clash's dependency set supplies the axioms.
	 */
	public Set<Axiom> unsat(final Collection<Assertion> assertions) {
		if (doExplanation) {
			final Clash clash = abox.explainInconsistency(assertions);
			return clash == null ? NOT_ENTAILED : clash.getDepends().getExplain();
		}
		else {
			final boolean isConsistent = abox.isConsistent(assertions);

			return isConsistent ? NOT_ENTAILED : ENTAILED;
		}
	}

	@Override
	protected Set<Axiom> defaultVisit(final Term term) {
		// Term kinds without their own check end here, so ask and explain propagate
		// UnsupportedOperationException for them.
		throw new UnsupportedOperationException("Cannot check entailment for: " + term);
	}

	@Override
	public Set<Axiom> visit(final AnnotationPropertyDomain axiom)
	{
		final AnnotationProperty p = axiom.getProperty();
		final ClassExpression c = axiom.getDomain();
		final Role r = getDefinedRole(p);
		if (r == null)
		{
			handleUndefinedEntity(p + " is not a property!");
			return NOT_ENTAILED;
		}
		if (!isClass(c))
		{
			handleUndefinedEntity(c + " is not a valid class expression");
			return NOT_ENTAILED;
		}
		// Decided only by the domains recorded on the role; no tableau test is tried.
		if (r.getDomains().contains(c))
		{
			// Returned unchanged in both modes, so ask receives an explanation set instead of
			// ENTAILED; it still differs from NOT_ENTAILED by reference.
			return r.getExplainDomain(c);
		}
		else
			return NOT_ENTAILED;
	}

	@Override
	public Set<Axiom> visit(final AnnotationPropertyRange axiom)
	{
		return super.visit(axiom);
	}

	@Override
	public Set<Axiom> visit(final Asymmetric axiom)
	{
		final ObjectProperty p = axiom.getProperty();
		final Role role = kb.getRBox().getDefinedRole(p);
		if (role == null)
		{
			handleUndefinedEntity(p + " is not a known property");
			return NOT_ENTAILED;
		}

		// A role found for this property that is not an object role gets NOT_ENTAILED without
		// further checks.
		if (role.isObjectRole() == false)
		{
			return NOT_ENTAILED;
		}

		if (role.isAsymmetric())
		{
			return explanation(role.getExplainAsymmetric());
		}

		// Consistency is ensured before any tableau test, here and in the other visit methods that
		// fall back to unsat.
		kb.ensureConsistency();

		// Fresh individuals _ind1_ and _ind2_: p is asymmetric exactly when asserting both p(a,b)
		// and p(b,a) is inconsistent.
		final Individual ind1 = TermFactory.namedIndividual("_ind1_");
		final Individual ind2 = TermFactory.namedIndividual("_ind2_");
		return unsat(ind1.fact(p, ind2), ind2.fact(p, ind1));
	}

	private void handleUndefinedEntity(final String string)
	{
	}

	@Override
	public Set<Axiom> visit(final AxiomAnnotation annotation)
	{
		return super.visit(annotation);
	}

	@Override
	public Set<Axiom> visit(final DataFunctional axiom)
	{
		final DataProperty p = ((UnaryDataPropertyAxiom) axiom).getProperty();
		final Role role = getDefinedRole(p);
		if (role == null)
		{
			handleUndefinedEntity(p + " is not a known property");
			return NOT_ENTAILED;
		}

		// The bottom role relates nothing, so it is trivially functional; the answer is ENTAILED
		// with no axioms even in explain mode.
		if (role.isBottom())
			return ENTAILED;

		if (role.isFunctional())
			return explanation(role.getExplainFunctional());

		// Non-simple roles get NOT_ENTAILED without a tableau test, so functionality implied
		// through them is not detected.
		if (!role.isSimple())
			return NOT_ENTAILED;

		// p is functional exactly when no individual can have two or more p values, that is, min 2
		// p is unsatisfiable.
		return unsat(p.min(2));
	}

	@Override
	public Set<Axiom> visit(final DataInverseFunctional axiom)
	{
		final DataProperty p = ((UnaryDataPropertyAxiom) axiom).getProperty();
		final Role role = getDefinedRole(p);
		if (role == null)
		{
			handleUndefinedEntity(p + " is not a known property");
			return NOT_ENTAILED;
		}

		// Decided from role flags only: a data role that is not flagged inverse-functional yields
		// NOT_ENTAILED, since no tableau test follows.
		if (!role.isDatatypeRole())
		{
			return NOT_ENTAILED;
		}

		if (role.isBottom())
			return ENTAILED;

		if (role.isInverseFunctional())
		{
			return explanation(role.getExplainInverseFunctional());
		}

		return NOT_ENTAILED;
	}

	@Override
	public Set<Axiom> visit(final DataPropertyAssertion axiom)
	{
		final Individual s = axiom.getSubject();
		final DataProperty p = axiom.getProperty();
		final LiteralValue o = axiom.getObject();
		if (!isIndividual(s))
		{
			handleUndefinedEntity(s + " is not an individual!");
			return NOT_ENTAILED;
		}
		if (!isProperty(p))
		{
			handleUndefinedEntity(p + " is not a known property!");
			return NOT_ENTAILED;
		}
		kb.ensureConsistency();

		// ABox shortcut: a known false answer is final in both modes, while a known true answer is
		// used only in yes/no mode because it carries no supporting axioms.
		Bool hasObviousValue = kb.getABox().isKnownPropertyValue(s, p, o);
		if( hasObviousValue.isKnown() && (hasObviousValue.isFalse() || !doExplanation)) {
			return hasObviousValue.isTrue() ? ENTAILED : NOT_ENTAILED;
		}

		// Fallback: s has value o for p exactly when s is an instance of the class p value o.
		return isType(s, p.value(o));
	}

	@Override
	public Set<Axiom> visit(final DataPropertyDomain axiom)
	{
		final DataProperty p = axiom.getProperty();
		final ClassExpression c = axiom.getDomain();
		final Role r = getDefinedRole(p);
		if (r == null)
		{
			handleUndefinedEntity(p + " is not a property!");
			return NOT_ENTAILED;
		}
		if (!isClass(c))
		{
			handleUndefinedEntity(c + " is not a valid class expression");
			return NOT_ENTAILED;
		}
		// Domain c holds exactly when having some p value of any literal implies membership in c.
		return isSubClassOf(p.some(Datatypes.LITERAL), c);
	}

	private boolean isClass(final ClassExpression c)
	{
		return true;
	}

	private boolean isDatatype(final Datatype c)
	{
		return true;
	}

	private boolean isIndividual(final Individual ind)
	{
		return true;
	}

	private boolean isProperty(final Property p)
	{
		return true;
	}

	@Override
	public Set<Axiom> visit(final DataPropertyList p)
	{
		return super.visit(p);
	}

	@Override
	public Set<Axiom> visit(final DataPropertyRange axiom)
	{
		final Datatype c = axiom.getRange();
		final DataProperty p = axiom.getProperty();
		if (!isDatatype(c))
		{
			handleUndefinedEntity(c + " is not a valid class expression");
			return NOT_ENTAILED;
		}
		// Range c holds exactly when every individual has all its p values in c, that is, Thing is
		// a subclass of only p c.
		return isSubClassOf(Classes.THING, p.only(c));
	}

	@Override
	public Set<Axiom> visit(final DatatypeDefinition axiom)
	{
		return super.visit(axiom);
	}

	@Override
	public Set<Axiom> visit(final Declaration declaration)
	{
		final NamedEntity entity = declaration.getEntity();
		// Entity kinds not matched below keep this empty set, so their declarations are never
		// entailed.
		Collection<? extends Entity> definedEntities = ImmutableSet.of();
		if (entity instanceof NamedClass)
		{
			definedEntities = kb.getClasses();
		}
		else if (entity instanceof NamedObjectProperty)
		{
			definedEntities = kb.getObjectProperties();
		}
		else if (entity instanceof NamedDataProperty)
		{
			definedEntities = kb.getDataProperties();
		}
		else if (entity instanceof NamedAnnotationProperty)
		{
			definedEntities = kb.getAnnotationProperties();
		}
		else if (entity instanceof NamedIndividual)
		{
			definedEntities = kb.getIndividuals();
		}

		return declarationCheck(definedEntities, entity, declaration);
	}

	@Override
	public Set<Axiom> visit(final DifferentIndividuals axiom)
	{
		// Only the first two individuals are compared; any further members of the axiom are not
		// checked.
		final Iterator<Individual> i = axiom.iterator();
		final Individual t1 = i.next();
		final Individual t2 = i.next();

		final IndNode ind1 = abox.getIndividual(t1);
		final IndNode ind2 = abox.getIndividual(t2);
		if (ind1 == null)
		{
			handleUndefinedEntity(t1 + " is not an individual!");
			return NOT_ENTAILED;
		}
		if (ind2 == null)
		{
			handleUndefinedEntity(t2 + " is not an individual!");
			return NOT_ENTAILED;
		}
		kb.ensureConsistency();

		// Node flags answer quickly but give no axioms, so explain mode goes straight to the type
		// test.
		if (!doExplanation)
		{
			if (ind1.isDifferent(ind2))
			{
				return ENTAILED;
			}
			if (ind1.isSame(ind2))
			{
				return NOT_ENTAILED;
			}
		}

		// t1 and t2 differ exactly when t1 is entailed to lie outside the singleton class
		// containing t2.
		return isType(t1, TermFactory.not(TermFactory.oneOf(t2)));
	}

	public Set<Axiom> directQuery(final Entity e1, final Entity e2, final AtomicQueryAtom q)
	{
		// A strict or direct relation never holds between an entity and itself.
		if (e1.equals(e2))
			return NOT_ENTAILED;

		// Runs q with e1 fixed and a variable in e2's position, then checks whether e2 is among
		// the answers. The result is ENTAILED even in explain mode, so explain returns no axioms
		// for these queries.
		Iterable<Entity> directSubs = kb.selectEntity(q, Entity.class);
		boolean entailed = Iterables.contains(directSubs, e2);
		return entailed ? ENTAILED : NOT_ENTAILED;
	}

	@Override
	public Set<Axiom> visit(final DirectSubDataPropertyOf query)
	{
		final DataProperty p1 = query.getSub();
		final DataProperty p2 = query.getSuper();
		return directQuery(p1, p2, p1.directSubPropertyOf(Vars.DP));
	}

	@Override
	public Set<Axiom> visit(final DirectSubObjectPropertyOf query)
	{
		final ObjectProperty p1 = query.getSub();
		final ObjectProperty p2 = query.getSuper();
		return directQuery(p1, p2, p1.directSubPropertyOf(Vars.OP));
	}

	@Override
	public Set<Axiom> visit(final DirectTypeAssertion query)
	{
		final Individual ind = query.getIndividual();
		final ClassExpression cls = query.getType();
		// Asks for every direct type of ind; the query holds only when cls is among the answers.
		return directQuery(ind, cls, ind.directType(Vars.CLS));
	}

	@Override
	public Set<Axiom> visit(final DisjointClasses axiom)
	{
		// With exactly two classes, the check is c1 subclass of not c2. With more, every pair must
		// be disjoint. With fewer, the check is whether the intersection of all arguments is
		// unsatisfiable.
		if (axiom.size() == 2)
		{
			final Iterator<ClassExpression> i = axiom.iterator();
			final ClassExpression c1 = i.next();
			final ClassExpression c2 = i.next();
			return isSubClassOf(c1, TermFactory.not(c2));
		}

		if (axiom.size() > 2)
		{
			// Each unordered pair is tested once; for A, B and C the pairs are (A,B), (A,C) and
			// (B,C). The first failing pair ends the check, and the explanations of all pairs are
			// merged.
			final ClassExpression[] args = Iterators.toArray(axiom.iterator(), ClassExpression.class);
			Set<Axiom> result = ImmutableSet.of();
			for (int j = 0; j < args.length; j++)
			{
				for (int k = j + 1; k < args.length; k++)
				{
					final Set<Axiom> pair = isSubClassOf(args[j], TermFactory.not(args[k]));
					if (pair == NOT_ENTAILED)
						return NOT_ENTAILED;
					result = SetUtils.union(result, pair);
				}
			}
			return explanation(result);
		}

		// Fewer than two classes: the check is whether their intersection is unsatisfiable, so a
		// single class is disjoint only when it is empty.
		return unsat(TermFactory.and(axiom.getArgs()));
	}

	@Override
	public Set<Axiom> visit(final DisjointDataProperties axiom)
	{
		// Only the binary form is handled; more than two properties throw.
		if (axiom.size() > 2)
			throw new UnsupportedOperationException();

		final Iterator<DataProperty> i = axiom.iterator();
		final DataProperty r1 = i.next();
		final DataProperty r2 = i.next();

		final Role role1 = getDefinedRole(r1);
		final Role role2 = getDefinedRole(r2);
		if (role1 == null)
		{
			handleUndefinedEntity(r1 + " is not a known property");
			return NOT_ENTAILED;
		}
		if (role2 == null)
		{
			handleUndefinedEntity(r2 + " is not a known property");
			return NOT_ENTAILED;
		}

		if (!doExplanation)
		{
			// the following checks do not produce explanation
			if (role1.isBottom() || role2.isBottom())
				return ENTAILED;

			if (role1.isTop() || role2.isTop())
				return NOT_ENTAILED;

			// Roles recorded as disjoint in the RBox decide the question directly.
			if (role1.getDisjointRoles().contains(role2))
				return ENTAILED;
		}

		kb.ensureConsistency();
		// Gives the satisfiability individual the same literal term Vars.LIT under both
		// properties; inconsistency means r1 and r2 can never share a value.
		return unsat(DefaultABox.SATISFIABILITY_IND.fact(r1, Vars.LIT), DefaultABox.SATISFIABILITY_IND.fact(r2, Vars.LIT));
	}

	@Override
	public Set<Axiom> visit(final DisjointObjectProperties axiom)
	{
		if (axiom.size() > 2)
			throw new UnsupportedOperationException();

		final Iterator<ObjectProperty> i = axiom.iterator();
		final ObjectProperty r1 = i.next();
		final ObjectProperty r2 = i.next();

		final Role role1 = getDefinedRole(r1);
		final Role role2 = getDefinedRole(r2);
		if (role1 == null)
		{
			handleUndefinedEntity(r1 + " is not a known property");
			return NOT_ENTAILED;
		}
		if (role2 == null)
		{
			handleUndefinedEntity(r2 + " is not a known property");
			return NOT_ENTAILED;
		}

		if (!doExplanation)
		{
			// the following checks do not produce explanation
			if (role1.isBottom() || role2.isBottom())
				return ENTAILED;

			if (role1.isTop() || role2.isTop())
				return NOT_ENTAILED;

			if (role1.getDisjointRoles().contains(role2) && !doExplanation)
				return ENTAILED;
		}

		kb.ensureConsistency();

		final Individual a = TermFactory.namedIndividual("_a_");
		final Individual b = TermFactory.namedIndividual("_b_");

		// Fresh _a_ and _b_ linked by both r1 and r2; inconsistency means no pair can ever be
		// linked by both properties.
		return unsat(a.fact(r1, b), a.fact(r2, b));
	}

	@Override
	public Set<Axiom> visit(final DisjointUnion axiom)
	{
		return super.visit(axiom);
	}

	@Override
	public Set<Axiom> visit(final EntityAnnotation annotation)
	{
		// Annotations are not reasoned over: only an annotation stored in the KB is entailed.
		return constainsCheck(annotation);
	}

	@Override
	public Set<Axiom> visit(final EquivalentClasses axiom)
	{
		// Consistency is ensured before the size checks, so even the trivial cases run it.
		kb.ensureConsistency();

		// Zero or one class is trivially equivalent to itself.
		if (axiom.size() < 2)
			return ENTAILED;

		if (axiom.size() > 2)
			throw new UnsupportedOperationException();

		final Iterator<ClassExpression> i = axiom.iterator();
		ClassExpression c1 = i.next();
		ClassExpression c2 = i.next();

		if (!isClass(c1))
		{
			handleUndefinedEntity(c1 + " is not a known class");
			return NOT_ENTAILED;
		}
		if (!isClass(c2))
		{
			handleUndefinedEntity(c2 + " is not a known class");
			return NOT_ENTAILED;
		}

		if (c1.equals(c2))
			return ENTAILED;

		c1 = Types.normalize(c1);
		c2 = Types.normalize(c2);

		if (!doExplanation)
		{
			// After classification the hierarchy decides a pair of named classes outright, with no
			// tableau fallback.
			if( kb.isPerformed( ReasoningTask.CLASSIFICATION ) && c1.isNamed() && c2.isNamed() ) {
				boolean isEquivalent = kb.getClassHierarchy().isEquivalent((NamedClass) c1, (NamedClass) c2);
				return isEquivalent ? ENTAILED : NOT_ENTAILED;
			}
			else {
				// Combines the two directional ABox answers; only a known combined result
				// short-circuits, otherwise the tableau decides.
				Bool isEquivalent = abox.isKnownSubClassOf( c1, c2 ).and( abox.isKnownSubClassOf( c2, c1 ));
				if( isEquivalent.isKnown() ) {
					return isEquivalent.isTrue() ? ENTAILED : NOT_ENTAILED;
				}
			}
		}

		// The classes are equivalent exactly when neither difference, c1 and not c2 or c2 and not
		// c1, is satisfiable, so their union is tested in one call.
		return unsat(c1.and(TermFactory.not(c2)).or(c2.and(TermFactory.not(c1))));
	}

	@Override
	public Set<Axiom> visit(final EquivalentDataProperties axiom)
	{
		if (axiom.size() > 2)
			throw new UnsupportedOperationException();

		if (axiom.size() < 2)
			return ENTAILED;

		final Iterator<DataProperty> i = axiom.iterator();
		final DataProperty p1 = i.next();
		final DataProperty p2 = i.next();

		final Role role1 = getDefinedRole(p1);
		final Role role2 = getDefinedRole(p2);
		if (role1 == null)
		{
			handleUndefinedEntity(p1 + " is not a known property");
			return NOT_ENTAILED;
		}
		if (role2 == null)
		{
			handleUndefinedEntity(p2 + " is not a known property");
			return NOT_ENTAILED;
		}

		kb.ensureConsistency();

		// Both directions come from the role hierarchy; the first failing direction returns at
		// once, and the two explanation sets are merged.
		final Set<Axiom> sub1 = isSubDataPropertyOf(p1, role1, p2, role2);
		if (sub1 == NOT_ENTAILED)
			return NOT_ENTAILED;

		final Set<Axiom> sub2 = isSubDataPropertyOf(p2, role2, p1, role1);
		if (sub2 == NOT_ENTAILED)
			return NOT_ENTAILED;

		return explanation(SetUtils.union(sub1, sub2));
	}

	@Override
	public Set<Axiom> visit(final EquivalentObjectProperties axiom)
	{
		if (axiom.size() > 2)
			throw new UnsupportedOperationException();

		if (axiom.size() < 2)
			return ENTAILED;

		final Iterator<ObjectProperty> i = axiom.iterator();
		final ObjectProperty p1 = i.next();
		final ObjectProperty p2 = i.next();

		final Role role1 = getDefinedRole(p1);
		final Role role2 = getDefinedRole(p2);
		if (role1 == null)
		{
			handleUndefinedEntity(p1 + " is not a known property");
			return NOT_ENTAILED;
		}
		if (role2 == null)
		{
			handleUndefinedEntity(p2 + " is not a known property");
			return NOT_ENTAILED;
		}

		kb.ensureConsistency();

		// Both directions are checked as for data properties, but each may fall back to the
		// tableau test in isSubObjectPropertyOf.
		final Set<Axiom> sub1 = isSubObjectPropertyOf(p1, role1, p2, role2);
		if (sub1 == NOT_ENTAILED)
			return NOT_ENTAILED;

		final Set<Axiom> sub2 = isSubObjectPropertyOf(p2, role2, p1, role1);
		if (sub2 == NOT_ENTAILED)
			return NOT_ENTAILED;

		return explanation(SetUtils.union(sub1, sub2));
	}

	@Override
	public Set<Axiom> visit(final Facet facet)
	{
		return super.visit(facet);
	}

	@Override
	public Set<Axiom> visit(final FacetRestriction fr)
	{
		return super.visit(fr);
	}

	@Override
	public Set<Axiom> visit(final Function function)
	{
		return super.visit(function);
	}

	@Override
	public Set<Axiom> visit(final FunctionEval atom)
	{
		return super.visit(atom);
	}

	@Override
	public Set<Axiom> visit(final InverseProperties axiom)
	{
		final ObjectProperty r1 = axiom.getProperty();
		final ObjectProperty r2 = axiom.getInverseProperty();

		final Role role1 = getDefinedRole(r1);
		final Role role2 = getDefinedRole(r2);
		if (role1 == null)
		{
			handleUndefinedEntity(r1 + " is not a known property");
			return NOT_ENTAILED;
		}
		if (role2 == null)
		{
			handleUndefinedEntity(r2 + " is not a known property");
			return NOT_ENTAILED;
		}

		// The role hierarchy can confirm the inverse without a tableau test, but only in yes/no
		// mode.
		if (!doExplanation && role1.getInverse().isEquivalent(role2))
			return ENTAILED;

		kb.ensureConsistency();

		// If r2 is the inverse of r1, an r1 successor of a _C_ node has that node as an r2
		// successor, contradicting only r2 not _C_; the disjunction covers both directions in one
		// test.
		final ClassExpression c = TermFactory.namedClass("_C_");
		final ClassExpression notC = TermFactory.not(c);
		return unsat(c.and(r1.some(r2.only(notC)).or(r2.some(r1.only(notC)))));
	}

	@Override
	public Set<Axiom> visit(final Irreflexive axiom)
	{
		final ObjectProperty p = axiom.getProperty();
		final Role role = getDefinedRole(p);
		if (role == null)
		{
			handleUndefinedEntity(p + " is not a known property");
			return NOT_ENTAILED;
		}

		if (role.isIrreflexive())
		{
			return explanation(role.getExplainIrreflexive());
		}

		// Asymmetry implies irreflexivity, so its explanation is reused.
		if (role.isAsymmetric())
		{
			return explanation(role.getExplainAsymmetric());
		}

		// A role flagged reflexive gets NOT_ENTAILED without a tableau test.
		if (role.isReflexive())
		{
			return NOT_ENTAILED;
		}

		kb.ensureConsistency();

		// p is irreflexive exactly when no individual can be its own p successor, that is, the
		// self restriction on p is unsatisfiable.
		return unsat(p.self());
	}

	@Override
	public Set<Axiom> visit(final NegativeDataPropertyAssertion axiom)
	{
		return super.visit(axiom);
	}

	@Override
	public Set<Axiom> visit(final NegativeObjectPropertyAssertion axiom)
	{
		return super.visit(axiom);
	}

	@Override
	public Set<Axiom> visit(final ObjectFunctional axiom)
	{
		final ObjectProperty p = ((UnaryObjectPropertyAxiom) axiom).getProperty();
		final Role role = getDefinedRole(p);
		if (role == null)
		{
			handleUndefinedEntity(p + " is not a known property");
			return NOT_ENTAILED;
		}

		// As with data properties, the bottom role is trivially functional and non-simple roles
		// are not tested further.
		if (role.isBottom())
			return ENTAILED;

		if (role.isFunctional())
			return explanation(role.getExplainFunctional());

		if (!role.isSimple())
			return NOT_ENTAILED;

		return unsat(p.min(2));
	}

	@Override
	public Set<Axiom> visit(final ObjectInverseFunctional axiom)
	{
		final ObjectProperty p = ((UnaryObjectPropertyAxiom) axiom).getProperty();
		final Role role = getDefinedRole(p);
		if (role == null)
		{
			handleUndefinedEntity(p + " is not a known property");
			return NOT_ENTAILED;
		}

		if (role.isObjectRole() == false)
			return NOT_ENTAILED;

		if (role.isBottom())
			return ENTAILED;

		if (role.isInverseFunctional())
		{
			return explanation(role.getExplainInverseFunctional());
		}
		else
		{
			// Inverse-functional exactly when every individual has at most one p predecessor:
			// Thing is a subclass of max 1 of the inverse of p.
			return isSubClassOf(Classes.THING, p.inverse().max(1));
		}
	}

	@Override
	public Set<Axiom> visit(final ObjectPropertyAssertion axiom)
	{
		final Individual s = axiom.getSubject();
		final ObjectProperty p = axiom.getProperty();
		final Individual o = axiom.getObject();

		if (!isIndividual(s))
		{
			handleUndefinedEntity(s + " is not an individual!");
			return NOT_ENTAILED;
		}
		if (!isProperty(p))
		{
			handleUndefinedEntity(p + " is not a known property!");
			return NOT_ENTAILED;
		}
		if (!isIndividual(o))
		{
			handleUndefinedEntity(o + " is not an individual!");
			return NOT_ENTAILED;
		}

		kb.ensureConsistency();

		// Same shortcut as for data assertions: known false is final, known true is used only
		// without explanation.
		Bool hasObviousValue = kb.getABox().isKnownPropertyValue(s, p, o);
		if( hasObviousValue.isKnown() && (hasObviousValue.isFalse() || !doExplanation)) {
			return hasObviousValue.isTrue() ? ENTAILED : NOT_ENTAILED;
		}

		return isType(s, p.value(o));
	}

	@Override
	public Set<Axiom> visit(final ObjectPropertyDomain axiom)
	{
		final ObjectProperty p = axiom.getProperty();
		final ClassExpression c = axiom.getDomain();
		final Role r = getDefinedRole(p);
		if (r == null)
		{
			handleUndefinedEntity(p + " is not a property!");
			return NOT_ENTAILED;
		}
		if (!isClass(c))
		{
			handleUndefinedEntity(c + " is not a valid class expression");
			return NOT_ENTAILED;
		}
		// Domain c holds exactly when having any p successor implies membership in c.
		return isSubClassOf(p.some(Classes.THING), c);
	}

	@Override
	public Set<Axiom> visit(final ObjectPropertyRange axiom)
	{
		final ObjectProperty p = axiom.getProperty();
		final ClassExpression c = axiom.getRange();
		if (!isClass(c))
		{
			handleUndefinedEntity(c + " is not a valid class expression");
			return NOT_ENTAILED;
		}
		if (!isProperty(p))
		{
			handleUndefinedEntity(p + " is not a known property");
			return NOT_ENTAILED;
		}

		// Range c holds exactly when every individual has all its p successors in c.
		return isSubClassOf(Classes.THING, p.only(c));
	}

	@Override
	public Set<Axiom> visit(final Reflexive axiom)
	{
		final ObjectProperty p = axiom.getProperty();
		final Role role = getDefinedRole(p);
		if (role == null)
		{
			handleUndefinedEntity(p + " is not a known property");
			return NOT_ENTAILED;
		}

		// A role flagged irreflexive cannot be reflexive here, so no tableau test is run.
		if (role.isIrreflexive())
		{
			return NOT_ENTAILED;
		}

		if (role.isReflexive())
		{
			return explanation(role.getExplainReflexive());
		}

		kb.ensureConsistency();

		final ClassExpression c = TermFactory.namedClass("_C_");
		final ClassExpression notC = TermFactory.not(c);

		// p is reflexive exactly when every individual is its own p successor; a _C_ member whose
		// p successors all lie outside _C_ is then impossible.
		final ClassExpression test = TermFactory.and(c, TermFactory.all(p, notC));
		return unsat(test);
	}

	@Override
	public Set<Axiom> visit(final RestrictedDatatype d)
	{
		return super.visit(d);
	}

	@Override
	public Set<Axiom> visit(final Rule rule)
	{
		return super.visit(rule);
	}

	@Override
	public Set<Axiom> visit(final SameIndividual axiom)
	{
		// Fewer than two individuals are trivially the same; otherwise only the first two are
		// compared.
		if (axiom.size() < 2)
			return ENTAILED;

		final Iterator<Individual> i = axiom.iterator();
		final Individual t1 = i.next();
		final Individual t2 = i.next();

		kb.ensureConsistency();

		if (t1.equals(t2))
			return ENTAILED;

		final Set<Individual> knowns = Sets.newHashSet();
		final Set<Individual> unknowns = Sets.newHashSet();

		final IndNode ind = abox.getIndividual(t1);
		// An individual absent from the ABox is never entailed equal to another.
		if (ind == null)
			return NOT_ENTAILED;

		// When t1's node was merged under a dependency that is not independent, all its sames go
		// into unknowns so they are rechecked by the tableau; otherwise getSames splits them into
		// knowns and unknowns.
		if (ind.isMerged() && !ind.getMergeDependency(true).isIndependent())
		{
			abox.getSames(ind.getSame(), unknowns, unknowns);
		}
		else
		{
			abox.getSames(ind.getSame(), knowns, unknowns);
		}

		// A known same answers ENTAILED in yes/no mode, while explain mode falls through so the
		// tableau supplies axioms; a t2 found in neither set is not the same.
		if (knowns.contains(t2))
		{
			if (doExplanation == false)
				return ENTAILED;
		}
		else
			if (!unknowns.contains(t2))
				return NOT_ENTAILED;

		// t1 equals t2 exactly when t1 is entailed to be in the singleton class containing t2.
		return isType(t1, TermFactory.oneOf(t2));
	}

	@Override
	public Set<Axiom> visit(final StrictSubClassOf query)
	{
		final ClassExpression c1 = query.getSub();
		final ClassExpression c2 = query.getSuper();
		return directQuery(c1, c2, c1.strictSubClassOf(Vars.CLS));
	}

	@Override
	public Set<Axiom> visit(final StrictSubDataPropertyOf query)
	{
		final DataProperty p1 = query.getSub();
		final DataProperty p2 = query.getSuper();
		return directQuery(p1, p2, p1.strictSubPropertyOf(Vars.DP));
	}

	@Override
	public Set<Axiom> visit(final StrictSubObjectPropertyOf query)
	{
		final ObjectProperty p1 = query.getSub();
		final ObjectProperty p2 = query.getSuper();
		return directQuery(p1, p2, p1.strictSubPropertyOf(Vars.OP));
	}

	@Override
	public Set<Axiom> visit(final SubAnnotationPropertyOf axiom)
	{
		return super.visit(axiom);
	}

	@Override
	public Set<Axiom> visit(final SubClassOf axiom)
	{
		ClassExpression c1 = axiom.getSub();
		ClassExpression c2 = axiom.getSuper();

		// thing is subclass of nothing only if the KB is inconsistent
		if (c1.equals(Classes.THING) && c2.equals(Classes.NOTHING))
			return unsat();

		// Consistency is ensured only after the Thing and Nothing case, which instead asks whether
		// the KB itself is inconsistent.
		kb.ensureConsistency();

		if (!isClass(c1))
		{
			handleUndefinedEntity(c1 + " is not a known class");
			return NOT_ENTAILED;
		}
		if (!isClass(c2))
		{
			handleUndefinedEntity(c2 + " is not a known class");
			return NOT_ENTAILED;
		}

		if (c1.equals(c2))
			return ENTAILED;

		c1 = Types.normalize(c1);
		c2 = Types.normalize(c2);

		// Hierarchy path: only after classification, in yes/no mode, for two named classes.
		if( kb.isPerformed( ReasoningTask.CLASSIFICATION ) && !doExplanation && c1.isNamed() && c2.isNamed() ) {
			Hierarchy<NamedClass> hierarchy = kb.getClassHierarchy();
			HierarchyNode<NamedClass> subNode = hierarchy.get((NamedClass)c1);
			HierarchyNode<NamedClass> supNode = hierarchy.get((NamedClass)c2);

			// if one node doesn't exist, then ONLY if it's the missing sup-most or its sub-most then return true
			// if both nodes don't exist, then likewise if the sup-most is the sub-most then return true
			boolean isSub = true;
			// Example: if c1 has no node and c2's node is the top node, the answer is ENTAILED;
			// any other c2 node gives NOT_ENTAILED.
			if (subNode == null) {
				isSub = supNode != null && supNode.isTop();
			}
			else if (supNode == null) {
				isSub = subNode != null && subNode.isBottom();
			}
			else if (supNode.isTop() || subNode.isBottom())
			{
				// a top super or a bottom sub is always a subclass relation
			}
			else {
				// Iterates the nodes reached bottom-up from c1's node and succeeds once c2's node
				// appears among them.
				isSub = Iterators.any(subNode.nodeIterator().bottomUp().build(), Predicates.equalTo(supNode));
			}

			return isSub ? ENTAILED : NOT_ENTAILED;
		}
		else {
			// Classes not decided by the hierarchy go through the ABox shortcut and then the
			// tableau.
			return isSubClassOf(c1, c2);
		}
	}

	@Override
	public Set<Axiom> visit(final DirectSubClassOf axiom)
	{
		final ClassExpression c1 = axiom.getSub();
		final ClassExpression c2 = axiom.getSuper();
		return directQuery(c1, c2, c1.directSubClassOf(Vars.CLS));
	}

	@Override
	public Set<Axiom> visit(final SubDataPropertyOf axiom)
	{
		final DataProperty sub = axiom.getSub();
		final DataProperty sup = axiom.getSuper();

		final Role roleSub = getDefinedRole(sub);
		final Role roleSup = getDefinedRole(sup);
		if (roleSub == null)
		{
			handleUndefinedEntity(sub + " is not a known property");
			return NOT_ENTAILED;
		}
		if (roleSup == null)
		{
			handleUndefinedEntity(sup + " is not a known property");
			return NOT_ENTAILED;
		}

		// Data subproperties rely on the role hierarchy alone, with no tableau fallback.
		return isSubDataPropertyOf(sub, roleSub, sup, roleSup);
	}

	@Override
	public Set<Axiom> visit(final SubObjectPropertyChain axiom)
	{
		final ObjectPropertyList subList = axiom.getSub();
		final ObjectProperty sup = axiom.getSuper();

		if (!isProperty(sup))
		{
			handleUndefinedEntity(sup + " is not a known property");
			return NOT_ENTAILED;
		}

		// One existential is wrapped around _C_ per chain element, and the first element ends up
		// outermost. For the list [p, q], the test is some p (some q _C_).
		final ClassExpression c = TermFactory.namedClass("_C_");
		ClassExpression test = c;
		for (ObjectProperty sub : ImmutableList.copyOf(subList).reverse())
		{
			if (!isProperty(sub))
			{
				handleUndefinedEntity(sub + " is not a known property");
				return NOT_ENTAILED;
			}
			test = sub.some(test);
		}

		kb.ensureConsistency();
		// The chain implies sup exactly when the chain's endpoint must also be a sup successor of
		// the start: _C_ at the endpoint and only sup not _C_ at the start is then unsatisfiable.
		return unsat(test.and(sup.only(TermFactory.not(c))));
	}

	@Override
	public Set<Axiom> visit(final SubObjectPropertyOf axiom)
	{
		final ObjectProperty sub = axiom.getSub();
		final ObjectProperty sup = axiom.getSuper();

		final Role roleSub = getDefinedRole(sub);
		final Role roleSup = getDefinedRole(sup);
		if (roleSub == null)
		{
			handleUndefinedEntity(sub + " is not a known property");
			return NOT_ENTAILED;
		}
		if (roleSup == null)
		{
			handleUndefinedEntity(sup + " is not a known property");
			return NOT_ENTAILED;
		}

		kb.ensureConsistency();

		return isSubObjectPropertyOf(sub, roleSub, sup, roleSup);
	}

	@Override
	public Set<Axiom> visit(final Symmetric axiom)
	{
		final ObjectProperty p = axiom.getProperty();
		// A property is symmetric exactly when it is its own inverse, so p.inverseOf(p) is
		// dispatched to the matching visit overload.
		return visit(p.inverseOf(p));
	}

	@Override
	public Set<Axiom> visit(final Transitive axiom)
	{
		final ObjectProperty r = axiom.getProperty();
		final Role role = getDefinedRole(r);
		if (role == null)
		{
			handleUndefinedEntity(r + " is not a known property");
			return NOT_ENTAILED;
		}
		if (role.isTransitive())
		{
			return explanation(role.getExplainTransitive());
		}
		// Functional or inverse-functional roles get NOT_ENTAILED without a tableau test.
		if (role.isFunctional() || role.isInverseFunctional())
			return NOT_ENTAILED;

		kb.ensureConsistency();

		final ClassExpression c = TermFactory.namedClass("_C_");
		final ClassExpression notC = TermFactory.not(c);

		// r is transitive exactly when a node two r steps away must also be a direct r successor:
		// some r (some r _C_) with all r not _C_ is then unsatisfiable.
		final ClassExpression test = TermFactory.and(TermFactory.some(r, TermFactory.some(r, c)), TermFactory.all(r, notC));
		return unsat(test);
	}

	@Override
	public Set<Axiom> visit(final TypeAssertion axiom)
	{
		kb.ensureConsistency();

		final Individual x = axiom.getIndividual();
		final ClassExpression c = axiom.getType();

		if (!isClass(c))
		{
			handleUndefinedEntity(c + " is not a valid class expression");
			return NOT_ENTAILED;
		}

		// After realization, a named type in yes/no mode is read from the realization results
		// using the class hierarchy.
		if ( kb.isPerformed( ReasoningTask.REALIZATION ) && !doExplanation && c.isNamed() ) {
			return RealizerUtils.isType( kb.getClassHierarchy(), x, (NamedClass) c ) ? ENTAILED : NOT_ENTAILED;
		}
		else {
			// Otherwise the ABox shortcut and, if needed, the tableau decide the type.
			return isType( x, c );
		}
	}
}
