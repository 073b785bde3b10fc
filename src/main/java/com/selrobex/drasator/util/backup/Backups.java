package com.selrobex.drasator.util.backup;

import com.selrobex.common.OS;
import com.selrobex.common.base.OptionFunction;
import com.selrobex.common.base.Options;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriters;
import com.selrobex.common.io.Files2;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.selrobex.drasator.util.MemberIdFile;
import com.selrobex.drasator.util.backup.Backup.BackupSink;
import com.selrobex.drasator.util.backup.azure.AzureStorageBackup;
import com.selrobex.drasator.util.backup.azure.AzureStorageBackupInfo;
import com.selrobex.drasator.util.backup.azure.AzureStorageBackupRepository;
import com.selrobex.drasator.util.backup.gcp.GoogleCloudBackup;
import com.selrobex.drasator.util.backup.gcp.GoogleCloudBackupInfo;
import com.selrobex.drasator.util.backup.gcp.GoogleCloudBackupRepository;
import com.selrobex.drasator.util.backup.s3.S3Backup;
import com.selrobex.drasator.util.backup.s3.S3BackupInfo;
import com.selrobex.drasator.util.backup.s3.S3BackupRepository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.io.ByteSink;
import shadow.com.google.common.google.common.io.ByteSource;
import shadow.com.google.common.google.common.io.MoreFiles;

import static com.selrobex.drasator.util.backup.BackupOptions.BACKUP_AWS_ACCESS_KEY_ID;
import static com.selrobex.drasator.util.backup.BackupOptions.BACKUP_AWS_BUCKET;
import static com.selrobex.drasator.util.backup.BackupOptions.BACKUP_AWS_HOST;
import static com.selrobex.drasator.util.backup.BackupOptions.BACKUP_AWS_PATH;
import static com.selrobex.drasator.util.backup.BackupOptions.BACKUP_AWS_PORT;
import static com.selrobex.drasator.util.backup.BackupOptions.BACKUP_AWS_REGION;
import static com.selrobex.drasator.util.backup.BackupOptions.BACKUP_AWS_SECRET_ACCESS_KEY;
import static com.selrobex.drasator.util.backup.BackupOptions.BACKUP_FILE_DIR_BACKUP;
import static com.selrobex.drasator.util.backup.BackupOptions.BACKUP_FILE_DIR_HOME;
import static com.selrobex.drasator.util.backup.BackupOptions.BACKUP_NODE_ID;
import static com.selrobex.drasator.util.backup.BackupOptions.BACKUP_SCHEME;

/**
 * <p>Utilities for creating and restoring backups.</p>
 */
public final class Backups {

    /**
     * FileBackup.get uses the same text but builds its own message with the key appended.
     */
    public static final String UNKNOWN_KEY_ERROR = "Unknown key, data does not exist";

    /**
     * Static utilities only; throwing also stops instantiation through reflection.
     */
    private Backups() {
        throw new AssertionError();
    }

    /**
     * Create a BackupRepository from the provided URL.
     * The file, S3, Google Cloud and Azure Storage schemes are supported.
     * @param theUrl the URL of the repository
     * @param theOptionFunction function to look up the Azure Storage scheme and host options
     * @return the repository at the URL
     */
    public static BackupRepository repositoryFromUrl(String theUrl, OptionFunction theOptionFunction) {
        // Order matters: a missing or "file" scheme is tested first, so a plain path such as
        // "/data/backups" becomes a file repository. Azure is tested last because it matches on
        // configured scheme and host options, not a fixed scheme.
        try {
            URI aURI = new URI(theUrl);
            if (aURI.getScheme() == null || "file".equalsIgnoreCase(aURI.getScheme())) {
                return new FileBackupRepository(new File(aURI.getPath()));
            } else if(S3Backup.SCHEME.equalsIgnoreCase(aURI.getScheme())){
                S3BackupInfo aS3Info = new S3BackupInfo(aURI);
                return new S3BackupRepository(aS3Info);
            } else if (GoogleCloudBackup.SCHEME.equalsIgnoreCase(aURI.getScheme())) {
                GoogleCloudBackupInfo aInfo = new GoogleCloudBackupInfo(aURI);
                return new GoogleCloudBackupRepository(aInfo);
            } else if (AzureStorageBackup.isSupportedScheme(aURI, theOptionFunction.get(AzureStorageBackup.AZURE_STORAGE_BACKUP_SCHEME),
                    theOptionFunction.get(AzureStorageBackup.AZURE_STORAGE_BACKUP_HOST))){
                AzureStorageBackupInfo aInfo = new AzureStorageBackupInfo(aURI);
                return new AzureStorageBackupRepository(aInfo);
            }
            else{
                throw new DrasatorException(String.format("%s is not a supported backup repository scheme", aURI.getScheme()));
            }
        }
        catch(URISyntaxException aUriEx){
            // The parse exception is not attached as the cause.
            throw new DrasatorException("The URL to the backup is not properly formed");
        }
    }

