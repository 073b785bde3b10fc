/*
 * Wraps another registry (the one bound under UNSECURED) so that every admin and lookup call first
 * checks the caller's permissions through ShiroUtils, then delegates. Methods that return one item
 * call an assert helper first, so a failed check throws DrasatorAuthorizationException before the
 * inner registry is reached. Listing methods instead filter with has helpers, which turn that
 * exception into false. Graphs from getGraph are wrapped in SecuredVirtualGraph, which checks
 * permissions on each accessor. Statement sources, mapped terms, contains, size, close, syncCache,
 * event handlers and external compute pass through unchecked.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.externalcompute.ExternalCompute;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.SecuredDataSource;
import com.selrobex.drasator.virtual.vega.VirtualGraphMetadata;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.name.Named;

/**
 * Wrapper for {@link VirtualGraphRegistry} implementations that authorize all virtual graph reads, writes,
 * mapping creation, etc. against the current user's permissions.
 */
@Singleton
public final class SecuredVirtualGraphRegistry implements VirtualGraphRegistry {

	/**
	 * The inner registry that every call delegates to once its checks pass. It is bound under the
	 * UNSECURED name, so injecting it cannot loop back into this wrapper.
	 */
	private final VirtualGraphRegistry mVirtualGraphRegistry;

	@Inject
	public SecuredVirtualGraphRegistry(@Named(UNSECURED) final VirtualGraphRegistry theVgRegistry) {
		mVirtualGraphRegistry = theVgRegistry;
	}

	@Override
	public void init(final Kernel theKernel) throws Exception {
		mVirtualGraphRegistry.init(theKernel);
	}

	/** @return all virtual graph names for which the caller has some permissions */
	@Override
	public Collection<String> getGraphNames() {

		// Names are kept if the caller holds READ on the name, CREATE on any virtual graph, or
		// DELETE on the name. Collecting into a set drops duplicates, and the inner registry's
		// order is not kept.
		return Streams.stream(mVirtualGraphRegistry.getGraphNames())
		              .filter(SecuredVirtualGraphRegistry::hasVirtualGraphAnyPerms)
		              .collect(Collectors.toSet());
	}

	/** @return all virtual graphs for which the caller has some permissions */
	@Override
	public Collection<VirtualGraphInfo> getVirtualGraphInfos() {

		// Graphs are filtered by IRI string, then each kept info is masked. So a caller may see a
		// graph yet not learn which data source backs it.
		return Streams.stream(mVirtualGraphRegistry.getVirtualGraphInfos())
		              .filter(info -> hasVirtualGraphAnyPerms(info.getIri()))
		              .map(this::maskDataSource)
		              .collect(Collectors.toList());
	}

	/** Remove the data source name from the VG info if the caller has no perms for the data source. */
	private VirtualGraphInfo maskDataSource(final VirtualGraphInfo info) {
		// The data source is found through the inner registry with no checks, and only its entity
		// name is tested. On failure the returned copy keeps name, database and availability but
		// has a null data source name.
		if (hasDataSourceAnyPerms(getDataSourceForGraph(info.getName()).getEntityName().toString())) {
			return info;
		}
		else {
			return new VirtualGraphInfo(info.getName(), null, info.getDatabase(), info.isAvailable());
		}
	}

	/** @return the virtual graph with the given {@link IRI} wrapped with permissions enforcement */
	@Override
	public ExtendedVirtualGraph getGraph(final IRI theIRI) {
		// No check happens here; checks run on each accessor of the returned wrapper. A null from
		// the inner registry stays null.
		return SecuredVirtualGraph.wrap(mVirtualGraphRegistry.getGraph(theIRI));
	}

	/** @return {@link VirtualGraphInfo} for the given {@link IRI} if caller has any perms on the virtual graph */
	@Override
	public VirtualGraphInfo getVirtualGraphInfo(final IRI theIRI) {
		// Any permission is enough to see the info, while options and mappings below need READ.
		assertVirtualGraphAnyPerms(theIRI.toString());
		return mVirtualGraphRegistry.getVirtualGraphInfo(theIRI);
	}

