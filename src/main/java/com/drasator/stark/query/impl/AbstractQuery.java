/*
 * Holds a query's text, language and base IRI, fixed at construction, together with mutable
 * execution settings: named parameters, a reasoning flag, a timeout and a dataset. Each setter
 * returns this, so calls can be chained. Every parameter overload, whether it takes a boxed
 * object, a primitive, a date, a calendar, a URI or a string, converts its argument into a Value
 * and finishes in parameter(String, Value), which is the only method that writes the parameter
 * map. Subclasses read the protected fields directly when they run the query.
 */
package com.drasator.stark.query.impl;

import com.drasator.stark.Datatype;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.Query;
import com.drasator.stark.query.QueryLanguage;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Abstract implementation of the {@link Query} interface.
 */
public abstract class AbstractQuery implements Query {

    private final String mQuery;
    private final QueryLanguage mQueryLanguage;
    private final String mBaseIRI;

    /**
     * Keyed by parameter name, so setting the same name again replaces the earlier value.
     */
    protected final Map<String, Value> mParameters = Maps.newHashMap();
    protected boolean mReasoning = false;
    /**
     * Stays -1 until timeout(long, TimeUnit) is called; otherwise it holds milliseconds.
     */
    protected long mTimeout = -1L;
    protected Dataset mDataset = Datasets.NO_DATASET;

    /**
     * Delegates to the three-argument constructor.
     */
    public AbstractQuery(@Nonnull String theQuery, @Nonnull QueryLanguage theQueryLanguage) {
        // Without an explicit base IRI, "tag:drasator:api:" is used.
        this(theQuery, "tag:drasator:api:", theQueryLanguage);
    }

    public AbstractQuery(@Nonnull String theQuery, @Nonnull String theBaseIRI, @Nonnull QueryLanguage theQueryLanguage) {
        mQuery = theQuery;
        mBaseIRI = theBaseIRI;
        mQueryLanguage = theQueryLanguage;
    }

    @Override
    @Nonnull
    public String baseIRI() {
        return mBaseIRI;
    }

    @Override
    @Nonnull
    public String string() {
        return mQuery;
    }

    @Override
    @Nonnull
    public QueryLanguage language() {
        return mQueryLanguage;
    }

    @Override
    @Nonnull
    public Dataset dataset() {
        return mDataset;
    }

    @Override
    @Nonnull
    public Query dataset(@Nonnull Dataset theDataset) {
        mDataset = theDataset;
        return this;
    }

    @Override
    @Nonnull
    public Map<String, Value> parameters() {
        // Returns an immutable copy, so callers cannot change the query's parameters through it,
        // and later parameter calls do not show in maps already returned.
        return ImmutableMap.copyOf(mParameters);
    }

    @Override
    public boolean reasoning() {
        return mReasoning;
    }

    @Override
    @Nonnull
    public Query reasoning(boolean theEnabled) {
        mReasoning = theEnabled;
        return this;
    }

    @Override
    @Nonnull
    public Query removeParameter(@Nonnull String theName) {
        // Removing a name that was never set leaves the map unchanged and still returns this.
        mParameters.remove(theName);
        return this;
    }

    @Override
    public long timeout() {
        return mTimeout;
    }

    @Override
    @Nonnull
    public Query timeout(long theTimeout, @Nonnull TimeUnit theUnit) {
        // TimeUnit.toMillis truncates, so 1500 microseconds becomes 1 ms and anything under a
        // millisecond becomes 0. Values that would overflow saturate at Long.MAX_VALUE.
        mTimeout = theUnit.toMillis(theTimeout);
        return this;
    }

