/*
 * Converts the plan bottom-up. convert calls visit, which recurses down to the table scan first.
 * On the way back it records each Filter, sort, offset, limit and Aggregate into instance fields
 * and returns each node's column names. convert then writes the request from that state in one of
 * three shapes: a plain search with _source, sort, from and size; a size-0 search with top-level
 * metrics for aggregates without keys; or one composite aggregation named groups. Nodes whose
 * meaning would change under Elasticsearch's fixed order of evaluation throw
 * UnsupportedTranslation. One instance holds the state of one plan.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import com.selrobex.drasator.virtual.vega.UnsupportedTranslation;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.calcite.plan.RelOptUtil;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelFieldCollation;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Aggregate;
import org.apache.calcite.rel.core.AggregateCall;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.core.Sort;
import org.apache.calcite.rel.core.TableScan;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexLiteral;
import org.apache.calcite.rex.RexNode;

/**
 * Turns the relational plan of an Elasticsearch virtual graph query into a search request on one
 * index: filters become the query, projections the source fields, a sort the sort, offset and
 * limit from and size, and a grouping a composite aggregation (with one metric aggregation per
 * aggregate). Each column of the result is read from a key of the rows that {@link Scrolling}
 * makes of the hits or buckets.
 */
public class RelToEsQueryConverter {

    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

    /**
     * The index the plan reads, known once a plan has been converted.
     */
    public ElasticsearchTable elasticsearchTable;

    /**
     * Each filter's query, later joined as clauses of one bool filter.
     */
    private final List<ObjectNode> mFilters = new ArrayList<>();

    private final ArrayNode mSort = JSON.arrayNode();

    /**
     * Null until a Sort with an offset or limit is seen; from then on it is the accumulated
     * offset.
     */
    private Integer mFrom;

    /**
     * Null unless some Sort had a limit.
     */
    private Integer mSize;

    /**
     * The group keys' source fields and the aggregates of a grouping, else null.
     */
    private List<String> mGroupFields;

    /**
     * Parallel to the aggregate calls; a null entry marks COUNT(*).
     */
    private List<ObjectNode> mAggregations;

    /**
     * For each column of the node converted last: its source field, or its key in a bucket row.
     */
    private List<String> mColumns;

    /**
     * The names of the columns of the converted plan.
     */
    private List<String> mNames;

    /**
     * @return the search request
     */
    public ObjectNode convert(final RelNode theRel) {
        // visit must run first, because it fills the fields that every later step reads.
        mColumns = visit(theRel);
        mNames = theRel.getRowType().getFieldNames();
        final ObjectNode aRequest = JSON.objectNode();
        final ObjectNode aQuery = JSON.objectNode();
        if (mFilters.isEmpty()) {
            aQuery.putObject("match_all");
        }
        else {
            final ArrayNode aClauses = aQuery.putObject("bool").putArray("filter");
            mFilters.forEach(aClauses::add);
        }
        aRequest.set("query", aQuery);

        if (mGroupFields != null && mGroupFields.isEmpty()) {
            // no group keys: the metrics over all matching documents
            aRequest.put("size", 0);
            // size 0 returns no hits, only the aggregations, and track_total_hits keeps the hit
            // total exact instead of capped.
            aRequest.put("track_total_hits", true);
            metrics(aRequest.putObject("aggregations"));
        }
        else if (mGroupFields != null) {
            aRequest.put("size", 0);
            final ObjectNode aGroups = aRequest.putObject("aggregations").putObject("groups");
            final ObjectNode aComposite = aGroups.putObject("composite");
            // Each composite page holds at most fetchSize buckets.
            aComposite.put("size", getTransport().fetchSize);
            final ArrayNode aSources = aComposite.putArray("sources");
            for (int i = 0; i < mGroupFields.size(); i++) {
                final ObjectNode aSource = JSON.objectNode();
                // Sources are named g0, g1 and so on, matching the keys visit returned.
                // missing_bucket keeps documents that lack a key field in a null-keyed bucket
                // instead of dropping them.
                aSource.putObject("g" + i).putObject("terms").put("field", mGroupFields.get(i)).put("missing_bucket", true);
                aSources.add(aSource);
            }
            metrics(aGroups.putObject("aggregations"));
        }
        else {
            final ArrayNode aSource = aRequest.putArray("_source");
            // _id is left out because it is metadata, not a source field. distinct removes repeats
            // when two columns read the same source field, as title and title.raw both read title.
            mColumns.stream().filter(c -> !"_id".equals(c)).map(this::sourceField).distinct().forEach(aSource::add);
            if (mSort.size() > 0) {
                // Sort keys use the column names as visit returned them, not their source fields.
                aRequest.set("sort", mSort);
            }
            if (mFrom != null) {
                aRequest.put("from", mFrom);
            }
            if (mSize != null) {
                aRequest.put("size", mSize);
            }
        }
        return aRequest;
    }

