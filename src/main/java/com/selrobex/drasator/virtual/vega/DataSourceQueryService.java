/*
 * Runs a native query against a data source on the Drasator executor and turns its rows into a
 * DataSourceQueryResult. runQuery builds the query, wraps it in a DataSourceQuery task and waits
 * for it, with or without a timeout. When the task starts on a worker thread, it registers its key
 * in the shared mQueries map. It reads the result and removes the key again in a finally block.
 * getQueriesStatus and cancelQuery read that same map from other threads, so they only see queries
 * whose task has already started.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Duration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.virtual.RelMetadata;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.api.DataSourceOptions;
import com.selrobex.drasator.virtual.api.DataSourceQueryResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.util.concurrent.ListenableFuture;

/**
 * Runs native data source queries on the Drasator executor and tracks each query while it runs, so
 * its status can be listed and it can be cancelled by id and owner.
 */
public class DataSourceQueryService {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceQueryService.class);
    /**
     * Holds one entry per query whose call() has begun. QueryKey does not override equals or
     * hashCode, so entries are matched by key identity, and id and owner are compared only by the
     * scans in cancelQuery and getQueriesStatus.
     */
    private final ConcurrentHashMap<QueryKey, NativeQuery> mQueries;
    private final AtomicLong mNextId = new AtomicLong(0);

    private enum QueryStatus {
        UNKNOWN,
        QUEUED,
        RUNNING
    }

    private static class QueryKey {
        private long mId;
        private String mOwner;
        /**
         * Mutable and not part of the key's identity; the worker thread writes it and
         * getQueriesStatus reads it.
         */
        private QueryStatus mStatus;

        public long getId() {
            return mId;
        }

        public String getOwner() {
            return mOwner;
        }

        public QueryKey(long theId,
                        String theOwner) {
            mId = theId;
            mOwner = theOwner;
            mStatus = QueryStatus.UNKNOWN;
        }
    }

    /**
     * The id is drawn when the task is built on the caller's thread, but the key enters mQueries
     * only once call() runs.
     */
    private class DataSourceQuery implements Callable<DataSourceQueryResult> {

        private NativeQuery mQuery;
        private QueryKey mQueryKey;
        private long mQueryId;
        private int mResultLimit;

        public DataSourceQuery(NativeQuery theQuery, String theOwner, int theResultLimit) {
            mQueryId = nextIdentifier();
            mQueryKey = new QueryKey(mQueryId, theOwner);
            mQuery = theQuery;
            mResultLimit = theResultLimit;
        }

        public String getQueryString() {
            return mQuery == null ? "<empty>" : mQuery.toString();
        }

        @Override
        public DataSourceQueryResult call()
                throws Exception {
            queue(mQueryKey, mQuery);
            // QUEUED is set inside queue, so the status is QUEUED only for the short moment before
            // this line.
            mQueryKey.mStatus = QueryStatus.RUNNING;
            DataSourceQueryResult result = null;

            // Try-with-resources closes the RelResult before the finally block dequeues, also when
            // execution or the metadata check throws.
            try (RelResult aResult = mQuery.execute()) {
                result = new DataSourceQueryResult();
                RelMetadata aMetadata = null;

                if (!(aResult instanceof RelMetadata)) {
                    throw new DrasatorException(
                            "Data source query cannot be completed. Queried data source does not support result metadata.");
                }
                aMetadata = (RelMetadata) aResult;

                int colCount = aMetadata.getColumnCount();

                // sql metadata starts at 1 instead of 0
                for (int i = 0; i < colCount; i++) {
                    int jdbcIdx = i + 1;
                    String colName = aMetadata.getColumnName(jdbcIdx);
                    String colType = aMetadata.getColumnTypeName(jdbcIdx);
                    int colSize = aMetadata.getColumnSize(jdbcIdx);

                    result.addColumn(i, colName, colType, colSize);
                }

                // read no more rows than the configured result limit
                for (int rowIdx = 0; aResult.next() && rowIdx < mResultLimit; rowIdx++) {
                    for (int i = 0; i < colCount; i++) {
                        int jdbcIdx = i + 1;
                        // xxx make faster by guarding with a type check
                        String val = aResult.getString(jdbcIdx);
                        result.addValue(rowIdx, i, val);
                    }
                }

            } finally {
                dequeue(mQueryKey);
            }

            return result;
        }
    }

    DataSourceQueryService() {
        mQueries = new ConcurrentHashMap<QueryKey, NativeQuery>();
    }

    public DataSourceQueryResult runQuery(DataSource theDatasource,
                                   String theQuery,
                                   String theOwner,
                                   String theTimeout,
                                   Properties options) {

        // The limit is read from the data source options once per run and passed into the task.
        int resultLimit = getResultLimit(theDatasource);
        
        ListenableFuture<DataSourceQueryResult> aResult =
                DrasatorExecutor.execute(new DataSourceQuery(theDatasource.createQuery(theQuery, options), theOwner, resultLimit));

        DataSourceQueryResult aResultSet = null;
        try {
            // An empty string or exactly "0" waits with no limit. Any other value, including "00",
            // is parsed as a Duration and converted to milliseconds.
            if (theTimeout.isEmpty() || theTimeout.matches("0")) {
                aResultSet = aResult.get();
            } else {
                Duration timeout = Duration.valueOf(theTimeout);
                aResultSet = aResult.get(timeout.getMillis(), TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            throw new DrasatorException("Interrupted while executing a Data Source query.", ie);
        } catch (TimeoutException te) {
            throw new DrasatorException("Query timeout exceeded while executing a Data Source query.", te);
        } catch (DrasatorException | ExecutionException ee) {
            throw new DrasatorException("Exception while executing a Data Source query.", ee);
        } finally {
            // After a normal get() the future is already done, so this has no effect; after a
            // timeout or interrupt it interrupts the task that is still running.
            aResult.cancel(true);
        }
        
        return aResultSet;
    }

    public List<String> getQueriesStatus(String theOwner) {
        List<String> aList = new ArrayList<String>();
        for (Map.Entry<QueryKey, NativeQuery> entry : mQueries.entrySet()) {
            // The owner "*" matches every entry. Each line has the form id;status;owner;query
            // text.
            if (theOwner.equals("*") || entry.getKey().getOwner().equals(theOwner)) {
                aList.add(entry.getKey().getId() + ";" + entry.getKey().mStatus.toString() + ";" + entry.getKey().getOwner()
                        + ";" + entry.getValue().toString());
            }
        }
        return aList;
    }

    public void cancelQuery(long theId,
                            String theOwner,
                            String theCause) {
        // The ConcurrentHashMap iterator is weakly consistent, so removing the matched key during
        // the loop does not throw.
        for (Map.Entry<QueryKey, NativeQuery> entry : mQueries.entrySet()) {
            QueryKey key = entry.getKey();
            if (theOwner.equals(key.getOwner()) && key.getId() == theId) {
                mQueries.get(key).cancel(theCause);
                dequeue(key);
                LOGGER.debug("Native datasource query " + theId + " has been cancelled.");
            }
        }
    }

    private long nextIdentifier() {
        // Ids start at 0, and the atomic increment gives each concurrently built task a distinct
        // id.
        return mNextId.getAndAdd(1);
    }

    private void queue(QueryKey theKey,
                       NativeQuery theQuery) {
        theKey.mStatus = QueryStatus.QUEUED;
        mQueries.put(theKey, theQuery);
    }

    private void dequeue(QueryKey theKey) {
        if ((mQueries.containsKey(theKey))) {
            mQueries.remove(theKey);
        }
    }
    
    public static int getResultLimit(DataSource ds) {
        // A missing option or one that is not an integer falls back to the default limit; any
        // integer that parses, negative ones included, is used as it is.
        String resultLimit = ds.getOptions().getProperty(
            "data.source.query.result.limit");

        try {
            if (resultLimit == null) {
                return DataSourceOptions.DEFAULT_RESULT_LIMIT;
            }
            return Integer.parseInt(resultLimit);
        } catch (NumberFormatException e) {
            LOGGER.warn(
                "Configuration option {} for data source {} is not a valid integer: {}",
                "data.source.query.result.limit", ds.getEntityName(),
                resultLimit);

            return DataSourceOptions.DEFAULT_RESULT_LIMIT;
        }
    }
}
