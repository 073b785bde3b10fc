/*
 * Captures the calling thread's stack once, at construction, cut to a depth. Traces compare by
 * their frames, so instances can serve as map keys that group calls by site.
 */
package com.selrobex.common.util;

import java.util.Arrays;

/**
 * The stack of the current thread at the time of creation, up to a given depth. Two traces of the same frames are
 * equal, so traces can be counted by site.
 */
public final class StackTrace {

    private final StackTraceElement[] mFrames;

    /**
     * Records the current stack, at most the given number of frames, leaving out the frames of this class.
     */
    public StackTrace(final int theMaxDepth) {
        final StackTraceElement[] aFrames = new Throwable().getStackTrace();
        // frame 0 is this constructor
        final int aFrom = Math.min(1, aFrames.length);
        // A negative depth counts as 0. With 10 frames and depth 3, frames 1 to 3 are kept.
        mFrames = Arrays.copyOfRange(aFrames, aFrom, Math.min(aFrames.length, aFrom + Math.max(0, theMaxDepth)));
    }

    public StackTraceElement[] getFrames() {
        // Returns a copy, so callers cannot change the frames that equals and hashCode rely on.
        return mFrames.clone();
    }

    @Override
    public boolean equals(final Object theObj) {
        return theObj == this || (theObj instanceof StackTrace && Arrays.equals(mFrames, ((StackTrace) theObj).mFrames));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mFrames);
    }

    @Override
    public String toString() {
        final StringBuilder aBuilder = new StringBuilder();
        for (StackTraceElement aFrame : mFrames) {
            aBuilder.append("\tat ").append(aFrame).append('\n');
        }
        return aBuilder.toString();
    }
}
