/*
 * Static file helpers over java.nio.file: creating temporary directories, deleting nested
 * directories, listing and sizing files, and reading properties and text as UTF-8 by default.
 * Moves are made durable by falling back from an atomic move and then syncing the parent
 * directory. Rotation with numbered backups is built on those moves.
 */
package com.selrobex.common.io;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * File operations beyond those of {@link Files}.
 */
public final class Files2 {

    private Files2() {
        throw new AssertionError();
    }

    /**
     * Creates a new temporary directory.
     *
     * @throws UncheckedIOException if the directory cannot be created
     */
    public static Path createTempDir() {
        try {
            // The IOException is wrapped as unchecked so that callers such as field initializers
            // need no throws clause.
            return Files.createTempDirectory("drasator");
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Deletes the file, or the directory with all its content; a missing path is no error.
     */
    public static void deleteRecursively(final Path thePath) throws IOException {
        // NOFOLLOW_LINKS means a symbolic link, even a broken one, counts as existing and is
        // deleted itself rather than its target being emptied.
        if (!Files.exists(thePath, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        if (Files.isDirectory(thePath, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            deleteDirectoryContents(thePath);
        }
        Files.deleteIfExists(thePath);
    }

    /**
     * Deletes everything in the directory, keeping the directory.
     */
    public static void deleteDirectoryContents(final Path theDirectory) throws IOException {
        // walkFileTree does not follow links by default, so linked directories are visited as
        // files and only the link is removed.
        Files.walkFileTree(theDirectory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(final Path theFile, final BasicFileAttributes theAttrs) throws IOException {
                Files.deleteIfExists(theFile);
                return FileVisitResult.CONTINUE;
            }

            // Runs after a directory's entries have been visited, so each subdirectory is already
            // empty when it is deleted; the root directory passed in is kept.
            @Override
            public FileVisitResult postVisitDirectory(final Path theDir, final IOException theError) throws IOException {
                if (theError != null) {
                    // Rethrowing the listing error stops the walk instead of trying to delete a
                    // directory that may not be empty.
                    throw theError;
                }
                if (!theDir.equals(theDirectory)) {
                    Files.deleteIfExists(theDir);
                }
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Returns whether the directory has no entry.
     */
    public static boolean isDirectoryEmpty(final Path theDirectory) throws IOException {
        try (DirectoryStream<Path> aStream = Files.newDirectoryStream(theDirectory)) {
            // Only the first entry is fetched, and the stream is closed on return.
            return !aStream.iterator().hasNext();
        }
    }

    /**
     * Returns the files (not directories) under the directory, at any depth, that pass the filter.
     */
    public static List<Path> listFilesRecursively(final Path theDirectory, final DirectoryStream.Filter<Path> theFilter) throws IOException {
        final List<Path> aResult = new ArrayList<>();
        // Files.walk holds directory handles open until the stream is closed.
        try (Stream<Path> aPaths = Files.walk(theDirectory)) {
            // Looping over an Iterable view instead of using forEach lets the IOException from
            // theFilter.accept propagate out of the method.
            for (Path aPath : (Iterable<Path>) aPaths::iterator) {
                // isRegularFile follows links, so a link to a file is listed.
                if (Files.isRegularFile(aPath) && theFilter.accept(aPath)) {
                    aResult.add(aPath);
                }
            }
        }
        return aResult;
    }

    /**
     * Returns the size of the file in bytes, 0 if it does not exist or cannot be read.
     */
    public static long size(final Path theFile) {
        try {
            return Files.size(theFile);
        }
        catch (IOException e) {
            // A missing file and an unreadable file both give 0, so a result of 0 does not prove
            // the file exists.
            return 0;
        }
    }

    /**
     * Moves a file, replacing the destination, and forces the move to disk.
     */
    public static void movePersistently(final Path theSource, final Path theDestination) throws IOException {
        try {
            Files.move(theSource, theDestination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (java.nio.file.AtomicMoveNotSupportedException e) {
            // Some file systems reject atomic moves; the plain move still replaces the destination
            // but may not be atomic.
            Files.move(theSource, theDestination, StandardCopyOption.REPLACE_EXISTING);
        }
        final Path aParent = theDestination.toAbsolutePath().getParent();
        if (aParent != null) {
            // Forcing the parent directory makes the rename itself durable on file systems that
            // allow a directory to be opened this way.
            try (FileChannel aChannel = FileChannel.open(aParent, StandardOpenOption.READ)) {
                aChannel.force(true);
            }
            catch (IOException e) {
                // some file systems cannot sync a directory
            }
        }
    }

    /**
     * Moves the file to the rotated file. An existing rotated file is kept as a numbered backup ({@code name.1},
     * {@code name.2}, ...) if asked, otherwise replaced.
     */
    public static void rotate(final Path theFile, final Path theRotatedFile, final boolean theKeepBackups) throws IOException {
        if (theKeepBackups && Files.exists(theRotatedFile)) {
            int aIndex = 1;
            Path aBackup;
            do {
                // Example: with log.old, log.old.1 and log.old.2 present, the loop tries .1 and .2
                // and stops at log.old.3, which the old rotated file becomes.
                aBackup = theRotatedFile.resolveSibling(theRotatedFile.getFileName() + "." + aIndex++);
            } while (Files.exists(aBackup));
            movePersistently(theRotatedFile, aBackup);
        }
        // By now the rotated name is either free or meant to be replaced, so the live file takes
        // it in one move.
        movePersistently(theFile, theRotatedFile);
    }

    /**
     * Reads the properties file.
     */
    public static Properties loadProperties(final Path theFile) throws IOException {
        final Properties aProperties = new Properties();
        // Reading through a UTF-8 reader avoids Properties.load(InputStream), which assumes
        // ISO-8859-1.
        try (Reader aReader = Files.newBufferedReader(theFile, StandardCharsets.UTF_8)) {
            aProperties.load(aReader);
        }
        return aProperties;
    }

    public static String toString(final Path theFile) throws IOException {
        return toString(theFile, StandardCharsets.UTF_8);
    }

    public static String toString(final Path theFile, final Charset theCharset) throws IOException {
        // The whole file is read into memory before it is decoded.
        return new String(Files.readAllBytes(theFile), theCharset);
    }
}
