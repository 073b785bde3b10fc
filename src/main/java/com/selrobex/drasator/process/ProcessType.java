package com.selrobex.drasator.process;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Types of processes
 *
 */
public enum ProcessType {

	/**
	 * Arguments are the display name, hasProgress, isReplicated and, optionally, isMutation. The
	 * three-argument form sets isMutation to false.
	 */
	Transaction("Transaction", false, true, true),
	Query("Query", false, false, true),
	Export("Data Export", true, false),
	DBBackup("DB Backup", true, true),
	ServerBackup("Server Backup", true, true),
	Restore("Data Restore",  true, true, true),
	DatabaseCreation("Database Creation", true, true, true),
	Cache("Cache", true, false),
	IndexVerify("Database Verification", true, true),
	DBMigrate("Database Migration", true, false, true),
	Optimize("Database Optimization", true, true),
	Statistics("Computing statistics", true, false),
	FTSIndexing("Full-Text Search Indexing", true, false),
	SemanticIndexing("Semantic Indexing", true, false),
	LiteralIndexing("Literals Indexing", true, false),
	GeoIndexing("Geospatial Indexing", false, false),
	Online("Bringing Database Online", false, false),
	Startup("Startup", false, false),
	Storage("Storage", true, false),
	StoredFunction("Stored Functions", false, false),
	StoredQuery("Stored Query", false, false),
	VirtualGraphs("Virtual Graph", false, false),
	Unknown("Unknown", false, false),
	SchemaReasoning("Schema Reasoning", false, false),
	SameAsMaterialization("owl:sameAs Indexing", true, false),
	SchemaExtraction("Schema Extraction", false, false),
	Explanation("Explaining Inferences", false, false),
	ClusterFail("Error Node Unreachable", false, false),
	ResolveEntities("Resolve Entities using external compute", false, false);

	private final String mName;
	private final boolean hasProgress;
	private final boolean isReplicated;
	private final boolean isMutation;

	ProcessType(final String name, final boolean hasProgress, final boolean theIsReplicated) {
		this(name, hasProgress, theIsReplicated, false);
	}

	ProcessType(final String name, final boolean hasProgress, final boolean theIsReplicated, final boolean isMutation) {
		this.mName = name;
		this.hasProgress = hasProgress;
		this.isReplicated = theIsReplicated;
		this.isMutation = isMutation;
	}

	/**
	 * Returns the display name, not the constant name. internalId uses name(), so renaming a
	 * constant changes the generated ids.
	 */
	@Override
	public String toString() {
		return mName;
	}

	/**
	 * Return <code>true</code> if these processes have a progress monitor
	 *
	 * @return <code>true</code> if these processes have a progress monitor
	 */
	public boolean hasProgress() {
		return hasProgress;
	}

	/**
	 * Returns <code>true</code> if this process needs to be replicated on all nodes in the cluster in order to function properly.
	 */
	public boolean isReplicated() {
		return isReplicated;
	}

	/**
	 * Checks whether this process can (and probably will) modify the database.
	 * @return <code>true</code> if it's a write operation.
	 */
	public boolean isMutation() {
		return isMutation;
	}

	/**
	 * Generate a standardized id for use with the {@link com.selrobex.drasator.process.Process} framework for internal usages.
	 * @param dbname database name must be non-null.
	 * 	@param user the user initiating the process; this detail is optional and may be <code>null</code>.
	 * @return A standardized id. The format is "internal-[ProcessType]-[AuthenticatedUser]-[DatabaseName]"
	 */
	public String internalId(@Nonnull final String dbname, final String user) {
		// A null database name fails here with a NullPointerException before any id is built.
		Preconditions.checkNotNull(dbname);
		// For example, Query with user "u1" and database "db1" gives "internal-Query-u1-db1"; a
		// null user gives "internal-Query--db1".
		return "internal-" + name() + "-" + (user != null ? user: "") + "-" + dbname;
	}
}
