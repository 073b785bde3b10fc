package com.drasator.spark.loader;

import com.selrobex.common.base.Pair;
import com.drasator.spark.datasource.DrasatorSource;
import com.drasator.spark.utils.ConnectionUtils;
import com.drasator.spark.utils.LoaderUtils;
import com.drasator.spark.utils.Options;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.io.Files;

public abstract class Loader {

    private static final Logger LOGGER = LoggerFactory.getLogger(Loader.class);

    private static final String REPARTITION = Options.REPARTITION.getName();
    private static final String WRITE_SMS = Options.WRITE_SMS.getName();
    private static final String WRITE_CLEAR = Options.WRITE_CLEAR.getName();
    private static final String LOADER_PROPERTIES = Options.LOADER_PROPERTIES.getName();

    /**
     * Loads in various types of data from CLI and loads them into Drasator via a mapping or sms
     *
     * @param spark the SparkSession
     * @param cli   the CLI arguments in a map form
     */
    public void load(SparkSession spark, CLI cli) {
        // The file is read first and the existing arguments are applied over it, so command-line
        // values win.
        if(cli.containsKey(LOADER_PROPERTIES)) {
            cli = CLI.from(Paths.get(cli.get(LOADER_PROPERTIES)), cli);
        }

        // Connectivity is checked before start() so a bad connection fails before any data is
        // read.
        ConnectionUtils.checkConnectivity(cli.namespace("drasator"));

        start(spark, cli);
    }

    /**
     * The entry point to start the data source-targeted Loader
     * @param spark the SparkSession
     * @param cli   the CLI arguments in a map form
     */
    public abstract void start(SparkSession spark, CLI cli);

    /**
     * Abstraction of Drasator Source process where given CLI args and dataframe, the write calls the Drasator Source
     * API and write out to Drasator
     *
     * @param dataset the dataset to be written to Drasator
     * @param cli     the CLI arguments in a map form
     */
    public static void write(Dataset<Row> dataset, CLI cli) {

        /* repartition takes the form of just number of partitions or number of partitions and write buffer size
         * ie "4" or "4-32" where the write buffer size would be parsed for the write module, and the number
         * of partitions (4) would control the input df.
         */
        Map<String, String> allOptions = new HashMap<>();
        // "4-32" becomes repartition 4 with write buffer size 32. A plain "4" is left as is, and
        // any parts after a second dash are ignored.
        if (cli.containsKey(REPARTITION)) {
            String partition = cli.get(REPARTITION);
            String[] partitionValues = partition.split("-");
            if (partitionValues.length > 1) {
                cli.put(Options.WRITE_BUFFER_SIZE.getName(), partitionValues[1]);
                cli.put(REPARTITION, partitionValues[0]);
            }
        }

        // The copy is taken after the rewrite so partitionDataset sees only the partition count.
        allOptions.putAll(cli);

        Dataset<Row> partitionedDataset = LoaderUtils.partitionDataset(dataset, REPARTITION, allOptions);
        SaveMode sm = SaveMode.Append;

        // Only a value that parses as true switches to Overwrite; any other value, or no value at
        // all, appends.
        if (cli.containsKey(WRITE_CLEAR) && Boolean.parseBoolean(cli.get(WRITE_CLEAR))) {
            sm = SaveMode.Overwrite;
        }

        // Keys keep their "drasator" and "write" prefixes because these calls do not strip.
        Map<String, String> options = cli.namespace("drasator");
        options.putAll(cli.namespace("write"));
        // start() must have put the Spark version into cli; otherwise this stores null.
        options.put(Options.SPARK_VERSION.getName(), cli.get(Options.SPARK_VERSION.getName()));

        // keep credentials out of the log
        Map<String, String> loggedOptions = new HashMap<>(options);
        loggedOptions.keySet().removeIf(k -> k.toLowerCase().contains("password"));

        LOGGER.info("Drasator: {}", loggedOptions);
        LOGGER.info("Schema: {}", partitionedDataset.schema().simpleString());
        LOGGER.info("Partitions: {}", partitionedDataset.rdd().getNumPartitions());

        partitionedDataset.write()
                .format(DrasatorSource.class.getName())
                .options(options)
                .mode(sm)
                .save();
    }

