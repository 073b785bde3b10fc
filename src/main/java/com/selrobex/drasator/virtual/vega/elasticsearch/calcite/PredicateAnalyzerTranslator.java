/*
 * Translates a Calcite condition recursively. translateMatch switches on the call kind, goes
 * through bool for AND, OR and NOT, and hands the six comparisons to comparison. Leaves are
 * resolved by field, which maps an input reference to a name through the list given at
 * construction, and by literal, which turns a constant into a JSON value. Both of them look
 * through casts. Any shape outside these, including a comparison of two fields or with NULL,
 * throws, which aborts the whole condition instead of translating part of it.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;

import java.math.BigDecimal;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexCall;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexUtil;
import org.apache.calcite.sql.SqlKind;
import org.apache.calcite.util.DateString;
import org.apache.calcite.util.TimestampString;

/**
 * Writes a filter condition over the fields of an index as an Elasticsearch query: comparisons of
 * a field with a constant become term and range queries, null tests exists queries, LIKE wildcard
 * queries, and AND, OR and NOT bool queries. Anything else throws {@link UnsupportedTranslation}.
 */
public class PredicateAnalyzerTranslator {

    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

    /**
     * The list is indexed by RexInputRef index, so its order must match the filter's input row.
     */
    private final List<String> mFieldNames;

    /**
     * @param theFieldNames the field of each input column
     */
    public PredicateAnalyzerTranslator(final List<String> theFieldNames) {
        mFieldNames = theFieldNames;
    }

    /**
     * @return the query matching the documents for which the condition holds
     */
    public ObjectNode translateMatch(final RexBuilder theRexBuilder, final RexNode theCondition) {
        if (!(theCondition instanceof RexCall)) {
            // Only a literal TRUE passes here. An input reference or any other non-call node
            // throws.
            if (theCondition.isAlwaysTrue()) {
                return JSON.objectNode().set("match_all", JSON.objectNode());
            }
            throw new UnsupportedTranslation("Unable to translate condition: " + theCondition);
        }
        final RexCall aCall = (RexCall) theCondition;
        switch (aCall.getKind()) {
            case SEARCH:
                // SEARCH packs ranges and IN lists into one call. Expanding it yields plain
                // comparisons joined by AND and OR, which the recursion can translate.
                return translateMatch(theRexBuilder, RexUtil.expandSearch(theRexBuilder, null, aCall));
            case AND:
                // Filter clauses must all match and are not scored.
                return bool("filter", theRexBuilder, aCall.getOperands());
            case OR:
                // Each operand becomes a should clause, and minimum_should_match 1 then requires
                // at least one of them to match.
                final ObjectNode aOr = bool("should", theRexBuilder, aCall.getOperands());
                ((ObjectNode) aOr.get("bool")).put("minimum_should_match", 1);
                return aOr;
            case NOT:
                // NOT has one operand, which gives a must_not with a single clause.
                return bool("must_not", theRexBuilder, aCall.getOperands());
            case IS_NULL:
                // A missing field counts as null, so IS NULL becomes a must_not around an exists
                // query.
                return not(exists(field(aCall.getOperands().get(0))));
            case IS_NOT_NULL:
                return exists(field(aCall.getOperands().get(0)));
            case EQUALS:
            case NOT_EQUALS:
            case LESS_THAN:
            case LESS_THAN_OR_EQUAL:
            case GREATER_THAN:
            case GREATER_THAN_OR_EQUAL:
                return comparison(aCall);
            case LIKE:
                // The pattern must be a constant, and the first operand must be a field. % becomes
                // * and _ becomes ?, so ab%_ turns into ab*?.
                final String aPattern = literal(aCall.getOperands().get(1)).asText();
                final ObjectNode aWildcard = JSON.objectNode();
                aWildcard.putObject("wildcard").put(field(aCall.getOperands().get(0)), aPattern.replace('%', '*').replace('_', '?'));
                return aWildcard;
            default:
                throw new UnsupportedTranslation("Unable to translate condition: " + aCall);
        }
    }

    /**
     * Each operand goes back through translateMatch, so one operand that cannot be translated
     * makes the whole bool throw.
     */
    private ObjectNode bool(final String theClause, final RexBuilder theRexBuilder, final List<RexNode> theOperands) {
        final ObjectNode aQuery = JSON.objectNode();
        final ArrayNode aClauses = aQuery.putObject("bool").putArray(theClause);
        theOperands.forEach(o -> aClauses.add(translateMatch(theRexBuilder, o)));
        return aQuery;
    }

    private static ObjectNode not(final ObjectNode theQuery) {
        final ObjectNode aQuery = JSON.objectNode();
        aQuery.putObject("bool").putArray("must_not").add(theQuery);
        return aQuery;
    }

