/*
 * Turns solutions pulled from a source SolutionIterator into statement objects. Each solution's
 * subject, predicate, object and context variables are read into four reused cursors whose
 * variable ids are resolved once from PlanVarInfo. The subclass's createStatement then receives
 * those cursors. A null result skips that solution, and the source running dry ends the iteration.
 * getValue gives subclasses a value either straight from a cursor or through the dictionary.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.AbstractIterator;

/**
 * <p>Base class for <i>statement</i> iteration operators, pulling from a source operator, and operating on Solutions.</p>
 *
 */
abstract class OpBasedAbstractStatementIteration<T> extends AbstractIterator<T> implements CloseableIterator<T> {

    private final SolutionIterator<?> mOp;

    protected final MappingDictionary mDict;

    private final Solution.VariableCursor mSubjectCursor;

    private final Solution.VariableCursor mPredicateCursor;

    private final Solution.VariableCursor mObjectCursor;

    private final Solution.VariableCursor mContextCursor;

    /**
     * Variable ids are looked up once here under the fixed names, so each per-solution read is
     * only a cursor fill.
     */
    OpBasedAbstractStatementIteration(final SolutionIterator<?> theOp, final MappingDictionary theDict, final PlanVarInfo theVarInfo) {
        mOp = theOp;
        mDict = theDict;

        mSubjectCursor = new Solution.VariableCursor();
        mPredicateCursor = new Solution.VariableCursor();
        mObjectCursor = new Solution.VariableCursor();
        mContextCursor = new Solution.VariableCursor();

        mSubjectCursor.name = theVarInfo.getVarId("subject");
        mPredicateCursor.name = theVarInfo.getVarId("predicate");
        mObjectCursor.name = theVarInfo.getVarId("object");
        mContextCursor.name = theVarInfo.getVarId("context");
    }

    @Override
    public final void close() {
        // Closing this iteration closes the source operator it pulls from.
        mOp.close();
    }

    @Override
    protected T computeNext() {
        // A loop rather than a single step, so a solution for which createStatement returns null
        // is skipped and the next one is tried.
        while (mOp.hasNext()) {
            Solution aSoln = mOp.next();

            // Cleared before each read so no field from the previous solution remains in a cursor.
            mSubjectCursor.clear();
            mPredicateCursor.clear();
            mObjectCursor.clear();
            mContextCursor.clear();

            aSoln.readVariable(mSubjectCursor);
            aSoln.readVariable(mPredicateCursor);
            aSoln.readVariable(mObjectCursor);
            aSoln.readVariable(mContextCursor);

            // The cursors are reused and overwritten for the next solution, so their contents are
            // valid only during this call.
            final T aStmt = createStatement(aSoln, mSubjectCursor, mPredicateCursor, mObjectCursor, mContextCursor);

            if (aStmt != null) {
                return aStmt;
            }
        }

      return endOfData();
    }

    protected Value getValue(Solution.VariableCursor cursor) {
        // A cursor that already carries a value is used directly; otherwise its valueID is
        // resolved through mDict by Mappings.getValue.
        if (cursor.value != null) {
            return cursor.value;
        }

        return Mappings.getValue(cursor.valueID, mDict);
    }

    protected abstract T createStatement(final Solution theS, final Solution.VariableCursor theSubject, final Solution.VariableCursor thePredicate, final Solution.VariableCursor theObject, final Solution.VariableCursor theContext);
}
