package com.drasator.spark.entityresolution.api;

import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;

/**
 * UnsupervisedER writes the returned dataset with DrasatorEROutputWriter. Its rows must therefore
 * carry the ClusterId and Entities columns, with Entity1, Entity2 and Score in each entity row.
 */
public interface EntityResolutionProvider {

	
	/**
	 * Resolves the entities contained in the given dataset.
	 * 
	 * @param spark   the Spark session
	 * @param dataset dataset to resolve entities
	 * @param options {@link Map} of options
	 * @return the dataset of resolved entities
	 * @throws EntityResolutionException if the resolution fails
	 */
	public Dataset<Row> resolveEntities(SparkSession spark, Dataset<Row> dataset, Map<String, String> options ) throws EntityResolutionException;
	
}
