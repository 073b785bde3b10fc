/*
 * Keeps the told property axioms and declared properties, and turns them into Role objects on
 * demand. Each object property's role is created together with its inverse's role and the two are
 * linked, so every object role has an inverse. add and remove only change the stored axioms.
 * prepare then resets every role and rebuilds its super roles with their explaining axioms,
 * characteristics, disjoints, domains, ranges and simplicity. propagateDomainRange must run after
 * prepare, because prepare clears the domains and ranges it copies. The object and data
 * hierarchies are built fresh from the prepared super roles on each request.
 */
package com.clarkparsia.pellet.tableau.rbox;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Asymmetric;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DisjointProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.InverseProperties;
import com.clarkparsia.pellet.api.term.axiom.Irreflexive;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.PropertyAxiom;
import com.clarkparsia.pellet.api.term.axiom.Reflexive;
import com.clarkparsia.pellet.api.term.axiom.SubAnnotationPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubDataPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyChain;
import com.clarkparsia.pellet.api.term.axiom.SubObjectPropertyOf;
import com.clarkparsia.pellet.api.term.axiom.Symmetric;
import com.clarkparsia.pellet.api.term.axiom.Transitive;
import com.clarkparsia.pellet.api.term.builtins.DataProperties;
import com.clarkparsia.pellet.api.term.builtins.ObjectProperties;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.InverseObjectProperty;
import com.clarkparsia.pellet.api.term.entity.NamedAnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.Type;
import com.clarkparsia.pellet.hierarchy.Hierarchy;
import com.clarkparsia.pellet.hierarchy.HierarchyFactory;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;
import com.clarkparsia.pellet.tableau.TableauKB;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.SetMultimap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * The RBox built from the told property axioms: the role hierarchy is the transitive closure of the told sub and
 * equivalent properties (inverses included), and characteristics, disjoints, domains and ranges are recorded with the
 * axioms that state them.
 */
public class DefaultRBox implements RBox {

	private final TableauKB mKB;

	/**
	 * One Role per property and per inverse object property, in creation order. Entries are never
	 * removed here, even when their axioms go away.
	 */
	private final Map<Property, Role> mRoles = Maps.newLinkedHashMap();

	/**
	 * Holds named properties only. An inverse counts as declared when its named property is, as
	 * isDeclared shows.
	 */
	private final Set<NamedProperty> mDeclared = Sets.newLinkedHashSet();

	/**
	 * The told axioms in insertion order. prepare reads them in this order, so explanation sets
	 * fill in that order.
	 */
	private final Set<PropertyAxiom> mAxioms = Sets.newLinkedHashSet();

	public DefaultRBox(final TableauKB theKB) {
		// The top and bottom properties of both kinds are declared up front, so they have roles
		// before any axiom mentions them.
		mKB = theKB;
		declare(ObjectProperties.TOP);
		declare(ObjectProperties.BOTTOM);
		declare(DataProperties.TOP);
		declare(DataProperties.BOTTOM);
	}

	public TableauKB getKB() {
		return mKB;
	}

	@Override
	public boolean declare(final NamedProperty theProperty) {
		// A repeated declaration changes nothing and returns false.
		if (!mDeclared.add(theProperty)) {
			return false;
		}
		// Declaring also creates the role, and for an object property its inverse role, so both
		// exist before any axiom uses them.
		getRole(theProperty);
		if (theProperty instanceof NamedObjectProperty) {
			getRole(TermFactory.inverse((NamedObjectProperty) theProperty));
		}
		return true;
	}

	@Override
	public boolean isDeclared(final Property theProperty) {
		// An inverse is declared exactly when its named property is, because named maps p⁻ back to
		// p.
		return mDeclared.contains(named(theProperty));
	}

	private static Property named(final Property theProperty) {
		return theProperty instanceof InverseObjectProperty ? ((InverseObjectProperty) theProperty).getNamedProperty() : theProperty;
	}

