/*
 * Keeps an optional registry of live resources and offers small helpers for disposing objects.
 * Creation and release are recorded in ACTIVE only when the tracking flag, read once at class
 * load, is on, so callers bracket each resource's life with markCreated and markReleased; with
 * tracking off both calls just hand the object back. The helpers adapt Disposable and
 * AutoCloseable objects to one another so they can be closed together through AutoCloser.
 */
package com.selrobex.common.base;

import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for {@link Disposable} objects, and the tracking of created and not yet released resources: when the
 * system property {@code drasator.resources.track} is {@code true}, every object passed to
 * {@link #markCreated(Object)} is recorded with the stack trace of its creation until it is passed to
 * {@link #markReleased(Object)}, so leaked resources can be found with {@link #activeResources()}.
 */
public final class Disposables {

    private static final Logger LOGGER = LoggerFactory.getLogger(Disposables.class);

    /**
     * Read once when the class is initialised; changing the system property afterwards has no
     * effect on tracking.
     */
    private static final boolean TRACK = SystemUtil.getPropertyAsBoolean("drasator.resources.track", false);

    /**
     * Shared by every caller; it stays empty while tracking is off because add and remove are
     * never reached.
     */
    private static final ActiveResources ACTIVE = new ActiveResources();

    private Disposables() {
        throw new AssertionError();
    }

    /**
     * Records a newly created resource, if tracking is on.
     *
     * @return the resource
     */
    public static <T> T markCreated(final T theResource) {
        if (TRACK) {
            ACTIVE.add(theResource);
        }
        return theResource;
    }

    /**
     * Records that a resource was released, if tracking is on.
     *
     * @return the resource
     */
    public static <T> T markReleased(final T theResource) {
        if (TRACK) {
            ACTIVE.remove(theResource);
        }
        return theResource;
    }

    /**
     * Returns the resources created and not released yet (always empty when tracking is off).
     */
    public static ActiveResources activeResources() {
        return ACTIVE;
    }

    /**
     * Returns an {@link AutoDisposable} that counts the references to the given object and disposes it when the last
     * one is released.
     */
    public static AutoDisposable autoDispose(final Disposable theDisposable) {
        // close delegates to release() of AbstractAutoDisposable, so try-with-resources drops one
        // reference instead of disposing directly; dispose itself forwards to the wrapped object.
        return new AbstractAutoDisposable() {
            @Override
            public void dispose() {
                theDisposable.dispose();
            }

            @Override
            public void close() {
                release();
            }

            @Override
            public String toString() {
                return "AutoDisposable(" + theDisposable + ")";
            }
        };
    }

    /**
     * Returns an {@link AutoCloseable} that, when closed, disposes the given object if it is {@link Disposable}, or
     * closes it if it is {@link AutoCloseable}; a null object is ignored.
     */
    public static AutoCloseable asCloseable(final Object theObject) {
        return () -> {
            // A null object matches neither instanceof test, which is why closing the wrapper of
            // null does nothing; an object that is both kinds is disposed, not closed.
            if (theObject instanceof Disposable) {
                ((Disposable) theObject).dispose();
            }
            else if (theObject instanceof AutoCloseable) {
                ((AutoCloseable) theObject).close();
            }
        };
    }

    /**
     * Disposes the given object if it is {@link Disposable}.
     */
    public static void disposeIf(final Object theObject) {
        if (theObject instanceof Disposable) {
            ((Disposable) theObject).dispose();
        }
    }

    /**
     * Disposes all the given objects that are not null, even if one of them fails; the first failure is then thrown.
     */
    public static void dispose(final Disposable... theDisposables) {
        // Each element, nulls included, becomes a closeable via asCloseable, so AutoCloser
        // receives one entry per argument and the null ones do nothing.
        AutoCloser.close(Stream.of(theDisposables).map(Disposables::asCloseable).toArray(AutoCloseable[]::new));
    }

    static {
        // Logged once at class initialisation so a log shows whether leak tracking was active.
        if (TRACK) {
            LOGGER.info("Tracking of created resources is on");
        }
    }
}
