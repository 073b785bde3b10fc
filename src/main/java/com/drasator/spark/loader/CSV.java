package com.drasator.spark.loader;

import com.drasator.spark.utils.Options;

import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CSV extends Loader {

    private static final Logger LOGGER = LoggerFactory.getLogger(CSV.class);

    public static void main(String[] args) {

        SparkSession spark = SparkSession.builder().appName("csv-loader").getOrCreate();

        new CSV().load(spark, new CLI(args));
    }

    @Override
    public void start(SparkSession spark, CLI cli) {

        // Stripping turns "csv.sep" into the reader option "sep". The header option is forced to
        // true afterwards, overriding any value the user supplied.
        Map<String, String> options = cli.namespace("csv", true);

        // write() copies this version into the writer options, so it must be set before write
        // runs.
        cli.put(Options.SPARK_VERSION.getName(), spark.version());
        // TODO: enable disable by options
        options.put("header", "true"); // TODO: move to a higher level, like options

        LOGGER.info("Options: {}", options);

        Dataset<Row> dataset = spark.read().options(options).csv(databricks(cli.getOrFail(Options.CSV_LOCATION.getName())));

        write(dataset, cli);
    }

    private static String databricks(String csv) {
        // on databricks, strip the /dbfs prefix so the path can be read through the spark api
        if (Utils.isDatabricks() && csv.startsWith("/dbfs")) {
            // "/dbfs" is 5 characters, so "/dbfs/mnt/a.csv" becomes "/mnt/a.csv".
            return csv.substring(5);
        }
        return csv;
    }
}
