/*
 * Runs select queries on one shared database and checks the built-in functions, casts, aggregates
 * and stored functions against expected bindings. The kernel starts once in a temporary home
 * before all tests, and the database is created then. Each query goes through rows, which logs in,
 * opens a connection, prepends the xsd prefix and turns every bound value into query-style text
 * with str. This lets a result be compared by plain map equality with one built by expect. Unbound
 * variables are left out of the maps, so an expression that errors is checked by omitting its
 * variable from the expected map. Stored functions loaded by one test stay in the shared kernel.
 */
package com.selrobex.drasator.plan.filter.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * The function library and the aggregates, through the kernel's own connection on a database: each value checked
 * against the SPARQL 1.1 / XPath definition of the function.
 */
public class FunctionLibraryTest {

	/**
	 * JUnit fills this static field once for the whole class, before the BeforeAll method runs, so
	 * start can place the kernel's home in it.
	 */
	@TempDir
	static Path mHome;

	/**
	 * Shared by every test. It stays null if starting fails, which is why stop checks it.
	 */
	private static TestKernel mKernel;

	@BeforeAll
	public static void start() throws Exception {
		mKernel = TestKernel.start(mHome.toFile());
		// Every query in rows connects to the database by this name, so each test depends on this
		// step having run.
		mKernel.kernel().createDatabase(Metadata.create().set(DatabaseOptions.NAME, "fn"));
	}

	@AfterAll
	public static void stop() {
		// JUnit still calls AfterAll methods when a BeforeAll method throws, so the kernel may
		// never have been assigned.
		if (mKernel != null) {
			mKernel.close();
		}
	}

	/**
	 * A value as written in a query: {@code "label"}, {@code "label"@lang}, {@code "label"^^xsd:type}, {@code <iri>},
	 * an XSD IRI as {@code xsd:type}.
	 */
	private static String str(final Value theValue) {
		// Example traces: a literal tagged fr gives "chat"@fr; an integer literal gives
		// "4"^^xsd:integer, because the datatype IRI goes back through str and takes the IRI
		// branch. An xsd:string literal drops its datatype and becomes just "bar".
		if (theValue instanceof Literal) {
			final Literal aLiteral = (Literal) theValue;
			final String aLabel = '"' + aLiteral.label() + '"';
			// A language tag wins over the datatype, so a tagged literal never shows its datatype.
			return aLiteral.lang().map(theLang -> aLabel + "@" + theLang)
			               .orElseGet(() -> aLiteral.datatypeIRI().toString().equals(XSD + "string") ? aLabel : aLabel + "^^" + str(aLiteral.datatypeIRI()));
		}
		// Only IRIs in the XSD namespace are shortened, to xsd:local. Every other value is wrapped
		// in angle brackets.
		return theValue.toString().startsWith(XSD) ? "xsd:" + theValue.toString().substring(XSD.length()) : "<" + theValue + ">";
	}

	/**
	 * The same namespace serves two purposes: shortening IRIs in str and declaring the xsd prefix
	 * that rows puts in front of every query.
	 */
	private static final String XSD = "http://www.w3.org/2001/XMLSchema#";

	/**
	 * The rows of a select query on the database, each binding as {@link #str(Value)} writes it.
	 */
	private static List<Map<String, String>> rows(final String theQuery) throws Exception {
		// Every call logs in again, so a query sees whatever stored functions the kernel holds at
		// that moment.
		final Kernel aKernel = mKernel.login();
		final List<Map<String, String>> aRows = new ArrayList<>();
		// Try-with-resources closes the result before the connection, and it does so even when the
		// query throws, which assertFails relies on.
		try (DatabaseConnection aConn = aKernel.getConnection("fn", Options.empty());
		     SelectQueryResult aResult = aConn.select("prefix xsd: <" + XSD + "> " + theQuery).execute()) {
			while (aResult.hasNext()) {
				final BindingSet aBinding = aResult.next();
				final Map<String, String> aRow = new HashMap<>();
				// The loop runs over the result's variables, not the binding's. The null check
				// then drops unbound ones, so a variable whose expression failed is absent from
				// the map, while any extra bound variable makes the comparison fail.
				for (String aVar : aResult.variables()) {
					if (aBinding.get(aVar) != null) {
						aRow.put(aVar, str(aBinding.get(aVar)));
					}
				}
				// A solution with no bound variables still adds a row, as an empty map.
				aRows.add(aRow);
			}
		}
		return aRows;
	}

