package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.StoredFunction;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * A stored function definition, in the form of a Function which takes a list of arguments, and returns an Expression that should be evaluated in its stead.
 */
public class StoredFunctionDefinition implements StoredFunction, FunctionDefinition {

    /**
     * The function names that this definition represents.
     */
    private final List<String> mNames;

    /**
     * The variables representing the parameters of the stored function.
     */
    private final List<Variable> mParameters;

    /**
     * The names of the parameters as passed by the user during creation (i.e. ?x).
     */
    private final List<String> mParameterNames;

    /**
     * The Expression that is being defined by this function.
     */
    private final Expression mExpression;

    /**
     * The string representation of the expression.
     */
    private final String mExpressionString;

    /**
     * The names are copied into an immutable list and must hold at least one entry, because
     * getName and the arity error read the first one. The expression may not be null. Parameters
     * and parameter names are stored as given.
     */
    public StoredFunctionDefinition(List<String> theNames, List<Variable> theParameters, List<String> theParameterNames, Expression theExpression, String theExpressionString) {
        mNames = ImmutableList.copyOf(theNames);
        mParameters = theParameters;
        mParameterNames = theParameterNames;
        mExpression = Preconditions.checkNotNull(theExpression);
        mExpressionString = theExpressionString;
    }

    @Override
    public List<String> getParameters() {
        return mParameterNames;
    }

    @Override
    public String getDefinition() {
        return mExpressionString;
    }

    /**
     * Expands one call. Each parameter is replaced by the argument at the same position, and that
     * argument must be a QueryTerm or the cast throws ClassCastException.
     */
    @Override
    public Expression getExpression(List<Expression> theArgs, Supplier<Variable> theVarSupplier) {
        final int aArity = mParameters.size();

        // A call with the wrong argument count is rejected before any substitution, e.g. two
        // arguments to a three-parameter definition.
        if (aArity != theArgs.size()) {
            throw new IllegalArgumentException(aArity + " arguments expected, " + theArgs.size() + " found. Unable to evaluate " + mNames.get(0));
        }

        final Map<Integer, QueryTerm> aMap = Maps.newHashMapWithExpectedSize(theArgs.size());

        for (int i = 0; i < mParameters.size(); i++) {
            final Variable aVar = mParameters.get(i);
            final Expression aExpr = theArgs.get(i);

            aMap.put(aVar.getName(), (QueryTerm) aExpr);
        }

        // variables of the body that are not parameters get fresh variables
        Set<Variable> aAllVars = Expressions.variables(mExpression);
        // Parameters are removed first so the fresh variables below don't overwrite the argument
        // mappings made above.
        aAllVars.removeAll(mParameters);
        // Each call draws new variables from the supplier, so two calls in one query don't share,
        // and get joined on, the body's other variables.
        aAllVars.forEach(v -> aMap.put(v.getName(), theVarSupplier.get()));
        return Expressions.replaceVars(mExpression, aMap);
    }

    @Override
    public String getName() {
        return mNames.get(0);
    }

    @Override
    public List<String> getNames() {
        return mNames;
    }

    @Override
    public String toString() {
        return mExpressionString;
    }
}
