/*
 * Gathers facts about the variables of a query plan: a two-way map between integer ids and names,
 * which scan positions each variable fills, how many times each is registered, the projection,
 * which variables are shared or referenced by expressions, and anonymous and equality-as-identity
 * sets. Each create overload runs a private visitor over the plan tree that feeds a Builder, and
 * Builder.build() copies the builder's collections into a new PlanVarInfo. New ids are always one
 * above the largest id the builder has seen. After building, only updateVarNames changes an
 * instance, and copy() hands back the same object.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntHashSet;
import com.carrotsearch.hppc.IntIntHashMap;
import com.carrotsearch.hppc.IntIntMap;
import com.carrotsearch.hppc.IntSet;
import com.carrotsearch.hppc.cursors.IntCursor;
import com.carrotsearch.hppc.procedures.IntObjectProcedure;
import com.selrobex.common.base.Copyable;
import com.selrobex.common.hppc.CarrotUtil;
import com.selrobex.common.hppc.IntObjectBiMap;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.BiMap;
import shadow.com.google.common.google.common.collect.ImmutableBiMap;
import shadow.com.google.common.google.common.collect.Ordering;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A collection class for information relating to variables used by a plan.
 */
public final class PlanVarInfo implements Copyable<PlanVarInfo> {

	/**
	 * Returned by the name-to-id lookups when a name is not registered.
	 */
	public static final int NO_ID = -1;
	/**
	 * Matches what addVar(String) hands out first on an empty builder, since the largest id starts
	 * at 0.
	 */
	public static final int MIN_VAR_ID = 1;

	/**
	 * An empty var info
	 */
	public static final PlanVarInfo EMPTY = builder().build();

	/**
	 * Two-way map from variable id to name; getVarId reads it in reverse.
	 */
	private final IntObjectBiMap<String> mVarIndexLookup;
	private final IntSet mProjection;
	private final IntSet mSubjects;
	private final IntSet mPredicates;
	private final IntSet mObjects;
	private final IntSet mContexts;
	/**
	 * How many times each id went through the builder's increment, once per addVar call and once
	 * per fresh id.
	 */
	private final IntIntMap mVarCounts;
	/**
	 * Variables marked by markAsUsed, for example those shared by join sides, repeated in a scan,
	 * or read by an expression.
	 */
	private final IntSet mUsedVars;
	private final IntSet mAnonVars;
	private final IntSet mEqIdVars;
	/**
	 * Largest id known to the builder at build time.
	 */
	private final int mMaxVarName;

	private PlanVarInfo(IntSet theProjection,
	                    IntObjectBiMap<String> theVarIndexLookup,
	                    IntIntMap theVarCounts,
	                    IntSet theSubjects,
	                    IntSet thePredicates,
	                    IntSet theObjects,
	                    IntSet theContexts,
	                    IntSet theJoinedVars,
	                    IntSet theEqIdVars,
	                    IntSet theAnonVars,
	                    int theMaxVarName) {
		this.mProjection = theProjection;
		this.mVarIndexLookup = theVarIndexLookup;
		this.mVarCounts = theVarCounts;
		this.mSubjects = theSubjects;
		this.mPredicates = thePredicates;
		this.mObjects = theObjects;
		this.mContexts = theContexts;
		this.mUsedVars = theJoinedVars;
		this.mEqIdVars = theEqIdVars;
		this.mAnonVars = theAnonVars;
		mMaxVarName = theMaxVarName;
	}

	@Override
	public String toString() {
		// Only the projection, counts and role sets are printed; names and the other sets are left
		// out.
		return MoreObjects.toStringHelper(this)
		                  .add("Projection", mProjection)
		                  .add("Counts", mVarCounts)
		                  .add("Subjects", mSubjects)
		                  .add("Predicates", mPredicates)
		                  .add("Objects", mObjects)
		                  .add("Contexts", mContexts)
		             .toString();
	}

	/**
	 * Renames every variable for which the given function returns a non-null name
	 */
	public void updateVarNames(IntFunction<String> getNewName) {

		// The keys are copied to an array before the loop, so the puts below do not run while the
		// map's own key view is being iterated.
		int[] keys = mVarIndexLookup.keys().toArray();

		for (int var : keys) {
			String name = getNewName.apply(var);
			if (name != null) {
				mVarIndexLookup.put(var, name);
			}
		}
	}

