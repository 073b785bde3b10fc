/*
 * Turns select and graph results into compact text so that the query tests can compare them with
 * plain string lists. text maps a single value: IRIs in the test namespace become their local
 * name, literals their label, and blank nodes "_". rows keeps the result order. statements and
 * nodes sort their output, so their order does not depend on the engine. Each reader takes over
 * the result it is given and closes it.
 */
package com.selrobex.drasator.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;

/**
 * Query results of the query tests as short text: IRIs of urn:q: by their local name, literals by their label.
 */
final class QueryRows {

	/**
	 * Shared namespace for the query tests. Their ':' prefix binds to it, and text strips it off.
	 */
	static final String NS = "urn:q:";

	private QueryRows() {
	}

	/**
	 * Null maps to an empty string, so an unbound variable shows as an empty column, as in "Alice
	 * ".
	 */
	static String text(final Value theValue) {
		if (theValue == null) {
			return "";
		}
		if (theValue instanceof IRI) {
			final String aIRI = theValue.toString();
			// IRIs outside NS keep their full text.
			return aIRI.startsWith(NS) ? aIRI.substring(NS.length()) : aIRI;
		}
		if (theValue instanceof Literal) {
			// Only the label is kept, so the datatype does not appear: 30 prints as "30".
			return ((Literal) theValue).label();
		}
		if (theValue instanceof BNode) {
			// Every blank node prints as "_", so generated labels never reach an assertion. nodes
			// tells blank nodes apart by the value instead.
			return "_";
		}
		return theValue.toString();
	}

	/**
	 * The rows of a select result in order, each the values of the variables given joined by spaces (unbound: empty).
	 */
	static List<String> rows(final SelectQueryResult theResult, final String... theVars) {
		// Rows keep the order of the result, so callers sort only where the query fixes no order.
		final List<String> aRows = new ArrayList<>();
		try (SelectQueryResult aResult = theResult) {
			while (aResult.hasNext()) {
				final BindingSet aBinding = aResult.next();
				final List<String> aRow = new ArrayList<>();
				for (String aVar : theVars) {
					// A variable missing from the binding becomes null, and text turns that into
					// an empty string.
					aRow.add(text(aBinding.value(aVar).orElse(null)));
				}
				// Values are joined by single spaces. An unbound last variable leaves a trailing
				// space, as in "Alice ".
				aRows.add(String.join(" ", aRow));
			}
		}
		return aRows;
	}

	/**
	 * The statements of a graph result as "s p o" text, sorted.
	 */
	static List<String> statements(final GraphQueryResult theResult) {
		final List<String> aRows = new ArrayList<>();
		try (GraphQueryResult aResult = theResult) {
			while (aResult.hasNext()) {
				final Statement aStmt = aResult.next();
				aRows.add(text(aStmt.subject()) + " " + text(aStmt.predicate()) + " " + text(aStmt.object()));
			}
		}
		// Sorted so that comparisons do not depend on the order in which statements are produced.
		return aRows.stream().sorted().collect(Collectors.toList());
	}

	/**
	 * The statements of a graph result by blank node: for each node, its statements as "s p o" text joined by "; ", sorted.
	 */
	static List<String> nodes(final GraphQueryResult theResult) {
		// Keyed by the blank node value itself. Nodes that all print as "_" are still told apart
		// through Value equality.
		final Map<Value, List<String>> aNodes = new HashMap<>();
		try (GraphQueryResult aResult = theResult) {
			while (aResult.hasNext()) {
				final Statement aStmt = aResult.next();
				// A statement with blank nodes at both ends is listed under each of them.
				// Statements with no blank node are left out.
				for (Value aValue : new Value[] { aStmt.subject(), aStmt.object() }) {
					if (aValue instanceof BNode) {
						aNodes.computeIfAbsent(aValue, theNode -> new ArrayList<>())
						      .add(text(aStmt.subject()) + " " + text(aStmt.predicate()) + " " + text(aStmt.object()));
					}
				}
			}
		}
		// Each node's lines are sorted and joined, and then the list of nodes is sorted, so
		// HashMap iteration order never shows in the result.
		return aNodes.values().stream().map(theRows -> theRows.stream().sorted().collect(Collectors.joining("; "))).sorted().collect(Collectors.toList());
	}
}
