/*
 * Reads one partition by opening a connection, running the URL-decoded query with the partition's
 * offset and limit, and turning each result into a Spark internal row. The schema chooses the row
 * shape: entity resolution jobs use their own binding iterator, the triple schema runs a graph
 * query that yields subject, predicate and object strings, the encoded triple schema reads s, p
 * and o as longs, and any other schema maps bindings to fields by name and type. Spark calls next
 * and then get for each row, and close at the end, which closes the result and then the
 * connection.
 */
package com.drasator.spark.datasource;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ReadQuery;
import com.drasator.spark.entityresolution.ERBindingIterator;
import com.drasator.spark.utils.ConnectionUtils;
import com.drasator.spark.utils.ERUtils;
import com.drasator.spark.utils.Option;
import com.drasator.spark.utils.Options;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Map;
import java.util.function.Function;

import org.apache.spark.sql.catalyst.InternalRow;
import org.apache.spark.sql.catalyst.expressions.GenericInternalRow;
import org.apache.spark.sql.catalyst.util.DateTimeUtils;
import org.apache.spark.sql.connector.read.PartitionReader;
import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.apache.spark.unsafe.types.UTF8String;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableMap;

public class DrasatorPartitionReader implements PartitionReader<InternalRow> {
	private static final transient Logger LOGGER = LoggerFactory.getLogger(DrasatorPartitionReader.class);

	private final StructType schema;
	private final Connection connection;
	private final CloseableIterator<InternalRow> result;
	/**
	 * Set only in the branch that is not entity resolution, where string values are written in
	 * Turtle form using the connection's namespaces.
	 */
	private TurtleValueWriter writer;

	/**
	 * Per-partition paging options that the reader factory fills in; a limit of zero or less means
	 * no limit.
	 */
	public static final Option<Long> OFFSET = Option.create("offset", 0L);
	public static final Option<Long> LIMIT = Option.create("limit", -1L);

	/**
	 * Maps each supported Spark column type to a conversion from an RDF value. Strings are written
	 * in Turtle form, numbers and booleans are read from literals, and dates and timestamps go
	 * through the literal's calendar value to Spark's internal day and microsecond forms.
	 */
	private final Map<DataType, Function<Value, Object>> transformers =
		ImmutableMap.<DataType, Function<Value, Object>>builder()
				.put(DataTypes.StringType, this::transformString)
				.put(DataTypes.BooleanType, value -> Literal.booleanValue((Literal)value))
				.put(DataTypes.ByteType, value -> Literal.byteValue((Literal)value))
				.put(DataTypes.ShortType, value -> Literal.shortValue((Literal)value))
				.put(DataTypes.IntegerType, value -> Literal.intValue((Literal)value))
				.put(DataTypes.LongType, value -> Literal.longValue((Literal)value))
				.put(DataTypes.FloatType, value -> Literal.floatValue((Literal)value))
				.put(DataTypes.DoubleType, value -> Literal.doubleValue((Literal)value))
				.put(DataTypes.DateType, value -> DateTimeUtils.fromJavaDate(new Date(Literal.calendarValue((Literal)value).toGregorianCalendar().getTimeInMillis())))
				.put(DataTypes.TimestampType, value -> DateTimeUtils.fromJavaTimestamp(new Timestamp(Literal.calendarValue((Literal)value).toGregorianCalendar().getTimeInMillis())))
				.build();

