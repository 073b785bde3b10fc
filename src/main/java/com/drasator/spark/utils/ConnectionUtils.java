/*
 * Opens database connections from a loader option map and, on top of connect, offers a
 * connectivity check and transaction begin and commit helpers. inferSchema turns the QUERY option
 * into a Spark schema: graph queries get a fixed triple schema, while SELECT queries are parsed
 * into a plan whose projected variables become columns. Column types come from the TypeInference
 * visitor as it walks the plan. It types object variables of constant predicates by looking up the
 * predicate's rdfs:range with getRange, and constant literal binds through TYPE_MAPPINGS.
 * Conflicting evidence is merged by coalesce down to strings.
 */
package com.drasator.spark.utils;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.api.AbstractConnectionConfiguration;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.api.impl.AbstractConnection;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.parser.QueryParser;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.drasator.spark.datasource.DrasatorTable;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.spark.sql.types.DataType;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Maps;

public class ConnectionUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionUtils.class);

	public static Connection connect(Map<String, String> options) {
		String db = Options.DATABASE.readOrThrow(options);
		String server = Options.SERVER.readOrThrow(options);
		String username = Options.USERNAME.readOrThrow(options);

		String password = "";
		// WRITE_BUFFER_SIZE falls back to its declared default when absent.
		int writeBuffer = Options.WRITE_BUFFER_SIZE.readOrDefault(options, Options.WRITE_BUFFER_SIZE.getDefaultValue()).intValue();

		// With token authentication, the PASSWORD option holds the token Base64-encoded, and it is
		// decoded with the platform default charset. Otherwise the value is passed as is.
		boolean isTokenAuthentication = Options.IS_TOKEN_AUTHENTICATION.read(options).booleanValue();
		if (isTokenAuthentication) {
			password = new String(Base64.getDecoder().decode(Options.PASSWORD.readOrThrow(options)));
		} else {
			password = Options.PASSWORD.readOrThrow(options);
		}
		final AbstractConnectionConfiguration<Connection> config = ConnectionConfiguration.to(db)
						.server(server).set(ConnectionConfiguration.OPTIMIZE_MIXED_UPDATES, false)
						.set(LoginConnectionConfiguration.IS_TOKEN, isTokenAuthentication)
						.set(ConnectionConfiguration.CLIENT_BUFFER_SIZE, writeBuffer)
						.credentials(username, password);

		String tx = Options.TRANSACTION.read(options);
		// The TRANSACTION value must be a UUID string; UUID.fromString throws
		// IllegalArgumentException otherwise, before any connection is opened.
		if (tx != null) {
			config.set(ConnectionConfiguration.TX, UUID.fromString(tx));
		}
		return config.connect();
	}

	public static void checkConnectivity(Map<String, String> options) {
		try (Connection conn = connect(options)) {
			// size() forces a round trip, so bad credentials or an unreachable server surface here
			// as an exception.
			conn.size();
		}
	}

	public static String beginTx(Map<String, String> options) {
		Connection conn = connect(options);
		try {
			// The connection is closed through closeWithoutRollback rather than plain close, and
			// only the string form of the transaction id is returned.
			return conn.begin().toString();
		}
		finally {
			closeWithoutRollback(conn);
		}
	}

	public static void commitTx(Map<String, String> options) {
		// Commits the transaction that connect attached from the TRANSACTION option, if one was
		// given.
		try (Connection conn = connect(options)) {
			conn.commit();
		}
	}

	/**
	 * Casts to AbstractConnection, so any other Connection implementation fails with
	 * ClassCastException.
	 */
	public static void closeWithoutRollback(Connection theConn) {
		((AbstractConnection) theConn).close(false);
	}


	public static StructType inferSchema(Map<String, String> options) {
		String query = Options.QUERY.readOrThrow(options);
		SPARQLUtil.QueryType queryType = SPARQLUtil.getType(query);

		switch (queryType) {
			case GRAPH:
				boolean isEncodedTriplesSupported = false; // encoded triples are not supported
				return isEncodedTriplesSupported ? DrasatorTable.TRIPLE_ENCODED_SCHEMA : DrasatorTable.TRIPLE_SCHEMA;
			case SELECT:
				try (Connection conn = connect(options)) {
					// The parser gets the database's namespaces, so prefixed names in the query
					// resolve without PREFIX declarations.
					QueryParser parser = new QueryParserImpl(conn.namespaces());
					Plan plan = parser.parseQuery(query, "http://api.drasator.com/");
					PlanVarInfo varInfo = plan.getVarInfo();
					// Columns follow the plan's first projection node, or else the variable info's
					// projection, in the set's iteration order.
					Set<Integer> vars = PlanNodes.projectionOf(plan.getNode())
						.orElse(varInfo.getProjection())
						.getProjectedVariables();

					Map<Integer, DataType> types = new TypeInference(conn, vars).infer(plan.getNode());

					StructField[] fields = new StructField[vars.size()];
					int i = 0;
					for (int var : vars) {
						String varName = plan.getVarInfo().getName(var);
						// Variables the inference left untyped become strings.
						DataType varType = types.getOrDefault(var, GENERIC);
						// A column is non-nullable only when the root node guarantees that the
						// variable is bound.
						boolean isNullable = !plan.getNode().getAssuredVars().contains(var);
						fields[i++] = new StructField(varName, varType, isNullable, Metadata.empty());
					}

					return new StructType(fields);
				}
			default:
				// Any other query type is rejected.
				throw new UnsupportedOperationException("Query type not supported: " + queryType);
		}
	}

	private static final DataType GENERIC = DataTypes.StringType;
	/**
	 * Unbounded INTEGER maps to LongType, and DECIMAL maps to Spark's default decimal type
	 * (precision 10, scale 0). Datatypes absent here fall back to GENERIC.
	 */
	private static Map<Datatype, DataType> TYPE_MAPPINGS = ImmutableMap.<Datatype, DataType>builder()
					.put(Datatype.STRING, DataTypes.StringType)
					.put(Datatype.BOOLEAN, DataTypes.BooleanType)
					.put(Datatype.BYTE, DataTypes.ByteType)
					.put(Datatype.SHORT, DataTypes.ShortType)
					.put(Datatype.INT, DataTypes.IntegerType)
					.put(Datatype.LONG, DataTypes.LongType)
					.put(Datatype.INTEGER, DataTypes.LongType)
					.put(Datatype.DECIMAL, DataTypes.createDecimalType())
					.put(Datatype.FLOAT, DataTypes.FloatType)
					.put(Datatype.DOUBLE, DataTypes.DoubleType)
					.build();

	private static class TypeInference extends BasePlanNodeVisitor {
		private final Connection conn;
		private final Set<Integer> vars;
		private final Map<Integer, DataType> types = Maps.newHashMap();
		/**
		 * Caches the type found per predicate, so each predicate's range is queried at most once
		 * per inference.
		 */
		private final Map<Value, DataType> ranges = Maps.newHashMap();

		private boolean projectionSeen = false;

		private TypeInference(Connection conn, Set<Integer> vars) {
			this.conn = conn;
			this.vars = vars;
		}

		Map<Integer, DataType> infer(PlanNode node) {
			node.accept(this);
			return types;
		}

		private void addType(int var, DataType type) {
			// coalesce keeps a type only while all evidence agrees: INT then INT stays
			// IntegerType, but INT then LONG becomes StringType.
			types.merge(var, type, ConnectionUtils::coalesce);
		}

		@Override
		public void visit(ScanNode node) {
			QueryTerm s = node.getSubject();
			QueryTerm p = node.getPredicate();
			QueryTerm o = node.getObject();

			if (s.isVariable()) {
				// Subjects are always strings, and put overwrites any type gathered earlier for
				// that variable.
				types.put(s.getName(), GENERIC);
			}

			// Only projected object variables under a fixed predicate are typed; a variable
			// predicate gives no evidence.
			if (p.isConstant() && o.isVariable() && vars.contains(o.getName())) {
				DataType range = ranges.computeIfAbsent(p.getValue().value(), prop -> getRange(prop, conn));

				if (range != null) {
					addType(o.getName(), range);
				}
			}
		}

		@Override
		public void visit(BindPlanNode node) {
			// Children are visited first. Then each constant literal bound to a projected variable
			// adds its mapped type, while IRI constants add nothing.
			super.visit(node);

			node.getBindings().forEach((var, expr) -> {
				if (vars.contains(var) && expr instanceof Constant) {
					Value value = ((Constant) expr).getValue().value();

					if (value instanceof Literal) {
						Datatype datatype = ((Literal) value).datatype();
						addType(var, TYPE_MAPPINGS.getOrDefault(datatype, GENERIC));
					}
				}
			});
		}

		@Override
		public void visit(ProjectionPlanNode node) {
			// Only the first projection met is descended into. Later ones, such as subquery
			// projections, are skipped with their whole subtree, so variables seen only there stay
			// untyped.
			if (!projectionSeen) {
				projectionSeen = true;
				super.unaryVisit(node);
			}
		}

		@Override
		public void visit(PropertyPathPlanNode node) {
			super.visit(node);
		}

	}

	private static DataType coalesce(DataType left, DataType right) {
		// Compared by reference with GENERIC; any GENERIC input or any mismatch yields GENERIC.
		return left != GENERIC && right != GENERIC && left.equals(right) ? left : GENERIC;
	}

	private static DataType getRange(Value p, Connection conn) {
		String query = "PREFIX drasator: <tag:drasator:api:> SELECT ?range FROM drasator:context:local { ?p rdfs:range ?range }";
		// The predicate is bound to ?p as a parameter. Only the first range row is used, and a
		// second row is logged and ignored.
		try (SelectQueryResult result = conn.select(query).parameter("p", p).execute()) {
			if (result.hasNext()) {
				Value range = result.next().get("range");

				if (result.hasNext()) {
					LOGGER.warn("Multiple ranges detected for {}, ignoring them: {}, {}", p, range, result.next().get("range"));
				}

				// A non-IRI range, or no row at all, falls through to GENERIC.
				if (range instanceof IRI) {
					Datatype datatype = Datatype.of((IRI) range);
					return TYPE_MAPPINGS.getOrDefault(datatype, GENERIC);
				}
			}
		}

		return GENERIC;
	}
}
