/*
 * Turns each statement of a graph query result into a solution over the variables named subject,
 * predicate, object and context in the plan's var info. The superclass receives the set of these
 * four ids and calls populateSolution once per statement. Values pass through the mapping
 * dictionary, except that a statement in the default context binds context to -1.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.query.GraphQueryResult;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public class GraphResultsToSolutionIterator extends ResultsToSolutionIterator<Statement, GraphQueryResult> {

    private final int mSubject;
    private final int mPredicate;
    private final int mObject;
    private final int mContext;

    public GraphResultsToSolutionIterator(ExecutionContext theExecutionContext, GraphQueryResult theResult, PlanVarInfo theVarInfo) {
        // The superclass needs the set of variable ids the produced solutions cover, which is
        // exactly these four names.
        super(theExecutionContext, theResult, theVarInfo, ImmutableSet.of(theVarInfo.getVarId("subject"),
                                                                          theVarInfo.getVarId("predicate"),
                                                                          theVarInfo.getVarId("object"),
                                                                          theVarInfo.getVarId("context")));
        // The ids are cached in fields so that populateSolution does no name lookups for each
        // statement.
        mSubject = theVarInfo.getVarId("subject");
        mPredicate = theVarInfo.getVarId("predicate");
        mObject = theVarInfo.getVarId("object");
        mContext = theVarInfo.getVarId("context");
    }

    @Override
    protected void populateSolution(Solution theSolution, Statement theStatement) {
        // The mappings are fetched from the execution context on every call, so each value is
        // interned in the dictionary of the current context.
        MappingDictionary mappings = mExecutionContext.getMappings();
        Resource context = theStatement.context();
        theSolution.setValue(mSubject, theStatement.subject(), mappings);
        theSolution.setValue(mPredicate, theStatement.predicate(), mappings);
        theSolution.setValue(mObject, theStatement.object(), mappings);

        // The default context has no dictionary entry here: -1 is bound directly with set,
        // bypassing the mappings, while any named context is interned like the other three
        // positions.
        if (Contexts.DEFAULT.equals(context)) {
            theSolution.set(mContext, -1L);
        }
        else {
            theSolution.setValue(mContext, context, mappings);
        }
    }
}
