/*
 * Declares a two-step conversion. Callers first ask canView whether an input can be shown as a
 * target type, then call as, which can still fail with the nested checked ViewException.
 */
package com.selrobex.common.view;

/**
 * A strategy that shows an object of one type as an object of another type (e.g. a connection as a connection of a
 * more specific kind).
 *
 * @param <Input>  the type of the objects viewed
 * @param <Output> the type they are viewed as
 */
public interface View<Input, Output> {

    /**
     * Returns the object viewed as the output type; called only when {@link #canView(Object, Class)} accepted it.
     */
    Output as(Input theInput) throws ViewException;

    /**
     * Returns whether this view can show the object as the given type.
     */
    boolean canView(Input theInput, Class<Output> theView);

    /**
     * Thrown when an object cannot be viewed as the type asked for.
     */
    class ViewException extends Exception {

        /**
         * Fixed, so serialized instances stay compatible while the fields stay the same.
         */
        private static final long serialVersionUID = 1L;

        public ViewException(final String theMessage) {
            super(theMessage);
        }

        /**
         * Keeps the failure underneath as the cause, next to the message.
         */
        public ViewException(final String theMessage, final Throwable theCause) {
            super(theMessage, theCause);
        }
    }
}
