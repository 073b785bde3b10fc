/*
 * Builds a statement value from evaluated subject, predicate, object and optional context
 * expressions. evaluate checks the parts in order: the subject must be a resource, the predicate
 * an IRI, and the object only needs to be free of error. It stops at the first failure, so later
 * arguments are never evaluated. The context comes from evaluateContext, which uses the default
 * context when there are fewer than four arguments and reads ProvidesLong context expressions
 * directly from the bindings.
 */
package com.selrobex.drasator.plan.filter.functions.rdfterm;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.AbstractExpression;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.impl.StatementImpl;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Implementation of minimal reification functions for Drasator.
 */
public final class GetStatement extends AbstractExpression
                                   implements RDFTermFunction {

    /**
     * This shared result is returned when there is no fourth argument or when a bound context ID
     * is -1.
     */
    private static final ValueOrError DEFAULT_CONTEXT = ValueOrError.General.of(Contexts.DEFAULT);

    public GetStatement() {
        // The expression starts with an empty argument list, and the public constructors then set
        // three or four arguments.
        super(Collections.emptyList());
    }

    public GetStatement(QueryTerm subject, QueryTerm predicate, QueryTerm object) {
        this();
        setArgs(Lists.newArrayList(subject, predicate, object));
    }

    public GetStatement(QueryTerm subject, QueryTerm predicate, QueryTerm object, QueryTerm context) {
        this();
        setArgs(Lists.newArrayList(subject, predicate, object, context));
    }

    private GetStatement(final GetStatement copy) {
        super(copy);
    }

    @Override
    public String getDescription() {
        return "Create a triple from given subject, predicate, object.";
    }

    @Override
    public ValueOrError evaluate(ValueSolution valueSoln) {
        ValueOrError subject = getFirstArg().evaluate(valueSoln);
        // The subject is evaluated first, and an error or non-resource subject skips the rest and
        // falls through to the final error return.
        if (!subject.isError() && subject.value() instanceof Resource) {
            ValueOrError predicate = getSecondArg().evaluate(valueSoln);
            if (!predicate.isError() && predicate.value() instanceof IRI) {
                ValueOrError object = getThirdArg().evaluate(valueSoln);
                if (object.isError()) {
                    return ValueOrError.Error;
                }
                // The context is evaluated only after subject, predicate and object succeed, and
                // it must resolve to a resource, such as the default context or a graph IRI.
                ValueOrError context = evaluateContext(valueSoln);
                if (!context.isError() && context.value() instanceof Resource) {
                    return ValueOrError.General.of(new StatementImpl((Resource) subject.value(), (IRI) predicate.value(), object.value(), (Resource) context.value()));
                }
                else {
                    return ValueOrError.Error;
                }
            }
        }
        return ValueOrError.Error;
    }

    private ValueOrError evaluateContext(ValueSolution valueSoln) {
        // With only subject, predicate and object given, the statement is placed in the default
        // context.
        if (getArgsCount() < 4) {
            return DEFAULT_CONTEXT;
        }

        Expression contextExpr = mArgs[3];
        // ProvidesLong expressions are read straight from the bindings into a cursor, which may
        // carry either a ready value or a dictionary ID.
        if (contextExpr instanceof ProvidesLong) {
            Solution.VariableCursor cursor = new Solution.VariableCursor();
            ((ProvidesLong) contextExpr).readValue(cursor, valueSoln.getBindings());

            if (cursor.value != null) {
                return ValueOrError.General.of(cursor.value);
            }

            // An ID of -1 maps to the default context and an ID of 0 gives an error, while any
            // other ID is looked up in the dictionary.
            if (cursor.valueID == -1) {
                return DEFAULT_CONTEXT;
            }
            if (cursor.valueID == 0) {
                return ValueOrError.Error;
            }

            return ValueOrError.General.of(valueSoln.getDictionary().getValue(cursor.valueID));
        }

        // Any other expression is evaluated normally, and evaluate then checks that the result is
        // a resource.
        return contextExpr.evaluate(valueSoln);

    }



    @Override
    public String getName() {
        return "tag:drasator:api:functions:GetStatement";
    }

    @Override
    public List<String> getNames() {
        return Arrays.asList(getName(), "tag:drasator:api:GetStatement");
    }

    @Override
    public Function copy() {
        return new GetStatement(this);
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
