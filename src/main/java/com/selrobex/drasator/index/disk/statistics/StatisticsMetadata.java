package com.selrobex.drasator.index.disk.statistics;

import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.MetaPropertyProvider;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.metadata.MetadataIO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Metadata for the statistics directory that records the version of the
 * persistent statistics format, used to decide whether stored statistics
 * can be loaded or should be rebuilt.
 */
public final class StatisticsMetadata implements MetaPropertyProvider {

    private static final String METADATA_FILE = "statistics.metadata";

    /**
     * The loader accepts stored statistics only when the version equals 7.
     */
    static final int CURRENT_VERSION = 7;

    public static final MetaProperty<Integer> VERSION =
            MetaProperty.info("statistics.version", CURRENT_VERSION)
                    .readable()
                    .build();

    static Metadata read(File theDir) throws IOException {
        final Path aFile = theDir.toPath().resolve(METADATA_FILE);
        // A directory without the file reads as empty metadata, which has no version.
        if (!Files.exists(aFile)) {
            return Metadata.empty();
        }

        return MetadataIO.read(aFile);
    }

    /**
     * This always records CURRENT_VERSION, whatever version was read before.
     */
    static void write(Path theDir) throws IOException {
        final Metadata aMeta = Metadata.of(VERSION, CURRENT_VERSION);
        MetadataIO.write(aMeta, theDir.resolve(METADATA_FILE));
    }
}
