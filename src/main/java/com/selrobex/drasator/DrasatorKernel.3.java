package com.selrobex.drasator;

import com.amazonaws.services.s3.model.ObjectMetadata;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.io.Files2;
import com.selrobex.common.memory.MemoryConfiguration;
import com.selrobex.common.memory.PredefinedMemoryRatio;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreamFactory;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.common.unsafe.UnsafeUtil;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.db.DatabaseException;
import com.selrobex.drasator.db.DatabaseFactory;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.io.IndexIO;
import com.selrobex.drasator.index.io.IndexVerifyResult;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.security.PermissionResource;
import com.selrobex.drasator.security.SecurityManagerException;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.SystemSecurityManager;
import com.selrobex.drasator.security.impl.DefaultSecurityResourceFactory;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.drasator.util.backup.BackupOptions;
import com.selrobex.drasator.util.backup.Backups;
import com.selrobex.drasator.util.backup.azure.AzureStorageBackup;
import com.selrobex.drasator.util.backup.azure.AzureStorageBackupInfo;
import com.selrobex.drasator.util.backup.azure.AzureStorageBackupSink;
import com.selrobex.drasator.util.backup.gcp.GoogleCloudBackup;
import com.selrobex.drasator.util.backup.gcp.GoogleCloudBackupInfo;
import com.selrobex.drasator.util.backup.gcp.GoogleCloudBackupSink;
import com.selrobex.drasator.util.backup.s3.S3Backup;
import com.selrobex.drasator.util.backup.s3.S3BackupInfo;
import com.selrobex.drasator.util.backup.s3.S3BackupSink;
import com.drasator.stark.Resource;
import com.drasator.stark.io.ParserContext;
import com.drasator.starrocks.NativeStorageKernel;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.io.IoBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.collect.MapMaker;
import shadow.com.google.inject.google.inject.Singleton;

@Singleton
public final class DrasatorKernel implements Kernel {

	private static final Logger LOGGER = LoggerFactory.getLogger(DrasatorKernel.class);

	private final SystemInfo mSystemInfo;

	/**
	 * This field is only for caching the database instances loaded by the kernel
	 */
	private final Map<String, Database> mDbCache = new MapMaker().concurrencyLevel(16).makeMap();

	private final DatabaseFactory mDatabaseFactory;

	private final int mDatabaseCountLimit;

	private final boolean mBackupsAllowed;

	private final int mOpenConnectionLimit;

	/**
	 * holds a reference to the underlying database storage engine
	 */
	private final NativeStorageKernel mStorageKernel;

	private final KernelEventNotifier mEventNotifier;

	private final SecuredProcessManager mProcessManager;

	private final DrasatorConfiguration mConfiguration;

	private final CancellationManager mCancellationManager;

	private final SystemSecurityManager mInsecureSecurityManager;

	private final File mHome;

	private final IndexIO mIndexIO;