    /**
     * Write backup data to the given directory.
     *
     * @param theDir the directory to write the data
     * @return a sink which all data must be written to
     * @throws IOException if there is an issue working with the target directory
     */
    public static BackupSink toDirectory(final File theDir) throws IOException {
        // Missing directory gives FileNotFoundException; a non-directory or non-empty one gives
        // IllegalArgumentException. Emptiness matters because FileBackup.keys lists every file in
        // the directory, so leftovers would show up as keys.
        Preconditions.checkNotNull(theDir, "backup directory cannot be null");
        if (!theDir.exists()) {
            throw new FileNotFoundException("Backup directory does not exist");
        }
        Preconditions.checkArgument(theDir.isDirectory(), "File backup must be a directory");
        Preconditions.checkArgument(Files2.isDirectoryEmpty(theDir.toPath()), "Backup directory must be empty.");

        return new FileBackupSink(theDir);
    }


    /**
     * Read backup data from the given directory
     *
     * @param theDir the directory to read the data from
     * @return a backup of the data in the directory
     */
    public static Backup fromDirectory(File theDir) throws FileNotFoundException {
        // Unlike toDirectory, the directory may already hold data.
        Preconditions.checkNotNull(theDir, "backup directory cannot be null");
        if (!theDir.exists()) {
            throw new FileNotFoundException("Backup directory does not exist");
        }
        Preconditions.checkArgument(theDir.isDirectory(), "File backup must be a directory");

        return new FileBackup(theDir);
    }

    /**
     * Create/return a backup from the back up location
     *
     * @param theBackupLocation
     *            a URL encoded String of the supported backup location
     * @param theOptionFunction
     *            function to look up various backup/restore options
     * @return the backup at the location
     * @throws FileNotFoundException if the backup directory does not exist
     */
    public static Backup backupFromLocation(String theBackupLocation, OptionFunction theOptionFunction) throws DrasatorException, FileNotFoundException {
        // Unlike repositoryFromUrl, each cloud location must name a non-empty bucket or container.
        // A missing or "file" scheme falls through to a directory read, which may throw
        // FileNotFoundException.
        try {
            URI aUrl = new URI(theBackupLocation);
            String aScheme = aUrl.getScheme();
            String aPath = aUrl.getPath();

            if (S3Backup.SCHEME.equalsIgnoreCase(aScheme)) {
                S3BackupInfo aS3Info = new S3BackupInfo(aUrl);
                String aBucket = aS3Info.getBucket();
                if (aBucket != null && !aBucket.equals("")) {
                    return new S3Backup(aS3Info);
                } else {
                    throw new DrasatorException("A bucket for backup must be set");
                }
            } else if (GoogleCloudBackup.SCHEME.equalsIgnoreCase(aScheme)) {
                GoogleCloudBackupInfo aInfo = new GoogleCloudBackupInfo(aUrl);
                String aBucket = aInfo.getBucket();
                if (aBucket != null && !aBucket.equals("")) {
                    return new GoogleCloudBackup(aInfo);
                } else {
                    throw new DrasatorException("A bucket for backup must be set");
                }
            } else if (AzureStorageBackup.isSupportedScheme(aUrl, theOptionFunction.get(AzureStorageBackup.AZURE_STORAGE_BACKUP_SCHEME),
                    theOptionFunction.get(AzureStorageBackup.AZURE_STORAGE_BACKUP_HOST))){
                AzureStorageBackupInfo aInfo = new AzureStorageBackupInfo(aUrl);
                String aContainer = aInfo.getContainer();
                if (aContainer != null && !aContainer.equals("")) {
                    return new AzureStorageBackup(aInfo);
                } else {
                    throw new DrasatorException("A container for backup must be set");
                }
            }
            else if ((aScheme != null) && (!"file".equalsIgnoreCase(aScheme))) {
                throw new DrasatorException(String.format("That scheme %s is not supported for backups", aScheme));
            }
            else{
                // URI.getPath returns the decoded path, so "file:/x" and "/x" resolve to the same
                // directory.
                return fromDirectory(new File(aPath));
            }
        }
        catch(URISyntaxException aEx){
            throw new DrasatorException("The restore URL is not valid", aEx);
        }
    }

