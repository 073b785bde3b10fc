/*
 * Writes one partition of algorithm output back to the database. The first column of each row is
 * parsed as a Turtle value and, when it is a resource, a statement links it through the output
 * property to a literal made from the number in the second column, in the output graph. Without
 * single-transaction mode, each partition begins and commits its own transaction; with it, this
 * function calls neither begin nor commit.
 */
package com.drasator.spark.datasource;

import com.selrobex.common.base.Objects2;
import com.selrobex.common.rdf.rio.TurtleValueParser;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.Connection;
import com.drasator.spark.utils.ConnectionUtils;
import com.drasator.spark.utils.Options;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Iterator;
import java.util.Map;

import org.apache.spark.api.java.function.ForeachPartitionFunction;
import org.apache.spark.sql.Row;

public class DrasatorPartitionWriteFunction implements ForeachPartitionFunction<Row> {
	private final Map<String, String> options;

	public DrasatorPartitionWriteFunction(Map<String, String> options) {
		this.options = options;
	}

	@Override
	public void call(Iterator<Row> it) throws Exception {
		boolean isSingleTx = Options.OUTPUT_SINGLE_TX.read(options);
		Connection conn = ConnectionUtils.connect(options);

		try {
			if (!isSingleTx) {
				conn.begin();
			}

			// Parsing with the connection's namespaces lets prefixed names in the first column
			// resolve to full IRIs.
			TurtleValueParser parser = new TurtleValueParser(conn.namespaces());

			String algorithmName = Options.ALGORITHM_NAME.read(options);
			// The default property is tag:drasator:api: plus the algorithm name, for example
			// tag:drasator:api:PageRank.
			IRI property = Values.iri(Options.OUTPUT_PROPERTY.readOrDefault(options, "tag:drasator:api:" + algorithmName));
			IRI graph = Values.iri(Options.OUTPUT_GRAPH.read(options));

			Adder adder = conn.add();

			long count = 0;
			long ignored = 0;

			while (it.hasNext()) {
				Row row = it.next();

				Value subject = parser.parse(row.getString(0));
				// Rows whose first column parses to a literal or any other non-resource are
				// counted as ignored rather than written.
				if (subject instanceof Resource) {
					Object val = row.get(1);
					// The second column must hold a Number, because it becomes the literal value
					// of the statement.
					Number number = Objects2.castTo(val, Number.class, "Expecting a number but got %s", val);

					Literal literal = Values.literal(number);
					adder.statement(Values.statement((Resource) subject, property, literal, graph));
					count++;
				} else {
					ignored++;
				}
			}

			if (!isSingleTx) {
				conn.commit();
			}

			System.out.println("Added " + count + " triples (ignored: " + ignored + ")");
		} finally {
			// The connection is closed on every path, including after an exception, and no
			// rollback is called.
			ConnectionUtils.closeWithoutRollback(conn);
		}
	}
}
