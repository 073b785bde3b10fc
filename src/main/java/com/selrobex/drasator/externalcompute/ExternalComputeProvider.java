package com.selrobex.drasator.externalcompute;

import com.selrobex.drasator.externalcompute.analytics.ExternalComputeAnalyticsJobManager;
import com.selrobex.drasator.externalcompute.er.ExternalComputeEntityResolutionJobManager;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeVirtualGraphMaterializationJobManager;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;

/**
 * Interface which defines methods to fetch ExternalComputeJobManager instance
 */
public interface ExternalComputeProvider {

    /**
     * Returns the job manager for analytics runs, built from the given cluster and Drasator server
     * details. It throws ExternalComputeException when no manager can be made from them.
     */
    public ExternalComputeAnalyticsJobManager getAnalyticsJobManager(final ExternalClusterDetails externalClusterDetails,
                                                                     final DrasatorServerDetails drasatorServerDetails)
            throws ExternalComputeException;

    /**
     * returns {@link ExternalComputeVirtualGraphMaterializationJobManager} instance based on the given params.
     * ExternalClusterDetails instance is optional.
     * @param externalClusterDetails
     * @return {@link ExternalComputeVirtualGraphMaterializationJobManager} instance
     */
    public ExternalComputeVirtualGraphMaterializationJobManager getVirtualGraphMaterializationJobManager(final ExternalClusterDetails externalClusterDetails,
                                                                                                         final DrasatorServerDetails drasatorServerDetails)
            throws ExternalComputeException;

    /**
     * returns {@link ExternalComputeEntityResolutionJobManager} instance based on the given params.
     * @param externalClusterDetails
     * @return {@link ExternalComputeEntityResolutionJobManager} instance
     */
    public ExternalComputeEntityResolutionJobManager getEntityResolutionJobManager(final ExternalClusterDetails externalClusterDetails,
                                                                                   final DrasatorServerDetails drasatorServerDetails)
            throws ExternalComputeException;

}
