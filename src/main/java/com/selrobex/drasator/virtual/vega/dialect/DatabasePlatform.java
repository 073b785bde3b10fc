/*
 * Catalogs each supported data source as an enum constant carrying a display label, a default JDBC
 * driver class name, a JDBC URL template, download and documentation links, an identifier quote
 * string and, for non-JDBC sources, a client class name. Constants pass six values to a
 * constructor that fills the non-JDBC class with null, or seven values to the full constructor.
 * fromDialectName maps a dialect string to a constant by the prefix before its first dot, and
 * getSupportedPlatforms returns every constant as a set. The shared bracket quote lives in a
 * nested holder class so that constant arguments can refer to it.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Description of all database platforms that this repo has support information for.
 * If non-JDBC, {@literal ::mNonJdbcDriverClass} will be defined and {@literal ::mDefaultDriverClassName} will be null.
 */
public enum DatabasePlatform {
    /**
     * Six-argument form, so mNonJdbcDriverClass is null; the URL template keeps angle-bracket
     * placeholders for the user to replace, and identifiers are quoted with a double quote.
     */
    ATHENA(
            "Amazon Athena",
            "com.simba.athena.jdbc.Driver",
            "jdbc:awsathena://<AWS hostname>:443;S3OutputLocation=s3://<bucket name>/<bucket path>;Schema=<schema name>",
            "https://docs.aws.amazon.com/athena/latest/ug/connect-with-jdbc.html",
            "https://s3.amazonaws.com/athena-downloads/drivers/JDBC/SimbaAthenaJDBC_2.0.9/docs/Simba+Athena+JDBC+Driver+Install+and+Configuration+Guide.pdf",
            "\""
    ),
    /**
     * The two URL template pieces are literals joined with +, so they fold into one compile-time
     * constant string; identifiers are quoted with a backtick.
     */
    BIGQUERY(
            "Google BigQuery",
            "com.simba.googlebigquery.jdbc42.Driver",
            "jdbc:bigquery://https://bigquery.googleapis.com/bigquery/v2;ProjectId=<project>;DefaultDataset=<database>;" +
                    "OAuthType=0;OAuthServiceAcctEmail=<email>;OAuthPvtKeyPath=<private_key_path>;Timeout=60",
            "https://cloud.google.com/bigquery/providers/simba-drivers",
            "https://www.simba.com/products/BigQuery/doc/JDBC_InstallGuide/content/jdbc/bq/using/connectionurl.htm",
            "`"
    ),
    /**
     * Non-JDBC entry: the driver class and URL template are null, and the seventh argument fills
     * mNonJdbcDriverClass with the client class used instead of a JDBC driver.
     */
    CASSANDRA(
            "Apache Cassandra",
            null,
            null,
            "https://docs.datastax.com/en/developer/java-driver/latest/",
            "https://docs.datastax.com/en/developer/java-driver/latest/manual/core/",
            "\"",
            "com.datastax.driver.core.Cluster"
    ),
    /**
     * The documentation link is null, so readers of mVendorClientDocumentationUrl must handle a
     * missing value even for JDBC entries.
     */
    DB2(
            "IBM DB2",
            "com.ibm.db2.jcc.DB2Driver",
            "jdbc:db2://<hostname>:50000/<database>",
            "https://www.ibm.com/support/pages/db2-jdbc-driver-versions-and-downloads",
            null,
            "\""
    ),
    /**
     * Fallback entry with no driver class, download link or documentation link, only a generic URL
     * template with driver, host and database placeholders, and double-quoted identifiers.
     */
    DEFAULT(
            "Generic (ANSI SQL)",
            null,
            "jdbc:<driver>://<hostname>/<db>",
            null,
            null,
            "\""
    ),
    /**
     * Same shape as the generic fallback above, but identifiers are quoted with the bracket string
     * from Constants instead of a double quote.
     */
    DEFAULT_CDATA(
            "Cdata Default (MSSQL Style SQL)",
            null,
            "jdbc:<driver>:<options>",
            null,
            null,
            Constants.CDATA_IDENTIFIER_QUOTE_CHAR
    ),
    /**
     * mJdbcUrlExample is null here even though a driver class is given, so a null template does
     * not by itself mark an entry as non-JDBC; mNonJdbcDriverClass is the field that does.
     */
    DERBY(
            "Apache Derby",
            "org.apache.derby.jdbc.EmbeddedDriver",
            null,
            null,
            null,
            "\""
    ),
    /**
     * Second non-JDBC entry, built through the seven-argument constructor with both JDBC fields
     * null.
     */
    ELASTICSEARCH(
            "Elasticsearch",
            null,
            null,
            "https://www.elastic.co/downloads/elasticsearch",
            "https://www.elastic.co/guide/en/elasticsearch/client/java-rest/current/index.html",
            "\"",
            "org.elasticsearch.client.RestClientBuilder"
    ),
    /**
     * Its URL template uses a colon after the scheme rather than a double slash, so templates
     * cannot be assumed to share one layout.
     */
    EXASOL(
            "Exasol",
            "com.exasol.jdbc.EXADriver",
            "jdbc:exa:<hostname>:8563;schema=<database>",
            "https://www.exasol.com/portal/display/DOWNLOAD/Exasol+Download+Section",
            "https://docs.exasol.com/connect_exasol/drivers/jdbc.htm",
            "\""
    ),
    /**
     * Passes the shared bracket quote from Constants rather than its own literal.
     */
    GOOGLESHEETS(
            "Google Sheets",
            "cdata.jdbc.googlesheets.GoogleSheetsDriver",
            "jdbc:googlesheets:InitiateOAuth=<method>;Spreadsheet=<sheetname>",
            "https://www.cdata.com/drivers/gsheets/download/jdbc/",
            "https://cdn.cdata.com/help/RLG/jdbc/default.htm",
            Constants.CDATA_IDENTIFIER_QUOTE_CHAR
    ),
    /**
     * Only the label, driver class and double quote are set; the URL template and both links are
     * null.
     */
    H2(
            "H2",
            "org.h2.Driver",
            null,
            null,
            null,
            "\""
    ),
    HANA(
            "SAP HANA",
            "com.sap.db.jdbc.Driver",
            "jdbc:sap://<hostname>/?databaseName=<database>&instanceNumber=<instance number>&currentSchema=<schema>",
            "https://developers.sap.com/tutorials/hxe-ua-install-hdb-client-linux.html",
            "https://help.sap.com/viewer/0eec0d68141541d1b07893a39944924e/2.0.02/en-US/ff15928cf5594d78b841fbbe649f04b4.html",
            "\""
    ),
    /**
     * Identifiers are quoted with a backtick, like the next entry.
     */
    HIVE(
            "Apache Hive",
            "org.apache.hive.jdbc.HiveDriver",
            "jdbc:hive2://<hostname>:10000",
            "https://www.cloudera.com/downloads/connectors/hive/jdbc/2-6-5.html",
            "https://docs.cloudera.com/HDPDocuments/HDP2/HDP-2.5.3/bk_data-access/content/hive-jdbc-odbc-drivers.html",
            "`"
    ),
    IMPALA(
            "Apache Impala",
            "com.cloudera.impala.jdbc41.Driver",
            "jdbc:impala://<hostname>:21050",
            "https://www.cloudera.com/downloads/connectors/impala/jdbc/2-6-15.html",
            "https://docs.cloudera.com/documentation/enterprise/latest/topics/impala_jdbc.html",
            "`"
    ),
    /**
     * The URL template has placeholders for a user name and a token as well as the site address.
     */
    JIRA(
            "Atlassian Jira",
            "cdata.jdbc.jira.JIRADriver",
            "jdbc:jira:User=<username>;APIToken=<token>;Url=https://<yoursite.atlassian.com>",
            "https://cdata.com/drivers/jira/download",
            "https://cdn.cdata.com/help/BJF/jdbc/default.htm",
            Constants.CDATA_IDENTIFIER_QUOTE_CHAR
    ),
    LDAP_CDATA(
            "LDAP",
            "cdata.jdbc.ldap.LDAPDriver",
            "jdbc:ldap:User=<username>;Password=<password>;SecurityToken=<token>",
            "https://www.cdata.com/drivers/ldap/download/",
            "http://cdn.cdata.com/help/RFF/jdbc/default.htm",
            Constants.CDATA_IDENTIFIER_QUOTE_CHAR
    ),
    /**
     * Third non-JDBC entry, again with both JDBC fields null and a client class in the seventh
     * argument.
     */
    MONGODB(
            "MongoDB/Cosmos DB",
            null,
            null,
            "http://mongodb.github.io/mongo-java-driver/4.0/driver/getting-started/installation/",
            "https://docs.mongodb.com/drivers/java",
            "\"",
            "com.mongodb.MongoClient"
    ),
    /**
     * A JDBC entry that still passes the shared bracket quote from Constants, so a change to that
     * constant changes its quoting too.
     */
    MSSQL(
            "Microsoft SQL Server",
            "com.microsoft.sqlserver.jdbc.SQLServerDriver",
            "jdbc:sqlserver://<hostname>:1433;databaseName=<database>",
            "https://docs.microsoft.com/en-us/sql/connect/jdbc/download-microsoft-jdbc-driver-for-sql-server?view=sql-server-ver15",
            "https://docs.microsoft.com/en-us/sql/connect/jdbc/step-3-proof-of-concept-connecting-to-sql-using-java?view=sql-server-ver15",
            Constants.CDATA_IDENTIFIER_QUOTE_CHAR
    ),
    /**
     * Identifiers are quoted with a backtick.
     */
    MYSQL(
            "MySQL and MariaDB",
            "com.mysql.jdbc.Driver",
            "jdbc:mysql://<hostname>:3306/<database>",
            "https://dev.mysql.com/downloads/connector/j/",
            "https://dev.mysql.com/doc/connector-j/8.0/en/connector-j-usagenotes-connect-drivermanager.html",
            "`"
    ),
    ORACLE(
            "Oracle",
            "oracle.jdbc.driver.OracleDriver",
            "jdbc:oracle:thin:@//<hostname>:1521/<database>",
            "https://www.oracle.com/database/technologies/appdev/jdbc-downloads.html",
            "https://docs.oracle.com/cd/B28359_01/java.111/b31224/jdbcthin.htm",
            "\""
    ),
    /**
     * Identifiers are quoted with a double quote.
     */
    POSTGRESQL(
            "PostgreSQL",
            "org.postgresql.Driver",
            "jdbc:postgresql://<hostname>:5432/<database>",
            "https://jdbc.postgresql.org/download.html",
            "https://jdbc.postgresql.org/documentation/head/connect.html",
            "\""
    ),
    REDSHIFT(
            "Amazon Redshift",
            "com.amazon.redshift.jdbc.Driver",
            "jdbc:redshift://<hostname>:5439/<database>?ssl=true",
            "https://docs.aws.amazon.com/redshift/latest/mgmt/configure-jdbc-connection.html#download-jdbc-driver",
            "https://docs.aws.amazon.com/redshift/latest/mgmt/configure-jdbc-connection.html#obtain-jdbc-url",
            "\""
    ),
    REST(
            "REST API",
            "cdata.jdbc.rest.RESTDriver",
            "jdbc:rest:DataModel=<model>;URI=<Uri>;Format=<format>",
            "https://cdata.com/drivers/rest/download",
            "https://cdn.cdata.com/help/DWF/jdbc/default.htm",
            Constants.CDATA_IDENTIFIER_QUOTE_CHAR
    ),
    /**
     * This constant and the next name the same source through two drivers; they differ in driver
     * class, URL template and quote, this one using a double quote and the next the bracket
     * string.
     */
    SALESFORCE_SIMBA(
            "Salesforce (Simba)",
            "com.simba.salesforce.jdbc42.Driver",
            "jdbc:salesforce://<instance hostname>;Endpoint=https://<instance hostname>/services/Soap/u/46.0",
            "https://www.simba.com/drivers/salesforce-odbc-jdbc/#download",
            "https://www.simba.com/products/Salesforce/doc/JDBC_InstallGuide/content/jdbc/sf/using/connectionurl.htm",
            "\""
    ),
    SALESFORCE_CDATA(
            "Salesforce (CData)",
            "cdata.jdbc.salesforce.SalesforceDriver",
            "jdbc:salesforce:User=<username>;Password=<password>;SecurityToken=<token>",
            "https://www.cdata.com/drivers/salesforce/download/",
            "http://cdn.cdata.com/help/RFF/jdbc/default.htm",
            Constants.CDATA_IDENTIFIER_QUOTE_CHAR
    ),
    SNOWFLAKE(
            "Snowflake",
            "net.snowflake.client.jdbc.SnowflakeDriver",
            "jdbc:snowflake://<account_identifier>.snowflakecomputing.com/?db=<database_name>",
            "https://docs.snowflake.com/en/user-guide/jdbc-download.html#downloading-the-driver",
            "https://docs.snowflake.com/en/user-guide/jdbc.html",
            "\""
    ),
    /**
     * Differs from the next constant in label, driver class and URL template, while both quote
     * identifiers with a backtick.
     */
    SPARKSQL_DATABRICKS(
            "Databricks Spark SQL",
            "com.databricks.client.jdbc.Driver",
            "jdbc:databricks://<instance hostname>:443;HttpPath=<Http Path>",
            "https://databricks.com/spark/jdbc-drivers-download",
            "https://docs.databricks.com/integrations/bi/jdbc-odbc-bi.html",
            "`"
    ),
    SPARKSQL(
            "Simba Spark SQL",
            "com.simba.spark.jdbc.Driver",
            "jdbc:spark://<instance hostname>:10000/<database>",
            "https://www.simba.com/drivers/spark-jdc-odbc",
            "https://www.simba.com/drivers/spark-jdc-odbc",
            "`"
    ),
    /**
     * Non-JDBC entry whose client class is an HTTP client from this codebase; the download link is
     * null and only the documentation link is set.
     */
    SPARQL(
            "Drasator SPARQL service",
            null,
            null,
            null,
            "https://docs.drasator.com/virtual-graphs/data-sources/specific-data-source-considerations#stardogsparql-virtual-graph-considerations",
            "",
            "com.selrobex.drasator.protocols.http.client.HttpClient"
    ),
    SPLUNK(
            "Splunk",
            "cdata.jdbc.splunk.SplunkDriver",
            "jdbc:splunk:user=<username>;password=<password>;Url=<Your Url>",
            "https://cdata.com/drivers/splunk/download",
            "https://cdn.cdata.com/help/FUF/jdbc/default.htm",
            Constants.CDATA_IDENTIFIER_QUOTE_CHAR
    ),
    SYBASE(
            "SAP/Sybase ASE",
            "com.sybase.jdbc4.jdbc.SybDriver",
            "jdbc:sybase:Tds:<hostname>:5000",
            "http://infocenter.sybase.com/help/index.jsp?topic=/com.sybase.infocenter.dc32179.1600/doc/html/adh1344926096505.html",
            "http://infocenter.sybase.com/help/index.jsp?topic=/com.sybase.infocenter.dc39001.1600/doc/html/har1355975812097.html",
            Constants.CDATA_IDENTIFIER_QUOTE_CHAR
    ),
    /**
     * Shares its driver class with the next constant; the two differ in label and URL template, so
     * fromDialectName tells them apart by constant name, not by driver.
     */
    SYNAPSE_DEDICATED(
            "Synapse Dedicated",
            "com.microsoft.sqlserver.jdbc.SQLServerDriver",
            "jdbc:sqlserver://<synapse-workspace>.sql.azuresynapse.net:" +
                    "1433;database=<database>;encrypt=true;trustServerCertificate=true;" +
                    "hostNameInCertificate=*.sql.azuresynapse.net",
            "https://learn.microsoft.com/en-us/sql/connect/jdbc/download-microsoft-jdbc-driver-for-sql-server?view=azure-sqldw-latest",
            "https://learn.microsoft.com/en-us/sql/connect/jdbc/microsoft-jdbc-driver-for-sql-server?view=azure-sqldw-latest",
            Constants.CDATA_IDENTIFIER_QUOTE_CHAR
    ),
    SYNAPSE_SERVERLESS(
            "Synapse Serverless",
            "com.microsoft.sqlserver.jdbc.SQLServerDriver",
            "jdbc:sqlserver://<synapse-workspace>.sql.azuresynapse.net:" +
                    "1433;database=<database>;encrypt=true;trustServerCertificate=true;" +
                    "hostNameInCertificate=*..sql.azuresynapse.net",
            "https://learn.microsoft.com/en-us/sql/connect/jdbc/download-microsoft-jdbc-driver-for-sql-server?view=azure-sqldw-latest",
            "https://learn.microsoft.com/en-us/sql/connect/jdbc/microsoft-jdbc-driver-for-sql-server?view=azure-sqldw-latest",
            Constants.CDATA_IDENTIFIER_QUOTE_CHAR
    ),
    /**
     * The URL template passes its options as a comma-separated list after the host.
     */
    TERADATA(
            "Teradata",
            "com.teradata.jdbc.TeraDriver",
            "jdbc:teradata://<hostname>/TMODE=ANSI,CHARSET=UTF16,DATABASE=<database>",
            "https://downloads.teradata.com/download/connectivity/jdbc-driver",
            "https://teradata-docs.s3.amazonaws.com/doc/connectivity/jdbc/reference/current/jdbcug_chapter_2.html#BABJIHBJ",
            "\""
    ),
    /**
     * Last constant; the comma before the closing semicolon is allowed by the enum syntax.
     */
    TRINO(
            "Trino",
            "io.trino.jdbc.TrinoDriver",
            "jdbc:trino://<hostname>:8080/<catalog>/<schema>",
            "https://trino.io/docs/current/client/jdbc.html",
            "https://trino.io/docs/current/client/jdbc.html",
            "\""
    ),;

