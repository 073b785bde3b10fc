/*
 * Runs against live PostgreSQL and MariaDB servers. server() connects with the configured JDBC
 * settings, skips the test when that fails, and recreates two small employee and department tables
 * named per process; dropTables removes them after each test. Each test starts a kernel on a
 * temporary home and uses the VirtualGraphRegistry from its injector to add data sources and
 * graphs from SMS2 or R2RML mappings. Queries go through a connection on vgdb: sql() pulls the
 * generated SQL out of the plan and select() collects rows as strings.
 */
package com.selrobex.drasator.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGeneratorOptions;
import com.drasator.model.DataModelTextParser;
import com.drasator.model.DataModelWriters;
import com.drasator.model.Property;
import com.drasator.model.Type;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.virtual.api.DataSourceQueryResult;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.selrobex.drasator.virtual.vega.DataSource;
import com.selrobex.drasator.virtual.vega.DataSourceQueryService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Virtual graphs over the SQL servers of this machine (PostgreSQL and MariaDB, set up by .ci/run): data sources and
 * graphs defined through the kernel's registry, as the server's endpoints call it, and queried with SPARQL through a
 * database connection. The JDBC URL, user and password come from the system properties (or environment variables)
 * drasator.test.postgresql.url/user/password and drasator.test.mariadb.url/user/password; a test is skipped only
 * when its server cannot be reached.
 */
public class RdbmsVirtualGraphTest {

	// the tables of this run (the servers are shared by all who test on this machine)
	private static final String EMP = "vg_emp_" + ProcessHandle.current().pid();

	private static final String DEPT = "vg_dept_" + ProcessHandle.current().pid();

	private static final String SMS2 = "PREFIX ex: <http://example.com/>\n"
	                                   + "MAPPING <urn:emp>\n"
	                                   + "FROM SQL { SELECT id, name, dept, salary FROM " + EMP + " }\n"
	                                   + "TO { ?emp a ex:Employee ; ex:name ?name ; ex:salary ?pay ; ex:dept ?dept }\n"
	                                   + "WHERE { BIND(template(\"http://example.com/emp/{id}\") AS ?emp)\n"
	                                   + "        BIND(template(\"http://example.com/dept/{dept}\") AS ?dept)\n"
	                                   + "        BIND(xsd:integer(?salary) AS ?pay) }\n"
	                                   + ";\n"
	                                   + "MAPPING <urn:dept>\n"
	                                   + "FROM SQL { SELECT code, title FROM " + DEPT + " }\n"
	                                   + "TO { ?dept a ex:Dept ; ex:title ?title }\n"
	                                   + "WHERE { BIND(template(\"http://example.com/dept/{code}\") AS ?dept) }\n";

	/**
	 * Maps only the department table, with the same subject template and class as the SMS2
	 * department mapping.
	 */
	private static final String R2RML = "@prefix rr: <http://www.w3.org/ns/r2rml#> .\n"
	                                    + "@prefix ex: <http://example.com/> .\n"
	                                    + "<urn:tm:dept> rr:logicalTable [ rr:tableName \"" + DEPT + "\" ] ;\n"
	                                    + "  rr:subjectMap [ rr:template \"http://example.com/dept/{code}\" ; rr:class ex:Dept ] ;\n"
	                                    + "  rr:predicateObjectMap [ rr:predicate ex:title ; rr:objectMap [ rr:column \"title\" ] ] .\n";

	@TempDir
	Path mHome;

	/**
	 * Every server that server() set tables up on, so dropTables cleans exactly those; a skipped
	 * server is never added.
	 */
	private final List<Properties> mServers = new ArrayList<>();

	/**
	 * Runs after every test, a failed one too, and drops this process's two tables on each server
	 * used.
	 */
	@AfterEach
	public void dropTables() throws SQLException {
		for (Properties aServer : mServers) {
			try (Connection aConn = DriverManager.getConnection(aServer.getProperty("jdbc.url"), aServer.getProperty("jdbc.username"),
			                                                    aServer.getProperty("jdbc.password"));
			     Statement aStmt = aConn.createStatement()) {
				aStmt.execute("DROP TABLE IF EXISTS " + EMP);
				aStmt.execute("DROP TABLE IF EXISTS " + DEPT);
			}
		}
	}

