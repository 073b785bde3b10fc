/*
 * Runs Calcite HepPlanner programs of one rule each over small plans built from VALUES rows. The
 * first test checks that TableExpressionQueryNormalizeRule moves a TableExpressionQuery with a
 * filter and projection over it to the root, pushing those operators into its body. It also checks
 * that RelNodeComparator orders plans by their text. The second test checks that
 * ReduceNullTestsAndBooleanCaseRule.ForProject rewrites a boolean CASE and IS NOT NULL tests over
 * AND and OR without changing their value for a row with a null input.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.calcite.plan.Contexts;
import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.metadata.NullSentinel;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexInterpreter;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.RelBuilder;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TableExpressionQueryNormalizeRuleTest {

	@Test
	void theTableExpressionIsLiftedAboveTheOperatorsOverIt() {
		RelBuilder aBuilder = RelBuilder.create(Frameworks.newConfigBuilder().defaultSchema(Frameworks.createRootSchema(true)).build());
		RelNode aPath = aBuilder.values(new String[] { "s", "o" }, 1, 2, 2, 3).build();
		// The query named path has columns s and o; setBody gives it a one-row body separate from
		// the two-row input plan.
		TableExpressionQuery aQuery = new TableExpressionQuery(aPath, "path", Arrays.asList("s", "o"));
		aQuery.setBody(aBuilder.values(new String[] { "s", "o" }, 1, 2).build());

		RelNode aPlan = aBuilder.push(aQuery).filter(aBuilder.equals(aBuilder.field("s"), aBuilder.literal(1)))
		                        .project(aBuilder.field("o")).build();

		// A HepPlanner applies its rule until nothing more matches, so findBestExp returns the
		// fully rewritten tree.
		HepPlanner aPlanner = new HepPlanner(new HepProgramBuilder().addRuleInstance(TableExpressionQueryNormalizeRule.INSTANCE).build());
		aPlanner.setRoot(aPlan);
		RelNode aNormalized = aPlanner.findBestExp();

		assertTrue(aNormalized instanceof TableExpressionQuery, aNormalized.toString());
		TableExpressionQuery aRoot = (TableExpressionQuery) aNormalized;
		assertEquals("path", aRoot.getTableExprName());
		// After lifting, the body is Project over Filter, the order in which they were stacked,
		// and the root's row type narrows to the single projected column o.
		assertTrue(aRoot.getBody() instanceof Project);
		assertTrue(((Project) aRoot.getBody()).getInput() instanceof Filter);
		assertEquals(1, aRoot.getRowType().getFieldCount());

		// plans are ordered by their text, whatever their ids
		assertEquals(0, RelNodeComparator.getInstance().compare(aBuilder.values(new String[] { "a" }, 1).build(),
		                                                        aBuilder.values(new String[] { "a" }, 1).build()));
		// Plans that differ only in a literal compare below zero because 1 sorts before 2 in their
		// text.
		assertTrue(RelNodeComparator.getInstance().compare(aBuilder.values(new String[] { "a" }, 1).build(),
		                                                   aBuilder.values(new String[] { "a" }, 2).build()) < 0);
	}

	@Test
	void reducedNullTestsAndBooleanCaseKeepTheirValue() {
		// unsimplified, so that the CASE reaches the rule
		RelBuilder aBuilder = RelBuilder.create(Frameworks.newConfigBuilder().defaultSchema(Frameworks.createRootSchema(true))
		                                                  .context(Contexts.of(RelBuilder.Config.DEFAULT.withSimplify(false))).build());
		// The columns are nullable, so IS NOT NULL over them is not trivially true and the null
		// row below is well typed.
		RelDataType aBoolean = aBuilder.getTypeFactory().createTypeWithNullability(aBuilder.getTypeFactory().createSqlType(SqlTypeName.BOOLEAN), true);
		aBuilder.values(aBuilder.getTypeFactory().builder().add("n", aBoolean).add("t", aBoolean).add("t2", aBoolean).add("f", aBoolean).add("f2", aBoolean).build());
		List<RexNode> aFields = aBuilder.fields();
		RexNode n = aFields.get(0), t = aFields.get(1), t2 = aFields.get(2), f = aFields.get(3), f2 = aFields.get(4);

		// in a row (NULL, TRUE, TRUE, FALSE, FALSE) each of these is FALSE
		RelNode aPlan = aBuilder.project(aBuilder.call(SqlStdOperatorTable.CASE, n, t, f),
		                                 aBuilder.isNotNull(aBuilder.or(n, f)),
		                                 aBuilder.isNotNull(aBuilder.and(n, t)),
		                                 aBuilder.isNotNull(aBuilder.or(f, f2, n)),
		                                 aBuilder.isNotNull(aBuilder.and(t, t2, n))).build();
		HepPlanner aPlanner = new HepPlanner(new HepProgramBuilder().addRuleInstance(ReduceNullTestsAndBooleanCaseRule.ForProject.INSTANCE).build());
		aPlanner.setRoot(aPlan);
		Project aReduced = (Project) aPlanner.findBestExp();

		// For n NULL, t and t2 TRUE, f and f2 FALSE: the CASE skips its null condition and gives
		// f, FALSE; n OR f, n AND t, f OR f2 OR n and t AND t2 AND n are all NULL, so each IS NOT
		// NULL is FALSE.
		for (RexNode aExpr : aReduced.getProjects()) {
			// NullSentinel.INSTANCE is how RexInterpreter receives a SQL NULL; the map is keyed by
			// the input references of the original fields, which the reduced projections still
			// use.
			assertEquals(false, RexInterpreter.evaluate(aExpr, Map.of(n, NullSentinel.INSTANCE, t, true, t2, true, f, false, f2, false)), aExpr.toString());
		}
	}
}
