package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.virtual.vega.ExprToRexNode;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.RelQueryVarInfo;
import com.selrobex.drasator.virtual.vega.RelUtil;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.calcite.EmptySchema;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.VarTypeTermMap;
import com.drasator.stark.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.plan.RelOptAbstractTable;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Translate a VALUES node to a relation, either as a VALUES list or as a UNION of literal selects. Each var is translated to two
 * columns in the results relation. One of the columns encodes the rdf-type of the value (using integers). The other column holds
 * the value itself. When all bindings of a var share a single rdf-type, the type column is omitted and the var is mapped with
 * that single type.
 */
public class ValuesTranslator {

    private final RelBuilderContext mRelBldCtx;

    private final List<Integer> mVars;

    private final Set<Integer> mAssuredVars;

    private final Map<Integer, RelDataType> mVarSqlTypes = new HashMap<>();

    private final Map<Integer, VarTypeTermMap.VarType> mVarRdfTypes = new HashMap<>();

    private List<List<TranslatedValue>> rexValuesTuples;

    private final MutableBoolean mRequiresCasts = new MutableBoolean(false);

    /**
     * Return true if the relation is a projection over a singleton table scan, i.e. a literal select built for VALUES.
     */
    public static boolean isValuesQuery(RelNode relNode) {
        return relNode instanceof LogicalProject && ((LogicalProject)relNode).getInput() instanceof SingletonTableScan;
    }

    static class TranslatedValue {
        final int var;

        final VarTypeTermMap.VarType origType;

        final RexNode val;

        TranslatedValue(int var, VarTypeTermMap.VarType origType, RexNode val) {
            this.var = var;
            this.origType = origType;
            this.val = val;
        }

        TranslatedValue replaceVal(RexNode newVal) {
            return new TranslatedValue(var, origType, newVal);
        }
    }

    private ValuesTranslator(RelBuilderContext theRelBldCtx,
                             ImmutableList<ValuesPlanNode.Bindings> theBindings,
                             List<Integer> theVars,
                             Set<Integer> theAssuredVars) {
        mRelBldCtx = theRelBldCtx;
        mVars = theVars;
        mAssuredVars = theAssuredVars;

        // Seed each var's rdf-type from the first binding; line 124 drops it once a later binding
        // disagrees, so a var stays in mVarRdfTypes only when every binding has the same type.
        // Reading get(0) relies on translate() rejecting an empty binding list.
        theVars.forEach(var -> mVarRdfTypes.put(var, VarTypeTermMap.VarType.of(ExprToRexNode.valueType(theBindings.get(0).get(var)))));

        rexValuesTuples = theBindings.stream().map(tuple -> theVars.stream().map(var -> {
            // Translate another binding value for a var: updates interal translated value type mappings, and
            // return a translated value record.

            // Translate value.
            RexNode val = RelUtil.valueToRexLiteral(theRelBldCtx, tuple.get(var));

            // Keep track of the larges tyep in the values list so we can cast all other values to that type.
            RelDataType sqlType = mVarSqlTypes.get(var);

            // The first value sets the column's SQL type and each later value widens it through
            // findCommonType, so the final type covers every row of that column.
            if (sqlType == null) {
                mVarSqlTypes.put(var, val.getType());
            } else {
                RelDataType commonType = theRelBldCtx.findCommonType(sqlType, val.getType());
                mVarSqlTypes.put(var, commonType);
            }

            // Keep track of value types.
            VarTypeTermMap.VarType varType = VarTypeTermMap.VarType.of(ExprToRexNode.valueType(tuple.get(var)));

            // Once removed, a var is never re-added, because containsKey stays false for the
            // remaining bindings.
            if (mVarRdfTypes.containsKey(var) && !varType.equals(mVarRdfTypes.get(var))) {
                mVarRdfTypes.remove(var);
            }

            // The per-value type is kept because, for mixed-type vars, its ordinal is emitted as
            // the TYPE_ column value.
            return new TranslatedValue(var, varType, val);
        }).collect(Collectors.toList())).collect(Collectors.toList());

        // Rebuild value tuples with casts now that we know the largest type for the
        // column
        rexValuesTuples = rexValuesTuples.stream()
                .map(tuple -> tuple
                        .stream()
                        .map(tv -> tv.replaceVal(theRelBldCtx.ensureType(tv.val, mVarSqlTypes.get(tv.var))))
                        .peek(tv -> {
                            // A non-literal here means ensureType wrapped the literal in a cast;
                            // that disables the VALUES-list path at line 195.
                            if (!(tv.val instanceof RexLiteral)) {
                                mRequiresCasts.setTrue();
                            }
                        })
                        .collect(Collectors.toList()))
                .collect(Collectors.toList());
    }

