package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Range;

/**
 * Function base class.
 */
public abstract class AbstractFunction extends AbstractExpression implements Function {

	private final ImmutableList<String> mURIs;
	private final Range<Integer> mNumReqArgs;
	/**
	 * Scratch buffer reused and overwritten in place by the argument-evaluating overloads, so one
	 * instance fills it for one call at a time.
	 */
	private Value[] mValues;

	/**
	 * Constructor.
	 *
	 * @param theNumReqArgs the required number of Expression arguments.
	 * @param theURIs       the name of this function.
	 */
	protected AbstractFunction(final int theNumReqArgs, final String... theURIs) {
		// Starts with no arguments, so mValues has length 0 until evaluate resizes it.
		this(Collections.emptyList(), theNumReqArgs, theURIs);
	}

    /**
	 * Constructor.
	 *
	 * @param theNumReqArgs the required number of Expression arguments.
	 * @param theURIs       the name of this function.
	 */
	protected AbstractFunction(Range<Integer> theNumReqArgs, final String... theURIs) {
		this(Collections.emptyList(), theNumReqArgs, theURIs);
	}

	/**
	 * Constructor.
	 *
	 * @param theExpressions the list of input Expression arguments.
	 * @param theNumReqArgs  the required number of Expression arguments.
	 * @param theURIs        the name of this function.
	 */
	protected AbstractFunction(final List<Expression> theExpressions, final int theNumReqArgs, final String... theURIs) {
		// Range.singleton means exactly this many arguments are accepted, e.g. 2 accepts only 2.
		this(theExpressions, Range.singleton(theNumReqArgs), theURIs);
	}

    /**
	 * Constructor.
	 *
	 * @param theExpressions the list of input Expression arguments.
	 * @param theNumReqArgs  the required range of Expression arguments.
	 * @param theURIs        the name of this function.
	 */
	protected AbstractFunction(final List<Expression> theExpressions, final Range<Integer> theNumReqArgs, final String... theURIs) {
		super(theExpressions);

		Preconditions.checkNotNull(theURIs, "Function name cannot be null");
		// At least one name is required because getName reads element 0.
		Preconditions.checkArgument(theURIs.length > 0, "Function must have a name");

		mURIs = ImmutableList.copyOf(theURIs);
		mNumReqArgs = theNumReqArgs;
		// Sized to the initial arguments. evaluate reallocates if the arity later differs, e.g.
		// after setArgs.
		mValues = new Value[theExpressions.size()];
	}

	/**
	 * Copy constructor
	 *
	 * @param theFunction
	 */
	protected AbstractFunction(AbstractFunction theFunction) {
		super(theFunction);

		mNumReqArgs = theFunction.mNumReqArgs;
		mURIs = theFunction.mURIs;
		// Each copy gets its own buffer so copies do not overwrite each other's argument values.
		mValues = Arrays.copyOf(theFunction.mValues, theFunction.mValues.length);
	}

	@Override
	public void setArgs(List<Expression> theArgs) {
		super.setArgs(theArgs);
	}

	@Override
	public boolean equals(final Object o) {
		if (o == null) {
			return false;
		}

		if (o == this) {
			return true;
		}

		if (getClass().equals(o.getClass())) {
			AbstractFunction aFunc = (AbstractFunction) o;
			// mValues is left out because it holds only the inputs of the last evaluation.
			return mNumReqArgs.equals(aFunc.mNumReqArgs) && mURIs.equals(aFunc.mURIs) && super.equals(o);
		}
		else {
			return false;
		}
	}

	@Override
	public int hashCode() {
        return Objects.hash(mURIs, mNumReqArgs, Arrays.hashCode(mArgs));
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// With no arguments only the name is printed, e.g. "f" rather than "f()".
		return getName() + (mArgs.length == 0 ? "" : "(" + Joiner.on(", ").join(mArgs) + ")");
	}

