package com.selrobex.mvcc.impl.oracle;

import com.selrobex.common.primitives.Serializers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.name.Named;

/**
 * Keeps the timestamp block reservation in a file so a restart never reuses a reserved timestamp.
 */
public class FileBlockTimestampGenerator extends BlockTimestampGenerator {
    private final Path blockLocation;

    /**
     * Specify a block timestamp generator which writes its block location to the given file
     *
     * @param tsBlockLocation The location of the block file
     * @param theBlockSize The block size to use
     * @param theInitialValue The initial next timestamp to set
     */
    public FileBlockTimestampGenerator(Path tsBlockLocation, long theBlockSize, long theInitialValue) throws IOException {
        super(theBlockSize, theInitialValue);
        blockLocation = tsBlockLocation;

        initializeFile(theBlockSize, theInitialValue);
    }

    /**
     * Specify a block timestamp generator which writes its block location to the given file, starting from an initial value of 0
     *
     * @param tsBlockLocation The location of the block file
     * @param theBlockSize The block size to use
     */
    @Inject
    public FileBlockTimestampGenerator(@Named("mvcc.timestamp.block.location") File tsBlockLocation, @Named("mvcc.timestamp.block.size") long theBlockSize) throws IOException {
        super(theBlockSize, 0L);

        blockLocation = tsBlockLocation.toPath();

        initializeFile(theBlockSize, 0L);
    }

    @Override
    protected void allocateBlock(long nextBlockStart, long theBlockSize) throws IOException {
        // The file holds the end of the block, not its start; for example, start 1 with size 1000
        // writes 1001.
        Files.write(blockLocation, Serializers.LONG.serialize(nextBlockStart + theBlockSize));
    }

    private void initializeFile(long size, long theInitialValue) throws IOException {
        // A start below 1 is raised to 1, so the injected constructor's 0 begins at 1.
        long initialBlockLocation = Math.max(1L, theInitialValue);
        if (Files.exists(blockLocation)) {
            // A stored value is the end of the last reserved block. Resuming from it skips
            // everything that could have been handed out, and a new end is written before use.
            initialBlockLocation = Serializers.LONG.deserialize(Files.readAllBytes(blockLocation));

            allocateBlock(initialBlockLocation, size);
        }
        else {
            // CREATE_NEW makes this write fail rather than overwrite a file that already exists.
            Files.write(blockLocation, Serializers.LONG.serialize(initialBlockLocation + size), StandardOpenOption.CREATE_NEW);
        }

        initialize(initialBlockLocation);
    }
}