	/**
	 * A system property wins, then an environment variable named as the property upper-cased with
	 * dots turned to underscores, then the default: drasator.test.mariadb.url is also looked up as
	 * DRASATOR_TEST_MARIADB_URL.
	 */
	private static String setting(final String theName, final String theDefault) {
		final String aProperty = System.getProperty(theName);
		if (aProperty != null) {
			return aProperty;
		}
		final String aEnv = System.getenv(theName.toUpperCase().replace('.', '_'));
		return aEnv != null ? aEnv : theDefault;
	}

	/**
	 * The JDBC options of the server's data source; the test is skipped if the server cannot be reached. The tables
	 * of the test are made anew.
	 */
	private Properties server(final String theServer, final String theUrl) throws SQLException {
		final Properties aOptions = new Properties();
		aOptions.setProperty("jdbc.url", setting("drasator.test." + theServer + ".url", theUrl));
		aOptions.setProperty("jdbc.username", setting("drasator.test." + theServer + ".user", "drasator"));
		aOptions.setProperty("jdbc.password", setting("drasator.test." + theServer + ".password", "drasator"));
		Connection aConnection = null;
		try {
			aConnection = DriverManager.getConnection(aOptions.getProperty("jdbc.url"), aOptions.getProperty("jdbc.username"),
			                                          aOptions.getProperty("jdbc.password"));
		}
		catch (SQLException e) {
			// A failed assumption aborts the test as skipped, so the code below runs only with a
			// live connection.
			Assumptions.assumeTrue(false, theServer + " is not reachable: " + e.getMessage());
		}
		try (Connection aConn = aConnection; Statement aStmt = aConn.createStatement()) {
			// EMP is dropped before DEPT, and DEPT is created before EMP, because EMP's dept
			// column references DEPT's code.
			aStmt.execute("DROP TABLE IF EXISTS " + EMP);
			aStmt.execute("DROP TABLE IF EXISTS " + DEPT);
			aStmt.execute("CREATE TABLE " + DEPT + " (code VARCHAR(10) PRIMARY KEY, title VARCHAR(50) NOT NULL)");
			aStmt.execute("CREATE TABLE " + EMP + " (id INTEGER PRIMARY KEY, name VARCHAR(50) NOT NULL, "
			              + "dept VARCHAR(10) NOT NULL REFERENCES " + DEPT + " (code), salary INTEGER NOT NULL)");
			aStmt.execute("INSERT INTO " + DEPT + " VALUES ('rd', 'Research'), ('ops', 'Operations')");
			// Department rd holds employees 1 (salary 300) and 2 (200), and ops holds employee 3
			// (100); the expected filters, sums and counts below are worked from these rows.
			aStmt.execute("INSERT INTO " + EMP + " VALUES (1, 'Ann', 'rd', 300), (2, 'Bob', 'rd', 200), (3, 'Cid', 'ops', 100)");
		}
		// Recorded only once the tables exist, so dropTables never touches a server that was
		// skipped.
		mServers.add(aOptions);
		return aOptions;
	}

	/**
	 * The SQL query the plan of a SPARQL query sends to the server.
	 */
	private static String sql(final Kernel theKernel, final String theQuery) throws Exception {
		try (DatabaseConnection aConn = theKernel.getConnection("vgdb", Options.empty())) {
			final String aPlan = aConn.select(theQuery).explain(true);
			// The SQL sits in the plan text between the markers Query= and Vars=; the substring
			// keeps Query= itself and stops just before Vars=.
			return aPlan.substring(aPlan.indexOf("Query="), aPlan.indexOf("Vars="));
		}
	}

	private static List<List<String>> select(final Kernel theKernel, final String theQuery) throws Exception {
		final List<List<String>> aRows = new ArrayList<>();
		try (DatabaseConnection aConn = theKernel.getConnection("vgdb", Options.empty());
		     SelectQueryResult aResult = aConn.select(theQuery).execute()) {
			while (aResult.hasNext()) {
				final BindingSet aBinding = aResult.next();
				// Values follow the result's variable order, and an unbound variable gives a null
				// entry rather than a string.
				aRows.add(aResult.variables().stream()
				                 .map(aVar -> aBinding.get(aVar) == null ? null : aBinding.get(aVar).toString())
				                 .collect(Collectors.toList()));
			}
		}
		return aRows;
	}

