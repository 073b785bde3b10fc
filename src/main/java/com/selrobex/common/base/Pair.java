/*
 * Holds two values of any types, possibly null, and offers static helpers for using pairs in
 * streams. They turn map entries into pairs and collect pairs back into a map, sort pairs, and
 * adapt two-argument functions, consumers and predicates into one-argument ones that take a pair.
 * The fields are final and public. The accessor methods exist so that method references such as
 * Pair::first can be used, for example by toMap.
 */
package com.selrobex.common.base;

import java.util.Comparator;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * An immutable pair of values.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public final class Pair<A, B> {

    public final A first;

    public final B second;

    private Pair(final A theFirst, final B theSecond) {
        first = theFirst;
        second = theSecond;
    }

    /**
     * Does not check for null, so either value may be null.
     */
    public static <A, B> Pair<A, B> create(final A theFirst, final B theSecond) {
        return new Pair<>(theFirst, theSecond);
    }

    /**
     * Creates a pair of the given value and the result of the function on it.
     */
    public static <A, B> Pair<A, B> createFromFirst(final A theFirst, final Function<? super A, ? extends B> theFunction) {
        // The function is applied once, right here, so the second value is computed eagerly and
        // not each time it is read.
        return new Pair<>(theFirst, theFunction.apply(theFirst));
    }

    public A first() {
        return first;
    }

    public B second() {
        return second;
    }

    /**
     * Returns a function turning a map entry into a pair of its key and value.
     */
    public static <A, B> Function<Map.Entry<A, B>, Pair<A, B>> fromMapEntry() {
        // Reads the key and the value when the function is applied, so later changes through the
        // entry do not reach the pair.
        return theEntry -> create(theEntry.getKey(), theEntry.getValue());
    }

    /**
     * Returns the entries of the map as a stream of pairs; a null map (an option not given) has none.
     */
    public static <A, B> Stream<Pair<A, B>> streamMap(final Map<A, B> theMap) {
        // Returns a lazy stream over the map's entry set; each entry becomes a pair only when the
        // stream reaches it.
        return theMap == null ? Stream.empty() : theMap.entrySet().stream().map(fromMapEntry());
    }

    /**
     * Returns a collector of pairs into a map from the first to the second values, in encounter order; a key occurring
     * twice is an error.
     */
    public static <A, B> Collector<Pair<A, B>, ?, Map<A, B>> toMap() {
        // The merge function always throws, so the first repeated key fails the collection with
        // IllegalStateException naming both values. LinkedHashMap keeps the keys in the order the
        // pairs arrived.
        return Collectors.toMap(Pair::first, Pair::second, (theOld, theNew) -> {
            throw new IllegalStateException("Duplicate key for values " + theOld + " and " + theNew);
        }, LinkedHashMap::new);
    }

    /**
     * Returns a comparator of pairs that compares the first values, then the second ones, by their natural order.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static <A, B> Comparator<Pair<A, B>> comparator() {
        return (thePair1, thePair2) -> {
            // The raw casts mean a first or second value that is not Comparable throws
            // ClassCastException only when compared, and a null value on the left throws
            // NullPointerException. For example, (1, "b") against (1, "a") compares 1 with 1, gets
            // 0, then compares "b" with "a" and returns a positive number.
            final int aResult = ((Comparable) thePair1.first).compareTo(thePair2.first);
            return aResult != 0 ? aResult : ((Comparable) thePair1.second).compareTo(thePair2.second);
        };
    }

    /**
     * Returns a function applying the given function to the first value of a pair.
     */
    public static <A, B, C> Function<Pair<A, B>, Pair<C, B>> liftOverFirst(final Function<? super A, ? extends C> theFunction) {
        // The second value is passed through unchanged, so only the type of the first slot
        // changes.
        return thePair -> create(theFunction.apply(thePair.first), thePair.second);
    }

    /**
     * Returns a function applying the given function to the second value of a pair.
     */
    public static <A, B, C> Function<Pair<A, B>, Pair<A, C>> liftOverSecond(final Function<? super B, ? extends C> theFunction) {
        // The first value is passed through unchanged, so only the type of the second slot
        // changes.
        return thePair -> create(thePair.first, theFunction.apply(thePair.second));
    }

    /**
     * Returns a function of pairs that applies the given function to both values.
     */
    public static <A, B, R> Function<Pair<A, B>, R> pairBiFunction(final BiFunction<? super A, ? super B, ? extends R> theFunction) {
        return thePair -> theFunction.apply(thePair.first, thePair.second);
    }

    /**
     * Returns a consumer of pairs that passes both values to the given consumer.
     */
    public static <A, B> Consumer<Pair<? extends A, ? extends B>> pairBiConsumer(final BiConsumer<? super A, ? super B> theConsumer) {
        return thePair -> theConsumer.accept(thePair.first, thePair.second);
    }

    /**
     * Returns a predicate of pairs that tests both values with the given predicate.
     */
    public static <A, B> Predicate<Pair<A, B>> pairBiPredicate(final BiPredicate<? super A, ? super B> thePredicate) {
        return thePair -> thePredicate.test(thePair.first, thePair.second);
    }

    /**
     * Returns the two values of the pair as a stream, the first then the second.
     */
    public static <T> Stream<T> toStream(final Pair<? extends T, ? extends T> thePair) {
        return Stream.of(thePair.first, thePair.second);
    }

    @Override
    public boolean equals(final Object theObj) {
        // Identity shortcut before the field comparison.
        if (theObj == this) {
            return true;
        }
        // Also rejects null, since instanceof is false for null.
        if (!(theObj instanceof Pair)) {
            return false;
        }
        final Pair<?, ?> aOther = (Pair<?, ?>) theObj;
        // The type parameters are not compared, only the values; Objects.equals treats two nulls
        // as equal.
        return Objects.equals(first, aOther.first) && Objects.equals(second, aOther.second);
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal pairs get equal hash codes.
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        // For example, the pair of 1 and null prints as "(1, null)".
        return "(" + first + ", " + second + ")";
    }
}
