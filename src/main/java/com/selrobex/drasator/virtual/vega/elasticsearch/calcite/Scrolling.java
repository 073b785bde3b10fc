/*
 * Turns a search into an iterator of rows keyed by column name, using one of three readers: a
 * single search for metrics without grouping, a scroll over hits, or pages of
 * composite-aggregation buckets for groupings. Hits and Buckets share Pages, which holds a queue
 * of ready rows and a done flag. Pages calls fetch only when the queue is empty, so requests go
 * out as the caller reads. Each reader works on its own deep copy of the query and edits that copy
 * between requests.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Reads all results of a search page by page: hits through the scroll API (skipping the offset
 * and stopping at the limit of the query), buckets of a grouping through the after key of the
 * composite aggregation. Each result becomes a row: the value of each column by its name.
 */
public class Scrolling {

    /**
     * How long the server keeps the scroll context between two requests; it is sent with the
     * opening search and with every scroll call.
     */
    private static final String KEEP_ALIVE = "1m";

    private final ElasticsearchTransport mTransport;

    public Scrolling(final ElasticsearchTransport theTransport) {
        mTransport = theTransport;
    }

    /**
     * @return the rows of the query, converted by the converter
     */
    public Iterator<Map<String, Object>> query(final ObjectNode theQuery, final RelToEsQueryConverter theConverter) {
        // Aggregations without group columns always give exactly one row, so one search is enough.
        // The deep copies keep the readers' edits (removing from, setting size, setting after) off
        // the caller's query.
        if (theConverter.isAggregation()) {
            return theConverter.groupCount() == 0 ? metrics(theQuery, theConverter) : new Buckets(theQuery.deepCopy(), theConverter);
        }
        return new Hits(theQuery.deepCopy(), theConverter);
    }

    /**
     * The one row of the metrics over all matching documents.
     */
    private Iterator<Map<String, Object>> metrics(final ObjectNode theQuery, final RelToEsQueryConverter theConverter) {
        final ObjectNode aResponse = mTransport.search(theQuery, Collections.emptyMap());
        final Map<String, Object> aRow = new HashMap<>();
        final List<String> aColumns = theConverter.columns();
        for (int i = 0; i < aColumns.size(); i++) {
            // The column name minus its first character is the index of the aggregate call, so a
            // one-letter prefix followed by 2 selects aggregate 2. Counting aggregates read the
            // total hit count instead of an aggregation result.
            final int aAggregate = Integer.parseInt(aColumns.get(i).substring(1));
            aRow.put(theConverter.names().get(i), theConverter.countsDocuments(aAggregate)
                                                   ? aResponse.path("hits").path("total").path("value").asLong()
                                                   : value(aResponse.path("aggregations").path(aColumns.get(i)).path("value")));
        }
        return Collections.singletonList(aRow).iterator();
    }

    /**
     * A missing node or JSON null gives null, numbers keep their Jackson number type, booleans
     * become Boolean, and anything else becomes its text.
     */
    private static Object value(final JsonNode theNode) {
        if (theNode == null || theNode.isMissingNode() || theNode.isNull()) {
            return null;
        }
        if (theNode.isNumber()) {
            return theNode.numberValue();
        }
        if (theNode.isBoolean()) {
            return theNode.booleanValue();
        }
        return theNode.asText();
    }

    /**
     * Pages of rows, fetched when the ones before are read.
     */
    private abstract static class Pages implements Iterator<Map<String, Object>> {

        protected final Deque<Map<String, Object>> mRows = new ArrayDeque<>();

        protected boolean mDone;

        protected abstract void fetch();

        @Override
        public boolean hasNext() {
            // Loops because a fetch may add no rows without finishing, for instance a page whose
            // hits are all dropped by the offset.
            while (mRows.isEmpty() && !mDone) {
                fetch();
            }
            return !mRows.isEmpty();
        }

