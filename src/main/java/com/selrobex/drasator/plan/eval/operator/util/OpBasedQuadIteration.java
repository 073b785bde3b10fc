/*
 * Converts solutions into quads of dictionary ids. A solution is dropped (null) when any
 * position's id is out of range or its value fails that position's validator. The base class
 * supplies the per-position cursors and getValue; this class only checks the ids and assembles the
 * quad. A validator may be null, which skips the value check for that position. An
 * IllegalArgumentException raised while resolving values is rethrown as an OperatorException.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.drasator.stark.Value;

import java.util.function.Predicate;

public final class OpBasedQuadIteration extends OpBasedAbstractStatementIteration<Quad> {

    /**
     * Each validator may be null, and a null validator means the value check is skipped for that
     * position.
     */
    private final Predicate<Value> mSubjectValidator;
    private final Predicate<Value> mPredicateValidator;
    private final Predicate<Value> mObjectValidator;
    private final Predicate<Value> mContextValidator;

    public OpBasedQuadIteration(SolutionIterator<?> theOp,
                                MappingDictionary theDict, PlanVarInfo theVarInfo,
                                Predicate<Value> theSubjectValidator, Predicate<Value> thePredicateValidator,
                                Predicate<Value> theObjectValidator, Predicate<Value> theContextValidator) {
        super(theOp, theDict, theVarInfo);
        mSubjectValidator = theSubjectValidator;
        mPredicateValidator = thePredicateValidator;
        mObjectValidator = theObjectValidator;
        mContextValidator = theContextValidator;
    }

    @Override
    protected Quad createStatement(Solution theSolution, Solution.VariableCursor theSubject, Solution.VariableCursor thePredicate,
                                   Solution.VariableCursor theObject, Solution.VariableCursor theContext) {

        try {
            long subject = getValueID(theSolution, theSubject);
            // The id check comes first and short-circuits, so the validator runs only when the id
            // is positive.
            if (subject <= 0 || (mSubjectValidator != null && !mSubjectValidator.test(getValue(theSubject)))) {
                return null;
            }

            long predicate = getValueID(theSolution, thePredicate);
            if (predicate <= 0 || (mPredicateValidator != null && !mPredicateValidator.test(getValue(thePredicate)))) {
                return null;
            }

            long object = getValueID(theSolution, theObject);
            if (object <= 0 || (mObjectValidator != null && !mObjectValidator.test(getValue(theObject)))) {
                return null;
            }

            long context = getValueID(theSolution, theContext);
            // Unlike the other positions, context also accepts -1. Zero and any other negative id
            // reject the solution.
            if ((context <= 0 && context != -1L) || (mContextValidator != null && !mContextValidator.test(getValue(theContext)))) {
                return null;
            }

            return Quads.create(subject, predicate, object, context);
        } catch (IllegalArgumentException e) {
            throw new OperatorException(String.format("Unable to get value during query evaluation, the error was '%s'.\nThis is " +
                    "likely cause by malformed literal values, such as '5'^^xsd:int, which were inserted with 'strict-parsing' disabled.", e.getMessage()));
        }
    }

    private long getValueID(Solution solution, Solution.VariableCursor cursor) {
        // Uses the cursor's own id when it is nonzero; otherwise it looks the variable up in the
        // solution.
        return (cursor.valueID != 0) ? cursor.valueID : solution.get(cursor.name);
    }
}
