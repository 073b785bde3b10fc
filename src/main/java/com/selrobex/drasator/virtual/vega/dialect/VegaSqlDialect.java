package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.cast.BooleanCast;
import com.selrobex.drasator.plan.filter.functions.cast.DateTimeStampCast;
import com.selrobex.drasator.plan.filter.functions.cast.DecimalCast;
import com.selrobex.drasator.plan.filter.functions.cast.DoubleCast;
import com.selrobex.drasator.plan.filter.functions.cast.StringCast;
import com.selrobex.drasator.plan.filter.functions.cast.XsdDateCast;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.rdfio.StatementsIndex;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelUnions;
import com.selrobex.drasator.virtual.vega.calcite.VegaRelToSqlConverter;
import com.selrobex.drasator.virtual.vega.cassandra.VegaCassandraDialect;
import com.selrobex.drasator.virtual.vega.elasticsearch.VegaElasticsearchDialect;
import com.selrobex.drasator.virtual.vega.mongodb.VegaMongoDbDialect;
import com.selrobex.drasator.virtual.vega.rdbms.ValuesTranslator;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.ColumnMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcConnectionMetadataReader;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableIndexInfo;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.BigDecimalLiteral;
import com.drasator.stark.impl.DoubleLiteral;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.calcite.avatica.util.ByteString;
import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.config.Lex;
import org.apache.calcite.config.NullCollation;
import org.apache.calcite.plan.RelOptTable;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAbstractDateTimeLiteral;
import org.apache.calcite.sql.SqlBasicCall;
import org.apache.calcite.sql.SqlBasicTypeNameSpec;
import org.apache.calcite.sql.SqlBinaryStringLiteral;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.CalciteSqlDialect;
import org.apache.calcite.sql.fun.SqlLibraryOperators;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.BasicSqlType;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.type.SqlTypeUtil;
import org.apache.calcite.tools.RelBuilder;
import org.apache.calcite.util.BitString;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.TimestampString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Describes how SQL is generated for one source database and how its JDBC driver is used. A
 * dialect is built from a platform and context, from live JDBC metadata, or from statements
 * written by toRdf. Most flags default to a fully capable SQL database.
 */
public interface VegaSqlDialect {
    Logger LOGGER = LoggerFactory.getLogger(VegaSqlDialect.class);

    /**
     * Compared with SERVERPROPERTY('EngineEdition') in create to pick the two Synapse dialects.
     */
    int SYNAPSE_ANALYTICS = 6;

    int SYNAPSE_SERVERLESS_SQL_POOL = 11;

    DatabasePlatform getDb();

    default SqlDialect getCalciteDialect() {
        // Implementations that do not extend SqlDialect must override this, or the cast throws
        // ClassCastException.
        return (SqlDialect) this;
    }

    /**
     * If true, then a LIMIT value will be used in the query, even if one has not been specified.
     * (and the dialect does require a limit, which is @code{supportsLimit()}
     *
     * @return true if and only if a LIMIT should be appended to the query if one has not been specified.
     */
    default boolean requiresManualLimit() {
        return false;
    }

    /**
     * Used if @code{requiresManualLimit()} returns true
     *
     * @return the number of results to return if the query does not have a LIMIT value and requires one.
     */
    default int defaultLimitToUseWithOffset() {
        // -1 means no default limit is defined.
        return -1;
    }

    /**
     * If true, then the underlying relation will be filtered with a custom filter, to add the offset, if the query
     * doesn't have a specified offset.
     *
     * @return true if and only if a custom filter will be needed to apply the default offset to this query.
     */
    default boolean requiresManualOffset() {
        // This follows requiresManualLimit unless overridden, so a dialect overriding only that
        // method gets both behaviours.
        return requiresManualLimit();
    }

    /**
     * If true, then an ORDER BY clause will be added to queries with LIMIT values, even if it is not original specified
     * in the query.
     *
     * @return true if and only if an ORDER BY clause should be added to this query if it has a LIMIT value.
     */
    default boolean requiresOrderByForLimit() {
        return false;
    }

    /**
     * If true, then an ORDER BY clause will be added to queries with OFFSET values, even if it is not original specified
     * in the query.
     *
     * @return true if and only if an ORDER BY clause should be added to this query if it has an OFFSET value.
     */
    default boolean requiresOrderByForOffset() {
        return false;
    }

    /**
     * If true, then inserts a newly generated offset value, when a query uses a limit but no offset.
     * This can be necessary for dialects that don't support fetch without offsets.
     *
     * @return true if and only if an OFFSET clause should be added to this query if it has a LIMIT value but no OFFSET.
     */
    default boolean requiresOffsetWithFetch() {
        return false;
    }

    default boolean requiresOrderByAtRoot() {
        return false;
    }

    /**
     * Used to force unquoted table names to uppercase. If false, then unquoted table names will be left unchanged.
     *
     * @return true if and only if unquoted table names should be capitalized.
     */
    default boolean isTableUpperCased() {
        return false;
    }

    /**
     * Used to add the NULLS LAST or NULLS FIRST modifiers to the ORDER BY clause.
     *
     * @return true if the dialect understands this clause.
     */
    default boolean supportsNullCollation() {
        return false;
    }

    /**
     * If false, then VALUES lists will be replaced with hard-coded selects with UNION clauses.
     *
     * @return true if and only if this dialect natively supports VALUES list in select statements.
     */
    default boolean supportsValuesList() {
        return false;
    }

    /**
     * If false, then boolean expressions in a SELECT clause will be replaced with a CASE WHEN expr THEN true ELSE false construct.
     *
     * @return true if and only if this dialect natively supports boolean expressions in the SELECT clause.
     */
    default boolean supportsBooleanExpressionInSelect() {
        return true;
    }

    default boolean supportsLimit() {
        return true;
    }

    default boolean supportsOffset() {
        return true;
    }

