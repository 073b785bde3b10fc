package com.selrobex.drasator.index.dictionary;

import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

/**
 * A serialized path has variable identifiers and the serialized bindings lists.  It needs several additional attributes
 * to be properly deserialized.
 *
 */
public class PathSerializationContext {

    // Unknown legacy variable assignment
    public static final int UNKNOWN = -1;

    /** Path start variable id or {@link #UNKNOWN} */
    private final int mStartVar;

    /** Path end variable id or {@link #UNKNOWN} */
    private final int mEndVar;

    /**
     * Solution factory covering every variable of the path, used for edge bindings.
     */
    private final SolutionFactory<?> mEdgeSolutionFactory;

    /**
     * The second argument is stored as the end variable.
     */
    public PathSerializationContext(final int theStartVar, final int theIntVar, final SolutionFactory<?> theEdgeSolutionFactory) {
        mStartVar = theStartVar;
        mEndVar = theIntVar;
        mEdgeSolutionFactory = theEdgeSolutionFactory;
    }

    public int getStartVar() {
        return mStartVar;
    }

    public int getEndVar() {
        return mEndVar;
    }

    public SolutionFactory<?> getEdgeSolutionFactory() {
        return mEdgeSolutionFactory;
    }

    public static PathSerializationContext createPathSerializationContext(PathPlanNode pathNode, ExecutionContext execCxt) {
        boolean reversed = pathNode.isReversed();

        // For a reversed path, start and end are swapped, so the stored start is the variable of
        // the path's end node and vice versa.
        return new PathSerializationContext(
                reversed ? pathNode.getPathEnd().getVariable() : pathNode.getPathStart().getVariable(),
                reversed ? pathNode.getPathStart().getVariable() : pathNode.getPathEnd().getVariable(),
                execCxt.getSolutionFactory().variables(pathNode.getPath().getAllVars()));
    }
}
