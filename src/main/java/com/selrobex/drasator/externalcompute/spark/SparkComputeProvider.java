/*
 * Supplies Spark-backed job managers for analytics, virtual graph materialization and entity
 * resolution. Each getter builds a new manager and calls its initialize with the given cluster and
 * server details. It returns the manager only after initialize returns. No manager is cached or
 * shared, so every call yields a separate instance.
 */
package com.selrobex.drasator.externalcompute.spark;

import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.ExternalComputeProvider;
import com.selrobex.drasator.externalcompute.analytics.ExternalComputeAnalyticsJobManager;
import com.selrobex.drasator.externalcompute.er.ExternalComputeEntityResolutionJobManager;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeVirtualGraphMaterializationJobManager;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;
import com.selrobex.drasator.externalcompute.spark.analyze.SparkGraphAnalyticsJobManager;
import com.selrobex.drasator.externalcompute.spark.er.SparkEntityResolutionJobManager;
import com.selrobex.drasator.externalcompute.spark.materialize.SparkVirtualGraphMaterializationJobManager;

/**
 * Holds no fields, so one provider can serve any number of calls.
 */
public class SparkComputeProvider implements ExternalComputeProvider {


    /**
     * Returns a fresh SparkGraphAnalyticsJobManager; a caller that needs the same manager again
     * must keep this reference.
     */
    @Override
    public ExternalComputeAnalyticsJobManager getAnalyticsJobManager(final ExternalClusterDetails externalClusterDetails,
                                                                     final DrasatorServerDetails drasatorServerDetails) throws ExternalComputeException {

        SparkGraphAnalyticsJobManager sparkGraphAnalyzer = new SparkGraphAnalyticsJobManager();
        sparkGraphAnalyzer.initialize(externalClusterDetails, drasatorServerDetails);
        return sparkGraphAnalyzer;
    }

    /**
     * Follows the same create, initialize and return sequence, giving a new
     * SparkVirtualGraphMaterializationJobManager on every call.
     */
    @Override
    public ExternalComputeVirtualGraphMaterializationJobManager getVirtualGraphMaterializationJobManager(final ExternalClusterDetails externalClusterDetails,
                                                                                                         final DrasatorServerDetails drasatorServerDetails) throws ExternalComputeException {
        SparkVirtualGraphMaterializationJobManager sparkGraphVirtualMaterializer = new SparkVirtualGraphMaterializationJobManager();
        sparkGraphVirtualMaterializer.initialize(externalClusterDetails, drasatorServerDetails);
        return sparkGraphVirtualMaterializer;
    }


    /**
     * Follows the same sequence for entity resolution; if initialize throws, the exception
     * propagates and no manager is returned.
     */
    @Override
    public ExternalComputeEntityResolutionJobManager getEntityResolutionJobManager(ExternalClusterDetails theExternalClusterDetails, DrasatorServerDetails theDrasatorServerDetails) throws ExternalComputeException {
        SparkEntityResolutionJobManager aSparkEntityResolver = new SparkEntityResolutionJobManager();
        aSparkEntityResolver.initialize(theExternalClusterDetails, theDrasatorServerDetails);
        return aSparkEntityResolver;
    }


}
