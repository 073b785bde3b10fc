/*
 * Implements a reduce over a path. The first argument must be a variable bound to a PathLiteral,
 * the second gives the starting value, and the third is an accumulator expression evaluated once
 * per edge. setArgs rejects an accumulator with no variable up front. evaluate then checks the
 * arity and the argument kinds before aggregate folds over the path's edges. The accumulator's
 * first variable, found by getAccumulatorVarName, carries the running value into each evaluation
 * alongside the edge's own bindings.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.AllowsUnboundVariables;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * Aggregates over a path.  Takes three arguments: a variable bound to a path, an initial value,
 * and an accumulator expression.  The first variable of the accumulator receives the value
 * accumulated so far while the expression is evaluated against each edge of the path.
 */
public final class Reduce extends AbstractExpression implements RDFTermFunction, AllowsUnboundVariables {

	public Reduce() {
	    super();
	}

    private Reduce(final Reduce theExpr) {
        super(theExpr);
	}

	@Override
    public String getDescription() {
      return "Applies a function against an accumulator and each element in the array (from left to right) to reduce it to a single value.";
	}

	/**
	 * Walks the expression with a visitor and keeps the name of the first Variable visited; the
	 * negative-value check stops later variables from overwriting it. Returns -1 when the
	 * expression holds no variable.
	 */
	private int getAccumulatorVarName(Expression accumulator) {
	  MutableInt var = new MutableInt(-1);
      accumulator.accept(new BaseExpressionVisitor() {
        @Override
        public void visit(Variable variable) {
          if (var.getValue() < 0) {
            var.setValue(variable.getName());
          }
        }
      });
      return var.getValue();
	}

  @Override
  public void setArgs(List<Expression> theArgs) {
    super.setArgs(theArgs);
    // The check applies only once a third argument is present, so a list of one or two arguments
    // is stored without complaint and is rejected later by the arity test in evaluate.
    if (theArgs.size() > 2 && getAccumulatorVarName(theArgs.get(2)) < 0) {
      throw new IllegalArgumentException("Invalid accumulator function in drasator:reduce: should have at least one variable: " + theArgs.get(2));
    }
  }

  @Override
	public String getName() {
		return "tag:drasator:api:reduce";
	}

	@Override
	public List<String> getNames() {
		return Collections.singletonList(getName());
	}

    @Override
    public ValueOrError evaluate(final ValueSolution solution) {
        List<Expression> args = getArgs();
        if (args.size() != 3) {
            return ValueOrError.Error;
        }
        Expression first = getFirstArg();
        // The path must be given directly as a variable; any other expression, even one that
        // yields a path, gives an error.
        if (!(first instanceof Variable)) {
          return ValueOrError.Error;
        }
        Variable pathVar = (Variable) first;
        ValueOrError pathResult = pathVar.evaluate(solution);
        if (pathResult.isError() || !(pathResult.value() instanceof PathLiteral)) {
          return ValueOrError.Error;
        }
        ValueOrError second = getSecondArg().evaluate(solution);
        if (second.isError()) {
          return ValueOrError.Error;
        }

        return aggregate((PathLiteral) pathResult.value(), second.value(), getThirdArg(), solution.getDictionary());
    }

    private ValueOrError aggregate(PathLiteral path, Value initial, Expression accumulator, MappingDictionary mappings) {

      ValueOrError current = ValueOrError.General.of(initial);

      int accVar = getAccumulatorVarName(accumulator);
      if (accVar < 0) {
        return ValueOrError.Error;
      }

      // values and accSolution are created once and reused for every edge, so each step overwrites
      // the previous step's bindings instead of allocating new objects.
      ValueSolution values = new ValueSolution();
      Solution accSolution = null;
      for (Solution edge : path.getEdges()) {
        // The solution layout comes from the first edge's factory plus the accumulator variable.
        // An empty path skips the loop entirely and returns the initial value unchanged.
        if (accSolution == null) {
          SolutionFactory<?> factory = edge.getSolutionFactory();
          accSolution = factory.createSolutionExtender(
              IntStream.concat(IntStream.of(factory.getVariables()), IntStream.of(accVar)).boxed().collect(Collectors.toSet())
          ).extend(edge);
        }
        // Solutions.copy runs before the accumulator slot is written, so the running value set
        // next takes precedence in accSolution. Example: initial 0 and an accumulator adding 1 to
        // its variable over three edges gives 1, 2, then 3.
        Solutions.copy(accSolution, edge);
        accSolution.setValue(accVar, current.value(), mappings);
        values.set(accSolution, mappings);
        current = accumulator.evaluate(values);
        // The first failing step aborts the whole reduction with an error.
        if (current.isError()) {
          return ValueOrError.Error;
        }
      }
      return current;
    }


	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public Reduce copy() {
		return new Reduce(this);
	}
}
