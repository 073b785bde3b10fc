/*
 * Runs a predicate over each edge of a path literal and answers true as soon as one edge satisfies
 * it. One ValueSolution is rebound from each edge and the mapping dictionary before the predicate
 * runs, so the predicate sees one edge at a time. The path, predicate and mappings are supplied
 * through the base path function's internalEvaluate signature.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.PathLiteral;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.util.Collections;
import java.util.List;

/**
 * Path expression function which returns <code>true</code> if the specified predicate returns true for any child edge.
 */
public final class Any
        extends BasePathFunction {

    /**
     * Copy constructor
     * @param theExpr   expression
     */
    private Any(Any theExpr) {
        super(theExpr);
    }

    public Any() { }

    @Override
    public String getDescription() {
        return "Checks if any element in a collection satisfies a given condition.";
    }

    @Override
    public String getName() {
        return "tag:drasator:api:any";
    }

    @Override
    public List<String> getNames() {
        return Collections.singletonList(getName());
    }

    @Override
    ValueOrError internalEvaluate(PathLiteral path, Expression predicate, MappingDictionary mappings) {
        // A single solution object is reused across edges, and set() overwrites it on each pass,
        // so nothing read from it survives the next iteration.
        ValueSolution edgeSoln = new ValueSolution();
        for (Solution edge : path.getEdges()) {
            edgeSoln.set(edge, mappings);
            ValueOrError predicateResult = predicate.evaluate(edgeSoln);
            // Evaluation stops at the first edge whose predicate has a true effective boolean
            // value, and errors or false results are passed over. Edges giving false, error, true
            // return true at the third edge, while an empty path or all errors give false.
            if (!predicateResult.isError() && EvalUtil.ebv(predicateResult.value()).isTrue()) {
                return ValueOrError.Boolean.True;
            }
        }
        return ValueOrError.Boolean.False;
    }

    @Override
    public void accept(final ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public Any copy() {
        return new Any(this);
    }
}