	private static Map<String, String> row(final String theQuery) throws Exception {
		final List<Map<String, String>> aRows = rows(theQuery);
		// The query text is the failure message, so the failing query can be found when more or
		// fewer than one solution comes back.
		assertEquals(1, aRows.size(), theQuery);
		return aRows.get(0);
	}

	/**
	 * Arguments alternate between a variable name and its expected text. With an odd count, the
	 * last name's value read throws an index exception. A repeated name keeps its last value.
	 */
	private static Map<String, String> expect(final String... theVarsAndValues) {
		final Map<String, String> aMap = new HashMap<>();
		for (int i = 0; i < theVarsAndValues.length; i += 2) {
			aMap.put(theVarsAndValues[i], theVarsAndValues[i + 1]);
		}
		return aMap;
	}

	@Test
	public void strings() throws Exception {
		// SUBSTR counts from 1, so "foobar" from 4 gives "bar". SUBSTR("abc", 0, 2) covers
		// positions 0 and 1, and only 1 falls inside the string, giving "a". UCASE keeps the
		// language tag. CONCAT keeps a tag only when all arguments share it. STRAFTER with no
		// match binds an empty string rather than failing. The variable ?bad is absent.
		assertEquals(expect("len", "\"4\"^^xsd:integer", "sub", "\"bar\"", "sub2", "\"b\"", "uc", "\"FOO\"@en", "lc", "\"bar\"",
		                    "starts", "\"true\"^^xsd:boolean", "ends", "\"false\"^^xsd:boolean", "contains", "\"true\"^^xsd:boolean",
		                    "before", "\"a\"", "after", "\"c\"", "enc", "\"Los%20Angeles\"", "concat", "\"foobar\"", "replace", "\"aZcZ\"",
		                    "regex", "\"true\"^^xsd:boolean", "langm", "\"true\"^^xsd:boolean", "fnsub", "\"oob\"", "reverse", "\"cba\"",
		                    "pad", "\"007\"", "sub0", "\"a\"", "concatlang", "\"ab\"@en", "concatmixed", "\"ab\"", "afternone", "\"\""),
		             row("select * { BIND(STRLEN(\"chat\") AS ?len) BIND(SUBSTR(\"foobar\", 4) AS ?sub) BIND(SUBSTR(\"foobar\", 4, 1) AS ?sub2) " +
		                 "BIND(UCASE(\"foo\"@en) AS ?uc) BIND(LCASE(\"BAR\") AS ?lc) BIND(STRSTARTS(\"foobar\", \"foo\") AS ?starts) " +
		                 "BIND(STRENDS(\"foobar\", \"foo\") AS ?ends) BIND(CONTAINS(\"foobar\", \"oba\") AS ?contains) " +
		                 "BIND(STRBEFORE(\"abc\", \"b\") AS ?before) BIND(STRAFTER(\"abc\", \"b\") AS ?after) " +
		                 "BIND(ENCODE_FOR_URI(\"Los Angeles\") AS ?enc) BIND(CONCAT(\"foo\", \"bar\") AS ?concat) " +
		                 "BIND(REPLACE(\"abcb\", \"b\", \"Z\") AS ?replace) BIND(REGEX(\"Alice\", \"^ali\", \"i\") AS ?regex) " +
		                 "BIND(LANGMATCHES(\"fr-BE\", \"fr\") AS ?langm) " +
		                 "BIND(<http://www.w3.org/2005/xpath-functions#substring>(\"foobar\", 2, 3) AS ?fnsub) " +
		                 "BIND(<tag:drasator:api:string:reverse>(\"abc\") AS ?reverse) BIND(<tag:drasator:api:string:padStart>(\"7\", 3, \"0\") AS ?pad) " +
		                 // an error leaves the variable unbound: STRLEN of an IRI
		                 "BIND(STRLEN(<urn:x>) AS ?bad) BIND(SUBSTR(\"abc\", 0, 2) AS ?sub0) BIND(CONCAT(\"a\"@en, \"b\"@en) AS ?concatlang) " +
		                 "BIND(CONCAT(\"a\"@en, \"b\") AS ?concatmixed) BIND(STRAFTER(\"abc\", \"z\") AS ?afternone) }"));
	}

