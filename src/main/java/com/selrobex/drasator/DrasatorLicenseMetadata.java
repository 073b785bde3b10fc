/*
 * Holds license-data property keys; the voicebox count limit falls back to 0 through
 * getDataOrDefault.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.metadata.InfoProperty;

public abstract class DrasatorLicenseMetadata {

    private DrasatorLicenseMetadata() {
        throw new AssertionError();
    }

    public static final InfoProperty<Integer> VOICEBOX_COUNT_LIMIT = DrasatorLicense.property("voicebox.count.limit", 0);
}
