package com.selrobex.drasator;
import com.selrobex.common.base.Dates;
import com.selrobex.common.base.Options;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.action.KernelSecurityContext;
import com.selrobex.drasator.action.RestoreDatabaseKernelAction;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.io.DefaultIndexBackup;
import com.selrobex.drasator.index.io.IndexBackup;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.Refreshable;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.BackupOptions;
import com.selrobex.drasator.util.backup.Backups;
import com.selrobex.drasator.util.backup.s3.S3Backup;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.starrocks.NativeProgressListener;
import com.drasator.starrocks.NativeStorageKernel;
import com.drasator.starrocks.RocksBackUp;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import javax.annotation.Nullable;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.cache.Cache;
import org.apache.shiro.cache.CacheManager;
import org.apache.shiro.mgt.RealmSecurityManager;
import org.apache.shiro.realm.AuthenticatingRealm;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.realm.CachingRealm;
import org.apache.shiro.realm.Realm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.MapMaker;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * <p>The core of Drasator.  Provides the management of and access to databases.  Provides persistence capabilities.
 * Enables the ability to interact with the system.</p>
 */
@Singleton
public final class DrasatorKernel implements Kernel {

	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorKernel.class);

	/**
	 * Concurrent map, so lookups and removals from several threads need no outside lock.
	 */
	private final Map<String, Database> mDbCache = new MapMaker().concurrencyLevel(16).makeMap();

	private final DatabaseFactory mDatabaseFactory;

	private final File mHome;

	private final IndexIO mIndexIO;

	private final String mDataDir;

	private final NativeStorageKernel mStorageKernel;

	private final DrasatorConfiguration mConfiguration;

	private final KernelEventNotifier mEventNotifier;

	private final SecuredProcessManager mProcessManager;

	private final SystemInfo mSystemInfo;

	private final org.apache.shiro.mgt.SecurityManager mSecurityManager;

	private final DrasatorSecurityManager mSecuredSecurityManager;

	private final SystemSecurityManager mInsecureSecurityManager;

	private final boolean mBackupsAllowed;

	private final boolean mS3BackupsAllowed;

	/**
	 * Backs up one database into a new directory under <location>/<db>/<date>. The location comes
	 * from theLocation, else BACKUP_LOCATION, else BACKUP_DIR under the home directory.
	 */
	private String backupByFile(final String theDb, final File theLocation, final Options theOptions) throws DrasatorException {
		assertReady();
		Preconditions.checkNotNull(theDb, "Database must be specified");

		Path aLocation;
		if (theLocation == null) {
			String backupLocation = mConfiguration.get(DrasatorConfiguration.BACKUP_LOCATION);
			if (backupLocation == null) {
				aLocation = DrasatorConfiguration.getDirectory(mHome, mConfiguration.get(DrasatorConfiguration.BACKUP_DIR)).toPath();
			} else {
				aLocation = new File(backupLocation).toPath();
			}
		} else {
			aLocation = theLocation.toPath();
		}
		createIfNotExists(aLocation);
		// createIfNotExists leaves an existing path alone, so an existing regular file reaches
		// this check and is rejected.
		Preconditions.checkArgument(Files.isDirectory(aLocation), "Backup location must be a directory");

		Path aRoot = aLocation.resolve(theDb);
		String aDate = Dates.date(new Date());
		Path aLogBk = aRoot.resolve(aDate);
		int aCount = 0;
		// The first free name wins. If the dated directory exists the loop tries ".0", then ".1",
		// so when the dated directory and its ".0" sibling both exist the backup goes to
		// "<date>.1".
		while (Files.exists(aLogBk)) {
			aLogBk = aRoot.resolve(aDate + "." + (aCount++));
		}
		final Path aBackupDir = aLogBk;
		createIfNotExists(aBackupDir);

		try {
			Backup.BackupSink aBackupSink = Backups.toDirectory(aBackupDir.toFile());
			Stopwatch aStopwatch = Stopwatch.createStarted();
			String aMsg = backup(theDb, aBackupSink, theOptions);
			aStopwatch.stop();

			return String.format("Database %s backed up %s to %s in %s",
			                     theDb, aMsg, aBackupDir, DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));
		}
		catch (IOException e) {
			throw new DrasatorException(e);
		}
	}

	/**
	 * Does nothing when the path exists, whatever kind of file it is. A failure to create is
	 * raised as a DrasatorException.
	 */
	private static void createIfNotExists(Path theLocation) {
		if (Files.notExists(theLocation)) {
			try {
				Files.createDirectories(theLocation);
			}
			catch (IOException theE) {
				throw new DrasatorException(String.format("Backup directory %s does not exist and could not be created, backup cannot be performed", theLocation), theE);
			}
		}
	}

	@Override
	public String backup(final String theDb, final Backup.BackupSink theBackupSink, final Options theOptions) throws DrasatorException {
		Kernels.assertAuthenticated();
		ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theDb);
		String externalId = theOptions.get(BackupOptions.PROCESS_ID);
		try (final ProcessMonitor m = mProcessManager.createMonitor(ProcessType.DBBackup, externalId, theDb, ShiroUtils.getAuthenticatedUsername())) {

			assertReady();

			String aMsg;
			// The system database has no entry in the database cache. It is backed up by
			// mSystemInfo and gets no options.bk or permissions.bk.
			boolean isSystem = theDb.equals("system");

			if (isSystem) {
				aMsg = mSystemInfo.backup(theBackupSink, theOptions, m);
			}
			else if (isSafeMode()) {
				// In safe mode the index is opened straight from the home directory with
				// statistics loading off, and it is closed again after the backup.
				try (Index index = mIndexIO.read(new File(mHome, theDb), Options.of(IndexIO.INDEX_LOAD_STATISTICS, false), m)) {
					aMsg = mIndexIO.backup(index, theBackupSink, theOptions, m).toString();
				}
			}
			else {
				aMsg = get(theDb).backup(theBackupSink, theOptions, m);
			}

			// backup the db metadata and its permissions if it's not the system database
			if (!isSystem) {
				IndexInfo aInfo = mSystemInfo.getInfo(theDb);
				// Database metadata goes to the entry "options.bk" in the same sink as the data.
				Backups.backup(aInfo.getOptions(), theBackupSink.get("options.bk"));
				// backupDbPermissions never throws. A permissions error is appended to the
				// returned message as text, and the backup still completes.
				aMsg += backupDbPermissions(theDb, theBackupSink);
			}

			theBackupSink.createBackup();

			mEventNotifier.notifyListeners(KernelEventType.Backup, theDb, theBackupSink.getTargetLocation());

			return aMsg;
		}
		catch (Exception e) {
			mEventNotifier.notifyListeners(KernelEventType.Backup, theDb, theBackupSink.getTargetLocation(), KernelEvent.Flags.Failure);
			// A DrasatorException is rethrown as is. Any other exception is wrapped. In both cases
			// listeners have already received the Failure event.
			Throwables.throwIfInstanceOf(e, DrasatorException.class);

			throw new DrasatorException(e);
		}
	}

	/**
	 * Backup the entire Drasator server
	 */
	@Override
	public String backupAll(Options theOptions) throws DrasatorException {
		// The options are copied so the backup settings set below do not change the caller's
		// Options.
		Options aOptions = theOptions.copy();
		assertReady();

		// The license is checked before authentication, so an unlicensed server rejects every
		// caller the same way.
		if (!mBackupsAllowed) {
			throw new DrasatorLicenseException("Backups are not allowed by the license");
		}

		Kernels.assertAuthenticated();

		ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DBMS_ADMIN, "backup-all");

		try {
			int aKeepLastNumberBackups = mConfiguration.get(DrasatorConfiguration.KEEP_LAST_NUMBER_BACKUPS);
			aOptions.set(BackupOptions.BACKUP_OPERATION, "backup");
			aOptions.set(BackupOptions.BACKUP_KEEP_LAST_NUMBER_BACKUPS, aKeepLastNumberBackups);
			aOptions.set(BackupOptions.BACKUP_FILE_DIR_HOME, mHome.getAbsolutePath());
			aOptions.set(BackupOptions.BACKUP_FILE_DIR_DATA, mDataDir);

			String aScheme = Backups.setBackupLocationOptions(aOptions, mConfiguration.get(DrasatorConfiguration.BACKUP_LOCATION));

			if (S3Backup.SCHEME.equalsIgnoreCase(aScheme)) {
				if (!mS3BackupsAllowed) {
					throw new DrasatorLicenseException("Server backups to AWS S3 are not allowed by the license");
				}

				return backupAllByS3(aOptions);
			}
			else if (aScheme == null || "file".equalsIgnoreCase(aScheme)) {
				return backupAllByFile(aOptions);
			}
			else {
				throw new DrasatorException(String.format("The scheme %s is not supported for server backup", aScheme));
			}
		}
		catch (DrasatorException theE) {
			throw theE;
		}
	}

	private String backupAllByFile(Options theOptions) throws DrasatorException {
		Stopwatch aStopwatch = Stopwatch.createStarted();
		String aPath = theOptions.get(BackupOptions.BACKUP_FILE_DIR_BACKUP);
		Path aLocation;
		// An empty path falls back first to BACKUP_LOCATION, then to BACKUP_DIR under the home
		// directory.
		if (aPath.isEmpty()) {
			String backupLocation = mConfiguration.get(DrasatorConfiguration.BACKUP_LOCATION);
			if (backupLocation == null) {
				aLocation = DrasatorConfiguration.getDirectory(mHome, mConfiguration.get(DrasatorConfiguration.BACKUP_DIR)).toPath();
			} else {
				aLocation = new File(backupLocation).toPath();
			}
		} else {
			aLocation = new File(aPath).toPath();
		}
		createIfNotExists(aLocation);
		Preconditions.checkArgument(Files.isDirectory(aLocation), "Backup location must be a directory");
		String aBackupDir = aLocation.toAbsolutePath().toString();

		try (final ProcessMonitor m = mProcessManager.createGlobal(ProcessType.ServerBackup, "system", ShiroUtils.getAuthenticatedUsername())) {
			// The resolved absolute directory is written back so the native backup uses the same
			// path that is reported.
			theOptions.set(BackupOptions.BACKUP_FILE_DIR_BACKUP, aBackupDir);
			Collection<String> aResponse = RocksBackUp.backUpAll(mStorageKernel, theOptions, NativeProgressListener.wrap(m));
			int aBackupId = 0;
			// The first response element is parsed as the backup id. A non-numeric value throws
			// NumberFormatException, which the catch below reports as a failure.
			if (!aResponse.isEmpty()) {
				final String aRespString = aResponse.iterator().next();
				aBackupId = Integer.parseInt(aRespString);
			}
			else {
				LOGGER.error("Backup of Drasator server failed and did not providing a backup id.");
				throw new DrasatorException("Backup of Drasator server failed and did not providing a backup id.");
			}

			aStopwatch.stop();
			mEventNotifier.notifyListeners(KernelEventType.Backup, "All databases", aBackupDir);
			return String.format("Backup of Drasator server and all the databases saved to %s in %s ms. BackupId: %s",
			                     aLocation.toAbsolutePath().toString().replace("\\", "\\\\"),
			                     DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)),
					aBackupId);
		}
		catch (RuntimeException theE) {
			mEventNotifier.notifyListeners(KernelEventType.Backup, "All databases", aBackupDir, KernelEvent.Flags.Failure);
			throw theE;
		}
	}

	/**
	 * Backup the entire Drasator server to AWS S3
	 */
	private String backupAllByS3(Options theOptions) throws DrasatorException {
		// A missing bucket and an empty bucket are both rejected before any process is registered.
		if (!theOptions.contains(BackupOptions.BACKUP_AWS_BUCKET) || theOptions.get(BackupOptions.BACKUP_AWS_BUCKET).equals("")) {
			throw new DrasatorException("A bucket for backup must be set");
		}

		try (final ProcessMonitor m = mProcessManager.createGlobal(ProcessType.ServerBackup, "system", ShiroUtils.getAuthenticatedUsername())) {
			Stopwatch aStopwatch = Stopwatch.createStarted();

			Collection<String> aResponse = RocksBackUp.backUpAll(mStorageKernel, theOptions, NativeProgressListener.wrap(m));
			int aBackupId = 0;
			if (!aResponse.isEmpty()) {
				final String aRespString = aResponse.iterator().next();
				aBackupId = Integer.parseInt(aRespString);
			}
			else {
				LOGGER.error("Backup of Drasator server failed and did not providing a backup id.");
				throw new DrasatorException("Backup of Drasator server failed and did not providing a backup id.");
			}

			aStopwatch.stop();
			// The event carries the key path, not the bucket.
			mEventNotifier.notifyListeners(KernelEventType.Backup, "All databases", theOptions.get(BackupOptions.BACKUP_AWS_PATH));
			return String.format("Backup of Drasator server and all the databases saved to %s and key %s in %s ms. BackupId: %s",
			                     theOptions.get(BackupOptions.BACKUP_AWS_BUCKET),
			                     theOptions.get(BackupOptions.BACKUP_AWS_PATH),
			                     DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)),
					aBackupId);
		}
		catch (RuntimeException theE) {
			mEventNotifier.notifyListeners(KernelEventType.Backup, "All databases", theOptions.get(BackupOptions.BACKUP_AWS_PATH), KernelEvent.Flags.Failure);
			// The original exception is wrapped, so callers see a RuntimeException whose cause is
			// that exception.
			throw new RuntimeException(theE);
		}
	}

	@Override
	public String restore(final String theBackupLocation, final boolean theOverwrite, String theName) throws DrasatorException {
		assertReady();
		Preconditions.checkNotNull(theBackupLocation, "Backup location must be specified");

		Kernels.assertAuthenticated();
		Kernels.assertCreatePerm();

		try {
			Backup aBackup = Backups.backupFromLocation(theBackupLocation, mConfiguration);
			return restore(aBackup, theOverwrite, theName, false);
		}
		catch (FileNotFoundException aNotFound) {
			throw new DrasatorException(String.format("The backup location %s does not exist", theBackupLocation));
		}
	}

	@Override
	public String restore(final File theBackupDir, final boolean theOverwrite, String theName) throws DrasatorException {
		assertReady();
		Preconditions.checkNotNull(theBackupDir, "Backup location must be specified");

		try {
			Kernels.assertAuthenticated();
			Kernels.assertCreatePerm();

			return restore(Backups.fromDirectory(theBackupDir), theOverwrite, theName, false);
		}
		catch (FileNotFoundException theE) {
			throw new DrasatorException(theE);
		}
	}

	/**
	 * Clears every cache the Shiro realms hold, then refreshes the Drasator security manager, so
	 * permissions restored from a backup take effect.
	 */
	private void invalidateSecurityCaches() {
		if (mSecurityManager instanceof RealmSecurityManager) {
			RealmSecurityManager aRealmSecurityManager = (RealmSecurityManager) mSecurityManager;

			for (Realm aRealm : aRealmSecurityManager.getRealms()) {
				// AuthorizingRealm extends AuthenticatingRealm, so it must be tested first or its
				// authorization cache would never be cleared.
				if (aRealm instanceof AuthorizingRealm) {
					Cache<?, ?> aAuthzCache = ((AuthorizingRealm) aRealm).getAuthorizationCache();
					if (aAuthzCache != null) {
						aAuthzCache.clear();
					}

					Cache<?, ?> aAuthcCache = ((AuthorizingRealm) aRealm).getAuthenticationCache();
					if (aAuthcCache != null) {
						aAuthcCache.clear();
					}
				}
				else if (aRealm instanceof AuthenticatingRealm) {
					Cache<Object, AuthenticationInfo> aAuthcCache = ((AuthenticatingRealm) aRealm).getAuthenticationCache();
					if (aAuthcCache != null) {
						aAuthcCache.clear();
					}
				}
				else if (aRealm instanceof CachingRealm) {
					CacheManager aCacheManager = ((CachingRealm) aRealm).getCacheManager();

					// These cache names are built from this class's name, not the realm's.
					Cache aAuthzCache = aCacheManager.getCache(getClass().getName() + ".authorizationCache");
					Cache aAuthcCache = aCacheManager.getCache(getClass().getName() + ".authenticationCache");

					if (aAuthcCache != null) {
						aAuthcCache.clear();
					}

					if (aAuthzCache != null) {
						aAuthzCache.clear();
					}
				}
			}
		}

		if (mSecuredSecurityManager instanceof Refreshable) {
			try {
				((Refreshable) mSecuredSecurityManager).refresh();
			}
			catch (SecurityManagerException theE) {
				// A refresh failure is only logged. The restore that triggered it still succeeds.
				LOGGER.error("There was an error while refreshing the security information");
			}
		}
	}

	@Override
	public String restore(final Backup theBackup, final boolean theOverwrite, String theName, final boolean theKeepOriginalCreator) throws DrasatorException {
		assertReady();
		// The subject is captured before the restore runs.
		Subject aSubject = Kernels.assertAuthenticated();
		try {
			return internalRestore(theBackup, theOverwrite, theName, theKeepOriginalCreator);
		}
		finally {
			// With theKeepOriginalCreator set, the captured subject is bound back to the thread.
			// Whatever the restore bound, the thread ends with the subject that entered.
			if (theKeepOriginalCreator) {
				ThreadContext.bind(aSubject);
			}
		}
	}

	private String restoreSystemDatabase(IndexBackup theBackup) {
		// The restore is registered under user "admin" with an empty external id, whoever called
		// it.
		try (final ProcessMonitor m = mProcessManager.createMonitor(ProcessType.Restore, "", "system", "admin")) {
			// restore system db contents
			String aResult = mSystemInfo.restore(m, theBackup);

			// now bring down all existing databases
			closeDatabases();
			// The cache is cleared after closing so get() cannot hand out a closed Database.
			mDbCache.clear();

			// init all databases again after they were closed
			List<String> aInitErrors = initDatabases(m, Options.empty());
			// Any database that fails to start fails the whole call, even though the system
			// contents are already restored. The finally block still clears the security caches.
			if (!aInitErrors.isEmpty()) {
				throw new IllegalStateException("One or more databases couldn't be initialized while restoring the system index.");
			}

			mEventNotifier.notifyListeners(Kernels.event(KernelEventType.Restore).db("system").create());

			return aResult;
		}
		finally {
			// force invalidation of all security caches
			invalidateSecurityCaches();
		}
	}

	private String internalRestore(final Backup theBackup, final boolean theOverwrite, @Nullable String theName, final boolean theKeepOriginalCreator) throws DrasatorException {
		// Restoring "system" needs DATABASE_ADMIN on "system" instead of the create permission and
		// the database count limit. Any failure is wrapped in a DrasatorException.
		if ("system".equals(theName)) {
			ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theName);
			try {
				return restoreSystemDatabase(new DefaultIndexBackup(theBackup));
			}
			catch (Exception theE) {
				throw new DrasatorException(theE);
			}
		}
		else {
			// Other databases are checked against the create permission and the license database
			// limit before anything is restored.
			Kernels.assertCreatePerm();
			assertDbCountLimit();

			KernelSecurityContext securityCtx = new KernelSecurityContext(Kernels.assertAuthenticated(), mSecuredSecurityManager, mSecurityManager);
			final RestoreDatabaseKernelAction action = new RestoreDatabaseKernelAction(mDatabaseFactory, theBackup, theOverwrite, theName, theKeepOriginalCreator, mIndexIO, mSystemInfo, new MetadataUpgrade(true));
			return action.execute(new DrasatorKernelActionContext(securityCtx));
		}
	}

	/**
	 * Invokes the given function {@code theFunctor} on the string representation of the given permission resource
	 * <code>theResource</code>.
	 */
	private <V extends Value> V permissionObjectToRDF(PermissionObject theResource, Function<String, V> theFunctor) {
		// For example, a type id "db" and the name "myDb" give "db:myDb".
		String aName = theResource.type().id() + ":" + theResource.name();
		return theFunctor.apply(aName);
	}

	/**
	 * Backup all permissions for the given database
	 */
	@SuppressWarnings("resource")
	private String backupDbPermissions(String theDb, Backup.BackupSink theBackupSink) {
		// Permissions are written as N-Triples to the entry "permissions.bk". Each triple has the
		// subject as an IRI, the predicate "action:" plus the action, and the object as a literal.
		try (OutputStream aOut = theBackupSink.get("permissions.bk").openBufferedStream()) {
			RDFWriter aWriter = RDFWriters.to(aOut, RDFFormats.NTRIPLES).get();
			aWriter.start();

			// The trailing backslash is kept so that a database named "myDb" matches "myDb" and
			// "myDb\graph" but not "myDb2".
			final String aPrefix = theDb + "\\";
			for (PermissionResource aPerm : mInsecureSecurityManager.permissions()) {
				final String aObjName = aPerm.object().name();
				final SecurityResourceType aObjType = aPerm.object().type();
				final boolean aNameMatches = aObjName.equals(theDb) || aObjName.startsWith(aPrefix);
				// Only database-typed permissions are kept, even when the name matches.
				final boolean aTypeMatches = aObjType.isDatabaseType();

				// only write db types for this database
				if (aNameMatches && aTypeMatches) {
					IRI aSubj = permissionObjectToRDF(aPerm.subject(), Values::iri);
					IRI aPred = Values.iri("action:", aPerm.action().toString());
					Literal aObj = permissionObjectToRDF(aPerm.object(), Values::literal);
					aWriter.handle(Values.statement(aSubj, aPred, aObj));
				}
			}

			aWriter.end();
		}
		catch (Exception theE) {
			LOGGER.warn("Error backing up permissions for the database " + theDb, theE);
			return String.format("%nError backing up permissions for database %s: %s%n", theDb, theE.getMessage());
		}

		// An empty string means the permissions were written with no error.
		return "";
	}

}
