package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.index.QueryTermComparator;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Used to denote a query pattern <code>&lt;&lt;s p o&gt;&gt;</code> where one or more of the s, p, o, and g slots contain
 * embedded triple or graph terms.
 *
 */
public class EmbeddedTriplePattern implements QueryTerm, Comparable<EmbeddedTriplePattern> {

    /**
     * These fields are mutable through replaceArg and setArgs. A null context means the pattern
     * has no graph slot.
     */
    private QueryTerm mSubject;
    private QueryTerm mPredicate;
    private QueryTerm mObject;
    private QueryTerm mContext;

    public EmbeddedTriplePattern(QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, QueryTerm theContext) {
        // A nested pattern in the subject is rejected here, and again when the pattern is
        // evaluated.
        Preconditions.checkArgument(!(theSubject instanceof EmbeddedTriplePattern));
        mSubject = theSubject;
        mPredicate = thePredicate;
        mObject = theObject;
        mContext = theContext;
    }

    public QueryTerm getSubject() {
        return mSubject;
    }

    public QueryTerm getPredicate() {
        return mPredicate;
    }

    public QueryTerm getObject() {
        return mObject;
    }

    public QueryTerm getContext() {
        return mContext;
    }

    @Override
    public boolean isConstant() {
        // The pattern is neither a constant nor a variable, so callers must treat it as a compound
        // expression.
        return false;
    }

    @Override
    public boolean isVariable() {
        return false;
    }

    @Override
    public ValueOrError getValue() {
        // A value exists only when every slot is a constant without error. The subject must be a
        // Resource, the predicate an IRI and the context a Resource; any other shape yields Error
        // instead of throwing.
        if (mSubject.isConstant() && !mSubject.getValue().isError()
                && mPredicate.isConstant() && !mPredicate.getValue().isError()
                && mObject.isConstant() && !mObject.getValue().isError()
                && (mContext == null || mContext.isConstant())) {
            if ((mSubject.getValue().value() instanceof Resource) && (mPredicate.getValue().value() instanceof IRI) && (mContext == null || mContext.getValue().value() instanceof Resource)) {
                return ValueOrError.General.of(Values.statement((Resource) mSubject.getValue().value(), (IRI) mPredicate.getValue().value(), mObject.getValue().value(),
                                                                mContext == null ? null : (Resource) mContext.getValue().value()));
            }
        }

        return ValueOrError.Error;
    }

    @Override
    public long getIndex() {
        // throwing an IllegalStateException would be more appropriate here,
        // but it is much more cumbersome Expressions can be very large and deep
        // lists of arguments, throwing an IllegalStateException means checking
        // at every level of recursion to ensure that we aren't doing something stupid
        return 0;
    }

