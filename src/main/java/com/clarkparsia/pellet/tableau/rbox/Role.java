/*
 * Stores one property's reasoning state as a bit mask plus maps that pair each fact with the
 * axioms that explain it. The mask holds the kind bits set at construction and the characteristic
 * bits added by addCharacteristic; reset clears everything but the kind. Adding a super role also
 * records this role among that super's subs, so both sides stay in step. Equality and hashing use
 * only the property name, so separate Role objects for the same property match in maps.
 */
package com.clarkparsia.pellet.tableau.rbox;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.builtins.DataProperties;
import com.clarkparsia.pellet.api.term.builtins.ObjectProperties;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.InverseObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.Type;

import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * What the RBox knows about a property (or the inverse of one): its kind, its characteristics with the axioms that
 * state them, its told super and sub roles, equivalent and disjoint roles, domains and ranges.
 */
public class Role {

	/**
	 * Kinds and characteristics are distinct powers of two, so they combine in one int. For
	 * example, a functional object role has OBJECT | FUNCTIONAL = 9.
	 */
	public static final int OBJECT = 1;

	public static final int DATA = 2;

	public static final int ANNOTATION = 4;

	/**
	 * Characteristic bits start at 8, above the three kind bits that reset keeps.
	 */
	public static final int FUNCTIONAL = 8;

	public static final int INV_FUNCTIONAL = 16;

	public static final int TRANSITIVE = 32;

	public static final int SYM = 64;

	public static final int ASYM = 128;

	public static final int REFLEXIVE = 256;

	public static final int IRREFLEXIVE = 512;

	private final Property mName;

	/**
	 * Kind bits plus characteristic bits. It is not final, because addCharacteristic and reset
	 * change it.
	 */
	private int mType;

	/**
	 * Keyed by the exact value passed to addCharacteristic, so an explanation is found only when
	 * asked for with that same value.
	 */
	private final Map<Integer, Set<Axiom>> mExplanations = Maps.newHashMap();

	/**
	 * DefaultRBox sets this for object roles; it stays null for data and annotation roles.
	 */
	private Role mInverse;

	/**
	 * Maps each super role to the axioms that make it one; getSuperRoles exposes its key set.
	 */
	private final Map<Role, Set<Axiom>> mSupers = Maps.newLinkedHashMap();

	/**
	 * Filled only from the sub side, by addSuperRole.
	 */
	private final Set<Role> mSubs = Sets.newLinkedHashSet();

	private final Set<Role> mDisjoints = Sets.newLinkedHashSet();

	private final Map<ClassExpression, Set<Axiom>> mDomains = Maps.newLinkedHashMap();

	private final Map<Type, Set<Axiom>> mRanges = Maps.newLinkedHashMap();

	/**
	 * Starts true. DefaultRBox.prepare clears it for roles at or above a transitive role or a
	 * chain.
	 */
	private boolean mSimple = true;

	public Role(final Property theName, final int theType) {
		mName = theName;
		mType = theType;
	}

	/**
	 * Forgets what the axioms said about the role, keeping only its kind, before the RBox is prepared again.
	 */
	public void reset() {
		// Keeps only the three kind bits, so OBJECT | TRANSITIVE = 33 becomes 1.
		mType &= OBJECT | DATA | ANNOTATION;
		mExplanations.clear();
		mSupers.clear();
		mSubs.clear();
		mDisjoints.clear();
		mDomains.clear();
		mRanges.clear();
		mSimple = true;
	}

	public Property getName() {
		return mName;
	}

	public boolean isObjectRole() {
		return (mType & OBJECT) != 0;
	}

	public boolean isDatatypeRole() {
		return (mType & DATA) != 0;
	}

	public boolean isAnnotationRole() {
		return (mType & ANNOTATION) != 0;
	}

	/**
	 * Whether the role is the inverse of a named property rather than a named property.
	 */
	public boolean isAnon() {
		return mName instanceof InverseObjectProperty;
	}