    @Override
    @Nonnull
    public Query parameter(@Nonnull String theName, @Nonnull Object theObj) {
        // Dispatches on the runtime type so that callers holding only an Object still reach the
        // typed overload. An argument of any other type, such as a Character, falls through to the
        // IllegalArgumentException. So does null, because every instanceof test fails for it,
        // which gives the message "null is an unsupported parameter type".
        if (theObj instanceof Value) {
            return parameter(theName, (Value) theObj);
        }
        else if (theObj instanceof Boolean) {
            return parameter(theName, ((Boolean) theObj).booleanValue());
        }
        else if (theObj instanceof Long) {
            return parameter(theName, ((Long) theObj).longValue());
        }
        else if (theObj instanceof Integer) {
            // A boxed Integer is passed straight to Values.literal instead of first being unboxed
            // into the int overload.
            return parameter(theName, Values.literal((Integer) theObj));
        }
        else if (theObj instanceof Float) {
            return parameter(theName, ((Float) theObj).floatValue());
        }
        else if (theObj instanceof Double) {
            return parameter(theName, ((Double) theObj).doubleValue());
        }
        else if (theObj instanceof Short) {
            return parameter(theName, ((Short) theObj).shortValue());
        }
        else if (theObj instanceof Date) {
            // Date and GregorianCalendar are unrelated types, so the order of these two checks
            // does not change which branch is taken.
            return parameter(theName, (Date) theObj);
        }
        else if (theObj instanceof Byte) {
            return parameter(theName, ((Byte) theObj).byteValue());
        }
        else if (theObj instanceof GregorianCalendar) {
            return parameter(theName, (GregorianCalendar) theObj);
        }
        else if (theObj instanceof URI) {
            return parameter(theName, (URI) theObj);
        }
        else if (theObj instanceof String) {
            return parameter(theName, (String) theObj);
        }
        else {
            throw new IllegalArgumentException(theObj + " is an unsupported parameter type");
        }
    }

    @Override
    @Nonnull
    public Query parameter(@Nonnull String theName, @Nonnull Value theValue) {
        // Every other parameter overload ends here, so this is the single place where a name is
        // bound to its value.
        mParameters.put(theName, theValue);
        return this;
    }

    @Override
    @Nonnull
    public Query parameter(@Nonnull String theName, @Nonnull URI theValue) {
        // A URI is stored as a literal typed ANYURI, built from the ASCII form of the URI, in
        // which any non-ASCII characters are percent-encoded.
        return parameter(theName, Values.literal(theValue.toASCIIString(), Datatype.ANYURI));
    }

    @Override
    @Nonnull
    public Query parameter(@Nonnull String theName, int theValue) {
        return parameter(theName, Values.literal(theValue));
    }

    @Override
    @Nonnull
    public Query parameter(@Nonnull String theName, long theValue) {
        return parameter(theName, Values.literal(theValue));
    }

    @Override
    @Nonnull
    public Query parameter(@Nonnull String theName, float theValue) {
        return parameter(theName, Values.literal(theValue));
    }

    @Override
    @Nonnull
    public Query parameter(@Nonnull String theName, double theValue) {
        return parameter(theName, Values.literal(theValue));
    }

    @Override
    @Nonnull
    public Query parameter(@Nonnull String theName, short theValue) {
        return parameter(theName, Values.literal(theValue));
    }

    @Override
    @Nonnull
    public Query parameter(@Nonnull String theName, boolean theValue) {
        return parameter(theName, Values.literal(theValue));
    }

    @Override
    @Nonnull
    public Query parameter(@Nonnull String theName, byte theValue) {
        return parameter(theName, Values.literal(theValue));
    }

    @Override
    @Nonnull
    public Query parameter(@Nonnull String theName, @Nonnull String theValue) {
        return parameter(theName, Values.literal(theValue));
    }

    @Override
    @Nonnull
    public Query parameter(@Nonnull String theName, @Nonnull Date theValue) {
        return parameter(theName, Values.literal(theValue));
    }

    @Override
    @Nonnull
    public Query parameter(@Nonnull String theName, @Nonnull GregorianCalendar theValue) {
        return parameter(theName, Values.literal(theValue));
    }
}