	@Test
	public void numerics() throws Exception {
		// ROUND takes 2.5 to 3.0 and -2.5 to -2.0, while round-half-to-even takes 2.5 to 2.0. 7 /
		// 2 gives the decimal 3.5, but integer-divide gives 3. Mixing integer with decimal yields
		// a decimal, and with double yields a double. RAND is checked only by its range because
		// its value changes. The variables ?idiv0 and ?ddiv0 are absent, while ?inf is bound.
		assertEquals(expect("abs", "\"2.5\"^^xsd:decimal", "round", "\"3.0\"^^xsd:decimal", "roundneg", "\"-2.0\"^^xsd:decimal",
		                    "ceil", "\"2.0\"^^xsd:decimal", "floor", "\"-2.0\"^^xsd:decimal", "div", "\"3.5\"^^xsd:decimal",
		                    "mul", "\"14\"^^xsd:integer", "add", "\"3.0\"^^xsd:decimal", "dbl", "\"2.0\"^^xsd:double", "neg", "\"-3\"^^xsd:integer",
		                    "pow", "\"1024.0\"^^xsd:double", "sqrt", "\"4.0\"^^xsd:double", "pi", "\"" + Math.PI + "\"^^xsd:double",
		                    "mod", "\"1\"^^xsd:integer", "idiv", "\"3\"^^xsd:integer", "even", "\"2.0\"^^xsd:decimal",
		                    "isnum", "\"true\"^^xsd:boolean", "rand", "\"true\"^^xsd:boolean", "inf", "\"INF\"^^xsd:double"),
		             row("select * { BIND(ABS(-2.5) AS ?abs) BIND(ROUND(2.5) AS ?round) BIND(ROUND(-2.5) AS ?roundneg) BIND(CEIL(1.2) AS ?ceil) " +
		                 "BIND(FLOOR(-1.2) AS ?floor) BIND(7 / 2 AS ?div) BIND(7 * 2 AS ?mul) BIND(1 + 2.0 AS ?add) BIND(1.0e0 + 1 AS ?dbl) BIND(-(3) AS ?neg) " +
		                 "BIND(<http://www.w3.org/2005/xpath-functions/math#pow>(2, 10) AS ?pow) " +
		                 "BIND(<http://www.w3.org/2005/xpath-functions/math#sqrt>(16) AS ?sqrt) BIND(<http://www.w3.org/2005/xpath-functions/math#pi>() AS ?pi) " +
		                 "BIND(<http://www.w3.org/2003/11/swrlb#mod>(7, 3) AS ?mod) BIND(<http://www.w3.org/2005/xpath-functions#integer-divide>(7, 2) AS ?idiv) " +
		                 "BIND(<http://www.w3.org/2005/xpath-functions#round-half-to-even>(2.5) AS ?even) BIND(isNumeric(12) AS ?isnum) " +
		                 "BIND(RAND() >= 0 && RAND() < 1 AS ?rand) " +
		                 // integer and decimal division by zero are errors, double division gives INF
		                 "BIND(1 / 0 AS ?idiv0) BIND(1.0 / 0 AS ?ddiv0) BIND(1.0e0 / 0 AS ?inf) }"));
		// a function nobody registered fails the query
		assertFails("Unrecognized function: urn:nosuch", "select * { BIND(<urn:nosuch>(1) AS ?a) }");
	}

