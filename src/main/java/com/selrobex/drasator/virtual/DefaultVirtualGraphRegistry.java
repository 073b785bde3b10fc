/*
 * Keeps the live set of virtual graphs and the data sources they read from in memory, keyed by
 * IRI, and writes changes through to a persistent registry so that loadDataFromIndex can rebuild
 * the maps at startup or on syncCache. Adding, onlining, refreshing and removing entities picks a
 * factory, writes the new entity to the persistent registry, swaps it into the maps and closes the
 * instance it replaced. A data source is either sharable by several graphs or private to the one
 * graph that has the same name, and the add paths check that rule before changing anything. Each
 * available graph also adds its mapped predicates and rdf:type object maps to two per-graph lookup
 * maps. Data source changes are reported to an optional event handler, to kernel listeners and to
 * metrics gauges.
 */
package com.selrobex.drasator.virtual;

import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.KernelEventBus;
import com.selrobex.drasator.KernelEventNotifier;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.externalcompute.ExternalCompute;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.metrics.MetricsNaming;
import com.selrobex.drasator.process.KernelProcessManager;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.process.ProcessType;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.selrobex.drasator.virtual.rdfio.Loader;
import com.selrobex.drasator.virtual.rdfio.PersistentRegistry;
import com.selrobex.drasator.virtual.rdfio.ToRdf;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.selrobex.drasator.virtual.vega.calcite.Calcite;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.JdbcTableMetadata;
import com.selrobex.drasator.virtual.vega.rdbms.metadata.QualifiedTableName;
import com.drasator.common.metrics.Metrics;
import com.drasator.metrics.KGMetrics;
import com.drasator.metrics.PeriodicInstanceMeasurer;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.IRIImpl;
import com.drasator.stark.vocabs.RDF;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.name.Named;

/**
 * Concrete implementation of {@link VirtualGraphRegistry}.
 */