	@Override
	public String createDatabase(final Metadata theDbOptions, final boolean theFilesCopied, final Function<Path, Resource> theContexts, final Path... theFiles) throws DrasatorException {

		Kernels.assertValidDatabaseName(theDbOptions.get(DatabaseOptions.NAME), theDbOptions);

		assertNotSafeMode();

		final PrintStream reportOut = IoBuilder.forLogger(DrasatorKernel.class).buildPrintStream();

		PrintStream reporter = new PrintStream(reportOut);

		final Options parserConfig = DatabaseOptions.getParserConfig(theDbOptions);
		// The blank node prefix from the database options is passed on to the parser.
		DatabaseOptions.copyOption(theDbOptions, IndexOptions.BNODE_PREFIX_ID, parserConfig, ParserContext.BNODE_ID_PREFIX);

		final List<RDFStream> dataStreams = RDFStreams.forFiles(theFiles).config(parserConfig).contexts(theContexts).reporter(reporter).ignoreFileErrors(theDbOptions.is(DatabaseOptions.IGNORE_BULK_LOAD_FILE_ERRORS)).build();

		final String bulkLoadStreamCls = theDbOptions.get(DatabaseOptions.BULK_LOAD_STREAM_FACTORY);

		if (bulkLoadStreamCls != null) {
			final String bulkLoadStreamArgs = theDbOptions.get(DatabaseOptions.BULK_LOAD_STREAM_ARGS);
			//create RDF stream factory using reflection
			try {
				//noinspection unchecked
				final Class<? extends RDFStreamFactory> aClass = (Class<? extends RDFStreamFactory>) Class.forName(bulkLoadStreamCls);
				Constructor<? extends RDFStreamFactory> aConstructor = aClass.getConstructor();
				final RDFStreamFactory aFactory = aConstructor.newInstance();

				dataStreams.addAll(aFactory.createStreams(readOptions(bulkLoadStreamArgs)));

			} catch (Exception e) {
				throw new DrasatorException("Cannot create RDF streams for " + bulkLoadStreamCls + " with arguments " + bulkLoadStreamArgs, e);
			}
		}

		// This runs only when the user has not set the dictionary memory. It writes the computed
		// value into the caller's options.
		if (UnsafeUtil.UNSAFE_AVAILABLE &&
		    mConfiguration.get(DrasatorConfiguration.MEMORY_MODE) == PredefinedMemoryRatio.BULK_LOAD &&
		    !theDbOptions.contains(IndexOptions.BULK_LOAD_DICTIONARY_MEM)) {

			// The dictionary gets a percentage of the native storage memory. For example, 8 GiB
			// with a ratio of 25 gives 2 GiB. The multiplication comes before the division so the
			// integer division does not drop the fraction early.
			final long aStarrocksMem = mConfiguration.getMemoryConfiguration().getMemory(MemoryConfiguration.NativeComponent.STARROCKS_SIZE);
			final int aRatio = (Integer) PredefinedMemoryRatio.BULK_LOAD.getStarrocksRatios().get(MemoryConfiguration.StarrocksComponent.UNTRACKED_MEMORY);
			final long aDictMem = aStarrocksMem * aRatio / 100;

			theDbOptions.set(IndexOptions.BULK_LOAD_DICTIONARY_MEM, aDictMem);
		}

		try {
			return createDatabase(theDbOptions, dataStreams);
		}
		finally {
			// All streams, including those from the reflective factory, are closed whether
			// creation succeeds or fails.
			AutoCloser.close(dataStreams);
		}
	}

	/**
	 * parse key value pairs from a string like val1:val2;val3:val4
	 */
	private static Map<String, String> readOptions(final String args) {

		final Map<String, String> options = new TreeMap<>();
		// Empty segments are skipped. For "k1:v1; k2 : v2:x" the result is {k1=v1, k2=v2:x},
		// because only the first colon splits the pair. A segment with no colon throws. With a
		// repeated key, the last value wins.
		final Iterable<String> argsArray = Splitter.on(";").trimResults().omitEmptyStrings().split(args);

		for (String arg : argsArray) {
			final List<String> pair = Splitter.on(":").trimResults().limit(2).splitToList(arg);
			if (pair.size() != 2) {
				throw new IllegalArgumentException("No value provided for the parameter " + pair);
			}

			options.put(pair.get(0), pair.get(1));
		}

		return options;
	}

	@Override
	public void renameDatabase(final String theOldName, final String theNewName) throws DrasatorException {

		Kernels.assertValidDatabaseName(theNewName);

		assertNotSafeMode();

		// Rename needs create rights on every database, delete rights on the old one, and admin
		// execute rights on the old one.
		ShiroUtils.require(ActionType.CREATE, CoreResourceType.DATABASE, "*");
		ShiroUtils.require(ActionType.DELETE, CoreResourceType.DATABASE, theOldName);
		ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theOldName);

