/*
 * Turns a SPARQL CONCAT argument list into a chain of Calcite CONCAT calls guarded against
 * resource operands, using ExprToRexNode's translation stack for each argument. Arguments are
 * pushed by visiting them in reverse and then popped in forward order. Any argument that is
 * unbound, NULL-typed or statically a resource makes the whole result unbound. Otherwise the
 * concatenation is wrapped in a CASE that yields NULL when some operand turns out to be a resource
 * at runtime, and a language expression is attached when every argument carries one. The
 * per-argument resource checks come from a known datatype, a constant, or the variable's term map,
 * including coalescing term maps.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.virtual.vega.mapping.CoalescingTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TemplateTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.VarTypeTermMap;
import com.drasator.stark.IRI;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import org.apache.calcite.rel.type.RelDataTypeFamily;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;
import org.apache.commons.lang3.mutable.MutableBoolean;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Translates SPARQL CONCAT expressions to RexNode that
 * calls the SQL CONCAT operation.
 */
public class ConcatTranslator {

    private final ExprToRexNode mExprToRexNode;
    /**
     * Maps a variable to its TermMap and returns null when the variable has no binding.
     */
    private final IntFunction<TermMap> mVarBindings;
    private final RelBuilderContext mRelBldCtx;
    /**
     * Cached from the context; all operator calls below are built with this builder.
     */
    private final RelBuilder mRelBuilder;

    public ConcatTranslator(ExprToRexNode exprToRexNode, IntFunction<TermMap> varBindings, RelBuilderContext relBldCtx) {
        mExprToRexNode = exprToRexNode;
        mVarBindings = varBindings;
        mRelBldCtx = relBldCtx;
        mRelBuilder = relBldCtx.mRelBuilder;
    }

