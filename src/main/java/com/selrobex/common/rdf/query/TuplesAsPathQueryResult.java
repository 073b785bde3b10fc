package com.selrobex.common.rdf.query;

import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;

import java.util.List;
import java.util.NoSuchElementException;

import shadow.com.google.common.google.common.collect.Lists;

/**
 *
 * Wraps a tabular representation of path results into a different "shape" based on whether or not
 * the emitted rows indicate the start, edge, or end of a path. The underlying {@code SelectQueryResult}
 * must conform to the following rules to be properly interpreted:
 *
 * <ul>
 *
 *   <li>
 *   The order of the variables in the result set is important, and should correspond to the path structure
 *   i.e. the start variables should appear first, followed by the edge, and then by the end.
 *   </li>
 *
 *   <li>
 *     The variable naming the source node of an edge ends the start variables by appearing twice in a row, and
 *     the variable naming the target node of an edge begins the end variables by appearing twice in a row.
 *   </li>
 *
 *   <li> Rows binding both the source and target variables are edges; rows before the first edge hold the start
 *   bindings and rows after it hold the end bindings </li>
 *   <li> A row containing no bindings ends the current path </li>
 *
 * </ul>
 */
public class TuplesAsPathQueryResult implements PathQueryResult {

	/**
	 * A trivial binding set that is immutable and selects nothing
	 */
	private static final BindingSet NO_BINDINGS = BindingSets.empty();


	/**
	 * Tabular query results to wrap
	 */
	private final SelectQueryResult mTuples;

	/**
	 * The name of the first variable that names one end of a path edge
	 */
	private final String mStartVar;

	/**
	 * The name of the second variable that names the opposite end of a path edge
	 */
	private final String mEndVar;

	/**
	 * The variable names that term that names the start node of a path
	 */
	private final List<String> mStartBindingNames = Lists.newArrayList();


	/**
	 * The variable names that term that names the end node of a path.
	 *
	 * Usually this will be a list of length 1, but it might be more if the path query projects additional variables
	 * such as those intended for ordinality binding.
	 */
	private final List<String> mEndBindingNames;

	/**
	 * The variable names that describe each edge in a path
	 */
	private final List<String> mEdgeBindingNames = Lists.newArrayList();

	/**
	 * A prepared binding to return via {@link #next()}
	 */
	private Path mNextPath;

	/**
	 * Creates a new instance wrapped around {@code theTuples}
	 *
	 * @param theTuples the tabular results to wrap
	 */
	public TuplesAsPathQueryResult(final SelectQueryResult theTuples) {
		mEndBindingNames = Lists.newArrayList();
		String aStartVar = null;
		String aEndVar   = null;

		String aPrev = null;

		// Variables go into whichever list aVars points to. Each immediate repeat moves on to the
		// next list. For example, [a, x, x, e, y, y, b] gives start var x, edge names [x, e, y]
		// and end names [y, b]. A third repeat would set the end variable again and keep adding to
		// the end list.
		List<String> aVars = mStartBindingNames;

		for (String aVar: theTuples.variables()) {
			if (aPrev != null) {
				// a variable repeated in a row marks the boundary between the start, edge and end variables
				if (aVar.equals(aPrev)) {
					if (aVars == mStartBindingNames) {
						aStartVar = aVar;
						aVars = mEdgeBindingNames;
					}
					else {
						aEndVar = aVar;
						aVars   = mEndBindingNames;
					}
				}
			}

			aVars.add(aVar);

			aPrev = aVar;
		}

		mStartVar = aStartVar;
		mEndVar   = aEndVar;

		mTuples = theTuples;

		// The start list ends with the source variable. It is moved to the front, so [a, x]
		// becomes [x, a]. A result with no variables fails here on remove(-1).
		mStartBindingNames.remove(mStartBindingNames.size()-1);
		mStartBindingNames.add(0, mStartVar);

		// These checks only run with assertions enabled. Without them, a result with no repeated
		// variables yields null boundary variables.
		assert mStartVar != null;
		assert mEndVar   != null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getPathStartVariableNames() {
		return mStartBindingNames;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getPathEndVariableNames() {
		return mEndBindingNames;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getEdgeVariableNames() {
		return mEdgeBindingNames;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws QueryExecutionFailure {
		mTuples.close();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasNext() throws QueryExecutionFailure {
		if (mNextPath != null) {
			return true;
		}
		else if (mTuples.hasNext()) {
			// Once any row remains, readPath always produces a path, even from a lone empty row. A
			// trailing empty row at the end therefore ends iteration.
			readPath();
			return mNextPath != null;
		}
		else {
			return false;
		}
	}

	/**
	 * Reads the tuples for the next path in the query result
	 */
	private void readPath() {
		List<Edge> aPath = Lists.newArrayList();
		BindingSet aStartBindings = NO_BINDINGS;
		BindingSet aEndBindings   = NO_BINDINGS;
		while (mTuples.hasNext()) {
			BindingSet aTuple = mTuples.next();

			if (aTuple.size() == 0) {
				// an empty row indicates a path boundary
				break;
			}

			// A row binding both the source and target variables is an edge. Before the first
			// edge, each non-edge row replaces the start bindings; after it, each non-edge row
			// replaces the end bindings, so the last one wins.
			if (aTuple.binds(mStartVar) && aTuple.binds(mEndVar)) {
				aPath.add(asEdge(aTuple));
			}
			else if (aPath.isEmpty()) {
				aStartBindings = aTuple;
			}
			else {
				aEndBindings = aTuple;
			}
		}
		mNextPath = new ImmutablePath(aPath, aStartBindings, aEndBindings);
	}

	/**
	 * Converts {@code theEdgeTuple} to an {@code Edge}
	 *
	 * @param theEdgeTuple the row describing the edge
	 * @return the edge
	 */
	private Edge asEdge(final BindingSet theEdgeTuple) {
		return new ImmutableEdge(mStartVar, mEndVar, theEdgeTuple);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Path next() throws QueryExecutionFailure {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}

		Path aNext = mNextPath;

		// The prepared path is cleared, so the next call to hasNext reads the following path from
		// the tuples.
		mNextPath = null;

		return aNext;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove() throws QueryExecutionFailure {
		throw new UnsupportedOperationException("This query result set is immutable");
	}
}
