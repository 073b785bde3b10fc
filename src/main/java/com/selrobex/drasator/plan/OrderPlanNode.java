package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.List;

/**
 * Node that orders the solutions of its single argument by a list of OrderBy conditions.
 */
public interface OrderPlanNode extends UnaryPlanNode, SolutionModifierPlanNode {

    @Override
    OrderPlanNode copy();

    List<OrderBy> getOrder();

    @Override
    OrderPlanNodeBuilder toBuilder();

    interface OrderPlanNodeBuilder extends UnaryPlanNodeBuilder<OrderPlanNode> {

        /**
         * @param theCost the cost of the node
         * @return this
         */
        @Override
        OrderPlanNodeBuilder cost(double theCost);

        /**
         * @param theCardinality the cardinality of the node
         * @return this
         */
        @Override
        OrderPlanNodeBuilder cardinality(Cardinality theCardinality);

        /**
         * Specify the ordering conditions for the node.
         *
         * @param theOrder The provided conditions
         * @return A reference to the builder
         */
        OrderPlanNodeBuilder orderBy(OrderBy... theOrder);

        /**
         * Same as the varargs form, taking the conditions as a list.
         */
        OrderPlanNodeBuilder orderBy(List<OrderBy> theOrder);

        /**
         * Offset and limit are ignored by default. Only builders that support slicing override
         * them, so on a plain order builder these calls change nothing.
         */
        default OrderPlanNodeBuilder offset(long theOffset) {
            return this;
        }
        default OrderPlanNodeBuilder limit(long theLimit) {
            return this;
        }

        @Override
        OrderPlanNodeBuilder arg(PlanNode theArg);
    }
}
