/*
 * Groups translated relational queries over unwound MongoDB collections into one join, merging a
 * query into an existing member when both read the same collection rows. tryAdd is the only way to
 * grow a join: it first checks every member for conflicting shared variables (canJoin), then
 * either coalesces the new query into a member via doCoalesce or adds it as a separate member.
 * Each call returns a new MongoDbJoin rather than changing this one. toPlanNode turns the members
 * into a plan, and isEmpty and compareTo build on that plan and on the member set.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.RelQueryVarInfo;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.TranslationResult;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Ordering;
import shadow.com.google.common.google.common.collect.Sets;

@Deprecated
public class MongoDbJoin extends TranslationResult {
	private final RelBuilderContext mRelBldCtx;
	private final Function<RelQuery, PlanNode> toPlanNode;
	private ImmutableSet<RelQuery> joinedQueries;

	public MongoDbJoin(RelBuilderContext theRelBldCtx, Function<RelQuery, PlanNode> theToPlanNode,
                       Set<RelQuery> theJoinedQueries) {
		mRelBldCtx = theRelBldCtx;
		toPlanNode = theToPlanNode;
		// The set is copied, so later changes to the caller's set do not reach this join, and its
		// iteration order is the order compareTo relies on.
		joinedQueries = ImmutableSet.copyOf(theJoinedQueries);
	}

	/**
	 * Returns empty if any member conflicts with newQuery on a shared variable. Once every member
	 * has passed canJoin, it coalesces into the first member that passes canCoalesce.
	 */
	public Optional<MongoDbJoin> tryAdd(RelQuery newQuery) {
		// A single failing member rejects newQuery entirely. If the join has no members yet, the
		// loop passes and the query is added on its own.
		for (RelQuery q : joinedQueries) {
			if (!canJoin(q, newQuery)) {
				return Optional.empty();
			}
		}

		for (RelQuery q : joinedQueries) {
			if (canCoalesce(q, newQuery)) {
				return Optional.of(doCoalesce(q, newQuery));
			}
		}

		// No member could absorb newQuery, so it becomes a separate member. Sets.union ignores a
		// query that is already present.
		return Optional.of(new MongoDbJoin(mRelBldCtx, toPlanNode, Sets.union(joinedQueries, Sets.newHashSet(newQuery))));
	}

	private boolean canJoin(RelQuery left, RelQuery right) {
		// With no shared variables the stream is empty and allMatch returns true, so unrelated
		// queries can always be joined.
		Set<Integer> sharedVars = Sets.intersection(left.getVarBindings().keySet(), right.getVarBindings().keySet());
		return sharedVars.stream()
				.map(v -> Pair.create(left.getVarBindings().get(v), right.getVarBindings().get(v)))
				.allMatch(p -> p.first.compareTo(Optional.of(mRelBldCtx), p.second, new FieldConstraints.Builder()));
	}

	private boolean canCoalesce(RelQuery left, RelQuery right) {
		UnwoundRel leftRel = (UnwoundRel)left.getRelNode();
		UnwoundRel rightRel = (UnwoundRel)right.getRelNode();
		// Coalescing is only defined within one collection. Queries on different collections fail
		// here with IllegalStateException rather than returning false.
		Preconditions.checkState(leftRel.getCollectionName().equals(rightRel.getCollectionName()));
		
		final Set<Integer> sharedVars = Sets.intersection(left.getVarBindings().keySet(), right.getVarBindings().keySet());
		
		boolean leftJoinedOnKey = isSupersetOfKey(left, sharedVars);
		boolean rightJoinedOnKey = isSupersetOfKey(right, sharedVars);
		
		ImmutableSet<PathRef> leftArrays = getUnwoundArrays(left);
		ImmutableSet<PathRef> rightArrays = getUnwoundArrays(right);
		// Rows line up only when both sides unwound exactly the same arrays and each side's shared
		// variables cover one of its keys. In that case a shared binding identifies the same row
		// on both sides.
		if (leftArrays.equals(rightArrays)) {
			return leftJoinedOnKey && rightJoinedOnKey;
		} else {
			return false;
		}
	}

	private MongoDbJoin doCoalesce(RelQuery curr, RelQuery other) {
		UnwoundRel currRel = (UnwoundRel)curr.getRelNode();
		UnwoundRel toMergeRel = (UnwoundRel)other.getRelNode();

		// The merged relation has no known keys: newKeys stays empty, so later canCoalesce calls
		// against it never succeed.
		Set<PathRef> newArrays = Sets.union(currRel.getUnwoundArrays(), toMergeRel.getUnwoundArrays());

		Set<Set<PathRef>> newKeys = Sets.newHashSet();

		List<Pair<PathRef, String>> newProjection = Lists.newArrayList(currRel.getProjection());
		// Indexes each of curr's projected paths by its column position. Other's columns can then
		// reuse a column that already holds the same path.
		Map<PathRef, FieldRef> pathToFr = Maps.newHashMap(IntStream.range(0, currRel.getProjection().size()).mapToObj(i -> {
			Pair<PathRef, String> projExpr = currRel.getProjection().get(i);
			return Pair.create(projExpr.first, new FieldRef(0, i, projExpr.first.getType()));
		}).collect(Pair.toMap()));
		HashMap<Integer, TermMap> newVarBindings = Maps.newHashMap(curr.getVarBindings());
		// Rewrites each field other refers to onto the merged projection. For example, with curr
		// projecting [a, b] and other referring to paths b and c, b maps to column 1 and c is
		// appended as column 2.
		Map<FieldRef, FieldRef> otherToNewFrs = other.getVarBindings().values().stream()
				.map(TermMap::getFieldRefs)
				.flatMap(Collection::stream)
				.distinct()
				.map(fr -> Pair.create(fr, toMergeRel.getProjection().get(fr.getField())))
				.map(Pair.liftOverSecond(pathRefAndName -> {
						FieldRef fr = pathToFr.get(pathRefAndName.first);
						if (fr == null) {
							fr = new FieldRef(0, newProjection.size(), pathRefAndName.first.getType());
							newProjection.add(pathRefAndName);
							pathToFr.put(pathRefAndName.first, fr);
						}
						return fr;
				})).collect(Pair.toMap());
		// Only variables unknown to curr take other's rewritten binding. Shared variables keep
		// curr's binding, which canJoin has already accepted as compatible.
		Sets.difference(other.getVarBindings().keySet(), curr.getVarBindings().keySet()).stream()
				.map(v -> Pair.create(v, other.getVarBindings().get(v)))
				.map(Pair.liftOverSecond(TermMap.liftOverFieldRefs(otherToNewFrs::get)))
				.forEach(Pair.pairBiConsumer(newVarBindings::put));

		UnwoundRel newRel = new UnwoundRel(mRelBldCtx.getCluster(), mRelBldCtx.mRelBuilder.getTypeFactory(), currRel.getCollectionName(), currRel.getRowCount(), newArrays, newKeys, newProjection);

		Set<RelQuery> newJoined = Sets.newHashSet(joinedQueries);
		// curr must be a member of this join, otherwise an IllegalStateException is thrown. The
		// merged query replaces it in the new member set.
		Preconditions.checkState(newJoined.remove(curr));
		newJoined.add(new SimpleRelQuery(mRelBldCtx, newRel, new RelQueryVarInfo(newVarBindings, ImmutableSet.of()).mergeVarPositions(curr.getVarInfo().mergeVarPositions(other.getVarInfo()))));

		return new MongoDbJoin(mRelBldCtx, toPlanNode, newJoined);
	}

	private static boolean isSupersetOfKey(RelQuery q, Set<Integer> vars) {
		UnwoundRel rel = (UnwoundRel)q.getRelNode();
		final Set<PathRef> joinedPaths = vars.stream()
				.map(q.getVarBindings()::get)
				.map(TermMap::getFieldRefs)
				.flatMap(Collection::stream)
				.map(FieldRef::getField)
				.map(rel.getProjection()::get)
				.map(Pair::first)
				.collect(Collectors.toSet());
		// Returns true if any single key's paths are all among the joined paths. A relation with
		// no keys never qualifies.
		return rel.getKeys().stream().anyMatch(joinedPaths::containsAll);
	}

	private static ImmutableSet<PathRef> getUnwoundArrays(RelQuery q) {
		return ((UnwoundRel) q.getRelNode()).getUnwoundArrays();
	}

	@Override
	public PlanNode toPlanNode() {
		if (joinedQueries.isEmpty()) {
			// An empty join produces PlanNodes.singleton(). A single member is translated
			// directly, without a scope around it.
			return PlanNodes.singleton();
		} else if (joinedQueries.size() == 1) {
			return toPlanNode.apply(joinedQueries.iterator().next());
		} else {
            return PlanNodes.scopeOf(Sets.newHashSet(joinedQueries).stream().map(toPlanNode).collect(Collectors.toSet()));
		}
	}

	@Override
	public Type getType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isEmpty() {
		// Builds the whole plan just to test its type, so this costs as much as toPlanNode.
		return toPlanNode().getType() == PlanNodeType.Empty;
	}

	@Override
	public TranslationResult setCardinality(Cardinality cardinality) {
		// The cardinality is ignored and the same instance returned.
		return this;
	}

	@Override
	public int compareTo(TranslationResult o) {
		// Joins sort against other result kinds by simple class name. Two joins compare their
		// member queries pairwise in set order.
		if (!getClass().equals(o.getClass())) {
			return getClass().getSimpleName().compareTo(o.getClass().getSimpleName());
		}

		MongoDbJoin other = (MongoDbJoin)o;

		return Ordering.<RelQuery>natural().lexicographical().compare(joinedQueries, other.joinedQueries);
	}
}
