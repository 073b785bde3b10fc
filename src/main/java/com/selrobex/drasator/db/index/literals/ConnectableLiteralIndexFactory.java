/*
 * Builds ConnectableLiteralIndex instances for a database from an injected literal index factory
 * and process manager. create and restore construct the same object. restore reads neither
 * theBackup nor theOut, so a restored index starts empty and gets its contents from the rebuild
 * that initialize performs over the restored data.
 */
package com.selrobex.drasator.db.index.literals;

import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.util.backup.Backup;

import java.io.PrintStream;
import java.util.Optional;

import shadow.com.google.inject.google.inject.Inject;

public class ConnectableLiteralIndexFactory<I extends LiteralIndex> implements ConnectableFactory<ConnectableLiteralIndex<I>> {

    private final LiteralIndex.LiteralIndexFactory<I> mBuilderFactory;

    private final KernelProcessManager mKernelProcessManager;

    @Inject
    public ConnectableLiteralIndexFactory(LiteralIndex.LiteralIndexFactory theFactory,
                                          KernelProcessManager theProcessManager) {
        mBuilderFactory = theFactory;
        mKernelProcessManager = theProcessManager;
    }

    @Override
    public Optional<ConnectableLiteralIndex<I>> create(final ConnectableMetadata theMetadata, final Index theIndex) throws Exception {
        // Always returns a present Optional, so a literal index is attached to every database this
        // factory serves.
        return Optional.of(new ConnectableLiteralIndex<>(theMetadata, theIndex, mBuilderFactory, mKernelProcessManager));
    }

    @Override
    public Optional<ConnectableLiteralIndex<I>> restore(final ConnectableMetadata theMetadata, final Index theIndex,
                                                        final Backup theBackup, final PrintStream theOut) throws Exception {


        return Optional.of(new ConnectableLiteralIndex<>(theMetadata, theIndex, mBuilderFactory, mKernelProcessManager));
    }
}
