/*
 * Evaluates a frequency scan whose subject is the term and whose object is a frequency variable,
 * as a service query that binds that variable to each term's count. The subclass supplies a
 * TermFrequencyProvider, which is created on the first evaluate and then reused. evaluate picks
 * one of three paths. A constant term yields one solution. A term variable bound by the argument
 * operator is looked up for each argument solution. Otherwise every frequency comes from the
 * provider. Each count becomes a literal that is added to the mapping dictionary, and the solution
 * stores the id that the dictionary returns.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

abstract class TermFrequencyServiceQuery extends PlanNodeBodyServiceQuery {
    final QueryTerm mTerm;
    final int mFrequencyVar;

    private TermFrequencyProvider mFrequencyProvider;

    /**
     * Create a new term frequency service query.
     *  @param theServiceIRI the service IRI
     * @param theFrequencyScan the frequency scan forming the body of the service query
     */
    TermFrequencyServiceQuery(IRI theServiceIRI, ScanNode theFrequencyScan) {
        super(theServiceIRI, theFrequencyScan);
        // Only a variable can receive the computed count, so a constant object fails here with an
        // IllegalArgumentException.
        Preconditions.checkArgument(theFrequencyScan.getObject().isVariable(), "Frequency term must be a variable but got " + theFrequencyScan.getObject());
        mTerm = theFrequencyScan.getSubject();
        mFrequencyVar = theFrequencyScan.getObject().getName();
    }

    @Override
    public Set<Integer> getRequiredUnboundOutputs() {
        // The frequency variable must arrive unbound, because this query writes it.
        return Collections.singleton(mFrequencyVar);
    }

    /**
     * The provider is cached from the first call's context, so later calls with a different
     * context still reuse it.
     */
    private TermFrequencyProvider getFrequencyService(ExecutionContext theContext) {
        if (mFrequencyProvider != null) {
            return mFrequencyProvider;
        }

        return mFrequencyProvider = createFrequencyProvider(theContext);
    }

    abstract TermFrequencyProvider createFrequencyProvider(ExecutionContext theContext);

    @Override
    public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
        TermFrequencyProvider aFrequencyProvider = getFrequencyService(theContext);
        MappingDictionary aDictionary = theContext.getMappings();

        if (mTerm.isConstant()) {
            // one solution, frequency for the constant term
            Solution aSoln = theContext.getSolutionFactory().variables(Collections.singleton(mFrequencyVar)).newSolution();
            // The constant term is looked up by its dictionary index rather than by a variable
            // name.
            Literal aCount = Values.literal(aFrequencyProvider.getFrequency(mTerm.getIndex(), theContext));
            aSoln.set(mFrequencyVar, aDictionary.add(aCount));
            return SolutionIterator.of(aSoln);
        }

        else if (theArg != null && theArg.getVars().contains(mTerm.getName())) {
            // unbound term, bound arg
            Solution aSoln = theContext.getSolutionFactory().variables(ImmutableSet.of(mTerm.getName(), mFrequencyVar)).newSolution();

            // Each argument solution is mapped to a stream of results, and the streams are
            // flattened into one iterator.
            return SolutionIterator.flatten(Streams.stream(theArg)
                                                   .map(s -> {
                                                       long aTerm = s.get(mTerm.getName());
                                                       // An id of 0 means this argument solution leaves the
                                                       // term unbound, so every frequency for the term
                                                       // variable is streamed instead of a single lookup.
                                                       if (aTerm != 0) {
                                                           Literal aCount = Values.literal(aFrequencyProvider.getFrequency(aTerm, theContext));
                                                           aSoln.set(mTerm.getName(), aTerm);
                                                           aSoln.set(mFrequencyVar, aDictionary.add(aCount));
                                                           return Stream.of(aSoln);
                                                       }
                                                       else {
                                                           return aFrequencyProvider.getFrequencies(mTerm.getName(), mFrequencyVar, theContext);
                                                       }
                                                   }));
        }
        else { // unbound term, unbound frequency
            // This path runs when there is no argument, or when the argument never binds the term
            // variable.
            return SolutionIterator.of(aFrequencyProvider.getFrequencies(mTerm.getName(), mFrequencyVar, theContext));
        }
    }
}
