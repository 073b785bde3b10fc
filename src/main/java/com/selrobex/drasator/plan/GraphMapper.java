package com.selrobex.drasator.plan;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.query.GraphAliases;
import com.selrobex.drasator.security.ActionType;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.Iterator;
import java.util.Queue;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.Queues;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Models the mapping of graphs to the graphs they stand for as defined through {@link GraphAliases} and
 * {@link GraphFilter}.
 * <p>
 * <b>Graph Filtering</b>:
 * <ul>
 *   <li>If a graph is not accessible, it's removed.</li>
 *   <li>If a graph is accessible for a given action, it's simply returned.</li>
 *   <li>Wildcard graphs are unfolded to the accessible graphs they enclose.</li>
 * </ul>
 * <p>
 * <b>Alias Mapping</b>:
 * <ul>
 *   <li>Aliases are mapped to the graphs they stand for.</li>
 * </ul>
 * <p>
 * This interface models how the above two access patterns are merged into a single concept which reflects that of graph filtering: If a graph
 * is not an alias, then the behavior is identical to filtering as described above. If a graph <i>is</i> an alias, then in addition
 * to the filter behavior, aliases are replaced by the graphs they stand for. This interface is also capable of modeling the two
 * operations in isolation - only filtering or only mapping.
 * </p>
 *
 */
public interface GraphMapper {

    /**
     * Map the provided graph to one or more resources. The returned {@code Set} may be one of:
     * <ul>
     *     <li>Trivially the provided {@code graph}; i.e. the function is the identity</li>
     *     <li>One or more graphs (including possibly the provided {@code graph}).</li>
     *     <li>An empty set, in order to denote that {@code graph} is to be removed.</li>
     * </ul>
     *
     * @param graph the requested graph
     * @return the (possibly empty) set of mapped resources
     */
    Set<Resource> map(Resource graph);

    /**
     * Return whether this graph mapper is trivial; i.e. the identity.
     *
     * @return {@code true} if the mapper is trivial
     */
    default boolean isTrivial() {
        // Defaults to false, so filterAware takes the full traversal unless a mapper reports
        // itself trivial.
        return false;
    }

    /**
     * @param theResource the resource to test
     * @return if {@code theResource} is mapped to something else (an alias)
     */
    default boolean isAlias(Resource theResource) {

        final Set<Resource> aResources = map(theResource);
        final Iterator<Resource> aIter = aResources.iterator();
        // Only an identity singleton counts as "not an alias". An empty result (graph removed), a
        // single different graph, or two or more graphs all make this true.
        return !aIter.hasNext() || !aIter.next().equals(theResource) || aIter.hasNext();
    }

    /**
     * @return a graph mapper that represents the graph mapping for when no aliases and no filtering exists
     */
    static GraphMapper none() {

        return new GraphMapper() {
            @Override
            public Set<Resource> map(Resource theAlias) {
                // Always a singleton of the input, so isAlias is false for every graph under this
                // mapper.
                return Collections.singleton(theAlias);
            }

            @Override
            public boolean isTrivial(){
                return true;
            }
        };
    }

    /**
     * @param theAliases the aliases
     * @return a graph mapper for the given aliases
     */
    static GraphMapper forAliases(final GraphAliases theAliases) {

        return new GraphMapper() {
            @Override
            public Set<Resource> map(Resource theAlias) {
                return theAliases.graphs(theAlias);
            }

            @Override
            public boolean isTrivial(){
                // Trivial exactly when there are no aliases, which lets filterAware skip the
                // traversal.
                return theAliases.isEmpty();
            }
        };
    }

