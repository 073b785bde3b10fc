/*
 * Runs a GraphQL query in a fixed order: it copies the variables and takes out the two control
 * flags, parses, picks the schema, validates against it if there is one, then translates each
 * top-level field and answers it on the connection. Parse, validation and translation failures,
 * and the listed runtime exceptions, become errors inside the returned ExecutionResult rather than
 * being thrown. execute and explain share run(); explain only decides whether plans or solutions
 * fill the data.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.graphql.GraphQLQuery;
import com.selrobex.drasator.api.impl.GraphQLExecutor;
import com.selrobex.drasator.metadata.MetaProperties;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelWriterOptions;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import graphql.ExecutionResult;
import graphql.ExecutionResultImpl;
import graphql.GraphQLError;
import graphql.language.Document;
import graphql.parser.InvalidSyntaxException;
import graphql.parser.Parser;
import graphql.schema.GraphQLSchema;
import graphql.validation.ValidationError;
import graphql.validation.ValidationErrorType;
import graphql.validation.Validator;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * <p>Answers GraphQL queries over the data of a connection: each top-level field of a query is translated to a SPARQL
 * query ({@link GraphQLTranslator}), which the connection answers, with reasoning when the query asks for it, and
 * whose solutions make the objects of the result ({@link GraphQLResultBuilder}).</p>
 *
 * <p>The schema of a query is the schema it names, else the schema {@value #DEFAULT_SCHEMA} if the database has one,
 * else a schema generated from the data model of the database when {@link GraphQLOptions#AUTO_SCHEMA} is on and no
 * schema was created, else none (the names of the query are then resolved by their prefixes). The database options
 * of {@link GraphQLOptions} give the default number of top-level objects, the graphs queried and the memory limit of
 * a result. The variables {@code @explain} and {@code @reasoning} ask for the plan of the query and for reasoning.</p>
 */
public final class GraphQLEngine implements GraphQLExecutor {

	private static final Logger LOGGER = LoggerFactory.getLogger(GraphQLEngine.class);

	static {
		// The GraphQL options of databases are read here, so they are known to the option system with the engine
		MetaProperties.register(GraphQLOptions.class);
	}

	/**
	 * The name of the schema of the queries which name none
	 */
	public static final String DEFAULT_SCHEMA = "default";

	/**
	 * Control variables: run() takes them out of the variables, so they never reach the translator
	 * as ordinary variables.
	 */
	private static final String EXPLAIN = "@explain";

	private static final String REASONING = "@reasoning";

	private final Connection mConnection;

	private final GraphQLSchemaManager mSchemas;

	public GraphQLEngine(final Connection theConnection, final GraphQLSchemaManager theSchemas) {
		mConnection = theConnection;
		mSchemas = theSchemas;
	}

	@Override
	public ExecutionResult execute(final GraphQLQuery theQuery) throws DrasatorException {
		return run(theQuery, false);
	}

	@Override
	public String explain(final GraphQLQuery theQuery) throws DrasatorException {
		// Runs the query with plans in place of solutions and formats that result as text.
		return GraphQLUtil.formatExplainResult(run(theQuery, true));
	}

