/*
 * Returns the graph of a statement argument and maps a default-graph context to one shared
 * default-graph result. An argument that fails the statement check gives the error value.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Implementation of minimal reification functions for Drasator.
 */
public final class Graph extends AbstractFunction
                                   implements RDFTermFunction {

    /**
     * This result is built once and returned for every statement whose context is the default
     * graph.
     */
    private static final ValueOrError DEFAULT_GRAPH = ValueOrError.General.of(Values.DEFAULT_GRAPH);

    public Graph() {
        super(1, new String[]{"tag:drasator:api:functions:graph", "tag:drasator:api:graph"});
    }

    public Graph(Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private Graph(final Graph theExpr) {
        super(theExpr);
    }

    @Override
    public String getDescription() {
        return "Returns the named graph associated with the given statement (quad).";
    }

    @Override
    protected ValueOrError internalEvaluate(Value... theArgs) {
        if (!assertStatement(theArgs[0])) {
            return ValueOrError.Error;
        }

        Resource graph = ((Statement)theArgs[0]).context();

        // Values.isDefaultGraph chooses the branch: a quad in named graph g returns g, while a
        // statement with the default context returns DEFAULT_GRAPH.
        return Values.isDefaultGraph(graph) ? DEFAULT_GRAPH : ValueOrError.General.of(graph);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Graph copy() {
        return new Graph(this);
    }

}
