/*
 * Holds the argument expressions of a built-in call together with a variable binding function, and
 * resolves each argument on demand. get evaluates a nested FunctionEval by looking up its
 * evaluator in FunctionRegistry and passing it a new FunctionArgs that shares the same bindings,
 * so nested calls resolve recursively. A variable is replaced by its bound term. The typed getters
 * cast the resolved entity or its literal value, so a wrong type surfaces as a ClassCastException.
 */
package com.clarkparsia.pellet.function;

import com.clarkparsia.pellet.api.query.Bindings;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.builtins.Literals;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.function.Expression;
import com.clarkparsia.pellet.api.term.function.FunctionEval;

import java.util.Arrays;
import java.util.List;

import shadow.com.google.common.google.common.base.Function;

/**
 * <p>Represents the arguments passed to a FunctionEvaluator.  If an argument is a
 * variable, it is resolved against the bindings.</p>
 * 
 */
public class FunctionArgs {
	
	private final List<Expression> args;
	
	private final Function<? super Variable, Term> binding;
	
	/**
	 * The list is kept as given, not copied, so later changes to it are seen by get.
	 */
	public FunctionArgs(final Function<? super Variable, Term> theBindings, final List<Expression> theArgs) {
		args = theArgs;
		binding = theBindings;
	}

	public FunctionArgs(List<Expression> theArgs) {
	    this(Bindings.empty(), theArgs);
	}
	
	public FunctionArgs(final Function<? super Variable, Term> theBindings, final Expression... theArgs) {
		this(theBindings, Arrays.asList(theArgs));
	}
	
	public FunctionArgs(final Expression... theArgs) {
	    this(Bindings.empty(), theArgs);
	}
	
	public FunctionArgs(final Function<? super Variable, Term> theBindings, final FunctionEval theEval) {
		this(theBindings, theEval.getArgs());
	}
	
	public FunctionArgs(final FunctionEval theEval) {
	    this(Bindings.empty(), theEval);
	}
	
	public Entity get(int theIndex) {
		Expression arg = args.get(theIndex);
		
		if (arg instanceof FunctionEval) {
			FunctionEval fe = ((FunctionEval) arg);
			FunctionEvaluator f = FunctionRegistry.getEvaluator(fe.getFunction());
			// Nested arguments are evaluated on each call to get; the result is not cached.
			return f.eval(new FunctionArgs(binding, fe.getArgs()));
		} else {
			Entity e = (Entity) arg;
			if (e.isVariable()) {
				final Term t = binding.apply((Variable) e);
				// If the variable is unbound, the variable itself is returned, so callers such as
				// the ordering tests must check isVariable.
				if (t != null) {
					e = (Entity) t;
				}
			}

			return e;
		}
	}
	
	public LiteralValue getLiteral(final int theIndex) {
	    return (LiteralValue) get(theIndex);
	}
	
	public String getString(final int theIndex) {
		return ((Literal)get(theIndex)).getLexicalValue();
	}

  public Object getObject(final int theIndex) {
	  return Literals.getValue(getLiteral(theIndex));
  }
  
	public Number getNumber(final int theIndex) {
		return (Number)getObject(theIndex);
	}

	public boolean getBoolean(final int theIndex) {
		return (Boolean) Literals.getValue(getLiteral(theIndex));
	}
	
	public int size() {
	    return args.size();
	}
}
