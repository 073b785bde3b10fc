package com.selrobex.drasator.externalcompute.analytics;

import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;

public interface ExternalComputeAnalyticsJobManager {
/**
 * Prepares the manager for one external cluster and Drasator server. Setup failures are reported as
 * ExternalComputeException.
 */
void initialize(ExternalClusterDetails externalCusterDetails, DrasatorServerDetails drasatorServerDetails)
    throws ExternalComputeException;
}
