/*
 * Stores the external cluster details and server details passed to initialize in two fields. The
 * class declares no other operation, so initialize is its whole behavior here.
 */
package com.selrobex.drasator.externalcompute.spark.analyze;

import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.analytics.ExternalComputeAnalyticsJobManager;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;

public class SparkGraphAnalyticsJobManager implements ExternalComputeAnalyticsJobManager {

    private ExternalClusterDetails externalClusterDetails;

    private DrasatorServerDetails drasatorServerDetails;

    @Override
    public void initialize(ExternalClusterDetails externalClusterDetails,
                           DrasatorServerDetails drasatorServerDetails)
            throws ExternalComputeException {
        // Both references are kept as given, null included, and a later initialize call replaces
        // them.
        this.externalClusterDetails = externalClusterDetails;
        this.drasatorServerDetails = drasatorServerDetails;

    }
}