    /**
     * Column layout is one VAL_ column per var, followed by a TYPE_ column only for mixed-type
     * vars. For example, a single-typed var a and a mixed var b give VAL_a, VAL_b, TYPE_b at
     * indices 0, 1, 2.
     */
    private RelQuery translate(boolean useValuesIfPossible) {

        List<String> fieldNames = new ArrayList<>();

        final ImmutableMap.Builder<Integer, TermMap> varBindings = ImmutableMap.builder();

        mVars.forEach(var -> {
            fieldNames.add("VAL_" + mRelBldCtx.getVarName(var));

            if (mVarRdfTypes.containsKey(var)) {
                // If there is only a single type, then omit type.
                FieldRef valField = new FieldRef(0,
                                                 fieldNames.size() - 1,
                                                 RelUtil.rdfTypeToSqlType(mRelBldCtx, mVarRdfTypes.get(var).getDatatype()));

                varBindings.put(var,
                                new ColumnTermMap(valField, mVarRdfTypes.get(var)
                                        .getIri()));
            } else {
                // Mixed-type values are mapped as VARCHAR with the dialect's default size.
                FieldRef valField = new FieldRef(0,
                                                 fieldNames.size() - 1,
                                                 mRelBldCtx.getCluster()
                                                         .getTypeFactory()
                                                         .createSqlType(SqlTypeName.VARCHAR, mRelBldCtx.getDialect()
                                                                 .defaultVarCharSize()));
                // fieldNames.size() is the index the TYPE_ column gets on line 174, so that add
                // must come after this line.
                FieldRef typeField = new FieldRef(0,
                                                  fieldNames.size(),
                                                  mRelBldCtx.getCluster().getTypeFactory().createSqlType(SqlTypeName.INTEGER));
                fieldNames.add("TYPE_" + mRelBldCtx.getVarName(var));

                // If there are multiple types, then we need type as well
                varBindings.put(var, new VarTypeTermMap(typeField, valField));
            }
        });

        // Row values must follow the fieldNames layout: the value, then the type ordinal for
        // mixed-type vars. The encoding depends on VarType's ordinal order.
        Function<List<TranslatedValue>, List<RexNode>> buildProjectionSource = tuples -> tuples.stream().flatMap(tv -> {
            if (mVarRdfTypes.containsKey(tv.var)) {
                return Stream.of(tv.val);
            }

            return Stream.of(tv.val, mRelBldCtx.mRelBuilder.literal(tv.origType.ordinal()));
        }).collect(Collectors.toList());

        Stream<List<? extends RexNode>> valTuplesStream = rexValuesTuples.stream().map(buildProjectionSource);

        // Some data bases do not allow VALUES list operator directly.
        // For example, if we need to cast strings to int, we can only do this on select
        // list items. Then we need to use UNION of SELECT.
        RelNode relNode;
        if (useValuesIfPossible && mRequiresCasts.isFalse()) {
            relNode = translateToValuesList(valTuplesStream, fieldNames);
        } else {
            relNode = translateToUnionOfLiteralSelects(valTuplesStream, fieldNames);
        }

        final RelQueryVarInfo aVarInfo = new RelQueryVarInfo(varBindings.build(), mAssuredVars);

        aVarInfo.addAllOtherVars(mVars);

        return new SimpleRelQuery(mRelBldCtx, relNode, aVarInfo);
    }

