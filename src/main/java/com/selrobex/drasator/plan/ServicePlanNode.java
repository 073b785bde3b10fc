package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;

/**
 * A PlanNode dispatching a query to a service.
 * <p>
 * This planNode represents both "strict" SERVICE pattern and SILENT "lenient" version.
 */
public interface ServicePlanNode extends LeafNode, BindingPlanNode, HasContext {
    /**
     * Whether or not to perform the query in a "silent" mode, meaning ignore any errors
     * encountered while performing the query.  Allows for "lenient" approaches to
     * integrating remote data from services into queries.
     *
     * @return {@code true} if errors should be ignored
     */
    boolean isSilent();

    /**
     * Get the service query of this node.
     *
     * @return the service query
     */
    ServiceQuery getQuery();

    /**
     * @{inheritDoc}
     */
    @Override
    ServicePlanNode copy();

    /**
     * @{inheritDoc}
     */
    @Override
    ServicePlanNodeBuilder toBuilder();


    /**
     * Builder for {@link ServicePlanNode}s
     */
    public interface ServicePlanNodeBuilder extends PlanNodeBuilder<ServicePlanNode>, HasContextBuilder<ServicePlanNode> {
        /**
         * {@inheritDoc}
         */
        @Override
        ServicePlanNodeBuilder context(QueryTerm theContext);

        /**
         * Returns true if the service node should be silent.
         *
         * @return true if the service node should be silent
         */
        boolean isSilent();

        /**
         * Sets whether errors raised while performing the service query are ignored. The value is
         * the one isSilent reports.
         */
        ServicePlanNodeBuilder silent(boolean theSilent);

        /**
         * Set the service query to be used when performing the operation
         *
         * @param theQuery the service query
         * @return the builder instance
         */
        ServicePlanNodeBuilder query(ServiceQuery theQuery);


        /**
         * {@inheritDoc}
         */
        @Override
        ServicePlanNodeBuilder cost(double theCost);


        /**
         * {@inheritDoc}
         */
        @Override
        ServicePlanNodeBuilder cardinality(Cardinality theCardinality);
    }

}
