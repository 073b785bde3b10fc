/*
 * Builds a diagnostics zip from an installation's logs, configuration, OS files, command output,
 * metrics and per-database configuration. createZip resets the per-run sets and opens the zip
 * stream, which a dry run skips. It then sends every source through addFile in a fixed order:
 * guarded includes, system and home files, crash reports, data-directory LOG files, df output,
 * metrics, database configs. addFile is the single gate: it applies excludes, skips duplicates,
 * missing files and directories, records each accepted path, and writes an entry only outside a
 * dry run. The Jackson-annotated accessors carry the request options, while the added and failed
 * sets and mGotHome report the outcome of the last run.
 */
package com.selrobex.drasator.util.report;

import com.selrobex.common.io.Files2;
import com.selrobex.drasator.Environment;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.io.MoreFiles;

/**
 * <p>
 * Generate a diagnostics report (.zip file) that contains various logs and configuration files from a Drasator
 * installation.
 * </p>
 */
public class DiagnosticsReport {
    private static final Logger LOGGER = LoggerFactory.getLogger(DiagnosticsReport.class);
    /**
     * Paths requested by the caller; each must pass applyIncludeGuardrails before it reaches
     * addFile, otherwise it is put in mFailedSourceFiles.
     */
    private List<String> mIncludes = null;
    /**
     * Compared with equals against sourceFile.toString() in addFile, so an exclude must spell the
     * path exactly as addFile receives it, e.g. /var/log/syslog; wildcards are not interpreted.
     */
    private List<String> mExcludes = null;
    private boolean mGetDrasatorHome = false;
    private boolean mNoSystem = false;
    /**
     * When true no zip stream is opened, but addFile still records accepted paths, so
     * mAddedSourceFiles lists what a real run would include while the returned temp file stays
     * empty.
     */
    private boolean mDryRun = false;
    /**
     * Keyed by sourceFile.toString(); it serves both as the dedupe set inside addFile and as the
     * result returned by getAddedSourceFiles, and createZip replaces it at the start of each run.
     */
    private Set<String> mAddedSourceFiles = new HashSet<>();
    /**
     * Holds includes rejected by the guardrail and files whose copy into the zip threw an
     * IOException.
     */
    private Set<String> mFailedSourceFiles = new HashSet<>();
    /**
     * True only when the home directory was locked and walked to the end during the last
     * createZip.
     */
    private boolean mGotHome;
    /**
     * Both are null until createZip opens them in a non-dry run; addFile returns before touching
     * them when mDryRun is set.
     */
    private ZipOutputStream mZipOut;
    private OutputStream mFos;
    /**
     * Destination prefix used by the no-argument createZip; with the default empty string each
     * entry name starts with a slash.
     */
    private String mPrefix = "";
    /**
     * Optional; while null, addMetrics adds nothing.
     */
    private Map<String, Object> mMetrics;
    /**
     * Optional, keyed by database name; while null, addDbConfigs adds nothing.
     */
    private Map<String, Metadata> mDbConfigs;

    /**
     * Empty constructor for POJO
     */
    public DiagnosticsReport() {
    }

    public DiagnosticsReport(List<String> theIncludes, List<String> theExcludes, boolean theGetDrasatorHome, boolean theNoSystem, boolean theDryRun) {
        mIncludes = theIncludes;
        mExcludes = theExcludes;
        mGetDrasatorHome = theGetDrasatorHome;
        mNoSystem = theNoSystem;
        mDryRun = theDryRun;
    }

    /**
     * Create a zip file and drop it into a ByteArrayOutputStream
     */
    public ByteArrayOutputStream createZipAsOutputStream(String theDestPrefix) throws Exception {
        // The zip is built on disk first and its bytes are then copied into memory; the temp file
        // is only removed at JVM exit through deleteOnExit.
        File outputFile = createZip(theDestPrefix);
        ByteArrayOutputStream aContents = new ByteArrayOutputStream();
        try (InputStream aFileInputStream = new FileInputStream(outputFile)) {
            IOUtils.copy(aFileInputStream, aContents);
            return aContents;
        }
    }

    public File createZip() throws Exception {
        return createZip(mPrefix);
    }