	public boolean isTop() {
		// The inverse of the top object property also counts as top.
		return ObjectProperties.TOP.equals(mName) || DataProperties.TOP.equals(mName)
		       || (isAnon() && ObjectProperties.TOP.equals(((InverseObjectProperty) mName).getProperty()));
	}

	public boolean isBottom() {
		return ObjectProperties.BOTTOM.equals(mName) || DataProperties.BOTTOM.equals(mName)
		       || (isAnon() && ObjectProperties.BOTTOM.equals(((InverseObjectProperty) mName).getProperty()));
	}

	public boolean isBuiltin() {
		return isTop() || isBottom();
	}

	/**
	 * Whether the role has the characteristics of the bit mask, e.g. OBJECT | FUNCTIONAL.
	 */
	public boolean hasCharacteristic(final int theCharacteristic) {
		// Every bit of the mask must be set. With mType 9 (OBJECT | FUNCTIONAL), a mask of 33
		// gives 9 & 33 = 1, which is not 33, so the result is false. A mask of 0 is always true.
		return (mType & theCharacteristic) == theCharacteristic;
	}

	/**
	 * Records a characteristic (or kind) stated by the axioms.
	 */
	public void addCharacteristic(final int theCharacteristic, final Set<Axiom> theExplanation) {
		mType |= theCharacteristic;
		// Explanations from several axioms for the same characteristic collect in one set.
		mExplanations.computeIfAbsent(theCharacteristic, c -> Sets.newLinkedHashSet()).addAll(theExplanation);
	}

	private Set<Axiom> explain(final int theCharacteristic) {
		final Set<Axiom> aExplanation = mExplanations.get(theCharacteristic);
		// Returns the stored set when there is one, otherwise an empty immutable set.
		return aExplanation == null ? ImmutableSet.<Axiom> of() : aExplanation;
	}

	public boolean isFunctional() {
		return hasCharacteristic(FUNCTIONAL);
	}

	public boolean isInverseFunctional() {
		return hasCharacteristic(INV_FUNCTIONAL);
	}

	public boolean isTransitive() {
		return hasCharacteristic(TRANSITIVE);
	}

	public boolean isSymmetric() {
		return hasCharacteristic(SYM);
	}

	public boolean isAsymmetric() {
		return hasCharacteristic(ASYM);
	}

	public boolean isReflexive() {
		return hasCharacteristic(REFLEXIVE);
	}

	public boolean isIrreflexive() {
		return hasCharacteristic(IRREFLEXIVE);
	}

	public Set<Axiom> getExplainFunctional() {
		return explain(FUNCTIONAL);
	}

	public Set<Axiom> getExplainInverseFunctional() {
		return explain(INV_FUNCTIONAL);
	}

	public Set<Axiom> getExplainTransitive() {
		return explain(TRANSITIVE);
	}

	public Set<Axiom> getExplainSymmetric() {
		return explain(SYM);
	}

	public Set<Axiom> getExplainAsymmetric() {
		return explain(ASYM);
	}

	public Set<Axiom> getExplainReflexive() {
		return explain(REFLEXIVE);
	}

	public Set<Axiom> getExplainIrreflexive() {
		return explain(IRREFLEXIVE);
	}

	/**
	 * A role is simple when no transitive role or property chain is below it, so it may be used in number
	 * restrictions and disjointness.
	 */
	public boolean isSimple() {
		return mSimple;
	}

	/**
	 * Changes only this role; marking supers and inverses is left to the caller.
	 */
	public void setSimple(final boolean isSimple) {
		mSimple = isSimple;
	}

	public Role getInverse() {
		return mInverse;
	}

	public void setInverse(final Role theInverse) {
		mInverse = theInverse;
	}

	/**
	 * Whether the inverse of the role is a named property.
	 */
	public boolean hasNamedInverse() {
		// False for data and annotation roles, whose inverse is null.
		return mInverse != null && !mInverse.isAnon();
	}

