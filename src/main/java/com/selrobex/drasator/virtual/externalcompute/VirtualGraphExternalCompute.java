package com.selrobex.drasator.virtual.externalcompute;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.externalcompute.ExternalCompute;
import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.core.ExternalComputeUtil;
import com.selrobex.drasator.externalcompute.materialization.ExternalComputeVirtualGraphMaterializationJobManager;
import com.selrobex.drasator.externalcompute.materialization.MaterializationJobConfig;
import com.selrobex.drasator.externalcompute.response.ExternalComputeJobInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeRunInfo;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatus;
import com.selrobex.drasator.externalcompute.response.ExternalComputeStatusType;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.virtual.VirtualGraphImportDb;
import com.selrobex.drasator.virtual.VirtualGraphRegistry;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.drasator.stark.Values;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import shadow.com.google.inject.google.inject.Provider;

public class VirtualGraphExternalCompute extends VirtualGraphImportDb{
    /**
     * Registry used to look up compute data sources and to remove temporary graphs; the same
     * instance is also passed to the superclass.
     */
    final private VirtualGraphRegistry mRegistry;
    final private ExternalCompute mExternalCompute;
    /**
     * Kept as a provider and resolved with get() at each use, so every call sees the kernel
     * current at that moment.
     */
    final private Provider<Kernel> mKernelProvider;

    /**
     * The provider and registry go to the superclass and are also kept here for this class's own
     * lookups and cleanup.
     */
    public VirtualGraphExternalCompute(final Provider<Kernel> kernelProvider, final Consumer<Runnable> runner, final VirtualGraphRegistry mRegistry, final ExternalCompute theExternalCompute) {
        super(kernelProvider, runner, mRegistry);
        this.mKernelProvider = kernelProvider;
        this.mRegistry = mRegistry;
        this.mExternalCompute = theExternalCompute;
    }

    /**
     * Validates the text inputs, creates a temporary virtual graph from the mappings, and copies
     * it into namedGraph with a query that carries the external-compute hints. With removeAll true
     * the query is COPY, which replaces the target graph's contents; otherwise it is ADD, which
     * merges into them.
     */
    public void importDb(String database, @Nullable String dataSource, String dataSourcePropertiesString, String mappings, String namedGraph, String computeSource, String partitionColumn, boolean removeAll) throws ExternalComputeException {
        checkSingleLine(computeSource, "compute source");
        checkSingleLine(partitionColumn, "partition column");
        // namedGraph is spliced between angle brackets in the query, so characters such as '>' or
        // a space must be rejected before it gets there.
        checkIri(namedGraph);
        // A random UUID serves as a graph name that will not collide with an existing graph, and
        // it is removed again in the finally block.
        final String aSourceVGName = UUID.randomUUID().toString();
        createVg(database, dataSource, dataSourcePropertiesString, mappings, aSourceVGName);
        // The try opens only after createVg returns, so the removal below runs only for a graph
        // that was actually created.
        try {
            final StringBuilder queryBuilder = new StringBuilder();
            // A computeSource that names an external-compute data source travels as the name hint.
            // Any other value is passed as-is in the properties hint, for the query side to parse.
            if (ExternalComputeUtil.isExternalComputeDatasource(computeSource)) {
                queryBuilder.append(String.format("#pragma %s %s\n", VirtualGraphExternalComputeHints.EXTERNAL_COMPUTE_NAME.name(), computeSource));
            } else {
                queryBuilder.append(String.format("#pragma %s %s\n", VirtualGraphExternalComputeHints.EXTERNAL_COMPUTE_PROPS.name(), computeSource));
            }
            if (partitionColumn != null && !partitionColumn.isEmpty()) {
                queryBuilder.append(String.format("#pragma %s %s\n", VirtualGraphExternalComputeHints.EXTERNAL_COMPUTE_PARTITION_COLUMN.name(), partitionColumn));
            }
            queryBuilder.append(String.format("%s <%s> TO <%s>", removeAll ? "COPY" : "ADD", VirtualGraph.term(aSourceVGName), namedGraph));
            copyOrAddVg(database, aSourceVGName , queryBuilder.toString());
        } finally {
            // Runs whether the copy succeeded or threw. A super-user subject performs the removal,
            // so it does not depend on the caller's permissions.
            ShiroUtils.createSuperUser(mKernelProvider.get().getSecurityManager())
                    .execute(() -> mRegistry.removeGraph(aSourceVGName));
        }
    }

    /**
     * Accepts null. Rejects a value that contains either '\n' or '\r'.
     */
    private static void checkSingleLine(String theValue, String theName) throws ExternalComputeException {
        if (theValue != null && (theValue.indexOf('\n') >= 0 || theValue.indexOf('\r') >= 0)) {
            throw new ExternalComputeException("Invalid " + theName + ": line breaks are not allowed.");
        }
    }

