/*
 * Shared evaluation for functions that take a path and a per-edge condition: evaluate checks for
 * exactly two arguments, evaluates only the first, requires it to yield a PathLiteral, and passes
 * the path, the unevaluated second argument and the solution's dictionary to the subclass's
 * internalEvaluate. Each failed check returns ValueOrError.Error instead of throwing.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;

/**
 * Base of the functions over the edges of a path: the first argument gives the path (a path literal), the second
 * is a condition evaluated over the bindings of each edge.
 */
abstract class BasePathFunction extends AbstractExpression implements RDFTermFunction {

	/**
	 * The arguments are set after construction.
	 */
	BasePathFunction() {
		super();
	}

	BasePathFunction(final BasePathFunction theFunction) {
		super(theFunction);
	}

	/**
	 * @param thePath      the path
	 * @param thePredicate the condition on the edges
	 * @param theMappings  the dictionary of the values of the edges
	 * @return the result of the function
	 */
	abstract ValueOrError internalEvaluate(PathLiteral thePath, Expression thePredicate, MappingDictionary theMappings);

	@Override
	public ValueOrError evaluate(final ValueSolution theSolution) {
		// Any other count, e.g. one or three arguments, gives an error result per solution rather
		// than an exception.
		if (getArgsCount() != 2) {
			return ValueOrError.Error;
		}

		final ValueOrError aPath = getFirstArg().evaluate(theSolution);
		if (aPath.isError()) {
			return ValueOrError.Error;
		}

		final Value aValue = aPath.value();
		// A plain literal, an IRI or a null value all fail this instanceof check and become an
		// error.
		if (!(aValue instanceof PathLiteral)) {
			return ValueOrError.Error;
		}

		// The condition is passed unevaluated because it is meant to be evaluated over each edge's
		// bindings, not once over the outer solution.
		return internalEvaluate((PathLiteral) aValue, getSecondArg(), theSolution.getDictionary());
	}
}
