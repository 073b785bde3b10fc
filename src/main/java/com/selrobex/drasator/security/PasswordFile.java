package com.selrobex.drasator.security;

import com.selrobex.drasator.Environment;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Splitter;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.io.CharStreams;
import shadow.com.google.common.google.common.io.LineProcessor;

/**
 * A simple class for parsing and querying a Drasator password file.
 * <p>
 * Each entry of the password file is in the form:
 * {@code (Host Name|*):(Port|*):(Database Name|*):(User Name|*):Password}
 * <p>
 * An S3 entry is in the form:
 * {@code s3:(Host Name|*):(Port|*):(Bucket Name|*):Access Key:Secret Key}
 * <p>
 * Where {@code *} is interpreted as a 'wildcard' and represents any value
 */
public final class PasswordFile {

    /**
     * Parse failures and unreadable files are reported here instead of being thrown to callers.
     */
    static final Logger LOGGER = LoggerFactory.getLogger(PasswordFile.class);

    /**
     * The filename of the services.sdpass file found in DRASATOR_HOME
     */
    public static final String SERVICES_FILENAME = "services.sdpass";

    /**
     * The name of a system property which can be used to specify the location of a services.sdpass file.  It is used
     * when there is no services.sdpass file in DRASATOR_HOME
     */
    public static final String SERVICES_FILENAME_PROPERTY = "drasator.services.sdpass";

    /**
     * Entries in file order. Credential lookups return the first match, so earlier lines take
     * precedence over later ones.
     */
    private final List<PasswordFileEntry> mEntries;

    /**
     * One message per rejected line, tagged with its line number. A rejected line is dropped, but
     * the other lines are still loaded.
     */
    private final List<String> mParseErrors;

    /**
     * Looks for the per-user file first. If it is absent, looks at the file named by the
     * drasator.passwd.file property. Returns empty when neither file exists. Parse problems are
     * logged, not thrown.
     */
    public static Optional<PasswordFile> get() {
        final String aHomePath = System.getProperty("user.home");
        final File aUserHomeDir = new File(aHomePath);

        File aPwdFile;
        if (SystemUtils.IS_OS_WINDOWS) {
            aPwdFile = new File(aUserHomeDir, "Application Data\\stardog\\sdpass.conf");
        }
        else {
            aPwdFile = new File(aUserHomeDir, ".sdpass");
        }

        // The property is consulted only when the per-user file is missing, so an existing
        // per-user file always wins.
        if (!aPwdFile.exists()) {
            // fall back to the location given by the system property, if any
            String aPath = System.getProperty("drasator.passwd.file", null);
            if (aPath != null) {
                aPwdFile = new File(aPath);
            }
        }

        Optional<PasswordFile> aPasswordFile;
        if (aPwdFile.exists()) {
            PasswordFile aPf = parse(aPwdFile);

            if (aPf.equals(empty())) {
                aPasswordFile = Optional.empty();
            }
            else {
                aPasswordFile = Optional.of(aPf);
            }
        }
        else {
            aPasswordFile = Optional.empty();
        }

        return aPasswordFile;
    }

    /**
     * A services.sdpass in DRASATOR_HOME takes precedence over the property. If the property names
     * a file that cannot be read, the read error is logged and an empty file is returned.
     */
    public static PasswordFile getServicesFile() {
        final File aServicesFile = new File(Environment.getHome(), SERVICES_FILENAME);
        if (aServicesFile.exists()) {
            return parse(aServicesFile);
        }

        // use drasator.services.sdpass if we can find it
        final String aPath = System.getProperty(SERVICES_FILENAME_PROPERTY, null);
        if (aPath != null) {
            return parse(new File(aPath));
        }

        return empty();
    }

    /**
     * Never throws. A read failure yields an empty file, and bad lines yield a file holding only
     * the valid entries. Both are logged.
     */
    private static PasswordFile parse(final File theFile) {
        PasswordFile aPwdFile = empty();
        try {
            aPwdFile = new PasswordFile(theFile);
            if (aPwdFile.hasParseErrors()) {
                LOGGER.error("There were parse errors reading the password file: {}", Joiner.on("\n").join(aPwdFile.getParseErrors()));
            }
        } catch (IOException e) {
            LOGGER.error("There was an error reading the password file", e);
        }
        return aPwdFile;
    }

