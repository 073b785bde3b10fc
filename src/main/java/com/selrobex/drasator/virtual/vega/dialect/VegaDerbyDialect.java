/*
 * Generates Derby SQL and answers Derby's capability questions for the Vega layer. Catalogs,
 * cardinality estimates, query cancellation and window functions are reported as unsupported, and
 * VALUES lists as supported. During unparsing, SUBSTRING becomes SUBSTR and datetime literals are
 * written as strings. castToVarchar first casts non-character expressions to a 254-wide CHAR and
 * trims trailing spaces, then hands them to the shared varchar cast. literalNull builds a typed
 * null cast so every NULL carries an explicit type.
 */
package com.selrobex.drasator.virtual.vega.dialect;

import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.VegaSqlOperatorTable;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.SqlAbstractDateTimeLiteral;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.SqlWriter;
import org.apache.calcite.sql.dialect.DerbySqlDialect;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.fun.SqlTrimFunction;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Vega Derby dialect maps to the DerbySqlDialect.
 */
public class VegaDerbyDialect extends DerbySqlDialect implements VegaSqlDialect {

  /**
   * Supplies both the identifier quote used in the constructor and the value returned by getDb.
   */
  public static final DatabasePlatform DB = DatabasePlatform.DERBY;

  public VegaDerbyDialect(SqlDialect.Context context) {
    super(context.withIdentifierQuoteString(DB.mIdentifierQuoteCharacter));
  }

  @Override
  public DatabasePlatform getDb() {
    return DB;
  }

  @Override
  public boolean isTableUpperCased() {
    return true;
  }

  @Override
  public boolean supportsValuesList() {
    return true;
  }

  @Override
  public boolean supportsCatalog() {
    return false;
  }

  @Override
  public boolean providesCardinalityEstimates() {
    return false;
  }

  @Override
  public boolean supportsQueryCancellation() {
    return false;
  }

  @Override
  public SqlNode getCastSpec(final RelDataType type) {
    return noCharSetCast(type);
  }

  @Override
  public void quoteStringLiteral(StringBuilder buf, String charsetName, String val) {
    buf.append(this.literalQuoteString);
    // Only the closing quote string is escaped. Backslashes are left as they are.
    buf.append(val.replace(this.literalEndQuoteString, literalEscapedQuote));
    buf.append(this.literalEndQuoteString);
  }

  @Override
  public void unparseCall(final SqlWriter writer,
                          final SqlCall call,
                          final int leftPrec,
                          final int rightPrec) {
    // SUBSTRING is printed as SUBSTR by the shared helper. All other calls go to DerbySqlDialect.
    if (call.getOperator() == SqlStdOperatorTable.SUBSTRING) {
      VegaSqlDialect.unparseSubstr(writer, call, "SUBSTR");
    } else {
      super.unparseCall(writer, call, leftPrec, rightPrec);
    }
  }

  @Override
  public void unparseDateTimeLiteral(SqlWriter writer, SqlAbstractDateTimeLiteral literal, int leftPrec, int rightPrec) {
    // Datetime literals are always printed in string form by the shared helper, whatever their
    // precedence context.
    VegaSqlDialect.unparseDateTimeLiteralAsString(writer, literal);
  }

  @Override
  public boolean supportsWindowFunctions() {
    return false;
  }

  /**
   * Non-character expressions are first cast to CHAR and trimmed of trailing spaces.
   *
   * @param relBldContext the context relbuilder
   * @param exprToCast    expression to cast to varchar
   * @return Cast expression to varchar data type
   */
  @Override
  public RexNode castToVarchar(final RelBuilderContext relBldContext, RexNode exprToCast) {
    final RelBuilder relBuilder = relBldContext.mRelBuilder;
    // strip trailing spaces
    if (exprToCast.getType().getSqlTypeName().getFamily() != SqlTypeFamily.CHARACTER) {
      // The CHAR width comes from defaultVarCharSize, which is 254. Passing true to ensureType
      // makes the target type's nullability match the input expression.
      final RelDataType charType = relBuilder.getTypeFactory().createSqlType(SqlTypeName.CHAR, defaultVarCharSize());
      // This produces TRIM(TRAILING ' ' FROM CAST(expr AS CHAR(254))). A fixed-length CHAR is
      // blank-padded, so 42 would carry padding to 254 characters, and the trim reduces it to
      // '42'.
      exprToCast = relBuilder.call(SqlStdOperatorTable.TRIM,
        relBuilder.getRexBuilder().makeFlag(SqlTrimFunction.Flag.TRAILING),
        relBuilder.literal(" "),
        relBuilder.getRexBuilder().ensureType(charType, exprToCast, true));
    }
    // Use character specific cast method
    return VegaSqlDialect.super.castToVarchar(relBldContext, exprToCast);
  }

  @Override
  public int defaultVarCharSize() {
    // Limiting varchar size to 254 because Derby supports a maximum of 254 for char types.
    return 254;
  }

  @Override
  public RexNode literalNull(RelBuilder theRelBuilder, RelDataType type) {
    // The type is made nullable first. The NULL_CAST call is built for that type with no operands,
    // then cloned so it carries one null literal operand and the nullable type.
    final RelDataType nullableType = theRelBuilder.getTypeFactory().createTypeWithNullability(type, true);
    // written as CAST(NULL AS type)
    return ((RexCall) theRelBuilder.getRexBuilder().makeCall(
      VegaSqlOperatorTable.NULL_CAST.apply(nullableType),
        Lists.<RexNode>newArrayList())).clone(nullableType, Lists.<RexNode>newArrayList(theRelBuilder.literal(null)));

  }
}
