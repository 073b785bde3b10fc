package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.drasator.stark.Namespace;

import java.util.List;

/**
 * A plan which can be executed.  Each call to {@code execute()} should have a clean state.
 */
public interface ExecutablePlan {

    /**
     * The connection associated with this plan, can be null.
     *
     * @see com.selrobex.drasator.db.ConnectableConnection
     *
     * @return the connection
     */
    ConnectableConnection getConnection();

    /**
     * Execute the plan and get a reference to the top-level operator. Throws
     * an exception if the plan is already executed
     *
     * @return the top-level operator
     * @throws ExecutionException
     */
    Operator execute() throws ExecutionException;

    /**
     * Execute the plan but don't invoke preexecute, get a reference to the top-level
     * operator. Throws an exception if the plan is already executed
     *
     * @return the top-level operator
     * @throws ExecutionException
     */
    Operator executeChild() throws ExecutionException;

    /**
     * Return the wrapped {@link Plan}.
     */
    default Plan getPlan() {
        // By default the plan is read from the execution context, so the two cannot disagree. An
        // implementation that holds a different plan must override this method.
        return getExecutionContext().getPlan();
    }

    /**
     * Return the {@link ExecutionContext} that the plan can use to access resources.
     */
    ExecutionContext getExecutionContext();

    /**
     * Prints the execution plan in a human readable format
     *
     * @param theNamespaces the namespaces to use when printing
     * @param theVerbose whether or not to print additional information
     * @return a string with the contents of the plan
     */
    String explain(Iterable<Namespace> theNamespaces, boolean theVerbose);

    /**
     * Returns the names of all the projected variables in order in this plan.
     *
     * @return the names of the variables
     */
    List<String> getProjectionVariables();
}