	/** @return {@link Properties} for the given Virtual Graph {@link IRI} if caller has {@link ActionType#READ} perms */
	@Override
	public Properties getVirtualGraphOptions(final IRI theIRI) {
		assertVirtualGraphReadPerms(theIRI.toString());
		return mVirtualGraphRegistry.getVirtualGraphOptions(theIRI);
	}

	@Override
	public String getOriginalMappingsString(final String name) {
		assertVirtualGraphReadPerms("virtual://" + name);
		return mVirtualGraphRegistry.getOriginalMappingsString(name);
	}

	/** @return mappings for the given Virtual Graph {@link IRI} if caller has {@link ActionType#READ} perms */
	@Override
	public String getMappingsSms2(final IRI theIRI, final Namespaces theNamespaces) {
		assertVirtualGraphReadPerms(theIRI.toString());
		return mVirtualGraphRegistry.getMappingsSms2(theIRI, theNamespaces);
	}

	/** @return mappings for the given Virtual Graph {@link IRI} if caller has {@link ActionType#READ} perms */
	@Override
	public Set<Statement> getMappings(final IRI theIRI) {
		assertVirtualGraphReadPerms(theIRI.toString());
		return mVirtualGraphRegistry.getMappings(theIRI);
	}

	@Override
	public StatementSource getStatementSource(final IRI theIRI, final ConnectableIndexConnection idxConn, final Kernel theKernel, final CancelCheck theCancel) {
		return mVirtualGraphRegistry.getStatementSource(theIRI, idxConn, theKernel, theCancel);
	}

	@Override
	public Set<PrimitiveTermMap> getAllMappedPredicates() {
		return mVirtualGraphRegistry.getAllMappedPredicates();
	}

	@Override
	public Set<PrimitiveTermMap> getAllMappedClasses() {
		return mVirtualGraphRegistry.getAllMappedClasses();
	}

	/** Remove the Virtual Graph with the given local name if caller has {@link ActionType#DELETE} perms */
	@Override
	public boolean removeGraph(final String theName) {
		// DELETE is checked before existence, so a caller without it is refused even for a graph
		// that does not exist. A graph that is not present returns false without reaching the
		// inner removeGraph.
		final IRI vgIri = VirtualGraph.term(theName);
		assertVirtualGraphDeletePerms(vgIri.toString());

		if (mVirtualGraphRegistry.contains(vgIri)) {
			final DataSourceInfo dataSourceInfo = getDataSourceForGraph(theName);
			// If the backing data source is not sharable, the caller also needs DELETE on that
			// data source.
			if (!dataSourceInfo.isSharable()) {
				assertDataSourceDeletePerms(dataSourceInfo.getEntityName().toString());
			}
			return mVirtualGraphRegistry.removeGraph(theName);
		}

		return false;
	}

	/** @return the info of the data source behind the virtual graph with the given local name */
	private DataSourceInfo getDataSourceForGraph(final String theGraphName) {
		// Both lookups go straight to the inner registry, so they bypass this class's checks. The
		// graph named here must exist for the info to be dereferenced.
		final String dataSourceName = mVirtualGraphRegistry.getVirtualGraphInfo(VirtualGraph.term(theGraphName)).getDataSourceName();
		return mVirtualGraphRegistry.getDataSourceInfo(Values.iri(dataSourceName));
	}

	@Override
	public void online(final String name) {
		// Bringing a graph online needs CREATE on virtual graphs and DELETE on this graph. Its
		// data source gets the same checks as onlineDataSource: create, overwrite and force.
		assertVirtualGraphCreatePerms();
		assertVirtualGraphDeletePerms("virtual://" + name);
		final String dataSourceName = mVirtualGraphRegistry.getVirtualGraphInfo(VirtualGraph.term(name)).getDataSourceName();
		assertDataSourceAddPerms(DataSource.getLocalName(Values.iri(dataSourceName)), true, true);
		mVirtualGraphRegistry.online(name);
	}

	@Override
	public void addGraph(final String name, @Nullable final Set<Statement> metadata, final String database, final String optionsString,
						 final String mappings, final boolean overwrite) throws DrasatorException
	{
		// This overload creates a new data source, so it also needs CREATE on data sources. With
		// overwrite, DELETE is checked on both the graph and a data source that has the same name
		// as the graph.
		assertVirtualGraphCreatePerms();
		assertDataSourceCreatePerms();
		if (overwrite) {
			assertVirtualGraphDeletePerms("virtual://" + name);
			assertDataSourceDeletePerms("data-source://" + name);
		}
		mVirtualGraphRegistry.addGraph(name, metadata, database, optionsString, mappings, overwrite);
	}