	/**
	 * The used and anonymous sets and the largest id take no part in equality; hashCode uses the
	 * same eight fields, so the two agree.
	 */
	@Override
	public boolean equals(Object obj) {

		if (obj == null) {
			return false;
		}

		if (obj == this) {
			return true;
		}

		if (obj instanceof PlanVarInfo) {
			PlanVarInfo aInfo = (PlanVarInfo) obj;

			return mProjection.equals(aInfo.mProjection) &&
				   mVarIndexLookup.equals(aInfo.mVarIndexLookup) &&
				   mVarCounts.equals(aInfo.mVarCounts) &&
				   mSubjects.equals(aInfo.mSubjects) &&
				   mPredicates.equals(aInfo.mPredicates) &&
				   mObjects.equals(aInfo.mObjects) &&
				   mContexts.equals(aInfo.mContexts) &&
				   mEqIdVars.equals(aInfo.mEqIdVars)
			;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mProjection, mVarCounts, mSubjects, mPredicates, mObjects, mContexts, mVarIndexLookup, mEqIdVars);
	}

	public int getVarId(String theVar) {
		// The inverse view turns the name back into its id, giving NO_ID for an unknown name.
		return mVarIndexLookup.inverse().getOrDefault(theVar, NO_ID);
	}

	@Override
	public PlanVarInfo copy() {
		// the instance is shared rather than copied
		return this;
	}

	public int getMaxVarId() {
		return mMaxVarName;
	}

	public boolean isUsed(int theVar) {
		return mUsedVars.contains(theVar);
	}

	public boolean isAnonymous(int theVar){
		return mAnonVars.contains(theVar);
	}

	public IntSet getUsedVars() {
		return mUsedVars;
	}

	public boolean isSubject(int theVar) {
		return mSubjects.contains(theVar);
	}

	public boolean isPredicate(int theVar) {
		return mPredicates.contains(theVar);
	}

	public boolean isObject(int theVar) {
		return mObjects.contains(theVar);
	}

	public boolean isContext(int theVar) {
		return mContexts.contains(theVar);
	}

	public boolean isInProjection(int theName) {
		return mProjection.contains(theName);
	}

	public Projection getProjection() {
		return Projection.project(mProjection.toArray());
	}

	public int getVarCount(int theName) {
		// An id never registered gives 0 rather than failing.
		return mVarCounts.containsKey(theName) ? mVarCounts.get(theName) : 0;
	}

	public int getNumVariables() {
		return mVarIndexLookup.size();
	}

	public String getName(int theValue) {
		return mVarIndexLookup.get(theValue);
	}

	public boolean isResourceVar(int theVar) {
		// Object position is left out: only subject, predicate or context counts here.
		return mSubjects.contains(theVar) || mPredicates.contains(theVar) || mContexts.contains(theVar);
	}

	public boolean isVarWithEqualityAsIdentity(int theVar) {
		// A variable qualifies through the hint-driven set or through any of the resource
		// positions.
		return mEqIdVars.contains(theVar) || isResourceVar(theVar);
	}

	public static PlanVarInfo create(PlanNode theNode) {
		// Starts from no known names, so every variable the visitor meets gets an "_anon_" name.
		return create(ImmutableBiMap.of(), theNode);
	}

	/**
	 * Preloads the given names, then sets the largest id to the largest key, clamped at 0, so new
	 * ids from the visit do not collide with them.
	 */
	public static PlanVarInfo create(BiMap<Integer, String> theLookup, PlanNode theNode) {
		PlanVarInfoBuilderVisitor aVisitor = new PlanVarInfoBuilderVisitor();

		if (!theLookup.isEmpty()) {
			theLookup.entrySet()
			         .forEach((theEntry) -> aVisitor.mBuilder.mVarIndexLookup.put(theEntry.getKey(), theEntry.getValue()));

			// The inverse's values are the integer ids, so this is the largest preloaded id; for
			// ids 2 and 7 new ids start at 8.
			aVisitor.mBuilder.mMaxVarName = Math.max(0, theLookup.inverse()
			                                                 .values()
			                                                 .stream()
			                                                 .max(Ordering.natural())
			                                                 .get());
		}

		theNode.accept(aVisitor);

		return aVisitor.getVarInfo();
	}

