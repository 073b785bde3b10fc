package com.selrobex.drasator.virtual.vega;

/**
 * Interface for classes that are ordered by an enum constant.
 */
public interface ClassOrder<E extends Enum<E>> {
    /**
     * @return the Enum defining the order.
     */
    E order();

    /**
     * Compares the enum order of the classes.
     */
    default int compareOrder(ClassOrder<E> c) {
        // Reversed subtraction: the receiver with the lower ordinal compares as greater.
        return c.order().ordinal() - order().ordinal();
    }

}
