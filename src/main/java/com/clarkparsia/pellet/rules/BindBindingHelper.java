/*
 * Binds one variable to the result of a registered function, evaluated over the current variable
 * binding. rebind must run first: it evaluates the function, and if the head variable is already
 * bound, it keeps the result only when it equals that bound value. selectNextBinding then offers
 * that single value once, and setCurrentBinding writes it into the binding. The fields value and
 * used carry this state between the three calls.
 */
package com.clarkparsia.pellet.rules;

import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.LiteralVariable;
import com.clarkparsia.pellet.api.term.entity.Value;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.function.BindAtom;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.function.ComparisonTesters;
import com.clarkparsia.pellet.function.FunctionArgs;
import com.clarkparsia.pellet.function.FunctionEvaluator;
import com.clarkparsia.pellet.function.FunctionRegistry;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A binding helper for bind atoms.
 */
public class BindBindingHelper implements BindingHelper {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(BindBindingHelper.class);

	private final FunctionEvaluator function;
	private final FunctionEval eval;
	private final Variable head;

	private Entity value;
	private boolean used;


	public BindBindingHelper(BindAtom atom) {
		// The atom's value is cast to a function call, whose function name selects the evaluator
		// from the registry.
		this.eval = (FunctionEval) atom.getValue();
		this.function = FunctionRegistry.getEvaluator( eval.getFunction() );
		this.head = atom.getVar();
	}

	@Override
	public Collection<? extends Variable> getBindableVars(Collection<Variable> varNames) {
		// The head is the only variable this helper can bind, whatever names are passed in.
		return Collections.singleton(head);
	}

	@Override
	public Collection<? extends Variable> getPrerequisiteVars(Collection<Variable> varNames) {
		// Every variable inside the function expression must already be bound before evaluation.
		return VariableUtils.getVars( eval );
	}

	@Override
	public void rebind(VariableBinding newBinding) {
		used = false;
		value = null;

		// Holds the head's existing value, or null if it is not yet bound.
		Value resultLit = (Value) newBinding.apply( head) ;

		try {
			value = function.eval( new FunctionArgs( newBinding, eval ) );
		}
		catch( Exception e ) {
			// A failed evaluation is only logged, which leaves value null, so no binding is
			// offered.
			LOGGER.warn( "Function evaluation error", e );
		}

		if( value != null ) {
			// drop the computed value if it differs from an already bound result
			if( resultLit != null && ComparisonTesters.NOT_EQUAL.evalBool( new FunctionArgs( resultLit,value ) ) ) {
				value = null;
			}
		}
	}

	@Override
	public boolean selectNextBinding() {
		// At most one binding is yielded per rebind, since used stays true until the next rebind.
		if (value != null && !used) {
			used = true;
			return true;
		}
		else {
			return false;
		}
	}

	@Override
	public void setCurrentBinding(VariableBinding currentBinding) {
		// A head that is neither a literal nor an individual variable leaves the binding
		// unchanged.
		if (head instanceof LiteralVariable) {
			currentBinding.set((LiteralVariable) head, (LiteralValue) value);
		}
		else if (head instanceof IndividualVariable) {
			currentBinding.set((IndividualVariable) head, (Individual) value);
		}
	}
}
