/*
 * Defines the supported graph algorithms as constants and registers each one in a name map as it
 * is built, so get can find any of them by name without regard to case. Each algorithm function
 * runs a GraphFrames algorithm and keeps just the object column and its result column. The map is
 * filled while the class initialises, as each constant calls create in turn.
 */
package com.drasator.spark.algorithm;

import com.drasator.spark.utils.Option;
import com.drasator.spark.utils.Options;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.arrow.util.Preconditions;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.graphframes.GraphFrame;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Maps;

public class GraphAlgorithms {
	/**
	 * Must be declared before the algorithm constants: static fields initialise in order, and
	 * create would otherwise put into a null map.
	 */
	private static final Map<String, GraphAlgorithm> ALGORITHMS = Maps.newHashMap();

	public static final GraphAlgorithm LABEL_PROPAGATION =
		create("LabelPropagation",
			ImmutableList.of(Options.ALGORITHM_MAX_ITERATIONS),
			ImmutableList.of(),
			(input, options) -> {
				// Max iterations is a required option here, so validate has already ensured a
				// value exists.
				Integer maxIter = Options.ALGORITHM_MAX_ITERATIONS.read(options);
				return input.labelPropagation().maxIter(maxIter).run().select("object", "label");
			});

	public static final GraphAlgorithm TRIANGLE_COUNT =
		create("TriangleCount",
			ImmutableList.of(),
			ImmutableList.of(),
			(input, options) -> input.triangleCount().run().select("object", "count"));

	public static final GraphAlgorithm STRONGLY_CONNECTED_COMPONENTS =
		create("StronglyConnectedComponents",
			ImmutableList.of(),
			ImmutableList.of(),
			(input, options) -> {
				Integer maxIter = Options.ALGORITHM_MAX_ITERATIONS.read(options);
				return input.stronglyConnectedComponents().maxIter(maxIter).run().select("object", "component");
			});

	public static final GraphAlgorithm CONNECTED_COMPONENTS =
		create("ConnectedComponents",
			ImmutableList.of(),
			ImmutableList.of(),
			(input, options) -> input.connectedComponents().run().select("object", "component"));

	public static final GraphAlgorithm PAGE_RANK =
		create("PageRank",
			ImmutableList.of(Options.PAGERANK_RESET_PROBABILITY, Options.ALGORITHM_MAX_ITERATIONS),
			ImmutableList.of(Options.PAGERANK_TOLERANCE),
			(input, options) -> {
				Double resetProb = Options.PAGERANK_RESET_PROBABILITY.read(options);
				Integer maxIter = Options.ALGORITHM_MAX_ITERATIONS.read(options);
				Double tol = Options.PAGERANK_TOLERANCE.read(options);
				GraphFrame output;
				// With a tolerance, PageRank runs until the scores change by less than it and
				// maxIter is not applied; without one, it runs a fixed number of iterations.
				if (tol != null) {
					output = input.pageRank().resetProbability(resetProb).tol(tol).run();
				} else {
					output = input.pageRank().resetProbability(resetProb).maxIter(maxIter).run();
				}
				// Unlike the other algorithms, the scores are taken from the vertices of the
				// returned graph rather than from a result dataset.
				return output.vertices().select("object", "pagerank");
			});

	private static GraphAlgorithm create(String name,
	                                     List<Option> requiredParams,
	                                     List<Option> optionalParams,
	                                     BiFunction<GraphFrame, Map<String, String>, Dataset<Row>> algorithm) {
		GraphAlgorithm instance = new GraphAlgorithm(name, requiredParams, optionalParams, algorithm);
		// Keys are lower-cased, so two names that differ only in case would share one entry and
		// the later one would win.
		ALGORITHMS.put(name.toLowerCase(), instance);
		return instance;
	}

	public static GraphAlgorithm get(String name) {
		// Lower-casing the lookup makes "pagerank" and "PageRank" match the same entry; an unknown
		// name throws with that name in the message.
		return Preconditions.checkNotNull(ALGORITHMS.get(name.toLowerCase()),"Graph algorithm not found: %s", name);
	}
}
