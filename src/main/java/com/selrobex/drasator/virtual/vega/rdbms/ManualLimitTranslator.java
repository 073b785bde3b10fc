package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.logical.LogicalProject;
import org.apache.calcite.rel.logical.LogicalSort;
import org.apache.calcite.rex.RexFieldCollation;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexWindowBound;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.sql.SqlWindow;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.parser.SqlParserPos;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.RelBuilder;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Rewrites a LIMIT/OFFSET as a ROW_NUMBER() column plus a filter on it.
 */
public class ManualLimitTranslator {

    private static final String ROW_NUMBER_FIELD = "drasator_limit_row_number";

    private final RelBuilderContext mRelBldCtx;
    private final RelNode mRelNode;
    private final long limit;
    private final long offset;
    // These are derived fields based on the above constructor arguments
    private RelNode filterInput;
    private Function<RelNode, RelNode> outputWrapper;
    private LogicalSort sort;
    private LogicalProject sortParent;


    private ManualLimitTranslator(RelBuilderContext theRelBldCtx, RelNode theRelNode, long theLimit, long theOffset) {
        mRelBldCtx = theRelBldCtx;
        mRelNode = theRelNode;
        limit = theLimit;
        offset = theOffset;
    }

    /**
     * Initialize the "sort" and "sortParent" fields according to the relnode.
     * There are three cases to check:
     *   - the original relnode is LogicalSort, and the sort is not null and sortParent is NULL
     *   - the original relnode is LogicalProject over LogicalSort, and both sort and sortParent are not NULL
     *   - otherwise sort and sortParent are left NULL
     */
    private void initSortAndSortParent() {
        if (mRelNode instanceof LogicalSort) {
            sortParent = null;
            sort = (LogicalSort) mRelNode;

        } else if (mRelNode instanceof LogicalProject && ((LogicalProject) mRelNode).getInput() instanceof LogicalSort) {
            sortParent = (LogicalProject) mRelNode;
            sort = (LogicalSort) sortParent.getInput();
        }
    }

    /**
     * Based on the sort and sort parent (if it exists) information,
     * setup the two structures that are needed for further query translation.
     */
    private void setupFilterInput() {
        initSortAndSortParent();

        if (sort != null) {
            //The input of the row_number() function is the relation without the limit clause
            filterInput = sort.getInput();

            if (sortParent != null) {
                //The parent of the sort is kept so the row-number-filtered relation
                //can be put back in place of the sort below it.
                outputWrapper = limited -> {
                    // replace the offending sort node with the newly computed relnode
                    sortParent.replaceInput(0, limited);
                    return mRelNode;
                };
            }
        } else {
            filterInput = mRelNode;
        }

        //Without a sort parent simply leave the result as it is.
        if (outputWrapper == null) {
            outputWrapper = Function.identity();
        }
    }


    /**
     * Gets the list of orders for appending the row_number()
     * to the input relation
     */
    private ImmutableList<RexFieldCollation> getOrderKey() {
        // ROW_NUMBER() needs an order key; with no sort, the rows are numbered by field 0 in
        // ascending order.
        if (sort == null) {
            return ImmutableList.of(new RexFieldCollation(mRelBldCtx.mRelBuilder.field(0), Collections.emptySet()));
        }
        List<RelFieldCollation> fieldCollations = sort.getCollation().getFieldCollations();
        Function<RelFieldCollation, RexFieldCollation> converter = relFc -> {
            return new RexFieldCollation(
                        mRelBldCtx.mRelBuilder.field(relFc.getFieldIndex()),
                        relFc.getDirection() == RelFieldCollation.Direction.DESCENDING ? Sets.newHashSet(SqlKind.DESCENDING) : Collections.emptySet()
            );
        };

        return ImmutableList.copyOf(fieldCollations.stream().map(converter).collect(Collectors.toList()));
    }

    private void applyRowNumberFilter() {
        final RelBuilder rb = mRelBldCtx.mRelBuilder;
        // offsets and row numbers 1-based
        // offset=0, limit=10 |-> drasator_limit_row_number <= 10
        long minRowNum = offset + 1;
        long maxRowNum = minRowNum + limit - 1;
         /* LIMIT -1 OFFSET n or
        *  OFFSET n *without* any LIMIT
        */
        if (limit == -1) {
            if(minRowNum > 1){
                rb.filter(rb.call(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL,
                        rb.field(ROW_NUMBER_FIELD),
                        rb.literal(minRowNum)
                ));
            }
            /* LIMIT n OFFSET m
            * Note: that LIMIT 0
            * produces a correct result as well
            * TODO: optimize LIMIT 0 as a VALUES clause
             */
        } else {
            RexNode filter = rb.call(SqlStdOperatorTable.LESS_THAN_OR_EQUAL,
                    rb.field(ROW_NUMBER_FIELD),
                    rb.literal(maxRowNum)
            );
            // The lower bound is skipped when offset is 0, since row numbers start at 1.
            if(minRowNum > 1) {
                filter = rb.call(SqlStdOperatorTable.AND,
                    rb.call(SqlStdOperatorTable.GREATER_THAN_OR_EQUAL,
                            rb.field(ROW_NUMBER_FIELD),
                            rb.literal(minRowNum)
                    ),
                    filter
                );
            }

            rb.filter(filter);
        }

    }


    public RelNode translate() {
        setupFilterInput();
        final RelBuilder rb = mRelBldCtx.mRelBuilder;
        rb.push(filterInput);

        // No partitioning: row numbers run over the whole input
        List<RexNode> partitionKey = new ArrayList<>();
        ImmutableList<RexFieldCollation> orderKey = getOrderKey();

        // row_number() requires a window over spec (partition x order x frames)
        RexNode rowNumberExpr = rb.getRexBuilder().makeOver(
                rb.getTypeFactory().createSqlType(SqlTypeName.BIGINT),
                SqlStdOperatorTable.ROW_NUMBER,
                Collections.emptyList(),
                partitionKey,
                orderKey,
                RexWindowBound.create(SqlWindow.createUnboundedPreceding(SqlParserPos.ZERO), null),
                RexWindowBound.create(SqlWindow.createCurrentRow(SqlParserPos.ZERO), null),
                true,
                true,
                false,
                false);

        // The row number column must exist before the filter, which reads it by name.
        mRelBldCtx.appendField(ROW_NUMBER_FIELD, rowNumberExpr);

        applyRowNumberFilter();

        return outputWrapper.apply(rb.build());
    }

    public static RelQuery translate(RelBuilderContext theRelBldCtx, RelQuery theRelQuery, long theLimit, long theOffset) {
        return theRelQuery.replaceRelNode(translateRelNode(theRelBldCtx, theRelQuery.getRelNode(), theLimit, theOffset));
    }

    public static RelNode translateRelNode(RelBuilderContext theRelBldCtx, RelNode theRelNode, long theLimit, long theOffset) {
        return new ManualLimitTranslator(theRelBldCtx, theRelNode, theLimit, theOffset).translate();
    }
}
