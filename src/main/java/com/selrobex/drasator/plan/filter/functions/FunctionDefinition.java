package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.List;
import java.util.function.Supplier;

/**
 * The definition of a function callable in a query, by one or more names: a built-in function, or a function
 * defined in SPARQL (stored function).
 */
public interface FunctionDefinition {

	/**
	 * @param theArgs        the arguments of the call
	 * @param theVarSupplier gives new variables, for the variables the definition needs of its own
	 * @return the expression computing the call of the function over the arguments
	 */
	Expression getExpression(List<Expression> theArgs, Supplier<Variable> theVarSupplier);

	/**
	 * @return the main name of the function
	 */
	String getName();

	/**
	 * @return all the names of the function
	 */
	List<String> getNames();
}