	/**
	 * Object properties, inverse ones included, are OBJECT and data properties are DATA. Anything
	 * else, such as an annotation property, falls through to ANNOTATION.
	 */
	private static int kind(final Property theProperty) {
		if (theProperty instanceof ObjectProperty) {
			return Role.OBJECT;
		}
		else if (theProperty instanceof NamedDataProperty || theProperty instanceof com.clarkparsia.pellet.api.term.entity.DataProperty) {
			return Role.DATA;
		}
		return Role.ANNOTATION;
	}

	@Override
	public Role getRole(final Property theProperty) {
		// Roles are made lazily, so asking for an undeclared property creates its role without
		// declaring it.
		Role aRole = mRoles.get(theProperty);
		if (aRole == null) {
			aRole = new Role(theProperty, kind(theProperty));
			mRoles.put(theProperty, aRole);
			if (theProperty instanceof ObjectProperty) {
				final ObjectProperty aInverse = TermFactory.inverse((ObjectProperty) theProperty);
				// An existing inverse role is reused so the pair stays linked to the same objects.
				// Otherwise the inverse is made as an OBJECT role.
				final Role aInverseRole = mRoles.containsKey(aInverse) ? mRoles.get(aInverse) : new Role(aInverse, Role.OBJECT);
				mRoles.put(aInverse, aInverseRole);
				aRole.setInverse(aInverseRole);
				aInverseRole.setInverse(aRole);
			}
		}
		return aRole;
	}

	@Override
	public Role getDefinedRole(final Property theProperty) {
		// Returns null for an undeclared property without creating a role, unlike getRole.
		return isDeclared(theProperty) ? getRole(theProperty) : null;
	}

	@Override
	public Collection<Role> getRoles() {
		// A read-only view over the live map, so roles created later also show in it.
		return Collections.unmodifiableCollection(mRoles.values());
	}

	@Override
	public boolean add(final PropertyAxiom theAxiom) {
		// Only stores the axiom, and returns false for a duplicate. The roles change at the next
		// prepare.
		return mAxioms.add(theAxiom);
	}

	@Override
	public boolean remove(final PropertyAxiom theAxiom) {
		return mAxioms.remove(theAxiom);
	}

	@Override
	public Collection<PropertyAxiom> getAxioms() {
		return Collections.unmodifiableSet(mAxioms);
	}

