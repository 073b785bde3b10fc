package com.selrobex.common.rdf.query;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPrefixDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.StatementPattern;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.sparql.SPARQL;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Utility class for parsing and working with SPARQL queries
 */
public final class SPARQLUtil {

	/**
	 * Platform line separator, so the override comments that toQuery appends end lines differently
	 * on different operating systems.
	 */
	private static final String EOL = System.getProperty("line.separator");

	private SPARQLUtil() {
		// Static utility class; the constructor throws so that reflection cannot create an
		// instance either.
		throw new AssertionError();
	}

	/**
	 * Enum for query types.
	 */
	public enum QueryType {

		/**
		 * Tuple query type
		 */
		SELECT,
		/**
		 * Graph query type
		 */
		GRAPH,
		/**
		 * Boolean query type
		 */
		ASK,
		/**
		 * SPARQL Update
		 */
		UPDATE,
		/**
		 * SPARQL Describe
		 */
		DESCRIBE,
		/**
		 * Validate query
		 */
		VALIDATE,

		/**
		 * Property Path queries
		 */
		PATH,

		/**
		 * Query Plan
		 */
		PLAN
	}

	/**
	 * The header used to identify the Query Plan query
	 */
	public static final String PLAN_HEADER = "QueryPlan";

	/**
	 * Return the type for {@code theQuery}.
	 *
	 * @param theQuery the query to check
	 * @return the query type
	 */
	public static QueryType getType(final String theQuery) {
		// The prolog is removed first, so PREFIX and BASE lines and leading comments do not hide
		// the query keyword. Upper-casing makes the keyword check case-insensitive.
		String aStrippedQuery = removeSPARQLQueryProlog(theQuery).toUpperCase();

		if (aStrippedQuery.startsWith("SELECT")) {
			return QueryType.SELECT;
		}
		else if (aStrippedQuery.startsWith("CONSTRUCT")) {
			return QueryType.GRAPH;
		}
		else if (aStrippedQuery.startsWith("DESCRIBE")) {
			return QueryType.GRAPH;
		}
		else if (aStrippedQuery.startsWith("ASK")) {
			return QueryType.ASK;
		}
		else if (aStrippedQuery.startsWith("PATHS")) {
			return QueryType.PATH;
		}
		else if (aStrippedQuery.startsWith("SHORTEST") && containsWithOptionalSpaces(aStrippedQuery, "SHORTEST", "PATHS")) {
			return QueryType.PATH;
		}
		else if (aStrippedQuery.startsWith("ALL") && containsWithOptionalSpaces(aStrippedQuery, "ALL", "PATHS")) {
			return QueryType.PATH;
		}
		else if (aStrippedQuery.startsWith(PLAN_HEADER.toUpperCase())) {
			return QueryType.PLAN;
		}
		else if (aStrippedQuery.startsWith("VALIDATE")) {
			return QueryType.GRAPH;
		}
		else {
			// Anything without a recognised leading keyword is treated as an update, including
			// malformed text.
			return QueryType.UPDATE;
		}
	}

	/**
	 * Only the first occurrence of theFirst is checked, and any whitespace may separate it from
	 * theSecond. For example, ("SHORTEST   PATHS", "SHORTEST", "PATHS") gives true.
	 */
	static boolean containsWithOptionalSpaces(final String theStr, final String theFirst, final String theSecond) {
		int aStart = theStr.indexOf(theFirst);
		if (aStart < 0) {
			return false;
		}

		String aTrimmed = theStr.substring(aStart + theFirst.length()).trim();
		return aTrimmed.startsWith(theSecond);
	}

