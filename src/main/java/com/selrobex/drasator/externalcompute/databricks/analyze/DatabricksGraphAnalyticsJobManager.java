/*
 * Databricks graph analytics manager that stores the cluster and server details passed to
 * initialize. DatabricksComputeProvider calls initialize straight after constructing it.
 */
package com.selrobex.drasator.externalcompute.databricks.analyze;

import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.analytics.ExternalComputeAnalyticsJobManager;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;

/**
 * Implementation for Drasator External Compute Graph Analytics using Databricks.
 *
 */
public class DatabricksGraphAnalyticsJobManager implements ExternalComputeAnalyticsJobManager {

    /**
     * Both fields stay null until initialize runs.
     */
    private ExternalClusterDetails externalClusterDetails;
    private DrasatorServerDetails drasatorServerDetails;
    @Override
    public void initialize(ExternalClusterDetails externalClusterDetails, DrasatorServerDetails drasatorServerDetails)
            throws ExternalComputeException
    {
        // Assigns the arguments as given, nulls included, and throws nothing despite declaring
        // ExternalComputeException.
        this.externalClusterDetails = externalClusterDetails;
        this.drasatorServerDetails = drasatorServerDetails;
    }
}