	/**
	 * Create a new PlanVarInfo instance for theNode, but the new instance is a copy of theInfo w/ theNode's vars added.
	 */
	public static PlanVarInfo create(PlanVarInfo theInfo, PlanNode theNode) {

		// The builder carries theInfo's names, projection and role sets, but not its counts or
		// used vars, so those come only from this visit.
		Builder aBuilder = builder(theInfo);
		PlanVarInfoBuilderVisitor aVisitor = new PlanVarInfoBuilderVisitor(aBuilder);

		theNode.accept(aVisitor);

		return aVisitor.getVarInfo();
	}

	/**
	 * Create a new PlanVarInfo instance for theNode, adding theNode's vars to the given builder.
	 */
	public static PlanVarInfo create(Builder theBuilder, PlanNode theNode) {
		PlanVarInfoBuilderVisitor aVisitor = new PlanVarInfoBuilderVisitor(theBuilder);

		theNode.accept(aVisitor);

		return aVisitor.getVarInfo();
	}

	/**
	 * Projected vars go in before the visit, so build() keeps this projection instead of
	 * projecting every variable.
	 */
	public static PlanVarInfo create(PlanNode theNode, int... theProjectedVars) {
		Builder aBuilder = builder();
		PlanVarInfoBuilderVisitor aVisitor = new PlanVarInfoBuilderVisitor(aBuilder);

		for (int v : theProjectedVars) {
			aBuilder.addToProjection(v);
		}

		theNode.accept(aVisitor);

		return aVisitor.getVarInfo();
	}

	public static Builder builder() {
		return new Builder();
	}

	public static Builder builder(PlanVarInfo theInfo) {
		Builder aBuilder = PlanVarInfo.builder();

		CarrotUtil.putAll(aBuilder.mVarIndexLookup, theInfo.mVarIndexLookup);

		CarrotUtil.addAll(aBuilder.mProj, theInfo.mProjection);
		CarrotUtil.addAll(aBuilder.mAnonVars, theInfo.mAnonVars);
		CarrotUtil.addAll(aBuilder.mEqIdVars, theInfo.mEqIdVars);
		CarrotUtil.addAll(aBuilder.mSubjects, theInfo.mSubjects);
		CarrotUtil.addAll(aBuilder.mPredicates, theInfo.mPredicates);
		CarrotUtil.addAll(aBuilder.mObjects, theInfo.mObjects);
		CarrotUtil.addAll(aBuilder.mContexts, theInfo.mContexts);

		// Ids are read from the inverse's values, and the result is clamped so it never drops
		// below 0.
		aBuilder.mMaxVarName = Math.max(0, CarrotUtil.max(theInfo.mVarIndexLookup.inverse().values()));

		return aBuilder;
	}

	public static Builder builder(IntObjectBiMap<String> theLookup) {
		Builder aBuilder = PlanVarInfo.builder();

		// A null or empty lookup leaves the builder empty with its largest id at 0.
		if (theLookup != null && !theLookup.isEmpty()) {
			CarrotUtil.putAll(aBuilder.mVarIndexLookup, theLookup);

			aBuilder.mMaxVarName = Math.max(0, CarrotUtil.max(theLookup.inverse().values()));
		}

		return aBuilder;
	}

	/**
	 * Returns a new builder that can build an equal PlanVarInfo
	 */
	public Builder toBuilder() {
		// Unlike builder(PlanVarInfo), this also carries counts and the used set, which is what
		// makes the rebuilt instance equal; the largest id is recomputed from the lookup's ids
		// rather than taken from mMaxVarName.
		Builder builder = builder(mVarIndexLookup);
		builder.mVarCount.putAll(mVarCounts);

		copyVars(mProjection, builder.mProj);
		copyVars(mSubjects, builder.mSubjects);
		copyVars(mPredicates, builder.mPredicates);
		copyVars(mObjects, builder.mObjects);
		copyVars(mContexts, builder.mContexts);
		copyVars(mUsedVars, builder.mUsedVars);
		copyVars(mEqIdVars, builder.mEqIdVars);
		copyVars(mAnonVars, builder.mAnonVars);

		return builder;
	}

