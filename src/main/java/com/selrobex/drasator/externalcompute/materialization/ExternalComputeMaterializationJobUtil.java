/*
 * Turns a materialization job config into validated mappings and command-line arguments for an
 * external Spark job, and formats run status text. Validation checks required fields, splits the
 * mapping text with parseMapping, and parses each piece so syntax errors surface as
 * ExternalComputeException. Both param builders use one pipeline: a new Properties filled by the
 * data source builder chosen by type, then merged with Spark job keys, Drasator server keys and a
 * token flag, with each later merge overwriting keys of the same name.
 * getMaterializationLoaderMainClassName makes the same JDBC/CSV/other choice as the data source
 * builder.
 */
package com.selrobex.drasator.externalcompute.materialization;

import com.selrobex.drasator.externalcompute.DataSourceType;
import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.ExternalComputeProviderType;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatus;
import com.selrobex.drasator.plan.parser.QueryParserImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import shadow.com.google.common.google.common.collect.ImmutableList;

public class ExternalComputeMaterializationJobUtil {

    /**
     * Checks run in a fixed order and the first failing one throws, so a config missing both
     * database and mappings reports only the database; whitespace-only database or mapping text
     * counts as empty.
     */
    public static void validateMaterializationJobDefinition(MaterializationJobConfig materializationJob) throws ExternalComputeException {
        if(materializationJob.getTargetDatabaseName() == null || materializationJob.getTargetDatabaseName().trim().isEmpty()){
            throw new ExternalComputeException("Database can not be null or empty");
        } else if(materializationJob.getSourceVirtualGraphMappings() == null || materializationJob.getSourceVirtualGraphMappings().trim().isEmpty()) {
            throw new ExternalComputeException("Mappings can not be empty or null");
        } else if(materializationJob.getSourceDataSourceType() == null) {
            throw new ExternalComputeException("Datasource type can not be null");
        }

        // parseMapping returns one entry per MAPPING block that starts a line, each with the
        // leading text attached; text where no MAPPING follows a newline yields an empty list.
        List<String> mappingList = parseMapping(materializationJob.getSourceVirtualGraphMappings());
        if (mappingList.isEmpty()) {
            // No MAPPING follows a newline, so the whole text is parsed as one mapping.
            mappingList = Arrays.asList(materializationJob.getSourceVirtualGraphMappings().trim().replaceAll(";$", "").trim());
        }

        try {
            // Each mapping gets a new parser and only RuntimeException is caught, so the first
            // mapping that fails ends the loop and is reported wrapped, with the parser's
            // exception as cause.
            for(String mapping: mappingList){
                List parsedMapping = new QueryParserImpl().parseSms2Mappings(mapping, "tag:drasator:api:").second;
            }
        } catch (RuntimeException e) {
            throw new ExternalComputeException("Invalid mapping/Unable to parse mapping for External compute materialization job", e);
        }

    }

    /**
     * Splits a single mapping string into a list of mappings. The text before the first MAPPING keyword
     * (prefixes and BASE) is prepended to every mapping in the result.
     * @param mapping mapping string to split
     * @return list of mappings with added prefixes
     */
    public static List<String> parseMapping(String mapping){

        List<String> mappingList = new ArrayList<>();
        // The lookahead splits just before a newline followed by MAPPING in any letter case,
        // keeping the keyword in the next piece; e.g. the text PREFIX p: <u>, newline, MAPPING m1
        // ...;, newline, mapping m2 ... splits into three pieces.
        String[] mappings = mapping.split("(?=\n(?i)MAPPING)");

        // Piece zero is everything before the first split point; if nothing matched it is the
        // whole text and the stream below adds nothing.
        String prefix = mappings[0];
        Arrays.stream(mappings,1, mappings.length).forEach(k -> {
            // The first trim drops the newline kept at the piece's start and any trailing
            // whitespace so that the ;$ regex can remove one final semicolon; in the example above
            // the two results are the prefix text joined to MAPPING m1 ... and to mapping m2 ...
            mappingList.add(prefix + k.trim().replaceAll(";$", "").trim());
        });

        return mappingList;
    }

    /**
     * Merge order is data source, then Spark job, then Drasator properties. A later put replaces an
     * earlier key of the same name. Each merged key becomes one "--key" argument.
     */
    public static String[] buildMaterializationJobDefinitionParams(DrasatorServerDetails drasatorServerDetails, DataSourceType dataSourceType, Properties dataSourceProperties, String mapping, String dataBaseName, String namedGraph, Properties computeProperties, boolean handleSmsAsString) throws ExternalComputeException {
        // Each data source builder returns a new Properties, so the merges below never change the
        // caller's dataSourceProperties.
        Properties taskProperties = buildDataSourcePropertiesForMaterializationProcess(dataSourceType, dataSourceProperties);
        taskProperties.putAll(buildSparkJobProperties(computeProperties));
        taskProperties.putAll(buildDrasatorProperties(dataBaseName, mapping, namedGraph, drasatorServerDetails, computeProperties));
        // Put after all merges, so no merged key can replace this flag; it is stored as a Boolean,
        // not a String.
        taskProperties.put("drasator.token.authentication", true);
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        taskProperties.forEach((k, v) -> {
            builder.add("--" + k );
        });
        return builder.build().toArray(new String[0]);
    }

