package com.selrobex.drasator.dht.rocks;

import java.io.IOException;

import com.drasator.stark.Value;
import com.selrobex.common.io.ByteOutput;

/**
 * Writes a value of the dictionary under its id while the dictionary is loaded from a backup.
 */
interface ValueWriter {

	/**
	 * @return the serialized value written
	 */
	ByteOutput writeValue(long theId, Value theValue) throws IOException;
}
