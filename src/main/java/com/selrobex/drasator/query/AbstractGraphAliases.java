package com.selrobex.drasator.query;

import com.selrobex.common.base.Objects2;
import com.selrobex.drasator.Contexts;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Implementation of {@link GraphAliases}. Each named graph alias maps to the set of
 * named graphs that it stands for.
 * <p>
 * Multiple threads can read the alias map at the same time if it
 * has been initialized.
 */
public abstract class AbstractGraphAliases implements LazyGraphAliases, GraphAliasesUpdater {

    protected static final Logger LOGGER = LoggerFactory.getLogger(GraphAliases.class);


    /**
     * The aliases and the corresponding mapping to their constituent graphs, loaded from the datastore
     * by {@link #initialize()}.
     */
    protected final Map<IRI, Set<Resource>> mAliases = Maps.newHashMap();

    // A snapshot of the last "known good" state, used to reset the graph alias state.
    // Null means that the snapshot is empty, because we start from a consistent state.
    private ImmutableMap<IRI, Set<Resource>> mLastInitialized = null;
    /**
     * If false, the internal alias map has not been initialized.
     */
    protected volatile boolean mIsInitialized = false;

    /**
     * True while {@link #initialize()} loads the map; its own query may read the aliases and must not load again.
     */
    private boolean mInitializing = false;

    /**
     * If true, then the alias map has been modified and should be re-synced to the database.
     */
    protected boolean mChanged = false;

    protected AbstractGraphAliases() {
    }

    /**
     * Copies the entries into this instance's own map but shares the per-alias sets and the
     * snapshot with the source.
     */
    protected AbstractGraphAliases(AbstractGraphAliases theAliases) {
        mAliases.putAll(theAliases.mAliases);
        mIsInitialized = theAliases.mIsInitialized;
        mLastInitialized = theAliases.mLastInitialized;
        mChanged = theAliases.mChanged;
    }

    @Override
    public GraphAliasesUpdater updater() {
        return this;
    }

    @Override
    public final boolean isEmpty() {
        return mAliases.isEmpty();
    }


    protected void assertInitialized() {
        if (!mIsInitialized) {
            initialize();
        }
    }

    /**
     * Saves the state if we go from consistent to inconsistent state
     */
    protected void saveState() {
        // Only the first change after a load takes a snapshot. Later changes keep that earlier
        // snapshot, so reset returns to the last loaded state.
        if (mLastInitialized == null) {
            mLastInitialized = ImmutableMap.copyOf(mAliases);
        }
    }

    @Override
    public void invalidate() {
        LOGGER.debug("Graph alias configuration invalidated");
        // The next read through assertInitialized reloads from the datastore.
        mIsInitialized = false;
    }


    @Override
    public final synchronized void initialize() {
        if (mIsInitialized || mInitializing) {
            return;
        }


        LOGGER.debug("Loading named graph alias configuration from data");

        mInitializing = true;
        mAliases.clear();

        // The ORDER BY is required. The loop below groups consecutive rows per alias, so an alias
        // whose rows were split would have its earlier graphs overwritten by put.
        try (SelectQueryResult aliases = select("select ?alias ?graph { #pragma reasoning off \n" +
                                                "?alias <" + GraphAliasesVocabulary.GA_PREDICATE + "> ?graph } " +
                                                "order by ?alias")) {

            IRI prevAlias = null;
            Set<Resource> graphs = Sets.newHashSet();
            while (aliases.hasNext()) {
                BindingSet next = aliases.next();
                IRI alias = getOrThrow(next, "alias", IRI.class);
                Resource graph = getOrThrow(next, "graph", Resource.class);

                // For example, rows (a,g1),(a,g2),(b,g3) store a={g1,g2} when b first appears.
                // b={g3} is stored after the loop.
                if (prevAlias != null && !alias.equals(prevAlias)) {
                    mAliases.put(prevAlias, ImmutableSet.copyOf(graphs));
                    graphs.clear();
                }

                graphs.add(graph);
                prevAlias = alias;
            }

            // An empty result leaves the map empty. graphs is non-empty only if prevAlias was set.
            if (!graphs.isEmpty()) {
                mAliases.put(prevAlias, ImmutableSet.copyOf(graphs));
            }
        }
        finally {
            // The flag stays unset on failure, so the next read retries the load instead of using a partial map.
            mInitializing = false;
        }


        // A freshly loaded state counts as consistent, so there is no snapshot until the next
        // change.
        mChanged = false;

        // We start from consistent state
        mLastInitialized = null;

        mIsInitialized = true;
    }