    default boolean supportsTop() {
        return true;
    }

    default boolean supportsPrimaryKeys() {
        return true;
    }

    default boolean supportsForeignKeys() {
        return true;
    }

    default boolean supportsGroupingJoins() {
        return true;
    }

    default boolean supportsGroupByConstant() {
        return true;
    }

    default boolean supportsNullableFields(final Connection conn) {
        return true;
    }

    default boolean supportsCatalog() {
        return true;
    }

    default boolean supportsSchema() {
        return true;
    }

    /**
     * Whether the dialect supports both range and rows frame specifications.
     *
     * @return true if and only if the dialect supports both range and rows frames.
     */
    default boolean supportsRange() {
        // Both frame kinds are assumed exactly when the Calcite dialect supports window functions.
        return getCalciteDialect().supportsWindowFunctions();
    }

    /**
     * @return true if and only if an ORDER BY clause must include a windowFrame clause.
     */
    default boolean requiresWindowFrameForOrderBy() {
        return false;
    }

    /**
     * Some dialects only support RANGE frame clause on ordered result set.
     *
     * @return true if and only if an ORDER BY clause is necessary for an aggregate window using RANGE.
     */
    default boolean requiresOrderByForRange() {
        return false;
    }

    /**
     * Indicate if and only if the dialect can provide reliable cardinality estimates from its metadata.
     *
     * @return true if and only if provides accurate cardinality estimation.
     */
    default boolean providesCardinalityEstimates() {
        return true;
    }

    /**
     * Some dialects respect null semantics for empty strings that are cast to varchar(n) and some don't.
     * Default render will cast null strings to varchar(n) to maintain null semantics.
     * For example, in Snowflake, where those semantics are not respected, we must use a workaround to maintain null semantics.
     *
     * @return true if and only if the dialect should assume the presence of an empty string when SQL contains a null string literal ''.
     */
    default boolean supportsEmptyStrings() {
        return true;
    }

    /**
     * @return true if and only if the database metadata can supply index cardinalities for multi column keys.
     */
    default boolean supportMultiColumnIndexCardinality() {
        return false;
    }

    /**
     * the default catalog name to pass to JDBC metadata calls
     * defaults to the connection's catalog, or `null` when catalogs are not supported.
     *
     * @param conn the connection from which to derive the default catalog
     */
    default String getDefaultCatalog(Connection conn, Properties options) throws SQLException {
        // In JDBC metadata calls, a null catalog means the catalog is not used to narrow the
        // search.
        return supportsCatalog() ? conn.getCatalog() : null;
    }

    /**
     * query the default schema
     * defaults to the connection's schema.
     */
    default String getDefaultSchema(Connection connection, Properties options) throws SQLException {
        return connection.getSchema();
    }

    default Statement createJdbcStatement(Connection connection) throws SQLException {
        // The statement is forward-only and read-only, so results are read once, front to back.
        return connection.createStatement(
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY);
    }

    default Object getCancellationHandle(Statement statement) throws SQLException {
        // The default handle is null, and the default cancelQuery does not use it.
        return null;
    }

    default void cancelQuery(Statement statement, Object cancellationHandle) throws SQLException {
        statement.cancel();
    }

    default List<String> getCancellationMessages() {
        // A new mutable list is returned on every call, so callers may add to it without affecting
        // later calls.
        return new ArrayList<>();
    }

    default Literal getDateTimeStamp(RelResult theRs, int colOffset) throws SQLException {
        String theStr = theRs.getString(colOffset);
        // Turns a driver string such as "2020-01-02 03:04:05 +5:00" into
        // "2020-01-02T03:04:05+05:00". The first space becomes the date/time separator and the
        // other spaces are dropped. A one-digit offset hour on a whole hour gets a leading zero.
        // In the replacement, $1 is followed by a literal 0 because the pattern has no group 10.
        return Values.literal(theStr.replaceFirst(" ", "T").replaceAll(" ", "").replaceAll("([+-])(\\d):00$", "$10$2:00"),
                Datatype.DATETIMESTAMP);
    }

    static void unparseDateTimeLiteralAsString(final SqlWriter writer, final SqlAbstractDateTimeLiteral literal) {
        // Writes only the quoted formatted value, such as '2020-01-02', with no DATE or TIMESTAMP
        // keyword. The text is not escaped.
        writer.literal("'" + literal.toFormattedString() + "'");
    }

    default RexNode castToVarchar(final RelBuilderContext relBldCtx, final RexNode exprToCast) {
        final RelDataType oldType = exprToCast.getType();

        int newPrecision = defaultVarCharSize();
        // A character type keeps its own length when that is larger. VARCHAR(4000) stays 4000,
        // while CHAR(10) widens to the default 2048.
        if (oldType.getSqlTypeName().getFamily() == SqlTypeFamily.CHARACTER) {
            newPrecision = Math.max(newPrecision, oldType.getPrecision());
        }
        final RelDataType newType = relBldCtx.mRelBuilder.getTypeFactory().createSqlType(SqlTypeName.VARCHAR, newPrecision);

        // no cast needed when the type is neither CHAR nor ANY and is compatible with the VARCHAR type
        if (oldType.getSqlTypeName() != SqlTypeName.CHAR && oldType.getSqlTypeName() != SqlTypeName.ANY && relBldCtx.mRelBuilder.getTypeFactory().leastRestrictive(Lists.newArrayList(newType, oldType)) != null) {
            return exprToCast;
        } else {
            // With matchNullability true, the VARCHAR type takes the nullability of the expression
            // being cast.
            return relBldCtx.mRelBuilder.getRexBuilder().ensureType(newType, exprToCast, true);
        }
    }

    /**
     * @return the maximum precision to use when casting string for VARCHAR type and TEXT fields.
     */
    default int defaultVarCharSize() {
        return 2048;
    }

