package com.selrobex.drasator.virtual.vega.calcite;

import java.util.Arrays;

import org.apache.calcite.plan.hep.HepPlanner;
import org.apache.calcite.plan.hep.HepProgramBuilder;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Project;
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
		TableExpressionQuery aQuery = new TableExpressionQuery(aPath, "path", Arrays.asList("s", "o"));
		aQuery.setBody(aBuilder.values(new String[] { "s", "o" }, 1, 2).build());

		RelNode aPlan = aBuilder.push(aQuery).filter(aBuilder.equals(aBuilder.field("s"), aBuilder.literal(1)))
		                        .project(aBuilder.field("o")).build();

		HepPlanner aPlanner = new HepPlanner(new HepProgramBuilder().addRuleInstance(TableExpressionQueryNormalizeRule.INSTANCE).build());
		aPlanner.setRoot(aPlan);
		RelNode aNormalized = aPlanner.findBestExp();

		assertTrue(aNormalized instanceof TableExpressionQuery, aNormalized.toString());
		TableExpressionQuery aRoot = (TableExpressionQuery) aNormalized;
		assertEquals("path", aRoot.getTableExprName());
		assertTrue(aRoot.getBody() instanceof Project);
		assertTrue(((Project) aRoot.getBody()).getInput() instanceof Filter);
		assertEquals(1, aRoot.getRowType().getFieldCount());

		// plans are ordered by their text, whatever their ids
		assertEquals(0, RelNodeComparator.getInstance().compare(aBuilder.values(new String[] { "a" }, 1).build(),
		                                                        aBuilder.values(new String[] { "a" }, 1).build()));
		assertTrue(RelNodeComparator.getInstance().compare(aBuilder.values(new String[] { "a" }, 1).build(),
		                                                   aBuilder.values(new String[] { "a" }, 2).build()) < 0);
	}
}