	private void copyVars(IntSet from, IntSet to) {
		// Adds each element of from to to; to keeps whatever it already held.
		from.forEach((Consumer<IntCursor>) cur -> to.add(cur.value));
	}


	public static class Builder {

		/**
		 * The bi-map from the int var name to the anonymous/user derived variable name.
		 */
		private final IntObjectBiMap<String> mVarIndexLookup = new IntObjectBiMap<>();
		/**
		 * Count of registrations per id; increment creates an entry at 1 or adds 1.
		 */
		private final IntIntMap mVarCount = new IntIntHashMap();
		private final IntSet mSubjects = new IntHashSet();
		private final IntSet mPredicates = new IntHashSet();
		private final IntSet mObjects = new IntHashSet();
		private final IntSet mContexts = new IntHashSet();
		/**
		 * The variables in this plan that are not user generated.
		 */
		private final IntSet mAnonVars = new IntHashSet();

		private final IntSet mProj = new IntHashSet();
		private final IntSet mUsedVars = new IntHashSet();
		private final IntSet mEqIdVars = new IntHashSet();

		/**
		 * Largest id seen; every fresh id is this plus one, and increment raises it whenever a
		 * larger id is registered.
		 */
		private int mMaxVarName = 0;

		public PlanVarInfo build() {
			// With no projection set, every named variable is projected and also marked used; a
			// builder with ids 1 and 2 and no projection builds with both in the projection and
			// the used set.
			if (mProj.isEmpty()) {
				mVarIndexLookup.forEach(new IntObjectProcedure<String>() {
					@Override
					public void apply(int key, String value) {
						mProj.add(key);
						mUsedVars.add(key);
					}
				});
			}

			// Every collection is copied, so later changes to the builder do not reach the built
			// instance.
			return new PlanVarInfo(new IntHashSet(mProj),
			                       new IntObjectBiMap<>(mVarIndexLookup),
			                       new IntIntHashMap(mVarCount),
			                       new IntHashSet(mSubjects),
			                       new IntHashSet(mPredicates),
			                       new IntHashSet(mObjects),
			                       new IntHashSet(mContexts),
			                       new IntHashSet(mUsedVars),
			                       new IntHashSet(mEqIdVars),
			                       new IntHashSet(mAnonVars),
			                       mMaxVarName);
		}

		/**
		 * Same test as PlanVarInfo.isVarWithEqualityAsIdentity, but against the sets still being
		 * filled.
		 */
		public boolean isVarWithEqualityAsIdentity(int theVar) {
			return mSubjects.contains(theVar) || mPredicates.contains(theVar) || mContexts.contains(theVar) || mEqIdVars.contains(theVar);
		}

		public boolean isAnonymous(int theVar) {
			return mAnonVars.contains(theVar);
		}

		public Builder markAsUsed(int theVar) {
			mUsedVars.add(theVar);

			return this;
		}

		public Builder markAsUsed(Iterable<Integer> theVars) {
			for (int aVar : theVars) {
				mUsedVars.add(aVar);
			}

			return this;
		}

		public Builder markAsUsed(IntSet theVars) {
			CarrotUtil.addAll(mUsedVars, theVars);

			return this;
		}

		/**
		 * A projected id not yet in the lookup is registered with count 1 and an "_anon_" name; an
		 * id already known keeps its count unchanged.
		 */
		public Builder addToProjection(int theProjectedVar) {
			mProj.add(theProjectedVar);

			if (!doesVarExist(theProjectedVar)) {
				addVar(theProjectedVar);
			}

			return this;
		}

		/**
		 * Each call raises the count, so an id seen in three places gets 3; only the first call
		 * sets its name. The id is not put into the anonymous set here.
		 */
		public Builder addVar(int theName) {
			increment(theName);
			// if not already added, pick a new name
			if (getName(theName) == null) {
				mVarIndexLookup.put(theName, "_anon_" + theName);
			}

			return this;
		}

		public Builder markAsAnonymous(int theName){
			mAnonVars.add(theName);
			return this;
		}