	@Override
	public void prepare() {
		// start over from what the axioms say; the role objects stay, since the ABox edges hold them
		for (Role aRole : mRoles.values()) {
			aRole.reset();
		}

		// aSupers holds the told edges sub ⊑ sup between roles. aExplanations holds the axioms
		// that state each [sub, sup] pair. aComplex collects the roles that are transitive or are
		// the super of a property chain.
		final SetMultimap<Role, Role> aSupers = HashMultimap.create();
		final Map<List<Role>, Set<Axiom>> aExplanations = Maps.newHashMap();
		final Set<Role> aComplex = Sets.newHashSet();
		for (PropertyAxiom aAxiom : mAxioms) {
			// Each axiom explains only what it states directly; the closure below joins these sets
			// along paths.
			final Set<Axiom> aExplanation = ImmutableSet.<Axiom> of(aAxiom);
			if (aAxiom instanceof SubObjectPropertyOf) {
				sub(aSupers, aExplanations, aExplanation, ((SubObjectPropertyOf) aAxiom).getSub(), ((SubObjectPropertyOf) aAxiom).getSuper());
			}
			else if (aAxiom instanceof SubDataPropertyOf) {
				sub(aSupers, aExplanations, aExplanation, ((SubDataPropertyOf) aAxiom).getSub(), ((SubDataPropertyOf) aAxiom).getSuper());
			}
			else if (aAxiom instanceof SubAnnotationPropertyOf) {
				sub(aSupers, aExplanations, aExplanation, ((SubAnnotationPropertyOf) aAxiom).getSub(), ((SubAnnotationPropertyOf) aAxiom).getSuper());
			}
			else if (aAxiom instanceof EquivalentObjectProperties || aAxiom instanceof EquivalentDataProperties) {
				// Every ordered pair of listed properties becomes a sub edge, and sub drops the
				// pairs of a property with itself. For (p, q) this leaves p ⊑ q and q ⊑ p, so the
				// two become equivalent after the closure.
				@SuppressWarnings("unchecked")
				final List<Property> aProperties = Lists.newArrayList((Iterable<Property>) (Iterable<?>) aAxiom);
				for (Property p1 : aProperties) {
					for (Property p2 : aProperties) {
						sub(aSupers, aExplanations, aExplanation, p1, p2);
					}
				}
			}
			else if (aAxiom instanceof InverseProperties) {
				// p ≡ q⁻ is recorded as edges in both directions. sub also adds the matching edges
				// between the inverses of both sides.
				final ObjectProperty p = ((InverseProperties) aAxiom).getProperty();
				final ObjectProperty q = ((InverseProperties) aAxiom).getInverseProperty();
				sub(aSupers, aExplanations, aExplanation, p, TermFactory.inverse(q));
				sub(aSupers, aExplanations, aExplanation, TermFactory.inverse(q), p);
			}
			else if (aAxiom instanceof SubObjectPropertyChain) {
				// A chain only marks its super role as not simple here; it adds no hierarchy edge.
				aComplex.add(getRole(((SubObjectPropertyChain) aAxiom).getSuper()));
			}
			else if (aAxiom instanceof DisjointProperties) {
				// Each listed role is made disjoint with every other listed role, in both
				// directions. Inverse roles get nothing.
				@SuppressWarnings("unchecked")
				final List<Property> aProperties = Lists.newArrayList((Iterable<Property>) (Iterable<?>) aAxiom);
				for (Property p1 : aProperties) {
					for (Property p2 : aProperties) {
						if (!p1.equals(p2)) {
							getRole(p1).addDisjointRole(getRole(p2));
						}
					}
				}
			}
			else if (aAxiom instanceof ObjectFunctional) {
				// Functional on p means inverse functional on p⁻, so the flags are swapped for the
				// inverse role.
				characteristic(((ObjectFunctional) aAxiom).getProperty(), Role.FUNCTIONAL, Role.INV_FUNCTIONAL, aExplanation);
			}
			else if (aAxiom instanceof DataFunctional) {
				// Data roles have no inverse role, so only the role itself is marked.
				getRole(((DataFunctional) aAxiom).getProperty()).addCharacteristic(Role.FUNCTIONAL, aExplanation);
			}
			else if (aAxiom instanceof ObjectInverseFunctional) {
				characteristic(((ObjectInverseFunctional) aAxiom).getProperty(), Role.INV_FUNCTIONAL, Role.FUNCTIONAL, aExplanation);
			}
			else if (aAxiom instanceof DataInverseFunctional) {
				getRole(((DataInverseFunctional) aAxiom).getProperty()).addCharacteristic(Role.INV_FUNCTIONAL, aExplanation);
			}
			else if (aAxiom instanceof Transitive) {
				// Transitivity holds for the inverse as well. The role also joins aComplex, so it
				// and its supers lose simplicity.
				characteristic(((Transitive) aAxiom).getProperty(), Role.TRANSITIVE, Role.TRANSITIVE, aExplanation);
				aComplex.add(getRole(((Transitive) aAxiom).getProperty()));
			}
			else if (aAxiom instanceof Symmetric) {
				// A symmetric p is made equivalent to p⁻ through sub edges in both directions.
				characteristic(((Symmetric) aAxiom).getProperty(), Role.SYM, Role.SYM, aExplanation);
				sub(aSupers, aExplanations, aExplanation, ((Symmetric) aAxiom).getProperty(), TermFactory.inverse(((Symmetric) aAxiom).getProperty()));
				sub(aSupers, aExplanations, aExplanation, TermFactory.inverse(((Symmetric) aAxiom).getProperty()), ((Symmetric) aAxiom).getProperty());
			}
			else if (aAxiom instanceof Asymmetric) {
				characteristic(((Asymmetric) aAxiom).getProperty(), Role.ASYM, Role.ASYM, aExplanation);
			}
			else if (aAxiom instanceof Reflexive) {
				characteristic(((Reflexive) aAxiom).getProperty(), Role.REFLEXIVE, Role.REFLEXIVE, aExplanation);
			}
			else if (aAxiom instanceof Irreflexive) {
				characteristic(((Irreflexive) aAxiom).getProperty(), Role.IRREFLEXIVE, Role.IRREFLEXIVE, aExplanation);
			}
			else if (aAxiom instanceof ObjectPropertyDomain) {
				// Domains and ranges go on the stated role only. Super and inverse roles get them
				// later, in propagateDomainRange.
				getRole(((ObjectPropertyDomain) aAxiom).getProperty()).addDomain(((ObjectPropertyDomain) aAxiom).getDomain(), aExplanation);
			}
			else if (aAxiom instanceof DataPropertyDomain) {
				getRole(((DataPropertyDomain) aAxiom).getProperty()).addDomain(((DataPropertyDomain) aAxiom).getDomain(), aExplanation);
			}
			else if (aAxiom instanceof ObjectPropertyRange) {
				getRole(((ObjectPropertyRange) aAxiom).getProperty()).addRange(((ObjectPropertyRange) aAxiom).getRange(), aExplanation);
			}
			else if (aAxiom instanceof DataPropertyRange) {
				getRole(((DataPropertyRange) aAxiom).getProperty()).addRange(((DataPropertyRange) aAxiom).getRange(), aExplanation);
			}
		}

		// the transitive closure of the told super roles, each with the axioms along the path that reached it
		for (Role aRole : Lists.newArrayList(mRoles.values())) {
			// The list serves as a stack, so the walk is depth first. aPaths holds, for each role
			// reached, the axioms along the path that reached it, starting from an empty set at
			// the role itself.
			final List<Role> aQueue = Lists.newArrayList(aRole);
			final Map<Role, Set<Axiom>> aPaths = Maps.newHashMap();
			aPaths.put(aRole, ImmutableSet.<Axiom> of());
			while (!aQueue.isEmpty()) {
				final Role aNext = aQueue.remove(aQueue.size() - 1);
				for (Role aSuper : aSupers.get(aNext)) {
					// A super that is already recorded is not walked again, which ends the walk on
					// cycles, and the first path found wins. On a cycle such as p ⊑ q ⊑ p, the
					// walk from p reaches p again, so p ends up among its own supers. Example: p ⊑
					// q by A1 and q ⊑ r by A2 give p the super q, explained by {A1}, and the super
					// r, explained by {A1, A2}.
					if (!aRole.getSuperRoles().contains(aSuper)) {
						final Set<Axiom> aPath = Sets.newLinkedHashSet(aPaths.get(aNext));
						// Never null, because edge stored an explanation for every pair it put
						// into aSupers.
						aPath.addAll(aExplanations.get(Lists.newArrayList(aNext, aSuper)));
						aPaths.put(aSuper, aPath);
						aRole.addSuperRole(aSuper, aPath);
						aQueue.add(aSuper);
					}
				}
			}
		}

		// a role is not simple when a transitive role or a property chain is at or below it
		for (Role aComplexRole : aComplex) {
			aComplexRole.setSimple(false);
			for (Role aSuper : aComplexRole.getSuperRoles()) {
				aSuper.setSimple(false);
				// The inverse of each affected role is marked as well. Data and annotation roles
				// have a null inverse, hence the checks.
				if (aSuper.getInverse() != null) {
					aSuper.getInverse().setSimple(false);
				}
			}
			if (aComplexRole.getInverse() != null) {
				aComplexRole.getInverse().setSimple(false);
			}
		}
	}

