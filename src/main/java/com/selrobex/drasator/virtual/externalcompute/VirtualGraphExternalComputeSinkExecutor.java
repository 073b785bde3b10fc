/*
 * Runs a virtual-graph materialization job on an external compute engine and waits for it to
 * finish. execute records the source graph, its mapping and its data source in the given options.
 * It then obtains a job manager either from a compute data source named in the options or from a
 * property string. It creates, runs and awaits a job built from those options. The job is cleaned
 * up once created, whatever the outcome, and a run that does not complete raises an exception.
 */
package com.selrobex.drasator.virtual.externalcompute;

import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeVirtualGraphMaterializationJobManager;
import com.selrobex.drasator.externalcompute.materialization.MaterializationJobConfig;
import com.selrobex.drasator.externalcompute.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatus;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatusType;
import com.selrobex.drasator.util.SinkExecutor;
import com.selrobex.drasator.virtual.ExtendedVirtualGraph;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.VirtualGraphService;
import com.selrobex.drasator.virtual.api.VirtualGraphOptions;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualGraphExternalComputeSinkExecutor implements SinkExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphExternalComputeSinkExecutor.class);
    final private Kernel mKernel;
    final private ExtendedVirtualGraph mExtendedVirtualGraph;
    final private DataSource mDataSource; //the data source backing the virtual graph

    /**
     * Attached to the job's run info in execute; not consulted directly here.
     */
    final private CancelCheck mCancelCheck;

    final private VirtualGraphService mVirtualGraphService;
    /**
     * Caller-supplied options; execute writes source details, and possibly the target database,
     * into this same object.
     */
    final private Options mExternalComputeOptions;

    public VirtualGraphExternalComputeSinkExecutor(final Kernel theKernel,
                                                   final ExtendedVirtualGraph theExtendedVirtualGraph,
                                                   final VirtualGraphService theVirtualGraphService,
                                                   final Options theOptions,
                                                   final DataSource theDataSource,
                                                   final CancelCheck check) {
        mKernel = theKernel;
        mExtendedVirtualGraph = theExtendedVirtualGraph;
        mDataSource = theDataSource;
        mCancelCheck = check;
        mVirtualGraphService = theVirtualGraphService;
        mExternalComputeOptions = theOptions;
    }

    @Override
    public void execute() {
        LOGGER.info("Starting VG materialization using external compute");
        try {
            final VirtualGraphRegistry virtualGraphRegistry = mVirtualGraphService.getRegistry();

            // These source details go into the options before the job configuration is built from
            // them below.
            mExternalComputeOptions.set(VirtualGraphExternalComputeOptions.SOURCE_GRAPH_NAME, mExtendedVirtualGraph.getName())
                    .set(VirtualGraphExternalComputeOptions.SOURCE_GRAPH_SMS_MAPPING, mExtendedVirtualGraph.getMappingsSms2(VirtualGraphOptions.getNamespacesOption(mExtendedVirtualGraph.getOptions())))
                    .set(VirtualGraphExternalComputeOptions.SOURCE_DATASOURCE, DataSource.getLocalName(mDataSource.getEntityName()))
                    .set(VirtualGraphExternalComputeOptions.SOURCE_DATASOURCE_PROPERTIES, mDataSource.getOptions());

            final ExternalComputeVirtualGraphMaterializationJobManager externalComputeVirtualGraphMaterializationJobManager;

            // A compute name takes precedence: only when it is absent is the compute property
            // string used.
            if (mExternalComputeOptions.contains(VirtualGraphExternalComputeOptions.COMPUTE_NAME)) {
                LOGGER.info("Starting VG materialization using external compute:: COMPUTE_NAME");
                /*Look up the compute data source by name in the registry*/
                final String computeSource = mExternalComputeOptions.get(VirtualGraphExternalComputeOptions.COMPUTE_NAME);
                // The name is turned into a data source term and looked up in the virtual graph
                // registry.
                final DataSource externalComputeDatasource = virtualGraphRegistry.getDataSource(DataSource.term(computeSource));

                // Cache target details, if any, are applied to the Properties returned for the
                // looked-up data source.
                buildCacheTargetProperties(externalComputeDatasource.getOptions());

                externalComputeVirtualGraphMaterializationJobManager = VirtualGraphExternalComputeIntegrator.getExternalComputeVirtualMaterializationJobManager(virtualGraphRegistry.getExternalCompute(),
                                                                                                                                                             externalComputeDatasource,
                                                                                                                                                             mKernel);
            } else {
                LOGGER.info("Starting VG materialization using external compute:: COMPUTE_PROPS");
                /*Create the props from the config string*/
                final String computeSourceProperties = mExternalComputeOptions.get(VirtualGraphExternalComputeOptions.COMPUTE_PROPS);
                final Properties externalComputeProperties = stringToProperties(computeSourceProperties);

                /*Override with the cache target details, if any*/
                buildCacheTargetProperties(externalComputeProperties);

                /*Build external compute from properties*/
                externalComputeVirtualGraphMaterializationJobManager = VirtualGraphExternalComputeIntegrator
                        .getExternalComputeVirtualMaterializerFromProperties(virtualGraphRegistry.getExternalCompute(),
                                externalComputeProperties,
                                mKernel);
            }

            // Built after buildCacheTargetProperties, so a target database taken from the cache
            // details is already in the options.
            final MaterializationJobConfig materializationJobConfig = VirtualGraphExternalComputeIntegrator.buildMaterializationConfigurationForDatasource(mExternalComputeOptions);
            // Creation sits outside the inner try, so cleanup runs only for a job that was
            // actually created.
            final ExternalComputeJobInfo externalComputeResourceInfo = (ExternalComputeJobInfo) externalComputeVirtualGraphMaterializationJobManager.createMaterializationJob(materializationJobConfig, false);

            try {

                final ExternalComputeRunInfo externalComputeRunInfo = externalComputeVirtualGraphMaterializationJobManager.runMaterializationJob(externalComputeResourceInfo);
                // The cancel check is attached to the run info before the blocking wait, which is
                // handed that same run info.
                externalComputeRunInfo.setCancelCheck(mCancelCheck);

                //wait for the job run to finish
                final ExternalComputeStatus externalComputeStatus = externalComputeVirtualGraphMaterializationJobManager.getExternalComputeJobRunStatusBlocking(externalComputeRunInfo, 20);
                // Any final status other than COMPLETED is a failure; the message names the target
                // database and carries the engine's status message.
                if (externalComputeStatus.getExternalComputeStatusType() != ExternalComputeStatusType.COMPLETED) {
                    throw new DrasatorException("Unable to create virtual graph for importing into " + mExternalComputeOptions.get(VirtualGraphExternalComputeOptions.TARGET_DATABASE_NAME) + "\n" + externalComputeStatus.getMessage());
                }
            } finally {
                // Releases the job whether the run succeeded, ended in another status or threw.
                externalComputeVirtualGraphMaterializationJobManager.cleanUp(externalComputeResourceInfo);
            }
        } catch (ExternalComputeException | JsonProcessingException theE) {
            theE.printStackTrace();
            LOGGER.error(theE.getMessage(), theE);
            // Both checked failures, including malformed cache details JSON, are logged and
            // rethrown unchecked, since execute declares none.
            throw new RuntimeException(theE);
        }
    }

    /**
     * Parses the CACHE_TARGET_DETAILS JSON and overwrites the host URL, user name and password
     * entries of the given properties, replacing any values that came from the compute source. It
     * also records the target database in the options. Null or empty details leave both untouched.
     */
    private void buildCacheTargetProperties(Properties aExternalComputeProperties) throws JsonProcessingException {
        String targetDetails = mExternalComputeOptions.get(VirtualGraphExternalComputeOptions.CACHE_TARGET_DETAILS);

        if (targetDetails != null && !targetDetails.isEmpty()) {
            ObjectMapper aObjectMapper = new ObjectMapper();
            VirtualGraphExternalComputeHints.ExternalComputeCacheTargetDetails.TargetCacheDetails aTargetCacheDetails = aObjectMapper.readValue(targetDetails, VirtualGraphExternalComputeHints.ExternalComputeCacheTargetDetails.TargetCacheDetails.class);

            aExternalComputeProperties.setProperty("drasator.host.url", aTargetCacheDetails.getHostUrl());
            aExternalComputeProperties.setProperty("drasator.user.name", aTargetCacheDetails.getUserName());
            aExternalComputeProperties.setProperty("drasator.user.password", aTargetCacheDetails.getPassword());
            mExternalComputeOptions.set(VirtualGraphExternalComputeOptions.TARGET_DATABASE_NAME, aTargetCacheDetails.getTargetDatabase());
        }
    }

    /**
     * Parses a semicolon-separated list of key=value pairs, splitting each only at its first
     * equals sign. For "a=1;b=x=y;c" the result is a=1 and b="x=y", while "c", having no equals
     * sign, is dropped. A repeated key keeps its last value, and keys and values are not trimmed.
     */
    private Properties stringToProperties(String properties) {
        Properties props = new Properties();
        // Split properties by semicolon
        String[] pairs = properties.split(";");
        for (String pair : pairs) {
            // Split each pair by the first equal sign
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                props.setProperty(kv[0], kv[1]);
            }
        }
        return props;
    }
}
