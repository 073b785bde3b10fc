/*
 * Translates SPARQL BIND assignments onto a relational query, and create picks the strategy from
 * the input's runtime type. For an ordinary query, the input relation is pushed on the RelBuilder
 * and each bound expression is appended as a new field. For a ConjunctiveQuery, the expressions
 * are added to its projection list and the variables are bound there; a failed bind turns the
 * result into an empty query. Both forms bind constants directly without adding a column, and cast
 * boolean values to integer where the dialect requires it. Both also pass each value and language
 * expression to the validator, and store a language tag as a second field.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.BindNodeUtils;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.drasator.stark.IRI;
import com.drasator.stark.vocabs.XSD;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.SqlTypeName;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * Translate a BIND clause
 */
public abstract class BindTranslator {

    final RelBuilderContext mRelBldCtx;

    /**
     * Receives each value and language expression before it is added as a field; what it checks is
     * decided by the caller.
     */
    final Consumer<RexNode> mValidateExpr;

    protected BindTranslator(RelBuilderContext relBldCtx,
                             Consumer<RexNode> validateExpr) {
        mRelBldCtx = relBldCtx;
        mValidateExpr = validateExpr;
    }

    /**
     * The simple translator pushes arg's relation in its constructor, so creating one already
     * changes the shared builder stack.
     */
    public static BindTranslator create(RelBuilderContext relBldCtx,
                                        RelQuery arg,
                                        Consumer<RexNode> validateExpr) {
        return arg instanceof ConjunctiveQuery ?
                new ConjunctiveQueryBindTranslator(relBldCtx, (ConjunctiveQuery) arg, validateExpr) :
                new SimpleRelQueryBindTranslator(relBldCtx, arg, validateExpr);
    }

    public abstract RelQuery translate(ImmutableMap<Integer, Expression> bindings);

    /**
     * Implementation of BIND for a normal RelQuery.
     *
     * The new variables are added into the variable bindings of the input. The BIND expressions are appended as new
     * fields of the input relation.
     */
    static class SimpleRelQueryBindTranslator extends BindTranslator {

        /**
         * Map of all known variable bindings, to inspect the values of previously bound variables. This will get
         * populated with the bound variables we process.
         */
        private final Map<Integer, TermMap> mNewBindings;

        /**
         * The initial {@link RelQueryVarInfo}.
         */
        private final RelQueryVarInfo mVarInfo;

        public SimpleRelQueryBindTranslator(RelBuilderContext relBldCtx,
                                            RelQuery arg,
                                            Consumer<RexNode> validateExpr) {
            super(relBldCtx, validateExpr);

            // The relation stays on the builder stack until translate calls build(), which pops it
            // together with every field appended in between.
            mRelBldCtx.mRelBuilder.push(arg.getRelNode());
            // A copy, so bindings added during translate do not touch arg's map. It is updated per
            // entry, so a later BIND expression can read a variable bound earlier in the same
            // call.
            this.mNewBindings = new HashMap<>(arg.getVarBindings());
            this.mVarInfo = arg.getVarInfo();
        }

        @Override
        public RelQuery translate(ImmutableMap<Integer, Expression> bindings) {
            // Assured variables are computed from the input's var info before any binding is
            // added.
            ImmutableSet<Integer> newAssuredVars = BindNodeUtils.getAssuredVars(mVarInfo, bindings);

            bindings.entrySet().stream().map(Functional.mapEntryBiFunction((var, expr) -> {
                try {
                    // A constant adds no column; the variable is bound straight to its literal
                    // value.
                    if (expr instanceof Constant) {
                        return Pair.create(var,
                                           new ConstantTermMap(((Constant) expr).getValue().value()));
                    }

                    ExprToRexNode.TranslatedValue translation = ExprToRexNode.translateWithTermType(mRelBldCtx,
                                                                                                    expr,
                                                                                                    mNewBindings::get);

                    // An unbound translation returns null, which the filter below drops, leaving
                    // the variable unbound.
                    if (!translation.isBound()) {
                        return null;
                    }

                    RexNode valueNode = castBoolean(mRelBldCtx, translation.getValue());

                    // validate the *raw* value expression
                    mValidateExpr.accept(valueNode);

                    // The new field is named BIND_ plus the variable name, normalized by the
                    // dialect's unquoted-identifier rules.
                    String aNewField = mRelBldCtx.normalizeUnquotedFieldName("BIND_" + mRelBldCtx.getVarName(var));

                    mRelBldCtx.appendField(aNewField, valueNode);

                    // A plain literal datatype is replaced by the XSD type of the SQL value.
                    IRI datatype = translation.getDataType().equals(R2RMLUtils.RR.Literal) ?
                                   R2RMLUtils.SQL_TO_XSD_TYPES.getOrDefault(translation.getValue().getType().getSqlTypeName(), XSD.STRING) :
                                   translation.getDataType();

                    // appendField adds the field at the end of the row, so the last field of the
                    // relation on top is the value just appended.
                    FieldRef valueFieldRef = FieldRef.of0(Iterables.getLast(mRelBldCtx.mRelBuilder.peek().getRowType().getFieldList()));

                    // This call must come after valueFieldRef is taken, because the language field
                    // is appended after the value and would otherwise be the last field.
                    Optional<TermMap> langTermMap = getLangTermMap(var, translation);

                    return Pair.create(var,
                                       new ColumnTermMap(valueFieldRef, datatype, langTermMap));
                }
                catch (UnsupportedTranslation e) {
                    // UnsupportedTranslation passes through unchanged. Any other runtime failure
                    // is wrapped in a DrasatorException that names the expression.
                    throw e;
                }
                catch (RuntimeException e) {
                    throw new DrasatorException("Failed to translate SPARQL expression: " + expr, e);
                }
            }))
                   .filter(Objects::nonNull)
                   .forEach(Pair.pairBiConsumer(mNewBindings::put));

            // Materialize the bindings generated by the BIND clause
            return new SimpleRelQuery(mRelBldCtx,
                                      mRelBldCtx.mRelBuilder.build(),
                                      new RelQueryVarInfo(mNewBindings, newAssuredVars).mergeVarPositions(mVarInfo));
        }