        @Override
        public Map<String, Object> next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return mRows.removeFirst();
        }
    }

    private final class Hits extends Pages {

        private final ObjectNode mQuery;

        private final RelToEsQueryConverter mConverter;

        /**
         * Hits still to drop from the start of the scroll, taken from the query's offset and
         * counted down to zero.
         */
        private int mToSkip;

        /**
         * Rows the query's limit still allows; Long.MAX_VALUE when there is no limit.
         */
        private long mToRead;

        /**
         * Null until the first search answers; after that it is sent with every scroll call, and
         * it is null again after finish.
         */
        private String mScrollId;

        Hits(final ObjectNode theQuery, final RelToEsQueryConverter theConverter) {
            mQuery = theQuery;
            mConverter = theConverter;
            mToSkip = theConverter.from() == null ? 0 : theConverter.from();
            mToRead = theConverter.size() == null ? Long.MAX_VALUE : theConverter.size();
            // the scroll cannot start at an offset: the skipped hits are read and dropped
            mQuery.remove("from");
            // Every page asks for the transport's fetch size, and the offset and limit are applied
            // while reading. With from 25, size 10 and a fetch size of 100, the first page drops
            // 25 hits, keeps 10 and finishes on the 36th.
            mQuery.put("size", mTransport.fetchSize);
            // A limit of zero sends no request at all.
            if (mToRead == 0) {
                mDone = true;
            }
        }

        @Override
        protected void fetch() {
            // The first call opens the scroll with a normal search, and later calls continue it by
            // id; an empty page ends the read.
            final ObjectNode aResponse = mScrollId == null
                                         ? mTransport.search(mQuery, Collections.singletonMap("scroll", KEEP_ALIVE))
                                         : mTransport.scroll(mScrollId, KEEP_ALIVE);
            mScrollId = aResponse.path("_scroll_id").asText(null);
            final JsonNode aHits = aResponse.path("hits").path("hits");
            if (aHits.size() == 0) {
                finish();
                return;
            }
            for (JsonNode aHit : aHits) {
                if (mToSkip > 0) {
                    mToSkip--;
                    continue;
                }
                // The test comes before the decrement, so the hit after the last allowed one ends
                // the read. If the limit runs out on a page's last hit, one more page is requested
                // before this test finishes.
                if (mToRead-- <= 0) {
                    finish();
                    return;
                }
                mRows.add(row(aHit));
            }
        }

        private Map<String, Object> row(final JsonNode theHit) {
            final Map<String, Object> aRow = new HashMap<>();
            final List<String> aColumns = mConverter.columns();
            for (int i = 0; i < aColumns.size(); i++) {
                final String aField = aColumns.get(i);
                // The _id column comes from the hit's metadata. Every other column is looked up in
                // the stored source under the field the converter maps its name to.
                final Object aValue = "_id".equals(aField) ? theHit.path("_id").asText(null)
                                                           : value(theHit.path("_source").path(mConverter.sourceField(aField)));
                aRow.put(mConverter.names().get(i), aValue);
            }
            return aRow;
        }

        private void finish() {
            mDone = true;
            // Releases the scroll context on the server and forgets the id so that it is not
            // cleared twice.
            if (mScrollId != null) {
                mTransport.clearScroll(mScrollId);
                mScrollId = null;
            }
        }
    }

    private final class Buckets extends Pages {

        private final ObjectNode mQuery;

        private final RelToEsQueryConverter mConverter;

        Buckets(final ObjectNode theQuery, final RelToEsQueryConverter theConverter) {
            mQuery = theQuery;
            mConverter = theConverter;
        }

        @Override
        protected void fetch() {
            // From the second page on, the query carries the previous page's after key, so each
            // search returns the next buckets.
            final ObjectNode aResponse = mTransport.search(mQuery, Collections.emptyMap());
            final JsonNode aGroups = aResponse.path("aggregations").path("groups");
            final JsonNode aBuckets = aGroups.path("buckets");
            for (JsonNode aBucket : aBuckets) {
                final Map<String, Object> aRow = new HashMap<>();
                final List<String> aColumns = mConverter.columns();
                for (int i = 0; i < aColumns.size(); i++) {
                    final String aKey = aColumns.get(i);
                    final Object aValue;
                    // Group columns are read from the bucket's composite key under their own name.
                    // Counting aggregates use the bucket's document count, and other aggregates
                    // use the sub-aggregation named like the column.
                    if (aKey.startsWith("g")) {
                        aValue = value(aBucket.path("key").path(aKey));
                    }
                    else if (mConverter.countsDocuments(Integer.parseInt(aKey.substring(1)))) {
                        aValue = aBucket.path("doc_count").asLong();
                    }
                    else {
                        aValue = value(aBucket.path(aKey).path("value"));
                    }
                    aRow.put(mConverter.names().get(i), aValue);
                }
                mRows.add(aRow);
            }
            final JsonNode aAfter = aGroups.path("after_key");
            // Stops on an empty page or when the response has no after key. Otherwise the after
            // key is written into the query for the next fetch, which requires
            // aggregations.groups.composite to already be an object in the query.
            if (aBuckets.size() == 0 || aAfter.isMissingNode() || aAfter.isNull()) {
                mDone = true;
            }
            else {
                ((ObjectNode) mQuery.path("aggregations").path("groups").path("composite")).set("after", aAfter);
            }
        }
    }
}
