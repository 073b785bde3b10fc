/*
 * Command-line entry point that runs an unsupervised entity-resolution job end to end on a local
 * Spark session. resolve validates options, loads the select query from a file when the option
 * names an existing path, and maps entity-resolution options onto the reader's query and database
 * options. It then reads the dataset through DrasatorSource, resolves it with the JedAI provider,
 * and writes first the results and then a single metadata row through the same source. cliParams
 * feeds the reader, while options, refreshed from cliParams, feeds the provider and both writes.
 */
package com.drasator.spark.entityresolution;

import com.drasator.spark.datasource.DrasatorSource;
import com.drasator.spark.entityresolution.api.EntityResolutionException;
import com.drasator.spark.entityresolution.jedai.JedAIEntityResolutionProviderImpl;
import com.drasator.spark.loader.CLI;
import com.drasator.spark.utils.ERUtils;
import com.drasator.spark.utils.LoaderUtils;
import com.drasator.spark.utils.Options;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs general entity resolution
 */
public class UnsupervisedER {
	private static final Logger LOGGER = LoggerFactory.getLogger(UnsupervisedER.class);

	public static void main(String[] args) throws EntityResolutionException {
		CLI cliParams = new CLI(args);
		resolve(cliParams);

	}

	public static void resolve(CLI cliParams) throws EntityResolutionException {
		Long erStartTimestamp = System.currentTimeMillis();
		Map<String, String> options = new HashMap<String, String>();
		// This copy is validated before any option is converted.
		options.putAll(cliParams);

		ERUtils.validateEROptions(options);
		
		String selectQuery = Options.ER_SELECT_QUERY.read(options);
		// The option may hold the query itself or a path to it. Only cliParams is updated, so
		// options keeps the path until the copy below.
		if (new File(selectQuery).exists()) {
			try {
				selectQuery = Files.readString(Paths.get(selectQuery));
				cliParams.put(Options.ER_SELECT_QUERY.getName(), selectQuery);
			} catch (IOException e) {
				throw new EntityResolutionException(e);
			}
		}


		ERUtils.convertEROptionsToOtherOptions(cliParams, Options.ER_SELECT_QUERY.getName(), Options.QUERY.getName(), false);
		ERUtils.convertEROptionsToOtherOptions(cliParams, Options.ER_DATABASE_NAME.getName(), Options.DATABASE.getName(), false);


		//add a run ID 
		options.put(ERUtils.ER_RUN_ID, UUID.randomUUID().toString());
		// Copying after the run ID is set means a run ID given on the command line would replace
		// the generated one. The copy also brings in the query and database options converted
		// above.
		options.putAll(cliParams);

		// Runs in a single JVM using all local cores.
		SparkSession spark = SparkSession.builder().appName("unsupervised-entityresolution").master("local[*]")
				.getOrCreate();
		options.put(Options.SPARK_VERSION.getName(), spark.version());
		Dataset<Row> dataset = spark.read().format(DrasatorSource.class.getName()).options(cliParams).load();
        Dataset<Row> partitionedDataset = dataset;
        // Repartitioning happens only when the dataset partition option was given on the command
        // line.
        if (cliParams.containsKey(Options.ER_DATASET_REPARTITION.getName())) {
            partitionedDataset = LoaderUtils.partitionDataset(dataset, Options.REPARTITION.getName(), options); 
        }
		
		JedAIEntityResolutionProviderImpl jedAIEntityResolutionProvider = new JedAIEntityResolutionProviderImpl();
		Dataset<Row> resultantDataset = jedAIEntityResolutionProvider.resolveEntities(spark, partitionedDataset, options);
		
		write(resultantDataset, options);
		// Metadata is written after the results and records the start time captured when resolve
		// began.
		writeERMetadata(spark, erStartTimestamp, options);
	}

	/**
	 * 
	 * @param dataset output to write
	 * @param options SparkWriter options
	 */
	private static void write(Dataset<Row> dataset, Map<String, String> options) {
		Dataset<Row> partitionedDataset = LoaderUtils.partitionDataset(dataset, Options.REPARTITION.getName(), options);
		SaveMode sm = SaveMode.Append;
		// This mutates the shared map, so writeERMetadata later sends the same ER write flag and
		// named-graph option.
		options.put(Options.ER_WRITE.getName(), "ER");
		ERUtils.convertEROptionsToOtherOptions(options, Options.ER_TARGET_NG_IRI.getName(), Options.WRITE_NG_IRI.getName(), false);
		
		LOGGER.info("Drasator: {}", options);
		LOGGER.info("Schema: {}", dataset.schema().simpleString());
		LOGGER.info("Partitions: {}", dataset.rdd().getNumPartitions());

		// Append mode adds to the target graph rather than replacing it.
		partitionedDataset.write().format(DrasatorSource.class.getName()).options(options).mode(sm).save();
	}


  private static void writeERMetadata(SparkSession sparkSession, Long erStartTimestamp, Map<String, String> options) {
        SaveMode sm = SaveMode.Append;

        // The column name, not the value, is what sends this row to the metadata branch of
        // DrasatorEROutputWriter.write.
        StructType schema = new StructType().add(ERUtils.ER_OUTPUT_METADATA, DataTypes.StringType);
        // The cell's value is irrelevant; only the column name matters.
        Row row = RowFactory.create(ERUtils.ER_OUTPUT_METADATA);
        List<Row> rows = new ArrayList<Row>();
        rows.add(row);

        // Milliseconds since the epoch, taken when resolve began.
        options.put(ERUtils.ER_METADATA_RUN_ON, Long.toString(erStartTimestamp));
        Dataset<Row> metadataDataset = sparkSession.createDataFrame(rows, schema);
        metadataDataset.write().format(DrasatorSource.class.getName()).options(options).mode(sm).save();
    }
}
