/*
 * Runs entity resolution over a small people table on a local Spark session and checks which
 * records are grouped and with what score. The IRI column is named through an option, and the
 * other string columns are what gets compared. The result has one row per cluster, and its second
 * column is a list of (iri, iri, score) rows. Input with no rows must raise
 * EntityResolutionException.
 */
package com.drasator.spark.entityresolution.jedai;

import com.drasator.spark.entityresolution.api.EntityResolutionException;
import com.drasator.spark.utils.Options;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JedAIEntityResolutionProviderImplTest {

	private static SparkSession spark;

	@BeforeAll
	static void start() {
		spark = SparkSession.builder().master("local[1]").appName("entity-resolution-test")
		                    .config("spark.ui.enabled", "false").config("spark.driver.host", "127.0.0.1")
		                    .config("spark.driver.bindAddress", "127.0.0.1").config("spark.sql.shuffle.partitions", "1")
		                    .getOrCreate();
	}

	@AfterAll
	static void stop() {
		spark.stop();
	}

	/**
	 * Both inputs use this three-column string schema, so the empty case differs only in having no
	 * rows.
	 */
	private static Dataset<Row> people(List<Row> theRows) {
		StructType aSchema = new StructType().add("iri", DataTypes.StringType).add("name", DataTypes.StringType)
		                                     .add("city", DataTypes.StringType);
		return spark.createDataFrame(theRows, aSchema);
	}

	@Test
	void duplicatesAreGroupedWithTheirScores() throws Exception {
		// Only p1 and p2 share tokens once case is ignored; p3 and p4 share none with any row.
		Dataset<Row> aPeople = people(Arrays.asList(
			RowFactory.create("urn:p1", "John Smith", "Boston"),
			RowFactory.create("urn:p2", "john smith", "Boston MA"),
			RowFactory.create("urn:p3", "Mary Jones", "Denver"),
			RowFactory.create("urn:p4", "Ann Lee", "Austin")));
		Map<String, String> aOptions = new HashMap<>();
		aOptions.put(Options.ER_IRI_FIELD_NAME.getName(), "iri");
		aOptions.put(Options.ER_DATASET_REPARTITION.getName(), "1");
		// A threshold of 0.6 keeps the 0.75 pair, and pairs that share no tokens cannot reach it.
		aOptions.put(Options.ER_SIMILARITY_THRESHOLD.getName(), "0.6");

		List<Row> aClusters = new JedAIEntityResolutionProviderImpl().resolveEntities(spark, aPeople, aOptions).collectAsList();

		// A single cluster means records with no match do not appear as one-member clusters.
		assertEquals(1, aClusters.size());
		// The second column of the cluster row holds its matched pairs.
		List<Row> aPairs = aClusters.get(0).getList(1);
		assertEquals(1, aPairs.size());
		// A set is used because the test does not fix which IRI comes first in the pair. The
		// expected 0.75 is 3 shared tokens out of 4 distinct ones.
		Set<String> aMatched = new HashSet<>(Arrays.asList(aPairs.get(0).getString(0), aPairs.get(0).getString(1)));
		assertEquals(new HashSet<>(Arrays.asList("urn:p1", "urn:p2")), aMatched);
		// tokens john, smith, boston against john, smith, boston, ma
		assertEquals(0.75, aPairs.get(0).getDouble(2), 1e-9);

		// The same options with an empty table must fail rather than return no clusters.
		assertThrows(EntityResolutionException.class,
		             () -> new JedAIEntityResolutionProviderImpl().resolveEntities(spark, people(Arrays.asList()), aOptions));
	}
}
