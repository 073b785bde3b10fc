/*
 * Holds the mutable state of one query: its text, base URI, ID, parameter bindings, hints, dataset
 * and reasoning schema. Every setter returns this query so calls can be chained. All typed
 * parameter overloads turn their Java value into a literal and end in parameter(String, Value), so
 * that one method alone changes the bindings. toString renders the text with the schema, bindings
 * and dataset, and with no offset or limit.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Dates;
import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.Schemas;
import com.selrobex.drasator.api.Query;
import com.drasator.stark.Datatype;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Maps;

public abstract class AbstractQuery<T> implements Query<T> {

	/**
	 * Query ID
	 */
	private String mID = "";

	/**
	 * The query string
	 */
	protected final String mQuery;

	/**
	 * Bindings
	 */
	protected final Map<String, Value> mBindings = Maps.newHashMap();

	/**
	 * Hints
	 */
	protected final Map<String, String> mHints = Maps.newHashMap();

	/**
	 * The dataset.
	 */
	protected Dataset mDataset = Datasets.NO_DATASET;

	/**
	 * The name of the reasoning schema.
	 */
	protected String mSchema = null;

	/**
	 * Base URI for setting the BASE of the query.
	 */
	private final String mBaseURI;

	/**
	 * Create a new AbstractQuery
	 *
	 * @param theQueryStr the query string
	 * @param theBaseURI optional base URI for the query
	 */
	protected AbstractQuery(final String theQueryStr, final String theBaseURI) {
		mQuery = theQueryStr;
		mBaseURI = theBaseURI;
	}

	@Override
	public Query<T> id(final String theID) {
		mID = theID;
		return this;
	}

	@Override
	public String getID() {
		return mID;
	}

	@Override
	public String toString() {
		// Passing -1 for both offset and limit renders the query without paging.
		return SPARQLUtil.toQuery(mQuery, mSchema, -1, -1, mBindings, dataset());
	}

	@Override
	public String queryString() {
		return mQuery;
	}

	@Override
	public String baseURI() {
		return mBaseURI;
	}

	@Override
	public Map<String, Value> parameters() {
		// The live bindings map is returned, not a copy, so changes made by a caller alter this
		// query's bindings.
		return mBindings;
	}

	@Override
	public Dataset dataset() {
		return mDataset;
	}

	@Override
	public Query<T> dataset(final Dataset theDataset) {
		// Null is rejected; Datasets.NO_DATASET is the way to clear the dataset.
		mDataset = Preconditions.checkNotNull(theDataset, "Dataset cannot be null, use Datasets#NO_DATASET to reset this property.");

		return this;
	}

	@Override
	public boolean isReasoningEnabled() {
		return mSchema != null;
	}

	@Override
	public Query<T> reasoning(final boolean theReasoningFlag) {
		// Enabling reasoning keeps a schema that is already set and otherwise uses "default"; for
		// example, schema("s") followed by reasoning(true) leaves "s" in place.
		mSchema = theReasoningFlag ? MoreObjects.firstNonNull(mSchema, "default") : Schemas.NULL;
		return this;
	}

	@Override
	public Query<T> schema(final String theSchema) {
		mSchema = theSchema;
		return this;
	}

	@Override
	public String getSchema() {
		return mSchema;
	}

	@Override
	public Query<T> parameter(final String theName, final Object theObj) {
		// A null object removes the binding, as the Value overload does.
		if (theObj == null) {
			mBindings.remove(theName);
			return this;
		}
		// Value is tested first so that a ready-made value is bound as it is rather than converted
		// again.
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
		// Any type not listed above is ignored, and the bindings stay unchanged.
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
	@Nonnull
	public Query<T> hint(@Nonnull final String theName, final String theValue) {
		// A null value removes the hint, so the map never stores null.
		if (theValue == null) {
			mHints.remove(theName);
		}
		else {
			mHints.put(theName, theValue);
		}

		return this;
	}

	@Override
	public Map<String, String> hints() {
		// Callers get an immutable snapshot, so later hint changes do not show up in it.
		return ImmutableMap.copyOf(mHints);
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
		// Strings are bound as string-typed literals, not as IRIs.
		return parameter(theName, Values.literal(theValue, Datatype.STRING));
	}

	@Override
	public Query<T> parameter(final String theName, final Date theValue) {
		// The Date is reformatted through Dates.date and typed as a date literal.
		return parameter(theName, Values.literal(Dates.date(theValue), Datatype.DATE));
	}

	@Override
	public Query<T> parameter(final String theName, final GregorianCalendar theValue) {
		return parameter(theName, Values.literal(theValue));
	}

	@Override
	public Query<T> parameter(final String theName, final URI theURI) {
		// A URI is bound as an anyURI-typed literal, not as a resource; a null URI fails on
		// toString.
		return parameter(theName, Values.literal(theURI.toString(), Datatype.ANYURI));
	}
}
