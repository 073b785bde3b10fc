/*
 * Sums literal values for SUM by keeping one running accumulator whose kind follows the datatypes
 * seen so far. Each aggregate call checks that the value is a numeric or duration literal. It then
 * either creates an accumulator scaled by the multiplicity, or adds to the existing one after
 * widening integer, float, double or decimal totals to a common numeric type. Mixing numbers with
 * durations, or any accumulator failure, reports an error. _getValue returns the final literal, or
 * integer 0 when nothing was added, and reset drops the accumulator.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.index.dictionary.ValueInliner;
import com.selrobex.drasator.index.dictionary.ValueInlinerFactory;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.datetime.CalendarUtils;
import com.selrobex.drasator.plan.filter.functions.numeric.NumericFunctions;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.XMLDatatypes;

import java.math.BigDecimal;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Aggregate function that computes the sum of a set of numeric or duration values.
 * Inlined values can be summed directly without decoding them to RDF values.
 * <p>
 * Following SPARQL 1.1, the sum of 0 terms is 0.
 */
public final class Sum extends FixedSizeValueAggregate {

	/**
	 * The value of the SUM aggregate function for an instance set with no *bound* instances
	 */
	public static final ValueOrError NO_VALUE = ValueOrError.Int.of(0);

	/**
	 * Created by the first accepted value. Null means nothing was summed since construction or
	 * reset, which _getValue reports as NO_VALUE.
	 */
	private SumAccumulator mAccumulator;

	private final ValueInliner mValueInliner = ValueInlinerFactory.create();

	/**
	 * Initialize a SUM aggregator.
	 */
	public Sum() {
		super("SUM");
	}

	/**
	 * Wraps the single argument expression into the one-element list the base class expects.
	 */
	Sum(final boolean isDistinct, Expression valueProvider) {
		super(isDistinct, Lists.newArrayList(valueProvider), "SUM");
	}

	Sum(final Sum expr) {
		super(expr);
	}

	@Override
	public boolean requireCount() {
		return false;
	}

	@Override
	public ErrorBehaviour getErrorBehaviour() {
		return ErrorBehaviour.MayRaise;
	}

	/**
	 * Boolean, date, date-time and the three duration types are accepted on top of what the base
	 * class accepts.
	 */
	@Override
	public boolean isAppropriateDataType(final Datatype dataType) {
		switch (dataType) {
			case BOOLEAN:
			case DATE:
			case DATETIME:
			case DURATION:
			case DURATION_DAYTIME:
			case DURATION_YEARMONTH:
				return true;
			default:
				return super.isAppropriateDataType(dataType);
		}
	}

	/**
	 * Return the value of the Sum Aggregate.
	 */
	@Override
	protected ValueOrError _getValue() {
		return mAccumulator == null ? NO_VALUE : mAccumulator.finish();
	}

	/**
	 * Reset all state.
	 */
	@Override
	public void reset() {
		super.reset();
		// With the accumulator dropped, the next value starts a fresh total at its own datatype
		// instead of being promoted from the previous total.
		mAccumulator = null;
	}

	@Override
	public PartialResult aggregateInlined(final long current, final int currentDataType, final long next, final int nextDataType) {
		MathUtils.safeSum(current, currentDataType, next, nextDataType, mResult);
		return mResult;
	}

	/**
	 * Wraps an inlined total as a literal. None of the finalize overloads uses multiplicity.
	 */
	@Override
	protected ValueOrError finalizeAggregation(final long value, final long multiplicity, final Datatype datatype) {
		return ValueOrError.General.of(Values.literal(value, datatype));
	}

	@Override
	protected ValueOrError finalizeAggregation(final double value, final long multiplicity) {
		return ValueOrError.General.of(Values.literal(value));
	}

	@Override
	protected ValueOrError finalizeDecimalAggregation(final double value, final long multiplicity) {
		// BigDecimal.valueOf(double) uses the double's canonical string form, so 0.1 stays 0.1.
		return ValueOrError.General.of(Values.literal(BigDecimal.valueOf(value)));
	}

	@Override
	protected ValueOrError finalizeAggregation(final float value, final long multiplicity) {
		return ValueOrError.General.of(Values.literal(value));
	}

	/**
	 * Add the value to the running sum.
	 *
	 * @param multiplicity   how many times the value occurs
	 * @param representation the value to add
	 * @param rm             further argument values, unused
	 * @return        {@link ValueOrError#Error} if the value cannot be summed, otherwise null
	 */
	@Override
	protected ValueOrError aggregate(final long multiplicity, final Value representation, final Value... rm) {

		// Rejecting here happens before the Literal cast and leaves the running total untouched.
		if (!assertDatatype(representation)) {
			return ValueOrError.Error;
		}

		Literal aNext = (Literal) representation;

		// Later values may replace mAccumulator with a wider or error accumulator.
		mAccumulator = mAccumulator == null ? accumulate(aNext, multiplicity) : accumulate(mAccumulator, aNext, multiplicity);

		// The failed accumulator is kept rather than discarded, and the error goes back to the
		// caller.
		if (mAccumulator.hasFailed()) {
			return ValueOrError.Error;

		}

		return null;
	}

