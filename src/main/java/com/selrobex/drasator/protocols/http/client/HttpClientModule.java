package com.selrobex.drasator.protocols.http.client;

/**
 * This marker module allows one to declare additional HTTP implementations available in classpath.
 */
public interface HttpClientModule extends shadow.com.google.inject.google.inject.Module {
	// Marker for {@link HttpClientDriverModule}
}
