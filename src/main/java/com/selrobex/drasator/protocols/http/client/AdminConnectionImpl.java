/*
 * Provides an admin connection to a remote server by forwarding nearly every operation to one
 * HttpAdminClient. The same client object is also returned as the user, role, permission, query,
 * process and token manager. Stored queries and stored functions are exposed through inner classes
 * whose methods each make one client call, and the connection checks that it is open before
 * handing them out. Databases are created through RemoteDbBuilder. It collects options and files,
 * calls mClient.create, prints the server's reply and returns a ConnectionConfiguration aimed at
 * mServerURL with this connection's username and password.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.view.Views;
import com.selrobex.drasator.QueryManager;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.StoredFunctions;
import com.selrobex.drasator.StoredQueries;
import com.selrobex.drasator.StoredQuery;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.admin.AbstractAdminConnection;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.api.admin.DatabaseBuilder;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.ProcessManager;
import com.selrobex.drasator.security.PermissionManager;
import com.selrobex.drasator.security.RoleManager;
import com.selrobex.drasator.security.DrasatorSecurityException;
import com.selrobex.drasator.security.TokenManager;
import com.selrobex.drasator.security.UserManager;
import com.selrobex.drasator.util.report.DiagnosticsReport;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormats;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Maps;

public final class AdminConnectionImpl extends AbstractAdminConnection {

	private static final Logger LOGGER = LoggerFactory.getLogger(AdminConnectionImpl.class);

	/**
	 * This is the only channel to the server. The inner classes share it, and the manager getters
	 * return it directly.
	 */
	private final HttpAdminClient mClient;

	/**
	 * This is read only when RemoteDbBuilder builds the configuration it returns.
	 */
	private final String mServerURL;

	/**
	 * This supplies only the USERNAME and PASSWORD copied into the configuration of a newly
	 * created database.
	 */
	private final Options mConfigOptions;

	/**
	 * This store is created once per connection and holds no data of its own. Each call on it goes
	 * to the server.
	 */
	private final StoredQueries mQueryStore = new StoredQueriesImpl();

	private final StoredFunctions mFunctionStore = new StoredFunctionsImpl();

	public AdminConnectionImpl(String theServerURL, HttpAdminClient theClient, Views<AdminConnection> theViews, Options theConfig) {
		super(theViews);

		mClient = theClient;
		mServerURL = theServerURL;
		mConfigOptions = theConfig;
	}

	/**
	 * HttpCacheAdminConnectionImpl casts this client to HttpAdminClientImpl.
	 */
	public HttpAdminClient getClient() {
		return mClient;
	}

	@Override
	protected void _close() {
		// A DrasatorException from closing the client is logged instead of thrown, so closing the
		// connection does not fail for that reason. Other exception types still propagate.
		try {
			mClient.close();
		} catch (DrasatorException e) {
			LOGGER.error("There was an error while closing the admin client", e);
		}
	}

	@Override
	protected DatabaseBuilder newDatabaseBuilder() {
		// Each call returns a new builder, so options, the reporter and the copy flag set on one
		// builder do not carry over to the next.
		return new RemoteDbBuilder();
	}

	@Override
	public void renameDatabase(String theOldName, String theNewName) throws DrasatorException {
		mClient.renameDatabase(theOldName, theNewName);
	}

	@Override
	public String drop(String theName) throws DrasatorException {
		return mClient.drop(theName);
	}

	@Override
	protected <T> String _set(String theName, MetaProperty<T> theOption, T theValue) throws DrasatorException {
		String aStringValue;
		try {
			// The value is turned into text with the option's own TextIO before it is sent. A
			// DrasatorException passes through unchanged; other errors are propagated by
			// Throwables.propagate.
			aStringValue = theOption.getTextIO().write(theValue);
		}
		catch (Exception e) {
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw Throwables.propagate(e);
		}
		// Only the option's name and its text form reach the server. The typed value never leaves
		// this method.
		return mClient.set(theName, theOption.getName(), aStringValue);
	}

	@Override
	protected Metadata _get(String theName, Iterable<? extends MetaProperty<?>> theOptions) throws DrasatorException {
		// Only the option names are sent, and they go in a Set, so an option listed twice is
		// requested once.
		return mClient.get(theName, Streams.stream(theOptions).map(MetaProperty::getName).collect(Collectors.toSet()));
	}

	@Override
	public String optimize(String theName, Metadata theOptions) throws DrasatorException {
		return mClient.optimize(theName, theOptions);
	}

	@Override
	public String online(String theName) throws DrasatorException {
		return mClient.online(theName);
	}

	@Override
	public Metadata getProperty(Collection<String> thePropertyNames) throws DrasatorException {
		// The server returns plain string pairs.
		Map<String, String> properties = mClient.getConfiguration(thePropertyNames);
		Metadata aMetadata = Metadata.create();
		properties.forEach((k, v) -> {
			// Each returned key becomes a temporary config property built from the key and value,
			// so every value in the result is a String, whatever type the option normally has.
			MetaProperty<String> aMetaProperty = MetaProperty.config(k, v).temporary().build();
			aMetadata.set(aMetaProperty, v);
		});
		return aMetadata;
	}

	@Override
	public String setProperty(String thePropertyName, String theNewValue) throws DrasatorException {
		return mClient.setProperty(thePropertyName, theNewValue);
	}

	@Override
	public String offline(String theName, long theTime, TimeUnit theTimeUnit) throws DrasatorException {
		Preconditions.checkNotNull(theName, "The name of the database to offline must be specified");
		Preconditions.checkNotNull(theTimeUnit, "Time unit cannot be null");
		// A zero duration passes this check. The time is sent in milliseconds, e.g. 2 with MINUTES
		// becomes 120000.
		Preconditions.checkArgument(theTime >= 0, "Timeout duration must be a positive number");
		return mClient.offline(theName, theTimeUnit.toMillis(theTime));
	}

	@Override
	public Collection<String> list() throws DrasatorException {
		return mClient.list();
	}

	@Override
	public void shutdown() throws DrasatorSecurityException {
		mClient.shutdown();
	}

	@Override
	public String backup(String theDatabase, Optional<String> theBackupUrl, Options theOptions) throws DrasatorException {
		return mClient.backup(theDatabase, theBackupUrl, theOptions);
	}

	@Override
	public String backupAll(Options theOptions) throws DrasatorException {
		return mClient.backupAll(theOptions);
	}

	@Override
	public String restore(File theBackup, boolean theOverwrite, String theName) throws DrasatorException {
		return mClient.restore(theBackup, theOverwrite, theName);
	}

	@Override
	public String restore(String theBackup, boolean theOverwrite, String theName) throws DrasatorException {
		return mClient.restore(theBackup, theOverwrite, theName);
	}

	@Override
	public String repair(String theName) throws DrasatorException {
		return mClient.repair(theName);
	}

	@Override
	public Collection<String> checkpoint(String theDatabase, Options theOptions) throws DrasatorException {
		return mClient.checkpoint(theDatabase, theOptions);
	}

	@Override
	public String verify(String theName) throws DrasatorException {
		return mClient.verify(theName);
	}

	@Override
	public String whoami() {
		return mClient.whoami();
	}

	@Override
	public File generateDiagnosticReport(DiagnosticsReport theDiagnosticsReport) {
		return mClient.generateDiagnosticsReport(theDiagnosticsReport, "diagnostics");
	}

	@Override
	public Path getLogs(Options options) {
		return mClient.getLogs(options);
	}

	@Override
	public UserManager getUserManager() {
		// Each manager getter returns the same client object without checking that the connection
		// is open, unlike the stored query and stored function getters.
		return mClient;
	}

	@Override
	public RoleManager getRoleManager() {
		return mClient;
	}

	@Override
	public PermissionManager getPermissionManager() {
		return mClient;
	}

	@Override
	public QueryManager getQueryManager() {
		return mClient;
	}

	@Override
	public ProcessManager getProcessManager() {
		return mClient;
	}

	@Override
	public TokenManager getTokenManager() {
		return mClient;
	}

	@Override
	public Map<String, Object> currentStatus(Options theOptions) throws DrasatorException {
		return mClient.currentStatus(theOptions);
	}

	@Override
	public StoredQueries getStoredQueries() throws DrasatorException {
		// The open check runs only when the store is fetched. Later calls on a store already
		// obtained go straight to mClient.
		assertOpen();
		return mQueryStore;
	}

	@Override
	public StoredFunctions getStoredFunctions() throws DrasatorException {
		assertOpen();
		return mFunctionStore;
	}

	/**
	 * Forwards each operation to one client call and caches nothing. iterator() asks the server
	 * for stored queries with no database filter, and list(db) passes the filter through.
	 */
	private class StoredQueriesImpl implements StoredQueries {
		@Override
		public void clear() {
			mClient.clearStoredQueries();
		}

		@Override
		public StoredQuery get(String name) throws DrasatorException {
			return mClient.getStoredQuery(name);
		}

		@Override
		public void add(StoredQuery query) throws DrasatorException {
			mClient.addStoredQuery(query);
		}

		@Override
		public void update(StoredQuery query) throws DrasatorException {
			mClient.updateStoredQuery(query);
		}

		@Override
		public void remove(String name) throws DrasatorException {
			mClient.removeStoredQuery(name);
		}

		@Override
		public void rename(String oldName, String newName) throws DrasatorException {
			mClient.renameStoredQuery(oldName, newName);
		}

		@Override
		public Iterator<StoredQuery> iterator() {
			// Each iteration fetches a fresh list from the server, so two iterations can differ.
			return mClient.getStoredQueries(Optional.empty()).iterator();
		}

		@Override
		public Iterable<StoredQuery> list(Optional<String> db) {
			return mClient.getStoredQueries(db);
		}
	}


	/**
	 * Forwards each operation to one client call and caches nothing. load passes the whole
	 * function text through as a single string.
	 */
	private class StoredFunctionsImpl implements StoredFunctions {
		@Override
		public void clear() {
			mClient.clearStoredFunctions();
		}

		@Override
		public StoredFunction get(String name) throws DrasatorException {
			return mClient.getStoredFunction(name);
		}

		@Override
		public void load(String functions) throws DrasatorException {
			mClient.loadStoredFunctions(functions);
		}

		@Override
		public void remove(String name) throws DrasatorException {
			mClient.removeStoredFunction(name);
		}

		@Override
		public Iterator<StoredFunction> iterator() {
			return mClient.getStoredFunctions().iterator();
		}
	}

	/**
	 * Accumulates options across calls, and copyServerSide decides how create handles the given
	 * paths.
	 */
	private class RemoteDbBuilder implements DatabaseBuilder {

		/**
		 * System.out is the default. A null set through reporter() is also accepted, because
		 * create falls back to System.out.
		 */
		private PrintStream mReporter = System.out;

		/**
		 * create reads the database name from here, so a name must be set through set or setAll
		 * for create to have one to send.
		 */
		private final Metadata mOptions = Metadata.create();

		/**
		 * When false, paths are sent exactly as given. When true, directories are expanded into
		 * the files inside them.
		 */
		private boolean mCopyToServer = false;

		@Override
		public DatabaseBuilder reporter(PrintStream theStream) {
			mReporter = theStream;
			return this;
		}

		@Override
		public <V> DatabaseBuilder set(ConfigProperty<V> theOption, V theValue) {
			mOptions.set(theOption, theValue);
			return this;
		}

		@Override
		public DatabaseBuilder setAll(Metadata theMeta) {
			mOptions.setAll(theMeta);
			return this;
		}

		@Override
		public DatabaseBuilder copyServerSide() {
			mCopyToServer = true;
			return this;
		}

		@Override
		public final ConnectionConfiguration create(Path... theFiles) throws DrasatorException {
			// Every path gets a null context in this form.
			return create(aPath -> null, theFiles);
		}

		/**
		 * Walks directories recursively, and every file found gets the context of the top-level
		 * path it came from. A file passed in directly is always kept. A file found inside a
		 * directory is kept only when RDFFormats recognizes its type, e.g. for a directory holding
		 * a.ttl and notes.txt only a.ttl is added. The Files.list stream is closed by
		 * try-with-resources, and an IOException is rethrown as DrasatorException.
		 */
		private void recursiveAddFiles(Map<Path, Resource> theMap, Resource theContext, Path theFileOrDirectory, boolean theIsInSubdirectory) {
			if (Files.isDirectory(theFileOrDirectory)) {
				try (Stream<Path> files = Files.list(theFileOrDirectory)) {
					files.forEach(aFile -> {
						recursiveAddFiles(theMap, theContext, aFile, true);
					});
				} catch(IOException e) {
					throw new DrasatorException(String.format("Error while walking file path for %s", theFileOrDirectory.toString()), e);
				}
			} else {
				// Only include a file if it is an RDF file type or directly passed in
				if (!theIsInSubdirectory || RDFFormats.forFile(theFileOrDirectory).isPresent()) {
					theMap.put(theFileOrDirectory, theContext);
				}
			}
		}

		@Override
		public ConnectionConfiguration create(Function<Path, Resource> theContexts, Path... theFiles) throws DrasatorException {
			// A null array is rejected here, but null elements inside it are not checked.
			Preconditions.checkNotNull(theFiles, "Cannot provide a null list of files");

			// Keyed by path, so a path that appears twice keeps the context of its last
			// occurrence, e.g. a.ttl passed with context X and then with Y maps to Y.
			Map<Path, Resource> aMap = Maps.newHashMap();

			for (Path aFile : theFiles) {
				// The context is computed once per top-level path, so every file found under a
				// directory shares it.
				Resource aContext = theContexts.apply(aFile);

				if (mCopyToServer) {
					recursiveAddFiles(aMap, aContext, aFile, false);
				}
				else {
					// Without server-side copying, a directory path is sent as a single entry and
					// is not expanded.
					aMap.put(aFile, aContext);
				}
			}

			String aName = mOptions.get(DatabaseOptions.NAME);

			// The copy flag is passed along, so the client knows whether the map holds expanded
			// files or paths as given.
			String aResult = mClient.create(aName, mOptions, aMap, mCopyToServer);

			PrintStream aReporter = mReporter != null ? mReporter : System.out;

			// The server's reply text is printed, not parsed.
			aReporter.println(aResult);

			// The returned configuration reuses this connection's server URL and credentials, e.g.
			// a database named db1 is reached at mServerURL with the same username and password.
			return ConnectionConfiguration.to(aName).server(mServerURL).credentials(mConfigOptions.get(ConnectionConfiguration.USERNAME), mConfigOptions.get(ConnectionConfiguration.PASSWORD));
		}
	}
}
