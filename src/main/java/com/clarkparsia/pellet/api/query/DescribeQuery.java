/*
 * A DESCRIBE query whose result is an iterator of axioms. The entities to describe form a set, and
 * describe-all makes SPARQLSerializer write a star.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.entity.Entity;

import java.util.Iterator;
import java.util.Set;

/**
 * A DESCRIBE query: axioms about the given entities, or about the entities the body binds.
 */
public interface DescribeQuery extends Query<Iterator<Axiom>> {

	void addDescribeEntity(Entity theEntity);

	void removeDescribeEntity(Entity theEntity);

	Set<Entity> getDescribeEntities();

	boolean isDescribeAll();

	void setDescribeAll(boolean theDescribeAll);
}
