package com.selrobex.drasator.db;

import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.util.backup.Backup;

import java.io.PrintStream;
import java.util.Optional;

/**
 * Factory for creating and restoring {@link Connectable} instances.
 * 
 * @param <T> the connectable implementation
 */
public interface ConnectableFactory<T extends Connectable> extends Initializable {

    /**
     * Initialization.
     * 
     * {@inheritDoc}
     */
    @Override
    default void initialize(final Liveness theAlive) throws Exception {
        // noop
    }

    /**
     * Close and cleanup.
     * 
     * {@inheritDoc}
     */
    @Override
    default void close() throws Exception {
        // noop
    }

    /**
     * Creates a new connectable instance for the given metadata.
     * 
     * @param theMetadata
     * @param theIndex
     * @return the connectable
     * @throws Exception
     */
    Optional<T> create(ConnectableMetadata theMetadata, Index theIndex) throws Exception;

    /**
     * Restores a {@link Connectable} from a {@link Backup}.
     * 
     * @param theMetadata connectable database metadata
     * @param theIndex database index
     * @param theBackup backup instance
     * @param theValidation validation stream
     * @return connectable instance
     * @throws Exception
     */
    Optional<T> restore(ConnectableMetadata theMetadata, Index theIndex, Backup theBackup, final PrintStream theValidation) throws Exception;

    /**
     * Validates the it is okay to configure a database with the given configuration options.
     * 
     * @param theMetadata
     * @param theIndex
     * @throws IllegalArgumentException in case of invalid options
     */
    default void validateOptions(final Metadata theMetadata, final Index theIndex) throws IllegalArgumentException {
        // ok
    }
}