    /**
     * Decorate the provided {@code mapper} so that operations are filtered by {@code filter} for {@code action}.
     * This includes potential unfolding of wildcard graphs to only those that need to be accessed.
     *
     * @param mapper the graph mapper that takes over unfolding if necessary
     * @param filter the filter
     * @param action the SPARQL action
     * @return the decorated {@code mapper}
     */
    static GraphMapper filterAware(final GraphMapper mapper, final GraphFilter filter, final ActionType action) {

        // if we allow all for the filter, there's no point in decorating this
        if (filter.isAllowAll()) {
            // Every graph is accessible, so the mapper's result already equals the filtered
            // result.
            return mapper;
        }

        return graph -> {
            // A null graph never enters the traversal below; filterOnly handles it, as it does
            // every graph when there are no aliases.
            if (mapper.isTrivial() || graph == null) {
                return filterOnly(graph, filter, action);
            } else {
                // the resulting graphs
                final Set<Resource> result = Sets.newHashSet();
                // the graphs that are still to be examined
                final Queue<Resource> todo = Queues.newArrayDeque();
                // the graphs that have already been queued
                final Set<Resource> seen = Sets.newHashSet();

                // The start graph is marked seen up front, so an alias chain leading back to it is
                // not queued again.
                todo.add(graph);
                seen.add(graph);

                // breadth-first search through the mapped graphs; accessible ones are collected, inaccessible
                // ones are mapped further
                Resource c;
                while ((c = todo.poll()) != null) {
                    final Resource current = c;
                    // Passing isAlias lets aliases among the accessible graphs survive the
                    // wildcard's kind filtering, so they can be expanded below.
                    final Stream<Resource> unfolded = filterWildcards(current, filter, action, mapper::isAlias);

                    if (unfolded != null) {
                        // the result of a wildcard can either be an existing graph or an alias for one
                        Stream<Resource> aliased = unfolded;
                        if (!mapper.isTrivial()) {
                            // Each unfolded graph is replaced by its mapping. The cast holds
                            // because filterWildcards returns non-null only for wildcard contexts,
                            // which are IRIs.
                            aliased = aliased.flatMap(g -> mapper.map(g).stream())
                                    // keep only the graphs that are enclosed by the wildcard
                                    .filter(g -> enclosedByWildcard(mapper, (IRI) current, g));
                        }

                        // Wildcard results are final: they are neither checked against the filter
                        // again nor traversed further.
                        aliased.forEach(result::add);
                    } else {
                        // not a wildcard, need to check for filter access
                        final Set<Resource> mapped = mapper.map(current);

                        // An accessible graph contributes its mapped graphs, not itself. If it
                        // maps to an empty set, it contributes nothing.
                        if (filter.canAccess(action, current)) {
                            result.addAll(mapped);
                        } else {
                            // the replacements of an inaccessible graph require further traversal
                            mapped.stream().filter(seen::add)
                                    .forEach(todo::add);
                        }
                    }
                }

                // An empty result means the requested graph is removed.
                return result;
            }
        };
    }

    /**
     * Return whether the given {@code candidate} graph is enclosed by the given wildcard context. This will be the case
     * if <tt>candidate</tt> is an alias in the given {@code mapper}, or if it is of the kind of graphs the wildcard
     * stands for.
     *
     * @param mapper            the graph mapper that determines what is aliased
     * @param wildcardContext   the wildcard context under which the test happens
     * @param candidate         the candidate resource that should be enclosed by <tt>wildcardContext</tt>
     * @return                  {@code true} if {@code candidate} is enclosed by {@code wildcardContext}
     * @throws IllegalArgumentException if {@code wildcardContext} is not a wildcard
     */
    static boolean enclosedByWildcard(final GraphMapper mapper,
                                      final IRI wildcardContext,
                                      final Resource candidate) {
        // Aliases count as enclosed by every kind of wildcard.
        if (mapper.isAlias(candidate)) {
            return true;
        }

        if (Contexts.isAll(wildcardContext)) {
            return true;
        } else if (Contexts.isLocal(wildcardContext)) {
            // The local wildcard encloses everything except the all-graphs context and virtual
            // graphs or wildcards.
            return !Contexts.isAll(candidate)
                    && !Contexts.isVirtualOrVirtualWildcard(candidate);
        } else if (Contexts.isNamed(wildcardContext)) {
            // The named wildcard also excludes the local context and the default graph.
            return !Contexts.isAll(candidate)
                    && !Contexts.isLocal(candidate)
                    && !Values.isDefaultGraph(candidate)
                    && !Contexts.isVirtualOrVirtualWildcard(candidate);
        } else if (Contexts.isVirtualWildcard(wildcardContext)) {
            return Contexts.isVirtualOrVirtualWildcard(candidate);
        }

        // Reached only when the context is none of the four wildcards.
        throw new IllegalArgumentException("Graph is not a wildcard: " + wildcardContext);
    }


