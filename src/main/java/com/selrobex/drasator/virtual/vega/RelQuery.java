package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.vega.mapping.StatementTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.calcite.rel.RelNode;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * A logical query plan, expressed in terms of FieldRef rather than RexInputRef.
 * 
 * A RelQuery represents a query in terms of its constraints, bindings, and projections. (Note - the
 * representative RelNode should always be thought of as an implementation detail. The RelQuery results must
 * be the same from one instance to the next, but the RelNode generated may not.)
 */
public interface RelQuery extends Comparable<RelQuery>, ClassOrder<RelQuery.Implementations>
{

	/**
	 * Tags each implementation for ClassOrder.
	 */
	enum Implementations {
		EMPTY, SIMPLE, CQ, EMPTY_CQ, SINGLETON_CQ, UNION, MULTIPLEXED, COALESCE_INTERNAL
	}

	/**
	 * @return estimated cardinality for this query expression if known, else null
	 */
	Cardinality getCardinality();

	/**
	 * Set the cardinality for this query representation.
	 * 
	 * @param theCardinality
	 *            the cardinality
	 * @return the query
	 */
	RelQuery setCardinality(Cardinality theCardinality);

	/**
	 * Ensure that a RelNode representation of this query object exists, and then returns it. The actual
	 * relational algebra may differ (i.e. it is an implementation detail), but should produce equivalent
	 * solutions.
	 * 
	 * @return a relational algebra object representing this query
	 */
	RelNode getRelNode();

	/**
	 * @return the mapping from variable id to binding, should be orthogonal to any equality constraints form query
	 */
	ImmutableMap<Integer, TermMap> getVarBindings();

	/**
	 * @return true if this representation is guaranteed to have exactly one binding for every variable in
	 *         the query
	 */
	default boolean isSingleton() {
		// Defaults to false so that callers never treat a query as the join identity unless an
		// implementation proves it.
		return false;
	}

	/**
	 * @return the assured variables of this query
	 */
	default ImmutableSet<Integer> getAssuredVars() {
		return getVarInfo().getAssuredVars();
	}

	/**
	 * @return metadata about variables in this query expression
	 */
	RelQueryVarInfo getVarInfo();

	/**
	 * @return true if this representation is guaranteed to have no solutions
	 */
	default boolean isEmpty()
	{
		return isEmptyGuaranteed();
	}

	/**
	 * @return true if this representation is guaranteed to have no solutions
	 */
	boolean isEmptyGuaranteed();

	/**
	 * Bind the value of a variable to a term expression, e.g. resulting from materialization of an
	 * id template. The query expression will remain unchanged, but field references to the input will be
	 * constrained or mapped as necessary.
	 * 
	 * @param theVar
	 *            the variable id
	 * @param theBinding
	 *            the term
	 * @param theBindAsAssured
	 *            if true, record as an assured binding
	 * @param theVarPosition
	 *            the position of this var in a query (or null if not applicable)
	 * @return the bound query
	 */
	Optional<? extends RelQuery> bind(int theVar,
	                                  TermMap theBinding,
	                                  boolean theBindAsAssured,
	                                  SimpleVarInfo.VarPosition theVarPosition);

	/**
	 * @param theVar
	 *            the variable id
	 * @param theBinding
	 *            the term
	 * @return the bound query
	 */
	default Optional<? extends RelQuery> bind(int theVar, TermMap theBinding, SimpleVarInfo.VarPosition theVarPosition) {
		return bind(theVar, theBinding, false, theVarPosition);
	}

	/**
	 * Bind a variable to a term expression, without a variable position.
	 * 
	 * @param theVar
	 *            the variable id
	 * @param theBinding
	 *            the term
	 * @return the bound query
	 */
	default Optional<? extends RelQuery> bind(int theVar, TermMap theBinding) {
		return bind(theVar, theBinding, false, null);
	}

	/**
	 * Remove and return the binding for a variable
	 * 
	 * @param theVar
	 *            the variable to unbind
	 * @return a query with a variable unbound
	 */
	RelQuery unbind(int theVar);

	/**
	 * Unbind all variables in this query representation. (Note: you probably don't want to do this! Use
	 * unbind() if possible.)
	 * 
	 * @return the query without bindings
	 */
	RelQuery clearBindings();

	/**
	 * Constrain a value to equal a mapping, e.g. resulting from materialization of a constant.
	 * 
	 * @param binding
	 *            the term
	 * @param value
	 *            the value
	 * @return the constrained query
	 */
	Optional<? extends RelQuery> constrain(TermMap binding, Value value);

	/**
	 * Add a constraint to the query.
	 *
	 * @param expr the constraint
	 */
	Optional<? extends RelQuery> constrain(final Expression expr);