	/**
	 * Records sub ⊑ sup, and the same between their inverses.
	 */
	private void sub(final SetMultimap<Role, Role> theSupers, final Map<List<Role>, Set<Axiom>> theExplanations, final Set<Axiom> theExplanation,
	                 final Property theSub, final Property theSuper) {
		// A property under itself adds no edge; this is what drops the diagonal pairs of
		// equivalence axioms.
		if (theSub.equals(theSuper)) {
			return;
		}
		edge(theSupers, theExplanations, theExplanation, getRole(theSub), getRole(theSuper));
		// For object properties, p ⊑ q also gives p⁻ ⊑ q⁻, recorded with the same axiom.
		if (theSub instanceof ObjectProperty && theSuper instanceof ObjectProperty) {
			edge(theSupers, theExplanations, theExplanation, getRole(TermFactory.inverse((ObjectProperty) theSub)),
			     getRole(TermFactory.inverse((ObjectProperty) theSuper)));
		}
	}

	private static void edge(final SetMultimap<Role, Role> theSupers, final Map<List<Role>, Set<Axiom>> theExplanations, final Set<Axiom> theExplanation,
	                         final Role theSub, final Role theSuper) {
		// aSupers is a set multimap, so a repeated edge is stored once while its explanation grows
		// with every axiom that states it.
		theSupers.put(theSub, theSuper);
		theExplanations.computeIfAbsent(Lists.newArrayList(theSub, theSuper), k -> Sets.newLinkedHashSet()).addAll(theExplanation);
	}

