/*
 * Generates BigQuery SQL from Calcite trees and answers the Vega layer's capability questions for
 * BigQuery. The constructor sets backslash-quote as the escaped quote, and quoteStringLiteral
 * relies on that after doubling every backslash. Casts, binary literals, CONCAT, YEAR, SUBSTRING,
 * UNION ALL and SELECT calls get BigQuery-specific output, and every other node goes to
 * BigQuerySqlDialect. Table metadata comes from the shared VegaSqlDialect lookup. The dataset's
 * __TABLES__ table is queried through the held RowCountFromSystemTable helper only when that
 * lookup returns no row count.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.rdbms.metadata.ColumnMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableIndexInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;

import org.apache.calcite.avatica.util.Casing;
import org.apache.calcite.config.Lex;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.sql.SqlBinaryStringLiteral;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDataTypeSpec;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlLiteral;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlSelect;
import org.apache.calcite.sql.SqlSetOperator;
import org.apache.calcite.sql.SqlUserDefinedTypeNameSpec;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.BigQuerySqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.util.BitString;

public class VegaBigQueryDialect extends BigQuerySqlDialect implements VegaSqlDialect {

  /**
   * Per-instance helper, used only by getTableIndexInfo when the generic metadata lookup has no
   * row count.
   */
  private final RowCountFromSystemTable mRowCountFromSystemTable = new RowCountFromSystemTable();

  public VegaBigQueryDialect(SqlDialect.Context context) {
    // use backslash for escaping single quotes within a string.
    super(context.withLiteralEscapedQuoteString("\\\'"));
  }

  @Override
  public DatabasePlatform getDb() {
    return DatabasePlatform.BIGQUERY;
  }

  @Override
  public boolean supportsForeignKeys() {
    return false;
  }

  @Override
  public boolean isTableUpperCased() {
    return true;
  }

  @Override
  public SqlNode getCastSpec(RelDataType type) {
    // VARCHAR and CHAR become STRING, and BIGINT becomes NUMERIC. These are written as
    // user-defined type names so the name is emitted exactly as given. Every other type gets the
    // cast spec without a character set.
    switch (type.getSqlTypeName()) {
      case VARCHAR:
      case CHAR:
        return new SqlDataTypeSpec(
            new SqlUserDefinedTypeNameSpec("STRING", SqlParserPos.ZERO), SqlParserPos.ZERO);
      case BIGINT:
        return new SqlDataTypeSpec(
            new SqlUserDefinedTypeNameSpec("NUMERIC", SqlParserPos.ZERO), SqlParserPos.ZERO);
      default:
        return noCharSetCast(type);
    }
  }

  @Override
  public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
    buf.append(this.literalQuoteString);
    // Backslashes are doubled before quotes are replaced, so the backslash added by the quote
    // escape is not doubled again. For example, it's becomes 'it\'s' and a\b becomes 'a\\b'. In
    // the reverse order, \' would turn into \\' and end the string early.
    buf.append(val.replace("\\", "\\\\").replace(this.literalEndQuoteString, literalEscapedQuote));
    buf.append(this.literalEndQuoteString);
  }

  @Override
  public SqlParser.ConfigBuilder getParserConfig() {
    // Parsing uses MySQL lexical rules (backtick quoting) and folds unquoted identifiers to upper
    // case, which matches isTableUpperCased returning true.
    return SqlParser.configBuilder().setLex(Lex.MYSQL).setUnquotedCasing(Casing.TO_UPPER);
  }

  @Override
  public JdbcTableIndexInfo getTableIndexInfo(Connection connection, String catalogName, String schemaName, String tableName,
                                              LinkedHashMap<String, ColumnMetadata> columns) throws SQLException {
    JdbcTableIndexInfo indexInfo = VegaSqlDialect.super.getTableIndexInfo(connection, catalogName, schemaName, tableName, columns);
    // A null row count means the generic lookup found none. Tables that already have a count skip
    // the extra query.
    if (indexInfo.getRowCount() == null) {
      // fall back to the dataset's __TABLES__ metadata table
      String metadataTable = schemaName + ".__TABLES__";
      // schemaName is bound as dataset_id and tableName as table_id. The schema name is also
      // spliced into the table reference itself, for example mydataset.__TABLES__.
      indexInfo.setRowCount(mRowCountFromSystemTable.getRowCount(connection,
          metadataTable,
          "SELECT `row_count` FROM " + metadataTable + " where `dataset_id` = ? AND `table_id` = ?", schemaName, tableName));
    }
    return indexInfo;
  }

  /**
   * {@inheritDoc}
   *
   * UNION ALL calls are unparsed directly through their operator.
   */
  @Override
  public void unparseCall(SqlWriter writer,
                          SqlCall call,
                          int leftPrec,
                          int rightPrec) {
    // Branches are tested in order and the first match wins, so the operator-specific rewrites run
    // before the generic SELECT and fallback branches.
    if (call.getOperator() == SqlStdOperatorTable.CONCAT) {
      VegaSqlDialect.unparsePipesAsConcat(writer, call, leftPrec, rightPrec);
    } else if (call.getKind() == SqlKind.UNION && ((SqlSetOperator) call.getOperator()).isAll()) {
      call.getOperator().unparse(writer, call, leftPrec, rightPrec);
    } else if (call.getOperator() == SqlStdOperatorTable.YEAR) {
      // YEAR is rendered through the Oracle dialect's EXTRACT-based helper.
      VegaOracleDialect.unparseYearUsingExtract(writer, call, leftPrec, rightPrec);
    } else if (call.getOperator() == SqlStdOperatorTable.SUBSTRING) {
      VegaSqlDialect.unparseSubstr(writer, call, "SUBSTR");
    } else if (call.getKind() == SqlKind.SELECT) {
      // A SELECT is first rewritten by a transformer set up for a target without empty grouping
      // set support, and the parent dialect then prints the result.
      super.unparseCall(writer,
          ConstantGroupByTransformer.noEmptyGroupingSetSupport().transform((SqlSelect) call),
          leftPrec,
          rightPrec);
    } else {
      super.unparseCall(writer,
          call,
          leftPrec,
          rightPrec);
    }
  }

  @Override
  public void unparseLiteral(RexLiteral rexLiteral, SqlLiteral sqlLiteral, SqlWriter writer, int leftPrec, int rightPrec) {
    if (sqlLiteral instanceof SqlBinaryStringLiteral) {
      Object value = sqlLiteral.getValue();
      assert value instanceof BitString;

      // Example: CAST('66726565' AS BYTES FORMAT 'HEX')
      writer.literal("CAST('" + ((BitString) value).toHexString() + "' AS BYTES FORMAT 'HEX')");
    } else {
      VegaSqlDialect.super.unparseLiteral(rexLiteral, sqlLiteral, writer, leftPrec, rightPrec);
    }
  }

  @Override
  protected boolean identifierNeedsQuote(String val) {
    // Every identifier is quoted whatever its content, so no name depends on BigQuery's rules for
    // unquoted identifiers.
    return true;
  }

  @Override
  public int defaultLimitToUseWithOffset() {
    // This is the limit paired with an offset when none is given; Integer.MAX_VALUE (2147483647)
    // acts as no upper bound.
    return Integer.MAX_VALUE;
  }

  @Override
  public boolean supportsQueryCancellation() {
    return false;
  }
}
