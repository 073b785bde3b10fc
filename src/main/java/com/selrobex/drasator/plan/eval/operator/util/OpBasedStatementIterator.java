/*
 * Builds RDF statements from solutions. Each position is resolved to a Value through the base
 * class, then tested by that position's validator, and the solution becomes null when any test
 * fails. The short constructor supplies per-position default validators. Null validators are
 * replaced with the not-null check, so createStatement never has to guard them. fromExecutablePlan
 * executes a plan and wires in its mappings and variable info. Namespaces are always empty.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutablePlan;
import com.selrobex.drasator.plan.eval.ExecutablePlans;
import com.selrobex.drasator.plan.eval.ExecutionException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.ImmutableNamespaces;

import java.util.function.Predicate;

import shadow.com.google.common.google.common.base.Objects;

public class OpBasedStatementIterator extends OpBasedAbstractStatementIteration<Statement> implements StatementIterator {

    private final Predicate<Value> mSubjectValidator;
    private final Predicate<Value> mPredicateValidator;
    private final Predicate<Value> mObjectValidator;
    private final Predicate<Value> mContextValidator;

    public OpBasedStatementIterator(SolutionIterator<?> theOp,
                                    MappingDictionary theDict, PlanVarInfo theVarInfo) {
        this(theOp, theDict, theVarInfo,
             ValueValidator.RESOURCE_TYPE_VALIDATOR, ValueValidator.IRI_TYPE_VALIDATOR,
             ValueValidator.NOT_NULL_VALIDATOR, ValueValidator.RESOURCE_CONTENT_VALIDATOR);
    }

    public OpBasedStatementIterator(SolutionIterator<?> theOp,
                                    MappingDictionary theDict, PlanVarInfo theVarInfo,
                                    Predicate<Value> theSubjectValidator, Predicate<Value> thePredicateValidator,
                                    Predicate<Value> theObjectValidator, Predicate<Value> theContextValidator) {
        super(theOp, theDict, theVarInfo);
        // Swapping null for NOT_NULL_VALIDATOR lets createStatement call test on every field
        // without null checks.
        mSubjectValidator = notNull(theSubjectValidator);
        mPredicateValidator = notNull(thePredicateValidator);
        mObjectValidator = notNull(theObjectValidator);
        mContextValidator = notNull(theContextValidator);
    }

    private static Predicate<Value> notNull(Predicate<Value> validator) {
        return validator != null ? validator : ValueValidator.NOT_NULL_VALIDATOR;
    }

    /**
     * The plan is executed right away, and the returned iterator owns the resulting solution
     * iterator.
     */
    public static OpBasedStatementIterator fromExecutablePlan(ExecutablePlan thePlan) {
        return new OpBasedStatementIterator(thePlan.execute(),
                                            ExecutablePlans.getMappings(thePlan),
                                            thePlan.getPlan().getVarInfo());
    }

    @Override
    protected Statement createStatement(Solution theSolution, Solution.VariableCursor theSubject, Solution.VariableCursor thePredicate,
                                        Solution.VariableCursor theObject, Solution.VariableCursor theContext) {
        try {
            Value aSubj = getValue(theSubject);
            Value aPred = getValue(thePredicate);
            Value aObj = getValue(theObject);
            Value aContext = getValue(theContext);
            // All four values are resolved before any validator runs.
            if (!mSubjectValidator.test(aSubj) || !mPredicateValidator.test(aPred)
                    || !mObjectValidator.test(aObj) || !mContextValidator.test(aContext)) {
                return null;
            } else if (aSubj instanceof Statement && !Objects.equal(((Statement) aSubj).context(), aContext)) {
                Statement aSubjStmt = (Statement) aSubj;
                // rebuild the embedded statement so it carries the outer statement's context
                aSubj = Values.statement(aSubjStmt.subject(), aSubjStmt.predicate(), aSubjStmt.object(), (Resource) aContext);
            }

            // The casts assume the validators admitted a Resource subject and context and an IRI
            // predicate. The default context is written as null.
            return Values.statement((Resource) aSubj, (IRI) aPred, aObj, Contexts.DEFAULT.equals(aContext) ? null : (Resource) aContext);
        } catch (IllegalArgumentException e) {
            throw new ExecutionException("Unable to create an RDF value or a statement during query evaluation", e);
        }
    }

    @Override
    public Namespaces namespaces() throws ExecutionException {
        return ImmutableNamespaces.empty();
    }
}