		try {
			// Both names are locked exclusively, the old one outside and the new one inside. No
			// other operation can touch either name while the rename runs. The cancellation point
			// of the outer operation is the one passed down to the internal rename.
			mCancellationManager.executeExclusiveDatabaseOperation(theOldName,
			                                                       "restoring database",
			                                                       null,
			                                                       cp ->
			                                                              mCancellationManager.executeExclusiveDatabaseOperation(theNewName,
			                                                                                                                     "restoring database",
			                                                                                                                     () -> {
				                                                                                                                     renameDatabaseInternal(theOldName, theNewName, cp);
				                                                                                                                     return null;
			                                                                                                                     }));

			// The success event is sent only after both exclusive operations finish. Only then is
			// the old name removed from the cancellation manager.
			mEventNotifier.notifyListeners(Kernels.event(KernelEventType.RenameDatabase).db(theOldName).value(List.of(theOldName, theNewName)).create());

			// unregister the old database from the cancellation manager
			mCancellationManager.unregisterDatabase(theOldName);
		}
		catch (Exception e) {
			// Any failure, including a failed permission check inside the lock, is reported with
			// the Failure flag and then rethrown unchanged.
			mEventNotifier.notifyListeners(Kernels.event(KernelEventType.RenameDatabase).db(theOldName).flag(KernelEvent.Flags.Failure).create());
			throw e;
		}
	}

	private void renameDatabaseInternal(final String theOldName, final String theNewName, final CancellationPoint cp) throws SecurityManagerException {

		assertOffline(theOldName);

		assertDbNotExists(theNewName);

		// do not allow a rename of the database with an internal/reserved name
		final Set<String> starrocksDBs = mStorageKernel.getNativeDatabaseNames();

		if (starrocksDBs.contains(theNewName)) {
			throw new DrasatorException("Database name " + theNewName + " is already reserved for internal use");
		}

		// we also need to make sure that the database directory does not exist
		if (new File(mHome, theNewName).exists()) {
			throw new DrasatorException("Database directory " + theNewName + " already exists");
		}

		// The cached instance is taken out before the null check, so a database that is not loaded
		// fails here and the cache is left without an entry for the old name. Every step below
		// this one depends on having the live instance.
		Database db = mDbCache.remove(theOldName);

		Preconditions.checkNotNull(db, "Database needs to be loaded");

		final SystemInfoTransaction tx = mSystemInfo.beginTransaction();

		final IndexInfo metadata = mSystemInfo.getInfo(theOldName);

		final Metadata copy = metadata.getOptions().copy();

		// remove the old entry and add a new one under the same key with the new name
		tx.delete(theOldName);

		copy.set(DatabaseOptions.NAME, theNewName);

		tx.add(IndexInfo.create(metadata.getKey(), copy));

		// The option must be set on the open instance before it is closed. The storage rename then
		// happens on a closed database.
		db.setOption(DatabaseOptions.NAME, theNewName);

		// close the database after renaming it in the DB options and before renaming it in the storage
		AutoCloser.close(db);

		// rename the database in the storage as well
		mStorageKernel.renameDatabase(theOldName, theNewName);

		// The system-info change is committed only after the storage rename returns. A failure in
		// the storage rename leaves the old entry uncommitted.
		tx.commit();

		// now we need to change the required permissions as well
		renamePermissions(theOldName, theNewName);

		// The database is reopened from the renamed system entry and the renamed directory. It is
		// then initialized and registered, so the cache ends up holding it under the new name
		// only.
		db = mDatabaseFactory.read(new SystemInfoConnectableMetadata(mSystemInfo, theNewName),
		                           new File(mHome, theNewName),
		                           Liveness.wrap(cp));
		db.initialize(Liveness.wrap(cp));
		registerDatabase(db);
	}

	private void renamePermissions(final String theOldName, final String theNewName) throws SecurityManagerException {

		final DefaultSecurityResourceFactory factory = DefaultSecurityResourceFactory.Instance;

		// A resource matches when its name equals the old name or starts with the old name
		// followed by a backslash. With old name "a", resources "a" and "a\\g" are renamed, but
		// "ab" is not.
		final String oldNamePrefix = theOldName + "\\";

		final List<PermissionResource> list = mInsecureSecurityManager.permissions().stream()
		                                                              .filter((r) -> r.object().type().isDatabaseType())
		                                                              .filter((r) -> r.object().name().equals(theOldName) || r.object().name().startsWith(oldNamePrefix))
		                                                              .collect(Collectors.toList());

		// only the leading database name is replaced
		list.stream()
		    .map((f) -> factory.createPermission(f.subject(), f.action(),
		                                         factory.createResource(f.object().type(), theNewName + f.object().name().substring(theOldName.length()))))
		    .forEach(Streams.uncheckedConsumer((f) -> mInsecureSecurityManager.add(f)));

		list.forEach(Streams.uncheckedConsumer((f) -> mInsecureSecurityManager.delete(f)));
	}

	private boolean isSafeMode() {
		return mConfiguration.get(DrasatorConfiguration.DRASATOR_SAFE_MODE).booleanValue();
	}

	private void assertNotSafeMode() throws DrasatorException {
		if (isSafeMode()) {
			throw new DrasatorException("Functionality is disabled in the safe mode");
		}
	}

	private void assertDbCountLimit() throws DrasatorException {
		int size = 0;
		for (String name : mSystemInfo.list()) {
			if (mSystemInfo.getInfo(name).getOptions().get(DatabaseOptions.TYPE).equals("user"))
				size++;
		}

		// Only databases of type "user" are counted. The check fails once the count already equals
		// the limit, so with a limit of 3 a fourth user database is refused.
		if (size >= mDatabaseCountLimit) {
			throw new DrasatorLicenseException("Number of databases exceeds the limit allowed by the license: " + mDatabaseCountLimit);
		}
	}

	private void assertOpenConnectionLimit(final Database theDb) throws DrasatorLicenseException {
		final int aOpenConnectionsCount = theDb.getOpenConnectionCount();

		// The check fails when the open count already equals the limit.
		if (aOpenConnectionsCount >= mOpenConnectionLimit) {
			throw new DrasatorLicenseException("Number of open connections exceeds the limit allowed by the license: " + mOpenConnectionLimit);
		}
	}

	@Override
	public String verify(final String theName) throws DrasatorException {
		return verifyDB(theName).toString();
	}

	private IndexVerifyResult verifyDB(final String theName) throws DrasatorException {
		// The process monitor is registered before the readiness and permission checks.
		// Try-with-resources closes it on every path.
		try (final ProcessMonitor m = mProcessManager.createGlobal(ProcessType.IndexVerify, theName, ShiroUtils.getAuthenticatedUsername())) {
			assertReady();
			Kernels.assertAuthenticated();
			ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theName);
			final IndexVerifyResult aResult;
			// "system" is not looked up as a user database. It is verified directly on the system
			// index, which only an RDF-backed system info exposes.
			if (theName.equals("system")) { //verify system index
				if (!(mSystemInfo instanceof RdfSystemInfo)) {
					throw new DrasatorException("Cannot repair system index - " + mSystemInfo.getClass());
				}
				aResult = mIndexIO.verify(((RdfSystemInfo) mSystemInfo).getIndex(), m);
			}
			else {
				aResult = get(theName).verify(m);
			}
			mEventNotifier.notifyListeners(KernelEventType.Verify, theName, aResult.toString());

			return aResult;
		}
		catch (IndexException | DatabaseException e) {
			LOGGER.debug("Index verify failed", e);
			throw new DrasatorException("Database repair failed", e);
		}
		catch (DrasatorException e) {
			// failed attempts due to missing permissions are reported to the listeners as well
			if (Kernels.isSecurityException(e)) {
				KernelEvent.Flags[] theFlags = { KernelEvent.Flags.Failure };
				mEventNotifier.notifyListeners(KernelEventType.Verify, theName, null, theFlags);
			}

			throw e;
		}
	}

	@Override
	public String repair(final String theName) throws DrasatorException {
		final IndexVerifyResult aVerifyResult = verifyDB(theName);
		try {
			switch (aVerifyResult.getRepairability()) {
				case NOT_NEEDED:
				case NOT_POSSIBLE:
					return aVerifyResult.toString();
				// Partial repair changes nothing. It only returns instructions for a manual backup
				// and restore.
				case PARTIAL: {
					return aVerifyResult + "\n\n" +
					       "Partial repair can only be done manually using backup and restore commands\n" +
					       "as it might lead to data loss. The --repair and --partial options should\n" +
					       "be used for the backup command. It is highly recommended to restore the\n" +
					       "backup to a temporary database and check the contents before overriding\n" +
					       "the original database.";
				}
				case FULL: {
					final String aMsg = repairFully(theName, aVerifyResult);
					return "Repaired the database " + theName + " fully and restored " + aMsg;
				}
				default:
					throw new DrasatorException("Unrecognized verify result " + aVerifyResult);
			}
		}
		catch (IOException e) {
			LOGGER.debug("Repair error", e);
			throw new DrasatorException("Database repair failed", e);
		}
	}

	private String repairFully(String theDb, final IndexVerifyResult theVerifyResult) throws IOException {
		// A full repair needs the index order chosen by verify. Without it the repair stops before
		// any backup is made.
		final IndexOrder aIndexOrder = (IndexOrder) theVerifyResult.getRepairIndex().orElseThrow(() -> new DrasatorException("Repair index not available"));
		LOGGER.info("Repairing {}", theDb);
		final Path aBackupDir = Files2.createTempDir();
		try {
			final Backup.BackupSink aBackupSink = Backups.toDirectory(aBackupDir.toFile());
			final Options aBackupOptions = Options.create().set(BackupOptions.REPAIR, true).set(BackupOptions.INDEX_ORDER, aIndexOrder);
			// The database is backed up in repair mode from the chosen index into a temporary
			// directory, then restored from that directory.
			final String aBackupResult = backup(theDb, aBackupSink, aBackupOptions);
			internalRestore(new Backups.FileBackup(aBackupDir.toFile()), true, null, false);
			return aBackupResult;
		}
		finally {
			try {
				// The temporary directory is always removed. A failed removal is only logged, so
				// it does not hide the result or the original error.
				Files2.deleteRecursively(aBackupDir);
			}
			catch (IOException e) {
				LOGGER.warn("Cannot clean up temporary dir " + aBackupDir, e);
			}
		}
	}

	@VisibleForTesting
	public NativeStorageKernel getStorageKernel() {
		return mStorageKernel;
	}

	private String backupByS3(String theDb, URI theUrl, Options theOptions) throws DrasatorException {
		final S3BackupInfo s3Info = new S3BackupInfo(theUrl);
		final String aPath = s3Info.getPath();
		final String aBucket = s3Info.getBucket();
		if (aBucket == null || aBucket.isEmpty()) {
			throw new DrasatorException("A bucket for backup must be set");
		}
		// The object key is the path, a slash, and the form-encoded database name. For path
		// "/backups" and database "my db", this gives "/backups/my+db".
		final String aKeyPathPrefix = aPath +("/") + URLEncoder.encode(theDb, StandardCharsets.UTF_8);

		final S3BackupSink aBackupSink = new S3BackupSink(s3Info, aKeyPathPrefix, new ObjectMetadata());

		final Stopwatch aStopwatch = Stopwatch.createStarted();
		final String aMsg = backup(theDb, aBackupSink, theOptions);

		aStopwatch.stop();
		return String.format("Database %s backed up %s to bucket %s and key %s in %s",
		                     theDb,
		                     aMsg,
		                     aBucket,
		                     aKeyPathPrefix,
		                     DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));
	}

	private String backupByGCP(String theDb, URI theUri, Options theOptions) throws DrasatorException {
		final GoogleCloudBackupInfo aGCPInfo = new GoogleCloudBackupInfo(theUri);
		final String aPath = aGCPInfo.getPath();
		final String aBucket = aGCPInfo.getBucket();
		if (aBucket == null || aBucket.equals("")) {
			throw new DrasatorException("A bucket for backup must be set");
		}

		try {
			// Here the encoded name is appended to the path directly, with no separator added.
			final String aKeyPathPrefix = aPath + URLEncoder.encode(theDb, "UTF-8");
			final GoogleCloudBackupSink aBackupSink = new GoogleCloudBackupSink(aGCPInfo, aKeyPathPrefix);

			final Stopwatch aStopwatch = Stopwatch.createStarted();
			final String aMsg = backup(theDb, aBackupSink, theOptions);

			aStopwatch.stop();
			return String.format("Database %s backed up %s to GCP bucket %s and key %s in %s",
			                     theDb,
			                     aMsg,
			                     aBucket,
			                     aKeyPathPrefix,
			                     DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	private String backupByAzureStorage(final String theDb, final URI theUri, final Options theOptions) throws DrasatorException {
		final AzureStorageBackupInfo aASBackupInfo = new AzureStorageBackupInfo(theUri);
		final String aPath = aASBackupInfo.getPath();
		final String aBucket = aASBackupInfo.getContainer();
		if (aBucket == null || aBucket.equals("")) {
			throw new DrasatorException("A container for backup must be set");
		}

		try {
			final String aKeyPathPrefix = aPath + "/" + URLEncoder.encode(theDb, "UTF-8");
			final AzureStorageBackupSink aBackupSink = new AzureStorageBackupSink(aASBackupInfo, aKeyPathPrefix);

			final Stopwatch aStopwatch = Stopwatch.createStarted();
			final String aMsg = backup(theDb, aBackupSink, theOptions);

			aStopwatch.stop();
			return String.format("Database %s backed up %s to Azure Storage container %s and key %s in %s",
			                     theDb,
			                     aMsg,
			                     aBucket,
			                     aKeyPathPrefix,
			                     DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String backup(final String theDb, final Optional<String> theBackupUrl, final Options theOptions) throws DrasatorException {

		// The license check comes before authentication and permission checks.
		if (! mBackupsAllowed) {
			throw new DrasatorLicenseException("Backups are not allowed by the license");
		}

		Kernels.assertAuthenticated();
		ShiroUtils.require(ActionType.EXECUTE, CoreResourceType.DATABASE_ADMIN, theDb);

		try {
		    // When no URL is given, the configured backup location under the home directory is
		    // used.
		    final String theUrl = theBackupUrl.orElseGet(() -> mConfiguration.getBackupLocation(getHome()));

			final URI aUrl = new URI(theUrl);
			final String aScheme = aUrl.getScheme();
			final String aPath = aUrl.getPath();

			if (S3Backup.SCHEME.equalsIgnoreCase(aScheme)) {
				return backupByS3(theDb, aUrl, theOptions);
			}
			else if (GoogleCloudBackup.SCHEME.equalsIgnoreCase(aScheme)) {
				return backupByGCP(theDb, aUrl, theOptions);
			}
			else if (AzureStorageBackup.isSupportedScheme(aUrl,
			                                              mConfiguration.get(AzureStorageBackup.AZURE_STORAGE_BACKUP_SCHEME),
			                                              mConfiguration.get(AzureStorageBackup.AZURE_STORAGE_BACKUP_HOST))) {
				return backupByAzureStorage(theDb, aUrl, theOptions);
			}
			else if (aScheme == null || "file".equalsIgnoreCase(aScheme)) {
				// The file case: aPath is the path to a local file or directory for backup
				final Path aFileBackup = Paths.get(aPath);
				// The local target is created if needed before the backup is written.
				createIfNotExists(aFileBackup);
				return backupByFile(theDb, aFileBackup.toFile(), theOptions);
			}
			else {
				// other cases are not supported
				throw new DrasatorException(String.format("That scheme %s is not supported for backups", aScheme));
			}
		}
		catch (URISyntaxException aEx) {
			LOGGER.error("The backup location directory is not valid", aEx);
			throw new DrasatorException("The backup location directory is not valid", aEx);
		}
	}
}