	@Test
	public void dateTimes() throws Exception {
		// The projection lists its variables, so the input ?t stays out of the row. NOW is checked
		// only by its datatype. The difference works out as 14:45:13 on the 10th minus 12:00:00 on
		// the 9th, which is 1 day 2h 45m 13s. The -05:00 offset reads as -PT5H through TIMEZONE
		// and as text through TZ.
		assertEquals(expect("y", "\"2011\"^^xsd:integer", "mo", "\"1\"^^xsd:integer", "d", "\"10\"^^xsd:integer", "h", "\"14\"^^xsd:integer",
		                    "mi", "\"45\"^^xsd:integer", "s", "\"13.815\"^^xsd:decimal", "tz", "\"true\"^^xsd:boolean", "tzs", "\"-05:00\"",
		                    "now", "xsd:dateTime", "diff", "\"true\"^^xsd:boolean", "plus", "\"2011-01-11\"^^xsd:date"),
		             row("select ?y ?mo ?d ?h ?mi ?s ?tz ?tzs ?now ?diff ?plus { BIND(\"2011-01-10T14:45:13.815-05:00\"^^xsd:dateTime AS ?t) BIND(YEAR(?t) AS ?y) BIND(MONTH(?t) AS ?mo) " +
		                 "BIND(DAY(?t) AS ?d) BIND(HOURS(?t) AS ?h) BIND(MINUTES(?t) AS ?mi) BIND(SECONDS(?t) AS ?s) " +
		                 "BIND(TIMEZONE(?t) = \"-PT5H\"^^xsd:dayTimeDuration AS ?tz) BIND(TZ(?t) AS ?tzs) BIND(DATATYPE(NOW()) AS ?now) " +
		                 "BIND(\"2011-01-10T14:45:13Z\"^^xsd:dateTime - \"2011-01-09T12:00:00Z\"^^xsd:dateTime = \"P1DT2H45M13S\"^^xsd:dayTimeDuration AS ?diff) " +
		                 "BIND(\"2011-01-10\"^^xsd:date + \"P1D\"^^xsd:dayTimeDuration AS ?plus) }"));
	}

	/**
	 * The missing variables are ?between, ?cube, ?fact and ?idiv0. 2000 cubed is 8,000,000,000 and
	 * 13! is 6,227,020,800, both above 2,147,483,647. A single space counts as not empty. SUBSTR
	 * from 0 with no length returns the whole string. In the second query, ORDER BY ?f puts ""
	 * first, and with no flags "^ali" does not match "Alice".
	 */
	@Test
	public void edgeCases() throws Exception {
		// an error leaves the variable unbound: no delimiter, a result past the int range, a double divided by 0
		assertEquals(expect("date", "\"2011-01-10+05:00\"^^xsd:date",
		                    "notempty", "\"true\"^^xsd:boolean",
		                    "sub0", "\"foobar\""),
		             row("select * { " +
		                 "BIND(<http://www.w3.org/2003/11/swrlb#date>(2011, 1, 10, \"+05:00\") AS ?date) " +
		                 "BIND(<tag:drasator:api:string:isNotEmpty>(\" \") AS ?notempty) " +
		                 "BIND(<tag:drasator:api:string:substringBetween>(\"abc\", \"|\") AS ?between) " +
		                 "BIND(<tag:drasator:api:math:pow3>(2000) AS ?cube) " +
		                 "BIND(<tag:drasator:api:math:factorial>(13) AS ?fact) " +
		                 "BIND(<http://www.w3.org/2005/xpath-functions#integer-divide>(1.0e0, 0.0e0) AS ?idiv0) " +
		                 "BIND(SUBSTR(\"foobar\", 0) AS ?sub0) " +
		                 "}"));
		// the flags of each solution apply
		assertEquals(ImmutableList.of(expect("f", "\"\"", "m", "\"false\"^^xsd:boolean"), expect("f", "\"i\"", "m", "\"true\"^^xsd:boolean")),
		             rows("select ?f ?m { VALUES ?f { \"\" \"i\" } BIND(REGEX(\"Alice\", \"^ali\", ?f) AS ?m) } ORDER BY ?f"));
	}