    /**
     * Return true if the backup location has no scheme, i.e. it is a file-based backup; false otherwise
     *
     * @param theBackupLocation the backup location string
     * @return true if the backup location has no scheme; false otherwise
     * @throws DrasatorException if theBackupLocation cannot be turned into a (well-formed) URI
     */
    public static boolean isFileBackup(final String theBackupLocation) throws DrasatorException {
        // Only a missing scheme counts; "file:/x" returns false here, unlike isReplicatedScheme.
        // Any parse failure is wrapped, including the NullPointerException from a null location.
        try {
            URI aUrl = new URI(theBackupLocation);
            String aScheme = aUrl.getScheme();

            return aScheme == null;
        }
        catch (Exception ex) {
            throw new DrasatorException(ex);
        }
    }

    /**
     * Return true if the scheme of the given backup location is equal (ignoring case) to the given replicated scheme;
     * false otherwise.  NOTE: if the backup location has no scheme, this method returns true only if the replicated
     * scheme is "file".
     *
     * @param theBackupLocation the backup location (a valid URI)
     * @param theReplicatedScheme the replicated scheme to compare against the backup location's scheme
     * @return true if the scheme of the given backup location is equal (ignoring case) to the given replicated scheme;
     * false otherwise
     * @throws DrasatorException if the backup location is not a valid URI
     */
    public static boolean isReplicatedScheme(final String theBackupLocation, final String theReplicatedScheme) throws DrasatorException {
        // A location without a scheme falls through to the "file" comparison below.
        try {
            URI aUri = new URI(theBackupLocation);
            if (aUri.getScheme() != null) {
                return aUri.getScheme().equalsIgnoreCase(theReplicatedScheme);
            }
        }
        catch (URISyntaxException aBadUrl) {
            throw new DrasatorException(String.format("The URL %s is not valid", theBackupLocation), aBadUrl);
        }

        // a location without a scheme is a file backup
        return "file".equalsIgnoreCase(theReplicatedScheme);
    }

    /**
     * Send backup data through the supplied piped stream.
     *
     * @param theInputStream the stream the data is piped to
     * @return a sink which all data must be written to
     * @throws IOException if the sink cannot be created
     */
    public static BackupSink toPipedStream(PipedInputStream theInputStream) throws IOException {
        return StreamingBackups.send(theInputStream);
    }

    /**
     * Read backup data from the supplied InputStream.
     * @param theInput the stream to read the backup from
     * @return the backup read from the stream
     * @throws IOException if the stream cannot be read
     */
    public static Backup fromStream2(InputStream theInput) throws IOException {
        return StreamingBackups.receive(theInput);
    }

    /**
     * The try block closes the stream even when writing fails.
     */
    public static void backup(Metadata theMetadata, ByteSink theSink) throws IOException {
        try (OutputStream aMetaOut = theSink.openStream()) {
            MetadataIO.writeBytes(theMetadata, ByteWriters.asByteWriter(aMetaOut));
            aMetaOut.flush();
        }
    }