    private void metrics(final ObjectNode theAggregations) {
        // Keys a0, a1 and so on keep each call's position even when a COUNT(*) entry is skipped,
        // so every key matches the one visit returned.
        for (int i = 0; i < mAggregations.size(); i++) {
            if (mAggregations.get(i) != null) {
                theAggregations.set("a" + i, mAggregations.get(i));
            }
        }
    }

    /**
     * Usable only after convert has reached a table scan; before that elasticsearchTable is null.
     */
    public ElasticsearchTransport getTransport() {
        return elasticsearchTable.transport;
    }

    /**
     * @return the names of the plan's columns, the keys of the result rows, in order
     */
    public List<String> getSourceFields(final RelNode theRel) {
        // Reads the row type directly and needs no prior conversion.
        return theRel.getRowType().getFieldNames();
    }

    /**
     * @return for each column of the converted plan, the source field (or bucket key) it reads
     */
    List<String> columns() {
        return mColumns;
    }

    List<String> names() {
        return mNames;
    }

    boolean isAggregation() {
        return mGroupFields != null;
    }

    int groupCount() {
        return mGroupFields == null ? 0 : mGroupFields.size();
    }

    /**
     * @return whether aggregate i counts documents (its value is the bucket's document count)
     */
    boolean countsDocuments(final int theAggregate) {
        // Meaningful only for an aggregation, since mAggregations is null otherwise.
        return mAggregations.get(theAggregate) == null;
    }

    Integer from() {
        return mFrom;
    }

    Integer size() {
        return mSize;
    }

    /**
     * The field of the document source a searchable field reads (title for title.raw).
     */
    String sourceField(final String theField) {
        // A field absent from the map is its own source field.
        return elasticsearchTable.sourceFieldsBySearch.getOrDefault(theField, theField);
    }

    private List<String> visit(final RelNode theRel) {
        // The Hep planner wraps inputs in vertices, so the current node is taken out first.
        final RelNode aRel = theRel instanceof HepRelVertex ? ((HepRelVertex) theRel).getCurrentRel() : theRel;
        if (aRel instanceof TableScan) {
            // unwrap gives null when the table is not an ElasticsearchTable. A scan's columns are
            // the index's field names.
            elasticsearchTable = aRel.getTable().unwrap(ElasticsearchTable.class);
            if (elasticsearchTable == null) {
                throw new UnsupportedTranslation("Not an Elasticsearch index: " + aRel.getTable());
            }
            return aRel.getRowType().getFieldNames();
        }
        if (aRel instanceof Filter) {
            final List<String> aColumns = visit(((Filter) aRel).getInput());
            // The input is visited first, so these fields describe the nodes below. Elasticsearch
            // applies the query before from, size and aggregations, so a filter placed above any
            // of them could not keep its meaning.
            if (mGroupFields != null || mSize != null || mFrom != null) {
                throw new UnsupportedTranslation("Filter over a grouping or a slice: " + RelOptUtil.toString(aRel));
            }
            mFilters.add(new PredicateAnalyzerTranslator(aColumns)
                                 .translateMatch(aRel.getCluster().getRexBuilder(), ((Filter) aRel).getCondition()));
            return aColumns;
        }
        if (aRel instanceof Project) {
            final List<String> aColumns = visit(((Project) aRel).getInput());
            final List<String> aProjected = new ArrayList<>();
            for (RexNode aExpr : ((Project) aRel).getProjects()) {
                // Only plain column references are allowed. Each output column takes the name of
                // its input column, so reordering or dropping columns changes nothing in the
                // request.
                if (!(aExpr instanceof RexInputRef)) {
                    throw new UnsupportedTranslation("Computed field: " + aExpr);
                }
                aProjected.add(aColumns.get(((RexInputRef) aExpr).getIndex()));
            }
            return aProjected;
        }
        if (aRel instanceof Sort) {
            final Sort aSort = (Sort) aRel;
            final List<String> aColumns = visit(aSort.getInput());
            if (!aSort.getCollation().getFieldCollations().isEmpty()) {
                // Elasticsearch sorts before it pages, and a grouping cannot be sorted here, so a
                // sort above a slice or a grouping is rejected.
                if (mGroupFields != null || mSize != null || mFrom != null) {
                    throw new UnsupportedTranslation("Sort over a grouping or a slice: " + RelOptUtil.toString(aRel));
                }
                for (RelFieldCollation aCollation : aSort.getCollation().getFieldCollations()) {
                    final ObjectNode aKey = JSON.objectNode();
                    // Each key is written as an object from the column name to its order, asc or
                    // desc.
                    aKey.putObject(aColumns.get(aCollation.getFieldIndex()))
                        .put("order", aCollation.getDirection().isDescending() ? "desc" : "asc");
                    mSort.add(aKey);
                }
            }
            if (aSort.offset != null || aSort.fetch != null) {
                if (mGroupFields != null) {
                    throw new UnsupportedTranslation("Slice of a grouping: " + RelOptUtil.toString(aRel));
                }
                final int aOffset = aSort.offset == null ? 0 : RexLiteral.intValue(aSort.offset);
                // Offsets and limits compose. Inner offset 5 with limit 10 gives from 5 and size
                // 10. An outer offset 3 with limit 4 on top then gives from 8 and size min(4,
                // max(0, 10 - 3)) = 4.
                mFrom = (mFrom == null ? 0 : mFrom) + aOffset;
                if (aSort.fetch != null) {
                    final int aFetch = RexLiteral.intValue(aSort.fetch);
                    mSize = mSize == null ? aFetch : Math.min(aFetch, Math.max(0, mSize - aOffset));
                }
                else if (mSize != null) {
                    // An outer offset alone shrinks an inner limit: size 10 under offset 3 becomes
                    // 7, and the size never drops below 0.
                    mSize = Math.max(0, mSize - aOffset);
                }
            }
            return aColumns;
        }
        if (aRel instanceof Aggregate) {
            final Aggregate aAggregate = (Aggregate) aRel;
            final List<String> aColumns = visit(aAggregate.getInput());
            // Only one plain GROUP BY is accepted: no grouping sets, and nothing below may already
            // group, page or slice.
            if (mGroupFields != null || mSize != null || mFrom != null || aAggregate.getGroupType() != Aggregate.Group.SIMPLE) {
                throw new UnsupportedTranslation("Unsupported grouping: " + RelOptUtil.toString(aRel));
            }
            mGroupFields = new ArrayList<>();
            final List<String> aKeys = new ArrayList<>();
            // Output keys follow the Aggregate's row: group keys in group-set order, then one key
            // per call. GROUP BY b with SUM(c) returns [g0, a0] and sets mGroupFields to [b].
            for (int aKey : aAggregate.getGroupSet()) {
                aKeys.add("g" + mGroupFields.size());
                mGroupFields.add(aColumns.get(aKey));
            }
            mAggregations = new ArrayList<>();
            for (AggregateCall aCall : aAggregate.getAggCallList()) {
                aKeys.add("a" + mAggregations.size());
                mAggregations.add(metric(aCall, aColumns));
            }
            return aKeys;
        }
        throw new UnsupportedTranslation("Unsupported plan node: " + RelOptUtil.toString(aRel));
    }