	@Override
	public void addGraph(final String graphName, @Nonnull final String dataSourceName, @Nullable final Set<Statement> metadata,
	                     final String database, final String optionsString, final String mappings, final boolean overwrite) throws DrasatorException
	{
		// This overload reuses an existing data source, so READ on that source stands in for
		// CREATE on data sources. Overwrite adds DELETE on the graph only.
		assertVirtualGraphCreatePerms();
		assertDataSourceReadPerms("data-source://" + dataSourceName);
		if (overwrite) {
			assertVirtualGraphDeletePerms("virtual://" + graphName);
		}
		mVirtualGraphRegistry.addGraph(graphName, dataSourceName, metadata, database, optionsString, mappings, overwrite);
	}

	@Override
	public boolean contains(final IRI theGraph) {
		return mVirtualGraphRegistry.contains(theGraph);
	}

	@Override
	public int size() {
		return mVirtualGraphRegistry.size();
	}

	@Override
	public void close() {
		mVirtualGraphRegistry.close();
	}

	@Override
	public void syncCache() {
		mVirtualGraphRegistry.syncCache();
	}

	/**
	 * Permission-checking view of one graph. Its equality and hashing follow the inner graph.
	 */
	private static class SecuredVirtualGraph implements ExtendedVirtualGraph {

		private final ExtendedVirtualGraph mGraph;

		/**
		 * Qualified graph name used for every check in this wrapper, computed once in the
		 * constructor.
		 */
		private final String mVgQName;

		static SecuredVirtualGraph wrap(final ExtendedVirtualGraph graph) {
			if (graph == null) {
				return null;
			}
			return new SecuredVirtualGraph(graph);
		}

		private SecuredVirtualGraph(final ExtendedVirtualGraph graph) {
			mGraph = graph;
			// The name is read from the inner graph directly, so building the wrapper does not run
			// the any-permission check that this wrapper's getName applies.
			mVgQName = VirtualGraph.term(mGraph.getName()).toString();
		}

		/**
		 * Query evaluation is not offered through this view; this method and translate both throw
		 * UnsupportedOperationException.
		 */
		@Override
		public StatementSource getStatementSource(final Kernel theKernel, final ConnectableIndexConnection theConn, final CancelCheck theCancel) {
			throw new UnsupportedOperationException();
		}

		@Override
		public PlanNode translate(final ExecutionContext theExecCtx, final IRI from, final PlanNode theQuad,
								  final IntFunction<String> theVariables, final Function<String, Integer> theVarAllocator, final boolean hasGraphVars) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Content accessors (triples maps, metadata, mappings, options, triple estimate,
		 * isAccessibleFrom) need READ. Identity accessors (name, data source name, database,
		 * availability) need only some permission.
		 */
		@Override public Set<TriplesMap> getTriplesMaps() {
			assertVirtualGraphReadPerms(mVgQName);

			return mGraph.getTriplesMaps();
		}

		@Override public VirtualGraphMetadata getMetadata() {
			assertVirtualGraphReadPerms(mVgQName);

			return mGraph.getMetadata();
		}

		@Override public String getMappingsSms2(final Namespaces theNamespaces) {
			assertVirtualGraphReadPerms(mVgQName);

			return mGraph.getMappingsSms2(theNamespaces);
		}

		@Override public double estimatedTripleCount() {
			assertVirtualGraphReadPerms(mVgQName);

			return mGraph.estimatedTripleCount();
		}

		@Override public boolean isAccessibleFrom(final String theDbName) {
			assertVirtualGraphReadPerms(mVgQName);

			return mGraph.isAccessibleFrom(theDbName);

		}

		@Override public String getVirtualGraphType() {
			// no permission check: assume if you can query a VG that you can get its type
			return mGraph.getVirtualGraphType();
		}

		@Override public IRI getDataSourceIri() {
			// no permission check: assume if you can query a VG that you can get its data source
			return mGraph.getDataSourceIri();
		}

		@Override public String getName() {
			assertVirtualGraphAnyPerms(mVgQName);

			return mGraph.getName();
		}