    /**
     * Creates a new password file with the contents of the file
     *
     * @see #read(File)
     */
    @VisibleForTesting
    PasswordFile(File theFile) throws IOException {
        EntryReader aReader = new EntryReader();

        // Reads with the platform default charset. The try block closes the stream once all lines
        // are consumed.
        try (Stream<String> aLines = Files.lines(theFile.toPath(), Charset.defaultCharset())){
            // Iterating through an Iterable view, rather than forEach with a lambda, lets the
            // IOException declared by processLine propagate out of the loop.
            for (String aLine : (Iterable<String>) aLines::iterator) {
                aReader.processLine(aLine);
            }
        }

        mEntries = aReader.getResult();
        mParseErrors = aReader.getErrors();
    }

    /**
     * Creates a new password file with the contents read from the reader
     *
     * @see #read(java.io.Reader)
     */
    private PasswordFile(Reader theReader) throws IOException {
        EntryReader processor = new EntryReader();
        // Feeds every line to the processor in order. The reader is not closed here; the caller
        // owns it.
        CharStreams.readLines(theReader, processor);

        mEntries = processor.getResult();
        mParseErrors = processor.getErrors();
    }

    /**
     * Creates an empty password file
     */
    private PasswordFile() {
        mEntries = Collections.emptyList();
        mParseErrors = Collections.emptyList();
    }

    /**
     * Returns an empty password file, i.e. one with no entries
     */
    public static PasswordFile empty() {
        return new PasswordFile();
    }

    /**
     * Create a new password file from a {@link File}
     *
     * @param theFile the file to read from
     * @throws IOException if the file cannot be read
     */
    public static PasswordFile read(File theFile) throws IOException {
        return new PasswordFile(theFile);
    }

    /**
     * Create a new password file from a {@link java.io.Reader}
     *
     * @param theReader the reader to read from
     * @throws IOException if the reader cannot be read
     */
    public static PasswordFile read(Reader theReader) throws IOException {
        return new PasswordFile(theReader);
    }

    @VisibleForTesting
    boolean hasParseErrors() {
        return !mParseErrors.isEmpty();
    }

    /**
     * A list of human-readable parse errors which occurred when parsing the file
     *
     * @return A list of parse errors
     */
    private List<String> getParseErrors() {
        return mParseErrors;
    }

    /**
     * Throws the parse errors of this password file as a single exception
     *
     * @throws com.selrobex.drasator.security.PasswordFile.PasswordFileEntryParseException if the password file did not contain valid entries
     */
    @VisibleForTesting
    PasswordFileEntryParseException parseErrors() throws PasswordFileEntryParseException {
        // Never returns normally. Callers can write "throw file.parseErrors()". Calling it on a
        // file without errors is a usage error.
        if (!hasParseErrors()) {
            throw new IllegalStateException();
        }

        throw new PasswordFileEntryParseException(Joiner.on("\n").join(mParseErrors));
    }

    /**
     * Retrieve the credentials associated with the given database at the provided URL
     *
     * @param theURI the server url
     * @param theDb  the database name
     * @return the username and password to use, if one can be found, otherwise an empty optional.
     */
    public Optional<PasswordAuthentication> getCredentials(URI theURI, String theDb) {
        // With no user given, entries whose user is a wildcard never match. Only entries naming a
        // concrete user can be selected.
        return getCredentials(theURI, theDb, null);
    }

    /**
     * Retrieve the credentials associated with the given database at the provided URL
     *
     * @param theURI the server URL
     * @param theDb  the database name
     * @return the username and password to use, if one can be found, otherwise an empty optional.
     */
    public Optional<PasswordAuthentication> getCredentials(String theURI, String theDb, String theUser) {
        try {
            return getCredentials(new URI(theURI), theDb, theUser);
        } catch (URISyntaxException e) {
            // A malformed server URL means no credentials rather than an exception.
            LOGGER.error("Server URL provided to password file was not valid", e);
            return Optional.empty();
        }
    }

    /**
     * Retrive the credentials associated with the given database at the provided URL
     *
     * @param theURI  the server url
     * @param theDb   the database name
     * @param theUser the user
     * @return the username and password to use, if one can be found, otherwise an empty optional.
     */
    public Optional<PasswordAuthentication> getCredentials(URI theURI, String theDb, String theUser) {
        // getPort() is -1 when the URI has no explicit port, so only wildcard-port entries match
        // such a URI. A URI without a host matches only wildcard-host entries.
        return getCredentials(theURI.getHost(), theURI.getPort(), theDb, theUser);
    }

