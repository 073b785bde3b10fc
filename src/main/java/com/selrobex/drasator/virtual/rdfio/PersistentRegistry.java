/*
 * Stores registry entities as RDF in the system index, each in its own named graph whose context
 * is the entity name, alongside one type triple and one dependsOn triple per dependency name.
 * Reads go through a bounded in-memory cache, and a miss reads that graph back and hands it to the
 * Loader registered for the stored type. Dependencies are resolved recursively through the same
 * cache, and upgraded entities are written back before being returned. Removal is refused while
 * another entity's graph still points at the name. In safe mode, an Error while loading a
 * data-source entity yields an offline SafeModeDataSource instead.
 */
package com.selrobex.drasator.virtual.rdfio;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.Index;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Indexes;
import com.selrobex.drasator.virtual.vega.DataSourceFactory;
import com.drasator.stark.Graphs;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.cache.Cache;
import shadow.com.google.common.google.common.cache.CacheBuilder;
import shadow.com.google.common.google.common.cache.CacheLoader;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.name.Named;

/**
 * <p>Persistent registry of virtual graph and data source objects.</p>
 * @see SafeModeDataSource
 */
@Singleton
public class PersistentRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(PersistentRegistry.class);

    private final Index mSystemIndex;
    /**
     * Consulted only when a loader throws an Error; a null Boolean passed to the injected
     * constructor fails on unboxing.
     */
    private final boolean mSafeMode;

    /**
     * Built with Collectors.toMap, so two loaders reporting the same type make construction fail
     * with IllegalStateException.
     */
    private final Map<IRI, Loader> mTypeToLoader;

    /**
     * Predicates the registry adds on top of an entity's own statements; loading reads them back
     * to pick the loader and the dependencies.
     */
    public static class Vocab {
        public static final String NS = "http://system.drasator.com/registry/";

        static final IRI DEPENDS_ON = Values.iri(NS, "dependsOn");  // entity -> dependency
        static final IRI TYPE = Values.iri(NS, "type");             // entity -> entity type
    }

    /**
     * Holds at most 1000 entities; it is changed only by add, remove and clearCache here, so other
     * writes to the index are not seen until an entry is evicted or cleared.
     */
    private final Cache<IRI, ToRdf> mCache = CacheBuilder.newBuilder()
                                                         .maximumSize(1000)
                                                         .build();

    @Inject
    public PersistentRegistry(@Named("system.index") Provider<Index> theSystemIndex,
                              @Named("vg.safe.mode") Boolean theSafeMode,
                              Set<Loader> theLoaders) {
        // The provider is resolved once, so every operation opens its connections on the same
        // Index instance.
        mSystemIndex = theSystemIndex.get();
        mSafeMode = theSafeMode;
        mTypeToLoader = theLoaders.stream().collect(Collectors.toMap(Loader::loadsEntitiesOfType, Function.identity()));
    }

    public PersistentRegistry(@Named("system.index") Provider<Index> theSystemIndex,
                              Set<Loader> theLoaders) {
        this(theSystemIndex, false, theLoaders);
    }

    /**
     * Add an entity to the registry. If an entity already exists, it is overwritten.
     */
    public void add(ToRdf theEntity, CancelCheck theCancelCheck) throws IndexException {
        // The name also becomes the context of every stored statement, so it must be non-null
        // before anything is written.
        final IRI name = Preconditions.checkNotNull(theEntity.getEntityName());

        try (IndexConnection idxConn = mSystemIndex.openConnection()){
            idxConn.begin(theCancelCheck);
            // Copying into a new set keeps the extra type and dependsOn triples out of the
            // entity's own set and collapses duplicates.
            Set<Statement> statements = new HashSet<>(theEntity.toRdf());
            ToRdf.add(statements, name, Vocab.TYPE, theEntity.getType());

            theEntity.getDependencies().stream().map(ToRdf::getEntityName).forEach(d -> ToRdf.add(statements, name, Vocab.DEPENDS_ON, d));

            // Clearing the whole named graph first is what makes add an overwrite: statements the
            // entity no longer produces do not linger.
            Indexes.removeContext(idxConn, name);
            Indexes.add(idxConn.getWriter(), Graphs.applyContext(statements, name));
            // If any earlier step throws, commit is skipped and try-with-resources closes the
            // connection without it.
            idxConn.commit();
        }

        // The cache is updated only after a successful commit, so a failed write leaves the cached
        // entry as it was.
        mCache.put(name, theEntity);
    }

    /**
     * Cache loader for get: returning null for an unknown name makes Guava raise
     * InvalidCacheLoadException, and every exception here is wrapped in DrasatorException.
     */
    private ToRdf loadFromIndexAndUpgrade(IRI theName, CancelCheck theCancelCheck) {
        try (IndexConnection idxConn = mSystemIndex.openConnection()) {
            ToRdf entity = loadFromIndex(theName, idxConn, theCancelCheck);
            if (entity == null) {
                return null;
            }

            if (entity.isUpgraded()) {
                LOGGER.warn("Upgrading resource {}", entity.getEntityName());
                // add opens its own connection and also refreshes the cache, then the entity is
                // read again on this connection so the caller gets the form rebuilt from the
                // stored statements.
                add(entity, theCancelCheck);
                entity = loadFromIndex(theName, idxConn, theCancelCheck);
            }
            return entity;
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    private ToRdf loadFromIndex(IRI theName, IndexConnection idxConn, CancelCheck theCancelCheck) throws IndexException {
        idxConn.begin(theCancelCheck);
        IndexReader reader = idxConn.getReader();
        // Every statement whose context is the entity name, with any subject, predicate or object,
        // forms the entity's graph.
        Set<Statement> entityGraph = CloseableIterator.toSet(Indexes.statements(reader, null, null, null, theName));

        if (entityGraph.isEmpty()) {
            return null;
        }

        StatementsIndex indexedStatements = StatementsIndex.of(entityGraph);
        Set<IRI> types = indexedStatements.lookupIris(theName, Vocab.TYPE).collect(Collectors.toSet());
        // Exactly one distinct type object must be present; otherwise IllegalArgumentException is
        // thrown before any loader runs.
        Preconditions.checkArgument(types.size() == 1, "Failed to load %s. Found >1 type triples: %s", theName, types);
        IRI type = Iterables.getLast(types);

        Set<IRI> depIris = indexedStatements.lookupIris(theName, Vocab.DEPENDS_ON).collect(Collectors.toSet());
        // Each dependency goes through get, so dependencies are loaded and cached before this
        // entity, and a missing one fails this load too.
        Set<ToRdf> deps = depIris.stream().map(m -> get(m, theCancelCheck)).collect(Collectors.toSet());

        Loader loader = mTypeToLoader.get(type);
        Preconditions.checkNotNull(loader, "Unhandled type %s for name %s", type, theName);

        final ToRdf entity;

        try {
            entity = loader.fromRdf(theName, indexedStatements, deps);
        } catch (Error e) {
            if (mSafeMode && theName.namespace().equals("data-source://")) {
                LOGGER.warn(String.format("Error loading the data source '%s'. All data sources and virtual graphs " +
                        "are offline in the safe mode, you may still remove them.", theName), e);
                return new SafeModeDataSource(type, DataSourceFactory.Prototype.fromRdf(theName, indexedStatements));
            } else throw e;
        } finally {
            // Commits on every path out of the loader call, including the safe-mode return and a
            // rethrown Error.
            idxConn.commit();
        }

        return entity;
    }

    /**
     * Return the entity with the given name, or throw if none exists.
     */
    public ToRdf get(final IRI theKey, CancelCheck theCancelCheck) {
        // Runtime exceptions from the loader, such as the wrapping DrasatorException, reach the
        // caller inside Guava's UncheckedExecutionException, which is not caught here.
        try {
            return mCache.get(theKey, () -> loadFromIndexAndUpgrade(theKey, theCancelCheck));
        } catch (ExecutionException e) {
            throw new DrasatorException(e);
        } catch (CacheLoader.InvalidCacheLoadException e) {
            throw new DrasatorException("Entity not found in PersistentRegistry: " + theKey);
        }
    }

    /**
     * Return all entities of the given type
     */
    public Set<ToRdf> loadAllOfType(IRI theType, CancelCheck theCancelCheck) {
        // Each name is resolved through get, so cached entities are reused and a name whose graph
        // disappears in between raises the not-found error.
        return getAllOfType(theType, theCancelCheck).map(n -> get(n, theCancelCheck)).collect(Collectors.toSet());
    }

    /**
     * Return names of all entities of the given type
     */
    public Stream<IRI> getAllOfType(IRI theType, CancelCheck theCancelCheck) {
        try (IndexConnection idxConn = mSystemIndex.openConnection()){
            idxConn.begin( theCancelCheck);
            IndexReader reader = idxConn.getReader();
            // Only type triples in Contexts.LOCAL are matched; the result is collected into a set
            // so the returned stream no longer needs the connection, which closes on return.
            Set<Statement> instanceNames = CloseableIterator.toSet(Indexes.statements(reader, null, Vocab.TYPE, theType, Contexts.LOCAL));
            return Graphs.subjects(instanceNames).stream().map(IRI.class::cast);
        } catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * Remove an entity from the registry. It throws an exception if the entity has dependents.
     * @param theKey name of entity to remove
     */
    public void remove(IRI theKey, CancelCheck theCancelCheck) {
        try (IndexConnection idxConn = mSystemIndex.openConnection()){
            idxConn.begin(theCancelCheck);
            try {
                remove(idxConn, theKey);
                idxConn.commit();
            } catch (RuntimeException e) {
                // Rollback failures are attached as suppressed exceptions so the original failure,
                // for example the dependents error, is what the caller sees.
                AutoCloser.close(e::addSuppressed, idxConn::rollback);
                throw e;
            }
        } catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * Runs inside the caller's transaction; the dependents check comes first so nothing is deleted
     * when it fails.
     */
    private void remove(IndexConnection idxConn, IRI theKey) {
        Set<IRI> dependents = getDependents(idxConn, theKey);

        if (!dependents.isEmpty()) {
            throw new DrasatorException("Cannot remove entity '" + theKey + "' because it has dependents: '" + dependents + "'");
        }

        try {
            Indexes.removeContext(idxConn, theKey);
            // The cache entry is dropped before the caller commits; if the commit then fails, the
            // next get simply reloads from the index.
            mCache.invalidate(theKey);
        } catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    private Set<IRI> getDependents(IndexConnection idxConn, IRI theDependency) {
        // Since add stores an entity's dependsOn triples in its own graph with its name as
        // subject, the subjects found here are the names of dependents; they are collected before
        // the iterator closes.
        try (CloseableIterator<Statement> statements = Indexes.statements(idxConn.getReader(), null, Vocab.DEPENDS_ON, theDependency, Contexts.NAMED)) {
            return Streams.stream(() -> statements)
                          .map(Statement::subject)
                          .map(IRI.class::cast)
                          .collect(Collectors.toSet());
        }
    }

    @VisibleForTesting
    public void clearCache() {
        // Forces the next get of every name to reload from the index.
        mCache.invalidateAll();
    }
}