        /**
         * Returns empty when the translation has no language. Otherwise it validates the
         * expression and appends a BIND_LANG_ field, typed by its SQL type with xsd:string as the
         * fallback.
         */
        private Optional<TermMap> getLangTermMap(Integer var, ExprToRexNode.TranslatedValue translation) {
            return translation.getLang()
                              .map(langNode -> {
                                  mValidateExpr.accept(langNode);

                                  String langFieldName = mRelBldCtx.normalizeUnquotedFieldName("BIND_LANG_" + mRelBldCtx.getVarName(var));
                                  mRelBldCtx.appendField(langFieldName, langNode);

                                  IRI langDatatype = R2RMLUtils.SQL_TO_XSD_TYPES.getOrDefault(langNode.getType().getSqlTypeName(), XSD.STRING);
                                  FieldRef langFieldRef = FieldRef.of0(Iterables.getLast(mRelBldCtx.mRelBuilder.peek().getRowType().getFieldList()));

                                  return new ColumnTermMap(langFieldRef, langDatatype);
                              });
        }
    }

    /**
     * Implementation of BIND for a ConjunctiveQuery.
     * 
     * The bound expressions are added to the projection expressions of the ConjunctiveQuery and the new variables are
     * bound to them.
     */
    static class ConjunctiveQueryBindTranslator extends BindTranslator {

        /**
         * RelQuery to bind. This is stored at an AtomicReference since it can alternately become nonexistent. That
         * means that we get the value as an {@link Optional} to indicate that.
         */
        private final AtomicReference<Optional<ConjunctiveQuery>> mArg;

        public ConjunctiveQueryBindTranslator(RelBuilderContext relBldCtx,
                                              ConjunctiveQuery arg,
                                              Consumer<RexNode> validateExpr) {
            super(relBldCtx, validateExpr);

            // The Optional holds the query as it is rebuilt after each binding. Empty means a bind
            // failed and the result will be an empty query; the AtomicReference lets the lambdas
            // below replace it.
            this.mArg = new AtomicReference<>(Optional.of(arg));
        }