    private <T extends Resource> T getOrThrow(BindingSet bs, String var, Class<T> clazz) {
        Value val = bs.get(var);
        // A binding of the wrong kind, such as a literal, fails with the configuration error
        // message.
        return Objects2.castTo(val,
                               clazz,
                               "Invalid graph alias configuration: %s is expected to be a %s",
                               val,
                               clazz.getSimpleName());
    }

    @Override
    public Set<IRI> aliases() {
        assertInitialized();
        return Collections.unmodifiableSet(mAliases.keySet());
    }

    @Override
    public Set<Resource> graphs(Resource alias) {

        assertInitialized();

        // Non-IRI values pass through unchanged. An IRI that is not an alias maps to itself.
        if (!(alias instanceof IRI)) {
            // if not an IRI, just return the value back
            return Collections.singleton(alias);
        }

        return mAliases.getOrDefault((IRI) alias, Collections.singleton(alias));
    }

    @Override
    public GraphAliasesUpdater add(IRI alias, Resource... graphs) {
        // The default graph and the wildcard are rejected before any loading happens.
        Preconditions.checkArgument(!Contexts.isDefaultGraphOrWildcard(alias), "The meta-graph " + alias + " cannot be an alias");

        assertInitialized();

        saveState();

        // New graphs are unioned with any the alias already has.
        mAliases.merge(alias, ImmutableSet.copyOf(graphs), (oldG, newG) -> ImmutableSet.copyOf(Sets.union(oldG, newG)));
        mChanged = true;

        LOGGER.debug("Added " + Joiner.on(',').join(graphs) + " to the definition of " + alias);

        return this;
    }

    @Override
    public GraphAliasesUpdater remove(IRI alias, Resource... graphs) {

        assertInitialized();

        saveState();

        mChanged = true;

        LOGGER.debug("Removed " + Joiner.on(',').join(graphs) + " from the definition of " + alias);

        // An empty graph list removes the whole alias.
        if (graphs.length == 0) {
            // No graphs given: drop the whole alias
            mAliases.remove(alias);
            return this;
        }

        final Set<Resource> removed = ImmutableSet.copyOf(graphs);
        mAliases.computeIfPresent(alias, (key, oldG) -> {
            Set<Resource> diff = Sets.difference(oldG, removed);
            // Returning null from computeIfPresent removes the key, so an alias left with no graphs
            // disappears.
            return diff.isEmpty()
                   ? null
                   : ImmutableSet.copyOf(diff);
        });

        return this;
    }

    @Override
    public GraphAliasesUpdater removeAll() {

        assertInitialized();

        saveState();

        LOGGER.debug("Graph configuration cleared");

        // Clearing an already empty map does not mark a change, but a pending change stays marked.
        mChanged = mChanged | !mAliases.isEmpty();
        mAliases.clear();
        return this;
    }

    @Override
    public void reset() {
        // With no snapshot, nothing changed since the last load, so there is nothing to restore.
        if (mLastInitialized != null) {
            mAliases.clear();
            mAliases.putAll(mLastInitialized);
        }
    }

    public IRI getNamedGraph() {
        return GraphAliasesVocabulary.GA_GRAPH;
    }

    protected abstract SelectQueryResult select(String query);
}
