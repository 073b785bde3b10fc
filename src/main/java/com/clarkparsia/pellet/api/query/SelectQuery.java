/*
 * Query type returning a ResultSet, holding either an explicit set of selected variables or the
 * select-all flag, plus a separate distinct flag.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.entity.Variable;

import java.util.Set;

/**
 * A SELECT query: the bindings of the selected variables.
 */
public interface SelectQuery extends Query<ResultSet> {

	void addSelectVar(Variable theVar);

	void removeSelectVar(Variable theVar);

	Set<Variable> getSelectVariables();

	boolean isDistinct();

	void setDistinct(boolean isDistinct);

	/**
	 * Whether every variable of the body is selected (SELECT *).
	 */
	boolean isSelectAll();

	void setSelectAll(boolean isSelectAll);
}
