/*
 * Keeps the external cluster details and server details handed to initialize; the code shown does
 * nothing else with them.
 */
package com.selrobex.drasator.externalcompute.emrserverless.analyze;

import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.analytics.ExternalComputeAnalyticsJobManager;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;

public class EMRServerlessGraphAnalyticsJobManager implements ExternalComputeAnalyticsJobManager {

    private ExternalClusterDetails externalClusterDetails;
    private DrasatorServerDetails drasatorServerDetails;

    /**
     * initialize only stores both arguments, replacing any values from an earlier call, and checks
     * neither for null.
     */
    @Override
    public void initialize(final ExternalClusterDetails externalClusterDetails,
                           final DrasatorServerDetails drasatorServerDetails) throws ExternalComputeException {
        this.externalClusterDetails = externalClusterDetails;
        this.drasatorServerDetails = drasatorServerDetails;
    }
}