    /**
     * Create a diagnostics report (.zip file)
     */
    public File createZip(String theDestPrefix) throws Exception {
        // Fresh sets each run, so a reused instance neither skips files added by an earlier run
        // nor reports stale failures.
        mAddedSourceFiles = new HashSet<>();
        mFailedSourceFiles = new HashSet<>();
        mGotHome = false;
        // The temp name begins with the prefix and an underscore, e.g. prefix diag gives
        // diag_<random>.zip in the default temp directory.
        File tmpZip = new File(Files.createTempFile(theDestPrefix + "_", ".zip").toAbsolutePath().toString());
        tmpZip.deleteOnExit();

        if (!mDryRun) {
            mFos = Files.newOutputStream(tmpZip.toPath());
            mZipOut = new ZipOutputStream(mFos);
        }

        // Includes run before every built-in source, so when a later source passes the same source
        // path string, addFile skips it and the include's name is kept.
        if (mIncludes != null) {
            for (String aEx : mIncludes) {
                // only files inside the Drasator home are included
                if (applyIncludeGuardrails(aEx)) {
                    addFile(new File(aEx).toPath(), aEx, theDestPrefix);
                } else {
                    mFailedSourceFiles.add(aEx);
                }
            }
        }

        // addFile keeps the first destName seen for a given source path, so this order decides the
        // names under which shared paths appear.
        getFileNames(theDestPrefix);
        getCrashReports(theDestPrefix);
        getStarrocksLogs(theDestPrefix);
        // df -hP prints human-readable sizes in POSIX format; its standard output, or its error
        // output on failure, becomes the df_output entry.
        runCommand(new String[]{"df", "-hP"}, "df_output", theDestPrefix);

        addMetrics(theDestPrefix);
        addDbConfigs(theDestPrefix);

        // Closing the ZipOutputStream writes the zip's central directory; before this the file is
        // not a readable zip.
        if (!mDryRun) {
            mZipOut.close();
            mFos.close();
        }
        LOGGER.debug("Created diagnostic report file {}", tmpZip.getAbsolutePath());

        return tmpZip;
    }

    /**
     * This is an extra layer of protection for client to detect if an include file is out of bounds
     *
     * This does not guarantee the file exists, but it performs normalization on the file being
     * requested to ensure it's not of the form /foo/../bar.
     *
     * @param file the file we are about to try to include in the report
     * @return true if its ok for this file to be included in the report
     */
    public static boolean applyIncludeGuardrails(String file) {
        Path stepOne = Paths.get(file);
        Path stepTwo = null;
        Path cleanHome = null;
        boolean retFlag = false;

        // toRealPath resolves .. and symlinks and fails for a missing file, so a missing path or
        // home is logged at debug and yields false. Path.startsWith compares whole name
        // components: with home /opt/d, /opt/d/conf/x passes, while /opt/d2/x and /opt/d/../etc/x
        // (real path /opt/etc/x) fail.
        try {
            stepTwo = stepOne.toRealPath();
            cleanHome = Paths.get(Environment.getHome()).toRealPath();
        } catch (Exception x) {
            LOGGER.debug("applyIncludeGuardrails failure {}", x.toString());
        }
        if ((null != stepTwo) && (null != cleanHome)) {
            retFlag = stepTwo.startsWith(cleanHome);
        }
        return retFlag;
    }


    /**
     * Loop over the drasator.log file and see if there are any crash reports.
     *
     * @throws IOException
     */
    private void getCrashReports(String theDestPrefix) throws IOException {
        // crash reports (hs_err_pid*.log) are located by parsing the drasator.log file
        File aDrasatorLog = new File(Environment.getHome(), "drasator.log");

        // Without drasator.log, no crash reports are looked for.
        if (!aDrasatorLog.exists()) {
            return;
        }

        // Every line mentioning hs_err_pid is treated as a candidate path after removing all #
        // characters and surrounding blanks, e.g. "# /tmp/hs_err_pid42.log" becomes
        // /tmp/hs_err_pid42.log.
        FileReader aFileReader = new FileReader(aDrasatorLog);
        BufferedReader aBufferedReader = new BufferedReader(aFileReader);
        String aLine;

        while ((aLine = aBufferedReader.readLine()) != null) {
            if (aLine.contains("hs_err_pid")) {
                String aPathStr = aLine.replace("#", "").trim();
                Path aPath;
                // A string that cannot be turned into a path is skipped instead of ending the
                // scan.
                try {
                    aPath = new File(aPathStr).toPath();
                } catch (InvalidPathException aEx) {
                    continue;
                }
                // The unresolved path goes to addFile, so excludes and dedupe see the string taken
                // from the log, not the link target.
                if (isCrashReportFile(aPath)) {
                    addFile(aPath, aPathStr, theDestPrefix);
                }
            }
        }
    }

