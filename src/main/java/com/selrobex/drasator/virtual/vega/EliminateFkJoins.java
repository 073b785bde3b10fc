package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.calcite.JdbcTableScan;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Multimap;
import shadow.com.google.common.google.common.collect.MultimapBuilder;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Attempts to eliminate foreign key joins from query plans. Consider a table
 * <code>PERSON(...pid, nid...)</code> where <code>pid</code> is a primary key,
 * <code>nid</code> is nullable and is a foreign key referencing the table
 * <code>NAME(nid, firstname, lastname,...)</code>. Suppose we are answering a
 * Drasator query to find all triples <code>?s :name ?name</code>. The
 * output of such a query will need to know the <code>PERSON</code> rows that
 * have a <code>nid</code> as well as the the columns <code>nid</code>,
 * <code>firstname</code>, and <code>lastname</code> from the table
 * <code>NAME</code>. In SQL we would use a query like this:
 * 
 * <pre>
 * SELECT p.pid, n.nid, n.firstname, n.lastname
 * FROM PERSON p LEFT JOIN NAME n ON n.nid = p.nid
 * WHERE p.nid IS NOT NULL
 * </pre>
 * 
 * Our generated queries have a very similar structure. We translate our
 * Drasator query to an SQL query something like this:
 * 
 * <pre>
 * SELECT * FROM (
 * SELECT p.pid, n.nid, n.firstname, n.lastname
 * FROM PERSON p LEFT JOIN NAME n ON n.nid = p.nid
 * WHERE p.nid IS NOT NULL
 * ) t WHERE t.nid = 65
 * </pre>
 * 
 * This is translated to internal Calcite operators something like this:
 * 
 * <pre>
 * Filter(n.nid = 65)
 *  +-- Project(p.pid, n.nid, n.firstanme, n.lastname)
 *      +-- Filter(p.nid IS NOT NULL)
 *          +-- LeftJoin(n.nid = p.nid)
 *              +-- TableScan(PERSON)
 *              +-- TableScan(NAME)
 * </pre>
 * 
 * Most calcite JDBC adapters will only be able to generate simple SQL queries.
 * The <code>WHERE</code> clause on <code>t.nid</code>, for instance, can only
 * be applied to the table <code>NAME</code>, not some combination of
 * <code>PERSON</code> and <code>NAME</code>. To apply this constraint, we need
 * to push the <code>t.nid</code> filter down towards the two table scans. The
 * target relation tree is:
 * 
 * <pre>
 * Project(p.pid, n.nid, n.firstanme, n.lastname)
 *  +-- Filter(p.nid IS NOT NULL)
 *      +-- LeftJoin(n.nid = p.nid)
 *          +-- TableScan(PERSON)
 *          +-- Filter(n.nid = 65)
 *              +-- TableScan(NAME)
 * </pre>
 * 
 * We can generate this by taking the sub-table corresponding to
 * <code>NAME</code>, applying the filter, and attaching the table under the
 * <code>LeftJoin</code>. However, we can <em>also</em> generate an equivalent,
 * potentially more efficient query, by directly scanning <code>NAME</code>
 * directly because it's pointed to by our foreign key constraint. In that case,
 * our target relation tree is:
 * 
 * <pre>
 * Project(p.pid, n.nid, n.firstanme, n.lastname)
 *  +-- Filter(n.nid = 65)
 *      +-- TableScan(NAME)
 * </pre>
 * 
 * This optimization step looks for filters and constraints on foreign keys of
 * the left side of a <code>LEFT JOIN</code>, and uses those facts in deciding
 * to perform an optimization like the one above.
 */
public class EliminateFkJoins {
	private static final Logger LOGGER = LoggerFactory.getLogger(EliminateFkJoins.class);

	private RelBuilderContext mRelBldCtx;

	private ConjunctiveQuery cq;
	private final Map<Integer, RelNode> indexedInputs;
	private final List<Pair<Integer, JdbcTableScan>> tableScans;
	private final Map<List<String>, JdbcTableScan> tablesByQname;
	private FieldConstraints fieldConstraints;
	private Map<Integer, TermMap> varBindings;
	private List<Pair<RexNode, String>> projExprs;

