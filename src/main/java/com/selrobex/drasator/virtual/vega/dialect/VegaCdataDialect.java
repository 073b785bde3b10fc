/*
 * Renders SQL for CDATA-backed sources by reusing the SQL Server dialect without TOP. The
 * identifier quote and several capability answers come from the DatabasePlatform passed in. Row
 * limits are written only as LIMIT, and both LIMIT and OFFSET require an ORDER BY. Cardinality
 * estimates are turned off for Google Sheets, and foreign keys are turned off for Google Sheets
 * and Salesforce CDATA. A SUBSTRING with two operands gets a default length argument before the
 * parent unparses it.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.calcite.config.Lex;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.MssqlSqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;

/**
 * Dialect for CDATA databases which don't support TOP.
 */
public class VegaCdataDialect extends MssqlSqlDialect implements VegaSqlDialect {

  /**
   * Fixed at construction. getDb returns it, and the capability methods below branch on it.
   */
  private final DatabasePlatform mPlatform;

  public VegaCdataDialect(SqlDialect.Context context, DatabasePlatform platform) {
    // The identifier quote comes from the platform, so each CDATA source can use its own quote
    // character.
    super(context.withIdentifierQuoteString(platform.mIdentifierQuoteCharacter));
    mPlatform = platform;
  }

  @Override
  public boolean providesCardinalityEstimates() {
    // google sheets doesn't provide a cardinality estimates for a table
    return mPlatform != DatabasePlatform.GOOGLESHEETS;
  }

  @Override
  public String getDefaultSchema(Connection conn, Properties options) throws SQLException {
    // Drivers that throw UnsupportedOperationException or do not implement getSchema fall back to
    // the catalog name. A SQLException from either call still propagates.
    try {
      return conn.getSchema();
    } catch (UnsupportedOperationException | AbstractMethodError e) {
      // AbstractMethodError for drivers which don't implement getSchema
      return conn.getCatalog();
    }
  }

  @Override
  public DatabasePlatform getDb() {
    return mPlatform;
  }

  @Override
  public SqlNode getCastSpec(RelDataType type) {
    return noCharSetCast(type);
  }

  /**
   * Offset and fetch both go through the LIMIT form. Because unparseTopN is empty, a row limit is
   * never written twice.
   */
  @Override
  public void unparseOffsetFetch(SqlWriter writer, SqlNode offset, SqlNode fetch) {
    // offset and fetch are written as LIMIT
    unparseFetchUsingLimit(writer, offset, fetch);
  }

  @Override
  public void unparseTopN(SqlWriter writer, SqlNode offset, SqlNode fetch){
    // no-op: This dialect doesn't support TOP for CDATA database
  }

  /**
   * Updates unparseCall for special handling of CDATA backed external sources.
   */
  @Override
  public void unparseCall(final SqlWriter writer,
                          final SqlCall call,
                          final int leftPrec,
                          final int rightPrec) {

    // A two-operand SUBSTRING (string, start) is rebuilt by the MSSQL dialect helper with a
    // default length, so the parent always receives the three-argument form.
    if (call.getOperator() == SqlStdOperatorTable.SUBSTRING && call.operandCount() == 2) {
      super.unparseCall(writer,
          VegaMssqlDialect.defaultSubstrLenArg(call),
          leftPrec,
          rightPrec);
    } else {
      super.unparseCall(writer, call, leftPrec, rightPrec);
    }
  }

  @Override
  public SqlParser.ConfigBuilder getParserConfig() {
    return SqlParser.configBuilder().setLex(Lex.SQL_SERVER);
  }

  @Override
  public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
    buf.append(this.literalQuoteString);
    // Only the closing quote string is escaped. Backslashes pass through unchanged.
    buf.append(val.replace(this.literalEndQuoteString, literalEscapedQuote));
    buf.append(this.literalEndQuoteString);
  }

  @Override
  public boolean requiresOrderByForLimit() {
    // Both LIMIT and OFFSET report that they need an ORDER BY.
    return true;
  }

  @Override
  public boolean requiresOrderByForOffset() {
    return true;
  }

  @Override
  public boolean supportsForeignKeys() {
    // Salesforce CDATA and Google Sheets report no foreign keys, and every other platform reports
    // them.
    if (mPlatform == DatabasePlatform.SALESFORCE_CDATA) {
      return false;
    }
    return mPlatform != DatabasePlatform.GOOGLESHEETS;
  }

  @Override
  public String quoteIdentifier(final String val) {
    return super.quoteIdentifier(val);
  }
}
