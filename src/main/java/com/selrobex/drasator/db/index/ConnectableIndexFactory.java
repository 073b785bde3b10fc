/*
 * Guice singleton that builds a ConnectableIndex for each index it is given, passing along the
 * injected IndexIO and cancellation manager. restore does not read the backup or the stream; it
 * produces the same result as create.
 */
package com.selrobex.drasator.db.index;

import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.drasator.db.ConnectableFactory;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.util.backup.Backup;

import java.io.PrintStream;
import java.util.Optional;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;

@Singleton
public final class ConnectableIndexFactory implements ConnectableFactory<ConnectableIndex> {

    private final IndexIO mIndexIO;

    private final CancellationManager mCancellationManager;

    @Inject
    public ConnectableIndexFactory(final IndexIO theIndexIO, final CancellationManager theCancellationManager) {
        mIndexIO = theIndexIO;
        mCancellationManager = theCancellationManager;
    }

    @Override
    public Optional<ConnectableIndex> create(final ConnectableMetadata theMetadata, final Index theIndex) {
        // A null index is rejected here, while the metadata is passed on unchecked.
        Preconditions.checkNotNull(theIndex, "Must provide an RDF index");

        // The result is always present; an empty Optional is never returned.
        return Optional.of(new ConnectableIndex(theMetadata, mIndexIO, theIndex, mCancellationManager));
    }

    @Override
    public Optional<ConnectableIndex> restore(final ConnectableMetadata theMetadata,
                                              final Index theIndex,
                                              final Backup theBackup,
                                              final PrintStream theStream) throws Exception {
        // Restoring builds the same wrapper as create and does not consult the backup.
        return create(theMetadata, theIndex);
    }
}