		/**
		 * The new id is one above the largest id seen so far. An empty lookup gives MIN_VAR_ID, and
		 * a largest id of 3 gives 4. The count starts at 1.
		 */
		public int addVar(String theName) {
			// No check is made that theName is new; getOrAddIfMissing and newVar look the name up
			// first.
			int aVar = mMaxVarName + 1;

			increment(aVar);

			mVarIndexLookup.put(aVar, theName);

			return aVar;
		}

		private void increment(int theName) {
			if (mVarCount.containsKey(theName)) {
				mVarCount.addTo(theName, 1);
			}
			else {
				mVarCount.put(theName, 1);
			}

			// Keeps the next fresh id above any id registered so far, including ids chosen by
			// callers through addVar(int).
			mMaxVarName = Math.max(mMaxVarName, theName);
		}

		public Builder addSubject(int theName) {
			mSubjects.add(theName);

			return this;
		}

		public Builder addPredicate(int theName) {
			mPredicates.add(theName);

			return this;
		}

		public Builder addObject(int theName) {
			mObjects.add(theName);

			return this;
		}

		public Builder addContext(int theName) {
			mContexts.add(theName);

			return this;
		}

		public Builder addToEqualityAsIdentityVars(int theName) {
			mEqIdVars.add(theName);

			return this;
		}

		public int getVarId(String theVar) {
			return mVarIndexLookup.inverse().getOrDefault(theVar, NO_ID);
		}

		public int getCount(int theName) {
			return mVarCount.getOrDefault(theName, 0);
		}

		/**
		 * Creates and adds a new variable
		 */
		public Variable getNewVariable() {
			// Same id scheme as addVar(String); with largest id 5 this yields id 6 named "_anon_6"
			// with count 1.
			int index = mMaxVarName + 1;
			String name = "_anon_" + index;

			mVarIndexLookup.put(index, name);

			increment(index);

			return Expressions.variable(index);
		}

		public int getOrAddIfMissing(String varName) {
			int index = getVarId(varName);

			// NO_ID means the name is unknown, so a fresh id is made for it.
			if (index == -1) {
				index = addVar(varName);
			}

			return index;
		}

		boolean doesVarExist(String theName) {
			return mVarIndexLookup.inverse().containsKey(theName);
		}

		boolean doesVarExist(int theName) {
			return mVarIndexLookup.containsKey(theName);
		}

		public String getName(int theValue) {
			return mVarIndexLookup.get(theValue);
		}

		public Collection<Integer> getAllVars() {
			// The keys are boxed into a new list, so changes to the list do not reach the lookup.
			int[] array = mVarIndexLookup.keys().toArray();

			List<Integer> list = new ArrayList<>(array.length);

			for (int i : array) {
				list.add(i);
			}

			return list;
		}

		/**
		 * Returns a valid variable name for the given variable name.
		 *
		 * @param name the given variable name
		 * @return a valid variable name.
		 */
		public static String toValidVarName(String name) {
			// Every run of non-word characters becomes one underscore, then one trailing
			// underscore is dropped: "my-var!" gives "my_var_" and then "my_var".
			return name.replaceAll("\\W+", "_")
			           .replaceAll("_$", ""); // avoid trailing underscores in suffix
		}

		/**
		 * Creates a new, unique variable based on the given "baseVarName".
		 *
		 * @param baseVarName the base name of the variable; runs of non-word characters are replaced by underscores
		 * @return the unique id for the variable
		 */
		public int newVar(String baseVarName) {
			baseVarName = toValidVarName(baseVarName);

			String varName = baseVarName;

			int i = 0;
			// Suffixes are tried from 0 up until a free name is found: if "x" and "x_0" exist, the
			// new variable is "x_1".
			while (getVarId(varName) != NO_ID) {
				// variable name already exists
				varName = baseVarName + "_" + i;
				i++;
			}

			return addVar(varName);
		}
	}

	/**
	 * Visitor instance for creating the set of var args for a given node
	 * 
	 */
	private static final class PlanVarInfoBuilderVisitor extends BasePlanNodeVisitor {

		/**
		 * Shared with the caller when passed in, so the visit adds to that builder.
		 */
		final Builder mBuilder;