	/**
	 * Records a characteristic on the role and its counterpart on the inverse role.
	 */
	private void characteristic(final ObjectProperty theProperty, final int theCharacteristic, final int theInverseCharacteristic,
	                            final Set<Axiom> theExplanation) {
		final Role aRole = getRole(theProperty);
		aRole.addCharacteristic(theCharacteristic, theExplanation);
		// getInverse is not null here, because getRole always links an object role to its inverse.
		aRole.getInverse().addCharacteristic(theInverseCharacteristic, theExplanation);
	}

	@Override
	public void propagateDomainRange() {
		// One pass is enough, because getSuperRoles already holds the transitive closure from
		// prepare. This loop finishes before the next one, so inherited domains and ranges also
		// reach the inverses.
		for (Role aRole : mRoles.values()) {
			for (Role aSuper : aRole.getSuperRoles()) {
				for (ClassExpression aDomain : aSuper.getDomains()) {
					aRole.addDomain(aDomain, aSuper.getExplainDomain(aDomain));
				}
				for (Type aRange : aSuper.getRanges()) {
					aRole.addRange(aRange, aSuper.getExplainRange(aRange));
				}
			}
		}
		for (Role aRole : mRoles.values()) {
			final Role aInverse = aRole.getInverse();
			if (aInverse == null) {
				continue;
			}
			// The domain of r becomes the range of r⁻, and a class range of r becomes the domain
			// of r⁻; the sets are copied before they are walked.
			for (ClassExpression aDomain : Lists.newArrayList(aRole.getDomains())) {
				aInverse.addRange(aDomain, aRole.getExplainDomain(aDomain));
			}
			for (Type aRange : Lists.newArrayList(aRole.getRanges())) {
				// Only class ranges become domains; a datatype range is not carried over to the
				// inverse.
				if (aRange instanceof ClassExpression) {
					aInverse.addDomain((ClassExpression) aRange, aRole.getExplainRange(aRange));
				}
			}
		}
	}

	/**
	 * Filters the declared properties by class and keeps declaration order.
	 */
	private <T extends NamedProperty> Set<T> declared(final Class<T> theClass) {
		final Set<T> aResult = Sets.newLinkedHashSet();
		for (NamedProperty aProperty : mDeclared) {
			if (theClass.isInstance(aProperty)) {
				aResult.add(theClass.cast(aProperty));
			}
		}
		return aResult;
	}

	@Override
	public Set<NamedObjectProperty> getObjectProperties() {
		return declared(NamedObjectProperty.class);
	}

	@Override
	public Set<NamedDataProperty> getDataProperties() {
		return declared(NamedDataProperty.class);
	}

	@Override
	public Set<NamedAnnotationProperty> getAnnotationProperties() {
		return declared(NamedAnnotationProperty.class);
	}

	@Override
	public Hierarchy<NamedObjectProperty> getObjectHierarchy() {
		// A new hierarchy is filled on each call, from the super roles of the last prepare.
		return hierarchy(HierarchyFactory.createObjectPropertyHierachy(), getObjectProperties());
	}

	@Override
	public Hierarchy<NamedDataProperty> getDataHierarchy() {
		return hierarchy(HierarchyFactory.createDataPropertyHierachy(), getDataProperties());
	}

