/*
 * Holds the behavior that admin connections share: an open flag that close clears once and
 * newDatabase checks, argument checks in front of abstract hooks for reading and writing options,
 * and view conversion through a Views instance. Subclasses supply _close, newDatabaseBuilder, _get
 * and _set, and the public methods validate their input before delegating. The deprecated disk and
 * builder both go through newDatabase, so they get the same checks and the Disk index type.
 */
package com.selrobex.drasator.api.admin;

import com.selrobex.common.view.View;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.metadata.MetaProperties;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;

/**
 * A {@link AdminConnection} which serves as a base for any implementations
 * of the {@link AdminConnection}
 *
 */
public abstract class AbstractAdminConnection implements AdminConnection {

	/**
	 * The primary view for this connection
	 */
	private final Views<AdminConnection> mViews;

	/**
	 * Whether the connection is currently open
	 */
	private boolean mIsOpen = true;

	public AbstractAdminConnection(final Views<AdminConnection> theViews) {
		mViews = theViews;
	}

	/**
	 * Closes and releases any resources associated with this connection
	 */
	protected abstract void _close();

	protected abstract DatabaseBuilder newDatabaseBuilder();

	protected abstract <T> String _set(final String theName, final MetaProperty<T> theOption, final T theValue) throws DrasatorException;

	protected abstract Metadata _get(final String theName, final Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException;

	@Override
	public DatabaseBuilder disk(final String theName) throws DrasatorException {
		return newDatabase(theName);
	}

	@Override
	public DatabaseBuilder builder(final Metadata theOptions) throws DrasatorException {
		// The name is read from the metadata first so newDatabase can check it; setAll then
		// applies every option to the returned builder.
		return
			newDatabase(theOptions.get(DatabaseOptions.NAME))
			                                .setAll(theOptions);
	}

	@Override
	public final void close() {
		// A second close returns here, so _close runs at most once.
		if (!mIsOpen) {
			return;
		}
		// The flag is cleared before _close, so the connection counts as closed even if _close
		// throws.
		mIsOpen = false;
		_close();
	}

	@Override
    public final <T extends AdminConnection> T as(final Class<T> theView) throws DrasatorException {
        try {
			// View lookup failures are converted so callers see only DrasatorException. Only the
			// message is carried over.
			return mViews.as(this, theView);
		} catch (View.ViewException e) {
			throw new DrasatorException(e.getMessage());
		}
    }

	@Override
	public final boolean isOpen() {
		return mIsOpen;
	}

	@Override
	public final DatabaseBuilder newDatabase(final String theName) throws DrasatorException {
		// A closed connection fails with IllegalStateException before the name is looked at.
		assertOpen();
		assertValidName(theName);
		return
			newDatabaseBuilder()
			               .set(IndexOptions.INDEX_TYPE, IndexOptions.IndexType.Disk)
		                   .set(DatabaseOptions.NAME, theName);
	}

	@Override
	public <T> T get(final String theName, final MetaProperty<T> theOption) throws DrasatorException {
		// Asks for a single option and returns null when the result lacks it, instead of throwing.
		final Metadata aOptions = get(theName, Collections.singleton(theOption));
		return aOptions.contains(theOption)
				? aOptions.get(theOption)
				: null;
	}

	@Override
	public final Metadata get(final String theName, final Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException {
		try {
			// Every element is checked for null before _get is called at all.
			for (MetaProperty<?> mp : theOptions) {
				if (mp == null) {
					throw new DrasatorException("Invalid option");
				}
			}
			return _get(theName, theOptions);
		}
		catch (Exception e) {
			// DrasatorException is rethrown unchanged. Any other exception is wrapped as unchecked.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			// Unchecked exceptions pass through as they are; checked ones are wrapped in a
			// RuntimeException. The "Invalid option" error thrown above is a DrasatorException, so
			// it is rethrown unchanged.
			throw Throwables.propagate(e);
		}
	}

	@Override
	public final <T> String set(final String theName, final MetaProperty<T> theOption, final T theValue) throws DrasatorException {
		// The option must be registered in MetaProperties before the subclass sees it.
		if (!MetaProperties.contains(theOption)) {
			throw new DrasatorException("Unrecognized option: " + theOption);
		}

		return _set(theName, theOption, theValue);
	}

	@Override
	public String offline(final String theName) throws DrasatorException {
		// Uses the default offline timeout, read as milliseconds.
		return offline(theName, DatabaseOptions.DEFAULT_OFFLINE_TIMEOUT, TimeUnit.MILLISECONDS);
	}

	protected void assertOpen() {
		// Fails with IllegalStateException when the connection is closed.
		Preconditions.checkState(mIsOpen,"Cannot perform operation on a closed client");
	}

	protected void assertValidName(final String theName) throws DrasatorException {
		// Only a null name is rejected; an empty string passes.
		if (theName == null) {
			throw new DrasatorException("No name specified for database, cannot create");
		}
	}
}
