/*
 * Builds DatabaseImpl instances, either fresh or from an index read off disk, and hands each one
 * the same injected collaborators. The set of ConnectableFactory objects is shared: initialize and
 * close fan out to each of them, and every database built here receives the set. The Scheduler is
 * taken from its provider each time a database is built, not at construction. The transaction
 * status factory is always DefaultTransactionStatus.FACTORY.
 */
package com.selrobex.drasator.db;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.UpgradeRequired;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.eval.service.ServiceRegistry;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.tx.api.impl.DefaultTransactionStatus;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.File;
import java.io.PrintStream;
import java.util.Set;

import org.quartz.Scheduler;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Provider;

public final class DatabaseFactoryImpl implements DatabaseFactory {

    private final Provider<Scheduler> mScheduler;

    /**
     * Passed to every DatabaseImpl built here, and initialized and closed through this factory's
     * own initialize and close.
     */
    private final Set<ConnectableFactory> mConnectableFactories;

    private final IndexIO mIndexIO;

    private final DrasatorConfiguration mConfiguration;

    private final ServiceRegistry mServiceRegistry;

    private final MetricRegistry mMetricRegistry;

    private final NativeStorageKernel mNativeStorageKernel;

    private final KernelProcessManager mProcessManager;

    @Inject
    DatabaseFactoryImpl(final Set<ConnectableFactory> theConnectableFactories,
                        final Provider<Scheduler> theScheduler,
                        final DrasatorConfiguration theConfiguration,
                        final IndexIO theIndexIO,
                        final ServiceRegistry theServiceRegistry,
                        final MetricRegistry theMetricRegistry,
                        final NativeStorageKernel theNativeStorageKernel,
                        final KernelProcessManager theProcessManager) {
        mConnectableFactories = theConnectableFactories;
        mScheduler = theScheduler;
        mIndexIO = theIndexIO;
        mConfiguration = theConfiguration;
        mServiceRegistry = theServiceRegistry;
        mMetricRegistry = theMetricRegistry;
        mNativeStorageKernel = theNativeStorageKernel;
        mProcessManager = theProcessManager;
    }

    @Override
    public void initialize(final Liveness theAlive) throws Exception {
        // Each connectable factory is initialized with the same Liveness, so all can watch for
        // server shutdown.
        mConnectableFactories.forEach(Streams.uncheckedConsumer(f -> f.initialize(theAlive)));
    }

    @Override
    public void close() throws Exception {
        mConnectableFactories.forEach(Streams.uncheckedConsumer(ConnectableFactory::close));
    }

    @Override
    public DatabaseImpl create(ConnectableMetadata theDbOptions, Index theIndex) throws DatabaseException {
        try {
            // A DrasatorException from construction is wrapped, so callers deal only with
            // DatabaseException.
            return new DatabaseImpl(mConnectableFactories, mScheduler.get(), mConfiguration, DefaultTransactionStatus.FACTORY, mServiceRegistry, mMetricRegistry, mNativeStorageKernel, mIndexIO, mProcessManager, theDbOptions, theIndex);
        } catch (DrasatorException e) {
            throw new DatabaseException(e);
        }
    }

    @Override
    public DatabaseImpl read(ConnectableMetadata theDbOptions, File theFile, Liveness alive) throws DatabaseException {
        // Only persisted databases can be read: if PERSIST is missing from the options or the file
        // is null, nothing is read and the call fails.
        if (!theDbOptions.get().is(IndexOptions.PERSIST) || theFile == null) {
            throw new DatabaseException("Memory databases are not supported");
        }

        final Index aIndex;
        final PrintStream aOut = System.out;
        try {
            // Index load progress is printed to standard output, and the Liveness lets the read
            // notice server shutdown.
            aIndex = mIndexIO.read(theFile, Options.of(IndexIO.DISPLAY_PROGRESS, aOut), alive);
        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorLicenseException.class); // License problems go straight up
            Throwables.throwIfInstanceOf(e, UpgradeRequired.class); // Upgrade fatal also goes up
            // the same checks apply to a wrapped cause
            Throwable cause = e.getCause();
            // Only one level of cause is inspected. An exception whose direct cause is
            // UpgradeRequired rethrows that UpgradeRequired itself, but one nested two levels deep
            // ends up wrapped in a new DatabaseException.
            if (cause != null) {
                Throwables.throwIfInstanceOf(cause, DrasatorLicenseException.class);
                Throwables.throwIfInstanceOf(cause, UpgradeRequired.class);
            }
            // Any other failure, checked or unchecked, is wrapped in a DatabaseException.
            throw new DatabaseException(e);
        }
        return new DatabaseImpl(mConnectableFactories, mScheduler.get(), mConfiguration, DefaultTransactionStatus.FACTORY, mServiceRegistry,
                mMetricRegistry, mNativeStorageKernel, mIndexIO, mProcessManager, theDbOptions, aIndex);
    }

    @Override
    public void validateConfiguration(Metadata theDbOptions) {
        // Delegates to DatabaseImpl's static check against the server configuration.
        DatabaseImpl.validateConfiguration(theDbOptions, mConfiguration);
    }

}
