/*
 * Represents a service call during planning: it holds an optional Service together with the
 * service IRI and the body, and forwards term replacement, constant replacement and translation to
 * that service when one is present. It cannot be evaluated. toPhysicalQuery must produce the
 * executable plan node, and that call requires a non-null service. Availability is captured as a
 * supplier at construction and checked each time isClosed is called.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.drasator.stark.IRI;

import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A {@link ServiceQuery} wrapping the {@link Service} implementation.
 *
 * @see ServiceQuery
 */
public class LogicalServiceQuery extends PlanNodeBodyServiceQuery {

    /**
     * May be null; every use below either tests for null first or fails fast.
     */
    protected final Service mService;
    /**
     * With no service, this is a constant true supplier, so such a query never reports itself
     * closed.
     */
    private final BooleanSupplier mAvailability;

    public LogicalServiceQuery(@Nullable final Service theService, final IRI theServiceIri, final PlanNode theBody) {
        this(theService, theServiceIri, theBody, ServiceQueryOptions.EMPTY);
    }

    public LogicalServiceQuery(@Nullable final Service theService,
                               final IRI theServiceIri,
                               final PlanNode theBody,
                               final ServiceQueryOptions theOptions) {
        super(theServiceIri, theBody);
        this.mService = theService;
        // This reads mServiceIri, which the super constructor assigned, so the line must come
        // after the super call.
        this.mAvailability = mService != null ? mService.getAvailability(mServiceIri) : () -> true;

        // The caller's options are copied first and SPARQL_BODY is then overwritten, so any
        // SPARQL_BODY value in theOptions is replaced by what the service reports, or by false
        // without a service.
        this.mOptions.setAll(theOptions);
        this.mOptions.set(ServiceQueryOptions.SPARQL_BODY,
                          mService != null && mService.answersSparqlQueries());
    }

    @Override
    public SolutionIterator evaluate(final ExecutionContext theContext,
                                     final Operator theReachingOperator,
                                     final PlanVarInfo theVarInfo) throws OperatorException {
        // The planner has to call toPhysicalQuery before execution; a logical query that reaches
        // evaluation throws.
        throw new UnsupportedOperationException("Logical service query cannot be evaluated");
    }

    @Override
    public LogicalServiceQuery replaceBody(final PlanNode newBody) {
        // This only narrows the return type; the cast assumes the parent returns a
        // LogicalServiceQuery.
        return (LogicalServiceQuery) super.replaceBody(newBody);
    }

    @Override
    public PlanNode replaceBodyTerms(final PlanNodeVarReplacer termReplacer, final ServicePlanNode node) {
        // A service that declares custom term replacement rewrites the whole node itself;
        // otherwise the inherited body replacement is used.
        if (this.mService != null && this.mService.customTermReplacement()) {
            return this.mService.replaceQueryTerms(termReplacer, node);
        }
        return super.replaceBodyTerms(termReplacer, node);
    }

    public PlanNode toPhysicalQuery(final OptimizationContext theOptimizationContext,
                                    final QueryTerm context,
                                    final IntFunction<String> varNames,
                                    final Function<String, Integer> varAllocator,
                                    final boolean silent) {
        // Translation is delegated completely to the service, passing the body, the context term,
        // the variable naming and allocation functions and the silent flag.
        Preconditions.checkNotNull(this.mService, "Cannot translate logical query without a service");
        return this.mService.translate(theOptimizationContext,
                                       this.mServiceIri,
                                       body(),
                                       context,
                                       varNames,
                                       varAllocator,
                                       silent);
    }

    @Override
    public boolean isClosed() {
        // The supplier is queried on every call, so a change in availability after construction is
        // reflected here.
        return !mAvailability.getAsBoolean();
    }

    @Override
    public PlanNodeBodyServiceQueryBuilder toBuilder() {
        // The builder copies the service, term position predicate, service term and body. build
        // uses the three-argument constructor, so a rebuilt query starts from empty options and
        // has SPARQL_BODY recomputed from the service.
        return new LogicalServiceQueryBuilder()
            .service(this.mService)
            .termPositionPredicate(getTermPositionPredicate())
            .serviceTerm(serviceTerm())
            .body(body());
    }

    public boolean customTermReplacement() {
        return this.mService != null && this.mService.customTermReplacement();
    }

    public boolean supportsConstantReplacement() {
        return this.mService != null && this.mService.supportsConstantReplacement();
    }

    protected static class LogicalServiceQueryBuilder extends PlanNodeBodyServiceQueryBuilder {

        private Service mService;

        public LogicalServiceQueryBuilder service(Service theService) {
            mService = theService;
            return this;
        }

        @Override
        public PlanNodeBodyServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
            // Constants in the body are replaced only when a service exists and supports it;
            // otherwise the builder is returned unchanged.
            return (mService != null && mService.supportsConstantReplacement())
                                                                            ? body(replaceBodyConstants(dictionary, mapping, true))
                                                                            : this;
        }

        @Override
        public LogicalServiceQuery build() {
            // The service term must be a constant whose value is an IRI for the cast below; the
            // assert checks this only when assertions are enabled.
            assert mServiceTerm != null && mServiceTerm.getValue().value() instanceof IRI;

            return new LogicalServiceQuery(mService, (IRI) mServiceTerm.getValue().value(), mBody);
        }
    }
}
