package com.selrobex.drasator.api;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;

import java.io.File;
import java.io.OutputStream;
import java.util.Collection;

/**
 * Exports the data of a database, to a stream or to a file on the server. By default every local graph is exported
 * in TriG.
 */
public interface Exporter {

	/**
	 * Stands for the server's default obfuscation configuration in {@link #obfuscated(File)}; it is told apart from
	 * real files by identity.
	 */
	File DEFAULT_OBFUSCATION = new File("DEFAULT");

	/**
	 * Obfuscate the exported data as the given configuration says
	 */
	Exporter obfuscated(File theObfuscationConfig);

	/**
	 * Export the given graphs; an empty collection exports every local graph
	 */
	Exporter context(Collection<Resource> theNamedGraphs);

	/**
	 * Export the given graphs
	 */
	Exporter context(Resource theNamedGraph, Resource... theOtherNamedGraphs);

	/**
	 * Export in the given format, possibly compressed
	 */
	Exporter format(RDFFormat theFormat);

	/**
	 * Export to a file on the server
	 *
	 * @return the server's report of the export
	 */
	String toServer() throws DrasatorException;

	/**
	 * Export to the stream
	 */
	void to(OutputStream theOutput) throws DrasatorException;
}
