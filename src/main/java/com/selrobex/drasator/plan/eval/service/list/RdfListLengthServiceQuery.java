/*
 * Evaluates the list length property function: for a list term it produces at most one solution,
 * binding the output variable to the number of nodes in the RDF list, or to a marker literal
 * naming why the list is malformed. The query keeps the call's scan as its body, and its builder
 * accepts only a ScanNode body. createIterator hands back a LengthIterator. Its computeNext walks
 * rdf:rest links from the head within a single call, requiring each node to have exactly one
 * rdf:first and exactly one non-literal rdf:rest, and stops at nil, at a repeated node or at a
 * fault.
 */
package com.selrobex.drasator.plan.eval.service.list;

import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.primitives.CloseableLongIterator;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Preconditions;

public class RdfListLengthServiceQuery extends RdfListServiceQuery {
    final QueryTerm mList;
    final QueryTerm mOutput;

    public RdfListLengthServiceQuery(ScanNode theScan) {
        super(ListFunctionVocabulary.LIST_LENGTH, theScan);
        // A constant length is rejected with IllegalArgumentException, since the result has to be
        // bound into a variable.
        Preconditions.checkArgument(theScan.getObject().isVariable(), "List length term must be a variable but got " + theScan.getObject());
        mList = theScan.getSubject();
        mOutput = theScan.getObject();
    }

    @Override
    public String explain(PlanVarInfo theVarInfo, QueryTermRenderer renderer) {
        return "ListLength("+renderer.render(mList)+", "+renderer.render(mOutput)+")";
    }

    @Override
    public PlanNodeBodyServiceQueryBuilder toBuilder() {
        // The builder is seeded with this query's body, and build makes a new query from whatever
        // scan body it ends up with.
        return new PlanNodeBodyServiceQueryBuilder() {
            @Override
            public PlanNodeBodyServiceQuery build() {
                return new RdfListLengthServiceQuery(ScanNode.class.cast(mBody));
            }

            @Override
            public PlanNodeBodyServiceQueryBuilder body(final PlanNode theBody) {
                // Rejecting a non-scan body here keeps the cast in build from failing later.
                Preconditions.checkArgument(theBody instanceof ScanNode);
                return super.body(theBody);
            }
        }.body(body());
    }

    @Override
    public QueryTerm listTerm() {
        return mList;
    }

    @Override
    public List<QueryTerm> params() {
        return Collections.singletonList(mOutput);
    }

    @Override
    public ListFunctionIterator createIterator(ExecutionContext theContext,
                                               SortType theSortType,
                                               QueryTerm theList,
                                               List<QueryTerm> theParams,
                                               Supplier<Solution> theSolutionInitializer) {
        return new LengthIterator(theContext, theSortType, theList, theParams, theSolutionInitializer);
    }

    static class LengthIterator extends ListFunctionIterator {
        /**
         * Tells the first call apart from later ones when the head is nil, so the empty list is
         * reported once and then the iterator ends.
         */
        private boolean mStarted = false;

        public LengthIterator(ExecutionContext theContext,
                              SortType theSortType,
                              QueryTerm theList,
                              List<QueryTerm> theParams,
                              Supplier<Solution> theSolutionInitializer) {
            super(theContext, theSortType, theList, theParams, theSolutionInitializer);
        }

        int lengthVar() {
            return mParams.get(0).getName();
        }

        @Override
        protected Solution computeNext() {
            long aSize = 0L;
            // Holds every node ID visited in this walk, starting with the head, so a rest pointing
            // back to any earlier node is caught.
            LongSet aSeen = new LongHashSet();

            // A variable list term also starts at nil, so it too gets a single 0 on the first
            // call; on later calls with a nil head the loop is skipped and the iterator ends.
            if (mCurrHead != mNil) {
                aSeen.add(mCurrHead);
            }
            else if (!mStarted) {
                // A list that starts at nil is the empty list, with length 0.
                mStarted = true;
                mSolution.setValue(lengthVar(), Values.literal(aSize), mContext.getMappings());
                return mSolution;
            }
            mStarted = true;

            // Example: _:a has first x and rest _:b, and _:b has first y and rest nil; the first
            // pass moves to _:b with size 1, the second reaches nil with size 2 and returns 2, and
            // the next call finds the head at nil and ends.
            while (mCurrHead != mNil) {
                try (CloseableLongIterator aFirstStream = objectsOf(mCurrHead, mFirst);
                     CloseableLongIterator aRestStream = objectsOf(mCurrHead, mRest);) {
                    // A head with neither first nor rest on the first step is not treated as a
                    // list at all, so no solution is produced rather than a malformed marker.
                    if (aSize == 0 && !aFirstStream.hasNext() && !aRestStream.hasNext()) {
                        return endOfData();
                    }

                    if (!aFirstStream.hasNext()) {
                        return malformed(ListFunctionVocabulary.MALFORMED_FIRST);
                    }
                    else {
                        // The member value itself is not used; only that exactly one rdf:first
                        // exists is checked.
                        aFirstStream.next();
                        if (aFirstStream.hasNext()) {
                            return malformed(ListFunctionVocabulary.MALFORMED_FIRST);
                        }
                    }

                    if (!aRestStream.hasNext()) {
                        return malformed(ListFunctionVocabulary.MALFORMED_REST);
                    }
                    else {
                        // We are guaranteed to be able to get a value here.
                        long aRest = aRestStream.next();
                        if (aRestStream.hasNext()) {
                            return malformed(ListFunctionVocabulary.MALFORMED_REST);
                        }
                        else {
                            // ok, we've got rest(s)
                            Value aRestValue = mContext.getMappings().getValue(aRest);
                            // The rest ID is turned back into a value because only a non-literal
                            // may continue the list.
                            if (aRestValue instanceof Literal) {
                                return malformed(ListFunctionVocabulary.MALFORMED_REST);
                            }
                            else {
                                // We have a legitimate rest
                                if (!aSeen.add(aRest)) {
                                    return malformed(ListFunctionVocabulary.CONTAINS_CYCLE);
                                }

                                mCurrHead = aRest;
                                aSize++;

                                if (aRest == mNil) {
                                    mSolution.setValue(lengthVar(), Values.literal(aSize), mContext.getMappings());
                                    return mSolution;
                                }
                            }
                        }
                    }
                }
            }

            // Reached only when the head is already nil on entry and the first call has passed,
            // after a result or a malformed marker.
            return endOfData();
        }

        /**
         * The reason literal goes into the length variable in place of a number, and the head is
         * set to nil so the following call ends the iterator.
         */
        private Solution malformed(Literal theReason) {
            mSolution.setValue(lengthVar(), theReason, mContext.getMappings());
            mCurrHead = mNil;
            return mSolution;
        }
    }
}
