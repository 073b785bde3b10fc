/*
 * Implements the membership test: the first argument is compared against every later argument, and
 * the result is True on a match, Error when no match is found but some comparison failed, and
 * False otherwise. On the first evaluate call, init picks one of two Containment strategies and
 * keeps it in mContainment for all later calls. Each strategy also splits the list into
 * fast-lookup constants and leftover expressions on its own first test and caches that split. The
 * chosen strategy and its cached constants therefore reflect the arguments present at the first
 * evaluate call.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.optimizer.InlineSafety;
import com.drasator.stark.Datatype;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * An expression representing the standard SPARQL <code>IN</code> operator.
 *
 */
public final class In extends AbstractExpression implements Function, ComparesLiterals {
	
	/**
	 * The single name under which this function is registered; getName and getNames both read it.
	 */
	private static final List<String> NAMES = ImmutableList.of("In");
	
	/**
	 * Stays null until the first evaluate call, and is then kept for the life of this instance.
	 */
	private Containment mContainment;
	
	/**
	 * Used by testByIteration for every value comparison; setLiteralComparator replaces it.
	 */
	private LiteralComparator mLiteralComparator = LiteralComparator.EXTENDED;
	
	public In() {
		super();
	}
	
	public In(final Expression theExpr, final List<Expression> theList) {
		// The tested expression becomes argument 0 and the list follows, which is the layout
		// getExpr and getExprList rely on.
		super(Iterables.concat(Collections.singletonList(theExpr), theList));
	}
	
