package com.selrobex.drasator.cache.api;

import com.selrobex.common.base.Option;

/**
 * Holds only the connection option constants for caching; no instance state.
 */
public class CacheConnectionOptions {
	
	/**
	 * A Boolean connection option - whether cache upkeep should be turned on. Defaults to true.
	 */
	public static final Option<Boolean> CACHING_ENABLED = Option.create("cache.enabled", true);

}
