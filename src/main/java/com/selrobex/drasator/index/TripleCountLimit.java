package com.selrobex.drasator.index;

import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.metadata.InfoProperty;
import com.selrobex.drasator.metadata.MetaProperty;

/**
 * An interface defining different way of limiting the number of triples that can be added to a database.
 */
public interface TripleCountLimit {

    /**
     * Useful constant for when the count limit is not something that should be imposed.
     */
    TripleCountLimit UNLIMITED = new TripleCountLimit() {

        // Long.MAX_VALUE for both limits stands for "no limit"; TripleCountDatabaseLimit uses the
        // same value for its server limit.
        @Override
        public long getDatabaseLimit() {
            return Long.MAX_VALUE;
        }

        @Override
        public long getServerLimit() {
            return Long.MAX_VALUE;
        }

        // This accepts every count pair and never throws DrasatorLicenseException.
        @Override
        public void ensureLimit(final long currentCount, final long updateCount) {
            // No-op
        }
    };

    /**
     * The database-specific limit property key used to get the default value from the license.
     */
    public static final InfoProperty<Long> LICENSE_DB_KEY = DrasatorLicense.property("index.limit", Long.MAX_VALUE);

    /**
     * The server-wide limit property key used to get the default value from the license.
     */
    public static final InfoProperty<Long> LICENSE_SERVER_KEY = DrasatorLicense.property("server.triple.limit", Long.MAX_VALUE);

    /**
     * The property used to configure a limit on the number of triples in a database.
     *
     * @see TripleCountDatabaseLimit
     */
    public static final InfoProperty<TripleCountLimit> CONFIG_OPTION = (InfoProperty) MetaProperty.info("server.triple.limit", TripleCountLimit.UNLIMITED).index().temporary().build();

    /**
     * Return the limit for the current database.
     */
    long getDatabaseLimit();

    /**
     * Return the total Triple Count Limit for the server, irrespective of which database.
     */
    long getServerLimit();

    /**
     * Ensure the current limit is not exceeded when comparing the current index size and current count against the limit.
     *
     * @param currentCount
     *            the current number of triples in the index
     * @param updateCount
     *            the number of triples to be added in the transaction
     * @throws DrasatorLicenseException
     *             if the {@code currentCount} plus the {@code updateCount} is greater than the limit.
     */
    void ensureLimit(long currentCount, long updateCount) throws DrasatorLicenseException;

}
