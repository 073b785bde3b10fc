/*
 * Creates a new Databricks job manager for each of three kinds of work: graph analytics, virtual
 * graph materialization and entity resolution. Each method builds a manager, calls initialize with
 * the cluster and server details, and returns it. The provider keeps no state, so every call gives
 * the caller its own independent instance. Any ExternalComputeException thrown by initialize
 * reaches the caller, and no manager is returned in that case.
 */
package com.selrobex.drasator.externalcompute.databricks;

import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.ExternalComputeProvider;
import com.selrobex.drasator.externalcompute.analytics.ExternalComputeAnalyticsJobManager;
import com.selrobex.drasator.externalcompute.databricks.analyze.DatabricksGraphAnalyticsJobManager;
import com.selrobex.drasator.externalcompute.databricks.er.DatabricksEntityResolutionJobManager;
import com.selrobex.drasator.externalcompute.databricks.materialize.DatabricksVirtualGraphMaterializationJobManager;
import com.selrobex.drasator.externalcompute.er.ExternalComputeEntityResolutionJobManager;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeVirtualGraphMaterializationJobManager;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;

/*
Databricks implementation to expose provider capabilities
 */
public class DatabricksComputeProvider implements ExternalComputeProvider {

    @Override
    public ExternalComputeAnalyticsJobManager getAnalyticsJobManager(ExternalClusterDetails externalClusterDetails, DrasatorServerDetails drasatorServerDetails)
            throws ExternalComputeException {
        DatabricksGraphAnalyticsJobManager databricksComputeAnalyzer = new DatabricksGraphAnalyticsJobManager();
        // initialize must run before the manager is returned, so a caller never receives one that
        // has not been given its cluster and server details.
        databricksComputeAnalyzer.initialize(externalClusterDetails, drasatorServerDetails);
        return databricksComputeAnalyzer;
    }

    @Override
    public ExternalComputeVirtualGraphMaterializationJobManager getVirtualGraphMaterializationJobManager(
            ExternalClusterDetails externalClusterDetails,
            DrasatorServerDetails drasatorServerDetails
    ) throws ExternalComputeException {
        // The variable has the interface type here, while the analytics method uses the concrete
        // class; the call order and the result are the same.
        ExternalComputeVirtualGraphMaterializationJobManager externalComputeVirtualGraphMaterializationJobManager = new DatabricksVirtualGraphMaterializationJobManager();
        externalComputeVirtualGraphMaterializationJobManager.initialize(externalClusterDetails, drasatorServerDetails);
        return externalComputeVirtualGraphMaterializationJobManager;
    }

    @Override
    public ExternalComputeEntityResolutionJobManager getEntityResolutionJobManager(ExternalClusterDetails externalClusterDetails, DrasatorServerDetails drasatorServerDetails)
            throws ExternalComputeException {
        // A new manager is built on every call, so two entity resolution requests never share one
        // manager.
        ExternalComputeEntityResolutionJobManager databricksEntityResolver = new DatabricksEntityResolutionJobManager();
        databricksEntityResolver.initialize(externalClusterDetails, drasatorServerDetails);
        return databricksEntityResolver;
    }
}