    /**
     * A null IRI passes. Otherwise any character at or below 0x20 (space and control characters)
     * or any of <>"{}|^`\ is rejected, because those cannot appear inside an IRI written between
     * angle brackets.
     */
    private static void checkIri(String theIri) throws ExternalComputeException {
        if (theIri == null) {
            return;
        }
        for (int i = 0; i < theIri.length(); i++) {
            char c = theIri.charAt(i);
            if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
                throw new ExternalComputeException("Invalid named graph IRI: " + theIri);
            }
        }
    }

    /**
     * Materializes a CSV file that already sits on the external cluster into namedGraph of
     * database. theOptions is a "key=value;..." string for the CSV source, and computeSource is
     * read as in importDb. Every failure surfaces as a DrasatorException.
     */
    public void importFile(String database,
                           String theOptions,
                           String mappings,
                           String namedGraph,
                           String computeSource,
                           String theInputFilePath) throws ExternalComputeException {
        // Name given to the source graph in the job options, and removed from the registry in the
        // outer finally block on every path.
        final String vgName = UUID.randomUUID().toString();
        try {
            final ExternalComputeVirtualGraphMaterializationJobManager aExternalComputeVirtualGraphMaterializationJobManager;
            // Same choice as importDb: a data-source name must resolve to a Databricks JDBC
            // source, while any other string is parsed as "key=value;..." properties and must
            // select an EMR Serverless platform.
            if (ExternalComputeUtil.isExternalComputeDatasource(computeSource)) {
                DataSource computeDataSource = mRegistry.getDataSource(DataSource.term(computeSource));
                aExternalComputeVirtualGraphMaterializationJobManager =
                        VirtualGraphExternalComputeIntegrator.getExternalComputeVirtualMaterializationJobManager(mExternalCompute,
                                computeDataSource,
                                mKernelProvider.get());
            } else {
                aExternalComputeVirtualGraphMaterializationJobManager =
                        VirtualGraphExternalComputeIntegrator.getExternalComputeVirtualMaterializerFromProperties(mExternalCompute,
                                VirtualGraphExternalComputeIntegrator.convertStringToProperties(computeSource),
                                mKernelProvider.get());
            }

            // Checked before the monitor and the job exist, so a missing file fails without
            // creating any remote job.
            if (!aExternalComputeVirtualGraphMaterializationJobManager.doesFileExistsOnExternalCluster(theInputFilePath)) {
                throw new ExternalComputeException("Input file does not exist.");
            }

            // Registers the import as a query process for this database and user. The monitor is
            // later used as the run's cancel check, and try-with-resources closes it.
            try (ProcessMonitor aMonitor = mKernelProvider.get().getProcessManager()
                            .createMonitor(ProcessType.Query, null, database, ShiroUtils.getAuthenticatedUsername())) {
                // These options are the only input to the job config. SOURCE_DATASOURCE holds the
                // file path, which becomes csv.location.
                Options aExternalComputeOptions = Options.create();
                aExternalComputeOptions
                        .set(VirtualGraphExternalComputeOptions.SOURCE_GRAPH_NAME, vgName)
                        .set(VirtualGraphExternalComputeOptions.SOURCE_GRAPH_SMS_MAPPING, mappings)
                        .set(VirtualGraphExternalComputeOptions.SOURCE_DATASOURCE, theInputFilePath)
                        .set(VirtualGraphExternalComputeOptions.SOURCE_DATASOURCE_PROPERTIES, PropertiesBuilder.propertiesFromString(theOptions))
                        .set(VirtualGraphExternalComputeOptions.TARGET_GRAPH_NAME, Values.iri(namedGraph).toString())
                        .set(VirtualGraphExternalComputeOptions.TARGET_DATABASE_NAME, database);
                // This overload builds the CSV (file) form of the config, which adds quote and
                // separator defaults.
                MaterializationJobConfig aMaterializationJobConfig =
                        VirtualGraphExternalComputeIntegrator.getExternalComputeVirtualMaterializationJobManager(aExternalComputeOptions);
                ExternalComputeJobInfo aExternalComputeInfo =
                        (ExternalComputeJobInfo) aExternalComputeVirtualGraphMaterializationJobManager
                                .createMaterializationJob(aMaterializationJobConfig, false);
                ExternalComputeStatus aExternalComputeStatus;
                try {
                    ExternalComputeRunInfo aExternalComputeRunInfo =
                            aExternalComputeVirtualGraphMaterializationJobManager.runMaterializationJob(aExternalComputeInfo);
                    // Lets a cancel through the process monitor stop the wait on the remote run.
                    aExternalComputeRunInfo.setCancelCheck(aMonitor);
                    // Blocks until the run reports a status; the outcome is checked only after
                    // cleanUp.
                    aExternalComputeStatus = aExternalComputeVirtualGraphMaterializationJobManager.getExternalComputeJobRunStatusBlocking(aExternalComputeRunInfo, 20);
                } finally {
                    // Runs before the status check, so job cleanup also happens for runs that ended
                    // without completing or that threw.
                    aExternalComputeVirtualGraphMaterializationJobManager.cleanUp(aExternalComputeInfo);
                }
                // Any terminal state other than COMPLETED counts as failure, and the job's message
                // is added to the exception text.
                if (aExternalComputeStatus.getExternalComputeStatusType() != ExternalComputeStatusType.COMPLETED) {
                    throw new DrasatorException("Unable to create virtual graph for importing into " + database + "\n" + aExternalComputeStatus.getMessage());
                }
            }
        } catch (Exception e) {
            // Wraps every failure, including the one thrown above, in a DrasatorException that
            // keeps the cause.
            throw new DrasatorException("Unable to create virtual graph for importing into " + database + "\n" + e.getMessage(), e);
        } finally {
            // Removes the temporary graph name as a super user after success, after a failure, and
            // after the missing-file case alike.
            ShiroUtils.createSuperUser(mKernelProvider.get().getSecurityManager())
                    .execute(() ->  mRegistry.removeGraph(vgName));
        }

    }
}