	/**
	 * A JDBC data source, a virtual graph from SMS2 mappings and one from R2RML mappings; listed, its mappings
	 * given back as SMS2, updated and removed.
	 */
	@Test
	public void defineVirtualGraphs() throws Exception {
		final Properties aSource = server("postgresql", "jdbc:postgresql://127.0.0.1:5432/drasator");
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final VirtualGraphRegistry aRegistry = aTest.injector().getInstance(VirtualGraphRegistry.class);
			// Registered under the name pg, which both graphs below refer to.
			aRegistry.addDataSource("pg", aSource, false, false);
			assertEquals(Set.of("pg"), aRegistry.getDataSourceInfos().stream().map(aInfo -> aInfo.getName())
			                                                   .collect(Collectors.toSet()));

			aRegistry.addGraph("emp", "pg", "*", "mappings.syntax=SMS2", SMS2, false);
			aRegistry.addGraph("dept", "pg", "*", "mappings.syntax=R2RML", R2RML, false);
			assertEquals(Set.of("emp", "dept"),
			             aRegistry.getVirtualGraphInfos().stream().map(VirtualGraphInfo::getName).collect(Collectors.toSet()));
			// Both graphs were added on pg, so both are listed as depending on it.
			assertEquals(Set.of("emp", "dept"), aRegistry.getDependentGraphNames("pg"));

			// Asked for SMS2, the R2RML graph gives text holding the table name and the shared
			// subject template.
			final String aSms2 = aRegistry.getMappingsSms2(VirtualGraph.term("dept"), com.drasator.stark.Namespaces.DEFAULT);
			assertTrue(aSms2.contains("MAPPING") && aSms2.contains(DEPT) && aSms2.contains("http://example.com/dept/{code}"), aSms2);

			// update: the graph takes new mappings
			aRegistry.addGraph("dept", "pg", "*", "mappings.syntax=SMS2", SMS2, true);
			// After the update with true, the dept graph's SMS2 text names the EMP table, which
			// its R2RML mappings never did.
			assertTrue(aRegistry.getMappingsSms2(VirtualGraph.term("dept"), com.drasator.stark.Namespaces.DEFAULT).contains(EMP));

			assertTrue(aRegistry.removeGraph("dept"));
			assertFalse(aRegistry.contains(VirtualGraph.term("dept")));
			assertTrue(aRegistry.removeGraph("emp"));
			// With both graphs gone no mapped predicate is left, and the now unused source can be
			// removed.
			assertTrue(aRegistry.getAllMappedPredicates().isEmpty());
			assertTrue(aRegistry.removeDataSource("pg", false));
			assertTrue(aRegistry.getDataSourceInfos().isEmpty());

			// the private data source of a graph stays private over a refresh, after a restart too
			aRegistry.addGraph("emp", "*", propertiesString(aSource) + "\nmappings.syntax=SMS2", SMS2, false);
			// The graph above took its JDBC settings inline instead of a source name. The source
			// this made is addressed by the graph's name, emp, both here and after the restart.
			aRegistry.refreshMetadata(DataSource.term("emp"), null);
		}
		// A second kernel on the same home reads the definitions back, so the check below covers a
		// restart.
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			assertFalse(aTest.injector().getInstance(VirtualGraphRegistry.class).getDataSourceInfo(DataSource.term("emp")).isSharable());
		}
	}

	/**
	 * Shared by both SQL servers. It defines the emp graph on vgdb with inline JDBC settings, in
	 * the same call form as above but with the database name in place of *. It then runs the same
	 * SPARQL checks, some on the generated SQL and some on the rows, each preceded by a login.
	 */
	private void query(final Properties theSource) throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "vgdb"));
			final VirtualGraphRegistry aRegistry = aTest.injector().getInstance(VirtualGraphRegistry.class);
			aRegistry.addGraph("emp", "vgdb", propertiesString(theSource) + "\nmappings.syntax=SMS2", SMS2, false);

			// a join and a filter, in SQL
			final String aJoin = "PREFIX ex: <http://example.com/>\n"
			                     + "SELECT ?name ?title { GRAPH <virtual://emp> { ?e ex:name ?name ; ex:dept ?d ; ex:salary ?s . "
			                     + "?d ex:title ?title FILTER(?s >= 200) } } ORDER BY ?name";
			aTest.login();
			final String aJoinSql = sql(aKernel, aJoin);
			// The join and the salary comparison must both reach the SQL, the comparison written
			// with the constant first, as 200 <=.
			assertTrue(aJoinSql.contains("INNER JOIN") && aJoinSql.contains("200 <="), aJoinSql);
			aTest.login();
			// Only salaries of at least 200 pass, employees 1 and 2, both in Research, ordered by
			// name.
			assertEquals(List.of(List.of("\"Ann\"", "\"Research\""), List.of("\"Bob\"", "\"Research\"")), select(aKernel, aJoin));
			// an aggregate, in SQL
			final String aSum = "PREFIX ex: <http://example.com/>\n"
			                    + "SELECT ?title (SUM(?s) AS ?total) { GRAPH <virtual://emp> { "
			                    + "?e ex:dept ?d ; ex:salary ?s . ?d ex:title ?title } } GROUP BY ?title";
			aTest.login();
			final String aSumSql = sql(aKernel, aSum);
			// The sum and the grouping must both reach the SQL.
			assertTrue(aSumSql.contains("SUM(") && aSumSql.contains("GROUP BY"), aSumSql);
			aTest.login();
			// Research gives 300 + 200 = 500 and Operations gives 100, both typed integer through
			// the mapping; compared as a set since no order is asked.
			assertEquals(Set.of(List.of("\"Research\"", "\"500\"^^<http://www.w3.org/2001/XMLSchema#integer>"),
			                    List.of("\"Operations\"", "\"100\"^^<http://www.w3.org/2001/XMLSchema#integer>")),
			             new HashSet<>(select(aKernel, aSum)));
			// DISTINCT over a join with a sorted subquery: that sort stays below the join, on the subquery's columns
			final String aDistinct = "PREFIX ex: <http://example.com/>\n"
			                         + "SELECT DISTINCT ?name ?title { GRAPH <virtual://emp> { "
			                         + "{ SELECT ?d ?title { ?d ex:title ?title } ORDER BY DESC(?title) } ?e ex:dept ?d ; ex:name ?name } }";
			aTest.login();
			final String aDistinctSql = sql(aKernel, aDistinct);
			// Fails if any name column is followed by DESC in the SQL, for example "name" DESC,
			// since the descending sort belongs only to the subquery's title.
			assertFalse(aDistinctSql.matches("(?s).*name\\W* DESC.*"), aDistinctSql);
			aTest.login();
			// All three employees with their departments; DISTINCT over a set makes the order
			// irrelevant.
			assertEquals(Set.of(List.of("\"Ann\"", "\"Research\""), List.of("\"Bob\"", "\"Research\""), List.of("\"Cid\"", "\"Operations\"")),
			             new HashSet<>(select(aKernel, aDistinct)));
			// a sort key that is a constant of the mappings (the class) is no sort key of the SQL
			aTest.login();
			// Only the department mapping has ex:title, so ?t is ex:Dept for rd and ops, a count
			// of 2, while ORDER BY sorts on a value the SQL holds in no column.
			assertEquals(List.of(List.of("http://example.com/Dept", "\"2\"^^<http://www.w3.org/2001/XMLSchema#integer>")),
			             select(aKernel, "SELECT ?t (COUNT(?d) AS ?n) { GRAPH <virtual://emp> { ?d a ?t ; <http://example.com/title> ?title } } GROUP BY ?t ORDER BY ?t"));
			// the members of each class: no column of a table is needed (the class is a constant), and MariaDB refuses an empty select list
			aTest.login();
			// Departments rd and ops give 2, and employees 1 to 3 give 3.
			assertEquals(Set.of(List.of("http://example.com/Dept", "\"2\"^^<http://www.w3.org/2001/XMLSchema#integer>"),
			                    List.of("http://example.com/Employee", "\"3\"^^<http://www.w3.org/2001/XMLSchema#integer>")),
			             new HashSet<>(select(aKernel, "SELECT ?t (COUNT(?x) AS ?n) { GRAPH <virtual://emp> { ?x a ?t } } GROUP BY ?t")));
			// the mapped triples
			aTest.login();
			// Employee 2 is in rd; requiring ?d to be a Dept keeps only that employee's ex:dept
			// object.
			assertEquals(List.of(List.of("http://example.com/dept/rd")),
			             select(aKernel, "SELECT ?d { GRAPH <virtual://emp> { <http://example.com/emp/2> ?p ?d . "
			                             + "?d a <http://example.com/Dept> } }"));
			// an underscore in a CONTAINS is no wildcard
			aTest.login();
			// No name contains an underscore, so the answer is empty; in an SQL LIKE an unescaped
			// underscore matches any single character, and every name would come back.
			assertEquals(List.of(), select(aKernel, "SELECT ?n { GRAPH <virtual://emp> { ?e <http://example.com/name> ?n FILTER(CONTAINS(?n, \"_\")) } }"));
			// date-times: fractional seconds kept as they are, and a time zone offset in a filter
			aTest.login();
			// A separate graph whose SQL yields a fixed timestamp with milliseconds for employee 1
			// only.
			aRegistry.addGraph("hire", "vgdb", propertiesString(theSource) + "\nmappings.syntax=SMS2",
			                   "MAPPING <urn:hire>\nFROM SQL { SELECT id, CAST('2020-01-01 10:00:00.105' AS TIMESTAMP(3)) AS hired FROM " + EMP
			                   + " WHERE id = 1 }\nTO { ?emp <http://example.com/hired> ?h }\n"
			                   + "WHERE { BIND(template(\"http://example.com/emp/{id}\") AS ?emp) BIND(xsd:dateTime(?hired) AS ?h) }\n", false);
			aTest.login();
			// The filter's 15:00:00.105 at +05:00 is 10:00:00.105 UTC, so it matches the stored
			// zoneless value read as UTC. The result keeps .105 and carries no zone.
			assertEquals(List.of(List.of("\"2020-01-01T10:00:00.105\"^^<http://www.w3.org/2001/XMLSchema#dateTime>")),
			             select(aKernel, "SELECT ?h { GRAPH <virtual://hire> { ?e <http://example.com/hired> ?h "
			                             + "FILTER(?h = \"2020-01-01T15:00:00.105+05:00\"^^<http://www.w3.org/2001/XMLSchema#dateTime>) } }"));
			aTest.login();
			assertTrue(aRegistry.removeGraph("hire"));
			aTest.login();
			assertTrue(aRegistry.removeGraph("emp"));
		}
	}

	/**
	 * What the mappings of a virtual graph give copied into a named graph of a database (the admin's import_db), and a
	 * native SQL query on a data source.
	 */
	@Test
	public void copyIntoNamedGraphAndNativeQuery() throws Exception {
		final Properties aSource = server("postgresql", "jdbc:postgresql://127.0.0.1:5432/drasator");
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "vgdb"));
			final VirtualGraphRegistry aRegistry = aTest.injector().getInstance(VirtualGraphRegistry.class);
			aRegistry.addDataSource("pg", aSource, false, false);

			// Runnable::run runs any task it is given on the calling thread, so the copy has
			// finished when importDb returns.
			new VirtualGraphImportDb(() -> aKernel, Runnable::run, aRegistry)
				.importDb("vgdb", "pg", "mappings.syntax=SMS2", SMS2, "urn:copied", true);
			// the graph made for the copy is gone
			assertTrue(aRegistry.getVirtualGraphInfos().isEmpty());
			aTest.login();
			// Employee 2's name and department title are read from urn:copied, so the copy holds
			// the triples of both mappings and their join still works.
			assertEquals(List.of(List.of("\"Bob\"", "\"Research\"")),
			             select(aKernel, "SELECT ?name ?title { GRAPH <urn:copied> { <http://example.com/emp/2> "
			                             + "<http://example.com/name> ?name ; <http://example.com/dept> ?d . "
			                             + "?d <http://example.com/title> ?title } }"));

			aTest.login();
			// Plain SQL on the pg source, grouped and sorted by dept. Row 0 is ops with a count of
			// 1 and row 1 is rd with a count of 2, so value (0,0) is ops and value (1,1) is 2.
			final DataSourceQueryResult aResult = aTest.injector().getInstance(DataSourceQueryService.class)
			                                           .runQuery(aRegistry.getDataSource(DataSource.term("pg")),
			                                                     "SELECT dept, count(*) AS n FROM " + EMP + " GROUP BY dept ORDER BY dept",
			                                                     "admin", "", new Properties());
			assertEquals(2, aResult.getRowCount());
			assertEquals("ops", String.valueOf(aResult.getValue(0, 0)));
			assertEquals("2", String.valueOf(aResult.getValue(1, 1)));
		}
	}

	/**
	 * The data model of a virtual graph (its mapped classes and properties), generated through a database
	 * connection and written as text.
	 */
	@Test
	public void dataModelOfVirtualGraph() throws Exception {
		final Properties aSource = server("postgresql", "jdbc:postgresql://127.0.0.1:5432/drasator");
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			aTest.kernel().createDatabase(Metadata.create().set(DatabaseOptions.NAME, "vgdb"));
			aTest.injector().getInstance(VirtualGraphRegistry.class)
			     .addGraph("emp", "vgdb", propertiesString(aSource) + "\nmappings.syntax=SMS2", SMS2, false);
			aTest.login();
			final DataModel aModel;
			try (DatabaseConnection aConn = aTest.kernel().getConnection("vgdb", Options.empty())) {
				// VIRTUAL as the input format builds the model from the virtual graphs mapped for
				// this database.
				aModel = aConn.generateDataModel(Options.create().set(DataModelGeneratorOptions.INPUT_FORMAT, DataModelFormat.VIRTUAL))
				              .orElseThrow().build();
			}
			final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			DataModelWriters.getWriter(DataModelFormat.TEXT).orElseThrow().write(aOut, aModel, Options.empty());
			// Written as text and parsed back, so the same checks run on the generated model and
			// on the one read back.
			final DataModel aRead = new DataModelTextParser(new ByteArrayInputStream(aOut.toByteArray())).generate(Options.empty()).build();
			for (DataModel aEach : List.of(aModel, aRead)) {
				// no ex:dept: its objects (dept/{dept}) have no term map with a class (that of ex:Dept is dept/{code})
				final Type aEmp = aEach.getType("http://example.com/Employee");
				assertEquals(Set.of("http://example.com/name", "http://example.com/salary"),
				             aEmp.getProperties().stream().map(Property::getName).collect(Collectors.toSet()), aOut.toString());
				// The range comes from the mapping's xsd:integer bind of salary.
				assertEquals("http://www.w3.org/2001/XMLSchema#integer", aEmp.getProperties().stream().filter(p -> p.getName().endsWith("salary"))
				                                                            .findFirst().orElseThrow().getRange().orElseThrow().getName());
				assertEquals(Set.of("http://example.com/title"), aEach.getType("http://example.com/Dept").getProperties().stream()
				                                                      .map(Property::getName).collect(Collectors.toSet()));
			}
		}
	}

	/**
	 * One name=value line per property, joined with newlines; callers append mappings.syntax=SMS2
	 * on its own line to form the options text.
	 */
	private static String propertiesString(final Properties theProperties) {
		return theProperties.stringPropertyNames().stream().map(aName -> aName + "=" + theProperties.getProperty(aName))
		                    .collect(Collectors.joining("\n"));
	}

	/**
	 * SPARQL over PostgreSQL.
	 */
	@Test
	public void queryPostgresql() throws Exception {
		final Properties aSource = server("postgresql", "jdbc:postgresql://127.0.0.1:5432/drasator");
		// an index on an expression, which is no column of the table
		try (Connection aConn = DriverManager.getConnection(aSource.getProperty("jdbc.url"), aSource.getProperty("jdbc.username"),
		                                                    aSource.getProperty("jdbc.password"));
		     Statement aStmt = aConn.createStatement()) {
			// Made after server() created the table, and dropped together with it in dropTables.
			aStmt.execute("CREATE UNIQUE INDEX ON " + EMP + " (lower(name), id)");
		}
		query(aSource);
	}

	/**
	 * SPARQL over MariaDB.
	 */
	@Test
	public void queryMariadb() throws Exception {
		// MariaDB runs the same checks without the expression index.
		query(server("mariadb", "jdbc:mariadb://127.0.0.1:3306/drasator"));
	}
}
