/*
 * Builds small Calcite plans with a RelBuilder, walks each plan with RelNodeToRelQuery as a
 * visitor, and then checks what a column name resolves to. One test resolves a name to a projected
 * expression, the other to an input.
 */
package com.selrobex.drasator.virtual.vega;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.apache.calcite.plan.Contexts;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.JoinRelType;
import org.apache.calcite.schema.impl.AbstractSchema;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.Frameworks;
import org.apache.calcite.tools.RelBuilder;
import org.junit.jupiter.api.Test;

/**
 * Relational plans flattened into conjunctive queries.
 */
public class RelNodeToRelQueryTest {

	/**
	 * An inner join of two projects with a computed column each: a name of the right side resolves to its own
	 * expression.
	 */
	@Test
	public void computedColumnsOfBothJoinSides() {
		// The root schema holds one empty schema "s". Values simplification is off, so the builder
		// keeps the values nodes as they are written.
		RelBuilderContext aCtx = new RelBuilderContext(Frameworks.newConfigBuilder().defaultSchema(Frameworks.createRootSchema(true).add("s", new AbstractSchema()))
		                                                         .context(Contexts.of(RelBuilder.Config.DEFAULT.withSimplifyValues(false))).build(),
		                                               null, null);
		RelBuilder b = aCtx.mRelBuilder;
		// Left side: values with column a and rows 1 and 2, projected to a and x = a + 1.
		RelNode aLeft = b.values(new String[] { "a" }, 1, 2)
		                 .project(b.field("a"), b.alias(b.call(SqlStdOperatorTable.PLUS, b.field("a"), b.literal(1)), "x")).build();
		RelNode aRight = b.values(new String[] { "c" }, 1, 2)
		                  .project(b.field("c"), b.alias(b.call(SqlStdOperatorTable.PLUS, b.field("c"), b.literal(2)), "y")).build();
		// field(2, 0, "a") and field(2, 1, "c") take a from the first of the two pushed inputs and
		// c from the second. The joined columns are a, x, c, y.
		RelNode aJoin = b.push(aLeft).push(aRight).join(JoinRelType.INNER, b.equals(b.field(2, 0, "a"), b.field(2, 1, "c"))).build();

		RelNodeToRelQuery aQuery = new RelNodeToRelQuery(aCtx);
		aJoin.accept(aQuery);
		// Both computed columns sit at position 1 of their own project, so this check tells y's
		// entry in the projected expressions apart from x's; the pair's second element is the
		// alias.
		assertEquals("y", aQuery.getProjExprs().get(aQuery.resolveField("y").getField()).second);
	}

	/**
	 * An inner join whose right side joins two inputs with a column name in common.
	 */
	@Test
	public void sharedColumnNameInRightJoin() {
		RelBuilderContext aCtx = new RelBuilderContext(Frameworks.newConfigBuilder().defaultSchema(Frameworks.createRootSchema(true).add("s", new AbstractSchema()))
		                                                         .context(Contexts.of(RelBuilder.Config.DEFAULT.withSimplifyValues(false))).build(),
		                                               null, null);
		RelBuilder b = aCtx.mRelBuilder;
		// Both inputs of the right side have a column id, so the joined row there is id, c, id, d.
		RelNode aRight = b.values(new String[] { "id", "c" }, 1, 2).values(new String[] { "id", "d" }, 1, 3)
		                  .join(JoinRelType.INNER, b.equals(b.field(2, 0, "id"), b.field(2, 1, "id"))).build();
		// The outer join puts a single-column input on the left and joins a to c on the right
		// side.
		RelNode aJoin = b.values(new String[] { "a" }, 1).push(aRight).join(JoinRelType.INNER, b.equals(b.field(2, 0, "a"), b.field(2, 1, "c"))).build();

		RelNodeToRelQuery aQuery = new RelNodeToRelQuery(aCtx);
		aJoin.accept(aQuery);
		// The expected 2 is the input index the visitor reports for d. The repeated name id before
		// it must not move d to another input.
		assertEquals(2, aQuery.resolveField("d").getInput());
	}
}
