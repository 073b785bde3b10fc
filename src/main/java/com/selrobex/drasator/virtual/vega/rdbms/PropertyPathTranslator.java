package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.virtual.vega.ConjunctiveQueries;
import com.selrobex.drasator.virtual.vega.ConjunctiveQuery;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.RelQueryVarInfo;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.calcite.EmptySchema;
import com.selrobex.drasator.virtual.vega.calcite.TableExpressionQuery;
import com.selrobex.drasator.virtual.vega.mapping.CoalescingTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TemplateTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.calcite.plan.RelOptAbstractTable;
import org.apache.calcite.plan.RelOptCluster;
import org.apache.calcite.plan.RelTraitSet;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeFamily;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.type.SqlTypeFamily;
import org.apache.commons.lang3.mutable.MutableObject;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Translation of zero-or-more and one-or-more property paths to SQL.
 */
public class PropertyPathTranslator {

    private final String START_FIELD_PREFIX;
    private final String END_FIELD_PREFIX;
    private final String TABLE_EXPR_NAME;
    private final RelBuilderContext mRelBldCtx;
    private final int mPathStart;
    private final int mPathEnd;
    private final RelQuery mPathQuery;
    private final RelDataType mTableExprType;
    private TableExpressionQuery mTableExpr;

    private Map<FieldRef, FieldRef> mPathQueryToIterativeFieldMapping;

    public PropertyPathTranslator(RelBuilderContext relBldCtx, RelQuery pathQuery, int pathStart, int pathEnd) {
        mRelBldCtx = relBldCtx;
        mPathStart = pathStart;
        mPathEnd = pathEnd;
        mPathQuery = pathQuery;

        // Names go through the context's normalization so they match how unquoted identifiers are
        // treated by the target database.
        START_FIELD_PREFIX = mRelBldCtx.normalizeUnquotedFieldName("PP_START_");
        END_FIELD_PREFIX = mRelBldCtx.normalizeUnquotedFieldName("PP_END_");
        TABLE_EXPR_NAME = mRelBldCtx.normalizeUnquotedFieldName("PP");
        // Also fills mPathQueryToIterativeFieldMapping, so the path query and variable indexes
        // must be assigned first.
        mTableExprType = buildTableExprType();
    }

    /**
     * Returns a row type that defines the columns of the table expression below that interacts with
     * the path queries. Nominally, there are only 2 columns, but in our case we can have a multi-column reference
     * to a node, so we have to potentially support 2*N columns.
     */
    private RelDataType buildTableExprType() {
        // Example: start and end variables each bound to 2 fields give columns PP_START_0,
        // PP_START_1, PP_END_0, PP_END_1 at indexes 0 to 3.
        RelDataTypeFactory.Builder rowType = new RelDataTypeFactory.Builder(mRelBldCtx.getCluster().getTypeFactory());
        // create a field for each start field
        List<FieldRef> startFields = mPathQuery.getRawVarBindings().get(mPathStart).getFieldRefs();
        mPathQueryToIterativeFieldMapping = new HashMap<FieldRef, FieldRef>();
        for (int i = 0; i < startFields.size(); i++) {
            FieldRef f = startFields.get(i);
            RelDataType type = f.getType();
            rowType.add(START_FIELD_PREFIX + i, type);
            // Start field i of the path query maps to column i of the table expression (input 0).
            mPathQueryToIterativeFieldMapping.put(f, new FieldRef(0, i, type));
        }
        // create a field for each end field
        List<FieldRef> endFields = mPathQuery.getRawVarBindings().get(mPathEnd).getFieldRefs();
        // Each step's end columns feed the next step's start columns, so both ends must have the
        // same number of fields.
        Preconditions.checkState(startFields.size() == endFields.size());
        for (int i = 0; i < endFields.size(); i++) {
            FieldRef f = endFields.get(i);
            RelDataType type = f.getType();
            rowType.add(END_FIELD_PREFIX + i, type);
            // End field i maps to column n + i, where n is the number of start fields; with n = 2,
            // end field 0 is column 2.
            mPathQueryToIterativeFieldMapping.put(f, new FieldRef(0, startFields.size() + i, type));
        }
        return rowType.build();
    }