	/**
	 * Generates a query string based on the {@code theQuery} and the set of query options.
	 *
	 * @param theQuery          the original query string
	 * @param reasoningSchema   the schema to use as an override, or {@code null} indicating there isn't any overriding schema to provide
	 * @param theOffset         the offset to use
	 * @param theLimit          the limit to use
	 * @param theBindings       the bindings for the query
	 * @param theDataset        the dataset for the query
	 * @return the query string with the overrides appended as comments
	 */
	@Nonnull
	public static String toQuery(@Nonnull final String theQuery,
	                             final String reasoningSchema,
	                             final long theOffset,
	                             final long theLimit,
	                             @Nonnull final Map<String, Value> theBindings,
	                             @Nonnull final Dataset theDataset) {
		// the overrides are encoded as comments appended to the query
		boolean hasReasoning = reasoningSchema != null;
		// -1 is the "not set" value, the same as NO_OFFSET and NO_LIMIT below. Zero and other
		// negative values are still written out.
		boolean hasOffset = theOffset != -1;
		boolean hasLimit = theLimit != -1;
		boolean hasBindings = !theBindings.isEmpty();
		// This is an identity comparison, so an empty dataset that is not the NO_DATASET instance
		// still emits the dataset section.
		boolean hasDataset = theDataset != Datasets.NO_DATASET;

		// With no overrides the query is returned as the same instance, with no trailing comment
		// block. For example, offset 10 and limit 5 append "# Overrides by the API: ", "# OFFSET
		// 10" and "# LIMIT 5", each on its own line.
		if (!hasReasoning && !hasOffset && !hasLimit && !hasBindings && !hasDataset) {
			return theQuery;
		}

		StringBuilder aBuilder = new StringBuilder(theQuery);

		aBuilder.append(EOL).append("# Overrides by the API: ");

		if (hasReasoning) {
			aBuilder.append(EOL).append("# REASONING SCHEMA ").append(reasoningSchema);
		}

		if (hasOffset) {
			aBuilder.append(EOL).append("# OFFSET ").append(theOffset);
		}
		if (hasLimit) {
			aBuilder.append(EOL).append("# LIMIT ").append(theLimit);
		}

		if (hasBindings) {
			TurtleValueWriter aWriter = new TurtleValueWriter(Namespaces.DEFAULT);

			aBuilder.append(EOL).append("# PARAMETERS ( ");
			// Variable names and values are written in two separate passes over the same map. They
			// line up only because keySet() and values() of one map visit the entries in the same
			// order.
			for (final String aVar : theBindings.keySet()) {
				aBuilder.append('?').append(aVar).append(' ');
			}
			aBuilder.append(") {").append(EOL);
			for (final Value aValue : theBindings.values()) {
				aBuilder.append("# ").append(aWriter.write(aValue)).append(EOL);
			}
			aBuilder.append("# }");
		}

		if (hasDataset) {
			for (Resource uri : theDataset.defaultGraphs()) {
				aBuilder.append(EOL).append("# FROM <").append(uri).append(">");
			}

			for (Resource uri : theDataset.namedGraphs()) {
				aBuilder.append(EOL).append("# FROM NAMED <").append(uri).append(">");
			}

			for (Resource uri : theDataset.excludedGraphs()) {
				aBuilder.append(EOL).append("# EXCLUDE <").append(uri).append(">");
			}

			for (Resource uri : theDataset.defaultRemoveGraphs()) {
				aBuilder.append(EOL).append("# DELETE FROM <").append(uri).append(">");
			}


			if (theDataset.defaultInsertGraph().isPresent()) {
				aBuilder.append(EOL).append("# INSERT INTO <").append(theDataset.defaultInsertGraph().get()).append(">");
			}
		}

		return aBuilder.toString();
	}

	private static final Pattern prefix_pattern = Pattern.compile("prefix[^:]+:\\s*<[^>]*>\\s*", Pattern.CASE_INSENSITIVE);

