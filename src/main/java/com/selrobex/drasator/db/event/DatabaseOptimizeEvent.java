package com.selrobex.drasator.db.event;

/**
 * Indicates that a database has been optimized.
 * <p>
 * The {@link #getSource() source} of this event will be the beneficiary of the optimization (e.g. a database).
 * </p>
 */
public final class DatabaseOptimizeEvent extends DatabaseEvent {

    /**
     * The name is passed unchanged to DatabaseEvent.
     */
    public DatabaseOptimizeEvent(final String theName) {
        super(theName);
    }
}