    /**
     * Checks that the given path, after resolving links, names a crash report file (hs_err_pid*.log).
     */
    private static boolean isCrashReportFile(Path thePath) {
        Path aRealPath;
        try {
            // Resolving first means a symlink is judged by its target's name and type, and a
            // missing or inaccessible file is rejected.
            aRealPath = thePath.toRealPath();
        } catch (IOException | SecurityException aEx) {
            return false;
        }
        if (!Files.isRegularFile(aRealPath)) {
            return false;
        }
        Path aName = aRealPath.getFileName();
        return aName != null && aName.toString().startsWith("hs_err_pid") && aName.toString().endsWith(".log");
    }

    /**
     * Get LOG files for Starrocks
     * @param theDestPrefix
     */
    private void getStarrocksLogs(String theDestPrefix) throws IOException {
        // listFiles returns null when data is missing or cannot be listed, hence the null check;
        // LOG* matches names beginning with LOG, such as LOG or LOG.old.1, in that directory only.
        File dir = new File(Environment.getHome(), "data");
        FileFilter fileFilter = new WildcardFileFilter("LOG*");
        File[] files = dir.listFiles(fileFilter);
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
               addFile(files[i].toPath(), files[i].getAbsolutePath(), theDestPrefix);
            }
        }
    }

    /**
     * Get any log files that we need to include in the zip
     *
     * @param theDestPrefix destination folder
     * @throws IOException
     */
    private void getFileNames(String theDestPrefix) throws IOException {
        // Entries absent on this host are dropped by addFile's existence check, so the list can
        // name files that only some systems have.
        String[] aSystemFiles = {"/proc/sys/fs/file-max", "/var/log/syslog", "/var/log/kern.log", "/proc/version", "/proc/mounts",
                "/proc/cpuinfo", "/proc/meminfo"};

        if (!mNoSystem) {
            for (String aSys : aSystemFiles) {
                addFile(new File(aSys).toPath(), aSys, theDestPrefix);
            }
        }

        if (mGetDrasatorHome) {
            Path aLockFile = Paths.get(Environment.getHome(), "system.lock");
            // only pull down the drasatorHome directory if we can get a lock
            try (FileChannel aFc = FileChannel.open(aLockFile, StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE);
                 FileLock aFileLock = aFc.tryLock();) {
                if (aFileLock != null) {
                    // Files.walk also yields directories, including the home itself; addFile drops
                    // them, so only regular files become entries.
                    try (Stream<Path> dirStream = Files.walk(Paths.get(Environment.getHome()))) {
                        dirStream.forEach(path -> {
                            addFile(path.toAbsolutePath(), path.toString(), theDestPrefix);
                        });
                    }
                    mGotHome = true;
                }
            } catch (Exception ex) {
                mGotHome = false;
            }
        } else {
            // Without the full home copy, only the top-level *.log files, drasator.properties and
            // drasator.node-id are collected.
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(Paths.get(Environment.getHome()), "*.log")) {
                dirStream.forEach(path -> {
                    addFile(path.toAbsolutePath(), path.toString(), theDestPrefix);
                });
            }

            File aF = new File(Environment.getHome(), "drasator.properties");
            addFile(aF.toPath(), aF.getAbsolutePath(), theDestPrefix);

            aF = new File(Environment.getHome(), "drasator.node-id");
            addFile(aF.toPath(), aF.getAbsolutePath(), theDestPrefix);
        }
    }

    /**
     * <p>
     * Add the specified file to the destination
     * dir.
     * </p>
     *
     * @param sourceFile
     * @param destName
     */
    private void addFile(Path sourceFile, String destName, String theDestPrefix) {
        // Excluded and already-added paths return before being recorded, and missing paths or
        // directories are never recorded.
        if ((mExcludes != null)) {
            if (mExcludes.contains(sourceFile.toString())) {
                return;
            }
        }
        if (mAddedSourceFiles.contains(sourceFile.toString())) {
            return;
        }
        if (!sourceFile.toFile().exists() || sourceFile.toFile().isDirectory()) {
            return;
        }

        // Recorded before the dry-run return, which is what lets a dry run report the would-be
        // contents.
        mAddedSourceFiles.add(sourceFile.toString());

        if (mDryRun) {
            return;
        }

        try {
            File tmpFile = new File(sourceFile.toString());
            // A file that cannot be read is only logged; it stays in mAddedSourceFiles and is not
            // put in mFailedSourceFiles.
            if (tmpFile.canRead()) {
                // The entry name is prefix, slash, destName; destName is often an absolute path,
                // so prefix diag and /proc/version give diag//proc/version.
                ZipEntry aZipEntry = new ZipEntry(theDestPrefix + "/" + destName);

                mZipOut.putNextEntry(aZipEntry);
                MoreFiles.asByteSource(sourceFile).copyTo(mZipOut);
                mZipOut.closeEntry();
            } else {
                LOGGER.warn("Unable to read file {} it will not be added to the diagnostics report", sourceFile.toAbsolutePath());
            }
        } catch (IOException aIoEx) {
            // An IOException from any of the zip steps records the path as failed, and the report
            // carries on with the next source.
            mFailedSourceFiles.add(sourceFile.toString());
        }
    }

    private void runCommand(String[] command, String fname, String theDestPrefix) throws IOException, InterruptedException {
        // Output goes to a temp file so command output flows through addFile like any other
        // source; temp names are unique, so dedupe never skips it.
        File aTempFile = File.createTempFile(fname, "");
        aTempFile.deleteOnExit();
        Process aProcess = Runtime.getRuntime().exec(command);
        BufferedReader aBufferedReader = new BufferedReader(new InputStreamReader(aProcess.getInputStream()));
        FileWriter aWriter = new FileWriter(aTempFile);
        String aLine;
        // Standard output is drained to its end before waitFor, so the child cannot block on a
        // full pipe while this thread waits for it to exit.
        while ((aLine = aBufferedReader.readLine()) != null) {
            aWriter.write(aLine);
            aWriter.write("\n");
        }
        aWriter.close();
        int aRc = aProcess.waitFor();
        // on failure the error output is added instead of the standard output
        if (aRc != 0) {
            // Error output is read after exit; with fname df_output the entry is
            // <prefix>/df_output.failed on a non-zero exit code and <prefix>/df_output otherwise,
            // and the stdout file is not added in the failure case.
            File aFailedFile = File.createTempFile(fname, "failed");
            aFailedFile.deleteOnExit();
            FileWriter aFailedFileWriter = new FileWriter(aFailedFile);
            aBufferedReader = new BufferedReader(new InputStreamReader(aProcess.getErrorStream()));
             while ((aLine = aBufferedReader.readLine()) != null) {
                aFailedFileWriter.write(aLine);
            }
            aFailedFileWriter.close();
            addFile(aFailedFile.toPath(), fname + ".failed", theDestPrefix);
        } else {
            addFile(aTempFile.toPath(), fname, theDestPrefix);
        }
    }

    /**
     * Copies each entry of a zip held in memory into another zip stream, reusing the ZipEntry read
     * back and streaming its bytes in 1024-byte chunks; each putNextEntry closes the previous
     * entry, and the target stream is left open for the caller.
     */
    public void writeByteStreamToZip(ByteArrayOutputStream theByteStream, ZipOutputStream theZipOutputStream) throws IOException {
        ByteArrayInputStream aContentsInputStream = new ByteArrayInputStream(theByteStream.toByteArray());
        ZipInputStream aZipInputStream = new ZipInputStream(aContentsInputStream);
        try {
            ZipEntry entry;
            while ((entry = aZipInputStream.getNextEntry()) != null) {
                theZipOutputStream.putNextEntry(entry);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = aZipInputStream.read(buffer)) > 0) {
                    theZipOutputStream.write(buffer, 0, length);
                }
            }
        } finally {
            aZipInputStream.close();
            aContentsInputStream.close();
        }
    }

    private void addMetrics(String theDestPrefix) throws IOException, InterruptedException {
        if (mMetrics == null) {
            return;
        }
        // Metrics are printed with the match-anything regex .* into a temp file that is added as
        // <prefix>/serverMetrics.txt; the finally block deletes it once addFile has copied it or,
        // in a dry run, only recorded it.
        File aTempFile = File.createTempFile("serverMetrics", "txt");
        try {
            try(PrintStream aWriter = new PrintStream(new FileOutputStream(aTempFile))) {
                MetricsPrinter.printMetrics(aWriter, mMetrics, ImmutableList.of(".*"));
            }
            addFile(aTempFile.toPath(), "serverMetrics.txt", theDestPrefix);
        } finally {
            aTempFile.delete();
        }
    }

    private void addDbConfigs(String theDestPrefix) throws IOException {
        if (mDbConfigs == null) {
            return;
        }
        // Each key k is written to k.txt in a fresh temp directory and added with prefix
        // <prefix>/db_configs, giving entry <prefix>/db_configs/k.txt; the directory is removed
        // afterwards even if writing a table throws.
        String aDestDir = theDestPrefix + "/db_configs";
        Path aTempDir = Files.createTempDirectory("");
        try {
            for (Map.Entry<String, Metadata> aEntry : mDbConfigs.entrySet()) {
                String aDb = aEntry.getKey();
                Metadata aConfig = aEntry.getValue();
                String aFilename = aDb + ".txt";
                Path aConfigFile = aTempDir.resolve(aFilename);
                // The buffered stream is closed before addFile runs, so the whole table is on disk
                // when it is copied.
                try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(aConfigFile))) {
                    MetadataIO.writeTable(aConfig, out);
                }
                addFile(aConfigFile, aFilename, aDestDir);
            }
        } finally {
            Files2.deleteRecursively(aTempDir);
        }
    }

    /**
     * Marking a path as added makes addFile skip it later, so the path is kept out of the zip.
     */
    @SuppressWarnings("unused")
    private void addExcludedFile(String fileName) {
        mAddedSourceFiles.add(fileName);
    }

    /**
     * Returns the live set of the last run; createZip replaces the set, so a reference taken
     * earlier does not reflect later runs.
     */
    @JsonIgnore
    public Set<String> getAddedSourceFiles() {
        return mAddedSourceFiles;
    }

    @JsonIgnore
    public Set<String> getFailedSourceFiles() {
        return mFailedSourceFiles;
    }

    @JsonIgnore
    public boolean isGotHome() {
        return mGotHome;
    }

    @JsonProperty("includes")
    public List<String> getIncludes() {
        return mIncludes;
    }

    public void setIncludes(List<String> theIncludes) {
        mIncludes = theIncludes;
    }

    @JsonProperty("excludes")
    public List<String> getExcludes() {
        return mExcludes;
    }

    public void setExcludes(List<String> theExcludes) {
        mExcludes = theExcludes;
    }

    /**
     * The JSON property "gotHome" carries the request flag mGetDrasatorHome. The outcome mGotHome
     * is not serialized.
     */
    @JsonProperty("gotHome")
    public boolean isGetDrasatorHome() {
        return mGetDrasatorHome;
    }

    public void setGetDrasatorHome(boolean theGetDrasatorHome) {
        mGetDrasatorHome = theGetDrasatorHome;
    }

    @JsonProperty("noSystem")
    public boolean isNoSystem() {
        return mNoSystem;
    }

    public void setNoSystem(boolean theNoSystem) {
        mNoSystem = theNoSystem;
    }

    @JsonProperty("dryRun")
    public boolean isDryRun() {
        return mDryRun;
    }

    public void setDryRun(boolean theDryRun) {
        mDryRun = theDryRun;
    }

    /**
     * Read by the no-argument createZip as its destination prefix.
     */
    public String getPrefix() {
        return mPrefix;
    }

    public void setPrefix(String thePrefix) {
        this.mPrefix = thePrefix;
    }

    public void setMetrics(Map<String, Object> theMetrics) {
        mMetrics = theMetrics;
    }

    public void setDbConfigs(Map<String, Metadata> theDbConfigs) {
        mDbConfigs = theDbConfigs;
    }
}