    /**
     * Retrive the credentials associated with the given database at the provided URL
     *
     * @param theHost the host
     * @param thePort the port
     * @param theDb   the database
     * @param theUser the user
     * @return the username and password to use, if one can be found, otherwise an empty optional.
     */
    public Optional<PasswordAuthentication> getCredentials(String theHost, int thePort, String theDb, String theUser) {
        // First matching non-S3 entry wins. For the database, a null request matches every entry,
        // because null is compared as "*". A wildcard entry matches any named database. For the
        // user, a null request never matches a wildcard-user entry. This keeps
        // PasswordFileEntry.getCredentials from throwing below.
        for (PasswordFileEntry aEntry : mEntries) {
            // S3 entries hold bucket and key data and are only used by getS3Auth.
            if (aEntry.getProtocol().equals("s3")) {
                continue;
            }
            else if ((isWildcard(aEntry.getHostName()) || Objects.equals(theHost, aEntry.getHostName()))
                    &&
                    (aEntry.getPort() == PasswordFileEntry.ANY_PORT || aEntry.getPort() == thePort)
                    &&
                    ((isWildcard(aEntry.getDatabase()) && theDb != null) ||
                            (!isWildcard(aEntry.getDatabase()) && theDb == null) ||
                            Objects.equals(nullToWC(theDb), aEntry.getDatabase()))
                    &&
                    ((isWildcard(aEntry.getUser()) && theUser != null) ||
                            (!isWildcard(aEntry.getUser()) && theUser == null) ||
                            Objects.equals(theUser, aEntry.getUser()))) {
                // A wildcard-user entry returns the caller's user name with the entry's password.
                return Optional.of(aEntry.getCredentials(theUser));
            }
        }

        return Optional.empty();
    }

    /**
     * Expects a path of the form /bucket/resource. For example, "/mybucket/dir/data.ttl" gives
     * bucket "mybucket" and resource "dir/data.ttl". theDateTime is signed and must be sent
     * unchanged as the x-amz-date header.
     */
    public Optional<S3Authorization> getS3Auth(URI theURI, String theDateTime) throws IOException {
        final String aHost = theURI.getHost();
        final int aPort = theURI.getPort();
        // Drops the leading slash before splitting. "/mybucket" and "/mybucket/" both give one
        // element, so no bucket or resource can be matched.
        final String[] aPathElements = theURI.getPath().substring(1).split("/");
        if (aPathElements.length < 2) {
            // If we don't have a bucket or resource to work with, we can't use this password file since those must be exact matches
            return Optional.empty();
        }

        final String aPathBucket = aPathElements[0];
        // Everything after the second slash. For "/b/r/x" the second slash is at index 2, giving
        // "r/x".
        final String aPathResource = theURI.getPath().substring(StringUtils.ordinalIndexOf(theURI.getPath(), "/", 2) + 1);

        for (PasswordFileEntry aEntry : mEntries) {
            if (aEntry.getProtocol().equals("s3")) {
                // S3 entries reuse the generic fields: the database holds the bucket, the user
                // holds the access key, and the password holds the secret.
                final String aBucket = aEntry.getDatabase();
                final String aAccessKey = aEntry.getUser();
                final String aSecret = aEntry.getPassword();

                // The bucket must be a wildcard or equal the first path element. No user matching
                // applies to S3 entries.
                if ((isWildcard(aEntry.getHostName()) || Objects.equals(aHost, aEntry.getHostName()))
                        &&
                        (aEntry.getPort() == PasswordFileEntry.ANY_PORT || aEntry.getPort() == aPort)
                        &&
                        (isWildcard(aBucket) || aBucket.equals(aPathBucket))) {

                    // Build S3 authentication header
                    final String UTF8 = "UTF-8";
                    final String HMACSHA1 = "HmacSHA1";
                    final String aCanonicalizedAmzHeaders = String.format("x-amz-date:%s", theDateTime);
                    final String aCanonicalizedResource = theURI.getPath();
                    // StringToSign = HTTP-VERB + "\n" +
                    //	  Content-MD5 + "\n" +
                    //	  Content-Type + "\n" +
                    //	  Date + "\n" +
                    //	  CanonicalizedAmzHeaders +
                    //	  CanonicalizedResource;

                    final String aStringToSign = String.format("GET\n\n\n\n%s\n%s", aCanonicalizedAmzHeaders, aCanonicalizedResource);


                    try {
                        // The secret's UTF-8 bytes form the HMAC-SHA1 key. Any
                        // GeneralSecurityException from key setup or signing is rethrown as
                        // IOException.
                        SecretKeySpec signingKey   = new SecretKeySpec(aSecret.getBytes(UTF8), HMACSHA1);
                        Mac           mac          = Mac.getInstance(HMACSHA1);
                        mac.init(signingKey);
                        byte[]        aHmacEncoded = mac.doFinal(aStringToSign.getBytes());
                        String        aSignature   = Base64.getEncoder().encodeToString(aHmacEncoded);
                        // Header value of the form "AWS <access key>:<base64 signature>".
                        final String aHeader = String.format("AWS %s:%s", aAccessKey, aSignature);

                        // Host and port come from the matched entry, so they may be "*" and -1.
                        // Bucket and resource come from the URI.
                        return Optional.of(new S3Authorization(aEntry.getHostName(), aEntry.getPort(), aPathBucket, aPathResource, aAccessKey, aSecret, aHeader));
                    }
                    catch (GeneralSecurityException e) {
                        throw new IOException(e);
                    }
                }
            }

        }

        return Optional.empty();
    }

