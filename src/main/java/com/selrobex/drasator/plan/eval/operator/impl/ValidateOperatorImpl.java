/*
 * Runs SHACL validation when the first solution is requested and streams the validation report as
 * statements, one solution per statement. The first `computeNext` builds a context with its own
 * memory tracker, runs the validator with the stored options, and wraps the results in a writer
 * that turns them into statements. Each statement is then bound into one reused solution whose
 * variables are subject, predicate, object and, optionally, context. A reset closes the writer and
 * clears it, so the next call runs the validation again.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.icv.shacl.ValidationResultWriter;
import com.selrobex.drasator.icv.shacl.validator.ShaclValidatorUtils;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.SingleTrackerExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.ValidateOperator;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

final class ValidateOperatorImpl extends AbstractOperator implements ValidateOperator {
    /**
     * Stays null until the first `computeNext`. A null value is also what triggers a fresh
     * validation run after a reset.
     */
    private StatementIterator mResult = null;
    private final Solution mSolution;
    private final Set<Integer> mVars;

    private final int mSubject;
    private final int mPredicate;
    private final int mObject;
    private final int mContext;

    private final Options options;

    ValidateOperatorImpl(ExecutionContext theExecutionContext, Options theOptions, int theSubj, int thePred, int theObj, int theContext) {
        super(theExecutionContext, SortType.UNSORTED);
        options = theOptions;
        mSubject = theSubj;
        mPredicate = thePred;
        mObject = theObj;
        mContext = theContext;
        // A negative context index means no graph variable is bound, so only three variables are
        // declared.
        mVars = theContext >= 0 ? ImmutableSet.of(theSubj, thePred, theObj, theContext) : ImmutableSet.of(theSubj, thePred, theObj);
        mSolution = theExecutionContext.getSolutionFactory().variables(mVars).newSolution();
    }

    @Override
    public Options getOptions() {
        return options;
    }

    @Override
    public Set<Integer> getVars() {
        return mVars;
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        checkCanceled();
        if (mResult == null) {
            final ExecutionContext mainCxt =
                SingleTrackerExecutionContext.create(mExecutionContext, mMemMetricsCollector = mExecutionContext.registerMemoryTracker(this));
            CloseableIterator<ValidationResult> validationResults = ShaclValidatorUtils.runValidation(mainCxt, options);
            mResult = new ValidationResultWriter(validationResults);
        }
        if (mResult.hasNext()) {
            return setSolution(mResult.next());
        }
        else {
            return endOfData();
        }
    }

    private Solution setSolution(Statement theNext) throws OperatorException {
        final MappingDictionary mappings = getMappings();
        // `setValue` takes the statement's values together with the mappings and stores them in
        // the solution.
        mSolution.setValue(mSubject, theNext.subject(), mappings);
        mSolution.setValue(mPredicate, theNext.predicate(), mappings);
        mSolution.setValue(mObject, theNext.object(), mappings);
        if (mContext >= 0) {
            // Statements in the default graph store -1L for the context variable instead of a
            // dictionary value.
            if (!Values.DEFAULT_GRAPH.equals(theNext.context())) {
                mSolution.setValue(mContext, theNext.context(), mappings);
            }
            else {
                mSolution.set(mContext, -1L);
            }
        }
        // The same solution instance is returned for every statement and is overwritten by the
        // next call.
        return mSolution;
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected void performReset() throws OperatorException {
        mResult.close();
        mResult = null;
    }

    @Override
    public void close() throws OperatorException {
        AutoCloser.close(mResult,
                         super::close);
    }

    @Override
    public LazyValues mayGenerateLazyValues() {
        return LazyValues.Yes;
    }
}