	private In(final In theIn) {
		super(theIn);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription() {
		return "Checks if the value is present in the given list of values.";
	}
	
	@Override
	public void setArgs(final List<Expression> theArgs) {
		// At least three arguments are needed: the tested expression plus two or more list
		// entries, so In(x, a) with two arguments is rejected.
		Preconditions.checkArgument(theArgs.size() > 2, "Invalid arguments for In: " + theArgs);
		
		super.setArgs(theArgs);
	}
	
	@Override
	public String getName() {
		return NAMES.get(0);
	}
	
	@Override
	public List<String> getNames() {
		return NAMES;
	}
	
	/**
	 * Return the expression being tested for membership in the list
	 *
	 * @return the expression
	 */
	public Expression getExpr() {
		return getFirstArg();
	}
	
	/**
	 * Return the list of expressions where the expression is tested for membership
	 *
	 * @return the list of expressions
	 */
	public List<Expression> getExprList() {
		// A view over the argument array that skips index 0, the tested expression.
		return Arrays.asList(mArgs).subList(1, mArgs.length);
	}
	
	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	@Override
	public void setLiteralComparator(final LiteralComparator theLiteralComparator) {
		mLiteralComparator = theLiteralComparator;
	}
	
	@Override
	public ValueOrError.Boolean evaluate(final ValueSolution theSoln) {
		if (mContainment == null) {
			// The strategy is chosen lazily because the arguments may be set after construction
			// through setArgs.
			init();
		}
		return mContainment.test(getExpr(), theSoln);
	}
	
	private void init() {
		// the id version is used only if no non-error constant has the index -3
		final boolean containsAllKnownConstants = Arrays.stream(mArgs)
				.filter(e -> e instanceof Constant)
				.map(e -> (Constant) e)
				.noneMatch(c -> !c.getValue().isError() && c.getIndex() == -3L);
		// The id strategy needs the argument returned by getArg to supply a long id, and it also
		// needs the constant check above to pass.
		final boolean canUseIdContainment = (getArg() instanceof ProvidesLong) && containsAllKnownConstants;
		mContainment = canUseIdContainment
					   ? idContainment()
					   : defaultContainment();
	}
	
	/**
	 * Stops at the first True comparison, even if an earlier entry gave an error. For example,
	 * with list entries [error, 5], a left value of 5 gives True, while a left value of 6 gives
	 * Error rather than False.
	 */
	private ValueOrError.Boolean testByIteration(Value theLeft, ValueSolution theSolution, Iterable<Expression> theRightExpressions) {
		boolean aError = false;
		for (Expression aRight : theRightExpressions) {
			ValueOrError.Boolean aResult = DefaultCompare.isTrue(Compare.Op.EQ, theLeft, aRight.evaluate(theSolution), mLiteralComparator);
			if (aResult.isTrue()) {
				return aResult;
			}
			aError |= aResult.isError();
		}
		
		return aError
			   ? ValueOrError.Boolean.Error
			   : ValueOrError.Boolean.False;
	}
	
	/**
	 * One strategy for deciding membership. A strategy may keep state that is filled on its first
	 * call.
	 */
	interface Containment {
		ValueOrError.Boolean test(Expression theArg, ValueSolution theSolution);
	}
	
	/**
	 * Compares dictionary ids first, so most hits never evaluate the left value. The three fields
	 * are null until extractIDs fills them on the first test.
	 */
	private Containment idContainment() {
		
		return new Containment() {
			
			LongSet mConstantIDs;
			
			List<Expression> mGeneralExpressions;
			
			Set<Datatype> mLiteralTypes;
			
			@Override
			public ValueOrError.Boolean test(final Expression theArg, final ValueSolution theSolution) {
				long aLeftId = ((ProvidesLong) theArg).longValue(theSolution);
				// get all the constant ids
				if (mConstantIDs == null) {
					// Runs once: the consumers store the literal datatypes, the constant ids and
					// the leftover expressions in the fields above.
					extractIDs(theLiteralTypes -> mLiteralTypes = theLiteralTypes,
							   theIDs -> mConstantIDs = theIDs,
							   theExpressions -> mGeneralExpressions = theExpressions);
				}
				
				// An id hit is a match without any value comparison.
				if (mConstantIDs.contains(aLeftId)) {
					return ValueOrError.Boolean.True;
				}
				
				// Evaluated only after an id miss, because the leftover expressions and the type
				// check need the actual value.
				ValueOrError aLeftValue = theArg.evaluate(theSolution);
				
				if (aLeftValue.isError()) {
					return ValueOrError.Boolean.Error;
				}
				
				// Only the leftover expressions are compared here, and an error among them is
				// returned. An error can also come from the literal-type check below.
				ValueOrError.Boolean aIterResult = testByIteration(aLeftValue.value(), theSolution, mGeneralExpressions);
				if (aIterResult.isTrue() || aIterResult.isError()) {
					return aIterResult;
				}
				
				// not found: error if any of the listed literal types is incompatible with the type of the tested literal
				if (aLeftValue instanceof Literal) {
					// The type check runs only when nothing matched. A miss against a listed
					// literal of an incompatible kind becomes Error instead of False. For example,
					// an integer left value with a string constant in the list gives Error. The
					// datatypes come from every literal constant, including those whose ids were
					// matched above.
					Datatype aLeftType = ((Literal) aLeftValue).datatype();
					
					boolean aIsNumeric = EvalUtil.isNumericDatatype(aLeftType);
					boolean aIsString = EvalUtil.isStringDatatype(aLeftType);
					boolean aIsBoolean = aLeftType == Datatype.BOOLEAN;
					boolean aIsDate = EvalUtil.isCalendarDatatype(aLeftType);
					
					// The last clause covers left types outside the four families: there, any
					// listed datatype not equal to the left datatype counts as incompatible.
					if (mLiteralTypes.stream()
									 .anyMatch(theType ->
											   (aIsNumeric && !EvalUtil.isNumericDatatype(theType)) ||
											   (aIsBoolean && theType != Datatype.BOOLEAN) ||
											   (aIsString && !EvalUtil.isStringDatatype(theType)) ||
											   (aIsDate && !EvalUtil.isCalendarDatatype(theType)) ||
											   (!(aIsNumeric || aIsString || aIsBoolean || aIsDate || theType.equals(aLeftType)))
									 )) {
						return ValueOrError.Boolean.Error;
					}
					
				}
				
				// Reached only when there was no id hit, no leftover match, no leftover error and
				// no incompatible listed type.
				return ValueOrError.Boolean.False;
			}
		};
	}
	
	/**
	 * Evaluates the left value first and returns Error if that fails. Constants for set lookup are
	 * extracted lazily, on the first left value that is a resource or a string literal.
	 */
	private Containment defaultContainment() {
		return new Containment() {
			
			Set<Value> mLookupConstants;
			
			List<Expression> mGeneralExpressions;
			
			@Override
			public ValueOrError.Boolean test(final Expression theArg, final ValueSolution theSolution) {
				ValueOrError aLeft = theArg.evaluate(theSolution);
				
				if (aLeft.isError()) {
					return ValueOrError.Boolean.Error;
				}
				
				Value aLeftVal = aLeft.value();
				
				// Only resources and string literals use the hash-set lookup; any other left value
				// is compared one by one against every list entry, constants included.
				if (aLeftVal instanceof Resource || EvalUtil.isStringLiteral((Literal) aLeftVal)) {
					if (mLookupConstants == null) {
						extractLookupConstants(theResources -> mLookupConstants = theResources,
											   theExpressions -> mGeneralExpressions = theExpressions);
					}
					
					if (mLookupConstants.contains(aLeftVal)) {
						return ValueOrError.Boolean.True;
					}
					
					// On a set miss, only the entries that were not put in the set still need
					// comparing.
					return testByIteration(aLeftVal, theSolution, mGeneralExpressions);
				}
				else {
					return testByIteration(aLeftVal, theSolution, getExprList());
				}
			}
		};
	}
	
	/**
	 * Splits the list into constants whose value is a resource or a string literal, which go into
	 * an immutable set for hash lookup, and all other entries, which keep their order for
	 * iteration.
	 */
	private void extractLookupConstants(final Consumer<Set<Value>> theResourcesConsumer,
										final Consumer<List<Expression>> theExpressionsConsumer) {
		final List<Expression> aExprList = getExprList();
		
		ImmutableSet.Builder<Value> aResources = ImmutableSet.builder();
		ImmutableList.Builder<Expression> aExpressions = ImmutableList.builder();
		
		for (Expression aExpr : aExprList) {
			if (aExpr instanceof Constant) {
				Value aConstant = ((Constant) aExpr).getValue().value();
				
				if (aConstant instanceof Resource || EvalUtil.isStringLiteral((Literal) aConstant)) {
					aResources.add(((Constant) aExpr).getValue().value());
				}
				else {
					aExpressions.add(aExpr);
				}
			}
			else {
				aExpressions.add(aExpr);
			}
		}
		
		theResourcesConsumer.accept(aResources.build());
		theExpressionsConsumer.accept(aExpressions.build());
	}
	
	/**
	 * Splits the list into ids of constants that InlineSafety allows to be compared by id, and
	 * everything else, which is kept for value comparison. It also records the datatype of every
	 * literal constant for the type check in the id strategy.
	 */
	private void extractIDs(final Consumer<Set<Datatype>> theLiteralTypesConsumer,
							final Consumer<LongSet> theIDConsumer,
							final Consumer<List<Expression>> theExpressionsConsumer) {
		final List<Expression> aExprList = getExprList();
		
		LongSet aIDs = new LongHashSet();
		// The half-size capacity only sets the starting size; the list grows as needed.
		List<Expression> aExpressions = Lists.newArrayListWithExpectedSize(aExprList.size() / 2);
		Set<Datatype> aLiteralTypes = Sets.newHashSet();
		
		for (Expression aExpr : aExprList) {
			if (aExpr instanceof Constant) {
				final Constant aConstant = ((Constant) aExpr);
				
				if (aConstant.getValue() instanceof Literal) {
					Datatype aDatatype = ((Literal) aConstant.getValue()).datatype();
					aLiteralTypes.add(aDatatype);
				}
				
				if (InlineSafety.canCompareID(aConstant.getValue().value())) {
					// The constant's index is the id that is matched against the left argument's
					// longValue.
					aIDs.add(aConstant.getIndex());
				}
				else {
					aExpressions.add(aExpr);
				}
			}
			else {
				aExpressions.add(aExpr);
			}
		}
		
		theLiteralTypesConsumer.accept(aLiteralTypes);
		theIDConsumer.accept(aIDs);
		theExpressionsConsumer.accept(aExpressions);
	}
	
	@Override
	public In copy() {
		return new In(this);
	}
	
	@Override
	public String toString() {
		return "In (" + getFirstArg() + ", " + getExprList() + ")";
	}
	
	@Override
	public int hashCode() {
		// Equality and hashing use only the superclass state and the argument array; the chosen
		// strategy and the comparator are not part of them.
		return Objects.hash(super.hashCode(), Arrays.hashCode(mArgs));
	}
	
	@Override
	public boolean equals(final Object theO) {
		if (theO == this) {
			return true;
		}
		if (theO instanceof In) {
			In aIn = (In) theO;
			return super.equals(theO) && Arrays.equals(mArgs, aIn.mArgs);
		}
		return false;
	}
}