	@Override
	public Sum copy() {
		return new Sum(this);
	}

	public static boolean assertDatatype(final Value representation) {
		if (representation instanceof Literal) {
			Datatype datatype = ((Literal) representation).datatype();
			return EvalUtil.isNumericDatatype(datatype) || EvalUtil.isDurationDatatype(datatype);
		} else {
			return false;
		}
	}

	/**
	 * Scales by multiplicity up front, so integer 4 seen 3 times starts an IntegerAccumulator at
	 * 12. Every integer subtype maps to IntegerAccumulator. Datatypes other than double, decimal,
	 * float and the durations give an always-failed ErrorAccumulator.
	 */
	public static SumAccumulator accumulate(final Literal literal, long multiplicity) {

		if (XMLDatatypes.isIntegerDatatype(literal.datatype())) {
			return new IntegerAccumulator(Literal.longValue(literal) * multiplicity);
		} else {
			switch (literal.datatype()) {
				case DURATION:
				case DURATION_DAYTIME:
				case DURATION_YEARMONTH:
					return new DurationAccumulator(literal, multiplicity);
				case DOUBLE:
					return new DoubleAccumulator(Literal.doubleValue(literal) * multiplicity);
				case DECIMAL:
					return new DecimalAccumulator(Literal.decimalValue(literal), multiplicity);
				case FLOAT:
					return new FloatAccumulator(Literal.floatValue(literal) * multiplicity);
				default:
					return new ErrorAccumulator();
			}
		}

	}

	/**
	 * Picks the accumulator to add into: the same one when datatypes match, a converted one when
	 * both are numeric, or an ErrorAccumulator otherwise. For example, an IntegerAccumulator
	 * holding 5 meeting double 2.5 becomes a DoubleAccumulator starting at 5.0 when the common
	 * type is DOUBLE, giving 7.5.
	 */
	public static SumAccumulator accumulate(SumAccumulator accum, final Literal literal, long multiplicity) {

		SumAccumulator cumulator;

		if (accum.datatype() == literal.datatype()) { // same type, no promotion needed
			cumulator = accum;
		} else {
			if (XMLDatatypes.isNumericDatatype(accum.datatype()) && XMLDatatypes.isNumericDatatype(literal.datatype())) {
				Datatype commonDatatype = NumericFunctions.getCommonDatatype(accum.datatype(), literal.datatype());
				switch (commonDatatype) {
					case DOUBLE:
						cumulator = accum instanceof DoubleAccumulator ? accum : new DoubleAccumulator(accum);
						break;
					case DECIMAL:
						cumulator = accum instanceof DecimalAccumulator ? accum : new DecimalAccumulator(accum);
						break;
					case FLOAT:
						cumulator = accum instanceof FloatAccumulator ? accum : new FloatAccumulator(accum);
						break;
					// Different integer subtypes meet here. Only IntegerAccumulator reports
					// INTEGER, so it is reused.
					case INTEGER:
						assert accum instanceof IntegerAccumulator;
						cumulator = accum;
						break;
					default:
						return new ErrorAccumulator();
				}
			} else {
				// DurationAccumulator reports DURATION for every duration kind. A day-time or
				// year-month literal following it therefore lands here and is accepted.
				switch (accum.datatype()) {
					case DURATION:
					case DURATION_DAYTIME:
					case DURATION_YEARMONTH:
						switch (literal.datatype()) {
							case DURATION:
							case DURATION_DAYTIME:
							case DURATION_YEARMONTH:
								cumulator = accum instanceof DurationAccumulator ? accum : new ErrorAccumulator();
								break;
							default:
								return new ErrorAccumulator();
						}
						break;
					default:
						return new ErrorAccumulator();
				}
			}
		}

		cumulator.add(literal, multiplicity);

		return cumulator;

	}


	/**
	 * datatype() drives promotion in accumulate, and add folds in a value times its multiplicity.
	 */
	public static interface SumAccumulator {
		public Datatype datatype();
		public void add(final Literal literal, long multiplicity);
		public boolean hasFailed();
		public ValueOrError finish();
	}

	/**
	 * Any exception from addInternal sets a flag that is never cleared, and finish then returns
	 * Error.
	 */
	private static abstract class BaseAccumulator implements SumAccumulator {

		private boolean mFailed = false;

		public void add(final Literal literal, long multiplicity) {
			try {
				addInternal(literal, multiplicity);
			} catch (Exception e) {
				mFailed = true;
			}
		}

