/*
 * Prepares the security index and returns an IndexBackedSystemSecurityManager over it. Both create
 * forms reach the same code: a delegate is refused, the index is initialized from the
 * configuration, the cancellation manager and whether the user limit allows at least two users,
 * and the manager is then built from the same index provider. Failures in either step surface as
 * DrasatorSecurityException.
 */
package com.selrobex.drasator.security.index;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.security.SecurityLimit;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManagerFactory;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;
import shadow.com.google.inject.google.inject.name.Named;

/**
 * {@link com.selrobex.drasator.security.SystemSecurityManagerFactory} that creates {@link IndexBackedSystemSecurityManager}s,
 * supporting persistent security.
 *
 */
public final class IndexSystemSecurityManagerFactory implements SystemSecurityManagerFactory {

	/**
	 * Index provider
	 */
	private final Provider<Index> mSecurityIndex;

	/**
	 * The drasator configuration
	 */
	private final DrasatorConfiguration mConfiguration;

	/**
	 * The cancellation manager
	 */
	private final CancellationManager mCancellationManager;

	/**
	 * The security limits for this drasator instance.
	 */
	private final SecurityLimit mLimit;

	@Inject
	public IndexSystemSecurityManagerFactory(@Named("system.index") final Provider<Index> theIndexProvider, final DrasatorConfiguration theConfiguration,
	                                         final CancellationManager theCancellationManager, final SecurityLimit theLimit) {
		mSecurityIndex = theIndexProvider;
		mConfiguration = theConfiguration;
		mCancellationManager = theCancellationManager;
		mLimit = theLimit;
	}

	@Override
	public String getName() {
		// This fixed name identifies the factory among other security manager factories.
		return "drasator";
	}

	@Override
	public SystemSecurityManager create() throws DrasatorSecurityException {
		// Passing null means the no-delegate form follows the same path and checks as the
		// one-argument form.
		return create(null);
	}

	@Override
	public SystemSecurityManager create(final SystemSecurityManager theDelegate) throws DrasatorSecurityException {
		if (theDelegate != null) {
			// Any non-null delegate is rejected before the index is touched.
			throw new DrasatorException("The Index SystemSecurityManager cannot use a delegate");
		}

		Index aIndex = mSecurityIndex.get();
		try {
			final int userLimit = mLimit.getUsersLimit();
			// The last argument is true only when the user limit is at least two; a limit of 1
			// gives false, a limit of 5 gives true.
			SecurityIndexes.initialize(aIndex, mConfiguration, mCancellationManager, userLimit >= 2);
		}
		catch (IndexException e) {
			throw new DrasatorSecurityException("There was an issue initializing the security index");
		}

		try {
			// The provider, not aIndex, is passed on, so the constructor calls get() again;
			// whether that yields the initialized instance depends on the provider.
			return new IndexBackedSystemSecurityManager(mSecurityIndex, mCancellationManager);
		}
		catch (IndexException | SecurityManagerException e) {
			// Both checked failures from building the manager are wrapped with their cause.
			throw new DrasatorSecurityException(e);
		}
	}
}
