/*
 * Shared evaluation for list service queries. A constant list term gives a single iterator. A list
 * variable that is bound by the input operator gives one iterator per input solution, whose
 * solutions extend that input solution. Subclasses supply listTerm, params and createIterator. The
 * list variable is declared as a required input binding, and the variables in params as outputs
 * that must be unbound.
 */
package com.selrobex.drasator.plan.eval.service.list;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionExtender;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQueryOptions;
import com.selrobex.drasator.plan.filter.Expressions;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;

public abstract class RdfListServiceQuery extends PlanNodeBodyServiceQuery {

    public RdfListServiceQuery(final IRI theServiceIri, final PlanNode body) {
        super(theServiceIri, body);
        // Every list service query enables join support in its options.
        mOptions.set(ServiceQueryOptions.SUPPORTS_JOINS, true);
    }

    @Override
    public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
        List<QueryTerm> params = params();
        if (listTerm().isConstant()) {
            // With a constant list, each solution starts fresh and carries only the variables
            // found in params.
            return createIterator(theContext, body().getSortType(), listTerm(), params,
                                  () -> theContext.getSolutionFactory().variables(ListFunctionIterator.extractVars(params)).newSolution());
        }
        else if (theArg != null && theArg.getVars().contains(listTerm().getName())) {
            // Solutions from a variable list carry both the input's variables and the params'
            // variables.
            Set<Integer> extendedVars = Sets.union(theArg.getVars(), ListFunctionIterator.extractVars(params));
            SolutionExtender extender = theContext.getSolutionFactory().createSolutionExtender(extendedVars);
            return SolutionIterator.flatten(Streams.stream(theArg).map(s -> {
                // An id of 0 in a solution means the variable is unbound; such input throws
                // IllegalArgumentException.
                Preconditions.checkArgument(s.get(listTerm().getName()) != 0L,
                "Unbound list variables are not supported");
                // The bound id is turned back into its value and wrapped as a constant, so
                // createIterator always receives a constant list term.
                Value v = s.getValue(listTerm().getName(), theContext.getMappings()).value();
                QueryTerm subj = Expressions.constant(v);
                // Each inner iterator starts from a copy of the input solution extended with the
                // new variables. flatten chains the per-input iterators in input order.
                return Streams.stream(createIterator(theContext, body().getSortType(), subj, params, () -> extender.extend(s)));
            }));
        }
        else {
            // A list variable that no input operator binds cannot be walked.
            throw new java.lang.IllegalStateException("Unbound list variables are not supported");
        }
    }

    @Override
    public Set<Integer> getRequiredInputBindings() {
        QueryTerm list = listTerm();
        // Only a variable list term must be supplied by input; a constant list term needs no input
        // binding.
        return list.isVariable() ? Collections.singleton(list.getName()) : Collections.emptySet();
    }

    @Override
    public Set<Integer> getRequiredUnboundOutputs() {
        return ListFunctionIterator.extractVars(params());
    }

    /**
     * The term denoting the list to be searched
     */
    public abstract QueryTerm listTerm();

    /**
     * The (optional) term(s) to search for in the list
     */
    public abstract List<QueryTerm> params();

    /**
     * Creates a list iterator over the given list, allowing for either static or dynamic retrieval of the list contents
     */
    public abstract SolutionIterator<Solution> createIterator(ExecutionContext theContext, SortType theSortType,
                                                              QueryTerm theList, List<QueryTerm> theParams,
                                                              Supplier<Solution> theSolutionInitializer);

}
