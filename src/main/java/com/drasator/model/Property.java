package com.drasator.model;

import java.util.Optional;
import java.util.OptionalInt;

/**
 * A property defines a binary relationship between a domain and a range.
 *
 */
public interface Property extends Term {
    /**
     * Returns the domain of this property. All properties are scoped to a
     * particular class or datatype which defines the possible instances that
     * may use this property in a relationship.
     *
     * @return the domain of this property
     */
    Type getDomain();

    /**
     * Returns the range of this property, if one was set.
     *
     * @return the range of this property, if one was set
     */
    Optional<Type> getRange();

    /**
     * Returns the minimum cardinality for this property, if one was set.
     *
     * @return the min cardinality for this property, if one was set.
     */
    OptionalInt getMinCardinality();

    /**
     * Returns the maximum cardinality for this property, if one was set.
     *
     * @return the max cardinality for this property, if one was set.
     */
    OptionalInt getMaxCardinality();
}
