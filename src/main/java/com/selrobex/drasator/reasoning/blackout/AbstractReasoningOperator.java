/*
 * Base for unary plan operators that turn each input solution from the argument operator into zero
 * or more reasoning solutions. The constructor splits the two or three query terms into subject,
 * optional predicate and object. It gathers the variable ids of those terms, the context term and
 * the argument's variables into one set, and that set also configures the solution factory.
 * computeNext pulls argument solutions one at a time, asks the subclass's getSolutions for an
 * iterator over each, and drains it before moving on. Reset and close both close the pending
 * iterator.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.TermType;
import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.drasator.stark.IRI;

import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableSet;

abstract class AbstractReasoningOperator extends AbstractUnaryOperator implements ReasoningOperator {

    protected final QueryTerm mSubject;

    protected final QueryTerm mPredicate;

    protected final QueryTerm mObject;

    protected final ScopedDataset mActiveGraph;

    protected final KnowledgeBase mKB;

    protected final BlackoutReasonerState mReasonerState;

    protected final TermType mOpType;

    protected final QueryTerm mContext;

    private SolutionIterator<?> mSolutionIterator;

    private final ImmutableSet<Integer> mVars;

    private final SolutionFactory<?> mSolutionFactory;


    protected AbstractReasoningOperator(final KnowledgeBase theKB,
                                        final BlackoutReasonerState theState,
                                        final ExecutionContext theIndex,
                                        final List<QueryTerm> theTerms,
                                        final QueryTerm theContextVar,
                                        final ScopedDataset theScopedDataset,
                                        final Operator theArg,
                                        final SortType theSortType,
                                        final TermType theOpType) {
        super(theIndex, theArg, theSortType);

        int i = 0;

        mReasonerState = theState;
        mKB = theKB;
        mSubject = theTerms.get(i++);
        // With exactly three terms the middle one is the predicate; otherwise the predicate is
        // null and the object comes from index 1, so terms [s, o] give mSubject=s and mObject=o.
        mPredicate = theTerms.size() == 3 ? theTerms.get(i++) : null;
        mObject = theTerms.get(i);
        mActiveGraph = theScopedDataset;
        mOpType = theOpType;
        // Starting with an empty iterator makes the first computeNext pull straight from the
        // argument operator.
        mSolutionIterator = SolutionIterator.empty();
        mContext = theContextVar;


        // addVar skips constants and the null predicate, and the argument's variables are added as
        // well, so getVars and getBoundVars report the union of all of them.
        ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();

        addVar(aBuilder, mSubject);
        addVar(aBuilder, mPredicate);
        addVar(aBuilder, mObject);
        addVar(aBuilder, mContext);
        aBuilder.addAll(theArg.getVars());

        mVars = aBuilder.build();
        // The factory is configured with mVars, so subclasses should obtain solutions through
        // createNewSolution to get rows shaped for this operator's variables.
        mSolutionFactory = theIndex.getSolutionFactory().variables(mVars);
    }

    /**
     * Given an OWL IRI this method returns the Drasator vocabulary ID for it.
     *
     * @param theVocabTerm
     * @return
     */
    protected long getVocabularyId(final IRI theVocabTerm) {
        // The reasoner state's vocabulary map is searched in the IRI-to-id direction first; when
        // there is no state or the IRI is not in it, the id comes from getMappings().
        final Long aId = mReasonerState != null ? mReasonerState.getVocabularyMappings().inverse().get(theVocabTerm) : null;
        if (aId != null) {
            return aId;
        }
        else {
            return getMappings().getID(theVocabTerm);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Set<Integer> getVars() {
        return mVars;
    }

    /**
     * {@inheritDoc}
     */
    public Set<Integer> getBoundVars() {
        return getVars();
    }

    /**
     * create a new blank solution
     *
     * @return
     */
    protected Solution createNewSolution() {
        return mSolutionFactory.newSolution();
    }

    protected void addVar(ImmutableSet.Builder<Integer> theBuilder, QueryTerm theVar) {
        if (theVar != null && theVar.isVariable()) {
            theBuilder.add(theVar.getName());
        }
    }

    /**
     * {@inheritDoc}
     */
    protected Solution computeNext() throws OperatorException {
        checkCanceled();

        try {
            // This is a loop because an argument solution may yield an empty iterator; each
            // exhausted iterator is closed before it is replaced, and end of data is signalled
            // only once the argument itself is exhausted.
            while (!mSolutionIterator.hasNext()) {
                mSolutionIterator.close();

                if (!getArg().hasNext()) {
                    return endOfData();
                }

                mSolutionIterator = getSolutions(getArg().next());
            }

            return (Solution) mSolutionIterator.next();
        } catch (Exception e) {
            // OperatorException and unchecked exceptions are rethrown unchanged; any other checked
            // exception, such as one thrown by getSolutions, is wrapped in a new
            // OperatorException.
            Throwables.propagateIfPossible(e, OperatorException.class);
            throw new OperatorException(e);
        }
    }

    /**
     * Returns an iterator of all solutions for the data iterator.
     *
     * @param theSolution
     * @return
     * @throws Exception
     */
    protected abstract SolutionIterator<?> getSolutions(Solution theSolution) throws Exception;


    /**
     * {@inheritDoc}
     */
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * This method replaces the pending solution iterator with an empty one.
     */
    protected void performReset() throws OperatorException {
        super.performReset();

        mSolutionIterator.close();
        // After the old iterator is closed, an empty one replaces it, so the next computeNext
        // pulls fresh solutions from the reset argument instead of touching a closed iterator.
        mSolutionIterator = SolutionIterator.empty();
    }

    public final void close() {
        // The pending per-solution iterator is closed before the superclass closes the rest of the
        // operator.
        mSolutionIterator.close();

        super.close();
    }

}