    /**
     * Helper method to extract the SQL statement from the CLI arguments.
     * <p>
     * The cli supports passing in a SQL statement, path to a file containing a SQL statement, or an 'sms' Mapping.
     * Regardless of what is passed in, if it is a mapping, it converts it to SQL or SPARQL and returns that.
     *
     * @param cli    the CLI arguments in a Map form
     * @param sqlKey the key representing the sql argument
     * @return the sql statement from a file, raw statement passed in, or statement generated in an 'sms' mapping
     */
    public static String sql(CLI cli, String sqlKey) {
        String sql;
        // An SQL argument takes precedence over an sms mapping.
        if (cli.containsKey(sqlKey)) {
            try {
                // determine if sql query is raw sql or a file path
                Path path = Paths.get(cli.get(sqlKey));

                if (path.toFile().exists()) {
                    sql = Files.toString(path.toFile(), Charsets.UTF_8);
                } else {
                    sql = cli.get(sqlKey);
                }
            } catch (InvalidPathException | NullPointerException e) {
                sql = cli.get(sqlKey);
            } catch (IOException e) {
                throw new LoaderException("Unable to read " + sqlKey + " file", e);
            }
        } else if (cli.containsKey(WRITE_SMS)) {
            try {
                String sms = cli.get(WRITE_SMS);
                boolean smsFileExists = new File(sms).exists();
                List<String> lines;

                if (smsFileExists) {
                    lines = Files.readLines(new File(sms), Charsets.UTF_8);
                } else {
                    // interactive code assume it's safe to assume the mapping is passed in as raw sms.
                    // if the user was trying to pass in a file, there are two cases where it may occur that the file cannot be found
                    // 1) it's a local file path and cannot be found (likely mis-spelled)
                    // 2) it's a databricks file path and has not been converted to /dbfs which is to use spark to access path
                    if (sms.endsWith(".sms") || sms.startsWith("/")) {
                        throw new LoaderException(String.format("Unable to read sms file %s", sms));
                    }
                    // URL decoding turns '+' into a space and decodes %XX escapes before the text
                    // is split into lines on '\n'.
                    String mapping = URLDecoder.decode(sms, StandardCharsets.UTF_8.toString());
                    lines = new ArrayList<>(Arrays.asList(mapping.split("\n")));
                }

                // The first element is the SQL and the second is the converted mapping.
                Pair<String, String> parsed = Utils.sql2csv(lines);

                sql = parsed.first;

                if (!smsFileExists) {
                    // Raw mapping text is replaced in place by its converted form. A file mapping
                    // is instead written to a new file whose path replaces the argument.
                    cli.put(WRITE_SMS, parsed.second);
                } else {
                    // write the converted mapping to a temporary file
                    Path smsPath;

                    if (Utils.isDatabricks()) {
                        // note: temporary fails when reading on executors from /tmp..
                        // databricks /dbfs is a fuse mount and can be read by native read()'s on executors
                        String parentPath = new File(cli.get(WRITE_SMS)).getParent();
                        // The file is placed next to the source mapping, and a random UUID in the
                        // name keeps concurrent runs from colliding.
                        String temporaryFile = parentPath + "/Drasator-" + UUID.randomUUID().toString() + ".smsPath";
                        smsPath = Paths.get(temporaryFile);
                    } else {
                        smsPath = java.nio.file.Files.createTempFile("temp", ".smsPath");
                    }

                    Files.write(parsed.second, smsPath.toFile(), Charsets.UTF_8);
                    // Callers delete this file through Utils.deleteTemporaryFile in a finally
                    // block.
                    cli.put(WRITE_SMS, smsPath.toString());
                }
            } catch (IOException e) {
                throw new LoaderException("Unable to read " + WRITE_SMS + " file", e);
            }

        } else {
            throw new LoaderException("Missing " + sqlKey + " or " + WRITE_SMS + " argument");
        }
        return sql;
    }


}