    /**
     * Each argument in an argument list of a SPARQL CONCAT expression is non-null when
     * the result is non-null. Returns the corresponding RexNode that applies CONCAT to
     * the pushdown translation of each of the arguments when each of those are non-null, or null otherwise.
     * SPARQL CONCAT with 1 argument isn't a thing so must have 2 or more.
     */
    public ExprToRexNode.TranslatedValue translate(List<Expression> args) {
        Preconditions.checkArgument(args.size() >= 2);

        //Visit the arguments in reverse order so the resulting RexNodes are popped off the stack in the correct order.
        Lists.reverse(args).forEach(a -> a.accept(mExprToRexNode));

        //Pair the input exprs with their translations
        List<Pair<Expression, ExprToRexNode.TranslatedValue>> translations =
                // Pair the forward-ordered list of arguments with the corresponding RexNode translations
                args.stream().map(e ->
                    Pair.create(e, mExprToRexNode.popTranslationResult())).collect(Collectors.toList());

        // The popping stream depends on map running in list order, so that the first pop pairs
        // with the first argument. Rejecting arguments here returns before any SQL expression is
        // built.
        if (translations.stream().map(Pair::second)
                .anyMatch(tr -> {
                    RelDataTypeFamily family = tr.getValue().getType().getFamily();
                    return !tr.isBound() || family == SqlTypeFamily.NULL || ExprToRexNode.isResourceDatatype(tr.getDataType());
                })) {
            // If any arguments are unbound, or the datatype is NULL, or if it is a resource type then return unbound.
            return mExprToRexNode.newUnboundValue();
        }

        List<RexNode> operands = translations.stream()
                .map(Pair::second)
                .map(ExprToRexNode.TranslatedValue::getValue)
                .collect(Collectors.toList());

        // OR of IS NULL over every operand, seeded with FALSE; for operands a and b it is
        // OR(OR(FALSE, a IS NULL), b IS NULL).
        RexNode anyNull = operands.stream()
                .map(mRelBuilder::isNull)
                .reduce(mRelBuilder.literal(false), (l, r) -> mRelBuilder.call(SqlStdOperatorTable.OR, l, r));

        // True only when every argument has a known datatype that is not a resource datatype,
        // which lets the per-argument resource checks be skipped.
        boolean allGuaranteedLiteral = translations.stream().map(Pair::second)
                .map(ExprToRexNode.TranslatedValue::getDataType)
                .allMatch(dt -> dt != null && !ExprToRexNode.isResourceDatatype(dt));

        RexNode anyResource = allGuaranteedLiteral
                ? mRelBuilder.literal(false) //No resource boolean call necessary.
                : translations.stream().map(this::isResource).reduce(mRelBuilder.literal(false), (l, r) -> mRelBuilder.call(SqlStdOperatorTable.OR, l, r));

        // nullResult is used only to detect a result that is certainly null: if simplification
        // folds it to literal TRUE, the translation is unbound.
        RexNode nullResult = mRelBldCtx.simplify(mRelBuilder.call(SqlStdOperatorTable.OR, anyNull, anyResource));

        // Builds a left-nested chain, so a, b, c gives CONCAT(CONCAT(a, b), c); the two-argument
        // precondition guarantees indexes 0 and 1 exist.
        RexNode concat = mRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.CONCAT, operands.get(0), operands.get(1));
        for(int i=2; i<operands.size(); i++) {
            concat = mRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.CONCAT, concat, operands.get(i));
        }

        // For example, a constant resource argument without a datatype makes isResource the
        // literal TRUE, which folds the whole OR to TRUE.
        if (nullResult instanceof RexLiteral && ((RexLiteral)nullResult).getValue().equals(true)) {
            return mExprToRexNode.newUnboundValue();
        }

        // Simplified on its own so that a condition folding to FALSE drops the CASE wrapper
        // entirely.
        anyResource = mRelBldCtx.simplify(anyResource);

        // When not provably FALSE, this yields CASE WHEN anyResource THEN NULL ELSE concat.
        RexNode value = anyResource instanceof RexLiteral && ((RexLiteral)anyResource).getValue().equals(false)
                ? concat //Return the CONCAT call without checking that any operand is a resource.
                : mRelBuilder.call(SqlStdOperatorTable.CASE, anyResource, mRelBldCtx.literalNull(), concat);

        List<Optional<RexNode>> langs = translations.stream()
                .map(Pair::second)
                .map(ExprToRexNode.TranslatedValue::getLang)
                .collect(Collectors.toList());

        // A language is produced only when every argument has one; each is compared with the
        // first, so three arguments give AND(l0 = l1, l0 = l2), while two give a single EQUALS
        // with no AND.
        if (langs.stream().allMatch(Optional::isPresent)) {
            RexNode firstLang = langs.get(0).get();
            List<RexNode> andArgs = new ArrayList<>();
            andArgs.add(mRelBuilder.call(SqlStdOperatorTable.EQUALS, firstLang, langs.get(1).get()));
            for(int i=2; i<langs.size(); i++) {
                andArgs.add(mRelBuilder.call(SqlStdOperatorTable.EQUALS, firstLang, langs.get(i).get()));
            }

            RexNode allLangsEqual = andArgs.size() > 1 ? mRelBuilder.call(SqlStdOperatorTable.AND, andArgs) : andArgs.get(0);

            // The result keeps the shared language when all of them agree and otherwise uses the
            // _NO_LANG_ marker string.
            RexNode lang = mRelBuilder.call(
                    SqlStdOperatorTable.CASE,
                    allLangsEqual,
                    firstLang,
                    mRelBldCtx.literal("_NO_LANG_")
            );

            return mExprToRexNode.newLangStringTranslatedValue(value, lang);
        } else {
            // Any argument without a language expression makes the result a plain literal.
            return mExprToRexNode.newLiteralTranslatedValue(value);
        }
    }

    /**
     * Checks are tried in order: the translated datatype, then a constant's own flag, then the
     * variable's term map; any other expression kind counts as not a resource.
     */
    private RexNode isResource(Pair<Expression, ExprToRexNode.TranslatedValue> translationPair) {
        Expression expr = translationPair.first();
        ExprToRexNode.TranslatedValue translation = translationPair.second();

        if (translation.getDataType() != null) {
            return mRelBuilder.literal(ExprToRexNode.isResourceDatatype(translation.getDataType()));
        } else if (expr instanceof Constant) {
            return mRelBuilder.literal(((Constant) expr).isResource());
        } else if(expr instanceof Variable) {
            TermMap termMap = mVarBindings.apply(((Variable)expr).getName());
            // A variable with no term map yields a typed VARCHAR NULL instead of a boolean.
            if (termMap == null) return mRelBldCtx.literalNull(SqlTypeName.VARCHAR, 0);

            final IRI dataType = termMap.getDataType();
            if (dataType != null) {
                return mRelBuilder.literal(ExprToRexNode.isResourceDatatype(dataType));
            } else if(termMap instanceof CoalescingTermMap) {
                return getCoalescedIsResource((CoalescingTermMap)termMap);
            } else if(termMap instanceof VarTypeTermMap) {
                return ((VarTypeTermMap) termMap).isResourceCall(mRelBuilder);
            } else {
                // Term maps with neither a datatype, coalescing, nor variable-type support are
                // rejected with IllegalArgumentException.
                throw new IllegalArgumentException("Unsupported TermMap type " + termMap.getType() + ": '" + termMap + "'");
            }
        } else return mRelBuilder.literal(false);
    }

    /**
     * Visits each member of the coalescing map and, for every member whose datatype is a resource,
     * adds a test that its fields are non-null; the result is the OR of those tests, seeded with
     * FALSE.
     */
    public RexNode getCoalescedIsResource(CoalescingTermMap tm) {
        // A MutableBoolean is used because the anonymous visitor cannot assign to a local
        // variable.
        MutableBoolean anyIsResource = new MutableBoolean(false);
        List<RexNode> resourceNodePredicates = new ArrayList<>();
        tm.accept(new CoalescingTermMap.Visitor() {
            @Override
            public void visitColumn(ColumnTermMap t) {
                boolean isResource = ExprToRexNode.isResourceDatatype(t.getDataType());
                anyIsResource.setValue(anyIsResource.getValue() || isResource);
                if (isResource) {
                    resourceNodePredicates.add(mRelBuilder.isNotNull(t.getColumn()));
                }
            }
            @Override
            public void visitTemplate(TemplateTermMap t) {
                boolean isResource = ExprToRexNode.isResourceDatatype(t.getDataType());
                anyIsResource.setValue(anyIsResource.getValue() || isResource);
                if (isResource) {
                    List<FieldRef> fieldRefs = t.getFieldRefs();
                    // A single field gives a bare IS NOT NULL; several fields give an OR over each
                    // field, seeded with FALSE.
                    if (fieldRefs.size() == 1) {
                        resourceNodePredicates.add(mRelBuilder.isNotNull(fieldRefs.get(0)));
                    } else {
                        resourceNodePredicates.add(fieldRefs.stream()
                                .map(mRelBuilder::isNotNull)
                                .reduce(mRelBuilder.literal(false), (l, r) -> mRelBuilder.call(SqlStdOperatorTable.OR, l, r)));
                    }
                }
            }
        });

        if (anyIsResource.isTrue()) {
            return resourceNodePredicates.stream().reduce(mRelBuilder.literal(false), (l, r) -> mRelBuilder.call(SqlStdOperatorTable.OR, l, r));
        } else {
            return mRelBuilder.literal(false);
        }
    }
}