    /**
     * Same merge as the definition, but each key is followed by its value, e.g.
     * "--drasator.database", "db1". Properties is a hashtable, so pair order is not fixed and the
     * job must read arguments by name. The file path is passed as write.input.sms.
     */
    public static String[] buildMaterializationJobRunParams(DrasatorServerDetails drasatorServerDetails, DataSourceType dataSourceType, Properties dataSourceProperties, String mappingFileReferPath, String dataBaseName, String namedGraph, Properties computeProperties, boolean handleSmsAsString) throws ExternalComputeException {

        Properties taskProperties = buildDataSourcePropertiesForMaterializationProcess(dataSourceType, dataSourceProperties);
        taskProperties.putAll(buildSparkJobProperties(computeProperties));
        taskProperties.putAll(buildDrasatorProperties(dataBaseName, mappingFileReferPath, namedGraph, drasatorServerDetails, computeProperties));
        taskProperties.put("drasator.token.authentication", true);
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        // v.toString() turns the Boolean token flag and any non-String repartition value into
        // text; each key adds two entries, so the array is twice the key count.
        taskProperties.forEach((k, v) -> builder.add("--" + k, v.toString()) );
        return builder.build().toArray(new String[0]);
    }

    /**
     * Builds one three-line block per run; e.g. prefix Failed and one run whose id, status and
     * message print as 7, FAILED and x give Failed, Run Id:7, Run Status:FAILED and Message:x on
     * four lines. A null or empty prefix adds no line, an empty list adds nothing, and a null list
     * throws NullPointerException.
     */
    public static String buildExternalComputeRunStatusMessage(String prefixMessage, List<ExternalComputeStatus.JobRunStatus> jobRunStatusList){
        StringBuilder message = new StringBuilder();
        if(prefixMessage != null && !prefixMessage.isEmpty()){
            message.append(prefixMessage).append("\n");
        }
        for (ExternalComputeStatus.JobRunStatus theJobRunStatus : jobRunStatusList) {
            message.append("Run Id:").append(theJobRunStatus.getId()).append("\n")
                    .append("Run Status:").append(theJobRunStatus.getExternalComputeStatusType()).append("\n")
                    .append("Message:").append(theJobRunStatus.getMessage()).append("\n");
        }

        return message.toString();
    }

    /**
     * JDBC and CSV have their own loader classes and every other type falls to the Spark loader; a
     * null type throws NullPointerException from the switch.
     */
    public static String getMaterializationLoaderMainClassName(DataSourceType dataSourceType){

        String className;

        switch (dataSourceType){
            case JDBC:
                className = "com.drasator.spark.loader.JDBC";
                break;
            case CSV:
                className = "com.drasator.spark.loader.CSV";
                break;
            default:
                className = "com.drasator.spark.loader.Spark";
                break;
        }

        return className;
    }

    private static Properties buildDataSourcePropertiesForMaterializationProcess(DataSourceType dataSourceType, Properties dataSourceProperties) {

        // Uses the same three-way split as getMaterializationLoaderMainClassName, so each loader
        // class receives the keys built for its type.
        switch (dataSourceType) {
            case JDBC:
                return buildJDBCProperties(dataSourceProperties);
            case CSV:
                return buildCSVProperties(dataSourceProperties);
            default:
                return buildSparkProperties(dataSourceProperties);
        }
    }

