/*
 * Holds one execution context and the projection variable names, and turns the context into
 * operators on demand. Each execute, executeChild and toString call translates the context again.
 * A root execution runs the context's preexecute step first and wraps the operator as a query
 * root. A child execution skips preexecute and wraps it as an auxiliary operator.
 */
package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.StringRenderer;
import com.selrobex.drasator.plan.eval.operator.util.AutoCloseOperator;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ExecutablePlanImpl implements ExecutablePlan {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExecutablePlanImpl.class);

    private final ExecutionContext mContext;
    private final List<String> mProjVars;

    ExecutablePlanImpl(final ExecutionContext theContext, final List<String> theProjVars) {
        mContext = theContext;
        mProjVars = theProjVars;
    }

    @Override
    public ConnectableConnection getConnection() {
        return mContext.getConnection();
    }

    @Override
    public String toString() {
        // Renders a freshly translated operator and closes it afterwards; if translation throws
        // TranslateException, falls back to a non-verbose explain with the default namespaces.
        try {
            try (Operator aOperator = mContext.translate()){
                return StringRenderer.toString(aOperator);
            }
        }
        catch (TranslateException e) {
            return explain(Namespaces.DEFAULT, false);
        }
    }

    @Override
    public ExecutionContext getExecutionContext() {
        return mContext;
    }

    @Override
    public List<String> getProjectionVariables() {
        return mProjVars;
    }

    @Override
    public String explain(final Iterable<Namespace> theNamespaces, final boolean theVerbose) {
        Plan aPlan = mContext.getPlan();
        // Every node is costed before rendering, and the cached plan's inverse map is passed to
        // the renderer along with the costed plan.
        Costs aCoster = Costs.newCosts(mContext).build();
        Plan aCostedPlan = Plan.create(aCoster.costOfAll(aPlan.getNode()), aPlan.getQueryDataset(), aPlan.getVarInfo());
        ExplainRenderer aRenderer = new ExplainRenderer(theVerbose);
        aRenderer.setNamespaces(theNamespaces);
        return aRenderer.render(aCostedPlan, mContext.getCachedPlan().getInverseMap());
    }

    @Override
    public Operator execute() throws ExecutionException {
        mContext.preexecute();
        return createAutoCloseOperator(false);
    }

    @Override
    public Operator executeChild() throws ExecutionException {
        return createAutoCloseOperator(true);
    }

    private Operator createAutoCloseOperator(boolean isChild) {
        Operator operator = mContext.translate();
        // translate must return an unwrapped operator, so the result is never wrapped in a second
        // AutoCloseOperator.
        assert(!(operator instanceof AutoCloseOperator));
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Executable plan:\n" + StringRenderer.toString(operator));
        }
        return (isChild ? AutoCloseOperator.forAuxOperator(operator) : AutoCloseOperator.forQueryRoot(operator));
    }
}