    public final String mLabel; // human-readable label
    /**
     * Null only for the four non-JDBC entries and the two generic fallback entries.
     */
    public final String mDefaultDriverClassName; // Default JDBC driver class name
    /**
     * Null for the four non-JDBC entries and for two entries that set only a driver class.
     */
    public final String mJdbcUrlExample; // Template for setting up a JDBC URL
    public final String mVendorClientDownloadUrl; // Link to the driver download
    public final String mVendorClientDocumentationUrl; // Link to the driver documentation
    /**
     * Client class name for non-JDBC entries; null for every constant built with the six-argument
     * constructor.
     */
    public final String mNonJdbcDriverClass;
    public final String mIdentifierQuoteCharacter; // Quote character for identifiers in qualified names

    /**
     * Six-argument form used by all JDBC and generic entries; it delegates with a null non-JDBC
     * class so that every field is assigned in one place.
     */
    DatabasePlatform(String theLabel, String theDefaultDriverClassName, String theJdbcUrlExample, String theVendorClientDownloadUrl, String theVendorClientDocumentationUrl, String theIdentifierQuoteCharacter) {
        this(theLabel,
                theDefaultDriverClassName,
                theJdbcUrlExample,
                theVendorClientDownloadUrl,
                theVendorClientDocumentationUrl,
                theIdentifierQuoteCharacter,
                null
        );
    }

