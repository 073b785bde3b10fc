/*
 * Graph aliases that can be rebound to another database connection, with two factories: a no-op
 * variant and a wrapper that adds the SYSTEM alias on top of other aliases. The system wrapper
 * resolves SYSTEM to a set of graphs computed once when it is built, and passes every other call
 * to the wrapped aliases. Its copyFor copies the wrapped aliases first and then wraps the copy
 * again with the same configuration and options, so the SYSTEM alias survives the copy.
 */
package com.selrobex.drasator.db;

import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.StoredQueryIO;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.query.GraphAliases;
import com.selrobex.drasator.query.GraphAliasesUpdater;
import com.selrobex.drasator.query.GraphAliasesVocabulary;
import com.selrobex.drasator.query.LazyGraphAliases;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * A {@link GraphAliases} which is also copyable/shareable between {@link DatabaseConnection}s.
 *
 */
public interface CopyableGraphAliases extends LazyGraphAliases {

	/**
	 * Copy the aliases for use by the given connection
	 * @param connection a connection to use when querying the aliases stored in the database
	 * @return a copy of this object using the given connection.
	 */
	CopyableGraphAliases copyFor(Supplier<DatabaseConnection> connection);

	/**
	 * Get a no-op aliases.
	 * @return A simple noop implementation for a {@link CopyableGraphAliases}
	 */
	static CopyableGraphAliases noop() {
		// Keeps no connection or alias state, so copyFor can hand back the same instance.
		return new CopyableGraphAliases() {
			@Override
			public CopyableGraphAliases copyFor(Supplier<DatabaseConnection> connection) {
				return this;

			}

			@Override
			public void invalidate() {
			}

			@Override
			public void initialize() {
			}
			
			@Override
			public void reset() {
			}

			@Override
			public boolean isEmpty() {
				return true;
			}

			@Override
			public Set<IRI> aliases() {
				return Collections.emptySet();
			}

			@Override
			public Set<Resource> graphs(Resource graph) {
				// With no aliases defined, each graph resolves only to itself.
				return Collections.singleton(graph);
			}

			@Override
			public GraphAliasesUpdater updater() {
				// There is nothing to update here, so asking for an updater fails with a message
				// naming the option that turns aliases on.
				throw new IllegalStateException("Graph aliases are disabled, set " + DatabaseOptions.GRAPH_ALIASES + " to true");
			}
		};
	}

	static CopyableGraphAliases system(CopyableGraphAliases aliases, DrasatorConfiguration config, Metadata options) {
		// If the database's SYSTEM_GRAPHS option still equals its default, the server-wide
		// DRASATOR_SYSTEM_GRAPHS setting is used instead. Each entry becomes an IRI, except
		// "default", which expands to three graphs: the graph-alias graph, the stored questions
		// graph and the database's SQL schema graph. For example, ["default", "urn:x"] gives those
		// three plus urn:x, and the Set drops any duplicates.
		final Collection<String> dbGraphs = options.get(DatabaseOptions.SYSTEM_GRAPHS);
		final Set<Resource> systemGraphs = (dbGraphs.equals(DatabaseOptions.SYSTEM_GRAPHS.getDefaultValue())
		                                        ? config.get(DrasatorConfiguration.DRASATOR_SYSTEM_GRAPHS)
		                                        : dbGraphs)
			.stream()
			.flatMap(g -> !"default".equals(g) ? Stream.of(Values.iri(g)) : Stream.of(GraphAliasesVocabulary.GA_GRAPH,
			                                                                   StoredQueryIO.Vocabulary.VOICEBOX_QUESTIONS,
			                                                                   options.get(DatabaseOptions.SQL_SCHEMA_GRAPH))

			         )
			.collect(Collectors.toSet());

		return new CopyableGraphAliases() {
			@Override
			public CopyableGraphAliases copyFor(Supplier<DatabaseConnection> connection) {
				// Calls system again rather than reusing this object, so the new wrapper holds the
				// copied delegate and recomputes systemGraphs from the same config and options.
				return system(aliases.copyFor(connection), config, options);
			}

			@Override
			public void invalidate() {
				aliases.invalidate();
			}

			@Override
			public void initialize() {
                aliases.initialize();
			}

			@Override
			public void reset() {
                aliases.reset();
			}

			@Override
			public boolean isEmpty() {
				// SYSTEM is always an alias here, so this is never empty, even when the wrapped
				// aliases are.
				return false;
			}

			@Override
			public Set<IRI> aliases() {
				// Sets.union gives a view, so later changes to the delegate's aliases show
				// through.
				return Sets.union(Set.of(GraphAliases.SYSTEM), aliases.aliases());
			}

			@Override
			public Set<Resource> graphs(Resource graph) {
				// SYSTEM is checked before delegating, so the wrapped aliases can never redefine
				// what SYSTEM resolves to.
				if (GraphAliases.SYSTEM.equals(graph)) {
					return systemGraphs;
				}
				else {
					return aliases.graphs(graph);
				}
			}

			@Override
			public GraphAliasesUpdater updater() {
				return aliases.updater();
			}
		};
	}
	
}