	private ExecutionResult run(final GraphQLQuery theQuery, final boolean theExplain) {
		// A copy, so removing the control variables leaves the query's own map untouched.
		final Map<String, Object> aVariables = Maps.newHashMap(theQuery.variables());
		// The non-short-circuit | makes the remove run even when the first operand is true:
		// explain() with {@explain: false, x: 1} gives isExplain true and leaves {x: 1}. Only
		// Boolean.TRUE counts, so the string "true" doesn't turn it on.
		final boolean isExplain = theExplain | Boolean.TRUE.equals(aVariables.remove(EXPLAIN));
		final boolean isReasoning = theQuery.isReasoningEnabled() | Boolean.TRUE.equals(aVariables.remove(REASONING));

		final Document aDocument;
		try {
			aDocument = new Parser().parseDocument(theQuery.queryString());
		}
		catch (InvalidSyntaxException e) {
			// A syntax error is answered as a one-error result, before any schema or SPARQL work
			// is done.
			return new ExecutionResultImpl(ImmutableList.of(GraphQLGenericError.create(e)));
		}

		try {
			final Map<String, String> aPrefixes = prefixes();
			// An unknown schema name throws IllegalArgumentException here, which the catch below
			// turns into an error result.
			final GraphQLSchema aSchema = schema(theQuery.schema(), aPrefixes);
			// With no schema, nothing is validated and names are resolved through the prefixes
			// alone.
			if (aSchema != null) {
				// Arguments select objects by the values of their properties (and @prefix names prefixes), which schemas do
				// not declare as arguments, so unknown arguments are no error
				final List<ValidationError> aErrors = new Validator().validateDocument(aSchema, aDocument, Locale.ROOT).stream()
				                                                     .filter(theError -> theError.getValidationErrorType() != ValidationErrorType.UnknownArgument)
				                                                     .collect(Collectors.toList());
				// Any remaining validation error stops the query before any SPARQL runs.
				if (!aErrors.isEmpty()) {
					return new ExecutionResultImpl(aErrors);
				}
			}

			// Options are read for each query, so a change to them applies to the next query
			// without a new engine.
			final Collection<IRI> aGraphs = mConnection.getOption(GraphQLOptions.DATA_GRAPHS);
			final long aLimit = mConnection.getOption(GraphQLOptions.DEFAULT_LIMIT);
			final long aMemoryLimit = Memory.fromReadable(mConnection.getOption(GraphQLOptions.RESULT_MEMORY_LIMIT));

			final GraphQLTranslator aTranslator = new GraphQLTranslator(aDocument, aSchema, aVariables, aPrefixes, aGraphs, aLimit);
			// One builder is made per query and used for every field.
			final GraphQLResultBuilder aBuilder = new GraphQLResultBuilder(aMemoryLimit);
			// A linked map keeps the fields in the order translate() returns them.
			final Map<String, Object> aData = Maps.newLinkedHashMap();

			for (GraphQLTranslator.Translation aTranslation : aTranslator.translate()) {
				LOGGER.debug("GraphQL field {} as SPARQL:\n{}", aTranslation.mKey, aTranslation.mQuery);

				final SelectQuery aQuery = mConnection.select(aTranslation.mQuery).reasoning(isReasoning);
				// A negative timeout sets none, leaving the query's own default in place.
				if (theQuery.timeout() >= 0) {
					aQuery.timeout(theQuery.timeout());
				}

				// In explain mode the query is only explained, never executed; the field holds its
				// SPARQL text and the plan.
				if (isExplain) {
					aData.put(aTranslation.mKey, ImmutableMap.of("SPARQL", aTranslation.mQuery,
					                                             "plan", aQuery.explain()));
				}
				else {
					// All solutions are held in memory before the builder sees them;
					// try-with-resources closes the result even when next() throws.
					final List<BindingSet> aSolutions = Lists.newArrayList();
					try (SelectQueryResult aResult = aQuery.execute()) {
						while (aResult.hasNext()) {
							aSolutions.add(aResult.next());
						}
					}
					aData.put(aTranslation.mKey, aBuilder.objects(aTranslation.mShape, aSolutions));
				}
			}

			// An empty error list marks success.
			return new ExecutionResultImpl(aData, ImmutableList.<GraphQLError>of());
		}
		catch (GraphQLWrappedException e) {
			// The errors carried by the wrapped exception are returned as they are.
			return new ExecutionResultImpl(e.getErrors());
		}
		catch (IllegalArgumentException | IllegalStateException | UnsupportedOperationException e) {
			// These three are answered with their message as one error; any other exception leaves
			// the method.
			return new ExecutionResultImpl(ImmutableList.of(GraphQLGenericError.create(e.getMessage())));
		}
	}

	/**
	 * The namespaces of the database, by prefix
	 */
	private Map<String, String> prefixes() {
		// If two namespaces share a prefix, the one that comes later from the connection wins.
		final Map<String, String> aPrefixes = Maps.newHashMap();
		for (Namespace aNamespace : mConnection.namespaces()) {
			aPrefixes.put(aNamespace.prefix(), aNamespace.iri());
		}
		return aPrefixes;
	}

	/**
	 * The schema of a query, or null if it has none
	 */
	private GraphQLSchema schema(final String theName, final Map<String, String> thePrefixes) {
		// A named schema must exist; there is no fallback to the default or to a generated one.
		if (theName != null) {
			final GraphQLSchema aSchema = mSchemas.getSchema(theName);
			if (aSchema == null) {
				throw new IllegalArgumentException("Unknown GraphQL schema: " + theName);
			}
			return aSchema;
		}

		final Iterable<String> aNames = mSchemas.getSchemas();
		// The default wins over generation even when other schemas exist.
		if (Iterables.contains(aNames, DEFAULT_SCHEMA)) {
			return mSchemas.getSchema(DEFAULT_SCHEMA);
		}
		// Generation needs no schema at all, not just no default: with only orders stored and no
		// name given, this returns null and the query runs without validation.
		if (Iterables.isEmpty(aNames) && mConnection.getOption(GraphQLOptions.AUTO_SCHEMA)) {
			final DataModel aModel = mConnection.generateModel(mConnection.getOption(GraphQLOptions.AUTO_SCHEMA_SOURCE), Options.create());
			final List<Namespace> aNamespaces = Lists.newArrayList(mConnection.namespaces());
			// The model is generated anew on every such query; nothing here keeps the result.
			return new GraphQLDataModelWriter().write(aModel, Options.create().set(DataModelWriterOptions.NAMESPACES, aNamespaces));
		}
		return null;
	}
}