		@Override public IRI getDataSourceName() {
			assertVirtualGraphAnyPerms(mVgQName);

			return mGraph.getDataSourceName();
		}

		/**
		 * The RDF form, type and entity name are returned with no check.
		 */
		@Override public Set<Statement> toRdf() {
			return mGraph.toRdf();
		}

		@Override public IRI getType() {
			return mGraph.getType();
		}

		@Override public IRI getEntityName() {
			return mGraph.getEntityName();
		}

		@Override public String getDatabase() {
			assertVirtualGraphAnyPerms(mVgQName);

			return mGraph.getDatabase();
		}

		@Override public Set<Statement> getMappings() {
			assertVirtualGraphReadPerms(mVgQName);

			return mGraph.getMappings();
		}

		@Override public Properties getOptions() {
			assertVirtualGraphReadPerms(mVgQName);

			return mGraph.getOptions();
		}

		@Override public boolean isAvailable() {
			assertVirtualGraphAnyPerms(mVgQName);

			return mGraph.isAvailable();
		}

		@Override public void close() throws Exception {
			mGraph.close();
		}

		@Override public String toString() {
			// Uses the unchecked getEntityName, so formatting the wrapper cannot throw an
			// authorization error.
			return String.format("VirtualGraph(%s)", getEntityName());
		}

		/**
		 * Two wrappers are equal when their inner graphs are equal; hashCode uses the same inner
		 * graph to stay consistent. A wrapper never equals an unwrapped graph.
		 */
		@Override public boolean equals(final Object theObj) {
			if (theObj == this) {
				return true;
			}
			else if (theObj == null) {
				return false;
			}
			else if (theObj instanceof SecuredVirtualGraph) {
				final SecuredVirtualGraph aNode = (SecuredVirtualGraph) theObj;

				return mGraph.equals(aNode.mGraph);
			}
			else {
				return false;
			}
		}

		@Override public int hashCode() {
			return mGraph.hashCode();
		}
	}

	@Override
	public void addDataSource(final String theName, @Nullable final Set<Statement> theMetadata, final Properties theOptions,
	                          final boolean theOverwrite, final boolean theForce, final boolean theShareable)
	{
		assertDataSourceAddPerms(theName, theOverwrite, theForce);
		mVirtualGraphRegistry.addDataSource(theName, theMetadata, theOptions, theOverwrite, theForce, theShareable);
	}

	/**
	 * Check the perms needed to add a data source, including overwriting it and its dependent VGs.
	 */
	private void assertDataSourceAddPerms(final String theName, final boolean theOverwrite, final boolean theForce) {
		assertDataSourceCreatePerms();
		if (theOverwrite) {
			assertDataSourceDeletePerms("data-source://" + theName);
			if (theForce) {
				assertVirtualGraphCreatePerms();
				assertDependentVgsDeletePerms(theName);
			}
		}
	}

	/**
	 * check VG deletion perms on each dependent VG
	 */
	private void assertDependentVgsDeletePerms(String dsQName) {
		// Every dependent graph is checked instead of stopping at the first denial. The first
		// failure is thrown with the later ones attached as suppressed, so one error lists all
		// refused graphs. With no dependents the check passes. Callers pass the data source's
		// local name.
		DrasatorAuthorizationException exception = null;

		for (String name : mVirtualGraphRegistry.getDependentGraphNames(dsQName)) {
			try {
				assertVirtualGraphDeletePerms(VirtualGraph.term(name).toString());
			}
			catch (final DrasatorAuthorizationException e) {
				if (exception == null) {
					exception = e;
				}
				else {
					exception.addSuppressed(e);
				}
			}
		}
		if (exception != null) {
			throw exception;
		}
	}

	@Override
	public Collection<DataSourceInfo> getDataSourceInfos() {
		// Sources the caller has no permission on are dropped. The kept infos are not masked.
		return Streams.stream(mVirtualGraphRegistry.getDataSourceInfos())
		              .filter(info -> hasDataSourceAnyPerms(info.getEntityName().toString()))
		              .collect(Collectors.toList());
	}

	@Override
	public DataSourceInfo getDataSourceInfo(final IRI theIRI) {
		assertDataSourceAnyPerms(theIRI.toString());
		return mVirtualGraphRegistry.getDataSourceInfo(theIRI);
	}

