package com.selrobex.common.rdf.query.resultio;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.Edge;
import com.selrobex.common.rdf.query.Path;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.BindingSets;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Query result writer which writes out paths in a concise table format
 */
public final class TextTablePathQueryResultWriter extends TextTableQueryResultWriter implements PathQueryResultWriter {


	/**
	 * An empty binding set is written as an all-null row to separate consecutive paths.
	 */
	private final BindingSet mDelimiter = BindingSets.empty();

	private final List<String> mBindingNames;

	private int mPathCount;

	/**
	 * Create a new path result writer with the specified settings.  The path variables must be
	 * a subset of the edge variables
	 *
	 * @param theOut                the output stream to write to
	 * @param thePathStartVariableNames    the path start variable names
	 * @param thePathEndVariableNames      the path end variable names
	 * @param theEdgeVariableNames  the edge variable names
	 * @param theOptions            the options used when writing values
	 */
	public TextTablePathQueryResultWriter(final OutputStream theOut,
										  final List<String> thePathStartVariableNames,
										  final List<String> thePathEndVariableNames,
										  final List<String> theEdgeVariableNames,
	                                      final Options theOptions) {
		super(theOut, theOptions);

		mBindingNames = createBindingNames(thePathStartVariableNames, thePathEndVariableNames, theEdgeVariableNames);
	}

	/**
	 * Column order is: start properties, start node, inner edge variables, end node, end
	 * properties. For example, start [s, sName], end [e, eName] and edges [s, p, e] give [sName,
	 * s, p, e, eName]. Both path lists must be non-empty, or get(0) throws.
	 */
	private List<String> createBindingNames(final List<String> thePathStartVariableNames,
											final List<String> thePathEndVariableNames,
	                                        final List<String> theEdgeVariableNames) {
		String aStart = thePathStartVariableNames.get(0);
		String aEnd = thePathEndVariableNames.get(0);
		List<String> aNames = Lists.newArrayListWithExpectedSize(thePathStartVariableNames.size() + thePathEndVariableNames.size() + theEdgeVariableNames.size());
		
		// Properties of the start node
		thePathStartVariableNames.stream()
		                    .skip(1) // skip the actual start node
		                    .forEach(aNames::add);
		
		// Start node, edge variables other than the start/end nodes, then end node
		aNames.add(aStart);
		theEdgeVariableNames.stream()
		              .filter(v -> !v.equals(aStart) && !v.equals(aEnd))
		              .forEach(aNames::add);
		aNames.add(aEnd);
		
		// Properties of the end node
		thePathEndVariableNames.stream()
		                  .skip(1) // skip the actual end node
		                  .forEach(aNames::add);
		return aNames;
	}

	@Override
	public void variables(@Nonnull List<String> theSelectVars) {
		// The caller's variables are ignored in favour of the path layout. The count restarts so
		// each result set counts from zero.
		super.variables(mBindingNames);
		mPathCount = 0;
	}


	@Override
	public void end() {
		// The summary reports paths rather than rows.
		mExporter.output();

		if (isShowSummary()) {
			long aTime = System.currentTimeMillis() - getStartTime();
			mOut.format("%nQuery returned %,d paths in %s%n", mPathCount, getTimeFormat().format(aTime));
		}
	}
	
	@Override
	public void handlePath(Path thePath) {
		// Paths without edges produce no rows and are not counted.
		if (thePath.getEdges().isEmpty()) {
			return;
		}
		
		// The separator goes only between paths, never before the first one.
		if (mPathCount > 0) {
			handle(mDelimiter);
		}
		
		Iterator<Edge> aEdges = thePath.getEdges().iterator();
		// Start bindings are merged into the row of the first edge.
		if (thePath.getPathStartBindings().size() > 0) {
			BindingSet aFirst = BindingSets.union(thePath.getPathStartBindings(), aEdges.next().getBindings());
			// A single edge is also the last edge, so end bindings are merged into it as well.
			if (!aEdges.hasNext() && thePath.getPathEndBindings().size() > 0) {
				aFirst = BindingSets.union(aFirst, thePath.getPathEndBindings());
			}
			handle(aFirst);
		}
		while (aEdges.hasNext()) {
			Edge aEdge = aEdges.next();
			// End bindings are merged into the row of the last edge.
			if (!aEdges.hasNext() && thePath.getPathEndBindings().size() > 0) {
				handle(BindingSets.union(aEdge.getBindings(), thePath.getPathEndBindings()));
			}
			else {
				handle(aEdge.getBindings());
			}
		}
		
		mPathCount++;
	}

}