    /**
     * Keys without the prefix are dropped and the rest lose it. For example, prefix "db1/" over
     * keys "db1/a" and "db2/b" gives ["a"]. dispose leaves the wrapped backup untouched, so its
     * owner must dispose it.
     */
    public static Backup prefixed(final Backup theBackup, final String thePrefix) {

        return new Backup() {
            @Override
            public ByteSource get(String theKey) {
                return theBackup.get(thePrefix + theKey);
            }

            @Override
            public List<String> keys() {
                return theBackup.keys().stream()
                        .filter(key -> key.startsWith(thePrefix))
                        .map(key -> key.substring(thePrefix.length()))
                        .collect(Collectors.toList());
            }

            @Override
            public void dispose() throws IOException {
                // do nothing
            }
        };

    }

    /**
     * createBackup wraps the result in the same prefix, so keys written through this sink read
     * back without it.
     */
    public static BackupSink prefixed(final BackupSink theBackupSink, final String thePrefix) {

        return new BackupSink() {
            @Override
            public ByteSink get(String theKey) throws IOException {
                return theBackupSink.get(thePrefix + theKey);
            }

            @Override
            public Backup createBackup() throws IOException {
                return prefixed(theBackupSink.createBackup(), thePrefix);
            }

            @Override
            public File getTarget() {
                return theBackupSink.getTarget();
            }

            @Override
            public String getTargetLocation() {
                return theBackupSink.getTargetLocation();
            }

        };

    }

    /**
     * Single use: a second createBackup throws IllegalStateException.
     */
    private static final class FileBackupSink implements BackupSink {
        private final File mDir;

        private boolean mCreated = false;

        private FileBackupSink(File theDir) {
            mDir = theDir;
        }

        @Override
        public Backup createBackup() {
            Preconditions.checkState(!mCreated, "Cannot create multiple backups from the same sink");

            mCreated = true;
            return new FileBackup(mDir);
        }

        @Override
        public File getTarget() {
            return mDir;
        }

        @Override
        public String getTargetLocation() {
            return mDir.getAbsolutePath();
        }

        @Override
        public ByteSink get(String theKey) {
            // The key is used as a file name relative to the sink directory.
            return MoreFiles.asByteSink(new File(mDir, theKey).toPath());
        }

        @Override
        public String toString() {
            return mDir.toString();
        }
    }

    public static final class FileBackup implements Backup {
        private final Path mBackupDir;

        private boolean mIsDisposed = false;

        public FileBackup(File theBackupDir) {
            mBackupDir = theBackupDir.toPath();
        }

        @Override
        public String toString() {
            return String.format("Backup(%s)", mBackupDir);
        }