    /**
     * Builds the relational query which fetches solutions to the property path.
     *
     * The solutions are computed by a recursive table expression: the union of the path query and the
     * join of the solutions found so far with the path query. When <code>minLength</code> is zero, the
     * zero-length solutions for the constant node are added.
     */
    RelQuery buildRelQuery(Value startNode, Value endNode, long minLength) {

        RelQuery rq = buildTableExpression(startNode, endNode);
        // Zero-length rows are added only for minLength 0, and not when the path query is already
        // known to be empty.
        if ((minLength == 0) && !rq.isEmptyGuaranteed()) {
            rq = addReflexivity(rq, startNode, endNode);
        }
        return rq;
    }

    private RelQuery buildTableExpression(Value startNode, Value endNode) {
        // variable joining the end of the computed paths to the start of the next step
        int joinVar = 5820;
        // pathIterator is used for both the initial and the next iterations
        // of the recursive expansion.
        ConjunctiveQuery pathIterator = ConjunctiveQueries.toCq(mRelBldCtx, mPathQuery);
        // This scan stands for the recursive table itself, referenced by name, inside both the
        // computed paths and the final scan.
        ExprTableScan exprTableScan = new ExprTableScan(mRelBldCtx.getCluster(), TABLE_EXPR_NAME, mTableExprType);

        // the computed paths: a scan over the table expression with its start
        // and end columns bound
        RelQuery computedPaths = new ConjunctiveQuery(mRelBldCtx, ImmutableList.of(exprTableScan),
                new FieldConstraints(), ImmutableList.of(), new RelQueryVarInfo());
        // Binds the path start to the table's start columns [0, n).
        computedPaths = computedPaths.bind(
                mPathStart,
                pathIterator.getRawVarBindings().get(mPathStart).mapFieldRefs(mPathQueryToIterativeFieldMapping::get),
                SimpleVarInfo.VarPosition.OTHER).get();
        // Binds the end columns [n, 2n) to the join variable, so the computed path ends can be
        // joined to the next step's starts.
        computedPaths = computedPaths.bind(
                joinVar,
                pathIterator.getRawVarBindings().get(mPathEnd).mapFieldRefs(mPathQueryToIterativeFieldMapping::get),
                SimpleVarInfo.VarPosition.OTHER).get();

        // the next iteration: the path query with its start bound to the join variable
        TermMap startTm = pathIterator.getRawVarBindings().get(mPathStart);
        // Moving the path query's start onto the join variable makes the join chain each computed
        // end to a new step.
        RelQuery nextIteration = pathIterator.unbind(mPathStart)
                .bind(joinVar, startTm, SimpleVarInfo.VarPosition.OTHER)
                .get();

        // if S is constrained, apply the constraint to the first case.
        RelQuery initialIteration = pathIterator;
        // Only the first step is constrained; later steps start from ends already computed.
        if (startNode != null) {
            Optional<? extends RelQuery> initialIterationOpt =
                pathIterator.constrain(pathIterator.getRawVarBindings().get(mPathStart), startNode);

            // the property path query is guaranteed to be empty, return an empty query.
            if (!initialIterationOpt.isPresent()) {
                // Returned before anything has been pushed onto the builder, so the builder stack
                // is untouched.
                return ConjunctiveQueries.empty(mRelBldCtx);
            }
            initialIteration = initialIterationOpt.get();
        }

        // project the start and end field refs onto the table expression columns
        Function<RelQuery, List<RexNode>> fixUpFieldRefs =
            cq -> RexUtil.fixUp(
                mRelBldCtx.getCluster().getRexBuilder(),
                Lists.newArrayList(
                    Iterables.concat(
                        cq.getVarBindings().get(mPathStart).getFieldRefs(),
                        cq.getVarBindings().get(mPathEnd).getFieldRefs()
                    )
                ),
                Lists.transform(cq.getRelNode().getRowType().getFieldList(), RelDataTypeField::getType)
            );
        // push it, and bind projection
        Consumer<RelQuery> pushCq =
            cq -> mRelBldCtx.mRelBuilder
                .push(cq.getRelNode())
                .project(fixUpFieldRefs.apply(cq), mTableExprType.getFieldNames());

        // push the projected initial iteration
        pushCq.accept(initialIteration); // proj[0,n)

        // join the computed paths with the next iteration
        Optional<? extends RelQuery> nextWithPathsJoined = RelQuery.join(computedPaths, nextIteration);
        if (!nextWithPathsJoined.isPresent()) {
            // the property path query is guaranteed to be empty, return an empty query.
            mRelBldCtx.mRelBuilder.build();
            return ConjunctiveQueries.empty(mRelBldCtx);
        }

        // push the projected next iteration
        pushCq.accept(nextWithPathsJoined.get()); // proj[0,n)

        // UNION ALL of the initial iteration and the joined next step, in that order, forms the
        // recursive table; duplicate rows are kept.
        RelNode tableExpressionQuery = mRelBldCtx.mRelBuilder.union(true).build();
        // Set only on this path; the early empty returns leave it null, and getTableExpr then
        // fails.
        mTableExpr = new TableExpressionQuery(tableExpressionQuery, TABLE_EXPR_NAME, mTableExprType.getFieldNames());

        return scanOverIterativeRelation(startNode, endNode, exprTableScan);
    }

