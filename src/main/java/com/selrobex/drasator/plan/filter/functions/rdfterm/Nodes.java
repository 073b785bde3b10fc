/*
 * Lists the nodes visited by a path literal as an array literal of node ids. Each edge is a
 * Solution: the start variable of every edge gives one node, and the end variable of the last edge
 * closes the list. A path of n edges therefore gives n + 1 nodes. Any argument that is not a path
 * literal gives an error.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.common.rdf.model.ArrayLiteral;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.AbstractFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.collect.Lists;

public final class Nodes extends AbstractFunction implements StringFunction {

    Nodes() {
        super(1, "nodes", "tag:drasator:api:nodes");
    }

    public Nodes(final Expression theArg) {
        this();
        setArgs(Lists.newArrayList(theArg));
    }

    private Nodes(final Nodes theExpr) {
        super(theExpr);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription() {
        return "Returns all the nodes that exist in the given path.";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ValueOrError internalEvaluate(final Value... theArgs) {
        // Guards the cast to PathLiteral on the next line.
        if (!assertPathLiteral(theArgs[0])) {
            return ValueOrError.Error;
        }
        final PathLiteral literal = (PathLiteral) theArgs[0];

        // One slot per edge plus one for the final node, e.g. a length of 2 gives 3 slots.
        final long[] nodes = new long[literal.length() + 1];

        final int startVar = literal.getStart();
        final int endVar = literal.getEnd();

        // Slot i takes the start-variable value of edge i; end-variable values are read only from
        // the last edge.
        for (int i = 0; i < literal.length(); i++) {
            final Solution edge = literal.getEdges()[i];
            nodes[i] = edge.get(startVar);
        }

        // add the last node
        nodes[nodes.length - 1] = literal.getEdges()[literal.getEdges().length - 1].get(endVar);

        // Trace: edges (a,b) and (b,c) fill slot 0 with a and slot 1 with b from their starts,
        // then slot 2 with c from the last edge's end, giving [a, b, c].
        return ValueOrError.General.of(new ArrayLiteral(nodes));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Nodes copy() {
        return new Nodes(this);
    }
}
