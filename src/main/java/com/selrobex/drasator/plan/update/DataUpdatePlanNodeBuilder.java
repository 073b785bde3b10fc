/*
 * Both setters return the builder for chaining. The implementations' toBuilder fills both from an
 * existing node, so a changed copy needs only the setter that differs.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNodeBuilder;
import com.drasator.stark.Statement;

import java.util.Set;

/**
 * Builder of a {@link DataUpdatePlanNode}.
 *
 * @param <T> the kind of node built
 */
public interface DataUpdatePlanNodeBuilder<T extends DataUpdatePlanNode> extends PlanNodeBuilder<T> {

	DataUpdatePlanNodeBuilder<T> graph(Set<Statement> theGraph);

	DataUpdatePlanNodeBuilder<T> activeGraph(UpdateQueryDataset theDataset);
}
