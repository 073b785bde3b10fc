package com.selrobex.drasator.triggers;

import java.util.Collection;

/**
 * Implementations return the receivers for one database, given by name.
 */
public interface ReceiverLoader {
    /**
     * Load the receivers from database
     * @param theDb the database name that receivers are loaded
     * @return The loaded trigger receivers from the database theDb
     */
    Collection<TriggerReceiver> load(final String theDb);

}