@Singleton
public class DefaultVirtualGraphRegistry implements VirtualGraphRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultVirtualGraphRegistry.class);

    /**
     * Tried in the set's iteration order: the first factory whose canCreate accepts a data source
     * builds the graph. During reload, the entity type each factory reports through
     * Loader.loadsEntitiesOfType selects which graph records to read.
     */
    private final Set<VirtualGraphFactory> mVgFactories;
    private final Set<DataSourceFactory> mDsFactories;
    /**
     * Live graphs keyed by VirtualGraph.term of the graph name. An entry displaced by
     * saveVgInRuntimeCache is closed, and removeGraph closes the entry it removes.
     */
    private final Map<IRI, ExtendedVirtualGraph> mGraphs;
    /**
     * Live data sources keyed by DataSource.term of the source name. A private source has the same
     * local name as its single graph, which is how addGraph pairs them.
     */
    private final Map<IRI, DataSource> mDataSources;
    /**
     * Read only by upgradeLegacyMappingsStore during construction. A record is deleted from it
     * once its graph has been migrated.
     */
    @Deprecated
    private final MappingsStore mLegacyMappingsStore;
    /**
     * Backing store. saveToDisk writes entities to it, removeGraph and removeDataSource delete
     * them, and loadDataFromIndex reads them back.
     */
    private final PersistentRegistry mRegistry;

    /*
     * Predicates and class-objects mapped to a virtualgraph uri.  This is small enough to keep all in memory.
     */
    private final Map<IRI, Set<PrimitiveTermMap>> mPredicateMaps = new HashMap<>();
    /**
     * For each graph IRI, the object maps of predicate-object entries whose predicate is the
     * constant rdf:type. Like mPredicateMaps, it is filled only for graphs that are available when
     * cached.
     */
    private final Map<IRI, Set<PrimitiveTermMap>> mClassObjectMaps = new HashMap<>();

    /**
     * Null when no ExternalCompute binding is supplied. getExternalCompute then fails rather than
     * returning null.
     */
    private final ExternalCompute mExternalCompute;

    /**
     * May be null. initialize checks it before registering the shutdown listener, and
     * notifyMetrics reads the metric registry from it.
     */
    protected Kernel mKernel;

    private final KernelProcessManager mProcessManager;

    /**
     * The injected KernelEventBus cast to KernelEventNotifier in the constructor. Almost every
     * public method fires an event through it before doing its work.
     */
    private final KernelEventNotifier mEventNotifier;

    /**
     * Set from the "vg.safe.mode" binding. When true, adding graphs or data sources, sharing and
     * onlining all throw, and syncCache logs load failures instead of rethrowing them.
     */
    private final boolean mSafeMode;

    /**
     * Flipped once by compareAndSet in initialize, so a second initialize call loads nothing.
     */
    private final AtomicBoolean mInitialized = new AtomicBoolean();
    /**
     * Optional single handler set by registerEventHandler. Each notifyDatasource helper skips it
     * while it is null.
     */
    private VirtualGraphEventHandler mEventHandler;

    /**
     * The Boolean safe-mode flag is unboxed on assignment, so a null binding throws here. Legacy
     * migration runs last, after every field it uses has been assigned.
     */
    @Inject
    public DefaultVirtualGraphRegistry(Kernel kernel,
                                       KernelProcessManager theProcessManager,
                                       KernelEventBus theKernelEventNotifier,
                                       MappingsStore theLegacyMappingsStore,
                                       PersistentRegistry theRegistry,
                                       Set<VirtualGraphFactory> vgFactories,
                                       Set<DataSourceFactory> dsFactories,
                                       Optional<ExternalCompute> theExternalCompute,
                                       @Named("vg.safe.mode") Boolean forceUnavailable) {
        mLegacyMappingsStore = theLegacyMappingsStore;
        mRegistry = theRegistry;
        mVgFactories = vgFactories;
        mDsFactories = dsFactories;
        mGraphs = Maps.newHashMap();
        mDataSources = Maps.newHashMap();
        mKernel = kernel;
        mProcessManager = theProcessManager;
        mEventNotifier = (KernelEventNotifier) theKernelEventNotifier;
        mExternalCompute = theExternalCompute.orElse(null);
        mSafeMode = forceUnavailable;
        Calcite.initializeCharset();
        upgradeLegacyMappingsStore();
    }

    /**
     * Test entry point with no ExternalCompute and safe mode off.
     */
    @VisibleForTesting
    public DefaultVirtualGraphRegistry(MappingsStore theLegacyMappingsStore,
                                       PersistentRegistry theRegistry,
                                       Set<VirtualGraphFactory> vgFactories,
                                       Set<DataSourceFactory> dsFactories,
                                       Kernel theKernel,
                                       KernelProcessManager theProcessManager,
                                       KernelEventBus theKernelEventNotifier) {
        this(theKernel, theProcessManager, theKernelEventNotifier, theLegacyMappingsStore, theRegistry,
                vgFactories, dsFactories, Optional.empty(), false);
    }


    /**
     * Guava's checkNotNull throws NullPointerException with this message when no module was bound.
     */
    @Override
    public ExternalCompute getExternalCompute() {
        Preconditions.checkNotNull(mExternalCompute, "ExternalCompute Module must be bound");
        return mExternalCompute;
    }

    /**
     * Builds a new set of the graph IRIs' string forms on each call.
     */
    @Override
    public Collection<String> getGraphNames() {
        mEventNotifier.notifyListeners(KernelEventType.GetVirtualGraphs, null);
        return mGraphs.keySet().stream().map(Object::toString).collect(Collectors.toSet());
    }

    @Override
    public Collection<VirtualGraphInfo> getVirtualGraphInfos() {
        mEventNotifier.notifyListeners(KernelEventType.GetVirtualGraphs, null);
        return mGraphs.values().stream()
                      .map(VirtualGraphInfo::toVirtualGraphInfo)
                      .collect(Collectors.toList());
    }

    /**
     * Returns null for an unknown IRI. Several callers in this class dereference the result
     * directly, so for them an unknown name surfaces as a NullPointerException.
     */
    @Override
    public ExtendedVirtualGraph getGraph(final IRI theIRI) {
        mEventNotifier.notifyListeners(KernelEventType.GetVirtualGraphs, null, theIRI);
        return mGraphs.get(theIRI);
    }

    /**
     * getGraph fires its own GetVirtualGraphs event, so listeners see two such events for each
     * call. A null graph is passed straight to toVirtualGraphInfo.
     */
    @Override
    public VirtualGraphInfo getVirtualGraphInfo(final IRI theIRI) {
        mEventNotifier.notifyListeners(KernelEventType.GetVirtualGraphs, null, theIRI);
        return VirtualGraphInfo.toVirtualGraphInfo(getGraph(theIRI));
    }

    /**
     * An unknown IRI yields null here, not an exception.
     */
    @Override
    public Properties getVirtualGraphOptions(final IRI theIRI) {
        mEventNotifier.notifyListeners(KernelEventType.GetVirtualGraphs, null, theIRI);
        VirtualGraph virtualGraph = mGraphs.get(theIRI);
        return virtualGraph == null ? null : virtualGraph.getOptions();
    }

    @Override
    public String getMappingsSms2(final IRI theIRI, Namespaces theNamespaces) {
        mEventNotifier.notifyListeners(KernelEventType.GetVirtualGraphMappings, null, theIRI);
        final ExtendedVirtualGraph virtualGraph = mGraphs.get(theIRI);
        // Null for an unknown graph; otherwise the graph renders its mappings using the supplied
        // namespaces.
        return virtualGraph == null ? null : virtualGraph.getMappingsSms2(theNamespaces);
    }

    @Override
    public Set<Statement> getMappings(final IRI theIRI) {
        mEventNotifier.notifyListeners(KernelEventType.GetVirtualGraphMappings, null, theIRI);
        final VirtualGraph virtualGraph = mGraphs.get(theIRI);
        // Null for an unknown graph, matching getMappingsSms2.
        return virtualGraph == null ? null : virtualGraph.getMappings();
    }

    @Override
    public StatementSource getStatementSource(IRI theIRI,
                                              ConnectableIndexConnection idxConn,
                                              Kernel kernel,
                                              CancelCheck cancelCallback) {
        // An unknown graph raises NullPointerException with the graph name in its message.
        return Objects.requireNonNull(getGraph(theIRI),"Graph " + theIRI + " is not found")
                      .getStatementSource(kernel, idxConn, cancelCallback);
    }

    @Override
    public Set<PrimitiveTermMap> getAllMappedPredicates() {
        // Union over all cached graphs. Term maps shared by several graphs collapse into one
        // element through their equals.
        return mPredicateMaps.values().stream()
                             .flatMap(Collection::stream)
                             .collect(Collectors.toSet());
    }

    @Override
    public Set<PrimitiveTermMap> getAllMappedClasses() {
        return mClassObjectMaps.values().stream()
                               .flatMap(Collection::stream)
                               .collect(Collectors.toSet());
    }

    /**
     * Unknown names return false, but the RemoveVirtualGraph event has already fired by then.
     */
    @Override
    public boolean removeGraph(String theName) {
        mEventNotifier.notifyListeners(KernelEventType.RemoveVirtualGraph, null, theName);
        IRI iri = VirtualGraph.term(theName);
        try (CancellationPoint cp =  mProcessManager
                .getCancellationManager()
                .registerCancellationPoint("Remove VG", "system")) {
            // The in-memory entries go first, so the graph is gone from the maps even if removing
            // it from the persistent store fails below.
            ExtendedVirtualGraph removed = mGraphs.remove(iri);
            mPredicateMaps.remove(iri);
            mClassObjectMaps.remove(iri);
            if (removed != null) {
                try {
                    // Store failures are only logged, and the graph is closed in finally whether
                    // or not the store removal succeeded.
                    mRegistry.remove(iri, cp);
                    notifyDatasourceUpdated(removed.getDataSourceIri());
                } catch (Exception ex) {
                    LOGGER.error("Error while removing virtual graph '{}' from store", theName, ex);
                } finally {
                    closeEntity(removed);
                }
                // getDataSource throws IllegalArgumentException if the graph's source is no longer
                // in mDataSources.
                IRI where = removed.getDataSourceIri();
                DataSource ds = getDataSource(where);
                // A private source serves only this graph, so it is deleted along with it. A
                // sharable source stays for the other graphs.
                if (!ds.isSharable()) {
                    removeDataSource(ds, cp);
                }
            }
            return removed != null;
        }
    }

    /**
     * Rebuilds a cached but unavailable graph against a data source that is not allowed to be
     * unavailable.
     */
    @Override
    public void online(String theName) {
        mEventNotifier.notifyListeners(KernelEventType.OnlineVirtualGraph, null, theName);
        IRI iri = VirtualGraph.term(theName);
        ExtendedVirtualGraph vg = mGraphs.get(iri);
        if (vg == null) {
            throw new IllegalArgumentException("There is no virtual graph for " + theName);
        }
        if (vg.isAvailable()) {
            throw new IllegalStateException("Virtual graph '" + theName + "' is already online");
        }
        if (mSafeMode) {
            throw new IllegalStateException("Virtual graph '" + theName + "' cannot be loaded in safe mode mode");
        }
        try (CancellationPoint cp =  mProcessManager
                .getCancellationManager()
                .registerCancellationPoint("Online VG", "system")) {
            IRI dsIri = vg.getDataSourceIri();
            String dsName = DataSource.getLocalName(dsIri);
            // Guava formats %s with the source name. A missing source raises NullPointerException.
            Properties options = Preconditions.checkNotNull(getDataSourceOptions(dsIri),
                    "There is no data source with name '%s'", dsName);
            // The data source is rebuilt with unavailable.allow and unavailable.force both set to
            // false.
            options = PropertiesBuilder.create(options)
                                           .set("unavailable.allow", "false")
                                           .set("unavailable.force", "false")
                                           .build();
            DataSource oldDs = mDataSources.get(dsIri),
                    newDs;
            // An already available source is reused as is. Otherwise a replacement is built with
            // the old sharable flag and given the old instance's metadata.
            if (oldDs.isAvailable()) {
                newDs = oldDs;
            } else {
                newDs = createDataSource(dsName, options, getDataSourceInfo(dsIri).isSharable());
                newDs.replaceMetadata(oldDs.getMetadata());
                notifyDatasourceAdded(dsIri);
            }
            // The graph's own options drop both flags entirely rather than setting them to false.
            options = PropertiesBuilder.create(vg.getOptions())
                                       .remove("unavailable.allow")
                                       .remove("unavailable.force")
                                       .build();
            vg = createVirtualGraph(options,
                    theName,
                    newDs,
                    vg.getDatabase(),
                    vg.getMetadata().getMappingsString());
            // This is the last cancellation check before the new graph replaces the old one in
            // memory and on disk.
            cp.check();
            // Putting the rebuilt graph in the cache closes the unavailable instance it displaces.
            saveVgInRuntimeCache(vg);
            saveToDisk(vg, cp);
            // Only a freshly built source needs to be stored and persisted, and its other graphs
            // rebuilt on it. The old source is closed last, after those graphs have moved off it.
            if (newDs != oldDs) {
                mDataSources.put(dsIri, newDs);
                saveToDisk(newDs, cp);
                // The graph onlined above is excluded because it is already rebuilt. For example,
                // with dependents {a, b, c}, onlining b refreshes only a and c.
                Set<String> vgsToRefresh = Sets.difference(getDependentGraphNames(dsName), Collections.singleton(theName));
                for (String vgName : vgsToRefresh) {
                    refreshVg(vgName);
                }
                closeEntity(oldDs);
            }
        }
    }

    /**
     * Guard shared by the add, addDataSource and shareDataSource paths.
     */
    private void assertNotSafeMode() {
        if (mSafeMode) {
            throw new IllegalStateException("Cannot add graphs in safe mode");
        }
    }

    /**
     * Creates a private data source named after the graph from the inline options, then the graph
     * on top of it, and tries to undo both if anything after the source's creation fails.
     */
    @Override
    public void addGraph(final String theName,
                         @Nullable Set<Statement> metadata,
                         String theDb,
                         final String theOptionsString,
                         final String theMappings,
                         final boolean theOverwriteFlag) {
        assertNotSafeMode();
        // Checked up front so that no data source is touched when the graph name is already taken.
        // addGraphInternal checks the same rules again.
        checkGraphOverwriteRules(theName, getDatabaseNameWithDefault(theDb), theOverwriteFlag);
        // The graph and its private source share one name, so one name yields both IRIs.
        IRI dsIri = DataSource.term(theName);
        IRI vgIri = VirtualGraph.term(theName);
        try (CancellationPoint cp =  mProcessManager
                .getCancellationManager()
                .registerCancellationPoint("Adding VG", "system")) {
            DataSource priorDs = mDataSources.get(dsIri);
            if (priorDs != null) {
                // A sharable source with this name is never replaced. Without overwrite, the rule
                // check above guarantees no graph of this name exists, so a leftover private
                // source of that name is dropped.
                if (priorDs.isSharable()) {
                    throw new IllegalArgumentException("A public data source already exists with name '" + theName + "'");
                } else if (!theOverwriteFlag) {
                    LOGGER.warn("Removing private data source for virtual graph " + theName);
                    removeDataSource(priorDs, cp);
                }
            }
            // The new source replaces the map entry and is persisted, but the prior source stays
            // open so the rollback below can put it back.
            addDataSourceWithoutClosingPrior(theName,
                    PropertiesBuilder.propertiesFromString(theOptionsString),
                    dsIri,
                    false,  cp);
            notifyDatasourceAdded(dsIri);
            // Captured before the new graph replaces it, for the rollback.
            ExtendedVirtualGraph priorVg = getGraph(vgIri);
            try {
                DataSource ds = getDataSource(dsIri);
                ExtendedVirtualGraph vg = addGraphInternal(theName, ds, metadata, theDb, theOptionsString, theMappings, theOverwriteFlag);
                saveToDisk(ds, cp);
                saveToDisk(vg, cp);
                // The prior source is closed only after both the source and the graph have been
                // written.
                if (priorDs != null) {
                    closeEntity(priorDs);
                }
                notifyDatasourceUpdated(dsIri);
            } catch (RuntimeException | Error e) {
                try {
                    DataSource currentDs = mDataSources.get(dsIri);
                    if (currentDs != priorDs) {
                        mRegistry.remove(vgIri, cp);
                        removeDataSource(currentDs, cp);
                        if (priorDs != null) {
                            mDataSources.put(dsIri, priorDs);
                            saveToDisk(priorDs, cp);
                        }
                        if (priorVg != null) {
                            try {
                                mRegistry.add(priorVg, cp);
                            } catch (IndexException ex) {
                                e.addSuppressed(ex);
                            }
                        }
                    }
                } catch (RuntimeException | Error ex) {
                    e.addSuppressed(ex);
                }
                throw e;
            }
        }
    }

    /**
     * Attaches a graph to an existing data source by name. It runs under a ProcessMonitor, and
     * unlike the inline-options variant it does no rollback if a step fails.
     */
    @Override
    public void addGraph(final String theName,
                         @Nonnull String dsName,
                         @Nullable Set<Statement> metadata,
                         String theDb,
                         final String theOptionsString,
                         final String theMappings,
                         final boolean theOverwriteFlag)
            throws DrasatorException {
        assertNotSafeMode();
        try (ProcessMonitor pm = mProcessManager
                .create(ProcessType.VirtualGraphs)
                .db("system")
                .build()) {
            DataSource ds = getDataSource(DataSource.term(dsName));
            ExtendedVirtualGraph vg = addGraphInternal(theName, ds, metadata, theDb, theOptionsString, theMappings, theOverwriteFlag);
            saveToDisk(ds, pm);
            saveToDisk(vg, pm);
        }
    }

    /**
     * Shared by both addGraph paths. It builds the graph and caches it, and leaves writing to disk
     * to the caller.
     */
    private ExtendedVirtualGraph addGraphInternal(final String theName,
                                                  DataSource theDataSource,
                                                  Set<Statement> theMetadata,
                                                  String theDb,
                                                  final String theOptionsString,
                                                  final String theMappings,
                                                  final boolean theOverwriteFlag) {
        mEventNotifier.notifyListeners(KernelEventType.AddVirtualGraph, theDb, theName);
        // A null database becomes "*", which checkGraphOverwriteRules reports as shared by all
        // databases.
        String sanitizedDbName = getDatabaseNameWithDefault(theDb);
        checkGraphOverwriteRules(theName, sanitizedDbName, theOverwriteFlag);
        String dsName = DataSource.getLocalName(theDataSource.getEntityName());
        // A private source may only back the graph of its own name. For example, graph "sales2" on
        // private source "sales" is rejected.
        if (!theDataSource.isSharable() && !dsName.equals(theName)) {
            throw new DrasatorException("'" + dsName + "' is a private data source");
        }
        // Supplied metadata replaces the source's metadata, and is persisted, before the graph is
        // built, so the graph is created against it.
        if (theMetadata != null) {
            replaceDataSourceMetadata(theDataSource.getEntityName(), theMetadata);
        }
        ExtendedVirtualGraph vg = createVirtualGraph(PropertiesBuilder.propertiesFromString(theOptionsString), theName, theDataSource, sanitizedDbName, theMappings);
        // The graph is now in memory; the caller still has to persist it.
        saveVgInRuntimeCache(vg);
        notifyDatasourceUpdated(theDataSource.getEntityName());
        return vg;
    }

    /**
     * Maps null to the "*" wildcard; any other value is returned unchanged.
     */
    public String getDatabaseNameWithDefault(String db) {
        return db == null ? "*" : db;
    }

    /**
     * Check criteria to see if the graph should be allowed to be added
     * Case 1: overwrite flag is false and VG already exists → Boom!
     * Case 2: overwrite flag is true and VG already exists in a different db → Boom!
     */
    private void checkGraphOverwriteRules(String vgName, @Nonnull String databaseWithDefault,
                                          boolean theOverwriteFlag) throws DrasatorException {
        IRI vgIri = VirtualGraph.term(vgName);
        ExtendedVirtualGraph priorVg  = mGraphs.get(vgIri);
        if (priorVg != null) {
            if (!theOverwriteFlag) {
                throw new IllegalArgumentException("Virtual graph '" + vgName + "' already exists");
            }
            // Overwriting may not move a graph to another database. For example, a prior "*" with
            // a new "db1" is rejected with "shared by all databases".
            String priorDb = priorVg.getDatabase();
            if (!priorDb.equals(databaseWithDefault)) {
                throw new IllegalArgumentException("Virtual graph " + vgName + " is already " +
                        (priorDb.equals("*") ? "shared by all databases" : "used by database " + priorDb));
            }
        }
    }

    /**
     * Unlike getGraph, an unknown IRI raises IllegalArgumentException naming the source.
     */
    @Override
    public DataSource getDataSource(IRI iri) {
        mEventNotifier.notifyListeners(KernelEventType.GetDataSources, null, iri);
        DataSource ds = mDataSources.get(iri);
        if (ds == null) {
            throw new IllegalArgumentException("There is no data source with name '" + DataSource.getLocalName(iri) + "'");
        }
        return ds;
    }

    /**
     * Both IndexException and runtime failures are logged and rethrown as DrasatorException, so
     * callers only have to handle the unchecked type.
     */
    private void saveToDisk(ToRdf newThing, CancelCheck theCheck) {
        try {
            mRegistry.add(newThing, theCheck);
        } catch (RuntimeException|IndexException e) {
            LOGGER.warn("Error persisting {} {}", newThing.getClass(), newThing.getEntityName(), e);
            throw new DrasatorException("Cannot persist " + newThing.getClass() + " " + newThing.getEntityName()+ ": " + e.getMessage(), e);
        }
    }


    /**
     * Returns the original mapping string
     */
    @Override
    public String getOriginalMappingsString(String theName) {
        // Throws NullPointerException for an unknown name, because getGraph returns null.
        return getGraph(VirtualGraph.term(theName))
                .getMetadata()
                .getMappingsString();
    }

    @Override
    public boolean contains(IRI theURI) {
        return mGraphs.containsKey(theURI);
    }

    @Override
    public int size() {
        return mGraphs.size();
    }

    /**
     * Drops only in-memory state and asks mRegistry to clear its cache. Graphs are closed before
     * the sources they read from.
     */
    @Override
    public void close() {
        // make sure the old datasources are not in use.
        mGraphs.values().forEach(DefaultVirtualGraphRegistry::closeEntity);
        mGraphs.clear();
        mPredicateMaps.clear();
        mClassObjectMaps.clear();

        mDataSources.values().forEach(DefaultVirtualGraphRegistry::closeEntity);
        mDataSources.clear();
        mRegistry.clearCache();
    }

    /**
     * Close failures are logged and swallowed, so one bad entity does not stop a bulk close.
     */
    private static <Entity extends  ToRdf & AutoCloseable> void closeEntity(Entity e)  {
        try {
            e.close();
        } catch (Exception ex) {
            LOGGER.warn("Failed to close '{}'", e.getEntityName(), ex);
        }
    }

    /**
     * Discards all cached entities and reloads them from the persistent registry. In safe mode a
     * load failure is only logged and the registry keeps whatever loaded before it.
     */
    @Override
    public void syncCache() {
        mEventNotifier.notifyListeners(KernelEventType.SyncVirtualGraphRegistryCache, null);
        try (ProcessMonitor m = mProcessManager
                .create(ProcessType.VirtualGraphs)
                .db("system")
                .build()) {
            close();
            loadDataFromIndex(m);
        } catch (RuntimeException | Error ex) {
            if (mSafeMode) {
                LOGGER.warn("Error in syncCache", ex);
            } else{
                throw ex;
            }
        }
        // Logged on both paths, so in safe mode the count can be lower than what is stored.
        LOGGER.info("Loaded virtual graph registry with {} entries", size());
    }

    /**
     * Data sources are loaded before graphs, so mDataSources is already filled when graph records
     * are read. Records that fail with a RuntimeException are skipped, and an Error stops the
     * load.
     */
    private void loadDataFromIndex(CancelCheck theCheck) {

        mDsFactories.stream()
                .map(Loader::loadsEntitiesOfType)
                .flatMap(t -> mRegistry.getAllOfType(t, theCheck))
                .map(iri -> loadFromRegistry(iri, theCheck))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(DataSource.class::cast)
                .forEach(ds -> mDataSources.put(ds.getEntityName(), ds));

        mVgFactories.stream()
                .map(Loader::loadsEntitiesOfType)
                .flatMap(t -> mRegistry.getAllOfType(t, theCheck))
                .map(iri -> loadFromRegistry(iri, theCheck))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map(ExtendedVirtualGraph.class::cast)
                .forEach(this::saveVgInRuntimeCache);
    }

    private Optional<ToRdf> loadFromRegistry(IRI iri, CancelCheck theCheck) {
        try {
            // Wraps one record lookup. A RuntimeException becomes an empty result, and an Error is
            // logged and rethrown.
            return Optional.of(mRegistry.get(iri, theCheck));
        } catch (RuntimeException e) {
            LOGGER.warn("Unable to load '{}' from registry", iri, e);
            return Optional.empty();
        } catch (Error e) {
            LOGGER.error("Unable to load '{}' from registry", iri, e);
            throw e;
        }
    }



    /**
     * Moves legacy graph definitions into this registry, grouping records by their parsed options.
     * Properties compares entry by entry, so records with equal options land in one group. A group
     * of one gets a private source; larger groups share one new sharable source.
     */
    private void upgradeLegacyMappingsStore() {
        try {
            Map<Properties, Set<MappingsStore.RegistryRecord>> vgsIndexedByProperties = mLegacyMappingsStore.getMappings()
                    .stream()
                    .collect(Collectors.groupingBy(record -> PropertiesBuilder.propertiesFromString(record.getProperties()),
                            Collectors.toSet()));
            Consumer<String> removeVgFromLegacyMappingsStore = vgName -> {
                try {
                    mLegacyMappingsStore.remove(VirtualGraph.term(vgName));
                } catch (Exception ex) {
                    LOGGER.warn("Failed to remove virtual graph " + vgName + " from legacy mappings store", ex);
                }
            };
            BiConsumer<String, MappingsStore.RegistryRecord> migrateVg = (dsName, r) -> {
                try {
                    Properties props = PropertiesBuilder.propertiesFromString(r.getProperties());
                    // Each migrated graph is added with unavailable.allow set to true and
                    // unavailable.force removed.
                    props.setProperty("unavailable.allow", "true");
                    props.remove("unavailable.force");
                    String allowUnavailableProps = PropertiesBuilder.propertiesToString(props);
                    if (dsName == null) {
                        addGraph(r.getName(), r.getDatabase(), allowUnavailableProps, r.getMappings(), false);
                    } else {
                        addGraph(r.getName(), dsName, r.getDatabase(), allowUnavailableProps, r.getMappings(), false);
                    }
                    // Runs only after the add succeeded. A failed removal is only logged, so that
                    // record may be migrated again at the next start.
                    removeVgFromLegacyMappingsStore.accept(r.getName());
                } catch (Exception ex) {
                    // Covers the add failing, for example with the safe-mode guard. The record
                    // stays in the legacy store for another attempt.
                    LOGGER.warn("Failed to initialize virtual graph " + r.getName() + ". This virtual graph definition will remain in the legacy mappings store. " +
                            "Upgrade will be attempted again at next server start.", ex);
                }
            };
            vgsIndexedByProperties.forEach((props, vgs) -> {
                if (vgs.size() == 1) {
                    // there is only one VG with this datasource options
                    // migrate it as a private data source
                    MappingsStore.RegistryRecord r = Iterables.getLast(vgs);
                    migrateVg.accept(null, r);
                } else {
                    // there is more than one VG with the same datasource options
                    // create a shared data source for them
                    int counter = 1;
                    String dsName = "shared-data-source-" + counter;
                    // Picks the lowest free suffix. For example, with shared-data-source-1 and -2
                    // taken, the name becomes shared-data-source-3.
                    while (mDataSources.containsKey(DataSource.term(dsName))) {
                        dsName = "shared-data-source-" + ++counter;
                    }
                    // Copied into an effectively final variable so the lambda below can capture
                    // it.
                    String finalDsName = dsName;
                    try {
                        addDataSource(dsName, props, false, false);
                        vgs.forEach(r -> migrateVg.accept(finalDsName, r));
                    } catch (Exception ex) {
                        // If the shared source cannot be created, none of the group is migrated,
                        // and the names are logged for the next start.
                        String names = vgs.stream().map(MappingsStore.RegistryRecord::getName).collect(Collectors.joining(", "));
                        LOGGER.warn("Failed to create shared data source. The following VGs will remain in the legacy" +
                                "mappings store. Initialization will be attempted again at next server start. " + names);
                    }
                }
            });
        } catch (IndexException theE) {
            // Only a failure to read the legacy store lands here, since each migration step
            // catches its own exceptions.
            LOGGER.warn("Failed to read virtual graph definitions from legacy mappings store");
        }
    }

    /**
     * Chooses by data source. The first factory in iteration order that accepts it wins; if none
     * does, IllegalArgumentException.
     */
    private VirtualGraphFactory findVgFactory(DataSource theDataSource) {
        return mVgFactories.stream()
                .filter(fact -> fact.canCreate(theDataSource))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unable to determine virtual graph type. " +
                        "Expecting an option such as jdbc.url, mongodb.uri, cassandra.contact.point, elasticsearch.rest.urls or sparql.url."));
    }


    /**
     * Chooses by options, the same way, with the same message when no factory matches.
     */
    private DataSourceFactory findDsFactory(Properties theOptions) {
        return mDsFactories.stream()
                .filter(fact -> fact.canCreate(theOptions))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unable to determine data source type. " +
                        "Expecting an option such as jdbc.url, mongodb.uri, cassandra.contact.point, elasticsearch.rest.urls or sparql.url."));
    }

    private ExtendedVirtualGraph createVirtualGraph(Properties theOptions, String theName,
                                                    DataSource theDataSource,
                                                    String theDatabase,
                                                    String theMappings) {
        try {
            // Failures from finding a factory go through the same propagation as failures from
            // building the graph.
            VirtualGraphFactory fact = findVgFactory(theDataSource);
            return createVirtualGraph(theName, theDataSource, theDatabase, theOptions, theMappings, fact);
        } catch (Exception e) {
            // DrasatorException and unchecked exceptions pass through unchanged; checked ones are
            // wrapped.
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    private ExtendedVirtualGraph createVirtualGraph(String theName,
                                            DataSource theDatasource,
                                            String database,
                                            Properties theOptions,
                                            String theMappings,
                                            VirtualGraphFactory fact) {
        // Logs before propagating, so a failure inside the factory is logged here and then passes
        // up unchanged if unchecked or DrasatorException, or wrapped otherwise.
        try {
            return fact.create(theName, theDatasource, database, theOptions, theMappings);
        } catch (Exception e) {
            LOGGER.error("Cannot initialize virtual graph " + theName, e);
            Throwables.propagateIfPossible(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    /**
     * The instance it displaces is closed, so callers must not put an instance that is already in
     * the map. The lookup maps are written only when the graph is available.
     */
    private void saveVgInRuntimeCache(ExtendedVirtualGraph vg) {
        IRI iri = vg.getEntityName();
        ExtendedVirtualGraph prior = mGraphs.put(iri, vg);
        if (prior != null) {
            closeEntity(prior);
        }
        if (vg.isAvailable()) {
            // Collects every triples map's predicate-object keys, so this set holds predicate
            // maps, not object maps.
            mPredicateMaps.put(iri,
                    vg.getMetadata().getTriplesMaps().stream()
                        .flatMap(tm -> tm.getPredicateObjectMaps().keySet().stream())
                        .collect(Collectors.toSet()));
            mClassObjectMaps.put(iri,
                    vg.getMetadata().getTriplesMaps().stream()
                        .flatMap(tm -> tm.getPredicateObjectMaps().entries().stream())
                        .filter(e -> e.getKey().getType() == TermMap.TermMapType.CONSTANT
                                && ((ConstantTermMap) e.getKey()).getConstant().equals(RDF.TYPE))
                        .map(Map.Entry::getValue)
                        .collect(Collectors.toSet()));
        }
    }

    /**
     * Private data sources can be updated but cannot be added
     */
    @Override
    public void addDataSource(String theName,
                              @Nullable Set<Statement> metadata,
                              Properties theOptions,
                              boolean theAllowAddFlag,
                              boolean theForceFlag,
                              boolean theSharableByMultipleVgs) {
        // All rule checks run before anything is created, so a rejected call changes nothing.
        assertNotSafeMode();
        IRI iri = DataSource.term(theName);
        // Computed before the new source replaces the old, so the graphs rebuilt below are those
        // that used the prior one.
        Set<String> dependentGraphs = getDependentGraphNames(theName);
        DataSource priorDs = mDataSources.get(iri);
        // A private source can only be replaced, never created. That needs the allow flag, an
        // existing non-sharable source, and exactly one dependent graph whose name equals the
        // source name.
        if (!theSharableByMultipleVgs) {
            if (!theAllowAddFlag) {
                throw new IllegalArgumentException("Can only update private data sources, adding is not supported: " + theName);
            }
            if (priorDs == null) {
                throw new IllegalArgumentException("Cannot add a new private data source: " + theName);
            }
            if (priorDs.isSharable()) {
                throw new IllegalArgumentException("Cannot replace a shared data source with a private one: " + theName);
            }
            if (dependentGraphs.size() != 1) {
                throw new IllegalArgumentException("Expected private data source to have 1 virtual graph: " + theName);
            }
            String anyVgName = dependentGraphs.iterator().next();
            if (!theName.equals(anyVgName)) {
                throw new IllegalArgumentException("Expected private data source to have virtual graph with matching name. " +
                        "Data source name: '" + theName + "' Virtual graph name: '" + anyVgName + "'");
            }
        }
        // Replacing any existing source needs the allow flag, and replacing one still in use also
        // needs force.
        if (priorDs != null) {
            if (!theAllowAddFlag) {
                throw new IllegalArgumentException("There is a data source for " + theName);
            }
            if (!dependentGraphs.isEmpty() && !theForceFlag) {
                throw new IllegalArgumentException("The data source '" + theName + "' is in use by virtual graphs: " + dependentGraphs);
            }
        }
        try (CancellationPoint cp =  mProcessManager
                .getCancellationManager()
                .registerCancellationPoint("Remove DS", "system")) {
            // Stored and persisted, with the prior source left open until its dependents have
            // moved to the new one.
            DataSource newSource = addDataSourceWithoutClosingPrior(theName, theOptions, iri, theSharableByMultipleVgs, cp);
            notifyDatasourceAdded(iri);
            // Explicit metadata wins. Otherwise an available source reloads all of its metadata,
            // the null table name meaning the whole source.
            if (metadata != null) {
                replaceDataSourceMetadata(iri, metadata);
            } else if (newSource.isAvailable()) {
                refreshMetadata(iri, null);
            }
            try {
                // Each dependent is rebuilt against the new source. The prior source is closed in
                // finally even if a rebuild throws.
                dependentGraphs.forEach(this::refreshVg);
            } finally {
                if (priorDs != null) {
                    closeEntity(priorDs);
                }
            }
        }
    }

    /**
     * Turns a private source into a sharable one and persists it. No method shown here reverses
     * this.
     */
    @Override
    public void shareDataSource(String datasourceName) {
        assertNotSafeMode();
        try (CancellationPoint cp = mProcessManager
                .getCancellationManager()
                .registerCancellationPoint("Share DS", "system")) {
            IRI iri = DataSource.term(datasourceName);
            DataSource ds = getDataSource(iri);
            if (ds.isSharable()) {
                throw new IllegalStateException("Data source '" + datasourceName + "' is already shared");
            } else {
                ds.setSharable(true);
                mEventNotifier.notifyListeners(KernelEventType.ShareDataSource, null, datasourceName);
                saveToDisk(ds, cp);
            }
        }
    }

    /**
     * Re-adds a cached graph under its own name and data source, with unavailable.allow set,
     * unavailable.force removed and overwrite on. An unknown name throws NullPointerException.
     */
    private void refreshVg(String vgName) {
        ExtendedVirtualGraph vg = getGraph(VirtualGraph.term(vgName));
        Properties options = PropertiesBuilder.create(vg.getOptions())
                .setTrue("unavailable.allow")
                .remove("unavailable.force")
                .build();
        addGraph(vg.getName(),
                DataSource.getLocalName(vg.getDataSourceName()),
                vg.getDatabase(),
                PropertiesBuilder.propertiesToString(options),
                vg.getMetadata().getMappingsString(),
                true);
    }

    /**
     * The map entry is swapped before the write, and restored or removed if the write fails. The
     * prior source is never closed here; that is left to the caller.
     */
    protected DataSource addDataSourceWithoutClosingPrior(String theName,
                                                       Properties theOptions,
                                                       IRI iri,
                                                       boolean theSharableFlag,
                                                       CancelCheck theCheck) {
        DataSource newSource = createDataSource(theName, theOptions, theSharableFlag);
        DataSource oldSource = mDataSources.put(iri, newSource);
        try {
            saveToDisk(newSource, theCheck);
            return newSource;
        } catch (RuntimeException e) {
            if (oldSource == null) {
                mDataSources.remove(iri);
            } else {
                mDataSources.put(iri, oldSource);
            }
            throw e;
        }
    }

    /**
     * The factory is chosen from the options, which are passed on wrapped in EnhancedProperties.
     */
    private DataSource createDataSource(String theName, Properties theOptions, boolean theSharableFlag) {
        DataSourceFactory fact = findDsFactory(theOptions);
        return fact.create(theName, new EnhancedProperties(theOptions), theSharableFlag);
    }

    /**
     * Returns false only for an unknown name. Dependents are removed through removeGraph, which
     * already deletes a private source, so only a sharable one is deleted explicitly here.
     */
    @Override
    public boolean removeDataSource(String theName, boolean theForceFlag) {
        IRI iri = DataSource.term(theName);
        try (CancellationPoint cp =  mProcessManager
                .getCancellationManager()
                .registerCancellationPoint("Remove DS", "system")) {
            DataSource source = mDataSources.get(iri);
            if (source == null) {
                return false;
            }
            Set<String> dependents = getDependentGraphNames(theName);
            if (!theForceFlag && !dependents.isEmpty()) {
                throw new DrasatorException("Cannot remove data source '" + theName +
                        "' without the force option because it is in use by virtual graph" +
                        (dependents.size() > 1 ? "s: " : ": ") +
                        String.join(", ", dependents));
            }
            dependents.forEach(this::removeGraph);
            if (source.isSharable()) {
                removeDataSource(source, cp);
            }
        }
        return true;
    }

    @Override
    public void onlineDataSource(String theName) {
        mEventNotifier.notifyListeners(KernelEventType.GetVirtualGraphMappings, null, theName);
        onlineDataSourceUsingAddMethod(this, theName);
    }

    /**
     * Works through the interface, so any registry can use it. It re-adds the source with allow
     * and force both true, its stored metadata and its current sharability, minus the two
     * unavailable options, which also rebuilds its dependent graphs.
     */
    public static void onlineDataSourceUsingAddMethod(VirtualGraphRegistry theRegistry, String theName) {
        IRI iri = DataSource.term(theName);
        DataSourceInfo info = theRegistry.getDataSourceInfo(iri);
        if (info.isAvailable()) {
            throw new IllegalStateException("Data source '" + theName + "' is already online");
        }
        Properties options = PropertiesBuilder.create(theRegistry.getDataSourceOptions(iri))
                .remove("unavailable.allow")
                .remove("unavailable.force")
                .build();
        theRegistry.addDataSource(theName,
                theRegistry.getDataSourceMetadata(iri),
                options,
                true,
                true,
                info.isSharable());
    }



    /**
     * The map entry goes first. A store failure is only logged, while closing and the delete
     * notification happen in finally whatever the store did.
     */
    private void removeDataSource(DataSource ds, CancelCheck cancelCheck) {
        IRI iri = ds.getEntityName();
        mDataSources.remove(iri);
        try {
            mRegistry.remove(iri, cancelCheck);
        } catch (Exception ex) {
            LOGGER.error("Error while removing data source '{}' from store", iri, ex);
        } finally {
            closeEntity(ds);
            notifyDatasourceDeleted(iri);
        }
    }

    @Override
    public Collection<DataSourceInfo> getDataSourceInfos() {
        mEventNotifier.notifyListeners(KernelEventType.GetDataSources, null);
        return mDataSources.values().stream()
                .map(DataSource::toDataSourceInfo)
                .collect(Collectors.toList());
    }

    @Override
    public DataSourceInfo getDataSourceInfo(@Nonnull IRI iri) {
        mEventNotifier.notifyListeners(KernelEventType.GetDataSources, null, iri);
        // An unknown IRI throws through getDataSource. A source without a dialect reports an empty
        // database type.
        DataSource ds = getDataSource(iri);
        return new DataSourceInfo(iri,
                ds.isSharable(),
                ds.isAvailable(),
                ds.getDialect() == null ? "" : ds.getDialect().getDb().toString());
    }

    @Override
    public Properties getDataSourceOptions(IRI theIRI) {
        mEventNotifier.notifyListeners(KernelEventType.GetDataSources, null, theIRI);
        final DataSource ds = mDataSources.get(theIRI);
        // Null for an unknown IRI; otherwise a new EnhancedProperties built from the source's
        // options.
        return ds == null ? null : new EnhancedProperties(ds.getOptions());
    }

    @Override
    public void refreshMetadata(IRI theDataSourceIri, @Nullable String theTableName) {
        // The null table name means the whole source. Metadata refreshes rebuild dependents with
        // unavailable.allow true, while count refreshes below pass false.
        refreshOrFail(theDataSourceIri, theTableName, ds -> ds.refreshMetadata(theTableName), true);
    }

    @Override
    public void applyMetadataDiff(IRI theDataSourceIri, Set<Statement> theAdded, Set<Statement> theRemoved, int theCrc, Map<String, Boolean> theVgAvailability) {
        // Always throws in this implementation.
        throw new UnsupportedOperationException("refreshMetadata(IRI, Set, Set, int, Map) supported in cluster only");
    }

    @Override
    public void refreshCounts(IRI theDataSourceIri, @Nullable String theTableName) {
        refreshOrFail(theDataSourceIri, theTableName, ds -> ds.refreshCounts(theTableName), false);
    }

    private void refreshOrFail(IRI theDataSourceIri,
                               @Nullable String theTableName,
                               Function<DataSource, Boolean> theRefresher,
                               boolean allowUnavailable) {
        try (CancellationPoint cp =  mProcessManager
                .getCancellationManager()
                .registerCancellationPoint("Refreshing Data Source", "system")) {
            boolean updated = refresh(theDataSourceIri, theRefresher, allowUnavailable, cp);
            // A named table that the refresher reports as not updated is treated as missing. For
            // example, refreshing counts for "t9" when the refresher returns false gives "Table
            // not found: t9".
            if (theTableName != null && !updated) {
                throw new IllegalArgumentException("Table not found: " + theTableName);
            }
        }
    }

    private boolean refresh(IRI theDataSourceIri, Function<DataSource, Boolean> theRefresher, boolean allowUnavailable, CancelCheck theCheck) {
        mEventNotifier.notifyListeners(KernelEventType.RefreshDataSource, null, theDataSourceIri);
        DataSource dataSource = getDataSource(theDataSourceIri);
        String dataSourceName = DataSource.getLocalName(theDataSourceIri);
        // Only available sources can be refreshed, for both metadata and counts.
        if (!dataSource.isAvailable()) {
            throw new DrasatorException("Data source '" + dataSourceName + "' is unavailable.");
        }
        // The refresher's result becomes this method's return value, unchanged by the graph
        // re-adds below.
        boolean updated = theRefresher.apply(dataSource);

        saveToDisk(dataSource, theCheck);
        notifyDatasourceUpdated(theDataSourceIri);
        // re-add every available dependent graph against the refreshed data source,
        // treating the data source as sharable while doing so
        boolean wasSharable = dataSource.isSharable();
        // The flag is flipped only for the re-add loop and is put back in the finally block, so it
        // is restored even when one of the re-adds throws. The data source was already written to
        // disk above, before the flip, but each addGraph call in the loop writes it again, so a
        // private one is written once more after the flag is put back.
        dataSource.setSharable(true);
        try {
            for (String vgName : getDependentGraphNames(dataSourceName)) {
                ExtendedVirtualGraph vg = getGraph(VirtualGraph.term(vgName));
                // Unavailable dependents are skipped and keep their current instance.
                if (vg.isAvailable()) {
                    addGraph(vgName,
                            dataSourceName,
                            null,
                            vg.getDatabase(),
                            PropertiesBuilder.create(vg.getMetadata().getOptions())
                                    .set("unavailable.allow", Boolean.toString(allowUnavailable))
                                    .setFalse("unavailable.force")
                                    .toString(),
                            vg.getMetadata().getMappingsString(),
                            true);
                }
            }
        } finally {
            dataSource.setSharable(wasSharable);
            if (!wasSharable) {
                saveToDisk(dataSource, theCheck);
            }
        }
        return updated;
    }


    @Override
    public Set<Statement> getDataSourceMetadata(IRI theIRI) {
        mEventNotifier.notifyListeners(KernelEventType.GetDataSourceMetadata, null, theIRI);
        DataSource ds = getDataSource(theIRI);
        return ds.getMetadata();
    }

    /**
     * Persists the new metadata before notifying, so handlers that read the store see the update.
     */
    @Override
    public void replaceDataSourceMetadata(IRI theIRI, Collection<Statement> theStatements) {
        mEventNotifier.notifyListeners(KernelEventType.ReplaceDataSourceMetadata, null, theIRI);
        try (CancellationPoint cp =  mProcessManager
                .getCancellationManager()
                .registerCancellationPoint("Replace data source meta-data", "system")) {
            DataSource ds = getDataSource(theIRI);
            ds.replaceMetadata(theStatements);
            saveToDisk(ds, cp);
            notifyDatasourceUpdated(theIRI);
        }
    }

    @Override
    public Set<QualifiedTableName> getDataSourceTables(IRI theDataSourceIri) {
        mEventNotifier.notifyListeners(KernelEventType.GetDataSourceTables, null, theDataSourceIri);
        DataSource dataSource = getDataSource(theDataSourceIri);
        return dataSource.getTables();
    }

    @Override
    public JdbcTableMetadata getTableMetadata(IRI theDataSourceIri, QualifiedTableName theTableName) {
        mEventNotifier.notifyListeners(KernelEventType.GetTableMetadata, null, theDataSourceIri);
        DataSource dataSource = getDataSource(theDataSourceIri);
        return dataSource.getTableMetadata(theTableName);
    }

    /**
     * True once initialize has run, even if its load threw part way.
     */
    public boolean isInitialized() {
        return mInitialized.get();
    }

    /**
     * Runs at most once. It loads persisted entities, then, only with a kernel, closes the
     * registry on the Shutdown event and publishes the initial metrics.
     */
    @Override
    public void initialize(Liveness theAlive) {
        if (mInitialized.compareAndSet(false, true)) {
            LOGGER.info("Initializing virtual graph registry");
            loadDataFromIndex(theAlive);
            mEventNotifier.notifyListeners(KernelEventType.InitializeVirtualGraphRegistry, null);
            if (mKernel != null) {
                mKernel.registerListener((e) -> { if (e.getType() == KernelEventType.Shutdown) close(); });
                notifyMetrics();
            }
        }
    }

    /**
     * Replaces any earlier handler; only one is kept.
     */
    @Override
    public void registerEventHandler(VirtualGraphEventHandler notifier) {
        mEventHandler = notifier;
    }

    /**
     * The order is the same in all three helpers: handler first, then metrics, then kernel
     * listeners.
     */
    private void notifyDatasourceAdded(IRI iri) {
        if (mEventHandler != null) {
            mEventHandler.dataSourceAdded(iri);
        }
        notifyMetrics();
        mEventNotifier.notifyListeners(KernelEventType.AddDataSource, null, iri.toString());
    }

    private void notifyDatasourceUpdated(IRI iri) {
        if (mEventHandler != null) {
            mEventHandler.dataSourceUpdated(iri);
        }
        notifyMetrics();
        mEventNotifier.notifyListeners(KernelEventType.UpdateDataSource, null, iri.toString());
    }

    private void notifyDatasourceDeleted(IRI iri) {
        if (mEventHandler != null) {
            mEventHandler.dataSourceDeleted(iri);
        }
        notifyMetrics();
        mEventNotifier.notifyListeners(KernelEventType.RemoveDataSource, null, iri.toString());
    }

    /**
     * Counts data sources by their dialect's database name, or by class simple name when there is
     * no dialect. For example, two sources whose dialect prints as "alpha" and one dialect-less
     * source of class "Beta" give gauges alpha=2 and Beta=1.
     */
    private void notifyMetrics() {
        try {
            Map<String, Integer> dsTypeCount = new HashMap<>();
            for (DataSourceInfo dsInfo : getDataSourceInfos()) {
                DataSource ds = getDataSource(dsInfo.getEntityName());
                String dsType = ds.getDialect() != null ? ds.getDialect().getDb().toString() : ds.getClass().getSimpleName();
                if (dsTypeCount.containsKey(dsType)) {
                    dsTypeCount.put(dsType, dsTypeCount.get(dsType) + 1);
                } else {
                    dsTypeCount.put(dsType, 1);
                }
            }
            // With no sources left, every metric whose name starts with virtual.total.dataSources
            // is removed rather than set to zero.
            if (dsTypeCount.size() == 0) {
                Map<String, Object> datasourceMap = Metrics.toMap(mKernel.metrics(), (k,v) -> k.startsWith("virtual.total.dataSources"), TimeUnit.SECONDS, TimeUnit.SECONDS);
                for (String key : datasourceMap.keySet()) {
                    mKernel.metrics().remove(key);
                }
            } else {
                for (String key : dsTypeCount.keySet()) {
                    String dsUrlKey = MetricsNaming.Virtual.totalDataSourceType(key);
                    Metrics.setGauge(mKernel.metrics(), dsUrlKey, dsTypeCount.get(key));
                }
            }
            // The graph total is set in both branches.
            Metrics.setGauge(mKernel.metrics(), MetricsNaming.Virtual.totalVirtualGraphs(), getVirtualGraphInfos().size());
        } catch (Exception theE) {
            LOGGER.warn("Metrics failed to update on data source or virtual graph change.");
        }
    }

    /**
     * Periodic measurer that publishes each graph's estimated triple count as a gauge, plus their
     * sum as the total.
     */
    static class TripleCountMeasurer implements PeriodicInstanceMeasurer {

        VirtualGraphRegistry mGraphRegistry;

        @Inject
        public TripleCountMeasurer(VirtualGraphRegistry theGraphRegistry) {
            mGraphRegistry = theGraphRegistry;
        }

        @Override public void measure(MetricRegistry theRegistry) {
            double total = 0;
            for (VirtualGraphInfo vgInfo : mGraphRegistry.getVirtualGraphInfos()) {
                IRI name = new IRIImpl(vgInfo.getIri());
                ExtendedVirtualGraph vg = mGraphRegistry.getGraph(name);
                double vgEstTriples = vg.estimatedTripleCount();
                // The namespace is stripped of every run of non-word characters before it goes
                // into the metric name. For example, "a:b/c#" becomes "abc".
                String metricName = KGMetrics.Naming.vgTriples(name.namespace().replaceAll("[^\\w]+", ""), VirtualGraph.getLocalName(name));
                Metrics.setGauge(theRegistry, metricName, vgEstTriples);
                total += vgEstTriples;
            }
            Metrics.setGauge(theRegistry, KGMetrics.Naming.totalTriples(), total);
        }
    }
}
