package com.selrobex.drasator.virtual.vega.dialect;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.SqlBinaryStringLiteral;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.Db2SqlDialect;
import org.apache.calcite.util.BitString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DB2 dialect.
 * <p>
 * Handles query cancellation.
 */
public class VegaDb2Dialect extends Db2SqlDialect implements VegaSqlDialect {

  private static final Logger LOGGER = LoggerFactory.getLogger(VegaDb2Dialect.class);

  public static final DatabasePlatform DB = DatabasePlatform.DB2;

  public VegaDb2Dialect(SqlDialect.Context context) {
    // The identifier quote character comes from DatabasePlatform.DB2.
    super(context.withIdentifierQuoteString(DB.mIdentifierQuoteCharacter));
  }

  @Override
  public DatabasePlatform getDb() {
    return DB;
  }

  @Override
  public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
    buf.append(this.literalQuoteString);
    buf.append(val.replace(this.literalEndQuoteString, literalEscapedQuote));
    buf.append(this.literalEndQuoteString);
  }

  @Override
  public void unparseLiteral(RexLiteral rexLiteral, SqlLiteral sqlLiteral, SqlWriter writer, int leftPrec, int rightPrec) {
    // Binary literals use DB2's BX hex form.
    if (sqlLiteral instanceof SqlBinaryStringLiteral) {
      Object value = sqlLiteral.getValue();
      assert value instanceof BitString;

      // Example: BX'66726565'
      writer.literal("BX'" +  ((BitString) value).toHexString() + "'");
    } else {
      VegaSqlDialect.super.unparseLiteral(rexLiteral, sqlLiteral, writer, leftPrec, rightPrec);
    }
  }

  @Override
  public boolean isTableUpperCased() {
    return true;
  }

  @Override
  public boolean supportsCatalog() {
    return false;
  }

  /**
   * Uses the session user as the default schema.
   */
  @Override
  public String getDefaultSchema(Connection conn, Properties options) throws SQLException {
    // SYSIBM.SYSDUMMY1 has exactly one row, so the first row holds the session user. This runs a
    // query on the connection.
    try (Statement stmt = conn.createStatement()) {
      String schemaQuery = "SELECT SESSION_USER USER FROM SYSIBM.SYSDUMMY1";
      try (ResultSet rs = stmt.executeQuery(schemaQuery)) {
        rs.next();
        return rs.getString(1);
      }
    }
  }

  /**
   * Looks up the application handle of the statement's connection.
   * @param stmt current statement on the DB2 connection.
   * @return application handle to be used in the cancellation request;
   * @throws SQLException
   */
  @Override
  public Object getCancellationHandle(Statement stmt) throws SQLException {
    // Passing a NULL handle to WLM_GET_CONN_ENV selects the connection that runs this query. It
    // runs on the given statement, so the handle belongs to that statement's connection. The
    // result is returned as a boxed Integer.
    String q = "SELECT application_handle \n" +
      "FROM TABLE (\n" +
      "   WLM_GET_CONN_ENV(\n" +
      "      cast(NULL as bigint))\n" +
      "   ) connenv";

    try (ResultSet rs= stmt.executeQuery(q)) {
      rs.next();
      return rs.getInt(1);
    }
  }

  /**
   * Cancels the running activity of the given application handle through WLM_CANCEL_ACTIVITY.
   *
   * @param stmt current statement on the DB2 connection.
   * @param applicationHandle application handle to be used in the cancellation request;
   *                          should really be an Integer but keeping it in its more generic form less tied to implementation.
   * @throws SQLException
   */
  @Override
  public void cancelQuery(Statement stmt, Object applicationHandle) throws SQLException {
    Connection conn = stmt.getConnection();

    // Get the unit of work id, and activity id for the request.
    String queryUowAndActivity = "SELECT UOW_ID, ACTIVITY_ID, LOCAL_START_TIME, ACTIVITY_STATE, ACTIVITY_TYPE, STMT_TEXT " +
      "FROM TABLE(SYSPROC.MON_GET_ACTIVITY(" + applicationHandle + ", -1)) " +
      "WHERE STMT_TEXT NOT LIKE '%SYSPROC.MON_GET_ACTIVITY%'";

    // With debug logging on, the activity query runs one extra time. Every row is printed to
    // standard output, with JDBC's 1-based column indexes.
    if (LOGGER.isDebugEnabled()) {
      try (ResultSet rs = conn.createStatement().executeQuery(queryUowAndActivity)) {
        ResultSetMetaData rsmd = rs.getMetaData();

        int results = 0;
        while(rs.next()) {
          System.out.println("== Row " + ++results);
          for (int col = 0; col < rsmd.getColumnCount(); col++) {
            System.out.println(rsmd.getColumnLabel(col + 1) + ": " + rs.getString(col + 1));
          }
        }

        if (results == 0) {
          System.out.println("<no results>");
        }
      }
    }
    int uowId;
    int activityId;
    try (ResultSet rs = conn.createStatement().executeQuery(queryUowAndActivity)) {
      // If no activity is found, a warning is logged and nothing is cancelled. Otherwise only the
      // first row's UOW_ID and ACTIVITY_ID are used.
      if (!rs.next()) {
        LOGGER.warn("Cannot find session context to cancel query. Application handle " + applicationHandle);
        return;
      }

      uowId = rs.getInt(1);
      activityId = rs.getInt(2);
    }
    String callCancelStoredProc = "CALL WLM_CANCEL_ACTIVITY(" + applicationHandle + ", " + uowId + ", " + activityId + ")";
    // A failed cancel is logged and not rethrown, so the caller cannot tell whether it worked.
    try (CallableStatement callable = conn.prepareCall(callCancelStoredProc)) {
        callable.execute();
    } catch (SQLException ex) {
      LOGGER.warn("Failed to cancel query with: " + callCancelStoredProc, ex);
    }
  }

}