    /**
     * Return the accessible resources obtained from filtering {@code graph} only.
     *
     * @param graph the graph to be filtered
     * @param filter the filter to use
     * @param action the action to hand to the filter
     * @return {@code graph} if it's accessible,
     *         or the accessible graphs that wildcards map to (which might be empty)
     */
    static Set<Resource> filterOnly(final Resource graph, final GraphFilter filter, final ActionType action) {
        // Without aliases, wildcards unfold purely by the kind of graph.
        final Stream<Resource> resources = filterWildcards(graph, filter, action, g -> false);
        if (resources != null) {
            return resources.collect(Collectors.toSet());
        } else {
            // A non-wildcard graph passes through unchanged or is dropped; it is never expanded.
            return filter.canAccess(action, graph)
                    ? Collections.singleton(graph)
                    : Collections.emptySet();
        }
    }

    /**
     * Filters out the proper wildcards contexts in {@code graph} for the given {@code filter}. If the return value is null,
     * then {@code graph} was not a wildcard and needs to be passed to the filter for {@code action} checking.
     *
     * @param graph     the graph to be filtered
     * @param filter    the filter to use for test result access
     * @param action    the action to match against
     * @param isAlias   function checking whether a resources is explicitly aliased
     * @return          the accessible graphs the wildcard stands for, or {@code null} if {@code graph} is not a wildcard
     */
    static Stream<Resource> filterWildcards(final Resource graph,
                                            final GraphFilter filter,
                                            final ActionType action,
                                            final Predicate<Resource> isAlias) {
        if (Contexts.isAll(graph)) {
            // The all-graphs wildcard yields every accessible graph unchanged, including other
            // wildcards.
            return Streams.stream(filter.hasAccessTo(action));
        } else if (Contexts.isLocal(graph)) {
            // A grant on the all-graphs or local context collapses to LOCAL itself, so the
            // wildcard is kept rather than listing graphs. Virtual graphs are dropped unless they
            // are aliases.
            return Streams.stream(filter.hasAccessTo(action))
                    .filter(g -> isAlias.test(g) || !Contexts.isVirtualOrVirtualWildcard(g))
                    .flatMap(g -> (Contexts.isAllOrLocal(g)) ? Stream.of(Contexts.LOCAL) : Stream.of(g));

        } else if (Contexts.isNamed(graph)) {
            // Default and virtual graphs are dropped unless they are aliases. Grants on the
            // all-graphs or local context become NAMED.
            return Streams.stream(filter.hasAccessTo(action))
                    .filter(g -> isAlias.test(g) || (!Values.isDefaultGraph(g) && !Contexts.isVirtualOrVirtualWildcard(g)))
                    .map(g -> (Contexts.isAllOrLocal(g)) ? Contexts.NAMED : g);
        } else if (Contexts.isVirtualWildcard(graph)) {
            // Only virtual graphs, virtual wildcards, aliases and the all-graphs grant are kept;
            // the all-graphs grant becomes VIRTUAL.
            return Streams.stream(filter.hasAccessTo(action))
                    .filter(g -> isAlias.test(g) || Contexts.isAll(g) || Contexts.isVirtualOrVirtualWildcard(g))
                    .map(g -> (Contexts.isAll(g)) ? Contexts.VIRTUAL : g);
        } else {
            // Null, not an empty stream, marks a non-wildcard graph; callers must test for null
            // before using the result.
            return null;
        }
    }
}