    default SqlNode literalAskResult(final RelBuilder theRelBuilder) {
        // An ASK result is the character string 'true', not a boolean literal.
        return SqlLiteral.createCharString("true", SqlParserPos.ZERO);
    }

    default RexNode literalNull(final RelBuilder theRelBuilder, RelDataType type) {
        // The requested type is ignored and the literal is always an untyped null.
        return theRelBuilder.literal(null);
    }

    /**
     * see {@link SqlDialect#getCastSpec(RelDataType)}, but we need smarter logic than that,
     * we don't want to ignore character set and collation when dealing with strings.
     *
     * @param type RelDataType to cast
     * @return RelDataType as SqlNode
     */
    SqlNode getCastSpec(RelDataType type);

    default SqlNode noCharSetCast(RelDataType type) {
        if (type instanceof BasicSqlType) {
            // A null charset leaves out any CHARACTER SET clause while precision and scale are
            // kept. Types that are not BasicSqlType use Calcite's generic conversion.
            return new SqlDataTypeSpec(new SqlBasicTypeNameSpec(type.getSqlTypeName(), type.getPrecision(), type.getScale(), null, SqlParserPos.ZERO), SqlParserPos.ZERO);
        }
        return SqlTypeUtil.convertTypeToSpec(type);
    }

    void quoteStringLiteral(StringBuilder buf, String charsetName, String val);

    static void unparsePipesAsConcat(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
        // Rewrites a || b || c as CONCAT(a, b, c), passing every operand of the call.
        new SqlBasicCall(SqlLibraryOperators.CONCAT_FUNCTION, call.getOperandList().toArray(new SqlNode[0]), SqlParserPos.ZERO).unparse(writer, leftPrec, rightPrec);
    }

    /**
     * Writes name(string, start) or name(string, start, length). The length appears only when the
     * call has three operands.
     */
    static void unparseSubstr(SqlWriter writer, SqlCall call, String name) {
        writer.print(name);
        SqlWriter.Frame frame = writer.startList("(", ")");
        call.operand(0).unparse(writer, 0, 0);
        writer.sep(",");
        call.operand(1).unparse(writer, 0, 0);
        if (call.operandCount() == 3) {
            writer.sep(",");
            call.operand(2).unparse(writer, 0, 0);
        }
        writer.endList(frame);
    }

    /**
     * Create a table reference suitable for the dialect
     */
    default List<String> getIdentifierForTable(final RelOptTable theTable) {
        return theTable.getQualifiedName();
    }

    /**
     * Returns the column label for a column in the result set.
     */
    default String getColumnLabel(final ResultSetMetaData theMetadata, final int theColumn) throws SQLException {
        return theMetadata.getColumnLabel(theColumn);
    }

    default RelUnions.UnionStrategy getDefaultUnionStrategy() {
        return RelUnions.UnionStrategy.DEFAULT;
    }

    default SqlParser.ConfigBuilder getParserConfig() {
        // Oracle lexical rules by default: unquoted identifiers are upper-cased and double quotes
        // delimit identifiers.
        return SqlParser.configBuilder().setLex(Lex.ORACLE);
    }

    default boolean supportsUnionStrategy(RelUnions.UnionStrategy theUnionStrategy) {
        return true;
    }

    default boolean supportsRecursiveCte() {
        return false;
    }

    default boolean ignoreTable(String tableTypeName, String tableName) {
        return false;
    }

    default String generateSql(final RelNode thePlan, boolean theCharsetHandling) {
        final VegaRelToSqlConverter sqlConverter = new VegaRelToSqlConverter(this, theCharsetHandling);
        final SqlNode sqlNode = sqlConverter.visitRoot(thePlan).asStatement();
        return sqlNode.toSqlString(this.getCalciteDialect(), false).getSql();
    }

    default RelNode buildSingletonRelNode(RelBuilderContext relBldCtx) {
        return new ValuesTranslator.SingletonTableScan(relBldCtx.getCluster());
    }

    default JdbcTableIndexInfo getTableIndexInfo(Connection connection, String catalogName, String schemaName, String tableName, LinkedHashMap<String, ColumnMetadata> columns) throws SQLException {
        return JdbcConnectionMetadataReader.getTableIndexInfo(connection, catalogName, schemaName, tableName, columns, this);
    }

    default boolean supportsQueryCancellation() {
        return true;
    }

    static VegaSqlDialect getDefault() {
        return getDefault(SqlDialect.EMPTY_CONTEXT);
    }

    static VegaSqlDialect getDefault(SqlDialect.Context c) {
        // The platform-less default is a VegaDefaultDialect labelled ORACLE, not a
        // VegaOracleDialect.
        return getDefault(DatabasePlatform.ORACLE, c);
    }

    static VegaSqlDialect getDefault(DatabasePlatform db, SqlDialect.Context c) {
        return new VegaDefaultDialect(db, c);
    }

    static VegaSqlDialect create(DatabasePlatform db, int majorVersion) {
        return create(db, SqlDialect.EMPTY_CONTEXT
                .withDatabaseProductName(db.name())
                .withDatabaseMajorVersion(majorVersion));
    }