    /**
     * Convert a null string to a wildcard string, returns the input otherwise
     *
     * @param theStr the input string to convert
     * @return wildcard if theStr was 'null', i.e. uninitialized, theStr otherwise
     */
    private String nullToWC(String theStr) {
        // Lets a null database request compare equal to a wildcard database entry.
        return theStr != null ? theStr : "*";
    }

    /**
     * Returns the number of entries provided in this password file
     *
     * @return the number of entries provided in this password file
     */
    public int size() {
        return mEntries.size();
    }

    /**
     * Returns an iterator over password file entries
     *
     * @return an {@link java.util.Iterator} over the {@link com.selrobex.drasator.security.PasswordFile.PasswordFileEntry} entries contained in this file
     */
    Iterator<PasswordFileEntry> iterator() {
        // Read-only view; remove() throws UnsupportedOperationException.
        return Iterators.unmodifiableIterator(mEntries.iterator());
    }

    /**
     * The result of parsing an entry from the password file
     */
    static final class PasswordFileEntry {

        /**
         * The protocol
         */
        private final String mProtocol;

        /**
         * The host or address
         */
        private final String mHostName;

        /**
         * The connection port
         */
        private final int mPort;

        /**
         * The database name
         */
        private final String mDatabase;

        /**
         * The username
         */
        private final String mUser;

        /**
         * The password
         */
        private final String mPassword;

        /**
         * A constant to indicate that the entry can match any port
         */
        static final int ANY_PORT = -1;

        /**
         * Construct an entry from the provided values.
         *
         * @param theProtocol the protocol
         * @param theHostName the host name
         * @param thePort     the port
         * @param theDatabase the database name
         * @param theUser     the username
         * @param thePassword the password
         */
        private PasswordFileEntry(String theProtocol, String theHostName, int thePort, String theDatabase, String theUser, String thePassword) {
            // Protocol is "s3" for S3 lines and "http" for all others. Colon placeholders have
            // already been restored in every field.
            mProtocol = theProtocol;
            mHostName = theHostName;
            mPort = thePort;
            mDatabase = theDatabase;
            mUser = theUser;
            mPassword = thePassword;
        }

        @Override
        public int hashCode() {
            // Must cover exactly the fields compared in equals.
            return Objects.hash(mHostName, mPort, mDatabase, mUser, mPassword);
        }

        @Override
        public boolean equals(Object theObj) {
            if (theObj == null) {
                return false;
            }
            else if (theObj == this) {
                return true;
            }
            else if (theObj instanceof PasswordFileEntry) {
                PasswordFileEntry aObj = (PasswordFileEntry) theObj;
                return mPort == aObj.mPort &&
                       Objects.equals(mHostName, aObj.mHostName) &&
                       Objects.equals(mDatabase, aObj.mDatabase) &&
                       Objects.equals(mUser, aObj.mUser) &&
                       Objects.equals(mPassword, aObj.mPassword);
            }
            else {
                return false;
            }
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this.getClass())
                              .add("protocol", mProtocol)
                              .add("host", mHostName)
                              .add("port", mPort)
                              .add("db", mDatabase)
                              .add("user", mUser)
                              .add("passwd", mPassword)
                              .toString();
        }

        String getProtocol() {
            return mProtocol;
        }

        String getHostName() {
            return mHostName;
        }

        int getPort() {
            return mPort;
        }

