/*
 * Factory that hands out EMR Serverless job managers for analytics, virtual graph materialization
 * and entity resolution. Each call builds a new manager and runs its initialize with the given
 * cluster and server details before returning it, so callers get either a ready manager or the
 * ExternalComputeException raised during setup. Nothing is cached or shared between calls, so two
 * calls with the same details produce two independent managers.
 */
package com.selrobex.drasator.externalcompute.emrserverless;

import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.ExternalComputeProvider;
import com.selrobex.drasator.externalcompute.analytics.ExternalComputeAnalyticsJobManager;
import com.selrobex.drasator.externalcompute.emrserverless.analyze.EMRServerlessGraphAnalyticsJobManager;
import com.selrobex.drasator.externalcompute.emrserverless.er.EMRServerlessEntityResolutionJobManager;
import com.selrobex.drasator.externalcompute.emrserverless.materialize.EMRServerlessVirtualGraphMaterializationJobManager;
import com.selrobex.drasator.externalcompute.er.ExternalComputeEntityResolutionJobManager;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeVirtualGraphMaterializationJobManager;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;

public class EMRServerlessComputeProvider implements ExternalComputeProvider {

    /**
     * Holds no state, so one instance can serve any number of clusters and calls.
     */
    public EMRServerlessComputeProvider() {
    }

    @Override
    public ExternalComputeAnalyticsJobManager getAnalyticsJobManager(ExternalClusterDetails externalClusterDetails, DrasatorServerDetails drasatorServerDetails) throws ExternalComputeException {
        EMRServerlessGraphAnalyticsJobManager emrServerlessGraphAnalyzer = new EMRServerlessGraphAnalyticsJobManager();
        emrServerlessGraphAnalyzer.initialize(externalClusterDetails, drasatorServerDetails);
        return emrServerlessGraphAnalyzer;
    }

    @Override
    public ExternalComputeVirtualGraphMaterializationJobManager getVirtualGraphMaterializationJobManager(ExternalClusterDetails externalClusterDetails, DrasatorServerDetails drasatorServerDetails) throws ExternalComputeException {
        EMRServerlessVirtualGraphMaterializationJobManager emrServerlessVirtualGraphMaterializer = new EMRServerlessVirtualGraphMaterializationJobManager();
        emrServerlessVirtualGraphMaterializer.initialize(externalClusterDetails, drasatorServerDetails);
        return emrServerlessVirtualGraphMaterializer;
    }

    /**
     * Follows the same pattern as the two getters above: a new instance per call, initialized
     * before it is returned.
     */
    @Override
    public ExternalComputeEntityResolutionJobManager getEntityResolutionJobManager(ExternalClusterDetails theExternalClusterDetails, DrasatorServerDetails theDrasatorServerDetails) throws ExternalComputeException {
        EMRServerlessEntityResolutionJobManager emrServerlessEntityResolver = new EMRServerlessEntityResolutionJobManager();
        emrServerlessEntityResolver.initialize(theExternalClusterDetails, theDrasatorServerDetails);
        return emrServerlessEntityResolver;
    }


}