	/**
	 * The told super roles, directly or not, and the role itself.
	 */
	public Set<Role> getSuperRoles() {
		// A live view of the map's keys, so later addSuperRole calls show through.
		return mSupers.keySet();
	}

	public Set<Role> getSubRoles() {
		// A live set that grows as sub roles name this role as a super.
		return mSubs;
	}

	/**
	 * Records a super role with the axioms that make it one.
	 */
	public void addSuperRole(final Role theSuper, final Set<Axiom> theExplanation) {
		// Adding the same super again merges the explanations instead of replacing them.
		mSupers.computeIfAbsent(theSuper, r -> Sets.newLinkedHashSet()).addAll(theExplanation);
		theSuper.mSubs.add(this);
	}

	public boolean isSubRoleOf(final Role theRole) {
		// Top is above every role and bottom below every role. Otherwise only the recorded supers
		// count, so a role is its own sub only when it was recorded among its supers.
		return theRole.isTop() || isBottom() || mSupers.containsKey(theRole);
	}

	/**
	 * The axioms that make the property a super role of this one, or an empty set.
	 */
	public Set<Axiom> getExplainSuper(final Property theSuper) {
		// Matches by property name with a linear scan and returns the stored set itself.
		for (Map.Entry<Role, Set<Axiom>> aEntry : mSupers.entrySet()) {
			if (aEntry.getKey().getName().equals(theSuper)) {
				return aEntry.getValue();
			}
		}
		return ImmutableSet.<Axiom> of();
	}

	public boolean isEquivalent(final Role theRole) {
		// Equality by name is checked first, so a role is equivalent to itself even when it is not
		// its own super.
		return equals(theRole) || (isSubRoleOf(theRole) && theRole.isSubRoleOf(this));
	}

	/**
	 * The roles equivalent to this one, itself included.
	 */
	public Set<Role> getEquivalentProperties() {
		final Set<Role> aResult = Sets.newLinkedHashSet();
		aResult.add(this);
		// A super that also has this role as a super is equivalent to it. After an equivalence
		// axiom on p and q, each role lists the other.
		for (Role aSuper : mSupers.keySet()) {
			if (aSuper.isSubRoleOf(this)) {
				aResult.add(aSuper);
			}
		}
		return aResult;
	}

	public Set<Role> getDisjointRoles() {
		return mDisjoints;
	}

	public void addDisjointRole(final Role theRole) {
		// Records one direction only; DefaultRBox adds both directions by looping over every
		// ordered pair.
		mDisjoints.add(theRole);
	}

	public Set<ClassExpression> getDomains() {
		return mDomains.keySet();
	}

	public Set<Type> getRanges() {
		return mRanges.keySet();
	}

	public void addDomain(final ClassExpression theDomain, final Set<Axiom> theExplanation) {
		// A repeated domain merges its explanations into the existing set.
		mDomains.computeIfAbsent(theDomain, d -> Sets.newLinkedHashSet()).addAll(theExplanation);
	}

	public void addRange(final Type theRange, final Set<Axiom> theExplanation) {
		mRanges.computeIfAbsent(theRange, r -> Sets.newLinkedHashSet()).addAll(theExplanation);
	}

	/**
	 * The axioms that make the class a domain of the role, or null when it is not a known domain.
	 */
	public Set<Axiom> getExplainDomain(final ClassExpression theDomain) {
		return mDomains.get(theDomain);
	}

	/**
	 * Like getExplainDomain, returns null when the type is not a known range.
	 */
	public Set<Axiom> getExplainRange(final Type theRange) {
		return mRanges.get(theRange);
	}

	@Override
	public boolean equals(final Object theObject) {
		// Roles are equal when their property names are, whatever their kind or state; hashCode
		// follows the same rule.
		return theObject instanceof Role && ((Role) theObject).mName.equals(mName);
	}

	@Override
	public int hashCode() {
		return mName.hashCode();
	}

	@Override
	public String toString() {
		return mName.toString();
	}
}
