/*
 * Builds Calcite RexNode calls for SPARQL filter functions by mapping each function class to a
 * CallBuilder that takes a RelBuilderContext and the already translated arguments. Entries copied
 * from SparqlSqlFunctionMapping.FUNC_MAP wrap one standard operator, while Concat, Contains,
 * StartsWith, EndsWith and LangMatches get builders that fold binary CONCAT calls or build LIKE
 * patterns around an escaped needle. lookup is the way in and throws UnsupportedTranslation for an
 * unmapped class. urlEncodeExpr separately wraps an expression in REPLACE calls that
 * percent-encode a fixed set of reserved characters.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.string.Concat;
import com.selrobex.drasator.plan.filter.functions.string.Contains;
import com.selrobex.drasator.plan.filter.functions.string.EndsWith;
import com.selrobex.drasator.plan.filter.functions.string.LangMatches;
import com.selrobex.drasator.plan.filter.functions.string.StartsWith;
import com.selrobex.drasator.plan.filter.functions.string.StrLen;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.tools.RelBuilder;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * SPARQL functions with their closest standard SQL equivalents
 */
public class SparqlToSqlFunctionMapping {
  /**
   * The returned builder passes the argument list straight to RelBuilder.call, with no arity check
   * of its own.
   */
  private static CallBuilder standardCallBuilder(SqlOperator theStandardOperator) {
    return (theRelBldCtx, theArguments) -> theRelBldCtx.mRelBuilder.call(theStandardOperator, theArguments);
  }

