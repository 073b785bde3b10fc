/*
 * Turns a Calcite filter expression into a CQL WHERE-clause string over the columns of a
 * relational node, and tracks whether equality predicates pin every partition key. The constructor
 * walks the node tree to find a scanned CassandraTable's partition and clustering keys, and quotes
 * them along with the row's field names. translateExpr accepts only a single conjunction, and each
 * conjunct must compare a column, possibly under a cast, with a literal. Reversed operands are
 * flipped to the mirrored operator. Each equality removes its column from the pending partition
 * keys, so isSinglePartition is only meaningful after translation.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.RelShuttleImpl;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.NlsString;
import org.apache.calcite.util.Util;

class RexToCqlExprConverter {

    /**
     * Quoted output column names, indexed by RexInputRef index when a column reference is
     * rendered.
     */
    private final List<String> fieldNames;
    /**
     * Partition key columns not yet pinned by an equality; this mutable set shrinks as conjuncts
     * are translated.
     */
    private final Set<String> partitionKeys;
    private final List<String> clusteringKeys;

    RexToCqlExprConverter(RelNode relNode) {
        final ExtractScanStats getScanStats = new ExtractScanStats();
        // If no TableScan is visited, both key lists stay empty, so isSinglePartition reports true
        // from the start.
        relNode.accept(getScanStats);

        fieldNames = CassandraTable.quoteIdentifiers(relNode.getRowType().getFieldNames());
        partitionKeys = new HashSet<>(CassandraTable.quoteIdentifiers(getScanStats.partitionKeys));
        clusteringKeys = CassandraTable.quoteIdentifiers(getScanStats.clusteringKeys);
    }

    /**
     * True once every partition key has been matched by an equality in a translated expression, or
     * when no keys were found; call it after translateExpr.
     */
    boolean isSinglePartition() {
        return partitionKeys.isEmpty();
    }

    String translateExpr(RexNode rexNode) {
        // CQL has no OR, so a filter like a = 1 OR b = 2 splits into two disjuncts and is
        // rejected; a plain conjunction yields a single entry.
        final List<RexNode> orList = RelOptUtil.disjunctions(rexNode);

        if (orList.size() == 1) {
            return translateAnd(orList.get(0));
        }
        else {
            // no CQL support
            throw new UnsupportedTranslation("cannot translate " + rexNode);
        }
    }

    private String translateAnd(RexNode and) {
        List<String> list = new ArrayList<>();
        // Each conjunct is translated independently and the parts are joined with " AND ", e.g. a
        // = 1 AND b > 2.
        for (RexNode node : RelOptUtil.conjunctions(and)) {
            list.add(translateExpr2(node));
        }
        return Util.toString(list, "", " AND ", "");
    }

    private String translateExpr2(RexNode expr) {
        // The first operator applies to column-op-literal order; the second is its mirror, used
        // when the literal is on the left.
        switch (expr.getKind()) {
            case EQUALS:
                return translateBinary("=", "=", (RexCall) expr);
            case LESS_THAN:
                return translateBinary("<", ">", (RexCall) expr);
            case LESS_THAN_OR_EQUAL:
                return translateBinary("<=", ">=", (RexCall) expr);
            case GREATER_THAN:
                return translateBinary(">", "<", (RexCall) expr);
            case GREATER_THAN_OR_EQUAL:
                return translateBinary(">=", "<=", (RexCall) expr);
            default:
                throw new UnsupportedTranslation("Unable to translate expression: " + expr);
        }
    }

    /**
     * Tries the operands as written, then swapped with the mirrored operator, so 5 < x is rendered
     * as x > 5.
     */
    private String translateBinary(String op, String rop, RexCall call) {
        RexNode left = call.operands.get(0);
        RexNode right = call.operands.get(1);
        String expression = translateBinary2(op, left, right);
        if (expression != null) {
            return expression;
        }
        expression = translateBinary2(rop, right, left);
        if (expression != null) {
            return expression;
        }
        throw new UnsupportedTranslation("Unable to translate expression: " + call);
    }

    private String translateBinary2(String op, RexNode left, RexNode right) {
        // Only a literal on the right qualifies; null tells translateBinary to try the other order
        // or give up.
        switch (right.getKind()) {
            case LITERAL:
                final RexLiteral rightLiteral = (RexLiteral) right;
                switch (left.getKind()) {
                    case INPUT_REF:
                        final RexInputRef left1 = (RexInputRef) left;
                        String name = fieldNames.get(left1.getIndex());
                        return translateOp2(op, name, rightLiteral);
                    case CAST:
                        // The cast is stripped and its first operand retried, so CAST(x AS ...) =
                        // 1 is rendered as a comparison on column x.
                        return translateBinary2(op, ((RexCall) left).operands.get(0), right);
                    default:
                        return null;
                }
            default:
                return null;
        }
    }

    private String translateOp2(String op, String name, RexLiteral right) {
        // Only equality pins a partition key; range predicates leave it pending, so the query
        // stays multi-partition.
        if (op.equals("=")) {
            // an equality predicate pins this partition key
            partitionKeys.remove(name);
        }
        Object value = literalValue(right);
        return name + " " + op + " " + value;
    }

    /**
     * Renders a literal as CQL text: a null value becomes the null keyword, strings are quoted by
     * the Cassandra dialect, integer, bigint and decimal values stay bare, date and time values
     * are wrapped in single quotes around Calcite's text form, and booleans are bare.
     */
    private static Object literalValue(RexLiteral literal) {
        if (literal.getValue() == null) {
            return "null";
        }
        switch (literal.getTypeName()) {
            case CHAR:
                // Written with no prefix or charset and quoted through
                // VegaCassandraDialect.quoteStringLiteral, so embedded quote characters are
                // escaped.
                return ((NlsString) literal.getValue()).asSql(false,
                                                              false,
                                                              VegaCassandraDialect.INSTANCE);
            case INTEGER:
                return literal.getValueAs(Integer.class);
            case BIGINT:
                return literal.getValueAs(Long.class);
            case DECIMAL:
                return literal.getValue3();
            case DATE:
            case TIMESTAMP:
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
            case TIME_WITH_LOCAL_TIME_ZONE:
            case TIME:
                return String.format("'%s'", literal.toString());
            case BOOLEAN:
                return literal.toString();
        }
        // Any other type falls back to its value's toString in single quotes.
        return String.format("'%s'", literal.getValue()
                                            .toString());
    }

    /**
     * Shuttle that records the partition and clustering key lists of a scanned CassandraTable;
     * both default to empty.
     */
    private static class ExtractScanStats extends RelShuttleImpl {
        List<String> partitionKeys = Collections.emptyList();
        List<String> clusteringKeys = Collections.emptyList();

        @Override
        public RelNode visit(TableScan scan) {
            final CassandraTable cassandraTable = scan.getTable()
                                                      .unwrap(CassandraTable.class);
            partitionKeys = cassandraTable.getPartitionKeys();
            clusteringKeys = cassandraTable.getClusteringKeys();
            return scan;
        }
    }
}
