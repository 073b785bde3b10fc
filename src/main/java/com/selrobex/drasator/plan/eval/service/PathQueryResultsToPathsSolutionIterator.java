package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.query.Path;
import com.selrobex.common.rdf.query.PathQueryResult;
import com.selrobex.drasator.index.dictionary.PathSerializationContext;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Converts the results of a path query into solutions.
 *
 * This class is responsible for adding the following to each solution
 *    (1) The path (pathvar), whose edges hold the variables occurring in the path
 *    (2) Any endpoint variables (pathstart/pathend)
 */
public class PathQueryResultsToPathsSolutionIterator extends ResultsToSolutionIterator<Path, PathQueryResult> {

    /**
     * The mapping of string to variable names and the reverse from variable ids to string names
     */
    private final PlanVarInfo mVarInfo;


    /**
     * The variables bound in each edge of the path: the variables of the path start and end terminals
     * and all variables occurring in the path.
     */
    private final Set<Integer> mEdgeVars;

    /**
     * The solution factory for the edges of the path, over {@link #mEdgeVars}. The path var will point to a
     * {@link PathLiteral} consisting of an array of these edge solutions.
     */
    private final SolutionFactory<?> mEdgeSolnFact;

    /**
     * The integer which indexes the path within the path solution
     */
    private final int mPathVar;

    /**
     * The variable indices for the pathstart and pathend respectively.
     */
    private final int mStartVar;
    private final int mEndVar;

    /**
     * The key under which the path serialization context is registered with the mappings
     */
    private final int mPathSerializationCxtKey;

    /**
     * theVars are the variables of the outer solution. The per-edge variables are collected
     * separately into mEdgeVars.
     */
    public PathQueryResultsToPathsSolutionIterator(final ExecutionContext theExecCtx,
                                                   final PathPlanNode thePathPlanNode,
                                                   final PathQueryResult thePathsResult,
                                                   final PlanVarInfo theVarInfo,
                                                   final Set<Integer> theVars) {
        super(theExecCtx, thePathsResult, theVarInfo, theVars);
        mVarInfo = theVarInfo;
        mEdgeVars = Sets.newHashSet();

        // A variable terminal adds its single variable. A pattern terminal adds every variable of
        // its pattern.
        final PathTerminalVisitor<Void> getTerminalVars = new PathTerminalVisitor<Void>() {
            @Override
            public Void visit(final VariablePathTerminal theTerminal) {
                mEdgeVars.add(theTerminal.getVariable());
                return null;
            }

            @Override
            public Void visit(final PatternPathTerminal theTerminal) {
                PathTerminal.getPathTerminalVariables(theTerminal, mEdgeVars::add);
                return null;
            }
        };

        // Both terminals are visited into the same set, so a variable shared by start and end
        // appears once.
        thePathPlanNode.getPathStart().accept(getTerminalVars);
        thePathPlanNode.getPathEnd().accept(getTerminalVars);

        // include all variables occurring in the path
        mEdgeVars.addAll(thePathPlanNode.getPath().getAllVars());
        // mEdgeVars must be complete at this point, because the edge factory is built over it.
        mEdgeSolnFact = mExecutionContext.getSolutionFactory().variables(mEdgeVars);

        mPathVar = thePathPlanNode.getPathVariable().getName();
        // The start and end variable ids are stored in each PathLiteral next to the edges.
        mStartVar = thePathPlanNode.getPathStart().getVariable();
        mEndVar = thePathPlanNode.getPathEnd().getVariable();

        final PathSerializationContext pathSerializationContext = PathSerializationContext.createPathSerializationContext(thePathPlanNode, theExecCtx);
        // Registered once per iterator. Every PathLiteral produced carries this key so its path
        // can be serialized with this context.
        mPathSerializationCxtKey = theExecCtx.getMappings().registerPathSerializationContext(pathSerializationContext);
    }

    @Override
    protected void populateSolution(final Solution theSolution, final Path theInputPath) {

        // each edge of the path becomes a solution over the edge variables
        Solution[] path = theInputPath.getEdges().stream()
                .map(inputEdge -> {
                    // Each edge gets a fresh solution. Every edge variable is looked up by name in
                    // that edge's bindings.
                    Solution edge = mEdgeSolnFact.newSolution();
                        mEdgeVars.forEach(v ->
                            edge.setValue(v,
                                          inputEdge.getBindings().get(mVarInfo.getName(v)),
                                          mExecutionContext.getMappings())
                    );
                    return edge;
                })
                .toArray(Solution[]::new);
        // The path variable is bound to a PathLiteral whose edge array keeps the order of the
        // input path.
        theSolution.setValue(mPathVar, new PathLiteral(path, mStartVar, mEndVar, mPathSerializationCxtKey), mExecutionContext.getMappings());

        // Bindings of the path start and path end
        Streams.concat(theInputPath.getPathStartBindings().stream(), theInputPath.getPathEndBindings().stream())
                .forEach(b -> theSolution.setValue(mVarInfo.getVarId(b.name()), b.value(), mExecutionContext.getMappings()));
    }

    public static SolutionIterator<Solution> withStartAndEndVars(final ExecutionContext theContext,
                                                                 final PathPlanNode thePathPlanNode,
                                                                 final PathQueryResult thePathsResult,
                                                                 final PlanVarInfo theVarInfo) {
        // The outer variables are the path variable plus every variable of both terminals. For
        // path variable p from variable terminal s to variable terminal e, the set is {p, s, e}.
        Set<Integer> vars = Sets.newHashSet(thePathPlanNode.getPathVariable().getName());
        PathTerminal.getPathTerminalVariables(thePathPlanNode.getPathStart(), vars::add);
        PathTerminal.getPathTerminalVariables(thePathPlanNode.getPathEnd(), vars::add);
        return new PathQueryResultsToPathsSolutionIterator(
                theContext, thePathPlanNode, thePathsResult, theVarInfo, vars);
    }
}