    /**
     * Assigns each argument to its field unchecked, so null values pass straight through to the
     * public fields.
     */
    DatabasePlatform(String theLabel, String theDefaultDriverClassName, String theJdbcUrlExample, String theVendorClientDownloadUrl, String theVendorClientDocumentationUrl, String theIdentifierQuoteCharacter, String theNonJdbcDriverClass) {
        mLabel = theLabel;
        mDefaultDriverClassName = theDefaultDriverClassName;
        mJdbcUrlExample = theJdbcUrlExample;
        mVendorClientDownloadUrl = theVendorClientDownloadUrl;
        mVendorClientDocumentationUrl = theVendorClientDocumentationUrl;
        mIdentifierQuoteCharacter = theIdentifierQuoteCharacter;
        mNonJdbcDriverClass = theNonJdbcDriverClass;
    }

    /**
     * Resolves the platform whose constant name matches the part of the dialect name before the first dot.
     *
     * @param dialectName the dialect name
     * @return the matching platform
     */
    public static DatabasePlatform fromDialectName(String dialectName) {
        String baseDialectName;
        // Without a dot, the whole name is used, so "H2" stays "H2".
        if (dialectName.contains(".")) {
            // strip everything from the first dot on
            baseDialectName = dialectName.replaceAll("\\..*$", "");
        } else {
            baseDialectName = dialectName;
        }
        // valueOf is case-sensitive and throws IllegalArgumentException when no constant has that
        // exact name; a null dialectName fails earlier, at contains.
        return valueOf(baseDialectName);
    }

    /**
     * Builds a new set from values() on each call, holding every constant; iteration order is not
     * guaranteed to follow declaration order.
     */
    public static Set<DatabasePlatform> getSupportedPlatforms() {
        return Arrays.stream(DatabasePlatform.values()).collect(Collectors.toSet());
    }

    /**
     * Kept in a nested class because the enum constants are initialized before any static field
     * declared in the enum body, while this class is initialized on first use, so the constant
     * arguments above can refer to its field.
     */
    private static class Constants {
        /**
         * Every entry that passes this constant changes together if it is edited.
         */
        public static final String CDATA_IDENTIFIER_QUOTE_CHAR = "[";
    }
}
