/*
 * Connects the virtual-graph import code to the external-compute providers. One group of methods
 * chooses a materialization job manager, either from a registered data source or from a
 * "key=value;.." properties string. The other group turns an Options bag into a
 * MaterializationJobConfig. Config building branches on whether the source is a CSV file or a JDBC
 * table; for JDBC it derives the data-source type from the URL and, when supplied, the compute
 * platform property.
 */
package com.selrobex.drasator.virtual.externalcompute;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.externalcompute.DataSourceType;
import com.selrobex.drasator.externalcompute.ExternalCompute;
import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.ExternalComputeProvider;
import com.selrobex.drasator.externalcompute.ExternalComputeProviderType;
import com.selrobex.drasator.externalcompute.core.ExternalComputeUtil;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeMaterializationJobUtil;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeVirtualGraphMaterializationJobManager;
import com.selrobex.drasator.externalcompute.materialization.MaterializationJobConfig;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.selrobex.drasator.virtual.vega.rdbms.JdbcDataSource;

import java.util.Properties;

import org.apache.commons.csv.CSVFormat;

public class VirtualGraphExternalComputeIntegrator {

    /**
     * Accepts only a JDBC data source whose dialect is SPARKSQL_DATABRICKS. It builds server
     * details from the source's options, and cluster details from the source's local name and
     * options, then asks the Databricks provider for a manager. Any other source throws an
     * ExternalComputeException.
     */
    public static ExternalComputeVirtualGraphMaterializationJobManager getExternalComputeVirtualMaterializationJobManager(ExternalCompute theExternalCompute, DataSource computeDataSource, Kernel theKernel) throws ExternalComputeException {
        if (computeDataSource.getType().equals(JdbcDataSource.Vocab.TYPE)) {
            JdbcDataSource jdbcDataSource = computeDataSource.as(JdbcDataSource.class);
            DatabasePlatform aDatabasePlatform = jdbcDataSource.getDialect().getDb();
            if (aDatabasePlatform == DatabasePlatform.SPARKSQL_DATABRICKS) {
                DrasatorServerDetails drasatorServerDetails = ExternalComputeUtil.buildDrasatorServerDetails(
                        computeDataSource.getOptions(), theKernel);
                ExternalComputeProvider externalComputeProvider = theExternalCompute.getExternalComputeProvider(ExternalComputeProviderType.DATABRICKS);
                ExternalClusterDetails externalClusterDetails = ExternalComputeUtil.buildExternalClusterDetails(computeDataSource.getEntityName().localName(), computeDataSource.getOptions(), ExternalComputeProviderType.DATABRICKS);
                return externalComputeProvider.getVirtualGraphMaterializationJobManager(externalClusterDetails, drasatorServerDetails);
            } else {
                throw new ExternalComputeException(
                        String.format("External compute is supported for Data Source Type: %s", DatabasePlatform.SPARKSQL_DATABRICKS));
            }
        } else {
            throw new ExternalComputeException("External compute is not supported for the provided compute datasource");
        }
    }

    /**
     * Despite its name, this builds the file (CSV) form of the job config and not a manager.
     * importFile relies on that.
     */
    public static MaterializationJobConfig getExternalComputeVirtualMaterializationJobManager(Options theExternalComputeOptions) throws ExternalComputeException {
        return buildMaterializationConfig(theExternalComputeOptions, true);
    }

    /**
     * The table form, which requires jdbc.url among the data-source properties.
     */
    public static MaterializationJobConfig buildMaterializationConfigurationForDatasource(Options theExternalComputeOptions) throws ExternalComputeException {
        return buildMaterializationConfig(theExternalComputeOptions, false);
    }

