package com.selrobex.drasator.api.admin;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.stark.Resource;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.function.Function;

/**
 * Creates a database with the options set on it, optionally loading files into it.
 */
public interface DatabaseBuilder {

	/**
	 * Where the progress and the result of the creation are printed
	 */
	DatabaseBuilder reporter(PrintStream theStream);

	/**
	 * Set an option of the new database
	 */
	<V> DatabaseBuilder set(ConfigProperty<V> theOption, V theValue);

	/**
	 * Set all the given options of the new database
	 */
	DatabaseBuilder setAll(Metadata theMeta);

	/**
	 * Let the server read the files from its own file system instead of sending their contents
	 */
	DatabaseBuilder copyServerSide();

	/**
	 * Create the database, loading the files into the default graph
	 *
	 * @return the configuration to connect to the new database
	 */
	ConnectionConfiguration create(Path... theFiles) throws DrasatorException;

	/**
	 * Create the database, loading each file into the graph the function gives for it (null for the default graph)
	 *
	 * @return the configuration to connect to the new database
	 */
	ConnectionConfiguration create(Function<Path, Resource> theContexts, Path... theFiles) throws DrasatorException;
}