        @Override
        public List<String> keys() {
            try {
                return MoreFiles.listFiles(mBackupDir)
                        .stream().map(Path::getFileName)
                        .map(Path::toString)
                        .collect(Collectors.toList());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void dispose() throws IOException {
            // Safe to call twice: the flag is set before deleting, so a failed delete is not
            // retried by a later call.
            if (!mIsDisposed) {
                mIsDisposed = true;

                Files2.deleteRecursively(mBackupDir);
            }
        }

        @Override
        public ByteSource get(String theKey) {
            // Existence is checked now, so an unknown key fails here with IllegalArgumentException
            // rather than on the first read.
            Path aFile = mBackupDir.resolve(theKey);
            if (Files.notExists(aFile)) {
                throw new IllegalArgumentException("Unknown key, data does not exist: " + theKey);
            }
            return MoreFiles.asByteSource(aFile);
        }
    }

    /**
     * The source size is passed so the reader knows how many bytes the metadata holds.
     */
    public static Metadata restore(final ByteSource theMetaSource) throws IOException {
        try (InputStream aMetaStream = theMetaSource.openBufferedStream()) {
            return MetadataIO.readBytes(ByteReaders.of(aMetaStream, theMetaSource.size()));
        }
    }

    /**
     * BACKUP_URL takes precedence; theProperty is used only when that option is null or empty.
     * Returns the normalized scheme, "S3" or "file".
     */
    public static String setBackupLocationOptions(Options theOptions, String theProperty) throws DrasatorException {
        String aLocation = theOptions.get(BackupOptions.BACKUP_URL);
        if ((aLocation == null || aLocation.isEmpty()) && theProperty != null) {
            aLocation = theProperty;
        }

        try {
            // Fully qualified windows paths (drive or '\\' network prefix) are turned into file URIs
            boolean isWindowsFullyQualifiedPath = false;
            // Windows paths are turned into file URIs because their backslashes would fail URI
            // parsing.
            if (OS.isWindows()) {
                // Matches an optional drive letter, a colon, then a backslash. For example,
                // "C:\backups" matches.
                String windowsFullyQualifiedLocalPathRegex = "^[a-zA-Z]?:\\\\.*";
                isWindowsFullyQualifiedPath = aLocation.matches(windowsFullyQualifiedLocalPathRegex);

                if (!isWindowsFullyQualifiedPath) {
                    // is this a windows network drive? look for '\\' start
                    isWindowsFullyQualifiedPath = aLocation.startsWith("\\\\") && aLocation.length() > 2;
                }
            }

            URI aUrl = null;

            if (isWindowsFullyQualifiedPath) {
                File fileLocation = new File(aLocation);
                aUrl = fileLocation.toURI();
            } else {
                aUrl = new URI(aLocation);
            }

            String aScheme = aUrl.getScheme();

            // Host is set only when non-blank and port only when positive, so the option defaults
            // stay otherwise. Region, bucket, path and keys are always overwritten.
            if (S3Backup.SCHEME.equalsIgnoreCase(aScheme)) {

                // Change scheme to uppercase
                aScheme = "S3";
                theOptions.set(BACKUP_SCHEME, aScheme);
                //
                // S3-specific options
                //
                S3BackupInfo s3Info = new S3BackupInfo(aUrl);
                if (s3Info.getHostname() != null && !s3Info.getHostname().trim().isEmpty()) {
                    theOptions.set(BACKUP_AWS_HOST, s3Info.getHostname());
                }
                if (0 < s3Info.getPort()) {
                    theOptions.set(BACKUP_AWS_PORT, s3Info.getPort());
                }
                theOptions.set(BACKUP_AWS_REGION, s3Info.getRegion());
                theOptions.set(BACKUP_AWS_BUCKET, s3Info.getBucket());
                theOptions.set(BACKUP_AWS_PATH, s3Info.getPath());
                theOptions.set(BACKUP_AWS_ACCESS_KEY_ID, s3Info.getAccessKey());
                theOptions.set(BACKUP_AWS_SECRET_ACCESS_KEY, s3Info.getAccessSecret());
                //
                // Setup the backup node id
                //
                File aHome = new File(theOptions.get(BACKUP_FILE_DIR_HOME));
                String nodeId = theOptions.get(BACKUP_NODE_ID);
                if (nodeId == null || nodeId.isEmpty()) {
                    // use the server memberId
                    theOptions.set(BACKUP_NODE_ID, MemberIdFile.getMemberId(aHome));
                }

            } else if ((aScheme == null)
                    || ("file".equalsIgnoreCase(aScheme))) {

                // Normalize scheme to lowercase "file"
                aScheme = "file";
                // Stores the decoded path of the location URI, for a plain path or a "file:" URI
                // alike.
                theOptions.set(BACKUP_SCHEME, aScheme);
                theOptions.set(BACKUP_FILE_DIR_BACKUP, aUrl.getPath());

            } else {
                throw new DrasatorException(String.format("The scheme %s is not supported for server backup/restore", aScheme));
            }

            return aScheme;

        } catch (DrasatorException ex) {
            throw ex;
        } catch (URISyntaxException aEx) {
            throw new DrasatorException("The backup location directory is not valid BO", aEx);
        }
    }
}
