/*
 * Decides rotation from the reported size alone; the path is never examined.
 */
package com.selrobex.common.io;

import java.nio.file.Path;

/**
 * Rotates a file once it reaches a size; a size of 0 or less never rotates.
 */
public final class SizeRotationStrategy implements FileRotationStrategy {

    private final long mMaxSize;

    public SizeRotationStrategy(final long theMaxSize) {
        mMaxSize = theMaxSize;
    }

    @Override
    public boolean needsRotation(final Path theFile, final long theSize) {
        // For a maximum of 100, a size of 100 rotates and 99 does not; a maximum of 0 disables
        // rotation.
        return mMaxSize > 0 && theSize >= mMaxSize;
    }
}
