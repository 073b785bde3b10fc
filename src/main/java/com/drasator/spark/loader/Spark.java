/*
 * A loader that runs a Spark SQL query, with Hive support enabled, and writes the result through
 * Loader's shared write path.
 */
package com.drasator.spark.loader;

import com.drasator.spark.utils.Options;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Spark extends Loader {

    private static final Logger LOGGER = LoggerFactory.getLogger(Spark.class);

    public static void main(String[] args) {

        SparkSession spark = SparkSession.builder().appName("spark-loader").enableHiveSupport().getOrCreate();

        new Spark().load(spark, new CLI(args));
    }

    @Override
    public void start(SparkSession spark, CLI cli) {
        // The Spark version is stored before write(), which forwards it in the sink options.
        cli.put(Options.SPARK_VERSION.getName(), spark.version());
        String sql = sql(cli, Options.SPARK_SQL.getName());

        LOGGER.info("Query: {}", sql);

        Dataset<Row> dataset = spark.sql(sql);
        // Utils.deleteTemporaryFile runs whether write succeeds or throws.
        try {
            write(dataset, cli);
        } finally {
            Utils.deleteTemporaryFile(cli);
        }
    }
}