		PlanVarInfoBuilderVisitor() {
			this(PlanVarInfo.builder());
		}

		PlanVarInfoBuilderVisitor(Builder theBuilder) {
			this.mBuilder = theBuilder;
		}

		PlanVarInfo getVarInfo() {
			return mBuilder.build();
		}

		/**
		 * Constants are skipped; a variable term is registered by its id and counts once per call.
		 */
		private boolean addIfVar(QueryTerm theVar) {

			if (theVar.isVariable()) {
				mBuilder.addVar(theVar.getName());

				return true;
			}

			return false;
		}

		@Override
		public void visit(ScanNode theNode) {
			QueryTerm aSubj = theNode.getSubject();

			// The other positions are compared by id, so a pattern like ?s :p ?s marks ?s as used,
			// because the repeat acts as a join within one scan.
			if (addIfVar(aSubj)) {
				mBuilder.addSubject(aSubj.getName());

				// Only need to check for the other matches if there is a subj var
				// Check to see if there are duplicates
				if (theNode.getObject().getName() == aSubj.getName() ||
					theNode.getPredicate().getName() == aSubj.getName() ||
					((theNode.getContext() != null) && theNode.getContext().getName() == aSubj.getName())) {
					mBuilder.markAsUsed(aSubj.getName());
				}
			}

			QueryTerm aPred = theNode.getPredicate();
			// The subject was checked above, so only the later positions need comparing.
			if (addIfVar(aPred)) {
				mBuilder.addPredicate(aPred.getName());
				
				// Check to see if there are duplicates
				if (theNode.getObject().getName() == aPred.getName() ||
					((theNode.getContext() != null) && theNode.getContext().getName() == aPred.getName())) {
					mBuilder.markAsUsed(aPred.getName());
				}
			}

			QueryTerm aObj = theNode.getObject();
			if (addIfVar(aObj)) {
				mBuilder.addObject(aObj.getName());

				// Context is the last position, so an object var only needs comparing with it.
				if (theNode.getContext() != null && theNode.getContext().getName() == aObj.getName()) {
					mBuilder.markAsUsed(aObj.getName());
				}
			}

			QueryTerm aContext = theNode.getContext();

			// The context may be absent; when it is, only three positions are registered.
			if (aContext != null && addIfVar(aContext)) {
				mBuilder.addContext(aContext.getName());
			}
		}

		@Override
		public void visitJoin(JoinPlanNode theNode) {
			// Children are visited first so their variables are registered before the constraint
			// and the shared-variable marking.
			super.visitJoin(theNode);

			if (theNode.getConstraint() != null) {
				// The constraint's variables are registered and marked used; an exists in it may
				// mark used any variable of the join.
				processExpression(theNode.getConstraint(), theNode.getAllVars());
			}
			
			// Variables on both sides are what the join matches on, so they are marked used.
			mBuilder.markAsUsed(sharedVariables(theNode.getLeft(), theNode.getRight()));
		}

		@Override
		public void visit(MinusPlanNode theNode) {
			super.visit(theNode);

			// Variables common to both sides are what links the minus to its left input.
			mBuilder.markAsUsed(sharedVariables(theNode.getLeft(), theNode.getRight()));
		}

		/**
		 * Returns all shared variables between the given left and right nodes.
		 *
		 * @param theFirst  the left node
		 * @param theSecond the right node
		 */
		private Iterable<Integer> sharedVariables(PlanNode theFirst, PlanNode theSecond) {
			// The intersection is a view over both sets, read once by markAsUsed.
			return Sets.intersection(theFirst.getAllVars(), theSecond.getAllVars());
		}

		@Override
		public void visit(ScopeNode theNode) {
			super.visit(theNode);

			// Scans are visited explicitly here on top of the base visit.
			theNode.getScans().forEach(theScan -> theScan.accept(this));

			// look for variables that occur in more than one
			// child and mark them as used
			IntSet aVarOccurrences = new IntHashSet();
			for (PlanNode aChild : theNode.getAllNodes()) {
				aChild.getAllVars().forEach(theVar -> {
					// The set's add answers false for an id already seen, so the second and later
					// child holding a variable marks it used.
					if (!aVarOccurrences.add(theVar)) {
						mBuilder.markAsUsed(theVar);
					}
				});
			}
		}