	@Override
	public DataSource getDataSource(final IRI theIRI) {
		assertDataSourceAnyPerms(theIRI.toString());
		// The returned source is wrapped in SecuredDataSource after the any-permission check.
		return new SecuredDataSource(mVirtualGraphRegistry.getDataSource(theIRI));
	}

	@Override
	public Properties getDataSourceOptions(final IRI theIRI) {
		assertDataSourceReadPerms(theIRI.toString());
		return mVirtualGraphRegistry.getDataSourceOptions(theIRI);
	}

	@Override
	public Set<Statement> getDataSourceMetadata(final IRI theIRI) {
		assertDataSourceReadPerms(theIRI.toString());
		return mVirtualGraphRegistry.getDataSourceMetadata(theIRI);
	}

	@Override
	public void replaceDataSourceMetadata(final IRI theIRI, final Collection<Statement> theStatements) {
		assertDataSourceWritePerms(theIRI.toString());
		mVirtualGraphRegistry.replaceDataSourceMetadata(theIRI, theStatements);
	}

	@Override
	public JdbcTableMetadata getTableMetadata(final IRI theDataSourceIri, final QualifiedTableName theTableName) {
		assertDataSourceReadPerms(theDataSourceIri.toString());
		return mVirtualGraphRegistry.getTableMetadata(theDataSourceIri, theTableName);
	}

	@Override
	public Set<QualifiedTableName> getDataSourceTables(final IRI theDataSourceIri) {
		assertDataSourceReadPerms(theDataSourceIri.toString());
		return mVirtualGraphRegistry.getDataSourceTables(theDataSourceIri);
	}

	@Override
	public void shareDataSource(final String theName) {
		assertDataSourceWritePerms("data-source://" + theName);
		mVirtualGraphRegistry.shareDataSource(theName);
	}

	@Override
	public boolean removeDataSource(final String theName, final boolean theForce) {
		// A forced removal also needs DELETE on every dependent graph; a plain removal checks only
		// the data source.
		assertDataSourceDeletePerms("data-source://" + theName);
		if (theForce) {
			assertDependentVgsDeletePerms(theName);
		}
		return mVirtualGraphRegistry.removeDataSource(theName, theForce);
	}

	@Override
	public void onlineDataSource(final String dataSourceName) {
		// Bringing a data source online is authorized like an add that overwrites with force.
		assertDataSourceAddPerms(dataSourceName, true, true);
		mVirtualGraphRegistry.onlineDataSource(dataSourceName);
	}

	@Override
	public void refreshMetadata(final IRI theDataSourceIri, @Nullable final String theTableName) {
		// Refreshing needs both READ and WRITE on the source. If graphs depend on it, it also
		// needs CREATE on virtual graphs and DELETE on each dependent graph.
		assertDataSourceReadPerms(theDataSourceIri.toString());
		assertDataSourceWritePerms(theDataSourceIri.toString());
		if (!mVirtualGraphRegistry.getDependentGraphNames(DataSource.getLocalName(theDataSourceIri)).isEmpty()) {
			assertVirtualGraphCreatePerms();
			assertDependentVgsDeletePerms(DataSource.getLocalName(theDataSourceIri));
		}

		mVirtualGraphRegistry.refreshMetadata(theDataSourceIri, theTableName);
	}

	@Override
	public void applyMetadataDiff(final IRI theDataSourceIri, final Set<Statement> theAdded, final Set<Statement> theRemoved,
	                              final int theCrc, final Map<String, Boolean> theVgAvailability)
	{
		// Only a superuser may apply a metadata diff; no data source or graph permission is
		// consulted.
		ShiroUtils.requireSuperuser();
		mVirtualGraphRegistry.applyMetadataDiff(theDataSourceIri, theAdded, theRemoved, theCrc, theVgAvailability);
	}

	@Override
	public void refreshCounts(final IRI theDataSourceIri, @Nullable final String theTableName) {
		// Unlike refreshMetadata, refreshing counts checks no dependent graphs.
		assertDataSourceReadPerms(theDataSourceIri.toString());
		assertDataSourceWritePerms(theDataSourceIri.toString());

		mVirtualGraphRegistry.refreshCounts(theDataSourceIri, theTableName);
	}