		public boolean hasFailed() {
			return mFailed;
		}

		public ValueOrError finish() {
			return hasFailed() ? ValueOrError.Error : ValueOrError.General.of(literal());
		}

		abstract void addInternal(final Literal literal, long multiplicity);

		abstract Literal literal();

	}

	/**
	 * Ignores additions, always reports failure and has no datatype.
	 */
	private static class ErrorAccumulator implements SumAccumulator {
		public Datatype datatype() {
			return null;
		}
		public void add(final Literal literal, long multiplicity){}
		public boolean hasFailed() {
			return true;
		}
		public ValueOrError finish() {
			return null;
		}
	}

	/**
	 * The total is a long, always labelled INTEGER whatever integer subtype was added.
	 */
	private static class IntegerAccumulator extends BaseAccumulator {

		private long mValue;

		IntegerAccumulator(long value) {
			mValue = value;
		}

		@Override
		public Datatype datatype() {
			return Datatype.INTEGER;
		}

		@Override
		public void addInternal(final Literal literal, long multiplicity) {
			// we know the literal is an integer type:
			mValue += Literal.longValue(literal) * multiplicity;
		}

		public Literal literal() {
			return Values.literal(mValue, Datatype.INTEGER);
		}

	}

	private static class DoubleAccumulator extends BaseAccumulator {

		private double mValue;

		DoubleAccumulator(double value) {
			mValue = value;
		}

		/**
		 * Reads the other accumulator's total through finish(), so the earlier sum carries over
		 * into the wider type.
		 */
		DoubleAccumulator(SumAccumulator accum) {
			mValue = Literal.doubleValue((Literal)accum.finish().value());
		}

		@Override
		public Datatype datatype() {
			return Datatype.DOUBLE;
		}

		public void addInternal(final Literal literal, long multiplicity) {
			mValue += Literal.doubleValue(literal) * multiplicity;
		}

		public Literal literal() {
			return Values.literal(mValue);
		}

	}

	private static class FloatAccumulator extends BaseAccumulator {

		private float mValue;

		FloatAccumulator(float value) {
			mValue = value;
		}

		FloatAccumulator(SumAccumulator accum) {
			mValue = Literal.floatValue((Literal)accum.finish().value());
		}

		@Override
		public Datatype datatype() {
			return Datatype.FLOAT;
		}

		public void addInternal(final Literal literal, long multiplicity) {
			mValue += Literal.floatValue(literal) * multiplicity;
		}

		public Literal literal() {
			return Values.literal(mValue);
		}

	}

	private static class DecimalAccumulator extends BaseAccumulator {

		private BigDecimal mValue;

		/**
		 * Skips the multiplication for multiplicity 1. Otherwise it scales exactly, so 1.5 with
		 * multiplicity 3 starts at 4.5.
		 */
		DecimalAccumulator(BigDecimal value, long multiplicity) {
			mValue = multiplicity == 1 ? value : value.multiply(new BigDecimal(multiplicity));
		}

		DecimalAccumulator(SumAccumulator accum) {
			mValue = Literal.decimalValue((Literal)accum.finish().value());
		}

		@Override
		public Datatype datatype() {
			return Datatype.DECIMAL;
		}

		public void addInternal(final Literal literal, long multiplicity) {
			BigDecimal aNext = Literal.decimalValue(literal);
			aNext = multiplicity == 1 ? aNext : aNext.multiply(new BigDecimal(multiplicity));
			mValue = mValue == null ? aNext : mValue.add(aNext);
		}

		public Literal literal() {
			return Values.literal(mValue);
		}

	}

	/**
	 * Tracks failure as an error held in mValue instead of through BaseAccumulator's flag.
	 */
	private static class DurationAccumulator implements SumAccumulator {

		private ValueOrError mValue;

		DurationAccumulator(final Literal literal, long multiplicity) {
			mValue = multiply(literal, multiplicity);
		}

		/**
		 * With multiplicity 1 the literal is used as is. Otherwise CalendarUtils scales the
		 * duration by an integer literal.
		 */
		private ValueOrError multiply(final Literal duration, long multiplicity) {
			return multiplicity == 1 ? ValueOrError.General.of(duration) : CalendarUtils.multiplyDuration(duration, Values.literal(multiplicity));
		}

		@Override
		public Datatype datatype() {
			return Datatype.DURATION;
		}

		public void add(final Literal literal, long multiplicity) {
			ValueOrError aNext = multiply(literal, multiplicity);
			// An error from scaling replaces the total, making hasFailed true.
			mValue = mValue == null || aNext.isError() ? aNext : CalendarUtils.addDurations((Literal)mValue.value(), (Literal)aNext.value());
		}

		public boolean hasFailed() {
			return mValue.isError();
		}

		public ValueOrError finish() {
			return mValue;
		}

	}


}
