package com.selrobex.drasator;

import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.Metadata;

import java.util.UUID;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>
 *   Information about an index.
 * <p>
 * <p>
 *   Instances of this class are immutable since they represent a point
 *   in time snapshot of an Index's metadata.
 * </p>
 */
public final class IndexInfo {
	/**
	 * The unique key for the index
	 */
	private final UUID mKey;
	/**
	 * The options that make up the content of this index
	 */
	private final Metadata mOptions;

	// secondary constructor used to generate random keys
	private IndexInfo(final Metadata theOptions) {
		// Each call draws a fresh random key, so two infos built from the same options get
		// different keys.
		this(UUID.randomUUID(), theOptions);
	}

	private IndexInfo(final UUID theKey, final Metadata theOptions) {
		// Only the options are checked; the key is stored as given.
		Preconditions.checkNotNull(theOptions, "Cannot create IndexInfo from null options");
		mKey = theKey;
		mOptions = theOptions.immutable();
	}

	public static IndexInfo create(final UUID theKey, final Metadata theOptions) {
		return new IndexInfo(theKey, theOptions);
	}

	public static IndexInfo create(final Metadata theOptions) {
		return new IndexInfo(theOptions);
	}

	public boolean isOnline() {
		return mOptions.is(DatabaseOptions.ONLINE);
	}

	public UUID getKey() {
		return mKey;
	}

	public String getName() {
		return mOptions.get(DatabaseOptions.NAME);
	}

	public Metadata getOptions() {
		return mOptions;
	}

	public boolean isPersist() {
		return mOptions.is(IndexOptions.PERSIST);
	}

	/**
	 * Equality and hash use the options alone, so infos with different keys but equal options are
	 * equal and hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(mOptions);
	}

	@Override
	public boolean equals(final Object theValue) {
		if (theValue == null) {
			return false;
		}
		else if (theValue == this) {
			return true;
		}
		else if (theValue instanceof IndexInfo) {
			return mOptions.equals(((IndexInfo) theValue).getOptions());
		}
		return false;
	}
}