    /**
     * jdbc.driver and jdbc.url must be present, because Properties, being a Hashtable, throws
     * NullPointerException when setProperty gets a null value.
     */
    private static Properties buildJDBCProperties(Properties dataSourceProperties){
        Properties jdbcProperties = new Properties();

        jdbcProperties.setProperty("jdbc.driver", dataSourceProperties.getProperty("jdbc.driver"));
        jdbcProperties.setProperty("jdbc.url", dataSourceProperties.getProperty("jdbc.url"));

        if (dataSourceProperties.containsKey("jdbc.username")) {
            // The source key jdbc.username is passed on under the name jdbc.user.
            jdbcProperties.setProperty("jdbc.user", dataSourceProperties.getProperty("jdbc.username"));
        }

        if (dataSourceProperties.containsKey("jdbc.password")) {
            // Base64-encodes the password bytes in the platform default charset; e.g. abc becomes
            // YWJj.
            String password = Base64.getEncoder().encodeToString(dataSourceProperties.getProperty("jdbc.password").getBytes());
            jdbcProperties.setProperty("jdbc.password", password);
        }

        // A missing fetch size defaults to 1000; a given value is passed through unchecked.
        jdbcProperties.setProperty("jdbc.fetchsize", dataSourceProperties.getProperty("jdbc.fetchsize", "1000"));

        // An empty partition column is dropped. Spark takes a partition column with its bounds and
        // number of partitions or none of them: those not given in the source's options take defaults.
        if (dataSourceProperties.containsKey("jdbc.partitionColumn") && !dataSourceProperties.getProperty("jdbc.partitionColumn").isEmpty()) {
            jdbcProperties.setProperty("jdbc.partitionColumn", dataSourceProperties.getProperty("jdbc.partitionColumn"));
            jdbcProperties.setProperty("jdbc.numPartitions", dataSourceProperties.getProperty("jdbc.numPartitions", "10"));
            jdbcProperties.setProperty("jdbc.lowerBound", dataSourceProperties.getProperty("jdbc.lowerBound", "0"));
            jdbcProperties.setProperty("jdbc.upperBound", dataSourceProperties.getProperty("jdbc.upperBound", "500"));
        }

        return jdbcProperties;
    }

    private static Properties buildCSVProperties(Properties dataSourceProperties){
        Properties csvProperties = new Properties();
        // csv.location is required by the same null rule as the JDBC driver and URL; the optional
        // keys below are copied only when present, with no defaults.
        csvProperties.setProperty("csv.location", dataSourceProperties.getProperty("csv.location"));

        // TODO - Do we set default values for separator (",") and so on or just pass it to job as it is..

        if (dataSourceProperties.containsKey("csv.separator")) {
            csvProperties.setProperty("csv.separator", dataSourceProperties.getProperty("csv.separator"));
        }

        if (dataSourceProperties.containsKey("csv.quote")) {
            csvProperties.setProperty("csv.quote", dataSourceProperties.getProperty("csv.quote"));
        }

        if (dataSourceProperties.containsKey("csv.escape")) {
            csvProperties.setProperty("csv.escape", dataSourceProperties.getProperty("csv.escape"));
        }

        return csvProperties;
    }

    /**
     * The Spark type adds no data source keys, so only the Spark job and Drasator properties reach
     * the job.
     */
    private static Properties buildSparkProperties(Properties dataSourceProperties){
        Properties theProperties = new Properties();
        // TODO - Do we have any spark job dataset properties
        return theProperties;
    }

    private static Properties buildDrasatorProperties(String dataBaseName, String mapping, String namedGraphName, DrasatorServerDetails theDrasatorServerDetails, Properties computeProperties) throws ExternalComputeException {
        Properties drasatorProperties = new Properties();

        // Host URL, user name, password and database name must all be non-null for setProperty;
        // this password is passed as given, unlike the Base64-encoded JDBC password.
        drasatorProperties.setProperty("drasator.server", theDrasatorServerDetails.getHostUrl());

        drasatorProperties.setProperty("drasator.database", dataBaseName);
        drasatorProperties.setProperty("drasator.username", theDrasatorServerDetails.getUserName());

        drasatorProperties.setProperty("drasator.password", theDrasatorServerDetails.getPassword());

        // A null or empty named graph leaves write.ng.iri out of the arguments.
        if(namedGraphName != null && !namedGraphName.isEmpty()) {
            drasatorProperties.setProperty("write.ng.iri", namedGraphName);
        }
        // From the definition params this is the mapping text, from the run params the mapping
        // file path.
        drasatorProperties.setProperty("write.input.sms", mapping);

        return drasatorProperties;
    }

    private static Properties buildSparkJobProperties(Properties theComputeProperties) {
        Properties sparkJobProperties = new Properties();

        if(theComputeProperties.containsKey("spark.dataset.repartition")){
            // Only spark.dataset.repartition is taken from the compute properties; get and put
            // keep the value's own type, which the run params later turn into text with toString.
            sparkJobProperties.put("spark.dataset.repartition", theComputeProperties.get("spark.dataset.repartition"));
        }

        return sparkJobProperties;
    }

    public static ExternalComputeProviderType getExternalComputeProviderType(String computeSourcePlatform) throws ExternalComputeException {
        ExternalComputeProviderType externalComputeProviderType = null;

        // The first enum constant whose equalsName accepts the input wins; with no match the input
        // is put into the exception message.
        for (ExternalComputeProviderType type : ExternalComputeProviderType.values()) {
            if (type.equalsName(computeSourcePlatform)) {
                externalComputeProviderType = type;
                break;
            }
        }

        if(externalComputeProviderType == null){
            throw new ExternalComputeException("Invalid compute platform provided: " + computeSourcePlatform);
        }

        return externalComputeProviderType;
    }

}
