package com.selrobex.common.io;

import java.nio.file.Path;

/**
 * Decides when a growing file (e.g. a log) is rotated.
 */
@FunctionalInterface
public interface FileRotationStrategy {

    /**
     * Returns whether the file, whose data now ends at the given size, must be rotated.
     */
    boolean needsRotation(Path theFile, long theSize);
}