		@Override
		public void visit(NaryJoinPlanNode theNode) {
			super.visit(theNode);

			// Sized to the node's variable count to limit resizing while children are scanned.
			IntSet aOccuringVars = new IntHashSet(theNode.getAllVars().size());

			for (PlanNode aChild : theNode.getChildNodes()) {
				for (Integer aVar : aChild.getAllVars()) {
					if (!aOccuringVars.add(aVar)) {
						mBuilder.markAsUsed(aVar);
					}
				}
			}
		}

		@Override
		public void visit(BindPlanNode theNode) {
			super.visit(theNode);

			for (Map.Entry<Integer, Expression> aExpr : theNode.getBindings().entrySet()) {
				// The bound variable is registered; each variable its expression reads is
				// registered and marked used.
				mBuilder.addVar(aExpr.getKey());
				processExpression(aExpr.getValue(), theNode.getArg().getAllVars());
			}
		}

		@Override
		public void visit(ValuesPlanNode theNode) {
			super.visit(theNode);

			for (Integer var : theNode.getVars()) {
				mBuilder.addVar(var);
			}
		}

		@Override
		public void visit(UnnestPlanNode theNode) {
			super.visit(theNode);
			// The source has no outer argument set, so an exists inside it marks no outer variable
			// through the arg-var check.
			mBuilder.addVar(theNode.getTargetVar());
			processExpression(theNode.getSource());
		}

		@Override
		public void visit(FilterPlanNode theFilter) {
			super.visit(theFilter);

			// Filter variables are marked used; an exists inside can mark used the filter input's
			// variables it mentions.
			processExpression(theFilter.getConstraint(), theFilter.getArg()
			                                                      .getAllVars());
		}

		@Override
		public void visit(GroupPlanNode theNode) {
			super.visit(theNode);

			theNode.getAggregates()
			       .entrySet()
			       .forEach(theEntry -> {
				       theEntry.getValue()
				               .getArgs()
				               .forEach(expr -> processExpression(expr, theNode.getArg().getAllVars()));

				       // The aggregate result and each grouping variable are both registered and
				       // marked used, since later operators read them.
				       mBuilder.addVar(theEntry.getKey());

				       mBuilder.markAsUsed(theEntry.getKey());
			       });

			for (int aVar : theNode.getGroupVars()) {
				mBuilder.addVar(aVar);
				mBuilder.markAsUsed(aVar);
			}
		}

		/**
		 * Visits the path and the patterns of any pattern terminals at its start and end.
		 */
		@Override
		public void visit(PathPlanNode theNode) {
			// The base visit is not called; the path and any pattern terminals are visited
			// directly.
			theNode.getPath().accept(this);

			if (theNode.getPathStart() instanceof PatternPathTerminal) {
				((PatternPathTerminal) theNode.getPathStart()).getPattern().accept(this);
			}

			if (theNode.getPathEnd() instanceof PatternPathTerminal) {
				((PatternPathTerminal) theNode.getPathEnd()).getPattern().accept(this);
			}
		}

		@Override
		public void visit(PropertyPathPlanNode theNode) {
			theNode.getPath().accept(this);

			// Endpoints are registered but not marked used here.
			if (theNode.getPathStart().isVariable()) {
				int aStart = theNode.getPathStart().getName();
				mBuilder.addVar(aStart);
			}

			if (theNode.getPathEnd().isVariable()) {
				int aEnd = theNode.getPathEnd().getName();
				mBuilder.addVar(aEnd);

			}

			// Start nodes are optional and are visited only when present.
			if (theNode.getEvaluationInfo().getPathStartNodes() != null) {
				theNode.getEvaluationInfo().getPathStartNodes().accept(this);
			}
		}

		private void processExpression(Expression theProvider) {
			// An empty set means no exists inside can mark an outer variable used through the
			// arg-var check.
			processExpression(theProvider, Collections.EMPTY_SET);
		}