	@Override
	public final String getName() {
		// The first name given to the constructor is the primary name.
		return mURIs.get(0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List<String> getNames() {
		return mURIs;
	}

	/**
	 * Return the required arity range of the function
	 *
	 * @return
	 */
	public Range<Integer> getRequiredArgCount() {
		return mNumReqArgs;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final ValueOrError evaluate(final ValueSolution theArgs) {
		final List<Expression> aArgs = getArgs();

		// Arity is checked before any argument is evaluated.
		if (!assertRequiredArgs(aArgs.size())) {
			return ValueOrError.Error;
		}

		final int aArity = aArgs.size();

		// Reallocates only when the arity changes, so repeated calls with the same arity reuse the
		// array.
		if (mValues.length != aArity) {
			mValues = new Value[aArity];
		}

		for (int i = 0; i < aArity; i++) {
			final ValueOrError aArgResult = aArgs.get(i).evaluate(theArgs);
			// The first error argument ends evaluation, and the remaining arguments are not
			// evaluated.
			if (aArgResult.isError()) {
				return ValueOrError.Error;
			}
			mValues[i] = aArgResult.value();
		}

		try {
			// Passes the shared buffer. An implementation must not keep the array, because the
			// next call overwrites it.
			return internalEvaluate(mValues);
		}
		catch (IllegalArgumentException e) {
			return ValueOrError.Error;
		}
	}

	/**
	 * Evaluates this function over already evaluated arguments.
	 *
	 * @param theValues the argument results
	 * @return the function's result, or an error if any argument is an error
	 */
	public ValueOrError evaluate(final ValueOrError... theValues) {
		if (!assertRequiredArgs(theValues.length)) {
			return ValueOrError.Error;
		}

		final int aArity = theValues.length;

		if (mValues.length != aArity) {
			mValues = new Value[aArity];
		}

		for (int i = 0; i < aArity; i++) {
			if (theValues[i].isError()) {
				return ValueOrError.Error;
			}
			mValues[i] = theValues[i].value();
		}

		try {
			return internalEvaluate(mValues);
		}
		catch (IllegalArgumentException e) {
			return ValueOrError.Error;
		}
    }

    /**
	 * Evaluates this function over the given argument values.
	 *
	 * @param theValues the arguments
	 * @return the function's result
	 */
	public ValueOrError evaluate(final Value... theValues) {
		if (!assertRequiredArgs(theValues.length)) {
			return ValueOrError.Error;
		}
		try {
			// The caller's array is passed on directly, not copied into mValues.
			return internalEvaluate(theValues);
		}
		catch (IllegalArgumentException e) {
			return ValueOrError.Error;
		}
    }

    /**
     * Internal function to perform function work.
     *
     * @param theValues the arguments
     * @return the function's return value
     */
    protected abstract ValueOrError internalEvaluate(final Value... theValues);

    /**
     * Assert the correct number of arguments have been provided.
     *
     * @param theArgs the runtime arity
     * @return true if the correct number of arguments.
     */
	protected boolean assertRequiredArgs(final int theArgs) {
		// A range such as Range.closed(1, 3) accepts 1, 2 or 3 arguments.
		return mNumReqArgs.contains(theArgs);
	}

	/**
	 * Assert that this value is an IRI
	 *
	 * @param theValue to be checked
	 * @return true if valid IRI
	 */
	protected final boolean assertIRI(final Value theValue) {
		return theValue instanceof IRI;
	}

	/**
	 * Assert that this value is an Statement
	 *
	 * @param theValue to be checked
	 * @return true if valid Statement
	 */
	protected final boolean assertStatement(final Value theValue) {
		return theValue instanceof Statement;
	}

	/**
	 * Assert that this value is an BNode
	 *
	 * @param theValue to be checked
	 * @return true if valid BNode
	 */
	protected final boolean assertBNode(final Value theValue) {
		return theValue instanceof BNode;
	}

	/**
	 * Assert that this value is a Literal
	 *
	 * @param theValue to be checked
	 * @return true if valid Literal
	 */
	public static final boolean assertLiteral(final Value theValue) {
		return theValue instanceof Literal;
	}

    /**
     * Returns true if {@code theValue} is a string literal
     * @param theValue
     * @return
     */
    public static final boolean assertStringLiteral(final Value theValue) {
        return assertLiteral(theValue) && EvalUtil.isStringLiteral((Literal) theValue);
    }

    /**
	 * Assert that this value is a typed Literal
	 *
	 * @param theValue    to be checked
	 * @param theDatatype the datatype
	 * @return true if this is a valid typed Literal
	 */
	protected final boolean assertTypedLiteral(final Value theValue, final Datatype theDatatype) {
		// The datatype is compared with ==, not equals.
		return assertLiteral(theValue) && theDatatype == ((Literal) theValue).datatype();
	}

	/**
	 * Assert that this value is a number literal
	 *
	 * @param theValue to be checked
	 * @return true if valid number literal
	 */
	protected final boolean assertNumericLiteral(final Value theValue) {
		return assertLiteral(theValue) && EvalUtil.isNumericDatatype(((Literal) theValue).datatype());
	}

	/**
	 * Assert that this value is a decimal literal
	 *
	 * @param theValue to be checked
	 * @return true if valid decimal literal
	 */
	protected final boolean assertDecimalLiteral(final Value theValue) {
		return assertLiteral(theValue) && EvalUtil.isDecimalDatatype(((Literal) theValue).datatype());
	}

	/**
	 * Assert that this value is an integer literal
	 *
	 * @param theValue to be checked
	 * @return true if valid integer literal
	 */
	public static final boolean assertIntegerLiteral(final Value theValue) {
		return assertLiteral(theValue) && EvalUtil.isIntegerDatatype(((Literal) theValue).datatype());
	}

	/**
	 * Assert that this value is an array literal
	 *
	 * @param theValue to be checked
	 * @return true if valid array literal
	 */
	public static final boolean assertArrayLiteral(final Value theValue) {
		return assertLiteral(theValue) && theValue instanceof ArrayLiteral;
	}

	/**
	 * Assert that this value is a path literal
	 *
	 * @param theValue to be checked
	 * @return true if valid path literal
	 */
	public static final boolean assertPathLiteral(final Value theValue) {
		return theValue instanceof PathLiteral;
	}

	/**
	 * Assert that this value is a simple or string literal
	 *
	 * @param theValue to be checked
	 * @return true if valid simple or string literal
	 */
	protected final boolean assertSimpleLiteral(final Value theValue) {
		return assertLiteral(theValue) && EvalUtil.isSimpleLiteral((Literal) theValue);
	}

	/**
	 * Assert that this value is a literal that passes the given datatype checker.
	 * @param theValue
	 * @param theDatatypeChecker
	 * @return
	 */
	protected final boolean assertLiteral(final Value theValue, Predicate<Datatype> theDatatypeChecker) {
		return assertLiteral(theValue) && theDatatypeChecker.test(((Literal) theValue).datatype());
	}
}