        @Override
        public RelQuery translate(ImmutableMap<Integer, Expression> bindings) {
            // Read before any binding is applied, so it sees the input's original var info.
            ImmutableSet<Integer> newAssuredVars = BindNodeUtils.getAssuredVars(getArg().getVarInfo(), bindings);

            bindings.entrySet().forEach(Functional.mapEntryBiConsumer((var, expr) -> {
                try {
                    // Re-read for every entry because mArg is replaced after each binding, so a
                    // later expression can use variables bound by earlier ones.
                    Map<Integer, TermMap> rawVarBindings = getArg().getRawVarBindings();
                    ExprToRexNode.TranslatedValue translation = ExprToRexNode.translateWithTermType(mRelBldCtx, expr, rawVarBindings::get);

                    if (translation.isBound()) {
                        TermMap termMap;

                        // Constants get a constant term map and add nothing to the projection.
                        if (expr instanceof Constant) {
                            termMap = new ConstantTermMap(((Constant) expr).getValue().value());
                        }
                        else {
                            RexNode valueNode = castBoolean(mRelBldCtx, translation.getValue());

                            // Validate the *raw* value expression
                            mValidateExpr.accept(valueNode);

                            String newFieldName = mRelBldCtx.normalizeUnquotedFieldName("BIND_" + mRelBldCtx.getVarName(var));

                            // Add the *raw* value expression to ConjunctiveQuery's "project".
                            mArg.set(mArg.get()
                                         .map(cq -> cq.addProjExpr(newFieldName, valueNode)));

                            // The datatype might be an RR.Literal, which means we need to use the SQL->XSD map.
                            IRI datatype = translation.getDataType().equals(R2RMLUtils.RR.Literal) ?
                                    R2RMLUtils.SQL_TO_XSD_TYPES.getOrDefault(translation.getValue().getType().getSqlTypeName(),
                                                                            XSD.STRING) :
                                    translation.getDataType();

                            // Note we use getArg() here. The ConjunctiveQuery has been modified.
                            FieldRef valueFieldRef = new FieldRef(-1, getArg().getProjExprs().size() - 1, valueNode.getType());

                            // The language field, if any, is appended after the value, so it takes
                            // the next projection index.
                            Optional<TermMap> langTermMap = getLangTermMap(var, translation);

                            termMap = new ColumnTermMap(valueFieldRef, datatype, langTermMap);
                        }

                        // Bind the variable to the value expression.
                        mArg.set(mArg.get()
                                     .flatMap(cq -> cq.bind(var, termMap, true, SimpleVarInfo.VarPosition.OTHER)));
                    }
                }
                catch (UnboundException e) {
                    // Raised by getArg once the query is empty, so every later entry lands here
                    // too and the query stays empty.
                    mArg.set(Optional.empty());
                }
                catch (UnsupportedTranslation e) {
                    throw e;
                }
                catch (RuntimeException e) {
                    throw new DrasatorException("Failed to translate SPARQL expression: " + expr, e);
                }
            }));

            // Make the assured variables of the result match the ones computed for the bindings.
            if (mArg.get().isPresent() && !getArg().getAssuredVars().equals(newAssuredVars)) {
                // Rebuilds the query with the same inputs, constraints and projections, swapping
                // only the assured set.
                ConjunctiveQuery oldCQ = mArg.get()
                                             .get();

                return new ConjunctiveQuery(oldCQ.mRelBldCtx,
                                            oldCQ.getInputs(),
                                            oldCQ.getFieldConstraints(),
                                            oldCQ.getProjExprs(),
                                            new RelQueryVarInfo(oldCQ.getRawVarBindings(), newAssuredVars).mergeVarPositions(oldCQ.getVarInfo()));
            }

            // An emptied query yields ConjunctiveQueries.empty instead of an absent result.
            return mArg.get()
                       .orElse(ConjunctiveQueries.empty(mRelBldCtx));
        }

        /**
         * Throws UnboundException when an earlier bind emptied the query; the translate loop
         * catches it.
         */
        private ConjunctiveQuery getArg() {
            return mArg.get()
                       .orElseThrow(UnboundException::new);
        }

        /**
         * Add the language tag in the ConjunctiveQuery #projExprs, if present.
         */
        private Optional<TermMap> getLangTermMap(Integer var, ExprToRexNode.TranslatedValue translation) {
            // The language expression is added to the projection, and its field index is the last
            // projection position, read after the addition.
            return translation.getLang()
                              .map(langNode -> {
                                  mValidateExpr.accept(langNode);

                                  String langFieldName = mRelBldCtx.normalizeUnquotedFieldName("BIND_LANG_" + mRelBldCtx.getVarName(var));

                                  mArg.set(mArg.get()
                                               .map(cq -> cq.addProjExpr(langFieldName, langNode)));

                                  IRI langDatatype = R2RMLUtils.SQL_TO_XSD_TYPES.getOrDefault(langNode.getType().getSqlTypeName(), XSD.STRING);

                                  FieldRef langFieldRef = new FieldRef(-1, getArg().getProjExprs().size() - 1, langNode.getType());

                                  return new ColumnTermMap(langFieldRef, langDatatype);
                              });
        }

        // Unchecked, so it can be thrown from inside lambdas.
        private static class UnboundException extends RuntimeException {}
    }

    /**
     * Dialects that don't support boolean expressions in SELECT get them cast to integers.
     */
    private static RexNode castBoolean(RelBuilderContext relBldCtx, RexNode valueNode) {
        // Casts only when the dialect cannot select boolean expressions and the value is BOOLEAN.
        // The INTEGER result keeps the original nullability, and any other value is returned
        // unchanged.
        if (!relBldCtx.getDialect()
                      .supportsBooleanExpressionInSelect()
                && valueNode.getType()
                            .getSqlTypeName() == SqlTypeName.BOOLEAN) {
            RelDataTypeFactory tf = relBldCtx.getCluster()
                                             .getTypeFactory();

            RelDataType type = tf.createTypeWithNullability(tf.createSqlType(SqlTypeName.INTEGER),
                                                            valueNode.getType()
                                                                     .isNullable());

            valueNode = relBldCtx.mRelBuilder.getRexBuilder()
                                             .makeCast(type, valueNode);
        }

        return valueNode;
    }

}
