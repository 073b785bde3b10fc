/*
 * Holds the state of a query before it runs: the fixed query text, base IRI and id, plus named
 * parameter bindings, hints, a dataset, a timeout and an execution monitor. The typed parameter
 * overloads turn their argument into an RDF literal and pass it to parameter(String, Value), which
 * stores it or, for null, removes the name. parameter(String, Object) dispatches on the runtime
 * type to those overloads. Setters return this so calls chain, and toString renders the query text
 * with the current bindings and dataset through SPARQLUtil.
 */
package com.selrobex.drasator.query;

import com.selrobex.common.base.Dates;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.vocabs.XSD;

import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * <p>An abstract implementation of {@link Query}.</p>
 *
 */
public abstract class AbstractQuery<T> implements Query<T> {

    /**
     * Never null: the constructor turns a null id into the empty string.
     */
    private final String mID;

	/**
	 * Maps parameter names to bound values; a name is present only while its value is non-null.
	 */
	private final Map<String, Value> mBindings = Maps.newHashMap();

    /**
     * Query hints by name; a null value passed to hint removes that hint.
     */
    private Map<String, String> mHints = Maps.newHashMap();

	/**
	 * Starts as a no-op monitor. setMonitor does not pass an earlier timeout to the new monitor,
	 * so call timeout after setMonitor if the monitor must see it.
	 */
	private ExecutionMonitor mExecutionMonitor;

	/**
	 * Actual query string of this query.
	 */
	private final String mQuery;

	private final String mBaseURI;

    /**
     * Never null, since dataset() puts NO_DATASET in place of a null argument.
     */
    private Dataset mDataset = Datasets.NO_DATASET;

	/**
	 * Stays -1 until timeout() is called.
	 */
	private long mTimeout = -1;

	/**
	 * @param theQueryStr  the query
	 * @param theBaseURI   the query base
	 */
	protected AbstractQuery(final String theQueryStr, final String theBaseURI) {
        // This form gives the query an empty id.
        this("", theQueryStr, theBaseURI);
	}

    protected AbstractQuery(final String theID, final String theQueryStr, final String theBaseURI) {
        mID = theID == null
              ? ""
              : theID;
        // A null query string fails here with a NullPointerException; the base URI is stored as
        // given, even if null.
        mQuery = Preconditions.checkNotNull(theQueryStr, "Query string cannot be null");
        mBaseURI = theBaseURI;
        mExecutionMonitor = ExecutionMonitor.noop();
    }

    @Override
    public String getID() {
        return mID;
    }

    @Override
    public Dataset getDataset() {
        return mDataset;
    }

    @Override
    public Query<T> dataset(Dataset theDataset) {
        mDataset= MoreObjects.firstNonNull(theDataset, Datasets.NO_DATASET);

        return this;
    }

    @Override
	public String toString() {
		// Renders with the bindings and dataset current at this moment, so the output changes as
		// parameters are set.
		return SPARQLUtil.toQuery(mQuery, null, -1, -1, getParameters(), getDataset());
	}

	@Override
	public String getQueryString() {
		return mQuery;
	}

	@Override
	public String getBaseIRI() {
		return mBaseURI;
	}

	@Override
	public void setMonitor(final ExecutionMonitor theMonitor) {
		mExecutionMonitor = theMonitor;
	}

	@Override
	public ExecutionMonitor getMonitor() {
		return mExecutionMonitor;
	}

	@Override
	public long getTimeout() {
		return mTimeout;
	}

	@Override
	public Query<T> timeout(final long theTimeout) {
		mTimeout = theTimeout;
		// Only the monitor that is current at this moment is told the timeout.
		mExecutionMonitor.setTimeout(mTimeout);
		return this;
	}

	@Override
	public Query<T> parameter(final String theName, final Object theObj) {
		// Null clears the binding, just as parameter(String, Value) does with null.
		if (theObj == null) {
			mBindings.remove(theName);
			return this;
		}
		else if (theObj instanceof Value) {
			// Value is checked first so an already-built RDF value is stored as is; each later
			// branch unboxes or casts and calls the matching typed overload.
			return parameter(theName, (Value) theObj);
		}
		else if (theObj instanceof Boolean) {
			return parameter(theName, ((Boolean) theObj).booleanValue());
		}
		else if (theObj instanceof Long) {
			return parameter(theName, ((Long) theObj).longValue());
		}
		else if (theObj instanceof Integer) {
			return parameter(theName, ((Integer) theObj).intValue());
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
			// Any type not listed, such as Character or BigDecimal, reaches the return below and
			// leaves the bindings unchanged.
			return parameter(theName, (String) theObj);
		}
		// just ignore if we don't know how to handle it
		return this;
	}

	@Override
	public Query<T> parameter(final String theName, final Value theValue) {
		if (theValue == null) {
			mBindings.remove(theName);
		}
		else {
			mBindings.put(theName, theValue);
		}
		return this;
	}

    @Override
    public Query<T> hint(final String theName, final String theValue) {
        if (mHints == null) {
            mHints = Maps.newHashMap();
        }

        if (theValue == null) {
            mHints.remove(theName);
        }
        else {
            mHints.put(theName, theValue);
        }

        return this;
    }

	@Override
	public Query<T> parameter(final String theName, final int theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final long theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final float theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final double theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final short theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final boolean theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final byte theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final String theValue) {
		// Strings are bound as literals with an explicit xsd:string datatype.
		return parameter(theName, Values.literal(theValue, XSD.STRING));
	}

	@Override
	public Query<T> parameter(final String theName, final Date theValue) {
		// The Date goes through Dates.date and is then typed as xsd:date.
		return parameter(theName, Values.literal(Dates.date(theValue), XSD.DATE));
	}

	@Override
	public Query<T> parameter(final String theName, final GregorianCalendar theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final URI theURI) {
		// The URI is bound as an xsd:anyURI literal, not as an IRI resource; a null URI fails on
		// toString here, before the null check in parameter(String, Value) can remove the name.
		return parameter(theName, Values.literal(theURI.toString(), XSD.ANYURI));
	}

	@Override
	public Map<String, Value> getParameters() {
		// Returns the live map, so changes made through it affect the bindings that toString
		// renders.
		return mBindings;
	}

    @Override
    public Map<String, String> getHints() {
        // Falls back to an empty immutable map only when mHints is null; otherwise the live hint
        // map is returned.
        return mHints == null
               ? Collections.emptyMap()
               : mHints;
    }

}
