/*
 * Small adapters for java.util.function types: composing functions, turning a partial function
 * into a total one, spreading map entries into two-argument functions, and supplying a combiner
 * for sequential reductions. Each returns a new lambda and holds no state of its own.
 */
package com.selrobex.common.base;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * Helpers for functions and lambdas.
 */
public final class Functional {

    private Functional() {
        throw new AssertionError();
    }

    /**
     * Returns {@code x -> theFirst(theSecond(x))}.
     */
    public static <A, B, C> Function<A, C> compose(final Function<? super B, ? extends C> theFirst,
                                                   final Function<? super A, ? extends B> theSecond) {
        // theSecond runs first: compose(String::length, Object::toString) applied to 123 gives 3.
        return theValue -> theFirst.apply(theSecond.apply(theValue));
    }

    /**
     * Returns the negation of the predicate.
     */
    public static <T> Predicate<T> negate(final Predicate<T> thePredicate) {
        return thePredicate.negate();
    }

    /**
     * Returns a function that applies the given partial function, or returns its argument where the partial function
     * gives {@code null}.
     */
    public static <T> UnaryOperator<T> wrapPartialWithIdentity(final Function<? super T, ? extends T> theFunction) {
        return theValue -> {
            // With a function that maps "a" to "b" and anything else to null, "a" yields "b" while
            // "c" yields "c" unchanged.
            final T aResult = theFunction.apply(theValue);
            return aResult == null ? theValue : aResult;
        };
    }

    /**
     * Returns a function of map entries applying the given function to the key and the value.
     */
    public static <K, V, R> Function<Map.Entry<K, V>, R> mapEntryBiFunction(final BiFunction<? super K, ? super V, ? extends R> theFunction) {
        return theEntry -> theFunction.apply(theEntry.getKey(), theEntry.getValue());
    }

    /**
     * Returns a consumer of map entries passing the key and the value to the given consumer.
     */
    public static <K, V> Consumer<Map.Entry<K, V>> mapEntryBiConsumer(final BiConsumer<? super K, ? super V> theConsumer) {
        return theEntry -> theConsumer.accept(theEntry.getKey(), theEntry.getValue());
    }

    /**
     * Returns a combiner for {@link java.util.stream.Stream#reduce(Object, BiFunction, BinaryOperator)} on a
     * sequential stream: it is never called there, and fails if it is (i.e. on a parallel stream).
     */
    public static <T> BinaryOperator<T> throwingCombiner() {
        // The three-argument reduce needs a combiner even when it only ever calls the accumulator;
        // throwing here makes an accidental parallel stream fail at once instead of merging
        // partial results.
        return (theFirst, theSecond) -> {
            throw new UnsupportedOperationException("Combining is not supported: the stream must be sequential");
        };
    }
}