	public EliminateFkJoins(RelBuilderContext theRelBldCtx, ConjunctiveQuery theCq) {
		mRelBldCtx = theRelBldCtx;

		cq = theCq;
		indexedInputs = theCq.getIndexedInputs();
		// Only inputs that are JDBC table scans take part, either as child or as parent of a
		// foreign key.
		tableScans = indexedInputs.entrySet().stream().filter(e -> e.getValue() instanceof JdbcTableScan)
				.map(Functional.mapEntryBiFunction((inputId, relNode) -> Pair.create(inputId, (JdbcTableScan) relNode)))
				.collect(Collectors.toList());
		// When several inputs scan the same qualified table, the merge function keeps the first
		// one.
		tablesByQname = tableScans.stream().map(Pair::second).distinct()
				.collect(Collectors.toMap(ts -> ts.getJdbcTable().names(), Function.identity(), (x, y) -> x));
		fieldConstraints = theCq.getFieldConstraints();
		varBindings = theCq.getRawVarBindings();
		projExprs = theCq.getProjExprs();
	}

	/**
	 * Looks at constraints that tie the parent input to inputs other than the child. No such
	 * constraint allows elimination. Exactly one allows it only in the two cases below, and two or
	 * more always block it.
	 */
	boolean otherConstraintsAllowElimination(int childInputId, int parentInputId, Set<Pair<FieldRef, FieldRef>> joinKey,
			Set<Pair<FieldRef, FieldRef>> depKey) {
		List<Pair<FieldRef, FieldRef>> otherConstraints = cq.getFieldConstraints()
				.pairsForInputFilterTarget(parentInputId, FieldRef.isInput(childInputId).negate())
				.collect(Collectors.toList());
		if (otherConstraints.size() == 0) {
			// No other constraints.
			return true;
		}

		if (otherConstraints.size() == 1) {
			Pair<FieldRef, FieldRef> fields = otherConstraints.get(0);

			// XXX this is currently TOO narrow... it should check if
			// there are other constraints on the RIGHT (2nd) side of
			// the constraint.
			int otherChildId = fields.second.getInput();
			// Only a constraint whose second field refers to an input is examined further; any
			// other single constraint blocks elimination.
			if (otherChildId >= 0) {
				// there IS another child.
				RelNode otherChild = cq.getInputs().get(otherChildId);
				// Moves the second field of each join pair from the parent input to the other
				// child, so the result can be compared with depKey.
				Set<Pair<FieldRef, FieldRef>> otherJoinKey = joinKey.stream()
						.map(Pair.liftOverSecond(FieldRef.liftOverInput(i -> i.equals(parentInputId) ? otherChildId : i)))
						.collect(Collectors.toSet());

				// If the other child is THE SAME and the join key is
				// present in the dependent key, then this constraint
				// does not actually interfere with our elimination.
				// For instance
				//
				// select * from t1 LEFT JOIN t2 on t1.a = t2.a and t2.a = t2.b
				//
				// This constraint may cause some rows out of
				// t2 to be filtered, but will not disqualify anything
				// from t1, so we can still perform our join elimination.
				if (otherChild.getDigest().equals(indexedInputs.get(childInputId).getDigest())
						&& depKey.containsAll(otherJoinKey)) {
					return true;

				}

				// If the equivalence class of the left hand side holds, besides
				// the two fields of this constraint, a field that is not from
				// the parent table, the constraint does not block elimination.
				if (Sets.difference(fieldConstraints.fieldsInClass(fields.first),
						Sets.newHashSet(fields.first, fields.second)).stream()
						.anyMatch(FieldRef.isInput(parentInputId).negate())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Every input reference in the expression must be a FieldRef, otherwise checkArgument throws.
	 * The whole tree is visited, and the result is true if any reference points at inputId.
	 */
	private boolean rexNodeReferencesInput(RexNode rexNode, int inputId) {
		MutableBoolean references = new MutableBoolean(false);
		rexNode.accept(new RexShuttle() {
			@Override
			public RexNode visitInputRef(RexInputRef fr) {
				Preconditions.checkArgument(fr instanceof FieldRef);
				references.setValue(references.isTrue() || ((FieldRef) fr).getInput() == inputId);
				return fr;
			}
		});
		return references.isTrue();
	}

	/**
	 * Elimination is blocked when a variable binding can only be read from parent fields, or when
	 * a projected expression reads any parent field. Neither could be rewritten to child fields.
	 */
	private boolean bindingsAllowElimination(int parentInputId) {
		// A binding whose equivalent fields all belong to the parent
		// table prevents elimination.
		List<ImmutableSet<FieldRef>> parentBindings = cq.getRawVarBindings().values().stream()
				.map(TermMap::getFieldRefs).flatMap(Collection::stream).map(cq.getFieldConstraints()::fieldsInClass)
				.filter(fc -> fc.stream().allMatch(FieldRef.isInput(parentInputId))).collect(Collectors.toList());
		if (parentBindings.size() > 0) {
			return false;
		}

		if (cq.getProjExprs().stream().map(Pair::first).map(RelUtil::fieldsInExpr).flatMap(Collection::stream)
				.anyMatch(FieldRef.isInput(parentInputId))) {
			return false;
		}


		return true;
	}

	public ConjunctiveQuery optimize() {
		// For each scanned table, the input ids that scan it, kept sorted, so candidate parents
		// are visited in ascending id order.
		Multimap<JdbcTableScan, Integer> removalCandidates = MultimapBuilder.hashKeys(indexedInputs.size())
				.treeSetValues().build();
		tableScans.forEach(Pair.pairBiConsumer((inputId, ts) -> removalCandidates.put(ts, inputId)));

		tableScans.forEach(Pair.pairBiConsumer((childInputId, childInput) -> {
			Collection<ForeignKey> fks = childInput.getJdbcTable().getStatistic().getForeignKeys();
			fks.forEach(fk -> {
				// A foreign key whose parent table is not scanned in this query gives nothing to
				// eliminate.
				JdbcTableScan parentInput = tablesByQname.get(fk.parentTable);
				if (parentInput == null) {
					return;
				}
				removalCandidates.get(parentInput).forEach(parentInputId -> {
					if (childInputId.intValue() == parentInputId.intValue()) {
						// An input is never its own parent.
						return;
					}

					// depKey is the field refs that match the foreign key
					// relationship. joinKey is the field refs that are constrained
					// to be equal in the query.
					Set<Pair<FieldRef, FieldRef>> depKey = new HashSet<>();
					fk.refs.forEach(
							ref -> depKey.add(Pair.create(FieldRef.of(parentInputId, parentInput, ref.second), FieldRef.of(childInputId, childInput, ref.first))));
					Set<Pair<FieldRef, FieldRef>> joinKey = cq.getFieldConstraints().joinKey(parentInputId, childInputId)
							.collect(Collectors.toSet());
					// Every equality between parent and child must be a foreign key column pair.
					// For example, with PERSON.nid referencing NAME.nid, depKey is {(NAME.nid,
					// PERSON.nid)}, and a join on any other column stops here.
					if (joinKey.size() == 0 || !depKey.containsAll(joinKey)) {
						return;
					}

					if (!otherConstraintsAllowElimination(childInputId, parentInputId, joinKey, depKey)) {
						return;
					}


					Set<FieldRef> leftJoinKeys = joinKey.stream().map(Pair::first).collect(Collectors.toSet());
					// Constants on the parent are allowed only on join key fields, because only
					// those fields get a child replacement.
					if (!cq.getFieldConstraints().constantsForInput(parentInputId).map(Pair::first).allMatch(leftJoinKeys::contains)) {
						// Some parent constants are NOT part of the join key.
						return;
					}

					if (!bindingsAllowElimination(parentInputId)) {
						return;
					}

					// An opaque constraint that reads the parent cannot be rewritten, so it blocks
					// elimination.
					if (cq.getFieldConstraints().getOpaqueConstraint().map(oc -> rexNodeReferencesInput(oc, parentInputId)).orElse(false)) {
						return;
					}

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Eliminating " + RelOptUtil.toString(parentInput) + " which was joined with "
								+ RelOptUtil.toString(childInput) + " on " + joinKey);
					}

					indexedInputs.remove(parentInputId);

					// Maps each parent join field to its paired child field; every other field is
					// returned unchanged.
					UnaryOperator<FieldRef> parentToChildReplacements = Functional
							.wrapPartialWithIdentity(joinKey.stream().collect(Pair.toMap())::get);

					// Assumes the mapping always yields constraints; an empty Optional here would
					// throw.
					fieldConstraints = fieldConstraints.map(parentToChildReplacements).get();
					varBindings = Maps.transformValues(varBindings, TermMap.liftOverFieldRefs(parentToChildReplacements)::apply);
					Function<Pair<RexNode, String>, Pair<RexNode, String>> replaceFieldRefsInExprs = Pair
							.liftOverFirst(FieldRef.rexMapFieldRef(parentToChildReplacements));
					// Lists.transform and Maps.transformValues return lazy views, so each
					// elimination adds one more layer of rewriting over the previous ones.
					projExprs = Lists.transform(projExprs, replaceFieldRefsInExprs::apply);
				});
			});
		}));

		// No input was removed, so the original query is returned as is.
		if (indexedInputs.size() == cq.getInputs().size()) {
			return cq;
		}

		// The field refs are already rewritten, so the identity map is passed; this call only
		// renumbers the remaining inputs contiguously.
		return EliminateSelfJoins.transformFieldRefs(mRelBldCtx, indexedInputs, fieldConstraints, projExprs,
				UnaryOperator.identity(), new RelQueryVarInfo(varBindings, cq.getAssuredVars()).mergeVarPositions(cq.getVarInfo()));
	}
}
