/*
 * Pairs a Function with a Java lambda from arguments to an entity. eval runs the lambda and maps
 * argument errors to null, and evalBool reads the result as a boolean literal. literal is the
 * shared converter that the numeric and string built-ins use to turn Java results into typed
 * literals.
 */
package com.clarkparsia.pellet.function;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.Literals;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.function.Function;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * A function computed by a Java function of the arguments. Arguments of the wrong kind give no value (null).
 */
class ValueFunction implements FunctionEvaluator {

	private final Function mFunction;

	private final java.util.function.Function<FunctionArgs, Entity> mEval;

	ValueFunction(final Function theFunction, final java.util.function.Function<FunctionArgs, Entity> theEval) {
		mFunction = theFunction;
		mEval = theEval;
	}

	/**
	 * The literal of a Java value: numbers in the XML Schema type of their kind, booleans, and text as xsd:string.
	 */
	static Literal literal(final Object theValue) {
		// Integer and Long map to xsd:integer as well as BigInteger, so int-valued results stay
		// integers.
		if (theValue instanceof BigInteger || theValue instanceof Integer || theValue instanceof Long) {
			return TermFactory.literal(theValue.toString(), Datatypes.INTEGER);
		}
		else if (theValue instanceof BigDecimal) {
			// toPlainString avoids exponent notation, which the xsd:decimal lexical form does not
			// allow; 1E+3 is written as 1000.
			return TermFactory.literal(((BigDecimal) theValue).toPlainString(), Datatypes.DECIMAL);
		}
		else if (theValue instanceof Float) {
			return TermFactory.literal(theValue.toString(), Datatypes.FLOAT);
		}
		else if (theValue instanceof Double) {
			return TermFactory.literal(theValue.toString(), Datatypes.DOUBLE);
		}
		else if (theValue instanceof Boolean) {
			return (Boolean) theValue ? Literals.TRUE : Literals.FALSE;
		}
		else if (theValue instanceof Literal) {
			return (Literal) theValue;
		}
		// Anything else falls back to a literal of its String.valueOf text, so a null value gives
		// the text null.
		return TermFactory.literal(String.valueOf(theValue));
	}

	@Override
	public Function getFunction() {
		return mFunction;
	}

	@Override
	public Entity eval(final FunctionArgs theArgs) {
		try {
			// Any of the caught exception types becomes null, so a built-in over unsuitable
			// arguments simply has no value. NumberFormatException and PatternSyntaxException
			// extend IllegalArgumentException and are caught too.
			return mEval.apply(theArgs);
		}
		catch (ClassCastException | IndexOutOfBoundsException | NullPointerException | ArithmeticException | IllegalArgumentException e) {
			return null;
		}
	}

	@Override
	public boolean evalBool(final FunctionArgs theArgs) {
		final Entity aValue = eval(theArgs);
		// True only when the value is a literal whose boolean reading is TRUE. A null from eval, a
		// non-literal, or a reading other than TRUE all give false.
		return aValue instanceof com.clarkparsia.pellet.api.term.entity.LiteralValue
		       && Boolean.TRUE.equals(Literals.getBooleanValue((com.clarkparsia.pellet.api.term.entity.LiteralValue) aValue));
	}
}
