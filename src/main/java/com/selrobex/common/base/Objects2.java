/*
 * Casts an object, failing with a formatted IllegalArgumentException instead of a
 * ClassCastException when the type does not match.
 */
package com.selrobex.common.base;

/**
 * Checks on objects.
 */
public final class Objects2 {

    private Objects2() {
        throw new AssertionError();
    }

    /**
     * Returns the object cast to the class; null stays null (as {@link Class#cast} has it: an absent builder or
     * optional value passes).
     *
     * @param theMessage the message of the exception thrown when the object is not an instance of the class, a
     *                   {@link String#format} pattern (a {@code {}} stands for {@code %s}) of the given arguments
     * @throws IllegalArgumentException if the object is not null and not an instance of the class
     */
    public static <T> T castTo(final Object theObject, final Class<T> theClass, final String theMessage, final Object... theArgs) {
        if (theObject != null && !theClass.isInstance(theObject)) {
            // The message is built only on failure; castTo(x, String.class, "Expected text for
            // {}", "name") reports Expected text for name.
            throw new IllegalArgumentException(String.format(theMessage.replace("{}", "%s"), theArgs));
        }
        return theClass.cast(theObject);
    }
}