    private static ObjectNode exists(final String theField) {
        final ObjectNode aQuery = JSON.objectNode();
        aQuery.putObject("exists").put("field", theField);
        return aQuery;
    }

    /**
     * A comparison of a field with a constant, on either side.
     */
    private ObjectNode comparison(final RexCall theCall) {
        SqlKind aKind = theCall.getKind();
        RexNode aField = theCall.getOperands().get(0);
        RexNode aValue = theCall.getOperands().get(1);
        // When the constant is on the left, the operands are swapped and the operator reversed, so
        // 5 < x becomes x > 5. With constants on both sides nothing is swapped, and field then
        // throws.
        if (isLiteral(aField) && !isLiteral(aValue)) {
            aKind = aKind.reverse();
            final RexNode aSwap = aField;
            aField = aValue;
            aValue = aSwap;
        }
        final String aName = field(aField);
        final JsonNode aLiteral = literal(aValue);
        final ObjectNode aQuery = JSON.objectNode();
        switch (aKind) {
            case EQUALS:
                aQuery.putObject("term").set(aName, aLiteral);
                return aQuery;
            case NOT_EQUALS:
                // x <> 3 becomes a bool whose must_not holds the term and whose filter holds an
                // exists on x. Documents without x are therefore left out, just as SQL leaves out
                // rows where x is null.
                aQuery.putObject("term").set(aName, aLiteral);
                final ObjectNode aNotEqual = not(aQuery);
                ((ObjectNode) aNotEqual.get("bool")).putArray("filter").add(exists(aName));
                return aNotEqual;
            case LESS_THAN:
                aQuery.putObject("range").putObject(aName).set("lt", aLiteral);
                return aQuery;
            case LESS_THAN_OR_EQUAL:
                aQuery.putObject("range").putObject(aName).set("lte", aLiteral);
                return aQuery;
            case GREATER_THAN:
                aQuery.putObject("range").putObject(aName).set("gt", aLiteral);
                return aQuery;
            // Only GREATER_THAN_OR_EQUAL reaches this branch, since this method is called for the
            // six comparison kinds alone and reversing keeps a kind among them.
            default:
                aQuery.putObject("range").putObject(aName).set("gte", aLiteral);
                return aQuery;
        }
    }

    private static RexNode withoutCast(final RexNode theNode) {
        RexNode aNode = theNode;
        // Strips any number of nested casts, so CAST(x AS DOUBLE) is treated as x and the cast's
        // conversion is not carried into the query.
        while (aNode.getKind() == SqlKind.CAST) {
            aNode = ((RexCall) aNode).getOperands().get(0);
        }
        return aNode;
    }

    private static boolean isLiteral(final RexNode theNode) {
        return withoutCast(theNode) instanceof RexLiteral;
    }

    private String field(final RexNode theNode) {
        final RexNode aNode = withoutCast(theNode);
        if (!(aNode instanceof RexInputRef)) {
            throw new UnsupportedTranslation("Not a field: " + theNode);
        }
        // An index outside the list throws IndexOutOfBoundsException.
        return mFieldNames.get(((RexInputRef) aNode).getIndex());
    }

    private static JsonNode literal(final RexNode theNode) {
        final RexNode aNode = withoutCast(theNode);
        if (!(aNode instanceof RexLiteral)) {
            throw new UnsupportedTranslation("Not a constant: " + theNode);
        }
        final RexLiteral aLiteral = (RexLiteral) aNode;
        // A NULL constant is rejected instead of being written as a JSON null.
        if (aLiteral.isNull()) {
            throw new UnsupportedTranslation("Comparison with NULL: " + theNode);
        }
        switch (aLiteral.getType().getSqlTypeName()) {
            case BOOLEAN:
                return JSON.booleanNode(aLiteral.getValueAs(Boolean.class));
            case TINYINT:
            case SMALLINT:
            case INTEGER:
            case BIGINT:
            case DECIMAL:
            case FLOAT:
            case REAL:
            case DOUBLE:
                // All numeric types pass through BigDecimal, which keeps a decimal's exact digits
                // in the JSON number.
                return JSON.numberNode(aLiteral.getValueAs(BigDecimal.class));
            case DATE:
                return JSON.textNode(aLiteral.getValueAs(DateString.class).toString());
            case TIMESTAMP:
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                // The space between date and time becomes T, giving the ISO form
                // yyyy-MM-ddTHH:mm:ss.
                return JSON.textNode(aLiteral.getValueAs(TimestampString.class).toString().replace(' ', 'T'));
            default:
                // Character and other types are sent as their text value.
                return JSON.textNode(aLiteral.getValueAs(String.class));
        }
    }
}