    static VegaSqlDialect create(DatabasePlatform db, SqlDialect.Context c) {
        // CASSANDRA and ELASTICSEARCH ignore the context. SPARQL gets the default dialect labelled
        // with the SPARQL platform.
        switch (db) {
            case ATHENA:
                return new VegaAthenaDialect(c);
            case BIGQUERY:
                return new VegaBigQueryDialect(c);
            case CASSANDRA:
                return new VegaCassandraDialect();
            case DB2:
                return new VegaDb2Dialect(c);
            case DEFAULT:
                return new VegaDefaultDialect(DatabasePlatform.DEFAULT, c);
            case DEFAULT_CDATA:
                return new VegaCdataDialect(c, DatabasePlatform.DEFAULT_CDATA);
            case DERBY:
                return new VegaDerbyDialect(c);
            case ELASTICSEARCH:
                return new VegaElasticsearchDialect();
            case EXASOL:
                return new VegaExasolDialect(c);
            case H2:
                return new VegaH2Dialect(c);
            case HANA:
                return new VegaHanaDialect(c);
            case HIVE:
                return new VegaHiveDialect(c);
            case GOOGLESHEETS:
                return new VegaCdataDialect(c, DatabasePlatform.GOOGLESHEETS);
            case IMPALA:
                return new VegaImpalaDialect(c);
            case JIRA:
                return new VegaCdataDialect(c, DatabasePlatform.JIRA);
            case LDAP_CDATA:
                return new VegaCdataDialect(c, DatabasePlatform.LDAP_CDATA);
            case MONGODB:
                return new VegaMongoDbDialect(c);
            case MSSQL:
                return new VegaMssqlDialect(c);
            case MYSQL:
                return new VegaMysqlDialect(c);
            case ORACLE:
                return new VegaOracleDialect(c);
            case POSTGRESQL:
                return new VegaPostgresqlDialect(c);
            case REDSHIFT:
                return new VegaRedshiftDialect(c);
            case REST:
                return new VegaCdataDialect(c, DatabasePlatform.REST);
            case SALESFORCE_SIMBA:
                return new VegaSalesforceDialect(c);
            case SALESFORCE_CDATA:
                return new VegaCdataDialect(c, DatabasePlatform.SALESFORCE_CDATA);
            case SNOWFLAKE:
                return new VegaSnowflakeDialect(c);
            case SPLUNK:
                return new VegaCdataDialect(c, DatabasePlatform.SPLUNK);
            case SPARKSQL_DATABRICKS:
                return new VegaSparkDatabricksSqlDialect(c);
            case SPARKSQL:
                return new VegaSparkSqlDialect(c);
            case SPARQL:
                return getDefault(DatabasePlatform.SPARQL, c);
            case SYBASE:
                return new VegaSybaseDialect(c);
            case SYNAPSE_DEDICATED:
                return new VegaSynapseDedicatedDialect(c);
            case SYNAPSE_SERVERLESS:
                return new VegaSynapseServerlessDialect(c);
            case TERADATA:
                return new VegaTeradataDialect(c);
            case TRINO:
                return new VegaTrinoDialect(c);
        }
        // Reached only for a DatabasePlatform constant with no case above. A new platform needs a
        // case here, or dialect creation fails.
        throw new IllegalArgumentException("Cannot create dialect for : " + db);
    }

    static VegaSqlDialect create(Connection conn) throws SQLException {
        return create(conn.getMetaData());
    }

