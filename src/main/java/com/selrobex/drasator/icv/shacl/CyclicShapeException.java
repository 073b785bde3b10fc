/*
 * Unchecked exception that carries the shape at which a cycle was found, so callers can report it.
 */
package com.selrobex.drasator.icv.shacl;

/**
 * Thrown when the validation of a shape reaches the same shape again (e.g. through sh:node), which the
 * validator does not support.
 */
public class CyclicShapeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so serialization drops the shape and getShape returns null after deserialization.
     */
    private final transient Shape shape;

    public CyclicShapeException(Shape theShape) {
        super("Cyclic shape detected: " + theShape.getResource());
        shape = theShape;
    }

    /**
     * The shape found again in its own validation
     */
    public Shape getShape() {
        return shape;
    }
}
