/*
 * Evaluates a sameAs pattern over the solutions of its child operator, relating each resource to
 * its canonical representative through the equality index. computeNext pulls child solutions one
 * at a time, extends each with this operator's variables and asks getSolutions for a small
 * iterator of results, reading 0 in a slot as unbound. getSolutions picks by binding state: two
 * bound values are compared by canonical, one bound value either enumerates its equivalents or
 * binds the canonical, and no bound value merges the individuals index with the equality tuples.
 * Every result returned is the same mSolution object, overwritten on each step.
 */
package com.selrobex.drasator.reasoning.equality;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.drasator.stark.IRI;

import java.util.Set;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

/**
 * Implementation of owl:sameAs reasoning during query evaluation.
 */
final class SameAsOperator extends AbstractUnaryOperator implements ReasoningOperator {

    private CloseableIterator<Solution> mSolutionsIterator;

    private final QueryTerm mVar1;

    private final QueryTerm mVar2;

    /**
     * Variable id compared in sameAsIterator to decide which variable ranges over every equivalent
     * rather than only the canonical; a value matching neither term sends the one-bound case to
     * the canonical path.
     */
    private final int mNotJoinedVar;

    private final Set<Integer> mVars;

    private final EqualityIndexConnection mEqIndexConn;

    /**
     * IDs that FilterNonIndividuals drops from the individuals scan.
     */
    private final LongSet mNonIndividuals;

    /**
     * Current extended child solution; getSolutions and the iterators it returns write their
     * bindings into it in place.
     */
    private Solution mSolution;

    private final SolutionExtender mSolutionExtender;

    SameAsOperator(final ExecutionContext theContext, final Operator theArg, final QueryTerm theSubject, final QueryTerm theObject, final Set<Integer> theVars, final int theNotJoinedVar, final EqualityIndexConnection theEqIndexConn, final LongSet theNonIndividuals) {
        super(theContext, theArg, theArg.getSortType());

        mVar1 = theSubject;
        mVar2 = theObject;

        mNotJoinedVar = theNotJoinedVar;
        mVars = theVars;
        mEqIndexConn = theEqIndexConn;
        mNonIndividuals = theNonIndividuals;

        mSolutionsIterator = SolutionIterator.empty();

        // The extender covers the child's variables plus this operator's, so mSolution has slots
        // for both terms.
        mSolutionExtender = theContext.getSolutionFactory().createSolutionExtender(Sets.union(theArg.getVars(), theVars));
    }

    @Override
    public AbstractUnaryOperator copyForArgument(final Operator theArg) {
        return new SameAsOperator(mExecutionContext, theArg, mVar1, mVar2, mVars, mNotJoinedVar, mEqIndexConn, mNonIndividuals);
    }

    @Override
    protected Solution computeNext() throws OperatorException {

        checkCanceled();

        Solution aChildSolution;

        final Operator aChildOp = getArg();

        // Loops past child solutions that produce nothing, such as two bound values with different
        // canonicals, until one yields a result or the child is exhausted.
        while (!mSolutionsIterator.hasNext()) {
            mSolutionsIterator.close();
            mSolutionsIterator = SolutionIterator.empty();

            // Puts the slots this operator writes back to 0, the value getValue reads as unbound,
            // before the next child solution is extended.
            if (mSolution != null) {
                if (!mVar1.isConstant()) {
                    mSolution.set(mVar1.getName(), 0L);
                }

                if (!mVar2.isConstant()) {
                    mSolution.set(mVar2.getName(), 0L);
                }
            }


            if (!aChildOp.hasNext()) {
                return endOfData();
            }

            aChildSolution = aChildOp.next();

            mSolution = mSolutionExtender.extend(aChildSolution);

            mSolutionsIterator = getSolutions();
        }

        return mSolutionsIterator.next();
    }

    private long getValue(QueryTerm theVar) {
        // A constant term contributes its own index; a variable reads its slot, where 0 means
        // unbound.
        return theVar.isConstant() ? theVar.getIndex() : mSolution.get(theVar.getName());
    }

    private CloseableIterator<Solution> getSolutions() throws OperatorException {

        try {
            final long aValue1 = getValue(mVar1);
            final long aValue2 = getValue(mVar2);

            if (aValue1 != 0) {
                if (aValue2 != 0) {
                    // both values are bound

                    long aCanonical1 = mEqIndexConn.getCanonical(aValue1);
                    long aCanonical2 = mEqIndexConn.getCanonical(aValue2);

                    // Bound values match when their canonicals agree: 5 and 6 both mapping to 2
                    // succeed and each variable slot is rewritten to 2, while 5 mapping to 2 and 8
                    // mapping to 8 give no result. Constant terms keep their own value.
                    if (aCanonical1 == aCanonical2) {

                        if (aCanonical1 != aValue1 && mVar1.isVariable()) {
                            mSolution.set(mVar1.getName(), aCanonical1);
                        }

                        if (aCanonical2 != aValue2 && mVar2.isVariable()) {
                            mSolution.set(mVar2.getName(), aCanonical2);
                        }

                        return SolutionIterator.of(mSolution);
                    }
                    else {
                        return SolutionIterator.empty();
                    }
                } else {
                    // var1 is bound, var2 is unbound
                    return sameAsIterator(mVar2.getName(), aValue1);
                }
            }
            else if (aValue2 != 0) {
                // var1 is unbound, var2 is bound
                return sameAsIterator(mVar1.getName(), aValue2);
            }
            else {
                // both values are unbound
                return sameAsIterator();
            }
        }
        catch (Exception e) {
            // Index failures are wrapped so callers only see OperatorException.
            throw new OperatorException(e);
        }

    }