		private void processExpression(Expression theProvider, Set<Integer> theArgVars) {
			theProvider.accept(new BaseExpressionVisitor() {
				@Override
				public void visit(Variable theProvider) {
					// Every variable read by the expression is registered and marked used.
					mBuilder.addVar(theProvider.getName());
					mBuilder.markAsUsed(theProvider.getName());
				}

				@Override
				public void visit(Exists theExpr) {
					// The nested plan is visited with this same visitor, so its variables land in
					// the shared builder.
					theExpr.getNode().accept(PlanVarInfoBuilderVisitor.this);

					// and look for variables that use variables in our outer plan node
					// (that's what makes the difference between a reference to an outer tuple and a new local variable)
					CollectVariables.any(theExpr.getNode(), var -> {
						// The predicate always answers false, so it serves only to mark each outer
						// argument variable the nested plan mentions.
						if (theArgVars.contains(var)) {
							mBuilder.markAsUsed(var);
						}

						return false;
					});
				}
			});
		}

		@Override
		public void visit(ReasoningPlanNode theNode) {
			theNode.getArg().accept(this);
			
			for (Integer aVar : theNode.getAllVars()) {
				mBuilder.addVar(aVar);
				mBuilder.markAsUsed(aVar);
			}
		}

		@Override
		public void visit(ProjectionPlanNode theNode) {
			super.visit(theNode);

			for (ProjectionExpression aExpr : theNode.getProjection()) {
				for (int aVar : aExpr.getProjectedVariables()) {
					// Both the output variables and the ones they are computed from are projected
					// and marked used.
					mBuilder.addToProjection(aVar);
					mBuilder.markAsUsed(aVar);
				}
				for (int aVar : aExpr.getSourceVars()) {
					mBuilder.addToProjection(aVar);
					mBuilder.markAsUsed(aVar);
				}
			}
		}

		@Override
		public void visit(DescribePlanNode theNode) {
			super.visit(theNode);

			// Describes are just a specific projection of subject, predicate, object and context
			mBuilder.addToProjection(mBuilder.getVarId("subject"));
			mBuilder.addToProjection(mBuilder.getVarId("predicate"));
			mBuilder.addToProjection(mBuilder.getVarId("object"));
			mBuilder.addToProjection(mBuilder.getVarId("context"));
		}

		@Override
		public void visit(ModifyPlanNode theNode) {
			super.visit(theNode);

			if (theNode.getDelete() != null) {
				// Insert and delete template variables are marked used before their templates are
				// visited.
				theNode.getDelete().getAllVars().forEach(mBuilder::markAsUsed);

				theNode.getDelete().accept(this);
			}

			if (theNode.getInsert() != null) {
				theNode.getInsert().getAllVars().forEach(mBuilder::markAsUsed);

				theNode.getInsert().accept(this);
			}

			// The where clause is visited last; unlike insert and delete it is not null-checked.
			theNode.getWhere().accept(this);
		}

		@Override
		public void visit(OrderPlanNode theOrder) {
			super.visit(theOrder);

			for (OrderBy aOrderBy : theOrder.getOrder()) {
				// Each ordering expression is checked against the order input's variables.
				processExpression(aOrderBy.getExpression(), theOrder.getArg().getAllVars());
			}
		}

		@Override
		public void visit(ServicePlanNode theNode) {
			// special case optimization, remote services only need to know about
			// variables appearing both inside and outside
			if (theNode.getQuery() instanceof PlanNodeBodyServiceQuery) {
				// A plan-body query is visited like any other plan, so all its variables are
				// registered.
				PlanNodeBodyServiceQuery q = (PlanNodeBodyServiceQuery) theNode.getQuery();
				q.body().accept(this);
			} else {
				// variables that appear in both the service node and the service query are marked as used
				Sets.intersection(
				theNode.getAllVars(),
				theNode.getQuery().getAllVars()).forEach(mBuilder::markAsUsed);
			}
		}

		@Override
		public void visit(HintNode theNode) {
			super.visit(theNode);
			// The hint values are variable names; an empty default array means a node without the
			// hint adds nothing, and each name is turned into an id through the builder's lookup.
			for (String v : Hints.getHintValue(theNode, CoreHints.EQUALITY_IDENTITY, new String[] {})) {
				mBuilder.addToEqualityAsIdentityVars(mBuilder.getVarId(v));
			}
		}
	}
}
