package com.selrobex.common.base;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * <p>Similar to {@link com.google.common.io.Closer}, but works with {@link java.lang.AutoCloseable}. Construct a new <tt>AutoCloser</tt> using {@link #create()}, then
 * invoke {@link #register(java.lang.AutoCloseable)} or {@link #rethrow(java.lang.Throwable)} in the body of the method. Register
 * closeable resources to ensure they are automatically closed.</p>
 *
 * <pre>
 * AutoCloser _c = AutoCloser.create();
 * try {
 *   A resource = _c.register(acquireResource());
 *   B result = resource.anOperation();
 *   return result;
 * } catch(Exception e) {
 *   throw _c.rethrow(e);
 * } finally {
 *   _c.close();
 * }
 * </pre>
 *
 */
public final class AutoCloser implements AutoCloseable {

    /**
     * Closes <em>all</em> the given {@link java.lang.AutoCloseable Closeables}.  <code>null</code> elements are skipped.
     *
     * @throws RuntimeException if any of the given objects throw an exception when closed.
     */
    public static <E extends Exception> void close(Iterable<? extends AutoCloseable> theCloseables) throws E {

        // A null iterable is a no-op. Null elements are skipped by the overload this delegates to.
        if (theCloseables == null) {
            return;
        }

        // Checked close failures arrive here wrapped in RuntimeException.
        close(Iterables.toArray(theCloseables, AutoCloseable.class));
    }

    /**
     * Close all given auto closable objects.
     *
     * @throws RuntimeException if any of the given objects throw an exception when closed
     */
    public static void close(AutoCloseable... theCloseables) {
        // The first failure is thrown after all closes are attempted. RuntimeExceptions pass
        // through as they are, and any other failure is wrapped in RuntimeException.
        close(err -> {
            Throwables.throwIfInstanceOf(err, RuntimeException.class); throw new RuntimeException(err);
        }, theCloseables);
    }

    /**
     * Closes <em>all</em> the given {@link java.lang.AutoCloseable Closeables}, supressing / reporting exceptions.
     */
    public static <T extends Throwable> void close(final Consumer<T> errConsumer, Iterable<? extends AutoCloseable> theCloseables) {

        // Every element is closed even if an earlier one fails. The first throwable is primary and
        // later ones are attached to it as suppressed.
        Throwable aEx = null;
        for (AutoCloseable aToClose : theCloseables) {
            try {
                if (aToClose != null) {
                    aToClose.close();
                }
            } catch (Throwable t) {
                if (aEx == null) {
                    aEx = t;
                } else {
                    aEx.addSuppressed(t);
                }
            }
        }

        if (aEx != null) {
            errConsumer.accept((T) aEx);
        }
    }


    /**
     * Closes <em>all</em> the given {@link java.lang.AutoCloseable Closeables}, supressing / reporting exceptions
     */
    public static <T extends Throwable> void close(final Consumer<T> errConsumer, AutoCloseable... theCloseables) {
        close(errConsumer, Arrays.asList(theCloseables));
    }

    /**
     * Closes <em>all</em> the given {@link java.lang.AutoCloseable Closeables}, supressing and attaching any exceptions to the given exception.
     * <pre>
     *      try {
     *         <..>
     *      } finally {
     *         closeSuppressedBy(e, closeable1, closeable2, closeable3);
     *      }
     * </pre>
     */
    public static void closeSuppressedBy(Exception theE, AutoCloseable... theCloseables) {

        // Nothing is thrown. Every close failure is attached to theE, which must be non-null if
        // any close fails.
        for (AutoCloseable aToClose : theCloseables) {
            try {
                if (aToClose != null) {
                    aToClose.close();
                }
            } catch (Throwable t) {
                theE.addSuppressed(t);
            }
        }

    }

    /**
     * Return a new AutoCloser
     */
    public static AutoCloser create() {
        return new AutoCloser();
    }

    /**
     * addFirst plus removeFirst closes resources in reverse order of registration.
     */
    private final Deque<AutoCloseable> stack = new ArrayDeque<>(4);
    private Throwable thrown;

    private AutoCloser() {
    }

    public <C extends AutoCloseable> C register(@Nullable C theCloseable) {
        if (theCloseable != null) {
            // Null is ignored and returned, so register(acquire()) can be written inline.
            stack.addFirst(theCloseable);
        }
        return theCloseable;
    }

    public RuntimeException rethrow(Throwable e) throws Exception {
        Preconditions.checkNotNull(e, "exception must be non null to rethrow");

        // Recorded so close() adds its own failures to this exception as suppressed instead of
        // throwing them.
        thrown = e;
        // rethrow the given exception as is if it is an Exception
        Throwables.throwIfInstanceOf(e, Exception.class);

        // Only reached for a Throwable that is not an Exception, such as an Error. The
        // RuntimeException return type lets callers write "throw _c.rethrow(e)".
        throw new AssertionError(e);
    }


    @Override
    public void close() {
        // keep track of the previous throwable
        Throwable t = thrown;

        // now close the stack
        while (!stack.isEmpty()) {
            // Each resource is removed before closing, so a second close() closes nothing again.
            AutoCloseable closeable = stack.removeFirst();
            try {
                closeable.close();
            } catch (Throwable e) {
                if (t == null) {
                    t = e;
                } else {
                    suppress(t, e);
                }
            }
        }

        // if nothing ever got thrown, throw up on an exception from closing (if any)
        if (thrown == null && t != null) {
            // this will only ever help rethrow unchecked exceptions
            Throwables.throwIfUnchecked(t);

            // Reached only for a checked close failure when rethrow was never called. Unchecked
            // failures were already thrown above.
            throw new AssertionError(t);
        }
    }

    private void suppress(Throwable thrown, Throwable suppressed) {
        // addSuppressed throws IllegalArgumentException when given the same object, so
        // self-suppression is skipped.
        if (thrown != suppressed) {
            thrown.addSuppressed(suppressed);
        }
    }

    /**
     * Apply an action to a closeable (potentially changing the type), closing properly on errors.
     */
    public static <O, I extends AutoCloseable, E extends Exception> O applyAndCloseOnError(I theClosable, Function<I,O> theAction, Function<Throwable,E> theErrMapper) throws E {
        // On success the closable stays open and remains the caller's. If closing after a failure
        // itself fails, that RuntimeException propagates and theErrMapper is not applied.
        try {
            return theAction.apply(theClosable);
        } catch (Throwable e) {
            close(theClosable);
            throw theErrMapper.apply(e);
        }
    }
}
