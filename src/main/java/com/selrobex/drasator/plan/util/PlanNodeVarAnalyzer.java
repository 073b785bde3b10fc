/*
 * Determines how specific the values of one plan variable can be by walking the plan with a
 * visitor that shares two mutable fields: the variable id being followed and the result found so
 * far. Taking the max of two types keeps the more specific one and the min the less specific one.
 * Scans, VALUES rows, constants and some leaf kinds contribute types. Projections, binds and
 * groups redirect the search to a source variable, while unions and joins merge their children's
 * results. A result left null is reported as UNVALIDATED.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.UnnestPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.functions.ReturnsString;
import com.selrobex.drasator.plan.update.ModifyPlanNode;
import com.selrobex.drasator.plan.update.UpdatePlanNode;
import com.selrobex.drasator.plan.update.UpdateSequencePlanNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Iterator;
import java.util.Map;
import java.util.function.BiFunction;

import shadow.com.google.common.google.common.collect.Ordering;

/**
 * result and var hold per-call state, so an instance serves one typeOf call at a time; the static
 * typeOf(Value) leaves that state alone.
 */
public class PlanNodeVarAnalyzer extends BasePlanNodeVisitor {

    /**
     * Ordering.natural() compares by declaration order, so min and max below rely on UNVALIDATED <
     * VALUE < RESOURCE < IRI.
     */
    public enum VarType {
        /**
         * This var is used in a context where its value may not be a valid Value.
         */
        UNVALIDATED,
        /**
         * This var is only used in a context where its value could only be a Value.
         */
        VALUE,
        /**
         * This var is only used in a context where its value could only be a Resource.
         */
        RESOURCE,
        /**
         * This var is only used in a context where its value could only be an IRI.
         */
        IRI
    }

    /**
     * Null until some node constrains the variable.
     */
    private VarType result;
    /**
     * Temporarily switched to a source variable while projections, binds and groups are followed.
     */
    private int var;

    public VarType typeOf(String var, Plan plan) {
        return typeOf(plan.getVarInfo().getVarId(var), plan.getNode());
    }

    public VarType typeOf(final int var, final PlanNode node) {
        assert var != -1;
        clearResult();
        this.var = var;

        node.accept( this );

        return result == null ? VarType.UNVALIDATED : result;
    }

    private void updateResultToMax(final VarType type) {
        updateResult(type, Ordering.natural()::max);
    }

    private void updateResultToMin(final VarType type) {
        updateResult(type, Ordering.natural()::min);
    }

    private void updateResult(final VarType type, BiFunction<VarType, VarType, VarType> reducer) {
        // The first type found is taken as is and later ones are merged; example: VALUE then IRI
        // gives IRI under max and VALUE under min.
        result = this.result == null
                ? type
                : reducer.apply(result, type);
    }

    private VarType clearResult() {
        VarType type = result;
        result = null;
        return type;
    }

    @Override
    protected void defaultVisit(final PlanNode node) {
        // Update nodes without dedicated handling are rejected; any other node reaching here adds
        // nothing.
        if (node instanceof UpdatePlanNode) {
            throw new UnsupportedOperationException("Cannot analyze arbitrary updates: " + node);
        }
    }

    @Override
    public void visit(final ScopeNode scope) {
        throw new UnsupportedOperationException("Cannot analyze plans with scope nodes. Scopes should be " +
                    "expanded before analysis.");
    }

    @Override
    public void visit(final UpdateSequencePlanNode update) {
        if (update.getUpdates().size() > 1) {
            throw new UnsupportedOperationException("Cannot analyze update sequences with multiple elements");
        }
        update.getUpdates().get(0).accept(this);
    }

    @Override
    public void visit(final ModifyPlanNode update) {
        final PlanNode where = update.getWhere();
        // Only the insert template is followed, using the WHERE clause as its source; without an
        // insert the result stays unchanged.
        if (update.getInsert() != null) {
            visitProjection(update.getInsert().getProjection(), where);
        }
    }

    @Override
    public void visit(final ProjectionPlanNode node) {
        visitProjection(node.getProjection(), node.getArg());
    }

    private void visitProjection(final Projection projection, final PlanNode arg) {
        for( ProjectionExpression expr : projection ) {
            for( ProjectionElement elem : expr ) {
                // Each element targeting the variable is resolved against the argument separately
                // and min-merged with earlier elements, so IRI and VALUE leave VALUE.
                if( elem.getProjectionTarget() == var ) {
                    VarType lastResult = clearResult();
                    updateResultUsingTerm(elem.getProjectionSource(), arg);

                    if (lastResult != null) {
                        updateResultToMin(lastResult);
                    }
                }
            }
        }
    }

    @Override
    public void visit(final ScanNode node) {
        // The branches are tested in order, so a variable used as both subject and object counts
        // as RESOURCE.
        if( node.getSubject().getName() == var
                || (node.getContext() != null
                        && node.getContext().getName() == var) ) {
            updateResultToMax(VarType.RESOURCE);
        }
        else if( node.getPredicate().getName() == var ) {
            updateResultToMax(VarType.IRI);
        }
        else if( node.getObject().getName() == var ) {
            updateResultToMax(VarType.VALUE);
        }
    }