    /**
     * Returns values for the given template, or {@code Optional.empty()} if the value did not match the template.
     * @param endVarTermMap the TermMap used to re-generate the <code>endNode</code>.
     * @param fields the fields in the table expression query.
     * @param startNode the original start node.
     * @return the row of values extracted from the node, or {@code Optional.empty()}.
     */
    private Optional<Stream<Value>> valuesForTemplate(Value startNode, TemplateTermMap endVarTermMap,
                                                      List<RelDataTypeField> fields) {

        /**
         * {@link TemplateTermMap#compareTo(Value)} returns subst values as strings;
         * we should use RDF values appropriately.
         */
        BiFunction<String, RelDataTypeFamily, Value> stringToTypedValue =
            (extractedString, relFam) -> {
                // A template variable with no extracted value stays null in the row.
                if (extractedString == null) {
                    return null;
                }
                else {
                    // Types outside SqlTypeFamily fail with IllegalArgumentException.
                    Preconditions.checkArgument(relFam instanceof SqlTypeFamily);
                    switch ((SqlTypeFamily) relFam) {
                        case NUMERIC:
                        case APPROXIMATE_NUMERIC:
                        case EXACT_NUMERIC:
                        case INTEGER:
                            // Numeric columns get a decimal literal, e.g. "42" becomes 42; text
                            // that is not a number throws NumberFormatException.
                            return Values.literal(new BigDecimal(extractedString));
                        default:
                            return Values.literal(extractedString);
                    }
                }
            };

        return endVarTermMap.compareTo(startNode).map(
            subst -> {
                // One slot per output field, initially null; only fields named by the substitution
                // are filled, by their field index.
                List<Value> row = IntStream.range(0, fields.size())
                    .mapToObj(x -> (Value) null)
                    .collect(Collectors.toList());
                subst.forEach((fr, val) -> {
                    row.set(fr.getIndex(), stringToTypedValue.apply(val, fr.getType().getFamily()));
                });
                return row.stream();
            }
        );
    }

    /**
     * Combine the property path results with the reflexive case.  Note that the property path results may be empty.
     * @param rq a relational representation of the property path results.
     * @param startNode the constrained start node, or null.
     * @param endNode   the constrained end node, or null.
     * @return an updated RelQuery representing the combined/merged results.
     */
    private RelQuery addReflexivity(RelQuery rq, Value startNode, Value endNode) {

        // With neither end constant there is no single node to generate zero-length solutions
        // from.
        if (startNode == null && endNode == null) {
            throw new IllegalArgumentException("Virtual graph queries using zero or more property paths must include " +
                "either a constant start node or constant end node");
        }
        else if (startNode != null && endNode != null) {
            // both ends are constants; the path results are returned as is
            return rq;
        }

        // If endNode is unbound, startNode is bound: add the values of the startNode for the end variable.
        // If startNode is unbound, endNode is bound: add the values of the endNode for the start variable.
        TermMap var = endNode == null ? rq.getVarBindings().get(mPathEnd) : rq.getVarBindings().get(mPathStart);
        // The zero-length row pairs the constant with itself, so the free variable takes the
        // constant's value.
        Value node = endNode == null ? startNode : endNode;
        return addZeroLengthSolutions(rq, node, var);
    }

