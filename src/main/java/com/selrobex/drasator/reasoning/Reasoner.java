package com.selrobex.drasator.reasoning;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.IndexConnection;
import com.drasator.stark.IRI;

import java.util.Collection;

/**
 * A Reasoner handles all the reasoning activity at the database-level for a knowledge base.
 *
 */
public interface Reasoner extends AutoCloseable {

	boolean isConsistent();

	/**
	 * Get a connection to the reasoner.  If the connection already has the reasoning schema, access to the inferred
	 * statements will be available.  If the connection does not already have the schema, only explicit statements
	 * that are local to the connection will be available.
	 */
	ReasonerConnection openConnection(final IndexConnection theConnection) throws ReasoningException;


	KnowledgeBase getSchema();
	
	String getSchemaName();
	
	Collection<IRI> getSchemaGraphs();

	/**
	 * Get a hash which identifies the state of the knowledge base
	 */
	String getVersionHash(final IndexConnection theConnection, final CancelCheck theCancelCheck);

	/**
	 * Returns true if versioning is enabled.
	 */
	boolean isVersioningEnabled();

	void markDirty();

	/**
	 * Redeclared without a checked exception, so try-with-resources on a Reasoner needs no catch.
	 */
	@Override
	void close();

}