  /**
   * Needs at least two operands, or checkArgument throws IllegalArgumentException.
   */
  public static RexNode concat(RelBuilderContext theRelBldCtx, RexNode... operands) {
    Preconditions.checkArgument(operands.length >= 2);

    // Any NULL-typed operand makes the whole result a null literal, decided while the expression
    // is built rather than left to SQL evaluation.
    if (Arrays.stream(operands)
        .map(RexNode::getType)
        .map(RelDataType::getFamily)
        .anyMatch(f -> f == SqlTypeFamily.NULL)) {
      return theRelBldCtx.literalNull();
    }

    // CONCAT is the binary || operator, so operands are folded from the left: a, b, c become
    // CONCAT(CONCAT(a, b), c).
    RexNode r = theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.CONCAT, operands[0], operands[1]);
    for (int i = 2; i < operands.length; i++) {
      r = theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.CONCAT, r, operands[i]);
    }
    return r;
  }

  /**
   * Escapes the LIKE wildcards and the escape character itself so the needle matches literally.
   */
  private static RexNode escapeLike(RelBuilderContext theRelBldCtx, RexNode theNeedle) {
    // A NULL-typed needle is returned unchanged so that the following concat sees the NULL family
    // and collapses to a null literal.
    if (theNeedle.getType().getFamily() == SqlTypeFamily.NULL) {
      return theNeedle;
    }
    final RelBuilder aBuilder = theRelBldCtx.mRelBuilder;
    // The backslash must be doubled first; done later, it would also double the backslashes added
    // before % and _. For example, the needle a_b% becomes a\_b\%.
    RexNode r = aBuilder.call(SqlStdOperatorTable.REPLACE, theNeedle, aBuilder.literal("\\"), aBuilder.literal("\\\\"));
    r = aBuilder.call(SqlStdOperatorTable.REPLACE, r, aBuilder.literal("%"), aBuilder.literal("\\%"));
    return aBuilder.call(SqlStdOperatorTable.REPLACE, r, aBuilder.literal("_"), aBuilder.literal("\\_"));
  }

  /**
   * The list becomes an array, so a call with fewer than two arguments fails the precondition in
   * concat.
   */
  public static CallBuilder CONCAT_CALL_BUILDER = (theRelBldCtx, theArguments) -> concat(theRelBldCtx, theArguments.toArray(new RexNode[]{}));
  /**
   * Builds arg0 LIKE '%' || escaped(arg1) ESCAPE '\', with the escape character matching
   * escapeLike. For example, the needle 5% yields the pattern %5\%, which matches only a literal
   * trailing "5%".
   */
  private static CallBuilder ENDS_WITH_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
    Preconditions.checkArgument(theArguments.size() == 2);
    final RexNode aConcat = concat(theRelBldCtx, theRelBldCtx.mRelBuilder.literal("%"), escapeLike(theRelBldCtx, theArguments.get(1)));
    return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LIKE, theArguments.get(0), aConcat, theRelBldCtx.mRelBuilder.literal("\\"));
  };
  /**
   * Same as ends-with but with the wildcard after the needle, so the needle ab gives the pattern
   * ab%.
   */
  private static CallBuilder STARTS_WITH_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
    Preconditions.checkArgument(theArguments.size() == 2);
    final RexNode aConcat = concat(theRelBldCtx, escapeLike(theRelBldCtx, theArguments.get(1)), theRelBldCtx.mRelBuilder.literal("%"));
    return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LIKE, theArguments.get(0), aConcat, theRelBldCtx.mRelBuilder.literal("\\"));
  };
  /**
   * Wildcards on both sides, so the needle ab gives %ab%, which matches ab anywhere in arg0.
   */
  private static CallBuilder CONTAINS_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
    Preconditions.checkArgument(theArguments.size() == 2);

    final RexNode aConcat = concat(theRelBldCtx, theRelBldCtx.mRelBuilder.literal("%"), escapeLike(theRelBldCtx, theArguments.get(1)), theRelBldCtx.mRelBuilder.literal("%"));
    return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LIKE, theArguments.get(0), aConcat, theRelBldCtx.mRelBuilder.literal("\\"));
  };

  /**
   * A literal "*" range becomes IS NOT NULL on the tag. Any other range lowercases both arguments
   * and reuses starts-with, so ("en-US", "en") becomes LOWER(tag) LIKE LOWER('en') || '%'. There
   * is no arity check here, so get(1) needs a second argument.
   */
  private static CallBuilder LANG_MATCHES_CALL_BUILDER = (theRelBldCtx, theArguments) -> {
    if (RexUtil.isLiteral(theArguments.get(1), false)
      && "*".equals(((RexLiteral) theArguments.get(1)).getValue2())) {
      // evaluates to true iff lang-tag is not null
      return theRelBldCtx.mRelBuilder.isNotNull(theArguments.get(0));
    }
    return STARTS_WITH_CALL_BUILDER.apply(theRelBldCtx, Lists.transform(theArguments, a -> theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.LOWER, a)));
  };

  /**
   * Concat is filtered out of the copied entries because ImmutableMap.Builder.build rejects
   * duplicate keys and Concat is put again below with its own builder.
   */
  private static final ImmutableMap<Class<? extends Function>, CallBuilder> FUNC_MAP2= ImmutableMap.<Class<? extends Function>, CallBuilder>builder()
    .putAll(Maps.filterKeys(Maps.transformValues(SparqlSqlFunctionMapping.FUNC_MAP, SparqlToSqlFunctionMapping::standardCallBuilder)
      , k -> !Concat.class.equals(k)))
    .put(StrLen.class, standardCallBuilder(VegaSqlOperatorTable.LENGTH))
    .put(Concat.class, CONCAT_CALL_BUILDER)
    .put(Contains.class, CONTAINS_CALL_BUILDER)
    .put(EndsWith.class, ENDS_WITH_CALL_BUILDER)
    .put(StartsWith.class, STARTS_WITH_CALL_BUILDER)
    .put(LangMatches.class, LANG_MATCHES_CALL_BUILDER)
    .build();

  /**
   * These two builders are not in the map and are not reached through lookup. CASE takes its
   * operands as given, so callers supply them in CASE order: condition, then value, else value.
   */
  static final CallBuilder COALESCE_CALL_BUILDER = standardCallBuilder(SqlStdOperatorTable.COALESCE);
   static final CallBuilder IF_CALL_BUILDER = standardCallBuilder(SqlStdOperatorTable.CASE);

  /**
   * Insertion order is kept by ImmutableMap. No replacement value contains any of the keys, so the
   * order in which the replacements run does not change the result.
   */
  private static final ImmutableMap<String, String> CHAR_ESCAPES = ImmutableMap.<String, String>builder()
    .put(" ", "%20")
    .put("!", "%21")
    .put("'", "%27")
    .put("#", "%23")
    .put("$", "%24")
    .put("&", "%26")
    .put("(", "%28")
    .put(")", "%29")
    .put("*", "%2A")
    .put("+", "%2B")
    .put(",", "%2C")
    .put("/", "%2F")
    .put(":", "%3A")
    .put(";", "%3B")
    .put("=", "%3D")
    .put("?", "%3F")
    .put("@", "%40")
    .put("[", "%5B")
    .put("]", "%5D")
    .build();

  /**
   * Nests one REPLACE per table entry, 19 in all. For example, a b becomes a%20b.
   */
  public static RexNode urlEncodeExpr(RelBuilder theRelBuilder, RexNode theExpr) {
    for (Map.Entry<String, String> aReplace : CHAR_ESCAPES.entrySet()) {
      theExpr = theRelBuilder.call(SqlStdOperatorTable.REPLACE, theExpr, theRelBuilder.literal(aReplace.getKey()), theRelBuilder.literal(aReplace.getValue()));
    }

    return theExpr;
  }

  /**
   * The lookup matches the exact class through Class.equals, so a subclass of a mapped function is
   * not found.
   */
  public static CallBuilder lookup(Class<? extends Function> function) {
    final CallBuilder aCallBuilder = FUNC_MAP2.get(function);
    if (aCallBuilder == null) {
      throw new UnsupportedTranslation("No SQL function");
    }
    return aCallBuilder;
  }

  /**
   * Builds a RexNode for one function call from the builder context and the translated arguments.
   */
  public interface CallBuilder extends BiFunction<RelBuilderContext, List<RexNode>, RexNode> {

  }
}