	@Test
	public void hashes() throws Exception {
		// Each digest of "abc" is compared as a plain string of lowercase hex digits.
		assertEquals(expect("md5", "\"900150983cd24fb0d6963f7d28e17f72\"", "sha1", "\"a9993e364706816aba3e25717850c26c9cd0d89d\"",
		                    "sha256", "\"ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad\"",
		                    "sha384", "\"cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7\"",
		                    "sha512", "\"ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f\""),
		             row("select * { BIND(MD5(\"abc\") AS ?md5) BIND(SHA1(\"abc\") AS ?sha1) BIND(SHA256(\"abc\") AS ?sha256) " +
		                 "BIND(SHA384(\"abc\") AS ?sha384) BIND(SHA512(\"abc\") AS ?sha512) }"));
	}

	/**
	 * The integer cast of 3.7 truncates to 3. The decimal cast of "1.50" drops the trailing zero.
	 * The double is compared by value rather than by its text. "1" and 0 give true and false, and
	 * true becomes 1. Surrounding spaces are trimmed before the integer cast. A date taken from a
	 * dateTime keeps its Z zone. The variables ?bad, ?badint and ?badbool stay unbound.
	 */
	@Test
	public void casts() throws Exception {
		// a cast that fails is an error: the variable stays unbound
		assertEquals(expect("int", "\"42\"^^xsd:integer", "trunc", "\"3\"^^xsd:integer", "dec", "\"1.5\"^^xsd:decimal", "dbl", "\"true\"^^xsd:boolean",
		                    "flt", "\"2.0\"^^xsd:float", "bool", "\"true\"^^xsd:boolean", "boolz", "\"false\"^^xsd:boolean", "str", "\"12\"",
		                    "dt", "\"2011-01-10T14:45:13Z\"^^xsd:dateTime", "date", "\"2011-01-10Z\"^^xsd:date", "time", "\"14:45:13Z\"^^xsd:time",
		                    "booltrue", "\"1\"^^xsd:integer", "trim", "\"42\"^^xsd:integer"),
		             row("select * { BIND(xsd:integer(\"42\") AS ?int) BIND(xsd:integer(3.7) AS ?trunc) BIND(xsd:decimal(\"1.50\") AS ?dec) " +
		                 "BIND(xsd:double(\"1e3\") = 1000 AS ?dbl) BIND(xsd:float(2) AS ?flt) BIND(xsd:boolean(\"1\") AS ?bool) BIND(xsd:boolean(0) AS ?boolz) " +
		                 "BIND(xsd:string(12) AS ?str) BIND(xsd:dateTime(\"2011-01-10T14:45:13Z\") AS ?dt) " +
		                 "BIND(xsd:date(\"2011-01-10T14:45:13Z\"^^xsd:dateTime) AS ?date) BIND(xsd:integer(\"abc\") AS ?bad) " +
		                 "BIND(xsd:time(\"14:45:13Z\") AS ?time) BIND(xsd:integer(true) AS ?booltrue) BIND(xsd:integer(\" 42 \") AS ?trim) " +
		                 "BIND(xsd:integer(\"1.5\") AS ?badint) BIND(xsd:boolean(\"yes\") AS ?badbool) }"));
	}