	@Override
	public void registerEventHandler(final VirtualGraphEventHandler notifier) {
		mVirtualGraphRegistry.registerEventHandler(notifier);
	}

	@Override
	public ExternalCompute getExternalCompute() {
		return mVirtualGraphRegistry.getExternalCompute();
	}

	/** @return true if the principal has some type of perm for the given {@link DataSource} */
	private static boolean hasDataSourceAnyPerms(final String theDsQName) {
		try {
			assertDataSourceAnyPerms(theDsQName);
			return true;
		}
		catch (final DrasatorAuthorizationException e) {
			return false;
		}
	}

	private static void assertDataSourceCreatePerms() {
		// Create checks use the wildcard "*" rather than a specific name, because the entity may
		// not exist yet.
		ShiroUtils.require(ActionType.CREATE, CoreResourceType.DATA_SOURCE, "*");
	}

	/**
	 * Delete perms cover operations both deleting the data source entirely or modifying it in ways that may
	 * add/remove graph
	 */
	public static void assertDataSourceDeletePerms(final String theDsQName) {
		ShiroUtils.require(ActionType.DELETE, CoreResourceType.DATA_SOURCE, theDsQName);
	}

	private static void assertDataSourceReadPerms(final String theDsQName) {
		ShiroUtils.require(ActionType.READ, CoreResourceType.DATA_SOURCE, theDsQName);
	}

	public static void assertDataSourceWritePerms(final String theDsQName) {
		ShiroUtils.require(ActionType.WRITE, CoreResourceType.DATA_SOURCE, theDsQName);
	}

	/**
	 * Passes if the caller has read, create or delete perms; otherwise rethrows the read failure
	 */
	private static void assertDataSourceAnyPerms(final String theDsQName) {
		try {
			assertDataSourceReadPerms(theDsQName);
		}
		catch (final DrasatorAuthorizationException unAuth1) {
			try {
				assertDataSourceCreatePerms();
			}
			catch (final DrasatorAuthorizationException unAuth2) {
				try {
					assertDataSourceDeletePerms(theDsQName);
				}
				catch (final DrasatorAuthorizationException unAuth3) {
					throw unAuth1;
				}
			}
		}
	}

	/** @return true if the principal has some type of perm for the given {@link VirtualGraph} */
	private static boolean hasVirtualGraphAnyPerms(final String theVgQName) {
		// Graph counterpart of hasDataSourceAnyPerms, used to filter listings.
		try {
			assertVirtualGraphAnyPerms(theVgQName);
			return true;
		}
		catch (final DrasatorAuthorizationException e) {
			return false;
		}
	}

	private static void assertVirtualGraphCreatePerms() {
		ShiroUtils.require(ActionType.CREATE, CoreResourceType.VIRTUAL_GRAPH, "*");
	}

	/** Delete perms cover operations both deleting the VG entirely or modifying it in ways that may add/remove triples */
	private static void assertVirtualGraphDeletePerms(final String theVgQName) {
		ShiroUtils.require(ActionType.DELETE, CoreResourceType.VIRTUAL_GRAPH, theVgQName);
	}

	private static void assertVirtualGraphReadPerms(final String theVgQName) {
		ShiroUtils.require(ActionType.READ, CoreResourceType.VIRTUAL_GRAPH, theVgQName);
	}

	/**
	 * Passes if the caller has read, create or delete perms; otherwise rethrows the read failure
	 */
	private static void assertVirtualGraphAnyPerms(final String theVgQName) {
		try {
			assertVirtualGraphReadPerms(theVgQName);
		}
		catch (final DrasatorAuthorizationException unAuth1) {
			try {
				assertVirtualGraphCreatePerms();
			}
			catch (final DrasatorAuthorizationException unAuth2) {
				try {
					assertVirtualGraphDeletePerms(theVgQName);
				}
				catch (final DrasatorAuthorizationException unAuth3) {
					throw unAuth1;
				}
			}
		}
	}

	/**
	 * Binding name of the inner registry injected into the constructor.
	 */
	public static final String UNSECURED = "SecuredVirtualGraphRegistry.unsecured";
	public static final String DEFAULT = "SecuredVirtualGraphRegistry.default";
}
