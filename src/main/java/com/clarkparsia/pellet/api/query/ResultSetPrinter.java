/*
 * Writes a result set as delimited text: a header of the select variables, then one line for each
 * binding. Each value is looked up in the header's variable order.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.entity.Variable;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Iterables;

public class ResultSetPrinter {

	/**
	 * The platform's line separator, so the line endings in the output depend on the host system.
	 */
	private static final String LINE_BREAK = System.getProperty("line.separator");

	public static void print(final ResultSet results) {
		printTSV(results);
	}

	public static void printCSV(final ResultSet results) {
		printCSV(System.out, results);
	}

	public static void printCSV(final Appendable out, final ResultSet results) {
		printSV(out, results, ',');
	}

	public static void printTSV(final ResultSet results) {
		printTSV(System.out, results);
	}

	public static void printTSV(final Appendable out, final ResultSet results) {
		printSV(out, results, '\t');
	}

	/**
	 * The header and the rows use the same variable set, so the columns line up. The binding acts
	 * as a function from variable to term, which turns each row into its values.
	 */
	public static void printSV(final Appendable out, final ResultSet results, final char seperator) {
		try {
			Set<Variable> vars = results.getSelectVariables();

			print(out, vars, seperator);
			out.append(LINE_BREAK);

			for (Binding binding : results) {
				print(out, Iterables.transform(vars, binding), seperator);
				out.append(LINE_BREAK);
			}
		}
		catch (IOException e) {
			// Rethrows IOException as an unchecked exception, so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null element prints as an empty field, and separators go only between elements; for
	 * example, x, null, z with a comma gives "x,,z".
	 */
	private static void print(final Appendable out, final Iterable<?> elements, final char seperator) throws IOException {
		Iterator<?> i = elements.iterator();

		while (i.hasNext()) {
			Object element = i.next();

			if (element != null) {
				out.append(element.toString());
			}

			if (i.hasNext()) {
				out.append(seperator);
			}
		}
	}
}
