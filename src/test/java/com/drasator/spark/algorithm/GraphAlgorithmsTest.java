/*
 * Runs graph algorithms looked up by name, and the graph built from id triples, on one
 * single-threaded local Spark session. The session is created once before all tests and stopped
 * after them. Each test builds its own GraphFrame from in-memory rows. The first test validates
 * and runs two algorithms and checks component membership and row count. The second checks that
 * two triples linking the same pair of ids, one of them above the int range, give one vertex per
 * distinct id.
 */
package com.drasator.spark.algorithm;

import com.drasator.spark.datasource.DrasatorTable;
import com.drasator.spark.utils.GraphUtils;
import com.drasator.spark.utils.Options;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.graphframes.GraphFrame;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GraphAlgorithmsTest {

	private static SparkSession spark;

	@BeforeAll
	static void start() {
		// One local core, no UI, a loopback driver and a single shuffle partition keep the run
		// small and off the host network. getOrCreate reuses a session already active in the JVM.
		spark = SparkSession.builder().master("local[1]").appName("graph-algorithms-test")
		                    .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1").config("spark.driver.bindAddress", "127.0.0.1").config("spark.sql.shuffle.partitions", "1")
		                    .getOrCreate();
	}

	@AfterAll
	static void stop() {
		spark.stop();
	}

	/**
	 * Each call builds new DataFrames, so no algorithm run sees another run's input.
	 */
	private static GraphFrame graph() {
		StructType aVertices = new StructType().add("id", DataTypes.LongType);
		StructType aEdges = new StructType().add("src", DataTypes.LongType).add("dst", DataTypes.LongType);
		// a cycle 1 -> 2 -> 3 -> 1 and a vertex 4 that only points into it
		List<Row> aV = Arrays.asList(RowFactory.create(1L), RowFactory.create(2L), RowFactory.create(3L), RowFactory.create(4L));
		List<Row> aE = Arrays.asList(RowFactory.create(1L, 2L), RowFactory.create(2L, 3L), RowFactory.create(3L, 1L), RowFactory.create(4L, 1L));
		// GraphFrames needs only the id column; object copies id as a second vertex column.
		Dataset<Row> v = spark.createDataFrame(aV, aVertices).selectExpr("id", "id as object");
		return GraphFrame.apply(v, spark.createDataFrame(aE, aEdges));
	}

	@Test
	void stronglyConnectedComponentsAndLabelsOfAGraph() {
		Map<String, String> aOptions = new HashMap<>();
		// Options are keyed by the option's name string, and the same five-iteration map goes to
		// both algorithms below.
		aOptions.put(Options.ALGORITHM_MAX_ITERATIONS.getName(), "5");

		GraphAlgorithm aScc = GraphAlgorithms.get("StronglyConnectedComponents");
		// The map is validated before it is passed to run.
		aScc.validate(aOptions);
		// Rows are read by position as (vertex id, component id), so both columns must be longs.
		// toMap throws on a repeated key, so this also requires one row per vertex.
		Map<Long, Long> aComponents = aScc.run(graph(), aOptions).collectAsList().stream()
		                                  .collect(Collectors.toMap(r -> r.getLong(0), r -> r.getLong(1)));
		assertEquals(aComponents.get(1L), aComponents.get(2L));
		assertEquals(aComponents.get(1L), aComponents.get(3L));
		// Vertex 4 reaches the cycle but nothing leads back to it, so it forms a component of its
		// own.
		assertNotEquals(aComponents.get(1L), aComponents.get(4L));

		List<Row> aLabels = GraphAlgorithms.get("LabelPropagation").run(graph(), aOptions).collectAsList();
		// Only the row count is checked: one row per vertex, four in all, whatever labels come
		// out.
		assertEquals(4, aLabels.size());

		// Looking up an unknown name is expected to throw NullPointerException at lookup time,
		// before anything runs.
		assertThrows(NullPointerException.class, () -> GraphAlgorithms.get("NoSuchAlgorithm"));
	}

	@Test
	void graphOfAugmentedTriplesWithLargeIdsInPartitions() {
		// 2^31 + 1 has a negative hash code
		List<Row> aTriples = Arrays.asList(RowFactory.create("urn:a", "urn:p", "urn:b", "id:2147483649", "id:2"),
		                                   RowFactory.create("urn:b", "urn:p", "urn:a", "id:2", "id:2147483649"));
		GraphFrame aGraph = GraphUtils.createGraphFrame(spark.createDataFrame(aTriples, DrasatorTable.TRIPLE_ID_SCHEMA), spark.sparkContext(), 2, false);
		// The triples run a to b and b to a, so they give two edges but only two distinct
		// vertices.
		assertEquals(2, aGraph.edges().count());
		assertEquals(2, aGraph.vertices().count());
	}
}
