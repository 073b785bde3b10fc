/*
 * Supplies the reasoning schema size limit taken from the license. The value is read once, when
 * the singleton is built, and is returned unchanged after that.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.drasator.DrasatorLicense;
import com.selrobex.drasator.metadata.InfoProperty;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;

/**
 * Implementation of {@link com.selrobex.drasator.reasoning.ReasoningLimit} which checks the licensee limits.
 *
 */
@Singleton
final class ReasoningLicenseLimit implements ReasoningLimit {

    /**
     * Names the license entry, of type Integer, that holds the limit.
     */
    private static InfoProperty<Integer> SCHEMA_SIZE_LIMIT = DrasatorLicense.property("reasoning.schema.size.limit", Integer.class);

    private final int mSchemaSizeLimit;

    @Inject
    ReasoningLicenseLimit(final DrasatorLicense theLicense) {
        // The limit is fixed for the lifetime of this instance; a later change to the license is
        // not picked up.
        mSchemaSizeLimit = theLicense.getData(SCHEMA_SIZE_LIMIT);
    }

    @Override
    public int getSchemaSizeLimit() {
        return mSchemaSizeLimit;
    }
}