	@Test
	public void rdfTerms() throws Exception {
		// The length of STRUUID is always 36 characters, so only that is compared, while UUID is
		// checked by its urn:uuid: prefix. sameTerm(1, 1.0) is false because the two terms differ
		// even though their values are equal. COALESCE skips the never-bound ?unbound, which also
		// stays out of the row.
		assertEquals(expect("str", "\"urn:x\"", "lang", "\"fr\"", "dt", "xsd:integer", "iri", "<http://example.org/a>",
		                    "isiri", "\"true\"^^xsd:boolean", "isblank", "\"true\"^^xsd:boolean", "islit", "\"false\"^^xsd:boolean",
		                    "strdt", "\"1\"^^xsd:integer", "strlang", "\"chat\"@fr", "struuid", "\"36\"^^xsd:integer", "uuid", "\"true\"^^xsd:boolean",
		                    "same", "\"false\"^^xsd:boolean", "if", "\"n\"", "coalesce", "\"3\"^^xsd:integer", "bound", "\"false\"^^xsd:boolean",
		                    "in", "\"true\"^^xsd:boolean"),
		             row("select * { BIND(STR(<urn:x>) AS ?str) BIND(LANG(\"chat\"@fr) AS ?lang) BIND(DATATYPE(1) AS ?dt) " +
		                 "BIND(IRI(\"http://example.org/a\") AS ?iri) BIND(isIRI(<urn:x>) AS ?isiri) BIND(isBLANK(BNODE()) AS ?isblank) " +
		                 "BIND(isLITERAL(<urn:x>) AS ?islit) BIND(STRDT(\"1\", xsd:integer) AS ?strdt) BIND(STRLANG(\"chat\", \"fr\") AS ?strlang) " +
		                 "BIND(STRLEN(STRUUID()) AS ?struuid) BIND(STRSTARTS(STR(UUID()), \"urn:uuid:\") AS ?uuid) BIND(sameTerm(1, 1.0) AS ?same) " +
		                 "BIND(IF(1 > 2, \"y\", \"n\") AS ?if) BIND(COALESCE(?unbound, 3) AS ?coalesce) BIND(BOUND(?unbound) AS ?bound) " +
		                 "BIND(2 IN (1, 2) AS ?in) }"));
	}

	/**
	 * ex:plus(3, 4) evaluates twice(3) + 4 = 10. twice("x") errors, which leaves ?bad unbound.
	 */
	@Test
	public void userDefinedFunctions() throws Exception {
		// functions stored through the kernel's API, called by their IRIs in any query; one calls the other
		mKernel.login().getStoredFunctions().load("prefix ex: <urn:ex:> FUNCTION ex:twice(?x) { ?x * 2 } FUNCTION ex:plus(?a, ?b) { ex:twice(?a) + ?b }");
		// a function of the user's own class, registered in META-INF/services (Rot13, in the test's classpath)
		assertEquals(expect("a", "\"42\"^^xsd:integer", "p", "\"10\"^^xsd:integer", "b", "\"Uryyb\""),
		             row("select * { BIND(<urn:ex:twice>(21) AS ?a) BIND(<urn:ex:plus>(3, 4) AS ?p) BIND(<urn:ex:twice>(\"x\") AS ?bad) " +
		                 "BIND(<urn:test:rot13>(\"Hello\") AS ?b) }"));
		// A wrong argument count fails the whole query, unlike a type error, which only leaves a
		// variable unbound.
		assertFails("2 arguments expected, 1 found", "select * { BIND(<urn:ex:plus>(3) AS ?a) }");
		// a removed function is unknown
		mKernel.login().getStoredFunctions().remove("urn:ex:twice");
		// The removal is checked through a new login in rows, so it shows up in later queries.
		assertFails("Unrecognized function: urn:ex:twice", "select * { BIND(<urn:ex:twice>(1) AS ?a) }");
	}

	private static void assertFails(final String theMessage, final String theQuery) {
		// rows runs inside assertThrows. The check is on a substring of the message, and the full
		// message is printed when it fails.
		final QueryExecutionFailure aFailure = assertThrows(QueryExecutionFailure.class, () -> rows(theQuery));
		assertTrue(aFailure.getMessage().contains(theMessage), aFailure.getMessage());
	}

