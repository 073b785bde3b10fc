package com.selrobex.drasator.protocols.http.server;

import com.drasator.stark.Resource;
import com.drasator.stark.Statement;

import java.util.function.Consumer;

/**
 * A part of the SPARQL service description of the server: modules bind their descriptions in a set, and the server
 * gives each the service resource and a handler for the statements that describe what the module offers.
 */
public abstract class ServiceDescription {

	/**
	 * Describe the service.
	 *
	 * @param service the resource of the described service
	 * @param handler takes the statements of the description
	 */
	public abstract void generateDescription(final Resource service, final Consumer<Statement> handler);
}