    private CloseableIterator<Solution> sameAsIterator(final int theVar, final long theValue) throws IndexException {
        // The not-joined variable gets one solution per equivalent; any other variable is bound
        // only to the canonical, giving exactly one solution.
        if (theVar == mNotJoinedVar) {
            return new EqIterator(theVar, theValue);
        }
        else {
            mSolution.set(theVar, mEqIndexConn.getCanonical(theValue));
            return SolutionIterator.of(mSolution);
        }
    }

    private CloseableIterator<Solution> sameAsIterator() {
        // The not-joined variable takes each member ID and the other term the canonical; when
        // mNotJoinedVar matches neither term, var1 is canonical and var2 non-canonical.
        final QueryTerm theCanonicalVar = mNotJoinedVar == mVar1.getName() ? mVar2 : mVar1;
        final QueryTerm theNonCanonicalVar = mNotJoinedVar == mVar1.getName() ? mVar1 : mVar2;
        final IndexReader aReader = getExecutionContext().getReader();

        // Local nodes, keeping only IRIs that are not in the non-individual set.
        final SkippingIterator<UnaryCount> aUnaryIt = SkippingIterators.filter(
            IndexUtils.nodes(aReader, QuadContexts.LOCAL, mExecutionContext.getMonitor()),
            new FilterNonIndividuals());

        final SkippingIterator<EqualityTuple> aEqIt = mEqIndexConn.iterator();

        // merges the individuals and the equality tuples, both ordered by id
        return new CloseableIterator.AbstractCloseableIterator<Solution>() {

            // Lookahead heads of the two inputs; null means the head was used and is refilled on
            // the next call.
            private UnaryCount mUnary = null;
            private EqualityTuple mEqTuple = null;

            @Override
            public void close() {
                AutoCloser.close(aUnaryIt, aEqIt);
            }

            @Override
            protected Solution computeNext() {
                try {
                    if (mUnary == null && aUnaryIt.hasNext())
                        mUnary = aUnaryIt.next();

                    if (mEqTuple == null && aEqIt.hasNext())
                        mEqTuple = aEqIt.next();

                    if (mUnary == null && mEqTuple == null) {
                        return endOfData();
                    }

                    // An exhausted input compares as Long.MAX_VALUE so the other input is always
                    // taken.
                    long aUnaryID = mUnary == null ? Long.MAX_VALUE : mUnary.getX();
                    long aEqID = mEqTuple == null ? Long.MAX_VALUE : mEqTuple.getID();

                    // Trace with individuals 3, 5, 7 and tuples 5→2, 6→2: emits (3,3), then (5,2)
                    // dropping both heads, then (6,2), then (7,7), then ends. An individual with
                    // no tuple maps to itself.
                    if (aUnaryID < aEqID) {
                        mSolution.set(theNonCanonicalVar.getName(), aUnaryID);
                        mSolution.set(theCanonicalVar.getName(), aUnaryID);
                        mUnary = null;
                    }
                    else {
                        mSolution.set(theNonCanonicalVar.getName(), aEqID);
                        mSolution.set(theCanonicalVar.getName(), mEqTuple.getCanonical());
                        mEqTuple = null;

                        // An individual that also has an equality tuple is emitted once, from the
                        // tuple.
                        if (aUnaryID == aEqID) {
                            mUnary = null;
                        }
                    }
                    return mSolution;
                }
                catch (Exception e) {
                    throw new OperatorException(e);
                }
            }
        };
    }


    @Override
    public void close() throws OperatorException {
        // Closes the pending result iterator, then the child via super, then the equality index
        // connection.
        mSolutionsIterator.close();
        mSolutionsIterator = SolutionIterator.empty();
        super.close();
        mEqIndexConn.close();
    }

    @Override
    public Set<Integer> getVars() {
        return mVars;
    }

    @Override
    public Set<Integer> getBoundVars() {
        return getVars();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();
        // Drops pending results so the next computeNext pulls a fresh child solution.
        mSolutionsIterator.close();
        mSolutionsIterator = SolutionIterator.empty();
    }

    @Override
    public String toString() {
        return "SameAs" + getVars();
    }

    /**
     * Yields one solution per equivalent of a fixed value, writing each into the shared mSolution
     * under mVar.
     */
    private final class EqIterator extends UnmodifiableIterator<Solution> implements CloseableIterator<Solution> {

        private final CloseableLongIterator i;

        private final int mVar;

        private EqIterator(final int theVar, final long theValue) throws IndexException {
            super();
            mVar = theVar;
            i = mEqIndexConn.getEquivalents(theValue);

            // Registered with Disposables on creation and marked released in close().
            Disposables.markCreated(this);
        }

        @Override
        public boolean hasNext() {
            return i.hasNext();
        }

        @Override
        public Solution next() {

            mSolution.set(mVar, i.next());

            return mSolution;
        }

        @Override
        public void close() {
            Disposables.markReleased(this);
            i.close();
        }
    }

    private class FilterNonIndividuals implements Predicate<UnaryCount> {

        /**
         * Dictionary fetched once, when the filter is created.
         */
        private final MappingDictionary mDict = getMappings();

        @Override
        public boolean test(final UnaryCount triple) {

            final long aIndex = triple.getX();

            // Keeps a node only if its dictionary value is an IRI and its ID is not in
            // mNonIndividuals.
            return mDict.getValue(aIndex) instanceof IRI
                   && !mNonIndividuals.contains(aIndex);
        }
    }
}