    @Override
    public int getName() {
        // throwing an IllegalStateException would be more appropriate here,
        // but it is much more cumbersome Expressions can be very large and deep
        // lists of arguments, throwing an IllegalStateException means checking
        // at every level of recursion to ensure that we aren't doing something stupid
        // it likewise permits one to be able to use toString() on Expressions for debugging purposes
        return -1;
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public ValueOrError evaluate(ValueSolution theValueSolution) {
        // One cursor is reused for every slot lookup, so each valueID is read straight after its
        // readValue.
        final Solution.VariableCursor theCursor = new Solution.VariableCursor();
        try {
            Function<QueryTerm, Value> lookupValue = (qt) -> {
                if (qt.isVariable()) {
                    qt.readValue(theCursor, theValueSolution.getBindings());
                    // the variable must not be undefined
                    assert theCursor.valueID != -3L;
                    return theValueSolution.getDictionary().getValue(theCursor.valueID);
                }
                else {
                    return qt.getValue().value();
                }
            };

            Value subj = lookupValue.apply(mSubject);
            Value pred = lookupValue.apply(mPredicate);
            Value obj = lookupValue.apply(mObject);
            Value ctx = null;

            if (mContext != null) {
                ctx = lookupValue.apply(mContext);
            }

            // since embedded triples will only show up in graph positions, throw if we have a second-level embedded triple pattern
            if (subj instanceof Statement) {
                throw new IllegalArgumentException("Nested embedded statements are not supported: " + this);
            }
            else if (subj == null || pred == null || obj == null) {
                return ValueOrError.Error;
            }
            else {
                // A wrong-typed slot, such as a literal subject, throws ClassCastException here
                // and is turned into Error below.
                return ValueOrError.General.of(Values.statement((Resource) subj, (IRI) pred, obj, (Resource) ctx));
            }
        }
        catch (ClassCastException theE) {
            // if one of the position terms were cast to the wrong type, then we have an invalid triple
            return ValueOrError.Error;
        }
    }

    @Override
    public long longValue(ValueSolution theSolution) {
        ValueOrError evald = evaluate(theSolution);

        // An error maps to 0. Otherwise the statement is added to the dictionary, so evaluating
        // can grow it.
        return evald.isError() ? 0 : theSolution.getDictionary().add(evald.value());
    }

    @Override
    public void readValue(Solution.VariableCursor theCursor, Solution theSolution) {
        try {
            // All slots share one cursor, so each value is captured before the next readValue
            // overwrites it.
            mSubject.readValue(theCursor, theSolution);
            Value subj = theCursor.value;

            mPredicate.readValue(theCursor, theSolution);
            Value pred = theCursor.value;

            mObject.readValue(theCursor, theSolution);
            Value obj = theCursor.value;

            Value ctx = null;

            if (mContext != null) {
                mContext.readValue(theCursor, theSolution);
                ctx = theCursor.value;
            }

            // Cleared so that no slot's value is left behind. On an early return the cursor stays
            // empty, meaning unbound.
            theCursor.clear();

            // since embedded triples will only show up in graph positions, throw if we have a second-level embedded triple pattern
            if (subj instanceof Statement) {
                throw new IllegalArgumentException("Nested embedded statements are not supported: " + this);
            }
            else if (subj == null || pred == null || obj == null) {
                return;
            }
            else {
                theCursor.value = Values.statement((Resource) subj, (IRI) pred, obj, (Resource) ctx);
            }
        }
        catch (ClassCastException theE) {
            // if one of the position terms were cast to the wrong type, then we have an invalid triple
            theCursor.clear();
        }
    }

    @Override
    public void replaceArg(Expression theOldChild, Expression theNewChild) {
        // Slots are matched by identity (==), so only that exact instance is replaced. A null
        // context stays null.
        assert theOldChild instanceof Constant || theOldChild instanceof Variable;

        Preconditions.checkArgument(theNewChild instanceof Constant || theNewChild instanceof Variable, "Embedded triple pattern term must be a variable or constant: %s", theNewChild);

        UnaryOperator<QueryTerm> replaceArg = (qt) -> {
            if (qt == theOldChild) {
                return (QueryTerm) theNewChild;
            }
            else {
                return qt;
            }
        };

        mSubject = replaceArg.apply(mSubject);
        mPredicate = replaceArg.apply(mPredicate);
        mObject = replaceArg.apply(mObject);
        mContext = replaceArg.apply(mContext);
    }

    @Override
    public void setArgs(List<Expression> theArgs) {
        // Three args mean no context; a fourth arg is the context.
        Preconditions.checkArgument(theArgs.size() >= 3 && theArgs.size() <= 4, "Invalid argument length: %s", theArgs);
        Preconditions.checkArgument(theArgs.stream().allMatch(QueryTerm.class::isInstance), "Arguments must be query terms: %s", theArgs);

        mSubject = (QueryTerm) theArgs.get(0);
        mPredicate = (QueryTerm) theArgs.get(1);
        mObject = (QueryTerm) theArgs.get(2);
        mContext = theArgs.size() == 4 ? (QueryTerm) theArgs.get(3) : null;
    }

    @Override
    public List<Expression> getArgs() {
        // The order matches setArgs: subject, predicate, object, then the optional context.
        return mContext == null
               ? Lists.newArrayList(mSubject, mPredicate, mObject)
               : Lists.newArrayList(mSubject, mPredicate, mObject, mContext);
    }

    @Override
    public EmbeddedTriplePattern copy() {
        // The copy refers to the same term instances; only the pattern object is new.
        return new EmbeddedTriplePattern(mSubject, mPredicate, mObject, mContext);
    }

    @Override
    public String toString() {
        // A missing context prints as "null".
        return String.format("<<%s %s %s %s>>", mSubject, mPredicate, mObject, mContext);
    }

    @Override
    public boolean equals(Object obj) {
        // Equality compares all four slots, including context, through QueryTermComparator.
        return obj == this || obj instanceof EmbeddedTriplePattern
                              && QueryTermComparator.INSTANCE.compare(mSubject, ((EmbeddedTriplePattern) obj).mSubject) == 0
                              && QueryTermComparator.INSTANCE.compare(mPredicate, ((EmbeddedTriplePattern) obj).mPredicate) == 0
                              && QueryTermComparator.INSTANCE.compare(mObject, ((EmbeddedTriplePattern) obj).mObject) == 0
                              && QueryTermComparator.INSTANCE.compare(mContext, ((EmbeddedTriplePattern) obj).mContext) == 0;
    }

    @Override
    public int hashCode() {
        // The context is left out of the hash, so patterns that differ only in context share a
        // hash but still compare unequal.
        return Objects.hashCode(mSubject, mPredicate, mObject);
    }

    @Override
    public int compareTo(EmbeddedTriplePattern o) {
        // Ordering is by subject, then predicate, object and context.
        int c = QueryTermComparator.INSTANCE.compare(mSubject, o.mSubject);

        if (c == 0) {
            c = QueryTermComparator.INSTANCE.compare(mPredicate, o.mPredicate);
        }

        if (c == 0) {
            c = QueryTermComparator.INSTANCE.compare(mObject, o.mObject);
        }

        if (c == 0) {
            c = QueryTermComparator.INSTANCE.compare(mContext, o.mContext);
        }

        return c;
    }

    /**
     * Treat an embedded triple pattern as a simple triple pattern to use in a {@link ScanNode}
     */
    public ScanNode toScan() {
        // The context passes through unchanged, so a null context builds a scan with no graph.
        return PlanNodes.scan().bgp(mSubject, mPredicate, mObject, mContext).build();
    }
}
