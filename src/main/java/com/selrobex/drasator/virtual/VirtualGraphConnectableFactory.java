/*
 * Builds VirtualGraphConnectable instances for the connectable framework, each sharing the same
 * two registries and service that injection supplies to this factory. The kernel comes through a
 * Provider and is resolved each time an instance is made.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.util.backup.Backup;

import java.io.PrintStream;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;
import shadow.com.google.inject.google.inject.name.Named;

final class VirtualGraphConnectableFactory implements ConnectableFactory<VirtualGraphConnectable> {

	private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphConnectableFactory.class);

	private final Provider<Kernel> mKernel;
	private final VirtualGraphRegistry mSecuredRegistry;
	private final VirtualGraphRegistry mUnsecuredRegistry;
	private final VirtualGraphService mService;

	@Inject
	VirtualGraphConnectableFactory(Provider<Kernel> theKernel,
								   VirtualGraphRegistry theSecuredRegistry,
	                               @Named("SecuredVirtualGraphRegistry.unsecured") VirtualGraphRegistry theUnSecuredRegistry,
	                               VirtualGraphService theService) {
		mKernel = theKernel;
		mSecuredRegistry = theSecuredRegistry;
		mUnsecuredRegistry = theUnSecuredRegistry;
		mService = theService;
	}

	@Override
	public void initialize(Liveness theAlive) {
		try {
			// Only the unsecured registry is initialized here; the secured registry is passed to
			// instances as given.
			mUnsecuredRegistry.initialize(theAlive);
		}
		catch (Exception theE) {
			LOGGER.error("Failed to initialize the Virtual Graph Registry. Retry requires server restart.", theE);
		}
	}

	@Override
	public Optional<VirtualGraphConnectable> create(final ConnectableMetadata theMetadata, final Index theIndex) {
		// The metadata and index are not used, so each database gets an equivalent connectable.
		return Optional.of(new VirtualGraphConnectable(mKernel.get(), mSecuredRegistry, mUnsecuredRegistry, mService));
	}

	@Override
	public Optional<VirtualGraphConnectable> restore(final ConnectableMetadata theMetadata,
	                                                 final Index theIndex,
	                                                 final Backup theBackup,
	                                                 final PrintStream theStream) {
		// Restoring builds the same connectable as create; the backup and stream are not read.
		return Optional.of(new VirtualGraphConnectable(mKernel.get(), mSecuredRegistry, mUnsecuredRegistry, mService));
	}
}