	@Test
	public void aggregates() throws Exception {
		// For 1 2 3 4 4: the sum is 14 and AVG is 14 / 5 = 2.8 as a decimal. The squared
		// deviations from 2.8 add up to 6.8, and dividing by n - 1 = 4 gives 1.7, whose square
		// root is the stddev. gmean is 96 to the power 1/5. SAMPLE is checked only for membership.
		assertEquals(expect("count", "\"5\"^^xsd:integer", "sum", "\"14\"^^xsd:integer", "avg", "\"2.8\"^^xsd:decimal", "min", "\"1\"^^xsd:integer",
		                    "max", "\"4\"^^xsd:integer", "gc", "\"1|2|3|4|4\"", "sample", "\"true\"^^xsd:boolean", "cd", "\"4\"^^xsd:integer",
		                    "sd", "\"1.3038404810405297\"^^xsd:double", "var", "\"1.7\"^^xsd:double", "gm", "\"2.491461879231035\"^^xsd:double"),
		             row("select (COUNT(?x) AS ?count) (SUM(?x) AS ?sum) (AVG(?x) AS ?avg) (MIN(?x) AS ?min) (MAX(?x) AS ?max) " +
		                 "(GROUP_CONCAT(?x; separator=\"|\") AS ?gc) (SAMPLE(?x) IN (1, 2, 3, 4) AS ?sample) (COUNT(DISTINCT ?x) AS ?cd) " +
		                 "(<tag:drasator:api:stddev>(?x) AS ?sd) (<tag:drasator:api:variance>(?x) AS ?var) (<tag:drasator:api:gmean>(?x) AS ?gm) " +
		                 "{ VALUES ?x { 1 2 3 4 4 } }"));
		// a DISTINCT aggregate next to others: each sees all the solutions
		assertEquals(expect("d", "\"3\"^^xsd:integer", "c", "\"6\"^^xsd:integer", "s", "\"14\"^^xsd:integer", "cd", "\"5\"^^xsd:integer"),
		             row("select (COUNT(DISTINCT ?m) AS ?d) (COUNT(*) AS ?c) (SUM(?v) AS ?s) (COUNT(DISTINCT *) AS ?cd) " +
		                 "{ VALUES (?m ?v) { (0 0) (1 1) (0 2) (1 3) (2 4) (2 4) } }"));
		// per group; the array and set aggregates hold the group's values (with and without repeats), read by index and size
		assertEquals(ImmutableList.of(expect("g", "\"1\"^^xsd:integer", "second", "\"2\"^^xsd:integer", "size", "\"2\"^^xsd:integer",
		                                     "sum", "\"5.5\"^^xsd:decimal", "gc", "\"1.5,2,2\""),
		                              expect("g", "\"2\"^^xsd:integer", "size", "\"1\"^^xsd:integer", "sum", "\"7\"^^xsd:integer", "gc", "\"7\"")),
		             rows("select ?g (<tag:drasator:api:array:index>(<tag:drasator:api:array>(?x), 1) AS ?second) " +
		                  "(<tag:drasator:api:array:size>(<tag:drasator:api:set>(?x)) AS ?size) (SUM(?x) AS ?sum) (GROUP_CONCAT(?x; separator=\",\") AS ?gc) " +
		                  "{ VALUES (?g ?x) { (1 1.5) (1 2) (1 2) (2 7) } } GROUP BY ?g ORDER BY ?g"));
		// over no solutions: one group, COUNT, SUM and AVG 0, GROUP_CONCAT empty
		assertEquals(expect("count", "\"0\"^^xsd:integer", "sum", "\"0\"^^xsd:integer", "avg", "\"0\"^^xsd:integer", "gc", "\"\""),
		             row("select (COUNT(*) AS ?count) (SUM(?x) AS ?sum) (AVG(?x) AS ?avg) (GROUP_CONCAT(?x) AS ?gc) { VALUES ?x { } }"));
	}

	@Test
	public void decimalZeroIsFalse() throws Exception {
		// zero is false whatever the decimal's scale
		assertEquals(ImmutableList.of(expect("x", "\"1.5\"^^xsd:decimal")), rows("select ?x { VALUES ?x { 0.0 1.5 } FILTER(?x) }"));
	}

	@Test
	public void dateTimeOfDate() throws Exception {
		// the lexical form in the query, before the result is written
		assertEquals(expect("dt", "\"2011-01-10T00:00:00\""), row("select * { BIND(STR(xsd:dateTime(\"2011-01-10\"^^xsd:date)) AS ?dt) }"));
	}

	@Test
	public void decimalOfDouble() throws Exception {
		// the lexical form in the query is a decimal one, with no exponent
		assertEquals(expect("dec", "\"100000000000000000000\""), row("select * { BIND(STR(xsd:decimal(1.0e20)) AS ?dec) }"));
	}
}
