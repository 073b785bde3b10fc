/*
 * Manages the temporary files that block chains spill to. A chain's file is made by ensureFile on
 * its first spill and kept on the chain. Later calls to the chain-based openDiskWriter reopen that
 * same file, and openDiskReader reads it back. The other openDiskWriter gives a fresh file that
 * the caller keeps. Every IOException is passed through Utilities.rethrow, so callers handle no
 * checked exception.
 */
package com.selrobex.memory.util;

import com.selrobex.memory.file.FileReader;
import com.selrobex.memory.file.FileWriter;
import com.selrobex.memory.file.impl.DefaultFileWriter;
import com.selrobex.memory.memoryblock.MemoryBlockChain;
import com.selrobex.memory.structure.OperationTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * Spill files: one per block chain, created in the spilling directory when the chain first
 * spills, written by appending and deleted with the chain.
 */
public final class SpillingUtil {

    private SpillingUtil() {
    }

    /**
     * @return a new, empty file in theSpillingDirectory
     */
    public static File ensureFile(File theSpillingDirectory) {
        try {
            // Creates any missing parent directories and does nothing when they already exist.
            Files.createDirectories(theSpillingDirectory.toPath());
            // createTempFile picks a name no existing file has, so each call gets its own new
            // file.
            return Files.createTempFile(theSpillingDirectory.toPath(), "spill", ".tmp").toFile();
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * Deletes the file if there is one.
     */
    public static void deleteFile(File theFile) {
        // A null file and a file that is already gone are both ignored.
        if (theFile != null) {
            try {
                Files.deleteIfExists(theFile.toPath());
            } catch (IOException theE) {
                throw Utilities.rethrow(theE);
            }
        }
    }

    /**
     * Opens the writer on the chain's spill file, creating the file on the chain's first spill.
     * Writing continues after the bytes the file already holds.
     */
    public static void openDiskWriter(File theSpillingDirectory, FileWriter theWriter, MemoryBlockChain theMemoryBlockChain) {
        try {
            File aFile = theMemoryBlockChain.getSpilledFile();
            // On the first spill the file is recorded on the chain before the writer is opened, so
            // the chain holds it even if setOutput fails.
            if (aFile == null) {
                aFile = ensureFile(theSpillingDirectory);
                theMemoryBlockChain.setSpilledFile(aFile);
                theWriter.setOutput(aFile);
            } else if (theWriter instanceof DefaultFileWriter) {
                // A stream over a read-write file keeps the existing bytes and can be positioned.
                final RandomAccessFile aRandomAccessFile = new RandomAccessFile(aFile, "rw");
                ((DefaultFileWriter) theWriter).setOutput(new FileOutputStream(aRandomAccessFile.getFD()) {
                    // Closing the stream closes the RandomAccessFile, which owns the file
                    // descriptor the stream writes through.
                    @Override
                    public void close() throws IOException {
                        aRandomAccessFile.close();
                    }
                });
            } else {
                // Only a DefaultFileWriter is given a stream here; any other writer cannot reopen
                // an existing spill file this way.
                throw new IllegalArgumentException("Cannot append with " + theWriter.getClass());
            }
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * Opens the writer on a new file in theSpillingDirectory.
     *
     * @return the file
     */
    public static File openDiskWriter(FileWriter theWriter, File theSpillingDirectory) {
        // If ensureFile throws, no file exists yet, so there is nothing to delete.
        final File aFile = ensureFile(theSpillingDirectory);
        try {
            theWriter.setOutput(aFile);
        } catch (IOException theE) {
            // The file was created but is never returned, so it is deleted here rather than left
            // behind.
            deleteFile(aFile);
            throw Utilities.rethrow(theE);
        }
        return aFile;
    }

    /**
     * Opens the reader on the chain's spill file, at its start; a chain that never spilled leaves
     * the reader closed.
     */
    public static void openDiskReader(FileReader theReader, MemoryBlockChain theMemoryBlockChain) {
        if (theMemoryBlockChain.getSpilledFile() == null) {
            theReader.close();
            return;
        }
        try {
            theReader.setInput(theMemoryBlockChain.getSpilledFile());
        } catch (IOException theE) {
            throw Utilities.rethrow(theE);
        }
    }

    /**
     * @return theTracker, or {@link OperationTracker#DEFAULT} when it is null
     */
    public static OperationTracker resolveTracker(OperationTracker theTracker) {
        return theTracker == null ? OperationTracker.DEFAULT : theTracker;
    }
}
