/*
 * Generates Exasol SQL on top of HanaSqlDialect and answers Exasol's capability questions for the
 * Vega layer. String literals escape only the closing quote, and CONCAT goes through
 * NullStrictConcatUnparser. The parser folds unquoted names to upper case, keeps quoted names as
 * written, and treats names case-sensitively. The shared metadata lookup supplies table info, and
 * the EXA_DBA_TABLES system table is queried only when its row count is NaN.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.calcite.NullStrictConcatUnparser;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.ColumnMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableIndexInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.avatica.util.Quoting;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;

public class VegaExasolDialect extends HanaSqlDialect implements VegaSqlDialect {

  /**
   * Per-instance helper, used only by getTableIndexInfo for the row-count fallback.
   */
  private final RowCountFromSystemTable mRowCountFromSystemTable = new RowCountFromSystemTable();

  public VegaExasolDialect(final SqlDialect.Context context) {
    // The context is passed unchanged, so quoting settings come from the caller and the parent
    // dialect.
    super(context);
  }

  @Override
  public DatabasePlatform getDb() {
    return DatabasePlatform.EXASOL;
  }

  @Override
  public boolean isTableUpperCased() {
    return true;
  }

  @Override
  public SqlNode getCastSpec(final RelDataType type) {
    return noCharSetCast(type);
  }

  @Override
  public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
    buf.append(this.literalQuoteString);
    buf.append(val.replace(this.literalEndQuoteString, literalEscapedQuote));
    buf.append(this.literalEndQuoteString);
  }

  @Override
  public void unparseCall(SqlWriter writer, SqlCall call, int leftPrec, int rightPrec) {
    if (call.getOperator() == SqlStdOperatorTable.CONCAT) {
      // CONCAT is printed with explicit null checks around its operands. All other calls go to the
      // parent dialect.
      NullStrictConcatUnparser.unparseConcatWithNullChecks(writer, call, leftPrec, rightPrec);
    } else {
      super.unparseCall(writer, call, leftPrec, rightPrec);
    }
  }


  @Override
  public boolean supportsValuesList() {
    return true;
  }

  @Override
  public boolean supportsEmptyStrings() {
    return false;
  }

  @Override
  public int defaultLimitToUseWithOffset() {
    // This is the limit paired with an offset when none is given; Integer.MAX_VALUE (2147483647)
    // acts as no upper bound.
    return Integer.MAX_VALUE;
  }

  @Override
  public boolean requiresOrderByForOffset() {
    return true;
  }

  @Override
  public SqlParser.ConfigBuilder getParserConfig() {
    // Unquoted names fold to upper case and double-quoted names keep their case. Matching is
    // case-sensitive, so a quoted "orders" and an unquoted ORDERS are different names.
    return SqlParser.configBuilder()
        .setUnquotedCasing(Casing.TO_UPPER)
        .setQuotedCasing(Casing.UNCHANGED)
        .setQuoting(Quoting.DOUBLE_QUOTE)
        .setCaseSensitive(true);
  }

  @Override
  public JdbcTableIndexInfo getTableIndexInfo(Connection connection, String catalogName, String schemaName, String tableName,
                                              LinkedHashMap<String, ColumnMetadata> columns) throws SQLException {
    JdbcTableIndexInfo indexInfo = VegaSqlDialect.super.getTableIndexInfo(connection, catalogName, schemaName, tableName, columns);
    // Here NaN, not null, marks a missing row count. The fallback query filters on TABLE_SCHEMA
    // and TABLE_NAME, bound from schemaName and tableName.
    if (indexInfo.getRowCount().isNaN()) {
      // fall back to the row count in the system table
      String metadataTable = "EXA_DBA_TABLES";
      indexInfo.setRowCount(mRowCountFromSystemTable.getRowCount(connection,
          metadataTable,
          "SELECT TABLE_ROW_COUNT FROM " + metadataTable + " where TABLE_SCHEMA = ? AND TABLE_NAME = ?", schemaName, tableName));
    }
    return indexInfo;
  }

  @Override
  public boolean supportsQueryCancellation() {
    return false;
  }

}
