/*
 * Holds two fixed two-way tables used between SPARQL filter expressions and Calcite SQL. One maps
 * comparison operators to standard SQL comparison operators, and the other maps function
 * implementation classes to standard SQL operators. Both are ImmutableBiMaps, so a lookup also
 * works backward through inverse(), for example from SqlStdOperatorTable.PLUS back to Add.class.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.datetime.Year;
import com.selrobex.drasator.plan.filter.functions.numeric.Abs;
import com.selrobex.drasator.plan.filter.functions.numeric.Add;
import com.selrobex.drasator.plan.filter.functions.numeric.Ceil;
import com.selrobex.drasator.plan.filter.functions.numeric.Divide;
import com.selrobex.drasator.plan.filter.functions.numeric.Floor;
import com.selrobex.drasator.plan.filter.functions.numeric.Ln;
import com.selrobex.drasator.plan.filter.functions.numeric.Log;
import com.selrobex.drasator.plan.filter.functions.numeric.Max;
import com.selrobex.drasator.plan.filter.functions.numeric.Min;
import com.selrobex.drasator.plan.filter.functions.numeric.Mod;
import com.selrobex.drasator.plan.filter.functions.numeric.Multiply;
import com.selrobex.drasator.plan.filter.functions.numeric.Pow;
import com.selrobex.drasator.plan.filter.functions.numeric.Rand;
import com.selrobex.drasator.plan.filter.functions.numeric.Round;
import com.selrobex.drasator.plan.filter.functions.numeric.SQRT;
import com.selrobex.drasator.plan.filter.functions.numeric.Subtract;
import com.selrobex.drasator.plan.filter.functions.numeric.UnaryMinus;
import com.selrobex.drasator.plan.filter.functions.numeric.UnaryPlus;
import com.selrobex.drasator.plan.filter.functions.string.Concat;
import com.selrobex.drasator.plan.filter.functions.string.LowerCase;
import com.selrobex.drasator.plan.filter.functions.string.Replace;
import com.selrobex.drasator.plan.filter.functions.string.Substring;
import com.selrobex.drasator.plan.filter.functions.string.UpperCase;

import org.apache.calcite.sql.SqlOperator;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;

import shadow.com.google.common.google.common.collect.ImmutableBiMap;

/**
 * Only static state: both maps are built once, when the class initializes, and cannot be changed
 * afterward.
 */
public class SparqlSqlFunctionMapping {

    /**
     * Covers the six comparison operators EQ, GT, GTE, LT, LTE and NE; any other Compare.Op gives
     * null from get.
     */
    public static final ImmutableBiMap<Compare.Op, SqlOperator> COMPARISON_OP_MAP;

    /**
     * Keys are exact classes, so get on a subclass of a listed function finds nothing, and
     * functions without an entry give null.
     */
    public static final ImmutableBiMap<Class<? extends Function>, SqlOperator> FUNC_MAP;

    static {
        // build rejects a repeated key or a repeated value, and since this runs in the static
        // initializer, such an entry makes the class fail to initialize.
        COMPARISON_OP_MAP = ImmutableBiMap.<Compare.Op, SqlOperator>builder()
            .put(Compare.Op.EQ, SqlStdOperatorTable.EQUALS)
            .put(Compare.Op.GT, SqlStdOperatorTable.GREATER_THAN)
            .put(Compare.Op.GTE, SqlStdOperatorTable.GREATER_THAN_OR_EQUAL)
            .put(Compare.Op.LT, SqlStdOperatorTable.LESS_THAN)
            .put(Compare.Op.LTE, SqlStdOperatorTable.LESS_THAN_OR_EQUAL)
            .put(Compare.Op.NE, SqlStdOperatorTable.NOT_EQUALS)
            .build();

        // Each SQL operator may appear only once, so two function classes cannot share one, and
        // the inverse map yields a single class per operator. Log pairs with base-10 LOG10 while
        // the natural logarithm goes through Ln, and binary Subtract and UnaryMinus use the
        // separate MINUS and UNARY_MINUS operators.
        FUNC_MAP = ImmutableBiMap.<Class<? extends Function>, SqlOperator>builder()
            .put(LowerCase.class, SqlStdOperatorTable.LOWER)
            .put(Replace.class, SqlStdOperatorTable.REPLACE)
            .put(Substring.class, SqlStdOperatorTable.SUBSTRING)
            .put(UpperCase.class, SqlStdOperatorTable.UPPER)
            .put(Mod.class, SqlStdOperatorTable.MOD)
            .put(Log.class, SqlStdOperatorTable.LOG10)
            .put(Ceil.class, SqlStdOperatorTable.CEIL)
            .put(UnaryPlus.class, SqlStdOperatorTable.UNARY_PLUS)
            .put(Pow.class, SqlStdOperatorTable.POWER)
            .put(SQRT.class, SqlStdOperatorTable.SQRT)
            .put(UnaryMinus.class, SqlStdOperatorTable.UNARY_MINUS)
            .put(Min.class, SqlStdOperatorTable.MIN)
            .put(Multiply.class, SqlStdOperatorTable.MULTIPLY)
            .put(Max.class, SqlStdOperatorTable.MAX)
            .put(Ln.class, SqlStdOperatorTable.LN)
            .put(Floor.class, SqlStdOperatorTable.FLOOR)
            .put(Rand.class, SqlStdOperatorTable.RAND)
            .put(Subtract.class, SqlStdOperatorTable.MINUS)
            .put(Divide.class, SqlStdOperatorTable.DIVIDE)
            .put(Abs.class, SqlStdOperatorTable.ABS)
            .put(Add.class, SqlStdOperatorTable.PLUS)
            .put(Round.class, SqlStdOperatorTable.ROUND)
            .put(Concat.class, SqlStdOperatorTable.CONCAT)
            .put(Year.class, SqlStdOperatorTable.YEAR)
            .build();
    }
}