    /**
     * Create a dialect from jdbc metadata
     */
    static VegaSqlDialect create(final DatabaseMetaData databaseMetaData) {
        final String databaseProductName;
        final int databaseMajorVersion;
        final int databaseMinorVersion;
        final String driverName;

        try {
            databaseProductName = databaseMetaData.getDatabaseProductName();
            databaseMajorVersion = databaseMetaData.getDatabaseMajorVersion();
            databaseMinorVersion = databaseMetaData.getDatabaseMinorVersion();
            driverName = databaseMetaData.getDriverName();
        } catch (SQLException e) {
            // Metadata failures surface unchecked; no dialect is chosen when the product cannot be
            // read.
            throw new RuntimeException("while detecting database product", e);
        }
        // Upper-casing uses the root locale and the name is trimmed. Product matching is therefore
        // case-insensitive and does not depend on the JVM's default locale.
        final String upperProductName = databaseProductName.toUpperCase(Locale.ROOT)
                .trim();
        final String quoteString = getIdentifierQuoteString(databaseMetaData);
        final SqlDialect.Context c = SqlDialect.EMPTY_CONTEXT
                .withDatabaseProduct(SqlDialect.getProduct(databaseProductName, "UNUSED"))
                .withDatabaseProductName(databaseProductName)
                .withDatabaseMajorVersion(databaseMajorVersion)
                .withDatabaseMinorVersion(databaseMinorVersion)
                .withIdentifierQuoteString(quoteString);

        // A product named PostgreSQL with the driver name RedshiftJDBC is treated as Redshift.
        // This check must run before the switch, which would otherwise choose the PostgreSQL
        // dialect.
        if ("POSTGRESQL".equals(upperProductName) && driverName.equals("RedshiftJDBC")) {
            return new VegaRedshiftDialect(c.withDatabaseProduct(SqlDialect.DatabaseProduct.REDSHIFT));
        }
        switch (upperProductName) {
            case "H2":
                return new VegaH2Dialect(c.withDatabaseProduct(SqlDialect.DatabaseProduct.H2));
            case "APACHE DERBY":
            case "DBMS:CLOUDSCAPE":
                return new VegaDerbyDialect(c);
            case "EXASOLUTION":
                return new VegaExasolDialect(c);
            case "ORACLE":
                return new VegaOracleDialect(c);
            case "MYSQL":
            case "MARIADB":
                return new VegaMysqlDialect(c);
            case "HIVE":
            case "APACHE HIVE":
                return new VegaHiveDialect(c);
            case "IMPALA":
                return new VegaImpalaDialect(c);
            case "MICROSOFT SQL SERVER":
                // Azure Synapse reports itself as SQL Server; tell them apart by engine edition
                try {
                    try (final Statement stmt = databaseMetaData.getConnection().createStatement(); final ResultSet rs = stmt.executeQuery("SELECT CAST(SERVERPROPERTY('EngineEdition') as INT)")) {
                        // Any edition other than the two Synapse values falls through to the SQL
                        // Server dialect. So does any SQLException while running the query.
                        rs.next();
                        int engineEdition = rs.getInt(1);
                        if (engineEdition == SYNAPSE_ANALYTICS) {
                            return new VegaSynapseDedicatedDialect(c);
                        } else if (engineEdition == SYNAPSE_SERVERLESS_SQL_POOL) {
                            return new VegaSynapseServerlessDialect(c);
                        }
                    }
                } catch (SQLException ignore) {
                    // we couldn't execute the query
                }
                return new VegaMssqlDialect(c);
            case "POSTGRESQL":
                return new VegaPostgresqlDialect(c);
            case "ADAPTIVE SERVER ENTERPRISE":
                return new VegaSybaseDialect(c);
            case "TERADATA":
                return new VegaTeradataDialect(c);
            case "HDB":
                return new VegaHanaDialect(c);
            case "AWS.ATHENA":
                return new VegaAthenaDialect(c);
            case "GOOGLE BIGQUERY":
                return new VegaBigQueryDialect(c);
            case "REDSHIFT":
                return new VegaRedshiftDialect(c);
            case "SALESFORCE":
                return new VegaSalesforceDialect(c);
            case "SNOWFLAKE":
                return new VegaSnowflakeDialect(c);
            case "SPARK SQL":
            case "SPARKSQL": {
                // Both Spark product names share this case; the Databricks driver name selects the
                // Databricks variant.
                if (driverName.equals("DatabricksJDBC")) {
                    return new VegaSparkDatabricksSqlDialect(c);
                }
                return new VegaSparkSqlDialect(c);
            }
            case "TRINO":
                return new VegaTrinoDialect(c);
            default:
                // products for CData connections, which otherwise would use default dialect
                if (upperProductName.contains("CDATA")) {
                    if (upperProductName.contains("CDATA JDBC DRIVER FOR SALESFORCE")) {
                        return new VegaCdataDialect(c, DatabasePlatform.SALESFORCE_CDATA);
                    } else if (upperProductName.contains("CDATA JDBC DRIVER FOR GOOGLE SHEETS")) {
                        return new VegaCdataDialect(c, DatabasePlatform.GOOGLESHEETS);
                    } else if (upperProductName.contains("CDATA JDBC DRIVER FOR JIRA")) {
                        return new VegaCdataDialect(c, DatabasePlatform.JIRA);
                    } else if (upperProductName.contains("CDATA JDBC DRIVER FOR SPLUNK")) {
                        return new VegaCdataDialect(c, DatabasePlatform.SPLUNK);
                    } else if (upperProductName.contains("CDATA JDBC DRIVER FOR REST")) {
                        return new VegaCdataDialect(c, DatabasePlatform.REST);
                    } else if (upperProductName.contains("CDATA JDBC DRIVER FOR LDAP")) {
                        return new VegaCdataDialect(c, DatabasePlatform.LDAP_CDATA);
                    } else {
                        return new VegaCdataDialect(c, DatabasePlatform.DEFAULT_CDATA);
                    }
                } else if (upperProductName.contains("POSTGRE")) {
                    return new VegaPostgresqlDialect(c);
                } else if (upperProductName.contains("SQL SERVER")) {
                    return new VegaMssqlDialect(c);
                } else if (upperProductName.contains("SYBASE")) {
                    return new VegaSybaseDialect(c);
                } else if (upperProductName.startsWith("DB2")) {
                    return new VegaDb2Dialect(c);
                } else if (upperProductName.contains("SALESFORCE")) {
                    return new VegaSalesforceDialect(c);
                } else {
                    return new VegaDefaultDialect(DatabasePlatform.DEFAULT, c);
                }
        }
    }

    /**
     * @return the identifier quote string taken from the underlying JDBC data source.
     */
    static String getIdentifierQuoteString(final DatabaseMetaData databaseMetaData) {
        try {
            return databaseMetaData.getIdentifierQuoteString();
        } catch (SQLException e) {
            throw new IllegalArgumentException("cannot deduce identifier quote string", e);
        }
    }

    default String getIdentifierQuoteString(String def) {
        // Quoting an empty name returns only the quote pair, for example two double quotes, so its
        // first character is the opening quote. An empty result means the dialect does not quote
        // identifiers. The argument is used only as the name to quote.
        String identifierQuotes = getCalciteDialect().quoteIdentifier(def);
        if (identifierQuotes.length() == 0) {
            return "";
        } else {
            return identifierQuotes.substring(0, 1);
        }
    }

    /**
     * Default dialect implementation.
     */
    class VegaDefaultDialect extends CalciteSqlDialect implements VegaSqlDialect {

        private final DatabasePlatform db;

        VegaDefaultDialect(DatabasePlatform theDb, SqlDialect.Context c) {
            // The identifier quote is always the double quote, whatever the context or JDBC
            // metadata reported.
            super(c.withIdentifierQuoteString("\""));
            db = theDb;
        }

        @Override
        public SqlDialect getCalciteDialect() {
            return this;
        }

        @Override
        public SqlNode getCastSpec(final RelDataType type) {
            return noCharSetCast(type);
        }

        @Override
        public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
            // Uses the literal quote and escape strings inherited from SqlDialect and ignores
            // charsetName, so no character-set prefix is written. Every closing quote inside the
            // value is replaced by its escaped form.
            buf.append(literalQuoteString);
            buf.append(val.replace(literalEndQuoteString, literalEscapedQuote));
            buf.append(literalEndQuoteString);
        }

