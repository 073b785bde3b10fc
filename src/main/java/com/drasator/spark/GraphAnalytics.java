package com.drasator.spark;

import com.drasator.spark.algorithm.GraphAlgorithm;
import com.drasator.spark.algorithm.GraphAlgorithms;
import com.drasator.spark.datasource.DrasatorPartitionWriteFunction;
import com.drasator.spark.datasource.DrasatorSource;
import com.drasator.spark.loader.Utils;
import com.drasator.spark.utils.ConnectionUtils;
import com.drasator.spark.utils.GraphUtils;
import com.drasator.spark.utils.Options;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.graphframes.GraphFrame;
import org.slf4j.Logger;

import shadow.com.google.common.google.common.base.Stopwatch;

/**
 * A Spark graph analytics job.
 *
 * <p>
 * Reads a Drasator dataset, builds a graph frame from it and runs the selected graph algorithm on it.
 * The results are either shown (dry run) or written back to Drasator.
 * </p>
 * <p>
 * If the first argument is an existing local file, it is added to the Spark context so it is copied to each executor.
 * </p>
 */
public class GraphAnalytics {

    public static void main(String[] args) {

        SparkConf conf = new SparkConf();

        SparkSession spark =
                SparkSession.builder()
                        .appName("Drasator Graph Analytics")
                        .master("local[*]")
                        .config(conf)
                        .getOrCreate();

        Logger logger = spark.log();

        SparkContext context = spark.sparkContext();

        // If 1st argument is an existing file, add it as such
        String inputFile = args[0];
        // Only a path that exists locally is shipped to executors; args must hold at least one
        // element or this fails.
        if (Files.exists(Paths.get(inputFile))) {
            context.addFile(inputFile);
        }

        Map<String, String> options = Utils.readOptions(args);

        options.put(Options.SPARK_VERSION.getName(),spark.version());

        GraphAlgorithm algorithm = GraphAlgorithms.get(Options.ALGORITHM_NAME.readOrThrow(options));

        algorithm.validate(options);

        // GraphFrames connected components needs a checkpoint directory; a directory already set
        // on the context is kept.
        if (!context.getCheckpointDir().isDefined() && algorithm.equals(GraphAlgorithms.CONNECTED_COMPONENTS)) {
            context.setCheckpointDir(Options.CHECKPOINT_DIR.read(options));
        }

        Dataset<Row> dataset = spark
                .read()
                .format(DrasatorSource.class.getName())
                .options(options)
                .load();

        logger.info("Created Drasator dataset");

        Stopwatch stopwatch = Stopwatch.createStarted();

        int repartition = Options.REPARTITION.read(options);
        // A value below 1 falls back to the number of block managers the context reports.
        if (repartition < 1) {
            repartition = spark.sparkContext().getExecutorMemoryStatus().size();
        }
        boolean keepEdgeNames = Options.KEEP_EDGE_NAMES.read(options);
        GraphFrame graph = GraphUtils.createGraphFrame(dataset, context, repartition, keepEdgeNames);

        logger.info("Created graph frame");

        boolean isDryRun = Options.OUTPUT_DRYRUN.read(options);
        // Dry runs never open a transaction, even if single-transaction output is requested.
        boolean isSingleTx = !isDryRun && Options.OUTPUT_SINGLE_TX.read(options);

        System.out.printf("Starting %s%n", algorithm);

        // The transaction id goes into options before run and the writes, so every partition
        // writer uses the same transaction.
        if (isSingleTx) {
            String tx = ConnectionUtils.beginTx(options);
            options.put(Options.TRANSACTION.getName(), tx);
        }

        Dataset<Row> output = algorithm.run(graph, options);

        if (isDryRun) {
            // The stopwatch stops before show and count, so dry-run timing leaves them out; for
            // real runs the time includes writing.
            stopwatch.stop();
            output.show();

            System.out.printf("Total number of rows %,d%n", output.count());
        } else {
            output.foreachPartition(new DrasatorPartitionWriteFunction(options));
        }

        // The commit happens only after foreachPartition returns, so all partitions' writes land
        // together.
        if (isSingleTx) {
            ConnectionUtils.commitTx(options);
        }

        System.out.printf("Finished %s in %s%n", algorithm, stopwatch);
    }
}
