/*
 * Holds a reasoner's schema name, its schema graphs and the versioning flag, all read from the
 * supplied Metadata once at construction, and caches a version hash of the schema graphs. The hash
 * is computed on first request and cleared by markDirty() so the next request recomputes it; with
 * versioning off the version is fixed to "N/A" and never computed.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.IRI;

import java.util.Collection;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Superclass of Reasoner implementations. Provides functionality for schema versioning, dirty state tracking, and
 * {@link Metadata metadata} initialization.
 *
 */
public abstract class AbstractReasoner implements Reasoner {

	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractReasoner.class);

	protected final Supplier<Metadata> mOptions;
	protected final String mSchema;
	protected final Collection<IRI> mSchemaGraphs;
	protected final boolean mVersioningEnabled;

	protected volatile boolean mDirty = true;

	/**
	 * Null means not yet computed; volatile so the unlocked read in getVersionHash sees a hash
	 * written by another thread.
	 */
	private volatile String mVersion;

	public AbstractReasoner(Supplier<Metadata> theOptions, String theSchema) {
		mOptions = theOptions;
		mSchema = theSchema;
		mSchemaGraphs = ReasonerUtils.getSchemaGraphs(mOptions.get(), theSchema);
		mVersioningEnabled = mOptions.get().is(ReasoningOptions.ENABLE_SCHEMA_VERSIONING);
		if (!mVersioningEnabled){
			mVersion = "N/A";
		}
	}

	@Override
	public String getSchemaName() {
		return mSchema;
	}

	@Override
	public Collection<IRI> getSchemaGraphs() {
		return mSchemaGraphs;
	}

	@Override
	public String getVersionHash(IndexConnection conn, CancelCheck check) {
		if (mVersion == null) {
			// The lock and the second null check let only one thread compute the hash when several
			// ask at once.
			synchronized (this) {
				if (mVersion == null) {
					mVersion = IndexUtils.computeHash(conn, mSchemaGraphs, check);
					LOGGER.debug("Computed version for schema {} with graphs {}: {}", mSchema, mSchemaGraphs, mVersion);
				}
			}
		}
		return mVersion;
	}

	@Override
	public boolean isVersioningEnabled() {
		return mVersioningEnabled;
	}

	@Override
	public void markDirty() {
		mDirty = true;
		// The cached hash is cleared only when versioning is on, so with versioning off the "N/A"
		// value survives.
		if (mVersioningEnabled) {
			mVersion = null;
		}
	}
}
