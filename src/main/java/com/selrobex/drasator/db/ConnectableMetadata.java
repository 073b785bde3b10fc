package com.selrobex.drasator.db;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataLookup;

import java.util.function.Supplier;

/**
 * Represents the general configuration options associated with a database.
 *
 */
public interface ConnectableMetadata extends Supplier<Metadata>, MetadataLookup {

	/**
	 * Returns all of the metadata
	 *
	 * @return a Metadata object of the options
	 */
	@Override
	Metadata get();

	/**
	 * Retrieves a property from the Options
	 *
	 * @param theProp the property to retrieve
	 * @param <V>
	 * @return the value
	 */
	<V> V get(MetaProperty<V> theProp);

	/**
	 * Sets a property
	 *
	 * @param theProp the property to set
	 * @param theValue the value to set the property to
	 * @param <V>
	 */
	<V> void set(MetaProperty<V> theProp, V theValue) throws DrasatorException;

	/**
	 * Merges the options from the specified metadata in to these options.
	 *
	 * @param theOptions the options to add
	 */
	void setAll(Metadata theOptions) throws DrasatorException;

}
