/*
 * Describes a query sent over HTTP: its text, its base URI and options such as bindings, hints,
 * dataset, paging, timeout, transaction, schema, result format and flags. Requests are made
 * through QueryRequestBuilder, whose fluent setters each store one field and return the builder.
 * build then hands the builder to QueryRequestImpl, which copies every field and only exposes
 * getters.
 */
package com.selrobex.drasator.protocols.http.client;

import com.drasator.stark.Value;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import shadow.com.google.common.google.common.collect.ImmutableMap;

public interface QueryRequest {

    String query();
    String baseURI();
    String id();
    Map<String, Value> bindings();

    Map<String, String> hints();
    Dataset dataset();
    long limit();
    long offset();
    Optional<UUID> tx();
    long timeout();
    String schema();
    FileFormat format();
    boolean isVerbose();
    boolean profiling();
    boolean refreshGraphAliases();

    /**
     * Shortcut for a request with every option left at the builder's defaults.
     */
    static QueryRequest create(String theQuery, String theBaseURI) {
        return newRequest(theQuery, theBaseURI).build();
    }

    static QueryRequestBuilder newRequest(String theQuery, String theBaseURI) {
        return new QueryRequestBuilder(theQuery, theBaseURI);
    }

    /**
     * Each setter overwrites the previous value, so calling one twice keeps the last. Only the
     * constructor, hints and build are public, so code outside this package can set hints and
     * nothing else.
     */
    public static final class QueryRequestBuilder {

        /**
         * Fields that are never set keep these defaults: empty bindings and hints, no dataset, -1
         * for limit, offset and timeout, null transaction, schema and format, and every flag
         * false.
         */
        private String mID = "";
        private final String mQuery;
        private final String mBaseURI;
        private Map<String, Value> mBindings = ImmutableMap.of();
        private Map<String,String> mHints = ImmutableMap.of();
        private Dataset mDataset = Datasets.NO_DATASET;
        /**
         * The getters return -1 whenever limit, offset or timeout was never set on the builder.
         */
        private long mLimit = -1;
        private long mOffset = -1;
        private long mTimeout = -1;
        private UUID mTx = null;
        private String mSchema = null;
        private boolean mVerbose = false;
        private boolean mProfile = false;
        private FileFormat mFormat = null;
        private boolean mRefreshGA = false;

        public QueryRequestBuilder(String theQuery, String theBaseURI) {
            mBaseURI = theBaseURI;
            mQuery = theQuery;
        }

        /**
         * Maps are kept by reference, both here and in build, so changing the passed map
         * afterwards also changes any request built from this builder.
         */
        QueryRequestBuilder parameters(Map<String, Value> theParams) {
            mBindings = theParams;
            return this;
        }

        QueryRequestBuilder id(String theID) {
            mID = theID;
            return this;
        }

        /**
         * Null is allowed and means no transaction; tx() then returns an empty Optional.
         */
        QueryRequestBuilder tx(UUID theTx) {
            mTx = theTx;
            return this;
        }

        QueryRequestBuilder limit(long theLimit) {
            mLimit = theLimit;
            return this;
        }

        QueryRequestBuilder offset(long theOffset) {
            mOffset = theOffset;
            return this;
        }

        QueryRequestBuilder dataset(Dataset theDataset) {
            mDataset = theDataset;
            return this;
        }

        QueryRequestBuilder timeout(long theTimeout) {
            mTimeout = theTimeout;
            return this;
        }

        QueryRequestBuilder schema(String theSchema) {
            mSchema = theSchema;
            return this;
        }

        QueryRequestBuilder format(FileFormat theFormat) {
            mFormat = theFormat;
            return this;
        }

        QueryRequestBuilder verbose(boolean theVerbose) {
            mVerbose = theVerbose;
            return this;
        }

        QueryRequestBuilder profile(boolean theProfile) {
            mProfile = theProfile;
            return this;
        }

        QueryRequestBuilder refreshGraphAliases(boolean theRefreshGA) {
            mRefreshGA = theRefreshGA;
            return this;
        }

        public QueryRequestBuilder hints(Map<String,String> theHints) {
            mHints = theHints;
            return this;
        }

        /**
         * Each call makes a new request from the builder's current values, so one builder can
         * produce several requests that differ by the setter calls made in between.
         */
        public QueryRequest build() {
            return new QueryRequestImpl(this);
        }
    }

    public static final class QueryRequestImpl implements QueryRequest {

        private final String mQuery;
        private final String mBaseURI;
        private final String mID;
        private final Map<String, Value> mBindings;
        private final Map<String,String> mHints;
        private final Dataset mDataset;
        private final long mLimit;
        private final long mOffset;
        private final UUID mTx;
        private final long mTimeout;
        private final String mSchema;
        private final boolean mVerbose;
        private final boolean mProfile;
        private FileFormat mFormat;
        private final boolean mRefreshGA;

        /**
         * Copies the builder field by field; the bindings and hints maps stay shared with the
         * builder.
         */
        private QueryRequestImpl(QueryRequestBuilder builder) {
            mQuery = builder.mQuery;
            mBaseURI = builder.mBaseURI;
            mID = builder.mID;
            mTx = builder.mTx;
            mBindings = builder.mBindings;
            mHints = builder.mHints;
            mDataset = builder.mDataset;
            mLimit = builder.mLimit;
            mOffset = builder.mOffset;
            mTimeout = builder.mTimeout;
            mSchema = builder.mSchema;
            mVerbose = builder.mVerbose;
            mProfile = builder.mProfile;
            mFormat = builder.mFormat;
            mRefreshGA = builder.mRefreshGA;
        }

        @Override
        public String query() {
            return mQuery;
        }

        @Override
        public String baseURI() {
            return mBaseURI;
        }

        @Override
        public String id() {
            return mID;
        }

        @Override
        public Map<String, Value> bindings() {
            return mBindings;
        }

        @Override
        public Map<String,String> hints() {
            return mHints;
        }

        @Override
        public Dataset dataset() {
            return mDataset;
        }

        @Override
        public long limit() {
            return mLimit;
        }

        @Override
        public long offset() {
            return mOffset;
        }

        @Override
        public String schema() {
            return mSchema;
        }

        @Override
        public boolean isVerbose() {
            return mVerbose;
        }

        @Override
        public boolean profiling() {
            return mProfile;
        }

        @Override
        public boolean refreshGraphAliases() {
            return mRefreshGA;
        }

        @Override
        public FileFormat format() {
            return mFormat;
        }

        @Override
        public long timeout() {
            return mTimeout;
        }

        /**
         * Wraps the nullable transaction id, so callers get Optional.empty() when none was set.
         */
        @Override
        public Optional<UUID> tx() {
            return Optional.ofNullable(mTx);
        }
    }
}
