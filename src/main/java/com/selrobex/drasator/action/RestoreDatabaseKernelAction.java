package com.selrobex.drasator.action;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.Pair;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.io.MultiOutputStream;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.WriteConflictException;
import com.selrobex.drasator.DatabaseActionConflictException;
import com.selrobex.drasator.IndexInfo;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.Kernels;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorKernel;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.SystemInfoConnectableMetadata;
import com.selrobex.drasator.SystemInfoTransaction;
import com.selrobex.drasator.TxnManagedSystemInfoConnectableMetadata;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseConsistencyException;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.AggregateIndexes;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.io.DefaultIndexBackup;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.Permissions;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.SecurityResourceType;
import com.selrobex.drasator.security.SecurityResourceTypes;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.Backups;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import javax.annotation.CheckForNull;

import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.base.Throwables;

/**
 * A {@link KernelAction} for restoring data from a backup.  If the database doesn't exist, it is created.
 */
public class RestoreDatabaseKernelAction implements KernelAction<String> {

	private static final Logger LOGGER = LoggerFactory.getLogger(RestoreDatabaseKernelAction.class);

	/**
	 * The database factory for constructing restored databases.
	 */
	private final DatabaseFactory mDatabaseFactory;

	/** The backup data */
	private final Backup mBackup;

	/** Overwrite an existing database? */
	private final boolean mOverwrite;

	/** An optional string to make the restored database with a different name. */
	private final String mNewName;

	/** Keep the original database creator. */
	private final boolean mKeepOriginalCreator;

	/** The index IO */
	private final IndexIO mIndexIO;

	/** Contains information about available databases */
	private final SystemInfo mSystemInfo;

	/** Upgrade meta-data*/
	private final BiFunction<Integer, Metadata, Metadata> mMetadataUpgrade;

	/**
	 * Create a new {@link KernelAction} for restoring data from a backup
	 *
	 * @param theDatabaseFactory
	 * @param theBackup
	 * @param theOverwrite true if an existing database should be overwritten
	 * @param theName
	 * @param theKeepOriginalCreator if the original database creator should be kept as the owner
	 * @param theIndexIO
	 * @param theSystemInfo
     * @param theMetadataUpgrade version 3 upgrade for metadata
	 */
	public RestoreDatabaseKernelAction(DatabaseFactory theDatabaseFactory,
	                                   Backup theBackup,
	                                   boolean theOverwrite,
	                                   String theName,
	                                   boolean theKeepOriginalCreator,
									   IndexIO theIndexIO,
									   SystemInfo theSystemInfo,
									   BiFunction<Integer, Metadata, Metadata> theMetadataUpgrade) {
		mDatabaseFactory = theDatabaseFactory;
		mBackup = theBackup;
		mOverwrite = theOverwrite;
		mNewName = theName;
		mKeepOriginalCreator = theKeepOriginalCreator;
		mIndexIO = theIndexIO;
		mSystemInfo = theSystemInfo;
		mMetadataUpgrade = theMetadataUpgrade;
	}