    private RelQuery addZeroLengthSolutions(RelQuery rq, Value constantNode, TermMap varTermMap) {
        // Literals and blank nodes are rejected with IllegalArgumentException.
        Preconditions.checkArgument(constantNode instanceof IRI,
                "Constant node must be an IRI for virtual graph queries using zero or more property paths");

        List<RelDataTypeField> fields = rq.getRelNode().getRowType().getFieldList();

        final Stream<Value> values;
        switch (varTermMap.getType()) {
        case COLUMN:
            // A plain column holds the IRI itself as its single value.
            values = Stream.of(constantNode);
            break;
        case TEMPLATE:
            values = valuesForTemplate(constantNode, (TemplateTermMap) varTermMap, fields)
                .orElseThrow(() -> new IllegalArgumentException("Unmatched template"));
            break;
        case OTHER:
            // if this term map wraps a column or template, use the Visitor pattern to unwrap it.
            MutableObject<Stream<Value>> valuesRef = new MutableObject<>();
            ((CoalescingTermMap) varTermMap).accept(
                new CoalescingTermMap.Visitor() {
                    public void visitColumn(ColumnTermMap t) {
                        valuesRef.setValue(Stream.of(constantNode));
                    }

                    public void visitTemplate(TemplateTermMap t) {
                        valuesForTemplate(constantNode, t, fields).ifPresent(valuesRef::setValue);
                    }
                });

            // otherwise, throw an exception.
            if (valuesRef.getValue() != null) {
                values = valuesRef.getValue();
                break;
            } // continue otherwise
        // Reached directly for other mapping types, or by fall-through from OTHER when neither a
        // column nor a matching template produced values.
        default:
            throw new IllegalArgumentException("Unsupported mapping in virtual graph property path query: " + varTermMap);
        }

        // The zero-length row is appended with UNION ALL, so it may duplicate a row already found
        // by the path query.
        return mRelBldCtx.transformRelNode(rq, relBuilder ->
            relBuilder
                .push(ValuesTranslator.buildLiteralSelect(
                    mRelBldCtx, values, Lists.transform(fields, RelDataTypeField::getName)))
                .union(true)
        );
    }

    /**
     * Scans over the table expression, binding the start variable when <code>startNode</code> is null,
     * and binding the end variable when <code>endNode</code> is null or constraining it to <code>endNode</code>
     * otherwise. Returns an empty query if no solution is possible.
     */
    private RelQuery scanOverIterativeRelation(Value startNode, Value endNode, ExprTableScan theExprTableScan) {
        Optional<? extends RelQuery> cq = Optional.of(new SimpleRelQuery(mRelBldCtx, theExprTableScan, new RelQueryVarInfo()));

        // Start columns are exposed as the subject only when the start is not a constant; a
        // constant start was already applied to the first step.
        if (startNode == null) {
            cq = cq.flatMap(q -> q.bind(
                mPathStart,
                mPathQuery.getRawVarBindings().get(mPathStart).mapFieldRefs(mPathQueryToIterativeFieldMapping::get),
                SimpleVarInfo.VarPosition.SUBJECT)
            );
        }

        if (endNode == null) {
            cq = cq.flatMap(q -> q.bind(
                mPathEnd,
                mPathQuery.getRawVarBindings().get(mPathEnd).mapFieldRefs(mPathQueryToIterativeFieldMapping::get),
                SimpleVarInfo.VarPosition.OBJECT)
            );
        }
        else {
            // A constant end is applied as a filter on the end columns; a failed constraint makes
            // the result empty.
            cq = cq.flatMap(q -> q.constrain(
                mPathQuery.getRawVarBindings().get(mPathEnd).mapFieldRefs(mPathQueryToIterativeFieldMapping::get),
                endNode)
            );
        }

        // Falls back to the empty query when a bind or constraint showed that no solution is
        // possible.
        return Stream.of(cq, Optional.of(ConjunctiveQueries.empty(mRelBldCtx)))
            .filter(Optional::isPresent)
            .findFirst()
            .map(Optional::get)
            .get();
    }

    /**
     * Returns a TableExpressionQuery representing the
     * result of the property path iteration query.
     */
    TableExpressionQuery getTableExpr() {
        // Fails if buildRelQuery was not called, or if it returned early with an empty query.
        Preconditions.checkState(mTableExpr != null,
            "Table expression is only available after buildRelQuery() is called");
        return mTableExpr;
    }

    ////////////
    // Support classes
    public static class ExprTableScan extends TableScan {
        public ExprTableScan(RelOptCluster cluster, String tableName, RelDataType rowType) {
            // The table has no backing schema; it exists only so the scan carries the expression's
            // name and row type.
            super(cluster, RelTraitSet.createEmpty(), new RelOptAbstractTable(EmptySchema.INSTANCE, tableName, rowType) {});
        }
    }
}