	/**
	 * A constant term constrains the term map, and a variable binds to it. An embedded triple
	 * matches only a STATEMENT term map; any other map gives an empty result, meaning no
	 * solutions. Other kinds of term throw.
	 */
	default Optional<? extends RelQuery> constrainOrBind(final QueryTerm qt, final TermMap tm,
																											 final SimpleVarInfo.VarPosition theVarPosition) {
		if (qt.isConstant()) {
			return constrain(tm, qt.getValue().value());
		} else if (qt.isVariable()) {
			return bind(qt.getName(), tm, theVarPosition);
		} else if (qt instanceof EmbeddedTriplePattern) {
			if (tm.getType() == TermMap.TermMapType.STATEMENT) {
				EmbeddedTriplePattern embeddedTriplePattern = (EmbeddedTriplePattern) qt;
				StatementTermMap stmtTm = (StatementTermMap) tm;
				// Subject, predicate and object are applied in order, each with its own position.
				// The first empty result ends the chain.
				return constrainOrBind(embeddedTriplePattern.getSubject(), stmtTm.getSubjectTermMap(), SimpleVarInfo.VarPosition.SUBJECT)
								.flatMap(q -> q.constrainOrBind(embeddedTriplePattern.getPredicate(), stmtTm.getPredicateTermMap(), SimpleVarInfo.VarPosition.PREDICATE))
								.flatMap(q -> q.constrainOrBind(embeddedTriplePattern.getObject(), stmtTm.getObjectTermMap(), SimpleVarInfo.VarPosition.OBJECT));
			}
			return Optional.empty();
		} else {
			throw new IllegalArgumentException("Unable to handle query term " + qt);
		}
	}

	/**
	 * Join this query with another.
	 * 
	 * @param that
	 *            the other query
	 * @return the biconjunction of the two queries
	 */
	Optional<RelQuery> join(RelQuery that);

	/**
	 * Join two queries.
	 * 
	 * @param a
	 *            a query
	 * @param b
	 *            the other query
	 * @return the biconjunction of the two queries
	 */
	static Optional<RelQuery> join(final RelQuery a, final RelQuery b) {
		// An empty operand makes the join empty. A singleton is the join identity, so the other
		// side is returned unchanged.
		if (a.isEmpty() || b.isEmpty()) return Optional.empty();
		// a is singleton, b is whatever. [] x b = b. b x [] = b.
		if (a.isSingleton()) {
			return Optional.of(b);
		} else if (b.isSingleton()) {
			return Optional.of(a);
		}
		// a x mux = mux. mux x a = mux
		if (a instanceof MultiplexedProjection) {
			return a.join(b);
		} else if (b instanceof MultiplexedProjection) {
			return b.join(a);
		}
		if (a instanceof UnionRelQuery && b instanceof UnionRelQuery) {
			return ((UnionRelQuery) a).joinToUnion((UnionRelQuery) b);
		}
		if (a instanceof UnionRelQuery) {
			return a.join(b);
		} else if (b instanceof UnionRelQuery) {
			return b.join(a);
		}
		// a x b must be CQ x * or * x CQ. Dispatch to the CQ's impl.
		if (a instanceof ConjunctiveQuery) {
			return a.join(b);
		} else if (b instanceof ConjunctiveQuery) {
			return b.join(a);
		}

		// a x b must be * x *.
		return a.join(b);
	}

	/**
	 * An empty list gives an empty conjunctive query, and one query is returned as is rather than
	 * wrapped in a union.
	 */
	static RelQuery unionOf(final RelBuilderContext relBldCtx,
	                        final List<RelQuery> queries) {
		if (queries.isEmpty()) {
			return ConjunctiveQueries.empty(relBldCtx);
		} else if (queries.size() == 1) {
			return queries.get(0);
		}
		return UnionRelQuery.of(relBldCtx, queries);
	}

	/**
	 * @return the internal var binding representation. This depends on the implementation and may not correspond to
	 * getVarBindings
	 */
	default ImmutableMap<Integer, TermMap> getRawVarBindings() {
		return getVarBindings();
	}

	/**
	 * @return a prettyprint representation of the variable bindings
	 */
	String getBindingsString();

	/**
	 * Generate a new query representation with the same semantics, using the given relational algebra.
	 * 
	 * @param theRelNode
	 *            the relational algebra object
	 * @return the query using the given relational algebra
	 */
	RelQuery replaceRelNode(RelNode theRelNode);

	/**
	 * @param theVars the variables to test for distinction
	 * @return true if we can certify that this relquery generates distinct tuples of values of the provided variables
	 */
	boolean solutionsDistinctForVars(Set<Integer> theVars);

	/**
	 * @param theFieldRef the variable to test
	 * @return the maximum number of distinct values for the given variable. Can return a null Cardinality if the
	 * information is not available.
	 */
	Cardinality distinctValues(int theFieldRef);

	/**
	 * @return a mapping from field indexes to projection indexes. Field indexes may
	 * repeat in the query, so only distinct indexes are chosen. 
	 */
	default SortedMap<Integer, Integer> getFieldToProjectionIdx() {
    // Gives dense projection positions by ascending field number. For example, bindings on fields
    // 7, 3 and 7 give {3→0, 7→1}.
    SortedMap<Integer, Integer> fieldToProjIdx = new TreeMap<>();
		getVarBindings().values().stream()
      .map(TermMap::getFieldRefs)
      .flatMap(Collection::stream)
      .map(FieldRef::getField)
      .sorted()
      .distinct()
      .forEach(f ->
			fieldToProjIdx.put(f, fieldToProjIdx.size()));
		return fieldToProjIdx;
	}

}