        @Override
        public DatabasePlatform getDb() {
            return db;
        }
    }

    /**
     * Describes this dialect as statements about subject, in the vocabulary that
     * Loader.contextFromRdf reads back.
     */
    default Set<com.drasator.stark.Statement> toRdf(IRI subject) {
        Set<com.drasator.stark.Statement> graph = Sets.newHashSet();
        SqlDialect dialect = getCalciteDialect();
        ToRdf.add(graph, subject, Vocab.DATABASE_PLATFORM, Vocab.iriForDatabasePlatform(getDb()));
        String quote = getIdentifierQuoteString("");
        // A dialect without identifier quoting gets no IDENTIFIER_QUOTE_STRING statement at all.
        if (!quote.isEmpty()) {
            ToRdf.add(graph, subject, Vocab.IDENTIFIER_QUOTE_STRING, quote);
        }
        StringBuilder sb = new StringBuilder();
        // Quoting the empty string exposes the literal quotes. The result must be exactly two
        // characters, opening and closing quote, and both must be the same. Otherwise the dialect
        // cannot be described by one quote string, and the checks below throw
        // IllegalArgumentException.
        quoteStringLiteral(sb, null, "");
        Preconditions.checkArgument(sb.length() == 2, "Unexpected literal quotes for dialect %s: %s", this.getDb().toString(), sb.toString());
        String literalQuoteString = sb.substring(0, 1);
        String literalEndQuoteString = sb.substring(1, 2);
        Preconditions.checkArgument(literalQuoteString.equals(literalEndQuoteString), "Expected identical literal begin and end quotes for dialect %s, found %s and %s.", this.getDb().toString(), literalQuoteString, literalEndQuoteString);
        sb.setLength(0);
        // Quoting a lone closing quote and removing the outer pair leaves its escaped form. With '
        // quotes and doubled escaping, the four-quote result leaves two quotes.
        quoteStringLiteral(sb, null, literalEndQuoteString);
        String literalEscapedQuote = sb.substring(1, sb.length() - 1);
        ToRdf.add(graph, subject, Vocab.LITERAL_QUOTE_STRING, literalQuoteString);
        ToRdf.add(graph, subject, Vocab.LITERAL_ESCAPED_QUOTE, literalEscapedQuote);
        // Product, null collation, casings and case sensitivity come from the underlying Calcite
        // dialect, not from this interface.
        IRI databaseProduct = Vocab.iriForDatabaseProduct(dialect.getDatabaseProduct());
        ToRdf.add(graph, subject, Vocab.DATABASE_PRODUCT, databaseProduct);
        IRI nullCollation = Vocab.iriForNullCollation(dialect.getNullCollation());
        ToRdf.add(graph, subject, Vocab.NULL_COLLATION, nullCollation);
        ToRdf.add(graph, subject, Vocab.UNQUOTED_CASING, Vocab.iriForCasing(dialect.getUnquotedCasing()));
        ToRdf.add(graph, subject, Vocab.QUOTED_CASING, Vocab.iriForCasing(dialect.getQuotedCasing()));
        ToRdf.add(graph, subject, Vocab.CASE_SENSITIVE, Values.literal(dialect.isCaseSensitive()));
        return graph;
    }

    class Loader {
        public static VegaSqlDialect fromRdf(IRI name, StatementsIndex graph) {
            // The platform is stored as the local name of the IRI from
            // Vocab.iriForDatabasePlatform. The platform's toString must therefore equal its
            // constant name for valueOf to succeed. An unknown name throws
            // IllegalArgumentException.
            DatabasePlatform db = DatabasePlatform.valueOf(graph.lookupName(name, Vocab.DATABASE_PLATFORM));
            return getLoader(db).fromRdf(name, db, graph);
        }

        /**
         * Only these four platforms have their own loader. Every other platform is rebuilt from
         * the stored context through create.
         */
        private static Loader getLoader(DatabasePlatform db) {
            switch (db) {
                case HIVE:
                    return new VegaHiveDialect.Loader();
                case MSSQL:
                    return new VegaMssqlDialect.Loader();
                case MYSQL:
                    return new VegaMysqlDialect.Loader();
                case ORACLE:
                    return new VegaOracleDialect.Loader();
                default:
                    return new VegaSqlDialect.Loader();
            }
        }

        /**
         * Only the fields toRdf writes are read back, so the rebuilt context carries no database
         * version.
         */
        public SqlDialect.Context contextFromRdf(IRI name, StatementsIndex graph) {
            String identifierQuoteString = graph.lookupString(name, Vocab.IDENTIFIER_QUOTE_STRING);
            String literalQuoteString = graph.lookupString(name, Vocab.LITERAL_QUOTE_STRING);
            String literalEscapedQuote = graph.lookupString(name, Vocab.LITERAL_ESCAPED_QUOTE);
            // Enum values are stored by constant name, so renaming a constant in these enums
            // breaks reading descriptions already written.
            SqlDialect.DatabaseProduct databaseProduct = SqlDialect.DatabaseProduct.valueOf(graph.lookupName(name, Vocab.DATABASE_PRODUCT));
            NullCollation nullCollation = NullCollation.valueOf(graph.lookupName(name, Vocab.NULL_COLLATION));
            Casing unquotedCasing = Casing.valueOf(graph.lookupName(name, Vocab.UNQUOTED_CASING));
            Casing quotedCasing = Casing.valueOf(graph.lookupName(name, Vocab.QUOTED_CASING));
            boolean caseSensitive = Literal.booleanValue(graph.lookupLiteral(name, Vocab.CASE_SENSITIVE));

            return SqlDialect.EMPTY_CONTEXT
                    .withIdentifierQuoteString(identifierQuoteString)
                    .withLiteralQuoteString(literalQuoteString)
                    .withLiteralEscapedQuoteString(literalEscapedQuote)
                    .withDatabaseProduct(databaseProduct)
                    .withNullCollation(nullCollation)
                    .withUnquotedCasing(unquotedCasing)
                    .withQuotedCasing(quotedCasing)
                    .withCaseSensitive(caseSensitive)
                    ;
        }

        public VegaSqlDialect fromRdf(IRI name, DatabasePlatform db, StatementsIndex graph) {
            // This goes through create. A platform whose case there ignores the context, such as
            // CASSANDRA or ELASTICSEARCH, gets a fresh dialect, and the stored quoting and casing
            // are not used.
            return VegaSqlDialect.create(db, contextFromRdf(name, graph));
        }

    }

    class Vocab {
        /**
         * Both toRdf and Loader use these IRIs. Changing them makes earlier-written dialect
         * descriptions unreadable.
         */
        public static final String NS = "http://system.drasator.com/registry/vegaSqlDialect/";

        public static final IRI TYPE = Values.iri("http://system.drasator.com/registry/", "VegaSqlDialect");

        public static final String DATABASE_PLATFORM_NS = NS + "db/";
        public static final String DATABASE_PRODUCT_NS = NS + "databaseProduct/";
        public static final String NULL_COLLATION_NS = NS + "nullCollation/";
        public static final String CASING_NS = NS + "casing/";

        public static final IRI DATABASE_PLATFORM = Values.iri(NS, "databasePlatform");
        public static final IRI DATABASE_MAJOR_VERSION = Values.iri(NS, "databaseMajorVersion");
        public static final IRI DATABASE_MINOR_VERSION = Values.iri(NS, "databaseMinorVersion");
        public static final IRI IDENTIFIER_QUOTE_STRING = Values.iri(NS, "identifierQuoteString");
        public static final IRI LITERAL_QUOTE_STRING = Values.iri(NS, "literalQuoteString");
        public static final IRI LITERAL_ESCAPED_QUOTE = Values.iri(NS, "literalEscapedQuote");
        public static final IRI DATABASE_PRODUCT = Values.iri(NS, "databaseProduct");
        public static final IRI NULL_COLLATION = Values.iri(NS, "nullCollation");
        public static final IRI UNQUOTED_CASING = Values.iri(NS, "unquotedCasing");
        public static final IRI QUOTED_CASING = Values.iri(NS, "quotedCasing");
        public static final IRI CASE_SENSITIVE = Values.iri(NS, "caseSensitive");

        public static IRI iriForDatabasePlatform(DatabasePlatform db) {
            return Values.iri(DATABASE_PLATFORM_NS, db.toString());
        }

        public static IRI iriForDatabaseProduct(SqlDialect.DatabaseProduct databaseProduct) {
            return Values.iri(DATABASE_PRODUCT_NS, databaseProduct.toString());
        }

        public static IRI iriForNullCollation(NullCollation nullCollation) {
            return Values.iri(NULL_COLLATION_NS, nullCollation.toString());
        }

        public static Value iriForCasing(Casing casing) {
            return Values.iri(CASING_NS, casing.toString());
        }
    }

    /**
     * Converts an RDF value into a literal node of the given SQL type.
     *
     * @return the typed literal node, or null if the value cannot be represented in the given type.
     */
    default RexNode valueToTypedRexNodeOrNull(final RelBuilderContext relBldCtx, final Value value, final RelDataType type) {
        if (type.getSqlTypeName() == SqlTypeName.VARBINARY || type.getSqlTypeName() == SqlTypeName.BINARY) {
            final ByteString byteString;
            try {
                // Hyphens are stripped so both plain hex and the hyphenated 8-4-4-4-12 form parse
                // to the same bytes; 32 hex digits give 16 bytes. Text that is not hex makes
                // ByteString.of throw, and the value is reported as not representable.
                byteString = ByteString.of(Value.lex(value).replaceAll("-", ""), 16);
                RelBuilder relBuilder = relBldCtx.mRelBuilder;
                RexBuilder rexBuilder = relBuilder.getRexBuilder();
                RexNode rexLiteral = rexBuilder.makeLiteral(byteString, type, true);
                return rexBuilder.ensureType(type, rexLiteral, false);
            } catch (IllegalArgumentException ignore) {
                return null;
            }
        } else if (type.getSqlTypeName() == SqlTypeName.TIMESTAMP_WITH_LOCAL_TIME_ZONE) {
            if (value instanceof Literal) {
                try {
                    Literal l = (Literal) value;
                    // The calendar is cloned before setTimezone, so the adjustment stays on this
                    // copy.
                    XMLGregorianCalendar calValue = (XMLGregorianCalendar) Literal.calendarValue(l).clone();
                    if (calValue.getTimezone() == DatatypeConstants.FIELD_UNDEFINED) {
                        // force default to UTC
                        calValue.setTimezone(0);
                    }
                    l = Values.literal(calValue);
                    DateTimeStampCast dateTimeStampCast = new DateTimeStampCast();
                    ValueOrError valueOrError = dateTimeStampCast.evaluate(l);
                    if (valueOrError.isError()) {
                        return null;
                    }
                    String string = Value.lex(valueOrError.value());
                    // A lexical form such as "2021-03-04T05:06:07.000Z" becomes "2021-03-04
                    // 05:06:07.000" here and "2021-03-04 05:06:07" after the next step. A fraction
                    // such as ".500" is kept whole. Only a Z is removed, not a numeric offset.
                    string = string.replace('T', ' ');
                    string = string.replace("Z", "");

                    // drop a fractional part made only of zeros
                    string = string.replaceFirst("\\.0*$", "");
                    final TimestampString timestampString = new TimestampString(string);
                    final RexBuilder rexBuilder = relBldCtx.mRelBuilder.getRexBuilder();
                    // Precision 3 keeps milliseconds.
                    final RexNode rexLiteral = rexBuilder.makeTimestampWithLocalTimeZoneLiteral(timestampString, 3);
                    return rexBuilder.ensureType(type, rexLiteral, false);
                } catch (final IllegalArgumentException e) {
                    return null;
                }
            }
        } else if (type.getSqlTypeName() == SqlTypeName.DATE) {
            if (value instanceof Literal) {
                try {
                    Literal l = (Literal) value;
                    XMLGregorianCalendar calValue = (XMLGregorianCalendar) Literal.calendarValue(l).clone();
                    l = Values.literal(calValue);
                    XsdDateCast xsdDateCast = new XsdDateCast();
                    ValueOrError valueOrError = xsdDateCast.evaluate(l);
                    if (valueOrError.isError()) {
                        return null;
                    }
                    String string = Value.lex(valueOrError.value());
                    final DateString dateString = new DateString(string);
                    final RexBuilder rexBuilder = relBldCtx.mRelBuilder.getRexBuilder();
                    final RexNode rexLiteral = rexBuilder.makeDateLiteral(dateString);
                    return rexBuilder.ensureType(type, rexLiteral, false);
                } catch (final IllegalArgumentException e) {
                    return null;
                }
            }
        } else if (type.getFamily() == SqlTypeFamily.NUMERIC) {
            if (value instanceof Literal) {
                // Decimal is tried first so exact values keep all their digits. The value is read
                // as a double only when that cast fails.
                ValueOrError valueOrError = new DecimalCast().evaluate(value);
                // fall back to a double cast when the value is not a valid decimal
                if (valueOrError.isError()) {
                    valueOrError = new DoubleCast().evaluate(value);
                }
                if (!valueOrError.isError()) {
                    try {
                        Value valueToConvert = valueOrError.value();
                        if (type.getSqlTypeName() == SqlTypeName.INTEGER
                                 || type.getSqlTypeName() == SqlTypeName.SMALLINT
                                 || type.getSqlTypeName() == SqlTypeName.BIGINT) {
                            // The cast result is a BigDecimalLiteral or, after the fallback, a
                            // DoubleLiteral. longValueExact turns 3.0 into 3. It throws for 2.5 or
                            // for anything outside the long range, and the catch below returns
                            // null.
                            BigDecimal decimalValue = valueToConvert instanceof BigDecimalLiteral ? ((BigDecimalLiteral) valueToConvert).decimalValue() : BigDecimal.valueOf(((DoubleLiteral) valueToConvert).doubleValue());
                            long longValue = decimalValue.longValueExact();
                            valueToConvert = Values.literal(longValue);
                            return this.valueToRexNodeOrNull(relBldCtx, valueToConvert, type);
                        } else if (type.getSqlTypeName() == SqlTypeName.FLOAT
                                    || type.getSqlTypeName() == SqlTypeName.DOUBLE) {
                            BigDecimal decimalValue = Literal.decimalValue((Literal)valueToConvert);
                            // A negative scale, as in 1E+3 (unscaled 1, scale -3), becomes 1000
                            // with scale 0. Raising the scale only adds digits, so nothing is
                            // rounded.
                            if (decimalValue.scale() < 0) {
                                decimalValue = decimalValue.setScale(0);
                            }
                            return relBldCtx.mRelBuilder.getRexBuilder().makeApproxLiteral(decimalValue, type);
                        } else {
                            // Other numeric types, such as DECIMAL, receive the original value,
                            // not the cast result.
                            return this.valueToRexNodeOrNull(relBldCtx, value, type);
                        }
                    } catch (ArithmeticException e) {
                        // the value has a fraction or doesn't fit in a long
                        return null;
                    }
                }
            }
        } else if (type.getSqlTypeName() == SqlTypeName.BOOLEAN) {
            if (value instanceof Literal) {
                ValueOrError valueOrError = new BooleanCast().evaluate(value);
                if (!valueOrError.isError()) {
                    return this.valueToRexNodeOrNull(relBldCtx, valueOrError.value(), type);
                }
            }
        } else if (type.getSqlTypeName() == SqlTypeName.VARCHAR) {
            if (value instanceof Literal) {
                ValueOrError valueOrError = new StringCast().evaluate(value);
                if (!valueOrError.isError()) {
                    // Precision -1 means no length limit. A string longer than the declared
                    // length, counted in UTF-16 chars, is rejected rather than truncated.
                    if (type.getPrecision() == -1
                            || type.getPrecision() >= ((Literal) valueOrError.value()).label().length()) {
                        return this.valueToRexNodeOrNull(relBldCtx, valueOrError.value(), type);
                    } else {
                        return null;
                    }
                }
            } else if (value instanceof IRI) {
                return this.valueToRexNodeOrNull(relBldCtx, value, type);
            }
        } else {
            // Every remaining type, CHAR included, receives the value whether or not it is a
            // literal.
            return this.valueToRexNodeOrNull(relBldCtx, value, type);
        }
        // Reached when a typed branch gets a non-literal value or its cast fails.
        return null;
    }

    /**
     * Every branch above ends here, so overriding this changes the final step of all of them.
     */
    default RexNode valueToRexNodeOrNull(final RelBuilderContext relBldCtx, final Value value, final RelDataType type) {
        return relBldCtx.toRexLiteral(value, type);
    }

    default void unparseLiteral(RexLiteral rexLiteral, SqlLiteral sqlLiteral, SqlWriter writer, int leftPrec, int rightPrec) {
        // binary values are written as strings, 16-byte values in UUID form
        if (rexLiteral.getType().getSqlTypeName() == SqlTypeName.VARBINARY) {
                // This cast relies on a VARBINARY RexLiteral being unparsed as a
                // SqlBinaryStringLiteral.
                SqlBinaryStringLiteral x = (SqlBinaryStringLiteral) sqlLiteral;
                Object value = x.getValue();
                assert value instanceof BitString;
                String s = ((BitString) value).toHexString();
                // 32 hex digits are 16 bytes. They are printed in hyphenated 8-4-4-4-12 groups,
                // which the binary branch of valueToTypedRexNodeOrNull accepts back. Other lengths
                // are printed as bare hex in quotes. Only VARBINARY is handled here; BINARY
                // literals take the normal unparse.
                if (s.length() == 32) {
                    writer.literal("'" + s.substring(0, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16) + "-" + s.substring(16, 20) + "-" + s.substring(20, 32) + "'");

                } else {
                    writer.literal("'" + s + "'");
                }
        } else {
            sqlLiteral.unparse(writer, leftPrec, rightPrec);
        }
    }

    default String getResultString(final ResultSet resultSet, final int col) throws SQLException {
        return resultSet.getString(col);
    }
}
