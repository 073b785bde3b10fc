package com.selrobex.drasator.dht.dictionary;

import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;

/**
 * How the files of a dictionary are opened.
 */
public enum DictionaryMode {
	/**
	 * Read only; the files must exist
	 */
	READ_ONLY,
	/**
	 * Read and written as values are added
	 */
	READ_WRITE,
	/**
	 * Written in bulk, not read while written
	 */
	WRITE,
	/**
	 * Written in bulk and read while written (to resolve collisions)
	 */
	WRITE_READ;

	/**
	 * The mode a dictionary is opened in
	 */
	public static final ConfigProperty<DictionaryMode> DICT_MODE = MetaProperty.config("dictionary.mode", READ_WRITE)
	                                                                           .index()
	                                                                           .temporary()
	                                                                           .build();
}