	@Override
	public synchronized String execute(KernelActionContext theKernelCtx) throws DrasatorException {

		KernelProcessManager pm = theKernelCtx.getProcessManager();

		CancellationManager cm = pm.getCancellationManager();

		Stopwatch aStopwatch = Stopwatch.createStarted();

		final Metadata aSysCatData;
		try {
			// Metadata comes from the "options.bk" entry and is passed through the version 3
			// upgrade before any field is read.
			aSysCatData = mMetadataUpgrade.apply(3, Backups.restore(mBackup.get("options.bk")));
		} catch (IOException e) {
			throw new DrasatorException("Failed to restore database metadata from the backup", e);
		}

		// Act as the original database creator
		if (mKeepOriginalCreator) {
			String aOriginalCreator = aSysCatData.get(DatabaseOptions.CREATOR);
			// Binds the backup's creator as super user, so the remaining steps run with that
			// identity.
			theKernelCtx.getSecurityContext().bindSuperUser(aOriginalCreator);
		}

		final String aDbName;
		String aBackupDbName = aSysCatData.get(DatabaseOptions.NAME);

		// A differing new name must not exist even when overwrite is requested; only the backup's
		// own name can be overwritten.
		if (mNewName != null && !Objects.equals(mNewName, aBackupDbName)) {
			// Make a different name for the restored database
			aDbName = mNewName;
			theKernelCtx.assertDbNotExists(aDbName);
		} else {
			aDbName = aBackupDbName;
		}

		Kernels.assertValidDatabaseName(aDbName, aSysCatData);

		if (!mOverwrite) {
			theKernelCtx.assertDbNotExists(aDbName);
		}

		// Checked only when assertions are enabled.
		assert !"system".equals(aDbName);

		try (CancellationPoint cp = cm.registerCancellationPoint("Restore database", "system")) {

			ByteArrayOutputStream aOut = new ByteArrayOutputStream();

			// Everything printed goes both to the kernel logger and to the buffer whose text is
			// returned.
			PrintStream aPrintOut = new PrintStream(MultiOutputStream.create(IoBuilder.forLogger(DrasatorKernel.class).buildPrintStream(), aOut));

			final AggregateIndexes aggOpts = aSysCatData.get(IndexOptions.INDEXES_AGGREGATE);
			if (aggOpts != AggregateIndexes.Off) {
				// log only non default options
				aPrintOut.printf("index.aggregate=%s option is deprecated and will be removed in a later version%n", aggOpts);
			}

			// The system info must be refreshed to know whether the database has been removed.
			boolean doOverwrite = mOverwrite && theKernelCtx.getSystemInfo().list().contains(aDbName);

			// first drop the previous versions of the database before doing a restore.
			Database aOldDb = theKernelCtx.removeDatabase(aDbName);
			boolean[] aOverwriteStarted = { false };

			// now restore atomically
			String aMsg;
			try {
			aMsg = cm.executeExclusiveDatabaseOperation(aDbName, "restoring database",
					() -> {
						// Runs before the restore body so no open connection keeps using the old
						// database.
						if (aOldDb != null) {
							aOldDb.closeConnections();
						}
					},
					(cp2) -> {
						Database aDb;

						try (ProcessMonitor monitor = pm.create(ProcessType.Restore)
								.db(aDbName)
								.user(ShiroUtils.getAuthenticatedUsername())
								.parent(cp2)
								.global()
								.build()) {
							if (doOverwrite) {
								aOverwriteStarted[0] = true;
								aDb = executeOverwrite(theKernelCtx, monitor, aOldDb, aSysCatData, aDbName);
							}
							else {
								// Checked again inside the exclusive operation because another
								// restore may have created the name since the earlier check.
								theKernelCtx.assertDbNotExists(aDbName);

								aDb = executeRestore(theKernelCtx, monitor, aSysCatData, aDbName);
							}

							String ret = "";

							// If the identity of database owner is kept, the user will see the permissions of the
							// original database. There is no need for removing previous owner's permissions.
							if (!mKeepOriginalCreator) {
								// 1. Remove permissions for the previous owner. Otherwise, the principal has the permissions
								// and also has the ownership.
								if (doOverwrite) {
									theKernelCtx.dbPermissions(aDbName, false);
								}
								// 2. Restore the permissions from permissions.bk.
								ret = restoreDbPermissions(theKernelCtx, aBackupDbName, aDbName, mBackup);
							}

							// Registered only after catalog commit and permission handling, so the
							// database is never visible half restored.
							theKernelCtx.registerDatabase(aDb);

							return ret;
						}
					});
			}
			catch (Exception e) {
				// The old database is registered again if the overwrite never started.
				if (aOldDb != null && !aOverwriteStarted[0]) {
					theKernelCtx.registerDatabase(aOldDb);
				}
				throw e;
			}

			theKernelCtx.notifyListeners(Kernels.event(KernelEventType.Restore).db(aDbName).create());

			aStopwatch.stop();

			aPrintOut.format("Node %s: Successfully restored database '%s' from %s in %s.\n", theKernelCtx.kernelId(), aDbName, mBackup, DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));

			aPrintOut.print(aMsg);

			return aOut.toString(Charsets.UTF_8);
		} catch (Exception e) {
			// A failure event is always sent; database and consistency exceptions pass through
			// unchanged, and an IllegalStateException root cause is reported as a restore
			// conflict.
			theKernelCtx.notifyListeners(Kernels.event(KernelEventType.Restore).db(aDbName).flag(KernelEvent.Flags.Failure).create());

			Throwables.throwIfInstanceOf(e, DatabaseException.class);
			Throwables.throwIfInstanceOf(e, DatabaseConsistencyException.class);

			if (Throwables.getRootCause(e) instanceof IllegalStateException) {
				throw DatabaseActionConflictException.restoreConflict(aDbName, e);
			}

			throw new DrasatorException("Failed to restore from backup", e);
		}
	}

	/**
	 *
	 * @param theCatalog
	 * @param theName
	 * @param tx active transaction (with current database index)
	 * @param theInfo
	 * @return resolved index info
	 */
	@SuppressWarnings("deprecation")
	public static IndexInfo createIndexInfo(Metadata theCatalog, String theName, SystemInfoTransaction tx, IndexInfo theInfo) {
		// The creation transaction is the system transaction's begin timestamp, shared with the
		// restore directory name in the overwrite path.
		Metadata meta = theCatalog
			.set(DatabaseOptions.NAME, theName)
			.set(DatabaseOptions.CREATION_TX, tx.getTransaction().beginTimestamp())
			.set(DatabaseOptions.CREATION_TIME, DateTime.now());

		// With an existing info its key is kept; otherwise a new index info is created from the
		// metadata alone.
		return theInfo != null ? IndexInfo.create(theInfo.getKey(), meta) : IndexInfo.create(meta);
	}

	private Database createDatabase(ConnectableMetadata theMetadata, File theRestoreDir, Txn createTxn, Liveness theAlive) throws DatabaseException, DatabaseConsistencyException {
		Kernels.assertValidDatabaseName(theMetadata.get(DatabaseOptions.NAME), theMetadata.get());

		try {
			Index aIndex = mIndexIO.restore(new DefaultIndexBackup(mBackup), theRestoreDir, theMetadata.get(DatabaseOptions.NAME), createTxn, theAlive);
			return mDatabaseFactory.create(theMetadata, aIndex);
		}
		catch (IndexException | IOException e) {
			throw new DatabaseException(e);
		}
	}

	private Database executeRestore(KernelActionContext theActionContext, ProcessMonitor theMonitor, Metadata theSysCatData, String theName) {
		Database aRestoredDb = null;

		File dbdir = new File(theActionContext.getDrasatorHome(), theName);

		SystemInfoTransaction tx = theActionContext.getSystemInfo().beginTransaction();

		try {
			tx.add(createIndexInfo(theSysCatData, theName, tx, null));

			try {
				// Flushing exposes a concurrent write to the catalog as a conflict before any
				// index data is written.
				tx.flush();
			}
			catch (WriteConflictException we) {
				throw DatabaseActionConflictException.restoreConflict(theName, we);
			}

			SystemInfoConnectableMetadata catalogMetadata = new SystemInfoConnectableMetadata(theActionContext.getSystemInfo(), theName);
			TxnManagedSystemInfoConnectableMetadata txnMetadata = new TxnManagedSystemInfoConnectableMetadata(catalogMetadata, theName);

			// Metadata writes go through the system transaction until it is cleared after the
			// restore.
			txnMetadata.setSystemTransaction(tx);

			aRestoredDb = createDatabase(txnMetadata, dbdir, tx.getTransaction(), theMonitor);
			aRestoredDb.restore(mBackup, theMonitor);
			aRestoredDb.setOption(DatabaseOptions.NAME, theName);

			// clear txn after use
			txnMetadata.setSystemTransaction(null);

			tx.commit();

			return aRestoredDb;
		}
		catch (Throwable t) {
			// Any failure aborts the catalog entry, closes whatever was created and deletes the
			// database directory before rethrowing.
			tx.abort();
			AutoCloser.close(aRestoredDb, () -> removeDBHome(dbdir));
			throw t;
		}
	}

	private Database executeOverwrite(KernelActionContext theActionContext, ProcessMonitor theMonitor, Database aOldDb, final Metadata theSysCatData, final String theName) {
		String aUser = theMonitor.info().getUser();
		KernelProcessManager pm = theActionContext.getProcessManager();

		File aDbDir = new File(theActionContext.getDrasatorHome(), theName);
		SystemInfoTransaction tx = theActionContext.getSystemInfo().beginTransaction();
		// Restored files go to a sibling directory named after the transaction start, e.g.
		// "mydb.1234" for timestamp 1234, so the old files stay untouched until the swap.
		File restoreDir = new File(theActionContext.getDrasatorHome(), theName + "." + tx.getTransaction().beginTimestamp());

		try {
			// The replace flag overwrites the existing catalog entry; reusing the old entry's key
			// keeps the database's index key across the overwrite.
			tx.add(createIndexInfo(theSysCatData, theName, tx, aOldDb != null ? mSystemInfo.getInfo(aOldDb.getName()) : null), true);

			tx.flush();
		}
		catch (WriteConflictException we) {
			// The transaction is aborted here because nothing has been written to disk yet and no
			// cleanup is needed.
			tx.abort();
			throw DatabaseActionConflictException.restoreConflict(theName, we);
		}

		Database restoredDb = null;

		Txn txn = tx.getTransaction();

		try {
			SystemInfoConnectableMetadata catalogMetadata = new SystemInfoConnectableMetadata(theActionContext.getSystemInfo(), theName);
			TxnManagedSystemInfoConnectableMetadata txnMetadata = new TxnManagedSystemInfoConnectableMetadata(catalogMetadata, theName);

			txnMetadata.setSystemTransaction(tx);

			// makes a restore directory
			restoredDb = createDatabase(txnMetadata, restoreDir, tx.getTransaction(), theMonitor);

			if (aOldDb != null) {
				// delete old data; the vacuum later will clean up the directory
				aOldDb.drop(false, null);
			}

			// restore from the backup
			restoredDb.restore(mBackup, theMonitor);
			restoredDb.setOption(DatabaseOptions.NAME, theName);

			// clear txn after use
			txnMetadata.setSystemTransaction(null);

			// finalize
			tx.commit();
		}
		catch (Throwable t) {
			tx.abort();

			// Cleanup runs in this order: close both databases, delete the timestamped restore
			// directory, vacuum the aborted version, then reread the old database from its
			// original directory and register it again, since it was deregistered before the
			// exclusive operation.
			AutoCloser.close(restoredDb, aOldDb,
					// remove restore directory
					() -> removeDBHome(restoreDir),
					// remove old data
					() -> {
						int remain = mIndexIO.vacuumDatabasesNoLock(theName, txn, theMonitor);
						assert remain == 1;
					},
					// restart old DB
					() -> {
						Database db = mDatabaseFactory.read(new SystemInfoConnectableMetadata(theActionContext.getSystemInfo(), theName), aDbDir, theMonitor);
						try (ProcessMonitor m = pm.createGlobal(ProcessType.Online, theName, aUser)) {
							db.initialize(m);
						}

						theActionContext.registerDatabase(db);
					});

			throw t;
		}

		// Reached only after a successful commit; failures before it have already rethrown.
		return finalizeRestoreOverwrite(theActionContext, restoredDb, restoreDir, aDbDir, txn, theMonitor);
	}

	private Database finalizeRestoreOverwrite(KernelActionContext ctx, Database restoredDb, File restoreDir, File databaseDir, Txn txn, Liveness theCheck) {
		String theName = restoredDb.getName();

		try {
			// After commit, vacuuming leaves only the committed version; any other count is logged
			// and trips the assertion only when assertions are enabled.
			int remain = mIndexIO.vacuumDatabasesNoLock(theName, txn, theCheck);

			if (remain != 1) {
				LOGGER.error("Wrong number of databases remain");
			}

			assert remain == 1;
		}
		catch (IOException e) {
			throw new DrasatorException(e);
		}

		// The restored database is closed and the old directory deleted so the restore directory
		// can be moved into the database's usual place.
		AutoCloser.close(restoredDb, () -> removeDBHome(databaseDir));

		ConnectableMetadata meta = new SystemInfoConnectableMetadata(ctx.getSystemInfo(), restoredDb.getName());

		try {
			// If the atomic move fails, the database is opened from the timestamped restore
			// directory instead, and stays there.
			Files.move(restoreDir.toPath(), databaseDir.toPath(), StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException e) {
			LOGGER.error("Error moving the database directory", e);

			// connect to the restored files
			Database db = mDatabaseFactory.read(meta, restoreDir, theCheck);
			db.initialize(theCheck);

			return db;
		}
		// we moved the directory so connect to the database
		try(ProcessMonitor m = ctx.getProcessManager().create(ProcessType.Online).parent(theCheck).build()) {
			Database db = mDatabaseFactory.read(meta, databaseDir, theCheck);
			db.initialize(m);

			return db;
		}
	}

	/**
	 * Transforms permission Text representation back to Java objects.
	 * The lexical form is split at the first ':' into the resource type and the resource name.
	 *
	 * @param theIRI
	 * @param <T>
	 * @return the resource type and name
	 */
	private <T extends SecurityResourceType> Pair<T, String> rdfToPermissonObject(Value theIRI) {
		// limit(2) splits only at the first colon: "type:a:b" gives "type" and "a:b". Without a
		// colon, get(1) throws, and the caller records that statement as not restored.
		List<String> aList = Splitter.on(":").limit(2).splitToList(Value.lex(theIRI));
		final SecurityResourceType aType = SecurityResourceTypes.get(aList.get(0));
		String aName = aList.get(1);

		return Pair.create((T) aType, aName);
	}

	/**
	 * Restore permissions for the new database using the permissions.bk dump file.
	 *
	 * @param theActionContext
	 * @param theDb  database name stored in the backup
	 * @param theNewName
	 * @param theBackup
	 * @return messages about permissions that could not be restored
	 */
	private String restoreDbPermissions(KernelActionContext theActionContext, String theDb, String theNewName, Backup theBackup) {
		String aMsg = "";

		// Backup may have no permissions.bk dump file.
		if (!theBackup.keys().contains("permissions.bk")) {
			// Without a permissions dump, the current user gets default owner permissions.
			theActionContext.dbPermissions(theNewName, true);
			aMsg = "This backup does not contain database permissions. Only default permissions are granted to the owner.\n";
		} else {
			try (InputStream aIn = theBackup.get("permissions.bk").openBufferedStream()) {
				for (Statement aStmt : RDFParsers.read(aIn, RDFFormats.NTRIPLES)) {
					Pair<CoreResourceType, String> aSubj = null;
					ActionType aAction = null;
					Pair<SecurityResourceType, String> aObj = null;
					try {
						aSubj = rdfToPermissonObject(aStmt.subject());
						aAction = ActionType.fromString(aStmt.predicate().localName());
						aObj = rdfToPermissonObject(aStmt.object());
						SecurityResourceType aObjType = aObj.first;

						// Do not restore permissions for a DB other than the database to be restored.
						String[] aResources = aObj.second.split("\\Q\\\\E");
						if (aResources[0].equals(theDb) && aObjType.isDatabaseType()) {
							if (theNewName != null) {
								aResources[0] = theNewName;
							}
						} else {
							throw new IllegalArgumentException("Permission is not about database " + theDb);
						}

						Permission aPermisson = Permissions.create(aSubj.second, aAction, aSubj.first, aObjType, Arrays.asList(aResources));
						theActionContext.getSecurityContext().addPermissions(Stream.of(aPermisson));
					} catch (ResourceExistsException e) {
						// Permission exists: do nothing.
					} catch (Exception e) {
						// One failed statement is recorded and processing continues with the next.
						aMsg += String.format("%s %s %s (Error=%s)%n", aSubj, aAction, aObj,
							MoreObjects.firstNonNull(e.getMessage(), e.toString()));
					}
				}

				if (!aMsg.isEmpty()) {
					aMsg = String.format("Following permission(s) could not be restored:%n%s", aMsg);
				}
			} catch (Exception e) {
				// A failure reading or parsing the dump replaces any messages collected so far.
				aMsg = "Permissions have not been restored from the backup: " + e + "\n";
			}
		}

		return aMsg;
	}

	private void removeDBHome(@CheckForNull File dbDir) {
		System.gc();

		// A null directory only triggers the collection; nothing is removed.
		if (dbDir != null) {
			Kernels.removeDatabaseDirectory(dbDir);
		}
	}

	@Override
	public void close() {
		/* nothing to do */
	}
}
