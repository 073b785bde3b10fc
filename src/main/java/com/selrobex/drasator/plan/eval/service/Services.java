/*
 * Builds service registries and a SERVICE query whose endpoint is taken from a variable bound at
 * run time rather than fixed in the plan. VariableServiceQuery stays logical through optimization
 * and needs the service variable bound by its argument. Evaluation creates a VarServiceIterator.
 * For each argument solution it reads the IRI bound to that variable, resolves a Service,
 * translates and runs the body as a child plan, and joins every child result with that argument
 * solution. The child iterator and the current argument solution are shared state between
 * computeNext and close.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Disposables;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.SolutionJoiner;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.security.PasswordFile;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Utility methods for services.
 */
public final class Services {

    /**
     * Throwing here makes even a reflective instantiation fail, so the class is used only through
     * its static methods.
     */
    private Services() {
        throw new AssertionError();
    }

    /**
     * ImmutableSet.copyOf collapses services that are equal to each other, so passing the same
     * service twice registers it once.
     */
    public static ServiceRegistry of(final Service... theServices) {
        return new DefaultServiceRegistry(ImmutableSet.copyOf(theServices));
    }

    public static ServiceRegistry of(final Iterable<? extends Service> theServices) {
        return new DefaultServiceRegistry(ImmutableSet.copyOf(theServices));
    }

    /**
     * The default registry holds exactly one SPARQLService, built with an empty password file and
     * a fresh DrasatorConfiguration.
     */
    public static ServiceRegistry of() {
        // ensure the SPARQL service is registered by default
        return of(new SPARQLService(PasswordFile.empty(), new DrasatorConfiguration()));
    }

    /**
     * theServiceVar is the id of the variable whose binding in each input solution names the
     * endpoint to call.
     */
    public static ServiceQuery varServiceQuery(final Function<IRI, Optional<Service>> theServiceResolver,
                                               final PlanNode theBody,
                                               final int theServiceVar) {
        return new VariableServiceQuery(theBody, theServiceResolver, theServiceVar);
    }

    private static class VariableServiceQuery extends LogicalServiceQuery {
        private final Function<IRI, Optional<Service>> mServiceResolver;
        private final int mServiceVar;
        private final ImmutableSet<Integer> mAllVars;

        VariableServiceQuery(final PlanNode theBody,
                             final Function<IRI, Optional<Service>> theServiceResolver,
                             final int theServiceVar) {
            super(null, null, theBody);
            mServiceResolver = theServiceResolver;
            mServiceVar = theServiceVar;
            // Union of the body's variables and the service variable, e.g. body vars {1, 2} with
            // service var 3 give {1, 2, 3}; if the body already uses the service variable it
            // appears once.
            mAllVars = ImmutableSet.<Integer>builder()
                    .addAll(theBody.getAllVars())
                    .add(mServiceVar)
                    .build();

            // Evaluation depends on theArg to supply the service variable binding, so the query
            // declares that it is evaluated joined with its argument.
            mOptions.set(ServiceQueryOptions.SUPPORTS_JOINS, true);
            mOptions.set(ServiceQueryOptions.JOINED_ARG_ORDER, true);
        }

        @Override
        public ImmutableSet<Integer> getAllVars() {
            return mAllVars;
        }

        /**
         * Only the service variable is assured, because every output comes from an argument
         * solution that binds it; body variables depend on what the resolved service returns.
         */
        @Override
        public ImmutableSet<Integer> getAssuredVars() {
            return ImmutableSet.of(mServiceVar);
        }

        @Override
        public SolutionIterator evaluate(final ExecutionContext theContext, final Operator theArg, final PlanVarInfo theVarInfo) throws OperatorException {
            // evaluate and evaluateSilent differ only in the silent flag, which the iterator
            // forwards to Service.translate.
            return new VarServiceIterator(mServiceResolver, body(), mServiceVar, theArg, theContext, theVarInfo, false);
        }

        @Override
        public SolutionIterator evaluateSilent(final ExecutionContext theContext, final Operator theArg, final PlanVarInfo theVarInfo) throws OperatorException {
            return new VarServiceIterator(mServiceResolver, body(), mServiceVar, theArg, theContext, theVarInfo, true);
        }

        /**
         * The argument operator must bind the service variable, since computeNext reads it from
         * every argument solution.
         */
        @Override
        public Set<Integer> getRequiredInputBindings() {
            return Collections.singleton(mServiceVar);
        }

        @Override
        public QueryTerm serviceTerm() {
            return Expressions.variable(mServiceVar);
        }

        /**
         * Keeps the resolver and service variable; the constructor recomputes mAllVars from the
         * new body.
         */
        @Override
        public VariableServiceQuery replaceBody(final PlanNode newBody) {
            return new VariableServiceQuery(newBody, mServiceResolver, mServiceVar);
        }

        /**
         * The optimization context, variable names and allocator are not used here: this logical
         * query is wrapped unchanged in a service node, and each concrete endpoint is translated
         * later, per argument solution, in initIteratorForService.
         */
        @Override
        public PlanNode toPhysicalQuery(final OptimizationContext theOptimizationContext,
                                        final QueryTerm context,
                                        final IntFunction<String> varNames,
                                        final Function<String, Integer> varAllocator,
                                        final boolean silent) {
            return PlanNodes.service()
                    .query(this)
                    .silent(silent)
                    .context(context).build();
        }