    /**
     * Reads the graph names, mappings and target database straight from the options. It then
     * completes the data-source Properties taken from the options, adding keys in place, before
     * deciding the source type.
     */
    private static MaterializationJobConfig buildMaterializationConfig(Options externalComputeOptions, boolean isFile) throws ExternalComputeException {
        MaterializationJobConfig aMaterializationJobConfig = new MaterializationJobConfig();
        aMaterializationJobConfig.setSourceVirtualGraphName(externalComputeOptions.get(VirtualGraphExternalComputeOptions.SOURCE_GRAPH_NAME));
        aMaterializationJobConfig.setSourceVirtualGraphMappings(externalComputeOptions.get(VirtualGraphExternalComputeOptions.SOURCE_GRAPH_SMS_MAPPING));
        aMaterializationJobConfig.setTargetDatabaseName(externalComputeOptions.get(VirtualGraphExternalComputeOptions.TARGET_DATABASE_NAME));

        Properties datasourceProps = externalComputeOptions.get(VirtualGraphExternalComputeOptions.SOURCE_DATASOURCE_PROPERTIES);
        if (isFile) {
            // For files, the path given as SOURCE_DATASOURCE is the CSV location on the cluster.
            datasourceProps.put("csv.location",
                    externalComputeOptions.get(VirtualGraphExternalComputeOptions.SOURCE_DATASOURCE));
            // Keys the user already supplied take priority. Only missing keys take their defaults
            // from CSVFormat.DEFAULT, as text (the job's arguments are read with getProperty); it has no escape.
            if (!datasourceProps.containsKey("csv.quote")) {
                // With Commons CSV's DEFAULT format, a missing quote becomes "\"" and a missing
                // separator becomes ",". For example, a user separator of "|" is kept and only the
                // quote is filled in.
                datasourceProps.put("csv.quote", String.valueOf(CSVFormat.DEFAULT.getQuoteCharacter()));
            }

            if (!datasourceProps.containsKey("csv.separator")) {
                datasourceProps.put("csv.separator", CSVFormat.DEFAULT.getDelimiterString());
            }

            // The null check matters because String.valueOf(null) would otherwise store the text
            // "null" as the escape character.
            if (!datasourceProps.containsKey("csv.escape") && CSVFormat.DEFAULT.getEscapeCharacter() != null) {
                datasourceProps.put("csv.escape", String.valueOf(CSVFormat.DEFAULT.getEscapeCharacter()));
            }
        } else {
            // For tables, the partition column option is always copied into jdbc.partitionColumn.
            datasourceProps.setProperty("jdbc.partitionColumn",
                    externalComputeOptions.get(VirtualGraphExternalComputeOptions.PARTITION_COLUMN_NAME));
        }

        // Runs after the properties are filled in, because the JDBC branch reads jdbc.url from
        // them.
        DataSourceType dataSourceType = getDataSourceType(datasourceProps, externalComputeOptions, isFile);
        aMaterializationJobConfig.setSourceDataSourceType(dataSourceType);
        aMaterializationJobConfig.setSourceDataSourceProperties(datasourceProps);
        aMaterializationJobConfig.setTargetNamedGraphName(externalComputeOptions.get(VirtualGraphExternalComputeOptions.TARGET_GRAPH_NAME));
        return aMaterializationJobConfig;
    }