    /**
     * The metric aggregation of an aggregate call; null for COUNT(*), which is the bucket's
     * document count.
     */
    private static ObjectNode metric(final AggregateCall theCall, final List<String> theColumns) {
        // Aggregates with a FILTER clause or with more than one argument are rejected.
        if (theCall.filterArg >= 0 || theCall.getArgList().size() > 1) {
            throw new UnsupportedTranslation("Unsupported aggregate function: " + theCall);
        }
        // Without arguments, only COUNT(*) is accepted, and it needs no metric.
        if (theCall.getArgList().isEmpty()) {
            if (theCall.getAggregation().getKind() == org.apache.calcite.sql.SqlKind.COUNT) {
                return null;
            }
            throw new UnsupportedTranslation("Unsupported aggregate function: " + theCall);
        }
        final String aField = theColumns.get(theCall.getArgList().get(0));
        final String aFunction;
        switch (theCall.getAggregation().getKind()) {
            case COUNT:
                // COUNT(DISTINCT x) becomes cardinality and COUNT(x) becomes value_count. SUM0
                // shares the plain sum aggregation.
                aFunction = theCall.isDistinct() ? "cardinality" : "value_count";
                break;
            case SUM:
            case SUM0:
                aFunction = "sum";
                break;
            case MIN:
                aFunction = "min";
                break;
            case MAX:
                aFunction = "max";
                break;
            case AVG:
                aFunction = "avg";
                break;
            default:
                throw new UnsupportedTranslation("Unsupported aggregate function: " + theCall);
        }
        // DISTINCT passes only for MIN and MAX, where it changes nothing, and for cardinality,
        // which is distinct by nature. SUM(DISTINCT x) and AVG(DISTINCT x) throw.
        if (theCall.isDistinct() && !"cardinality".equals(aFunction) && !"min".equals(aFunction) && !"max".equals(aFunction)) {
            throw new UnsupportedTranslation("Unsupported aggregate function: " + theCall);
        }
        final ObjectNode aMetric = JSON.objectNode();
        aMetric.putObject(aFunction).put("field", aField);
        return aMetric;
    }

    @Override
    public String toString() {
        // Lists the columns of the last conversion, or returns an empty string before any
        // conversion.
        return mColumns == null ? "" : mColumns.stream().collect(Collectors.joining(", ", "[", "]"));
    }
}