        String getDatabase() {
            return mDatabase;
        }

        String getUser() {
            return mUser;
        }

        String getPassword() {
            return mPassword;
        }

        /**
         * Get the user and password from this password entry.
         *
         * @return the {@link java.net.PasswordAuthentication} object with the username and password
         */
        public PasswordAuthentication getCredentials(String theUser) {
	        /*
	          If the user is a wildcard, we must have been handed a user
	          to have resolved this entry (otherwise, there's a bug)
	         */

            String aUser = mUser;
            // A wildcard user cannot supply a name itself. Callers must pass the requested user or
            // get IllegalStateException.
            if (isWildcard(mUser)) {
                if (theUser == null) {
                    throw new IllegalStateException();
                }

                aUser = theUser;
            }

            // A new char array is produced on each call.
            return new PasswordAuthentication(aUser, mPassword.toCharArray());
        }

        /**
         * Parse the properties for a password file entry from the given string
         *
         * @param theLine the string to parse for entry properties
         * @return an entry representing the properties in the string
         * @throws com.selrobex.drasator.security.PasswordFile.PasswordFileEntryParseException if the string did not represent a valid entry
         */
        private static PasswordFileEntry parse(final String theLine) throws PasswordFileEntryParseException {
            // Escaped colons were already replaced, so only real separators split. Empty tokens
            // are dropped and tokens are trimmed, so "h::5820" reads as two tokens and no field
            // can be empty. Tokens after the password are ignored.
            final Iterator<String> aTokens = Splitter.on(":").omitEmptyStrings().trimResults().split(theLine).iterator();
            if (!aTokens.hasNext()) {
                throw PasswordFileEntryParseException.noEntry();
            }

            final String aFirstToken = aTokens.next();
            final String aProtocol;
            final String aHostName;
            // The prefix is matched case-insensitively but stored as lowercase "s3", which the
            // lookups compare against.
            if (aFirstToken.equalsIgnoreCase("s3")) {
                aProtocol = "s3";
                if (!aTokens.hasNext()) {
                    throw PasswordFileEntryParseException.noEntry();
                }
                aHostName = redoColons(aTokens.next());
            }
            else {
                aProtocol = "http";
                aHostName = redoColons(aFirstToken);
            }

            if (!aTokens.hasNext()) {
                throw PasswordFileEntryParseException.missingPort();
            }

            final String aPortStr = aTokens.next();
            final int aPort;
            // "*" maps to ANY_PORT. Otherwise only negative numbers and non-numbers are rejected
            // here.
            if (isWildcard(aPortStr)) {
                aPort = PasswordFileEntry.ANY_PORT;
            }
            else {
                try {
                    aPort = Integer.parseInt(aPortStr);
                    if (aPort < 0) {
                        throw PasswordFileEntryParseException.invalidPort(aPortStr);
                    }
                } catch (NumberFormatException e) {
                    throw PasswordFileEntryParseException.invalidPort(aPortStr);
                }
            }

            if (!aTokens.hasNext()) {
                throw PasswordFileEntryParseException.missingDatabase();
            }

            final String aDb = redoColons(aTokens.next());

            if (!aTokens.hasNext()) {
                throw PasswordFileEntryParseException.missingUser();
            }

            final String aUser = redoColons(aTokens.next());

            if (!aTokens.hasNext()) {
                throw PasswordFileEntryParseException.missingPassword();
            }

            final String aPassword = redoColons(aTokens.next());

            // A password must be a literal value; "*" is refused.
            if (isWildcard(aPassword)) {
                throw PasswordFileEntryParseException.noWildcardPassword();
            }

            return new PasswordFileEntry(aProtocol, aHostName, aPort, aDb, aUser, aPassword);
        }

