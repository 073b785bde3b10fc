/*
 * Package-private builder for DESCRIBE queries, reachable only through its two static factories.
 * Each starts from a new DescribeQueryImpl and fills in either the given entities or the
 * describe-all flag. The caller then goes on with the inherited where, limit and build calls.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.query.impl.DescribeQueryImpl;
import com.clarkparsia.pellet.api.term.entity.Entity;

/**
 * Builds DESCRIBE queries.
 */
class DescribeQueryBuilder extends QueryBuilder<DescribeQuery> {

	private DescribeQueryBuilder() {
		super(new DescribeQueryImpl());
	}

	static DescribeQueryBuilder createDescribe(final Entity... theEntities) {
		final DescribeQueryBuilder aBuilder = new DescribeQueryBuilder();
		// Entities are added in argument order; an empty argument list adds none.
		for (Entity aEntity : theEntities) {
			aBuilder.query.addDescribeEntity(aEntity);
		}
		return aBuilder;
	}

	static DescribeQueryBuilder createDescribeAll() {
		final DescribeQueryBuilder aBuilder = new DescribeQueryBuilder();
		aBuilder.query.setDescribeAll(true);
		return aBuilder;
	}
}
