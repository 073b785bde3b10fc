package com.selrobex.drasator.docs;

import com.selrobex.drasator.AbstractDrasatorModule;
import com.selrobex.drasator.ErrorCodes;
import com.selrobex.drasator.metadata.MetaProperties;

/**
 * The document store of the databases: its options are database options and its errors have their codes.
 */
public final class BitesModule extends AbstractDrasatorModule {

	@Override
	protected void configure() {
		MetaProperties.register(BitesOptions.class);
		ErrorCodes.registerParser(new BitesErrorHandler());
	}
}