        @Override
        public PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder toBuilder() {
            // Copies var, resolver and body so that build() on the unchanged builder recreates an
            // equivalent query.
            return new VariableServiceQueryBuilder()
                    .var(mServiceVar)
                    .resolver(mServiceResolver)
                    .body(body());
        }

        private static class VariableServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {

            private Function<IRI, Optional<Service>> mServiceResolver;

            private int mServiceVar;

            VariableServiceQueryBuilder resolver(final Function<IRI, Optional<Service>> theServiceResolver) {
                mServiceResolver = theServiceResolver;
                return this;
            }

            public VariableServiceQueryBuilder var(int theServiceVar) {
                mServiceVar = theServiceVar;
                return this;
            }

            @Override
            public LogicalServiceQuery build() {
                // mBody comes from the superclass builder; if resolver or var was never set, the
                // query gets a null resolver or variable 0.
                return new VariableServiceQuery(mBody, mServiceResolver, mServiceVar);
            }
        }
    }

    private static final class VarServiceIterator extends AbstractIterator<Solution> implements SolutionIterator<Solution> {

        private final Function<IRI, Optional<Service>> mServiceResolver;
        private final PlanNode mBody;
        private final Integer mServiceVar;
        private final Operator mArg;
        private final ExecutionContext mContext;
        private final PlanVarInfo mVarInfo;
        private final boolean mIsSilent;

        /**
         * Starting with an empty iterator makes the first computeNext go straight to pulling an
         * argument solution.
         */
        private SolutionIterator<?> mCurrIterator = SolutionIterator.empty();
        private final SolutionJoiner mJoiner;
        /**
         * The argument solution that results from mCurrIterator are joined with; it is replaced
         * each time a new argument solution is pulled.
         */
        private Solution mArgSoln;

        VarServiceIterator(final Function<IRI, Optional<Service>> theServiceResolver,
                           final PlanNode theBody,
                           final Integer theServiceVar,
                           final Operator theArg,
                           final ExecutionContext theContext,
                           final PlanVarInfo theVarInfo,
                           final boolean theIsSilent) {
            mServiceResolver = theServiceResolver;
            mBody = theBody;
            mServiceVar = theServiceVar;
            mArg = theArg;
            mContext = theContext;
            mVarInfo = theVarInfo;
            mIsSilent = theIsSilent;

            // The joiner merges a service result over the body's variables with the argument
            // solution; join returns null when the two disagree, and computeNext skips those.
            mJoiner = theContext.getSolutionFactory().createSolutionJoiner(mBody.getAllVars(), mArg.getVars());

            // Paired with markReleased in close.
            Disposables.markCreated(this);
        }

        @Override
        public SortType getSortType() {
            // Results are produced grouped by argument solution in argument order, so the
            // argument's sort is reported only when it is compatible with the service variable,
            // otherwise the output is unsorted.
            if (mArg.getSortType().isCompatible(mServiceVar)) {
                return mArg.getSortType();
            }
            else {
                return SortType.UNSORTED;
            }
        }

        @Override
        public void close() throws RuntimeException {
            Disposables.markReleased(this);
            if (mCurrIterator != null) {
                mCurrIterator.close();
            }
        }

        private void initIteratorForService(final Service svc, final IRI serviceIri) {
            // A builder seeded from mVarInfo lets translation name and allocate new variables
            // through getName and addVar without changing mVarInfo itself.
            PlanVarInfo.Builder varInfo = PlanVarInfo.builder(mVarInfo);
            PlanNode planForService = svc.translate(mContext,
                                                    serviceIri,
                                                    mBody,
                                                    null,
                                                    varInfo::getName,
                                                    varInfo::addVar,
                                                    mIsSilent);
            // The translated plan is optimized and executed as a child plan over the active
            // graph's query dataset with the extended variable info; computeNext has already
            // closed the previous child iterator.
            mCurrIterator = mContext.optimizeAndExecuteChild(Plan.create(planForService, mContext.getCachedActiveGraph().getQueryDataset(), varInfo.build()));
        }

        @Override
        protected Solution computeNext() {
            // Loops until a joined result is found or the argument is exhausted, since a child
            // iterator may be empty or all of its results may fail to join.
            while (true) {
                if (!mCurrIterator.hasNext()) {
                    mCurrIterator.close();
                    if (!mArg.hasNext()) {
                        return endOfData();
                    }
                    else {
                        mArgSoln = mArg.next();
                        // The solution holds a dictionary id for the service variable, which the
                        // mappings turn back into a Value.
                        Value val = mContext.getMappings().getValue(mArgSoln.get(mServiceVar));

                        if (!(val instanceof IRI)) {
                            // A non-IRI binding, such as a literal, fails here whether or not the
                            // query is silent.
                            throw new IllegalArgumentException("Invalid value bound to service IRI: " + val);
                        }

                        IRI aServiceIri = (IRI) val;

                        // When the resolver finds no service, no child iterator is started, so
                        // this argument solution produces no output.
                        mServiceResolver.apply(aServiceIri)
                                .ifPresent(svc -> initIteratorForService(svc, aServiceIri));
                    }
                } else {
                    Solution svcSoln = mCurrIterator.next();
                    Solution joinedSoln = mJoiner.join(svcSoln, mArgSoln);
                    // A null join means the service result conflicts with the argument solution,
                    // and the loop moves to the next result.
                    if (joinedSoln != null) {
                        return joinedSoln;
                    }
                }
            }
        }
    }
}