	public DrasatorPartitionReader(StructType schema, Map<String, String> options) {
		this.schema = schema;
		connection = ConnectionUtils.connect(options);

		// The query option is URL-encoded
		String query;
		try {
			// UTF-8 is a standard charset, so the checked encoding exception cannot occur in
			// practice, but Java still requires it to be handled.
			query = URLDecoder.decode(Options.QUERY.readOrThrow(options), StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		if (ERUtils.isEntityResolutionJob(options)) {
			// Entity Resolution Job
			result = new ERBindingIterator(configure(connection.select(query), options).execute(),schema,options);
		} else {
			writer = new TurtleValueWriter(connection.namespaces());
			if (schema.equals(DrasatorTable.TRIPLE_SCHEMA)) {
				// Results will return in triples
				result = new StatementIterator(configure(connection.graph(query), options).execute());
			} else if (schema.equals(DrasatorTable.TRIPLE_ENCODED_SCHEMA)) {
				// Results will return as encoded triples
				result = new EncodedTripleIterator(configure(connection.select(query), options).execute());
			} else {
				// Results will be returned in bindings
				result = new TupleIterator(configure(connection.select(query), options).execute());
			}
		}
	}

	/**
	 * Applies the read options to any query type: the timeout and schema only when they are set,
	 * reasoning always, and the offset as read. The limit is applied only when it is positive, so
	 * a partition limit of 0 reads every remaining row.
	 */
	private static <Q extends ReadQuery<T>, T> Q configure(Q query, Map<String, String> options) {
		Long timeout = Options.QUERY_TIMEOUT.read(options);
		if (timeout != null) {
			query.timeout(timeout);
		}
		boolean isReasoning = Options.QUERY_REASONING.read(options);
		query.reasoning(isReasoning);
		String schema = Options.QUERY_SCHEMA.read(options);
		if (schema != null) {
			query.schema(schema);
		}
		Long offset = OFFSET.read(options);
		if (offset != null) {
			query.offset(offset);
		}
		Long limit = LIMIT.read(options);
		if (limit != null && limit > 0) {
			query.limit(limit);
		}

		return query;
	}

	/**
	 * Reports whether another row exists; Spark calls get once after each true result.
	 */
	@Override
	public boolean next() {
		return result.hasNext();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}

	@Override
	public InternalRow get() {
		return result.next();
	}

	@Override
	public void close() {
		AutoCloser.close(result, connection);
	}

	private UTF8String transformString(Value value) {
		return UTF8String.fromString(writer.write(value));
	}

	/**
	 * A null binding stays null. A type with no transformer, or a failed conversion such as a
	 * non-literal in a numeric column, is logged and gives null instead of failing the row.
	 */
	private Object transformValue(Value value, DataType type) {
		try {
			return value == null ? null : transformers.get(type).apply(value);
		} catch (Exception e) {
			LOGGER.warn("Failed to convert {} to {}", value, type);
		}
		return null;
	}

	private class StatementIterator extends DrasatorResultIterator<Statement> {
		private StatementIterator(GraphQueryResult result) {
			super(result);
		}
		@Override
		protected InternalRow transform(Statement stmt) {
			// Subject, predicate and object become three string columns, in that order.
			return new GenericInternalRow(new Object[]{
				transformString(stmt.subject()),
				transformString(stmt.predicate()),
				transformString(stmt.object())});
		}
	}

	private class EncodedTripleIterator extends DrasatorResultIterator<BindingSet> {
		/**
		 * Each of s, p and o is converted as a long literal, so these bindings must be numeric
		 * literals.
		 */
		private final Function<Value, Object> transformer = transformers.get(DataTypes.LongType);
		private EncodedTripleIterator(QueryResult<BindingSet> result) {
			super(result);
		}
		@Override
		protected InternalRow transform(BindingSet bindings) {
			Object[] row = new Object[3];
			row[0] = transformer.apply(bindings.get("s"));
			row[1] = transformer.apply(bindings.get("p"));
			row[2] = transformer.apply(bindings.get("o"));
			return new GenericInternalRow(row);
		}
	}

	private class TupleIterator extends DrasatorResultIterator<BindingSet> {
		private final StructField[] fields;

		private TupleIterator(QueryResult<BindingSet> result) {
			super(result);
			// The field names are the binding names looked up for each column, in schema order.
			fields = schema.fields();
		}
		@Override
		protected InternalRow transform(BindingSet bindings) {
			Object[] row = new Object[fields.length];
			for (int i = 0; i < row.length; i++) {
				StructField field = fields[i];
				row[i] = transformValue(bindings.get(field.name()), field.dataType());
			}
			return new GenericInternalRow(row);
		}
	}
}
