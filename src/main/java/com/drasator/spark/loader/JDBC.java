package com.drasator.spark.loader;

import com.drasator.spark.utils.Options;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JDBC extends Loader {

    private static final AtomicLong COUNTER = new AtomicLong();

    private static final Logger LOGGER = LoggerFactory.getLogger(JDBC.class);

    public static void main(String[] args) {

        SparkSession spark = SparkSession.builder().appName("jdbc-loader").getOrCreate();

        new JDBC().load(spark, new CLI(args));
    }

    @Override
    public void start(SparkSession spark, CLI cli) {

        // Spark's jdbc reader takes a table name, so a query has to be passed as an aliased
        // subquery.
        String sql = wrapper(sql(cli, Options.JDBC_SQL.getName()));

        cli.put(Options.SPARK_VERSION.getName(), spark.version());
        // with token authentication the password is passed base64 encoded
        if(cli.containsKey(Options.IS_TOKEN_AUTHENTICATION.getName())){
            boolean isTokenAuthentication = Boolean.parseBoolean(cli.get(Options.IS_TOKEN_AUTHENTICATION.getName()));
            if (isTokenAuthentication) {
                // This must run before the namespace copy below so the decoded password reaches
                // props. Invalid base64 throws IllegalArgumentException, and the bytes are decoded
                // with the platform default charset.
                String decodedPassword = new String(Base64.getDecoder().decode(cli.get("jdbc.password")));
                cli.put("jdbc.password", decodedPassword);
            }
        }

        Properties props = new Properties();
        // Stripped names such as "url" and "password" are handed to the JDBC driver.
        props.putAll(cli.namespace("jdbc", true));
        // the partition column of an import goes to the job of each of its mappings: a query without it is read whole
        if (props.containsKey("partitioncolumn")) {
            final Properties aWhole = new Properties();
            aWhole.putAll(props);
            aWhole.keySet().removeAll(List.of("partitioncolumn", "numpartitions", "lowerbound", "upperbound"));
            if (Arrays.stream(spark.read().jdbc(cli.getOrFail("jdbc.url"), sql, aWhole).columns()).noneMatch(props.getProperty("partitioncolumn")::equalsIgnoreCase)) {
                props = aWhole;
            }
        }

        // keep credentials out of the log
        Properties loggedProps = new Properties();
        loggedProps.putAll(props);
        // Only the logged copy loses password keys; props keep them. The match ignores case.
        loggedProps.keySet().removeIf(k -> k.toString().toLowerCase().contains("password"));

        LOGGER.info("Properties: {}", loggedProps);
        LOGGER.info("Query: {}", sql);

        Dataset<Row> dataset = spark.read().jdbc(cli.getOrFail("jdbc.url"), sql, props);

        try {
            write(dataset, cli);
        } finally {
            // The temporary mapping file written by sql() is removed even when the write throws.
            Utils.deleteTemporaryFile(cli);
        }

    }

    /**
     * Creates a unique subquery alias to support JDBC queries
     *
     * @param sql the original sql query
     * @return the sql query wrapped in a subquery
     */
    private static String wrapper(String sql) {
        // The counter gives each call in this JVM a distinct alias. For example, the first call
        // yields "(select 1) SPARK_GEN_SUBQ_0".
        return String.format("(%s) SPARK_GEN_SUBQ_%d", sql,  COUNTER.getAndIncrement());
    }
}
