/*
 * Static helpers that turn pieces of a rule or view rewriting into plan nodes and filter
 * expressions: bind nodes taken from a filter's scope, merged bind paths, scans, head-variable
 * bindings, unifiers and SWRL built-in expressions. The methods keep no shared state.
 * `getBindNodesForHead` and `computeDistinguishedTermMap` use the same position-by-position
 * pairing of head arguments with select variables.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.Substitution;
import com.clarkparsia.blackout.Term;
import com.clarkparsia.blackout.TermType;
import com.clarkparsia.blackout.Variable;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.functions.rdfterm.UUIDFunction;
import com.selrobex.drasator.plan.filter.functions.string.Replace;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

abstract class RewritingToPlanNodeUtils {

    /**
     * Returns a new mutable set holding the `Bind` children of the filter's argument, but only
     * when that argument is a `Scope` node. A null filter, a null argument or any other argument
     * type gives an empty set.
     */
    static Set<BindPlanNode> extractBindNodes(final FilterPlanNode swrlFilter) {
        Set<BindPlanNode> result = Sets.newHashSet();
        if (swrlFilter == null) {
            return result;
        }

        PlanNode anArg = swrlFilter.getArg();
        if (anArg == null) {
            return result;
        }

        if (anArg.getType() == PlanNodeType.Scope) {
            ScopeNode aSwrlScope = (ScopeNode) anArg;
            Streams.stream(aSwrlScope.getJoined())
                    .filter( n -> n.getType() == PlanNodeType.Bind)
                    .map( n -> (BindPlanNode) n)
                    .forEach(result::add);
        }
        return result;
    }

    /**
     * Merges the bindings of every node in `path`, in order, into one bind node placed over the
     * built scope. An empty path, or one with no bindings, returns the scope node itself.
     */
    static PlanNode getNodeFromPath(final List<BindPlanNode> path, final ScopeNode.ScopeNodeBuilder aBuilder) throws DrasatorException {
        BindPlanNode.BindPlanNodeBuilder myBindBinder = PlanNodes.bind();
        for (BindPlanNode node : path) {
            myBindBinder.bindAll(node.getBindings());
        }
        return (myBindBinder.getBindings().isEmpty()) ? aBuilder.build() : myBindBinder.arg(aBuilder.build()).build();
    }

    static ScanNode createScan(final QueryTerm theSubject,
                               final QueryTerm thePred,
                               final QueryTerm theObj,
                               final QueryTerm theContext,
                               final QueryDataset.Scope theScope) {
        // The context is set only when one is given, while the scope and the `POS` index order are
        // set on every scan.
        ScanNode.ScanNodeBuilder result = PlanNodes.scan().bgp(theSubject, thePred, theObj);
        if (theContext != null) {
            result.context(theContext);
        }
        result.scope(theScope);
        result.order(IndexOrder.POS);
        return result.build();
    }

    /**
     * Pairs head arguments with select variables by position. The first occurrence of a term
     * claims its select variable, and each repeat binds its own select variable to that first one.
     * Example: head (x, y, x) with select [a, b, c] maps x→a and y→b, then binds c := ?a. Returns
     * a bind over a singleton, or null when no term repeats. The select list must be at least as
     * long as the head.
     */
    static BindPlanNode getBindNodesForHead(final Term theHead, final List<QueryTerm> theSelectVariablesList) {

        Map<Term, QueryTerm> theDistinguishedTermMap = Maps.newHashMap();

        BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind();
        Term arg;
        int index = 0;
        boolean nonEmptyBindPlanNode = false;

        for (Iterator<Term> it = theHead.getArguments().iterator(); it.hasNext(); ) {
            arg = it.next();

            if (theDistinguishedTermMap.get(arg) == null) {
                theDistinguishedTermMap.put(arg, theSelectVariablesList.get(index));
            } else {
                aBindBuilder.bindTo(theSelectVariablesList.get(index).getName(), Expressions.variable(theDistinguishedTermMap.get(arg).getName()));
                nonEmptyBindPlanNode = true;
            }
            ++index;
        }

        if (nonEmptyBindPlanNode) {
            aBindBuilder.arg(PlanNodes.singleton());
            return aBindBuilder.build();
        }

        return null;
    }

    /**
     * Computes the most general unifier and, if one exists, walks the query atom's variables. A
     * variable mapped to a view variable that is itself unmapped gets the reverse mapping added,
     * so the view variable resolves back to the query variable. A variable mapped to a
     * non-variable term is recorded in `toBeBoundMap` for a later bind. Both the returned
     * substitution and `toBeBoundMap` are modified.
     */
    static Substitution getUnifier(final Term theViewHead, final Term theQueryAtom, final Map<Variable, Term> toBeBoundMap) {
        Substitution result = Substitution.mostGeneralUnifier(theViewHead, theQueryAtom);

        if (result != null) {
            Term viewArg;
            for (Variable var : theQueryAtom.getVariables()) {
                if (result.containsKey(var)) {
                    viewArg = result.get(var);
                    if (viewArg.getType() == TermType.VARIABLE) {
                        Variable newVar = (Variable) viewArg;
                        if (!result.containsKey(newVar)) {
                            Substitution.extendSubstitution(result, newVar, var);
                        }
                    } else {
                        //need to bind
                        toBeBoundMap.put(var, viewArg);
                    }
                }
            }
        }
        return result;
    }

    /**
     * AND, OR, ADD and MULTIPLY left-fold over all arguments; for example [a, b, c] with ADD gives
     * add(add(a, b), c), and an empty list fails in `Optional.get`. The comparison and `MATCHES`
     * cases read only the first two arguments, `REPLACE` reads three, `NOT` and `CONST` read one,
     * and `NEW_INDIVIDUAL` reads none.
     */
    static Expression getSWRLBuiltin(final Functions theFunction, final List<Expression> vps) {

        switch (theFunction) {
            case AND:
                return vps.stream().reduce(Expressions::and).get();
            case OR:
                return vps.stream().reduce(Expressions::or).get();
            case NOT:
                return Expressions.not(vps.get(0));
            case ADD:
                return vps.stream().reduce(Expressions::add).get();
            case MULTIPLY:
                return vps.stream().reduce(Expressions::multiply).get();
            case REPLACE:
                Replace aSwrl = Replace.swrl();
                aSwrl.setArgs(Lists.newArrayList(vps.get(0), vps.get(1), vps.get(2)));
                return aSwrl;
            case MATCHES:
                return Expressions.matches(vps.get(0), vps.get(1));
            case EQUAL:
                return Expressions.eq(vps.get(0), vps.get(1));
            case LESS_THAN:
                return Expressions.lt(vps.get(0), vps.get(1));
            case LESS_THAN_OR_EQUAL:
                return Expressions.lte(vps.get(0), vps.get(1));
            case GREATER_THAN:
                return Expressions.gt(vps.get(0), vps.get(1));
            case GREATER_THAN_OR_EQUAL:
                return Expressions.gte(vps.get(0), vps.get(1));
            case NOT_EQUAL:
                return Expressions.ne(vps.get(0), vps.get(1));
            case NEW_INDIVIDUAL:
                return new UUIDFunction();
            case CONST:
                return vps.get(0);
        }
        // Any function without a case yields null, so callers must check the result.
        return null;
    }

    /**
     * Uses the same first-occurrence pairing as `getBindNodesForHead` but only returns the map.
     * For example, (x, y, x) with [a, b, c] gives {x→a, y→b}, and c is left out.
     */
    public static Map<Term, QueryTerm> computeDistinguishedTermMap(final Term theHead, final List<QueryTerm> theSelectVariablesList) {
        Map<Term, QueryTerm> result = Maps.newHashMap();

        int index = 0;
        for (Iterator<Term> it = theHead.getArguments().iterator(); it.hasNext(); ) {
            Term arg = it.next();
            if (result.get(arg) == null) {
                result.put(arg, theSelectVariablesList.get(index));
            }
            ++index;
        }

        return result;
    }
}