	private <T extends NamedProperty> Hierarchy<T> hierarchy(final Hierarchy<T> theHierarchy, final Set<T> theProperties) {
		final SetMultimap<T, T> aSupers = HashMultimap.create();
		for (T aProperty : theProperties) {
			for (Role aSuper : getRole(aProperty).getSuperRoles()) {
				// Supers whose names are outside the given set are dropped.
				if (theProperties.contains(aSuper.getName())) {
					@SuppressWarnings("unchecked")
					final T aName = (T) aSuper.getName();
					aSupers.put(aProperty, aName);
				}
			}
		}
		return buildHierarchy(theHierarchy, theProperties, aSupers);
	}

	/**
	 * Fills the hierarchy with the elements under the transitive closure of the given supers; elements that are
	 * supers of each other share a node.
	 */
	public static <T> Hierarchy<T> buildHierarchy(final Hierarchy<T> theHierarchy, final Set<T> theElements, final SetMultimap<T, T> theSupers) {
		// First builds the transitive closure of each element's supers with a stack, leaving out
		// the element itself. theSupers need not be closed and may contain cycles.
		final SetMultimap<T, T> aClosure = HashMultimap.create();
		for (T aElement : theElements) {
			final Set<T> aAll = Sets.newLinkedHashSet();
			final List<T> aQueue = Lists.newArrayList(theSupers.get(aElement));
			while (!aQueue.isEmpty()) {
				final T aNext = aQueue.remove(aQueue.size() - 1);
				if (aAll.add(aNext)) {
					aQueue.addAll(theSupers.get(aNext));
				}
			}
			// An element on a cycle would otherwise list itself among its supers.
			aAll.remove(aElement);
			aClosure.putAll(aElement, aAll);
		}

		final List<T> aOrder = Lists.newArrayList(theElements);
		// Sorting by the number of supers puts every strict super before its subs. A strict
		// super's closure is a subset of the element's closure without that super, so it is
		// smaller. Example: a ⊑ b ⊑ c gives sizes c 0, b 1, a 2, so c, b, a are added in that
		// order.
		aOrder.sort((a, b) -> Integer.compare(aClosure.get(a).size(), aClosure.get(b).size()));
		for (T aElement : aOrder) {
			// Skips an element that was already added as the equivalent of an earlier one.
			if (theHierarchy.contains(aElement)) {
				continue;
			}
			final Set<T> aStrictSupers = Sets.newLinkedHashSet();
			final List<T> aEquivalents = Lists.newArrayList();
			for (T aSuper : aClosure.get(aElement)) {
				// A super that also has the element as a super is equivalent to it and shares its
				// node. All other supers are strict.
				if (aClosure.containsEntry(aSuper, aElement)) {
					aEquivalents.add(aSuper);
				}
				else {
					aStrictSupers.add(aSuper);
				}
			}
			final Set<HierarchyNode<T>> aDirect = Sets.newLinkedHashSet();
			for (T aSuper : aStrictSupers) {
				boolean isDirect = true;
				for (T aOther : aStrictSupers) {
					// A strict super is not direct when another strict super lies strictly between
					// the two. With a ⊑ b ⊑ c, c is not direct for a, because b has c as a super
					// but not the reverse, so a's only parent is b's node.
					if (!aOther.equals(aSuper) && aClosure.containsEntry(aOther, aSuper) && !aClosure.containsEntry(aSuper, aOther)) {
						isDirect = false;
					}
				}
				// Supers that are not yet in the hierarchy, such as ones outside theElements, are
				// left out.
				if (isDirect && theHierarchy.contains(aSuper)) {
					aDirect.add(theHierarchy.get(aSuper));
				}
			}
			// The element is added with an empty child set and the nodes of its direct supers as
			// parents. Its subs come later in the order and name this node as their parent.
			theHierarchy.add(aElement, ImmutableSet.<HierarchyNode<T>> of(), aDirect);
			for (T aEquivalent : aEquivalents) {
				theHierarchy.addEquivalent(aElement, aEquivalent);
			}
		}
		return theHierarchy;
	}
}