    /**
     * Builds a projection over SingletonTableScan, which is the shape isValuesQuery recognises.
     */
    static RelNode buildLiteralSelect(RelBuilderContext theRelBldCtx, Stream<Value> row, List<String> fieldNames) {
        List<RexNode> values = row.map(v -> RelUtil.valueToRexLiteral(theRelBldCtx, v)).collect(Collectors.toList());

        return theRelBldCtx.mRelBuilder.push(new SingletonTableScan(theRelBldCtx.getCluster()))
                .project(values, fieldNames)
                .build();
    }

    /**
     * Each tuple becomes a one-row select. union(true) keeps duplicate rows, as a VALUES list
     * does. get() needs at least one tuple, which translate() guarantees.
     */
    private RelNode translateToUnionOfLiteralSelects(Stream<List<? extends RexNode>> valTuples, List<String> fieldNames) {
        return valTuples
                .map(vals -> mRelBldCtx.mRelBuilder
                        .push(mRelBldCtx.getDialect().buildSingletonRelNode(mRelBldCtx))
                        .project(vals, fieldNames)
                        .build())
                .reduce((x, y) -> mRelBldCtx.mRelBuilder.push(x).push(y).union(true).build())
                .get();
    }

    /**
     * The row type follows the same layout as fieldNames, with fieldsPos walking it in step with
     * mVars.
     */
    private RelNode translateToValuesList(Stream<List<? extends RexNode>> valTuples, List<String> fieldNames) {
        RelDataTypeFactory.FieldInfoBuilder valuesType = mRelBldCtx.getCluster().getTypeFactory().builder();
        MutableInt fieldsPos = new MutableInt(0);
        mVars.forEach(var -> {
            valuesType.add(fieldNames.get(fieldsPos.intValue()), mVarSqlTypes.get(var));
            fieldsPos.increment();
            if (!mVarRdfTypes.containsKey(var)) {
                valuesType.add(fieldNames.get(fieldsPos.intValue()), mRelBldCtx.mRelBuilder.getTypeFactory().createSqlType(
                        SqlTypeName.INTEGER));
                fieldsPos.increment();
            }
        });
        // The stream can be traversed only once, so this iterable yields its rows a single time.
        return mRelBldCtx.mRelBuilder.values(() -> valTuples.map(x -> (List<RexLiteral>) x).iterator(), valuesType.build())
                .build();
    }

    /**
     * Translates the query into a {@link RelQuery} which contains the underlying relational algebra and the mappings from
     * variables to terms.
     */
    public static RelQuery translate(RelBuilderContext theRelBldCtx, ValuesPlanNode theNode) {
        // An empty binding list is rejected up front because the constructor reads the first
        // binding and the union path needs at least one row.
        Preconditions.checkArgument(theNode.getBindings().size() > 0,
                                    "VALUES must have at least one binding in virtual graph query");
        return new ValuesTranslator(theRelBldCtx, theNode.getBindings(), Lists.newArrayList(theNode.getVars()),
                theNode.getAssuredVars()).translate(theRelBldCtx.getDialect().supportsValuesList());
    }

    /**
     * A table with no columns and a row estimate of 1; projecting literals over it stands for a
     * one-row select.
     */
    public static class SingletonTableScan extends TableScan {
        public SingletonTableScan(RelOptCluster cluster) {
            super(cluster, RelTraitSet.createEmpty(), new RelOptAbstractTable(EmptySchema.INSTANCE, "SingletonTable", cluster
                    .getTypeFactory()
                    .builder()
                    .build()) {
            });
        }

        @Override
        public double estimateRowCount(RelMetadataQuery mq) {
            return 1d;
        }
    }

}
