package com.selrobex.drasator;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.ProgressMonitor;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.io.MultiOutputStream;
import com.selrobex.memory.memoryblock.MemoryContext;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.WriteConflictException;
import com.selrobex.mvcc.api.oracle.TransactionOracle;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.ConnectableStates;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.db.DatabasePermissions;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.TripleCountLimit;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.index.io.IndexMetadata;
import com.selrobex.drasator.index.io.MigrationSource;
import com.selrobex.drasator.locks.InterProcessLocks;
import com.selrobex.drasator.locks.KernelLock;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.SecurityLicenseLimit;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.DrasatorSecurityManager;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.drasator.common.metrics.Metrics;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.TrigParserWithRules;
import com.drasator.starrocks.NativeStorageKernel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.apache.logging.log4j.io.IoBuilder;
import org.apache.shiro.subject.ExecutionException;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.MapMaker;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * Implementation of the {@link Kernel} interface for Drasator.
 */
@Singleton
public final class DrasatorKernel implements Kernel {

	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorKernel.class);

	/**
	 * Interface to manage the system information about the attributes of the databases, the users, and permissions.
	 */
	private final SystemInfo mSystemInfo;

	/**
	 * Cache of the databases.
	 */
	private final Map<String, Database> mDbCache = new MapMaker().concurrencyLevel(16).makeMap();

	/**
	 * Factory to create databases
	 */
	private final DatabaseFactory mDatabaseFactory;

	private final TripleCountLimit mTriplLimit;

	/**
	 * Native storage kernel
	 */
	private final NativeStorageKernel mStorageKernel;

	/**
	 * Handle for handling the event notifiers for the kernel.
	 */
	private final KernelEventNotifier mEventNotifier;

	/**
	 * Manager for running processes
	 */
	private final SecuredProcessManager mProcessManager;

	/**
	 * User configuration for the database.
	 */
	private final DrasatorConfiguration mConfiguration;

	private final DrasatorSecurityManager mSecuredSecurityManager;

	/**
	 * Manages all cancellations.
	 */
	private final CancellationManager mCancellationManager;

	/**
	 * Transaction coordinator for MVCC
	 */
	private final TransactionOracle mTransactionOracle;

	/**
	 * Home directory for the Drasator server.
	 */
	private final File mHome;

	/**
	 * The security manager used to determine access control.
	 */
	private final org.apache.shiro.mgt.SecurityManager mSecurityManager;

	/**
	 * The license used by this server.
	 */
	private final DrasatorLicense mLicense;

	/**
	 * True if local databases are ready to start
	 */
	private boolean mReady = false;

	/**
	 * When databases are being replicated, this is the kernel this is installed as the notify listener for the cluster
	 */
	private Kernel mReplicatedKernel = null;

	private MetadataUpgrade mMetadataUpgrade;

	/**
	 * An optional context of managed memory buffers, if it was enabled when the kernel was opened.
	 */
	private final MemoryContext mMemoryContext;

	private final MetricRegistry mMetrics;

	private final IndexIO mIndexIO;

	static {
		// Runs once per class load, so every kernel shares this parser registration.
		RDFParsers.register(new TrigParserWithRules());
	}

	@Override
	public void migrate(final File theOldHomeDir) throws DrasatorException {
		// Migration only writes into a home whose system info is empty.
		if (mSystemInfo.size() > 0) {
			throw new DrasatorException("Can only migrate to an empty home directory");
		}

		final File aOldSysDir = new File(theOldHomeDir, "system");

		final KernelLock aLock = InterProcessLocks.forKernel(theOldHomeDir);

		try (final ProcessMonitor m = mProcessManager.createMonitor(ProcessType.DBMigrate, null, "system", "root")) {
			aLock.tryLock();

			final IndexMetadata aMeta = IndexMetadata.read(new File(aOldSysDir, "index.metadata").toPath());

			final long aIndexFormatVersion = aMeta.getIndexFormatVersion();

			// Formats at version 4 or above are refused.
			if (aIndexFormatVersion >= 4L) {
				throw new DrasatorException("This home directory is using the latest index format and does not require migration");
			}

			try (final Index aOldSysIndex = readWithoutUpgrade(aOldSysDir, m);
				 final IndexConnection aConn = aOldSysIndex.openConnection()) {
				// Each database is migrated separately, and a failure in one is only logged by
				// migrateIndex. The system database is restored last, after all databases.
				IndexUtils.readInTx(aConn, reader -> ((RdfSystemInfo) mSystemInfo).readDatabaseNames(reader)).forEach(aDb -> {
					LOGGER.info("Migrating database {}", aDb);

					final File aDbDir = new File(theOldHomeDir, aDb);
					final File aNewDbDir = new File(mHome, aDb);

					migrateIndex(aDb, aDbDir, aNewDbDir, m);
				});

				LOGGER.info("Migrating the system database");

				ShiroUtils.executeAsSuperUser(mSecurityManager, () -> restoreSystemDatabase(new MigrationSource(aOldSysIndex, m)));
			}
		}
		catch (Exception e) {
			// Unchecked exceptions pass through unchanged; checked ones are wrapped.
			Throwables.throwIfUnchecked(e);
			throw new DrasatorException(e);
		}
		finally {
			aLock.unlock();
		}
	}

	private void migrateIndex(final String theDb, final File theInputDir, final File theOutputDir, final Liveness theAlive) {
		try (final Index aIndex = readWithoutUpgrade(theInputDir, theAlive)) {
			mIndexIO.restore(new MigrationSource(aIndex, theAlive), theOutputDir, null, null, theAlive);
		} catch (Exception e) {
			LOGGER.error("Failed to migrate database " + theDb, e);
		}
	}

	private Index readWithoutUpgrade(final File theInputDir, final Liveness alive) throws IOException, IndexException {
		// The obsolete-format check is disabled so old indexes can be opened as a migration
		// source.
		return mIndexIO.read(theInputDir, Options.create().set(IndexIO.OBSOLETE_INDEX_REQUIRES_UPGRADE, false), alive);
	}

	private void dbPermissions(final String theDatabaseName, final boolean theGrant) throws DrasatorException {
		try {
			if (!theGrant) {
				DatabasePermissions.revokePermissionsOnDrop(theDatabaseName, mSecurityManager, mSecuredSecurityManager);
			}
			else {
				DatabasePermissions.grantPermissionsOnCreate(theDatabaseName, mSecurityManager, mSecuredSecurityManager);
			}
		} catch (ExecutionException e) {
			// A DrasatorException wrapped by Shiro is rethrown as is. Anything else is wrapped.
			if (e.getCause() != null) {
				Throwables.throwIfInstanceOf(e.getCause(), DrasatorException.class);
			}
			throw new DrasatorException(e);
		}
	}

	@Override
	public Collection<String> checkpoint(final String theDb, final Options theOptions) throws DrasatorException {
		return mStorageKernel.checkpoint(theDb, theOptions);
	}

	@Override
	public Map<String, Object> currentStatus(final boolean theIncludeDbStatus) {
		// Database metrics are dropped unless requested. Both rates and durations are expressed in
		// seconds.
		return Metrics.toMap(mMetrics,
				(theName, theMetric) -> theIncludeDbStatus || !Metrics.Naming.isDatabaseMetric(theName),
				TimeUnit.SECONDS,
				TimeUnit.SECONDS);
	}

	/**
	 * Drops the database with the given name.
	 *
	 * @param theName the database name
	 * @throws DrasatorException if the database does not exist or could not be dropped
	 */
	@Override
	public void drop(final String theName) throws DrasatorException {
		// A name listed in system info but not loaded, for instance after a failed initialization,
		// can still be dropped.
		if (!dbExists(theName) && !mSystemInfo.list().contains(theName)) {
			throw UnknownDatabaseException.create(theName);
		}
		doDropDatabase(theName);
	}

	private void doDropDatabase(final String theName) throws DrasatorException {
		assertReady();
		try (final CancellationPoint c = mCancellationManager.registerCancellationPoint("dropping a db", "system")) {
			Kernels.assertAuthenticated();

			ShiroUtils.require(ActionType.DELETE, CoreResourceType.DATABASE, theName);

			final SystemInfoTransaction tx = mSystemInfo.beginTransaction();

			// False means the name is not in system info. The transaction is aborted so it is not
			// left open.
			if (!tx.delete(theName)) {
				tx.abort();
				throw UnknownDatabaseException.create(theName);
			}
			try {
				// Flushing before touching the cache surfaces a write conflict while nothing has
				// changed yet.
				tx.flush();
			}
			// Other writes happened after we removed db metadata from sysi. Since that info won't be persisted,
			// this drop is in conflict with prior writes; abort gracefully and inform the user
			catch (final WriteConflictException we) {
				tx.abort();
				throw DatabaseActionConflictException.dropConflict(theName, we);
			}

			// Removing the entry first stops new lookups from reaching the database while it is
			// dropped. It is put back if the drop fails.
			final Database aDb = mDbCache.remove(theName);

			try {
				doDropWithLock(tx, aDb, theName);
			}
			catch (final Exception e) {
				if (tx.isOpen()) {
					tx.abort();
				}
				if (!mDbCache.containsKey(theName) && aDb != null) {
					// Uh-oh, we removed the db from the dbcache, but drop failed so put it back
					mDbCache.put(aDb.getName(), aDb);
				}
				// A root IllegalStateException is reported as a conflicting action rather than a
				// plain failure.
				if (Throwables.getRootCause(e) instanceof IllegalStateException) {
					throw DatabaseActionConflictException.dropConflict(theName, e);
				}

				throw e;
			}

			// This only requests a collection; the JVM may ignore it.
			System.gc();

			onDropDatabaseNotify(theName);

			mCancellationManager.unregisterDatabase(theName);
		}
		catch (final DrasatorException theException) {
			// Only security failures emit a failure event. Other DrasatorExceptions are rethrown
			// with no event.
			if (Kernels.isSecurityException(theException)) {
				KernelEvent.Flags[] theFlags = new KernelEvent.Flags[]{KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.DropDatabase, theName, null, theFlags);
			}

			throw theException;
		}
		catch (final Throwable e) {
			// Any other throwable is wrapped with the database name.
			throw new DrasatorException(String.format("There was an error while deleting '%s'", theName), e);
		}
	}

	private void doDropWithLock(final SystemInfoTransaction tx, final Database aDb, final String theName) {
		final File dbHome = new File(mHome, theName);
		// must be exclusive so we don't leave writes in db memtable from after the drop transaction was
		// committed to storage but no WAL entries made from before
		mCancellationManager.executeExclusiveDatabaseOperation(theName, "Dropping database", () -> {
			if (aDb != null) {
				aDb.closeConnections();
			}
		}, cp -> {
			try {
				if (aDb != null) {
					aDb.drop(true, tx.getTransaction());
				} else {
					mIndexIO.drop(theName, tx.getTransaction(), cp);
				}

				if (dbHome.exists()) {
					// The marker is written before the commit. If the process stops after the
					// commit but before the directory is removed, startup finds a committed
					// ".drop_txn" marker and finishes the cleanup.
					NativeStorageKernel.writeTxMarkerFile(dbHome.toPath(), tx.getTransaction(), ".drop_txn");
				}

				// Commit comes before any physical removal, so files are deleted only once the
				// drop is durable. The null drop transaction is passed because the storage drop
				// already happened just above.
				tx.commit();
				removePhysicalDBData(dbHome.toPath(), theName, null);
			}
			catch (final Throwable t) {
				LOGGER.warn("Error during drop of database " + theName, t);
				// An open transaction means the commit was not reached. The drop is rolled back,
				// and the database is reopened and re-registered if it is still listed, its
				// directory exists, and the cache no longer holds it.
				if (tx.isOpen()) {
					tx.abort();
					if (!mDbCache.containsKey(theName) && dbHome.exists()) {
						if (mSystemInfo.list().contains(theName)) {
							// db needs to be reopened
							Database db = mDatabaseFactory.read(
									new SystemInfoConnectableMetadata(mSystemInfo, theName), dbHome,
									Liveness.wrap(cp));
							try (final ProcessMonitor m = mProcessManager.createGlobal(ProcessType.Online, theName, "admin"	)) {
								db.initialize(m);
							}
							registerDatabase(db);
						}
					}
				}
				Throwables.throwIfInstanceOf(t, DrasatorException.class);
				throw new DrasatorException(t);
			}
			return null;
		});

	}

	private void removePhysicalDBData(final Path dbdir,
									  final String theName, final Txn dropTxn) {
		try {
			dbPermissions(theName, false);
		} catch (Throwable t) {
			// ignore this if the db wasn't created... dont want to fail out of this method.
		}

		try {
			// Try to clear out any orphaned index files from the storage kernel.
			// We can do this as the dropping database is removed from the SystemI,
			// But there should not be any other processes that have a transaction
			// that started _after_ the database was dropped.

			Txn aTxn = null;
			try {
				// A drop transaction is passed only by startup cleanup of leftover directories.
				// The drop path passes null because the database was already dropped under its own
				// transaction.
				if (dropTxn != null) {
					mStorageKernel.drop(theName, dropTxn);
				}

				// This transaction is only a snapshot for the vacuum. It is always rolled back,
				// never committed.
				aTxn = mTransactionOracle.beginTransaction(false);
				int remain = mStorageKernel.vacuumDatabaseNoLock(theName, aTxn, true, CancelCheck.DUMMY);
				// When a drop transaction was replayed, the vacuum must leave nothing behind. On
				// the normal drop path, leftovers are tolerated.
				assert remain <= 0 || dropTxn == null;
			} finally {
				if (aTxn != null) {
					mTransactionOracle.rollback(aTxn);
				}
			}
		}
		catch (IOException e) {
			// On an I/O failure the directory below is not removed.
			throw new RuntimeException(e);
		}

		Kernels.removeDatabaseDirectory(new File(mHome, theName));
	}

	private void onDropDatabaseNotify(final String theName) {
		mEventNotifier.notifyListeners(Kernels.event(KernelEventType.DropDatabase).db(theName).create());
	}


	@Override
	public void optimize(final String theName, final Metadata theOptions) throws DrasatorException {
		try {
			assertReady();
			Kernels.assertAuthenticated();
			ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theName);

			final Database aDb = get(theName);

			final ByteArrayOutputStream aOutput = new ByteArrayOutputStream();
			// Progress is buffered and logged in one entry, but only on success. The monitor is
			// stopped even on failure.
			final ProgressMonitor aPM = ProgressMonitor.minimal("Optimizing database", aOutput);

			try (final ProcessMonitor m = mProcessManager.createGlobal(ProcessType.Optimize, theName, ShiroUtils.getAuthenticatedUsername())) {
				aDb.optimize(theOptions, m);
			}
			finally {
				aPM.stop();
			}

			LOGGER.info(new String(aOutput.toByteArray(), Charsets.UTF_8));

			// The event is sent only after a successful optimize.
			mEventNotifier.notifyListeners(KernelEventType.Optimize, theName);
		}
		catch (final DrasatorException e) {
			if (Kernels.isSecurityException(e)) {
				KernelEvent.Flags[] theFlags = new KernelEvent.Flags[]{KernelEvent.Flags.Failure};
				mEventNotifier.notifyListeners(KernelEventType.Optimize, theName, null, theFlags);
			}

			throw e;
		}
	}

	/**
	 * Starts the kernel and, unless in safe mode, loads the databases.
	 */
	private void start(final Options options) throws DrasatorException {
		// A superuser subject is bound for startup work. It is unbound in the finally block so the
		// calling thread does not keep it.
		ThreadContext.bind(mSecurityManager);
		ThreadContext.bind(ShiroUtils.createSuperUser(mSecurityManager));

		LOGGER.info("Initializing Drasator kernel (id: {})", getId());


		try (ProcessMonitor m = mProcessManager.createMonitor(ProcessType.Startup, null, "system", null)) {
			final int userCount = mSecuredSecurityManager.getAllUsers().size();
			final int userLimit = mLicense.getData(SecurityLicenseLimit.USERS_LIMIT);

			// Exceeding the licensed user count terminates the JVM instead of throwing.
			if (userCount > userLimit) {
				LOGGER.error(String.format("The number of users in this database is %d which is above the license limit of %d", userCount, userLimit));
				System.exit(1);
			}
			mDatabaseFactory.initialize(m);

			// The order matters. Loading registers the databases that the metadata upgrade writes
			// to, and the directory scan relies on the final system info list. Safe mode skips all
			// three but still marks the kernel ready.
			if (!isSafeMode()) {
				initDatabases(m, options);

				upgradeIndexMetadata();

				handleUnknownDatabaseDirectories();
			}

			mReady = true;
			mEventNotifier.notifyListeners(Kernels.event(KernelEventType.Startup).value("Version: 11.1.0").create());
		}
		catch (Exception e) {
			// DrasatorException and KernelException pass through unchanged; anything else is
			// wrapped.
			Throwables.propagateIfPossible(e, DrasatorException.class, KernelException.class);
			throw new DrasatorException(e);
		}
		finally {
			ThreadContext.unbindSubject();
			ThreadContext.unbindSecurityManager();
		}
	}

	private void finishDatabaseRestore(final String theName, final ConnectableMetadata theOptions) throws IOException {
		// potentially finish db restore operation that was interrupted
		final Long create_txid = theOptions.get(DatabaseOptions.CREATION_TX);
		if (create_txid != null && create_txid > 0) {
			// For example, database "foo" with creation transaction 42 has its restored copy in
			// "foo.42". That copy replaces "foo", and any existing "foo" is first moved to
			// "foo.old.<millis>".
			final Path versionedDir = mHome.toPath().resolve(theName + "." + create_txid);
			if (!Files.exists(versionedDir)) {
				return;
			}
			LOGGER.warn("Finalizing unfinished database recovery for {}", theName);
			final Path dbDir = mHome.toPath().resolve(theName);
			if (Files.exists(dbDir)) {
				final Path tmp = mHome.toPath().resolve(theName + ".old." + System.currentTimeMillis());
				// ATOMIC_MOVE throws if the file system cannot move atomically. The rename is
				// never done non-atomically.
				Files.move(dbDir, tmp, StandardCopyOption.ATOMIC_MOVE);
			}
			Files.move(versionedDir, dbDir, StandardCopyOption.ATOMIC_MOVE);
		}
	}

	/**
	 * Handle directories in the database root that are not in the database list.
	 * Directories may be corrupted databases that were not loaded. They may also have been
	 * incompletely deleted database directories.
	 *
	 * @throws IOException if the home directory can't be listed
	 */
	private void handleUnknownDatabaseDirectories() throws IOException {

		// Null when no memory context exists. Arrays.asList accepts the null element, and no
		// listed path equals it.
		final Path spillingDir = mMemoryContext != null ? mMemoryContext.getSpillingDirectory().toPath() : null;

		final Path backupDir = DrasatorConfiguration.getDirectory(mHome, mConfiguration.get(DrasatorConfiguration.BACKUP_DIR)).toPath();
		final Path exportDir = DrasatorConfiguration.getDirectory(mHome, mConfiguration.get(DrasatorConfiguration.EXPORT_DIR)).toPath();

		// Matching uses Path equality, so these must resolve to the same form as the entries
		// listed from the home directory.
		final List<Path> exceptions = Arrays.asList(
				mHome.toPath().resolve("system"),
				mStorageKernel.getDataDir(),
				mStorageKernel.getTmpSstLocation(),
				backupDir,
				exportDir,
				spillingDir
		);

		try (final Stream<Path> s = Files.list(mHome.toPath())) {
			Collection<String> knownDatabases = mSystemInfo.list();
			s.filter(path -> Files.isDirectory(path))
			 .filter(p -> !exceptions.contains(p) && !knownDatabases.contains(p.getFileName().toString()))
			 .forEach(p -> {
				 // this might be a failed create -- make sure no failed txns or committed drop transactions
				 // that didn't finish cleanup
				 Optional<Txn> txn = mStorageKernel.readTxMarkerFile(p, ".create_txn");
				 // Only a rolled-back create or a committed drop leads to deletion. Any other
				 // unknown directory is logged and its data kept.
				 if (txn.isPresent() && txn.get().isRolledback()) {
					 LOGGER.warn("Removing database directory after failed db create: '{}'", p);
					 removePhysicalDBData(p, p.getFileName().toString(), txn.get());
					 return;
				 }
				 txn = mStorageKernel.readTxMarkerFile(p, ".drop_txn");
				 if (txn.isPresent() && txn.get().isCommitted()) {
					 // may still have remaining data in storagekernel or some memory remaining...
					 LOGGER.warn("Removing database directory after failed db drop: '{}'", p);
					 removePhysicalDBData(p, p.getFileName().toString(), txn.get());
					 return;
				 }
				 LOGGER.warn("Unknown directory in path {}", p);
			 });
		}
	}

	/**
	 * Must run after the databases are registered, since set needs a registered database. The
	 * field is cleared afterwards, so this runs at most once.
	 */
	private void upgradeIndexMetadata() {
		if (mMetadataUpgrade.isEnabled()) {
			for (Map.Entry<String, Metadata> aEntry : mMetadataUpgrade.getMetadataChanges().entrySet()) {
				final String aDb = aEntry.getKey();
				try {
					final Metadata aMetadata = aEntry.getValue();

					for (MetaProperty<Object> aProperty : aMetadata) {
						set(aDb, aProperty, aMetadata.get(aProperty));
					}
				} catch (UnknownDatabaseException ude) {
					LOGGER.warn("Database {} has not been registered, skipping metadata upgrade", aDb);
				}
			}

			mMetadataUpgrade = null;
		}
	}

	private void closeDatabases() {
		for (Database aDb : mDbCache.values()) {
			try {
				aDb.close();
				// A database is unregistered from cancellation only if it closed without error.
				mCancellationManager.unregisterDatabase(aDb.getName());
			}
			catch (Throwable e) {
				LOGGER.warn(String.format("Failed to close %s", aDb.getName()), e);
			}
		}
	}

	private List<String> initDatabases(final Liveness m, final Options options) {
		Collection<String> aDbNames = mSystemInfo.list();
		final List<String> aFailedDbs = new ArrayList<>();

		// Progress goes to both standard output and the log.
		ProgressMonitor aMonitor = ProgressMonitor.builder("Loading Databases")
				.maxProgress(aDbNames.size())
		        .output(MultiOutputStream.create(System.out, IoBuilder.forLogger(DrasatorKernel.class).buildPrintStream()))
		        .reportIntervalPercent(1)
		        .build();
		for(String dbName: aDbNames) {
			try {
				LOGGER.debug("Opening the database {}", dbName);
				Database db = openDatabase(dbName, m);
				LOGGER.debug("Database {} read", dbName);

				try (ProcessMonitor aProcessMonitor = mProcessManager.create(ProcessType.Startup).parent(m).db(dbName).build()) {
					db.initialize(aProcessMonitor);
				}
				catch (DatabaseException | DatabaseConsistencyException de) {
					// if initialize fails, make sure the db is marked as being internally offline
					LOGGER.warn("{} is put offline due to an initialization error", dbName, de);
					// A database that failed to initialize stays registered only if it ended up
					// Offline. Otherwise this throws, and the outer catch leaves it unregistered.
					Preconditions.checkState(db.getState() == ConnectableStates.Offline);
				}

				registerDatabase(db);
			}
			catch (Exception e) {

				// The failed name is returned to the caller. Its directory is left untouched.
				LOGGER.error("Database {} will not be present in the system because of an initialization error. The data is not deleted.", dbName, e);
				aFailedDbs.add(dbName);
			}
			aMonitor.increment(1);
		}

		aMonitor.stop();
		return aFailedDbs;
	}

	/**
	 * Throw an {@link UpgradeRequired} exception indicating that no databases can be opened.
	 */
	private static void throwUpgradeDisabledException() {
		final UpgradeRequired err = new UpgradeRequired("one or more databases");
		LOGGER.warn("Unable to start", err);
		throw err;
	}

	public void setReplicatedKernel(final Kernel theReplicatedKernel) {
		mReplicatedKernel = theReplicatedKernel;
	}

	public Kernel getReplicatedKernel() {
		return mReplicatedKernel;
	}

	private void registerDatabase(final Database theDb) {
		// The replicated kernel, when set, is registered as a listener ahead of this kernel.
		if (mReplicatedKernel != null) {
			theDb.register(mReplicatedKernel);
		}
		theDb.register(this);
		theDb.setOption(TripleCountLimit.CONFIG_OPTION, mTriplLimit);
		// The cache entry is added last, so a cached database already has its listeners and triple
		// limit.
		mDbCache.put(theDb.getName(), theDb);
	}

	private final AtomicBoolean mIsShutdown = new AtomicBoolean(false);

	@Override
	public boolean isShutdown() {
		return mIsShutdown.get();
	}
}