    /**
     * A file is always CSV. A table needs a non-empty jdbc.url, or the call throws "Unsupported
     * data source".
     */
    private static DataSourceType getDataSourceType(Properties datasourceProps, Options externalComputeOptions, boolean isFile) throws ExternalComputeException {
        DataSourceType dataSourceType = null;
        if (isFile) {
            dataSourceType = DataSourceType.CSV;
        } else {
            final String jdbcUrl = (String) datasourceProps.get("jdbc.url");
            if (jdbcUrl == null || jdbcUrl.isEmpty()) {
                throw new ExternalComputeException("Unsupported data source");
            }

            // Spark and Databricks URLs default to the Databricks provider. The optional
            // "external.compute.props" hint can override that through its platform key.
            if (jdbcUrl.startsWith("jdbc:spark:") || jdbcUrl.startsWith("jdbc:databricks:")) {
                ExternalComputeProviderType externalComputeProviderType = ExternalComputeProviderType.DATABRICKS;
                // The hint value goes through the same ';' and '=' parsing as a compute-source
                // string.
                if (externalComputeOptions.contains(Option.create("external.compute.props"))) {
                    String propertiesAsString = externalComputeOptions.get(Option.create("external.compute.props"));
                    Properties properties = VirtualGraphExternalComputeIntegrator.convertStringToProperties(propertiesAsString);
                    final String computeSourcePlatform = (String) properties.get("drasator.external.compute.platform");
                    externalComputeProviderType =
                            ExternalComputeMaterializationJobUtil.getExternalComputeProviderType(computeSourcePlatform);
                }
                // Example: a "jdbc:databricks:" URL with props whose platform maps to
                // EMR_SERVERLESS gives JDBC; without those props it gives SPARK.
                if (externalComputeProviderType == ExternalComputeProviderType.EMR_SERVERLESS) {
                    dataSourceType = DataSourceType.JDBC;
                } else {
                    dataSourceType = DataSourceType.SPARK;
                }
            } else {
                // Any other URL prefix is read as plain JDBC.
                dataSourceType = DataSourceType.JDBC;
            }
            datasourceProps.setProperty("jdbc.partitionColumn",
                    externalComputeOptions.get(VirtualGraphExternalComputeOptions.PARTITION_COLUMN_NAME));
        }
        return dataSourceType;
    }

    /**
     * Builds a manager from parsed compute-source properties. It first marks them with
     * external.compute=true, which changes the caller's Properties object.
     */
    public static ExternalComputeVirtualGraphMaterializationJobManager getExternalComputeVirtualMaterializerFromProperties(ExternalCompute externalCompute, Properties computeSourceProperties, Kernel kernel) throws ExternalComputeException {
        computeSourceProperties.put("external.compute", "true");
        final String computeSourcePlatform = (String) computeSourceProperties.get("drasator.external.compute.platform");
        ExternalComputeProviderType externalComputeProviderType = ExternalComputeMaterializationJobUtil.getExternalComputeProviderType(computeSourcePlatform);
        // Databricks must be referenced through a registered data source, so it is rejected here.
        // Only EMR_SERVERLESS proceeds, and every other mapped type throws as well.
        if (externalComputeProviderType == ExternalComputeProviderType.DATABRICKS) {
            throw new ExternalComputeException("Compute as a property file is only supported for emr-serverless. " +
                    "To use Databricks as an external compute platform, compute value should be equal to the Databricks data source " +
                    "name on which external compute is enabled.");
        } else if (externalComputeProviderType == ExternalComputeProviderType.EMR_SERVERLESS) {
            DrasatorServerDetails drasatorServerDetails = ExternalComputeUtil.buildDrasatorServerDetails(
                    computeSourceProperties, kernel);
            ExternalComputeProvider externalComputeProvider =
                    externalCompute.getExternalComputeProvider(externalComputeProviderType);
            // The raw platform string stands in for the cluster name that the data-source path
            // takes from the entity name.
            ExternalClusterDetails externalClusterDetails = ExternalComputeUtil.buildExternalClusterDetails(
                    computeSourcePlatform, computeSourceProperties, externalComputeProviderType);
            return externalComputeProvider.getVirtualGraphMaterializationJobManager(externalClusterDetails, drasatorServerDetails);
        } else {
            throw new ExternalComputeException(String.format("External compute is not supported for Data Source Type: %s",
                    computeSourceProperties.get("drasator.external.compute.platform")));
        }
    }

    /**
     * Returns an empty Properties for null. Example: "a=1;b=x=y;c" gives a=1 and b="x=y"; "c" has
     * no '=' and is dropped.
     */
    public static Properties convertStringToProperties(String properties) {
        Properties props = new Properties();
        if (properties != null) {
            String[] pairs = properties.split(";");
            for (String pair : pairs) {
                // The limit of 2 splits only at the first '=', so values may themselves contain
                // '='. "k=" gives k with an empty value.
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    props.setProperty(kv[0], kv[1]);
                }
            }
        }
        return props;
    }
}
