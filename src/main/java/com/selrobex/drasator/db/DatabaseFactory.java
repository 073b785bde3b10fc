package com.selrobex.drasator.db;

import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;

import java.io.File;

/**
 * Creates and loads databases. initialize and close default to no-ops, so implementations only
 * override them when they hold resources. create accepts an existing local index or null. read
 * loads from a file and can report a consistency failure separately from other read errors.
 */
public interface DatabaseFactory extends Initializable {

    /**
     * Initialize the factory. Default implementation does nothing.
     *
     * @param theAlive - {@link Liveness} to check for server shutdown.
     * @throws Exception
     */
    @Override
    default void initialize(final Liveness theAlive) throws Exception {
        // no-op
    }

    /**
     * Perform any cleanup and terminate the factory. Default implementation does nothing.
     *
     * @throws Exception
     */
    @Override
    default void close() throws Exception {
        // no-op
    }

    /**
     * Create a new {@link Database} for the provided properties.
     *
     * @param theDbOptions the database properties.
     * @param theIndex an existing local index or {@code null}
     * @return the database
     * @throws DatabaseException if there is an error creating the database
     */
    Database create(ConnectableMetadata theDbOptions, Index theIndex) throws DatabaseException;

    /**
     * Read a database from disk.
     *
     * @param theDbOptions the database configuration
     * @param theFile the location of the database
     * @param alive a {@link Liveness} instance to check for server shutdown
     * @return the loaded database
     * @throws DatabaseException if there is an error reading the database at the specified file
     * @throws DatabaseConsistencyException if there is an error with database consistency
     */
    Database read(ConnectableMetadata theDbOptions, File theFile, Liveness alive) throws DatabaseException, DatabaseConsistencyException;

    /**
     * Validate the properties for the database
     *
     * @param theDbOptions the database configuration
     */
    void validateConfiguration(Metadata theDbOptions);
}
