package com.selrobex.drasator.virtual;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.service.Service;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.opt.CoalesceVirtualServiceQueries;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.name.Named;

/**
 * {@link Service} implementation that queries virtual graphs
 */
public final class VirtualGraphService implements Service {

    private static final Logger LOGGER = LoggerFactory.getLogger(VirtualGraphService.class);
    private final VirtualGraphRegistry mRegistry;

    /**
     * The binding name selects the registry bound as "SecuredVirtualGraphRegistry.unsecured"
     * instead of the default registry binding.
     */
    @Inject
    public VirtualGraphService(@Named("SecuredVirtualGraphRegistry.unsecured") VirtualGraphRegistry theRegistry) {
        mRegistry = theRegistry;
    }

    public VirtualGraphRegistry getRegistry() {
        return this.mRegistry;
    }

    @Override
    public boolean canEvaluate(IRI iri) {
        // Only virtual IRIs are looked up. Any other IRI, an unknown graph or an unavailable graph
        // all give false.
        if (Values.isVirtual(iri)) {
            VirtualGraph aVg = mRegistry.getGraph(iri);

            if (aVg != null) {
                return aVg.isAvailable();
            }
        }

        return false;
    }

    @Override
    public boolean supportsConstantReplacement() {
        return false;
    }

    @Override
    public boolean answersSparqlQueries() {
        return true;
    }

    @Override
    public BooleanSupplier getAvailability(IRI serviceIri) {
        ExtendedVirtualGraph aVg = mRegistry.getGraph(serviceIri);
        // The method reference is bound to the graph object found now. A graph removed or replaced
        // in the registry later is not seen by this supplier. A graph missing at this call gives a
        // supplier that is always false.
        return aVg == null ? () -> false : aVg::isAvailable;
    }

    @Override
    public boolean isAccessibleFrom(String database, IRI serviceIri) {
        ExtendedVirtualGraph vg = mRegistry.getGraph(serviceIri);
        if (vg == null) {
            return false;
        }
        // Both null and "*" mean the graph can be reached from every database. Any other value
        // must equal the database name exactly.
        String serviceDatabase = vg.getDatabase();
        // If database is not given for VG, by default service available for all databases
        return serviceDatabase == null || serviceDatabase.equals("*") || serviceDatabase.equals(database);
    }

    @Override
    public PlanNode translate(OptimizationContext theOptimizationContext, IRI iri, PlanNode body, QueryTerm context, IntFunction<String> varNames, Function<String, Integer> varAllocator, boolean silent) {
        // The context term is dropped; this form behaves the same as the overload without it.
        return translate(theOptimizationContext, iri, body, varNames, varAllocator, silent);
    }

    @Override
    public PlanNode translate(OptimizationContext theOptimizationContext, IRI iri, PlanNode body, IntFunction<String> varNames, Function<String, Integer> varAllocator, boolean silent) {

        // adding a hint value to allow for safely applying this VG coalescing more than once.
        OptimizationContext aOptimizationContext = theOptimizationContext.toBuilder()
                .set(CoalesceVirtualServiceQueries.IGNORE_FILTER_HINTS, true).build();

        return translateInternal(theOptimizationContext.getExecutionContext(), iri, body, varNames,
                                 varAllocator, silent, (translated) -> {

                    // Plans seen so far, compared with PlanNode equals and hashCode. A repeat
                    // means the coalescing has reached a fixed point or is cycling.
                    Set<PlanNode> priorTransformations = new HashSet<>();

                    // apply the coalescing repeatedly until a plan repeats or the iteration limit is hit
                    int iterations = 0;
                    // Runs at most ITERATION_LIMIT passes. A pass whose result was already seen
                    // ends the loop early, without the trace output.
                    do {

                        priorTransformations.add(translated);
                        translated = (new CoalesceVirtualServiceQueries()).optimizeNode(translated,
                                                                                        aOptimizationContext);

                        if (priorTransformations.contains(translated)) {
                            break;
                        }

                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("Intermediate translation step: {}", PlanUtil.toString(translated));
                        }
                    } while (++iterations < ITERATION_LIMIT);
            
                    // Instead of throwing when the iteration limit is reached we log a warning and return
                    // whatever we got.
                    if (iterations >= ITERATION_LIMIT) {
                        // Reached only when every pass produced a new plan. The last plan is
                        // returned as is.
                        LOGGER.warn("Iteration limit reached.");
                    }

                    return translated;
                });
    }

    @Override
    public PlanNode translate(ExecutionContext theExecutionContext, IRI iri, PlanNode body, IntFunction<String> varNames, Function<String, Integer> varAllocator, boolean silent) {
        // The execution-time path applies no coalescing; its post-processing is the identity.
        return translateInternal(theExecutionContext, iri, body, varNames, varAllocator, silent, Function.identity());
    }

    /**
     * Translate a <code>body</code> of SPARQL query from a service call to <code>iri</code> using the virtual graph
     * registered under <code>iri</code>, then apply <code>postProcess</code> to the result.
     *
     * @param iri the name of the virtual graph to query
     * @param body the body of the SPARQL query
     * @param varNames variable naming scheme
     * @param varAllocator variable allocation scheme
     * @param silent whether to throw an error on evaluation problems
     * @param postProcess the transformation applied to the translated plan
     * @return the translated plan node.
     */
    private PlanNode translateInternal(ExecutionContext theExecutionContext, IRI iri, PlanNode body, IntFunction<String> varNames, Function<String, Integer> varAllocator, boolean silent, Function<PlanNode, PlanNode> postProcess) {

        // Lookup the virtual graph and obtain the translator.
        ExtendedVirtualGraph aVg = mRegistry.getGraph(iri);

        // Delegate the translation to it.
        PlanNode translated = aVg.translate(theExecutionContext, iri, body, varNames, varAllocator, silent);

        // The guard avoids building plan strings when debug is off. This message shows the plan
        // before post-processing.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Translated virtual graph service query:\n" +
                        PlanUtil.toString(body) +
                        "\nTranslated plan:\n" +
                        PlanUtil.toString(translated));
        }
        
        // In the optimization path this runs the coalescing loop. aVg above is used without a null
        // check, so the graph must be registered under iri.
        translated = postProcess.apply(translated);
        
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Translated plan after post-processing:\n" +
                        PlanUtil.toString(translated));
        }

        return translated;
    }

    /**
     * Upper bound on coalescing passes per translation; see the warning in translate.
     */
    private static final int ITERATION_LIMIT = 20;

}
