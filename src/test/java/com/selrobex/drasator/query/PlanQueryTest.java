package com.selrobex.drasator.query;

import static com.selrobex.drasator.query.QueryRows.NS;
import static com.selrobex.drasator.query.QueryRows.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.SelectQueryResult;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.TestKernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.eval.profiler.ProfiledQueryResult;
import com.selrobex.drasator.plan.eval.profiler.ProfilingResultsRenderer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterators;

/**
 * Explain and profile a query, run a plan as written (PlanParser), reuse a cached plan, through the kernel's
 * connection to a database.
 */
public class PlanQueryTest {

	private static final String PREFIX = "prefix : <" + NS + "> ";

	@TempDir
	Path mHome;

	@Test
	public void explainProfilePlanCache() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "q5"));

			try (DatabaseConnection aConn = aKernel.getConnection("q5", Options.empty())) {
				aConn.update(PREFIX + "insert data { :a :knows :b . :b :knows :c . :a :name \"A\" . :b :name \"B\" . :c :name \"C\" }", NS).execute();

				final String aQuery = PREFIX + "select ?n ?m { ?x :knows ?y . ?x :name ?n . ?y :name ?m } order by ?n";

				// explain: the optimized plan; verbose, as a plan query (the header, cardinality estimates)
				final String aExplain = aConn.select(aQuery).explain();
				assertTrue(aExplain.contains("Projection(?n, ?m)") && aExplain.contains("Scan[") && aExplain.contains("(?x, :knows, ?y)"), aExplain);
				final String aVerbose = aConn.select(aQuery).explain(true);
				assertTrue(aVerbose.startsWith("QueryPlan") && aVerbose.contains("[#"), aVerbose);

				// profile: the plan with what each operator returned
				final ProfiledQueryResult<?, SelectQueryResult> aProfiled = aConn.select(aQuery).profile();
				final List<String> aRows = new ArrayList<>();
				while (aProfiled.hasNext()) {
					aRows.add(aProfiled.next().toString());
				}
				aProfiled.close();
				assertEquals(2, aRows.size());
				final String aProfile = new ProfilingResultsRenderer().render(aProfiled.getProfilingResults(), aProfiled.getPlan());
				assertTrue(aProfile.contains("returned 2 result(s)") && aProfile.contains("(?x, urn:q:knows, ?y) [#1], results: 2"), aProfile);

				// and of a graph query
				final ProfiledQueryResult<?, GraphQueryResult> aGraphProfiled = aConn.graph(PREFIX + "construct { ?y :knownBy ?x } where { ?x :knows ?y }", NS).profile();
				assertEquals(2, Iterators.size(aGraphProfiled));
				aGraphProfiled.close();
				final String aGraphProfile = new ProfilingResultsRenderer().render(aGraphProfiled.getProfilingResults(), aGraphProfiled.getPlan());
				assertTrue(aGraphProfile.contains("returned 2 result(s)") && aGraphProfile.contains("\nReduced [#1], results: 2"), aGraphProfile);

				// the verbose explanation run as written, as a plan query
				assertEquals(ImmutableList.of("A B", "B C"), rows(aConn.plan(aVerbose, NS).execute(), "n", "m"));
				// an order node written with an offset but no limit keeps every row
				assertEquals(ImmutableList.of("A", "B", "C"),
				             rows(aConn.plan("QueryPlan\n" + PREFIX + "\n\nOrderBy(ASC(?n), offset=1)\n`─ Projection(?n)\n   `─ Scan[POSC](?x, :name, ?n)\n", NS).execute(), "n"));

				// plan cache: a query of the same shape reuses the plan, with its own constants; another shape does not
				assertEquals(ImmutableList.of("B"), rows(aConn.select(PREFIX + "select ?m { :a :knows ?y . ?y :name ?m }").execute(), "m"));
				final String aSameShape = PREFIX + "select ?m { :b :knows ?y . ?y :name ?m }";
				assertTrue(aConn.select(aSameShape).explain().contains("# reused"));
				assertEquals(ImmutableList.of("C"), rows(aConn.select(aSameShape).execute(), "m"));
				assertFalse(aConn.select(PREFIX + "select ?y { :b :knows ?y }").explain().contains("# reused"));
			}
		}
	}

	/**
	 * A plan whose EXISTS pattern was evaluated while optimizing is not reused after the data changed.
	 */
	@Test
	public void existsEvaluatedWhileOptimizing() throws Exception {
		try (TestKernel aTest = TestKernel.start(mHome.toFile())) {
			final Kernel aKernel = aTest.kernel();
			aKernel.createDatabase(Metadata.create().set(DatabaseOptions.NAME, "q5e"));

			try (DatabaseConnection aConn = aKernel.getConnection("q5e", Options.empty())) {
				aConn.update(PREFIX + "insert data { :a :name \"A\" }", NS).execute();
				final String aQuery = PREFIX + "select ?n { ?x :name ?n FILTER EXISTS { #pragma evaluate on\n :a :knows ?y } }";
				assertEquals(ImmutableList.of(), rows(aConn.select(aQuery).execute(), "n"));
				aConn.update(PREFIX + "insert data { :a :knows :b }", NS).execute();
				assertEquals(ImmutableList.of("A"), rows(aConn.select(aQuery).execute(), "n"));
			}
		}
	}
}