    @Override
    public void visit(final BindPlanNode node) {
        updateResultUsingExpression(node.getBindings(), node.getArg());
    }


    @Override
    public void visit(final GroupPlanNode node) {
        updateResultUsingExpression(node.getAggregates(), node.getArg());
    }

    private void updateResultUsingExpression(final Map<Integer, ? extends Expression> bindings, final PlanNode node) {
        final Expression expr = bindings.get(var);
        // The variable is not bound here, so its type comes from the argument.
        if( expr == null ) {
            node.accept(this);
        }
        else if( expr instanceof QueryTerm ) {
            updateResultUsingTerm((QueryTerm) expr, node);
        }
        else if( expr instanceof ReturnsString ) {
            updateResultToMax(VarType.VALUE);
        }
        else {
            // UNVALIDATED ranks lowest, so max leaves an existing result unchanged and only fills
            // in a null one.
            updateResultToMax(VarType.UNVALIDATED);
        }
    }


    private void updateResultUsingTerm(final QueryTerm term, final PlanNode node) {
        if( term.isVariable() ) {
            // The saved id is restored so later elements and siblings look for the original
            // variable.
            final int savedVar = var;
            var = term.getName();
            node.accept(this);
            var = savedVar;
        }
        else {
            // A term without a value changes nothing; an invalid value overwrites the result
            // instead of being merged.
            final Value value = term.getValue().orElse(null);
            if( value != null ) {
                if( Values.isValid(value) ) {
                    updateResultToMax(typeOf(value));
                }
                else {
                    result = VarType.UNVALIDATED;
                }
            }
        }
    }


    @Override
    public void visit(final ValuesPlanNode node) {
        if( node.getVars().contains(var) ) {
            // Each row that binds the variable min-merges its value's type and rows without a
            // binding are skipped; an IRI row and a literal row give VALUE.
            Iterator iterator = node.getBindings().iterator();
            while( iterator.hasNext() ) {
                ValuesPlanNode.Bindings bindings = (ValuesPlanNode.Bindings) iterator.next();
                Value value = bindings.get(var);
                if( value != null ) {
                    updateResultToMin(typeOf(value));
                }
            }
        }
    }


    @Override
    public void visit(final UnnestPlanNode node) {
        if( node.getTargetVar() == var ) {
            updateResultToMax(VarType.UNVALIDATED);
        }
        else {
            unaryVisit(node);
        }
    }


    @Override
    public void visit(final PropertyPathPlanNode node) {
        if( node.getPathStart().getName() == var
                || node.getPathEnd().getName() == var ) {
            updateResultToMax(VarType.VALUE);
        }
    }


    @Override
    public void visit(final ReasoningPlanNode node) {
        if( node.getAllVars().contains(var) ) {
            updateResultToMax(VarType.RESOURCE);
        }
    }


    @Override
    public void visit(final ServicePlanNode node) {
        if( node.getAllVars().contains(var) ) {
            updateResultToMax(VarType.UNVALIDATED);
        }
    }


    @Override
    public void visit(final UnionPlanNode node) {
        for( PlanNode child : node.getChildNodes()) {
            // Each branch starts from a cleared result and is min-merged with earlier branches; a
            // branch that leaves the result null keeps the earlier value.
            VarType lastResult = clearResult();
            child.accept(this);
            if( lastResult != null ) {
                updateResultToMin(lastResult);
            }
        }
    }


    @Override
    public void visit(final MinusPlanNode node) {
        // Only the left side supplies output bindings, so the right side is not analyzed.
        node.getLeft().accept(this);
    }


    @Override
    public void visitJoin(final JoinPlanNode node) {
        final PlanNode left = node.getLeft();
        final PlanNode right = node.getRight();

        left.accept(this);
        final VarType leftResult = clearResult();

        right.accept(this);

        // If the left side assures the variable, an inner join where the right assures it too
        // takes the max, so RESOURCE and IRI give IRI; otherwise the left type replaces the right
        // one.
        if( left.getAssuredVars().contains(var) ) {
            if( !node.isOuter()
                    && right.getAssuredVars().contains(var)
                    && leftResult != null ) {
                updateResultToMax(leftResult);
            }
            else {
                result = leftResult;
            }
        }
        else if( (node.isOuter()
                    || !right.getAssuredVars().contains(var))
                && leftResult != null ) {
            // If the left side does not assure the variable, an outer join or a right side that
            // does not assure it keeps the min of both; otherwise the right type stands.
            updateResultToMin(leftResult);
        }
    }

    public static VarType typeOf(final Value theValue) {
        // IRI is tested before Resource, so an IRI is never reported as RESOURCE.
        if( theValue instanceof IRI ) {
            return VarType.IRI;
        }
        else if( theValue instanceof Resource ) {
            return VarType.RESOURCE;
        }
        else {
            return VarType.VALUE;
        }
    }
}
