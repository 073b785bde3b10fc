/*
 * Base class for aggregate expressions that fold per-solution values into one result. evaluate is
 * called once per input solution and forwards to compute, which evaluates the arguments and passes
 * their values, plus the solution's multiplicity, to the subclass's aggregate. get later returns
 * the subclass's _getValue. A shared failure flag makes both evaluate and get return a constant
 * error until reset clears it, and initialize calls reset. The distinct flag and the names are
 * fixed at construction.
 */
package com.selrobex.drasator.plan.aggregates;

import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;

abstract class AbstractAggregate extends AbstractExpression implements Aggregate {
    private final boolean mDistinct;

    /**
     * Names for the function; getName returns the first, and every constructor taking names
     * rejects an empty array.
     */
    private final ImmutableList<String> mURIs;

    /**
     * Set when an error makes the result unusable; cleared in reset.
     */
    private boolean mFailed = false;

    /**
     * Builds an aggregate with no arguments and distinct off; at least one name is required.
     */
    AbstractAggregate(final String... theURIs) {
        super();
        Preconditions.checkArgument(theURIs.length > 0, "Must have at least one name");

        mDistinct = false;
        mURIs = ImmutableList.copyOf(theURIs);
    }

    AbstractAggregate(final boolean theDistinct, final List<Expression> theArgs, final String... theURIs) {
        super(theArgs);
        Preconditions.checkArgument(theURIs.length > 0, "Must have at least one name");
        Preconditions.checkArgument(!theArgs.isEmpty(), "Must have at least one arg");

        mDistinct = theDistinct;
        mURIs = ImmutableList.copyOf(theURIs);
    }

    /**
     * Copy constructor; the name list is immutable, so it is shared with the source.
     */
    AbstractAggregate(AbstractAggregate theAggregate) {
        super(theAggregate);
        mDistinct = theAggregate.mDistinct;
        mURIs = theAggregate.mURIs;
    }

    @Override
    public void reset() {
        mFailed = false;
    }

    @Override
    public void close() {
        // nothing to release
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName().toUpperCase() + "(" + (mDistinct ? "DISTINCT " : "") + Joiner.on(", ").join(mArgs) + ")";
    }

    @Override
    public final ValueOrError evaluate(ValueSolution theValueSolution) {
        if (mFailed) {
            return ValueOrError.Error;
        }
        else {
            return compute(theValueSolution);
        }
    }

    /**
     * An input error is returned to the caller but fails the aggregate only when
     * ignoreOnInputError is false, so under ErrorBehaviour.Never bad rows are skipped and folding
     * continues.
     */
    protected ValueOrError compute(final ValueSolution theValueSolution) {
        ValueOrError aFirstArgument = getArg().evaluate(theValueSolution);
        if (aFirstArgument.isError()) {
            mFailed = !ignoreOnInputError();
            return aFirstArgument;
        }
        else {
            ValueOrError aIntermediate;
            // With three arguments, aOtherArguments has length 2 and is filled from mArgs[1] and
            // mArgs[2]; the first error among them stops evaluation of the rest.
            if (getArgsCount() > 1) {
                final Value[] aOtherArguments = new Value[getArgsCount() - 1];
                for (int i = 0; i < aOtherArguments.length; i++) {
                    ValueOrError aArg = mArgs[i + 1].evaluate(theValueSolution);
                    if (aArg.isError()) {
                        mFailed = !ignoreOnInputError();
                        return aArg;
                    }
                    aOtherArguments[i] = aArg.value();
                }
                aIntermediate = aggregate(theValueSolution.getMultiplicity(), aFirstArgument.value(), aOtherArguments);
            }
            else {
                aIntermediate = aggregate(theValueSolution.getMultiplicity(), aFirstArgument.value());
            }
            // A subclass may return null from aggregate; only a non-null error from the fold
            // itself fails the aggregate, whatever the error behaviour.
            if (aIntermediate != null) {
                if (aIntermediate.isError()) {
                    mFailed = true;
                }
            }
            return aIntermediate;
        }
    }

    protected abstract ValueOrError aggregate(final long theMultiplicity, final Value theValue, final Value... theOtherValues);

    @Override
    public final ValueOrError get() {
        if (mFailed) {
            return ValueOrError.Error;
        }
        else {
            return _getValue();
        }
    }

    protected abstract ValueOrError _getValue();

    @Override
    public final boolean isDistinct() {
        return mDistinct;
    }

    @Override
    public int hashCode() {
        // Hashes the class, the distinct flag and the argument array; the name list does not
        // contribute.
        return Objects.hash(this.getClass(), this.mDistinct, Arrays.hashCode(mArgs));
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        else if (obj == this) {
            return true;
        }
        else if (obj instanceof AbstractAggregate && getClass() == obj.getClass()) {
            final AbstractAggregate aFunc = (AbstractAggregate) obj;
            return mDistinct == aFunc.mDistinct && super.equals(aFunc);
        }
        else {
            return false;
        }
    }

    @Override
    public void initialize() {
        reset();
    }

    @Override
    public final String getName() {
        return mURIs.get(0);
    }

    @Override
    public final List<String> getNames() {
        return mURIs;
    }

    @Override
    public final void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    public boolean ignoreOnInputError() {
        return this.getErrorBehaviour() == ErrorBehaviour.Never;
    }
}