	private static final Pattern base_comment = Pattern.compile("^((base\\s+<[^>]*>\\s*)|([\t ]*#([^\n\r]*)))([\r|\r\n|\n])", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

	/**
	 * Removes the PREFIX/BASE portion of a SPARQL query string and returns just the rest of the query string.
	 *
	 * @param theQuery A SPARQL query string that possibly contains PREFIX and/or BASE declaration.
	 * @return The query string that results from removing PREFIX/BASE declarations from the specified query string.
	 */
	public static String removeSPARQLQueryProlog(final String theQuery) {
		// An empty query is rejected here, and getType inherits that check. A null query fails on
		// length().
		if (theQuery.length() == 0) {
			throw new IllegalArgumentException("Query string cannot be empty");
		}

		char ch = Character.toLowerCase(theQuery.charAt(0));

		// A query whose first character is s, c or d (such as SELECT, CONSTRUCT or DESCRIBE) is
		// returned untouched, with no regex scan. Leading whitespace or a comment defeats this
		// shortcut.
		if (ch == 's' || ch == 'c' || ch == 'd') {
			return theQuery;
		}

		String queryString = theQuery;

		StringBuilder aQuery = new StringBuilder();

		Matcher matcher = base_comment.matcher(queryString);
		int aIndex = 0;
		// First pass: drop BASE declarations and whole-line # comments. The text is trimmed before
		// prefix removal, so a leading newline cannot hide the next declaration.
		while (matcher.find()) {
			aQuery.append(queryString.substring(aIndex, matcher.start()));
			aIndex = matcher.end();
		}
		aQuery.append(queryString.substring(aIndex, queryString.length()));
		queryString = aQuery.toString().trim();

		aQuery.delete(0, aQuery.length());

		aIndex = 0;
		matcher = prefix_pattern.matcher(queryString);
		// Second pass: drop every "prefix x: <...>" declaration, wherever it appears in the
		// remaining text.
		while (matcher.find()) {
			aQuery.append(queryString.substring(aIndex, matcher.start()));
			aIndex = matcher.end();
		}
		aQuery.append(queryString.substring(aIndex, queryString.length()));

		return aQuery.toString();
	}

	/**
	 * Retrieve the namespace prefixes set in the {@code theQuery} string.
	 *
	 * @param theQuery the query to read the prefixes from
	 * @return the declared namespaces, or the default namespaces if the query cannot be parsed
	 */
	public static Iterable<Namespace> getNamespaces(final String theQuery) {
		// Parsing is deferred until iterator() is called, and it is repeated on every call. Parse
		// errors therefore never reach the caller of getNamespaces.
		return new Iterable<Namespace>() {
			@Override
			public Iterator<Namespace> iterator() {
				try {
					QueryType aType = getType(theQuery);
					List<ASTPrefixDecl> aNamespaces = null;

					if (aType == QueryType.UPDATE) {
						ASTUpdateSequence updateSequence = SyntaxTreeBuilder.parseUpdateSequence(theQuery);
						List<ASTUpdateContainer> updateOperations = updateSequence.getUpdateContainers();
						// For an update sequence, the prefix list of the first container with a
						// non-null list is used. Prefixes declared in later operations are
						// ignored.
						for (int i = 0; aNamespaces == null && i < updateOperations.size(); i++) {
							ASTUpdateContainer uc = updateOperations.get(i);
							aNamespaces = uc.getPrefixDeclList();
						}
					}
					else {
						aNamespaces = SyntaxTreeBuilder.parseQuery(theQuery).getPrefixDeclList();
					}

					return aNamespaces.stream().map(thePrefixDecl -> Values.namespace(thePrefixDecl.getPrefix(), thePrefixDecl.getIRI().getValue())).iterator();
				} catch (Throwable t) {
					// any failure while reading the prefixes falls back to the default namespaces
					return Namespaces.DEFAULT.iterator();
				}
			}
		};
	}


	/**
	 * Build a SPARQL update query that will delete the statements specified in the {@code theStmtPattern}.
	 * @param theStmtPattern the pattern of the statements to delete
	 * @return the update query
	 */
	public static String buildRemoveQuery(final Statement theStmtPattern) {
		Resource aContext    = theStmtPattern.context();

		StringBuffer aQueryBuffer = new StringBuffer("delete {\n");
		// Sentinels are compared by identity. A wildcard or default-graph context deletes from a
		// plain triple pattern; any other context wraps the pattern in "graph ?g". For example,
		// (wildcard, p, wildcard, default graph) gives "delete {\n ?s p ?o . \n }\nwhere {\n ?s p
		// ?o . \n}\n", where p is rendered by SPARQL.toQueryString.
		if (aContext == StatementPattern.WILDCARD || aContext == Values.DEFAULT_GRAPH) {
			appendSPO(aQueryBuffer, theStmtPattern);
		}
		else {
			appendGraph(aQueryBuffer, theStmtPattern);
		}

		aQueryBuffer.append(" }\n");

		appendWhereClause(aQueryBuffer, theStmtPattern);

		return aQueryBuffer.toString();
	}

	private static StringBuffer appendWhereClause(final StringBuffer theQueryBuffer, final Statement theStmtPattern) {
		Resource aContext = theStmtPattern.context();

		if (aContext == StatementPattern.WILDCARD || aContext == Values.DEFAULT_GRAPH) {
			theQueryBuffer.append("where {\n");
			appendSPO(theQueryBuffer, theStmtPattern);
			theQueryBuffer.append("}\n");
		}
		else {
			// The named graph is selected through USING NAMED, and the pattern itself matches it
			// through the variable ?g.
			theQueryBuffer.append("using named ").append(SPARQL.toQueryString(aContext)).append("\n");
			theQueryBuffer.append("where {\n");
			appendGraph(theQueryBuffer, theStmtPattern);
			theQueryBuffer.append("}\n");
		}

		return theQueryBuffer;
	}

	private static StringBuffer appendGraph(final StringBuffer theQueryBuffer, final Statement theStmtPattern) {
		theQueryBuffer.append("graph ?g {\n");
		appendSPO(theQueryBuffer, theStmtPattern);
		return theQueryBuffer.append("}\n");
	}

	private static StringBuffer appendSPO(final StringBuffer theQueryBuffer, Statement theStmtPattern) {
		Resource aSubject   = theStmtPattern.subject();
		IRI aPredicate = theStmtPattern.predicate();
		Value aObject        = theStmtPattern.object();

		// Each wildcard position becomes the fixed variables ?s, ?p or ?o. Concrete terms are
		// rendered by SPARQL.toQueryString.
		String aBGP =
			String.format(" %s %s %s . \n",
			              aSubject   != StatementPattern.WILDCARD ? SPARQL.toQueryString(aSubject)   : "?s",
			              aPredicate != StatementPattern.WILDCARD ? SPARQL.toQueryString(aPredicate) : "?p",
			              aObject    != StatementPattern.WILDCARD ? SPARQL.toQueryString(aObject)    : "?o");

		return theQueryBuffer.append(aBGP);
	}

	public static final long NO_LIMIT = -1L;

	public static final long NO_OFFSET = -1L;
}