        public boolean matches(URL theConnURL, String theDatabase, String theUser) {
            return isWildcard(mHostName) ||
                   mHostName.equals(theConnURL.getHost()) ||
                   (theDatabase != null && (isWildcard(mDatabase) || mDatabase.equals(theDatabase))) ||
                   (theUser != null && (isWildcard(mUser) || mUser.equals(theUser))) ||
                   ANY_PORT == mPort || mPort == theConnURL.getPort();
        }
    }

    /**
     * A processor for reading the password entries from a reader.
     */
    private static final class EntryReader implements LineProcessor<List<PasswordFileEntry>> {

        private final ImmutableList.Builder<PasswordFileEntry> mBuilder = ImmutableList.builder();

        /**
         * Counts every physical line, including comments and blanks, so error messages point at
         * the real line.
         */
        private int mLineNo = 1;

        private final List<String> mErrors = Lists.newArrayList();

        @Override
        public boolean processLine(String theLine) throws IOException {
            final String aLine = theLine.trim();
            // Lines starting with # after trimming are comments.
            if (!aLine.startsWith("#") && !aLine.equals("")) {
                try {
                    // Unescaping runs on the whole line before splitting, so "\:" survives as part
                    // of a field.
                    mBuilder.add(PasswordFileEntry.parse(unescape(aLine)));
                }
                catch (PasswordFileEntryParseException e) {
                    // A bad line is recorded and skipped; reading continues with the next line.
                    mErrors.add(String.format("Invalid password file entry, line %s: %s", mLineNo, e.getMessage()));
                }
            }
            mLineNo++;

            // Returning true keeps reading to the end of input.
            return true;
        }

        List<String> getErrors() {
            return mErrors;
        }

        @Override
        public List<PasswordFileEntry> getResult() {
            // Immutable, in file order.
            return mBuilder.build();
        }
    }

    @VisibleForTesting
    static boolean isWildcard(final String theString) {
        // Only an exact "*" is a wildcard. Tokens are trimmed before this check, so " * " counts
        // too.
        return "*".equals(theString);
    }

    /**
     * Replace escaped colons with an unreachable token and escaped backslashes with their literal forms
     */
    private static String unescape(final String theString) {
        String aToken = theString;
        // Backslash pairs are collapsed before colons are protected. For example, "db\:1" becomes
        // "db!!!!!1", and redoColons later turns it into "db:1".
        aToken = aToken.replace("\\\\", "\\");
        aToken = aToken.replace("\\:", "!!!!!");
        return aToken;
    }

    /**
     * Since colons were escaped in unescape, re-do them
     */
    private static String redoColons(final String theString) {
        // Applied per field after splitting, so restored colons never act as separators.
        return theString.replace("!!!!!", ":");
    }

    /**
     * Messages are appended to "Invalid password file entry, line N: ".
     */
    public static final class PasswordFileEntryParseException extends Exception {

        private PasswordFileEntryParseException(String theMsg) {
            super(theMsg);
        }

        public static PasswordFileEntryParseException noEntry() {
            return new PasswordFileEntryParseException("No entry found");
        }

        public static PasswordFileEntryParseException missingPort() {
            return new PasswordFileEntryParseException("Port number is missing");
        }

        public static PasswordFileEntryParseException invalidPort(final String thePort) {
            return new PasswordFileEntryParseException(String.format("Invalid port: %s is not a number", thePort));
        }

        public static PasswordFileEntryParseException missingDatabase() {
            return new PasswordFileEntryParseException("Database name is missing");
        }

        public static PasswordFileEntryParseException missingUser() {
            return new PasswordFileEntryParseException("Username is missing");
        }

        public static PasswordFileEntryParseException missingPassword() {
            return new PasswordFileEntryParseException("Password is missing");
        }

        public static PasswordFileEntryParseException noWildcardPassword() {
            return new PasswordFileEntryParseException("Password cannot be a wildcard");
        }

        public static PasswordFileEntryParseException unexpectedToken(final String theToken) {
            return new PasswordFileEntryParseException(String.format("Unexpected separator token, : expected but %s found.", theToken));
        }
    }

    /**
     * Result of getS3Auth. getHeader() is the complete Authorization value. Host and port may be
     * "*" and -1 when a wildcard entry matched.
     */
    public static final class S3Authorization {
        private final String mHostName;
        private final int mPort;
        private final String mBucket;
        private final String mResource;
        private final String mKey;
        private final String mSecret;
        private final String mHeader;


        private S3Authorization(final String theHostName, final int thePort, final String theBucket, final String theResource, final String theKey, final String theSecret, final String theHeader) {
            mHostName = theHostName;
            mPort = thePort;
            mBucket = theBucket;
            mResource = theResource;
            mKey = theKey;
            mSecret = theSecret;
            mHeader = theHeader;
        }

        public String getHostName() {
            return mHostName;
        }

        public int getPort() {
            return mPort;
        }

        public String getBucket() {
            return mBucket;
        }

        public String getResource() {
            return mResource;
        }

        public String getKey() {
            return mKey;
        }

        public String getSecret() {
            return mSecret;
        }

        public String getHeader() {
            return mHeader;
        }
    }
}
