/*
 * Bridges iterables, iterators and closeable iterators to sequential streams, joins streams, and
 * flattens a stream of streams back into a closeable iterator. Lambdas that may throw checked
 * exceptions are adapted to the standard functional interfaces by unchecked and uncheckedConsumer.
 * These pass runtime exceptions through and wrap checked ones in UncheckedException.
 * forEachChecked runs such a consumer over a stream and turns the wrapper back into the consumer's
 * own exception, using UncheckedException.unwrap to undo any depth of wrapping.
 */
package com.selrobex.common.base;

import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * Utilities for {@link Stream streams}: streams over iterables and iterators, and lambdas that may throw checked
 * exceptions, which are passed through streams wrapped in an {@link UncheckedException}.
 */
public final class Streams {

    private Streams() {
        // Thrown so that even a reflective call of this private constructor fails, keeping the
        // class a holder of static methods only.
        throw new AssertionError();
    }

    /**
     * A supplier that may throw a checked exception.
     */
    @FunctionalInterface
    public interface CheckedSupplier<T> {
        T get() throws Exception;
    }

    /**
     * A consumer that may throw a checked exception.
     */
    @FunctionalInterface
    public interface CheckedConsumer<T> {
        void accept(T theValue) throws Exception;
    }

    /**
     * A function that may throw a checked exception.
     */
    @FunctionalInterface
    public interface CheckedFunction<T, R> {
        R apply(T theValue) throws Exception;
    }

    /**
     * Wraps a checked exception thrown inside a lambda run by a stream.
     */
    public static final class UncheckedException extends RuntimeException {

        private static final long serialVersionUID = 1L;

        public UncheckedException(final Throwable theCause) {
            super(theCause);
        }

        /**
         * Returns the exception wrapped by an {@code UncheckedException}, or the given one if it is not one.
         */
        public static Throwable unwrap(final Throwable theThrowable) {
            Throwable aResult = theThrowable;
            // Peels nested wrappers, e.g. a wrapper around a wrapper around an IOException yields
            // the IOException. A wrapper with a null cause is returned itself, and anything that
            // is not a wrapper, including null, is returned unchanged.
            while (aResult instanceof UncheckedException && aResult.getCause() != null) {
                aResult = aResult.getCause();
            }
            return aResult;
        }
    }

    private static UncheckedException wrap(final Exception theException) {
        // An exception that already is an UncheckedException is reused as is, so wrapping never
        // nests one wrapper inside another.
        return theException instanceof UncheckedException ? (UncheckedException) theException : new UncheckedException(theException);
    }

    /**
     * Returns a sequential stream over the elements of the iterable.
     */
    public static <T> Stream<T> stream(final Iterable<T> theIterable) {
        return StreamSupport.stream(theIterable.spliterator(), false);
    }

    /**
     * Returns a sequential stream over the remaining elements of the iterator.
     */
    public static <T> Stream<T> stream(final Iterator<T> theIterator) {
        // The number of elements is unknown, so the spliterator reports only ORDERED; the stream
        // pulls elements lazily as its terminal operation needs them, advancing the caller's
        // iterator.
        return StreamSupport.stream(Spliterators.spliteratorUnknownSize(theIterator, Spliterator.ORDERED), false);
    }

    /**
     * Returns a sequential stream over the remaining elements of the iterator whose spliterator reports the given
     * estimate of their number.
     */
    public static <T> Stream<T> stream(final Iterator<T> theIterator, final long theEstimatedSize) {
        // The estimate is only what estimateSize reports; tryAdvance still stops as soon as
        // hasNext is false, so a wrong estimate never adds or drops elements.
        return StreamSupport.stream(new Spliterators.AbstractSpliterator<T>(theEstimatedSize, Spliterator.ORDERED) {
            @Override
            public boolean tryAdvance(final Consumer<? super T> theAction) {
                if (!theIterator.hasNext()) {
                    return false;
                }
                theAction.accept(theIterator.next());
                return true;
            }
        }, false);
    }

    /**
     * Returns a sequential stream over the remaining elements of the iterator; closing the stream closes the
     * iterator.
     */
    public static <T> Stream<T> stream(final CloseableIterator<T> theIterator) {
        // The cast makes overload resolution pick the Iterator version; without it this call would
        // select this same method and recurse. onClose ties the iterator's close to closing the
        // stream.
        return stream((Iterator<T>) theIterator).onClose(theIterator::close);
    }

    /**
     * Returns the elements of the streams one after the other; closing the result closes them all.
     */
    @SafeVarargs
    public static <T> Stream<T> concat(final Stream<? extends T>... theStreams) {
        // Starting from an empty stream makes a call with no arguments give an empty stream. Each
        // step nests the result in one more Stream.concat, whose close closes both sides, so
        // closing the result reaches every argument.
        Stream<T> aResult = Stream.empty();
        for (Stream<? extends T> aStream : theStreams) {
            aResult = Stream.concat(aResult, aStream);
        }
        return aResult;
    }

    /**
     * Returns an iterator over the elements of all the inner streams; closing it closes the outer stream and the
     * inner stream being read.
     */
    public static <T> CloseableIterator<T> flatIterator(final Stream<? extends Stream<? extends T>> theStream) {
        final Stream<T> aFlat = theStream.flatMap(Function.identity());
        // The action given to toCloseable closes the flattened stream first and then the outer
        // stream.
        return CloseableIterator.toCloseable(aFlat.iterator(), () -> {
            aFlat.close();
            theStream.close();
        });
    }

    /**
     * Returns a collector of map entries into a map.
     */
    public static <K, V> Collector<Map.Entry<K, V>, ?, Map<K, V>> entriesToMap() {
        // Collectors.toMap throws IllegalStateException on a duplicate key and
        // NullPointerException on a null value, so the entries need distinct keys and non-null
        // values.
        return Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue);
    }

    /**
     * Passes each element of the stream to the consumer, in order, stopping at the first exception, which is thrown
     * unwrapped.
     */
    public static <T> void forEachChecked(final Stream<T> theStream, final CheckedConsumer<? super T> theConsumer) throws Exception {
        try {
            // A checked exception from the consumer leaves forEach wrapped, which ends the
            // traversal at that element.
            theStream.forEach(uncheckedConsumer(theConsumer));
        }
        catch (UncheckedException e) {
            // The innermost cause is rethrown when it is an Exception, e.g. an IOException from
            // the consumer reaches the caller as that IOException; a cause that is an Error or
            // another non-Exception throwable leaves the wrapper itself to be rethrown.
            final Throwable aCause = UncheckedException.unwrap(e);
            if (aCause instanceof Exception) {
                throw (Exception) aCause;
            }
            throw e;
        }
    }

    /**
     * Returns a consumer that runs the given one, wrapping a checked exception in an {@link UncheckedException}.
     */
    public static <T> Consumer<T> uncheckedConsumer(final CheckedConsumer<? super T> theConsumer) {
        return theValue -> {
            try {
                theConsumer.accept(theValue);
            }
            catch (RuntimeException e) {
                throw e;
            }
            catch (Exception e) {
                throw wrap(e);
            }
        };
    }

    /**
     * Returns a function that runs the given one, wrapping a checked exception in an {@link UncheckedException}.
     */
    public static <T, R> Function<T, R> unchecked(final CheckedFunction<? super T, ? extends R> theFunction) {
        return theValue -> {
            try {
                return theFunction.apply(theValue);
            }
            catch (RuntimeException e) {
                throw e;
            }
            catch (Exception e) {
                throw wrap(e);
            }
        };
    }
}
