package com.selrobex.drasator.index.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility interface to read the metadata regardless of the format used.
 */
public interface IndexMetadataReader {

    final Logger LOGGER = LoggerFactory.getLogger(IndexMetadataReader.class);

    /**
     * Read the metadata from the given file
     * @param theFile file to read
     * @return the metadata, or new metadata if the file doesn't exist
     * @throws IOException if anything goes wrong reading the metadata
     */
    default IndexMetadata read(Path theFile) throws IOException {
        // A missing file is not an error. Callers get fresh metadata with the current metadata
        // version and format version 1.
        if (!Files.exists(theFile)) {
            LOGGER.info("Index metadata file {} doesn't exist, creating new metadata", theFile.getFileName());

            return new IndexMetadata();
        }

        // Try-with-resources closes the stream even if parsing fails.
        try (InputStream aStream = Files.newInputStream(theFile)) {
            return read(aStream);
        }
    }

    /**
     * Read the metadata from the given stream.
     * @param theStream stream to read metadata from
     * @return the metadata
     * @throws IOException if anything goes wrong while reading metadata
     */
    IndexMetadata read(InputStream theStream) throws IOException;
}
