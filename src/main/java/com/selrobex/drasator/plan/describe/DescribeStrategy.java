package com.selrobex.drasator.plan.describe;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.query.QueryFactory;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.query.Dataset;

import java.util.stream.Stream;

/**
 * How DESCRIBE finds the statements describing a resource.
 */
public interface DescribeStrategy {

	/**
	 * @return the name of the strategy, by which it is chosen (case is ignored)
	 */
	String getName();

	/**
	 * @param theQueryFactory creates the queries run to find the statements
	 * @param theDataset      the dataset of the DESCRIBE query
	 * @param theValue        the resource described
	 * @return the statements describing the resource
	 * @throws DrasatorException if a query fails
	 */
	Stream<Statement> describe(QueryFactory theQueryFactory, Dataset theDataset, Resource theValue) throws DrasatorException;
}
