/*
 * Base type for an evaluable SERVICE call in a query plan, holding the service IRI, a cached
 * cardinality, namespaces and per-instance options. Subclasses supply the three-argument evaluate,
 * the variable sets and explain output; the other evaluate and evaluateSilent overloads all end in
 * that one method. Cardinality flows in from hints or setCardinality and is read back by
 * estimateCardinality, distinctValues and alternativeDistinctValues. Join support is decided from
 * options plus the required-input and required-unbound sets. toBuilder by default returns a
 * builder that hands back this same instance unchanged.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.index.statistics.CardinalityEstimations;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.LazyValues;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.HandleCardinalityHints;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;

import java.util.Collections;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

public abstract class ServiceQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceQuery.class);

    /**
     * Fallback returned by estimateCardinality when no verified hint is given and no known
     * cardinality is stored: 10000 rows with random accuracy. It is returned but never stored, so
     * mCardinality stays unknown afterwards.
     */
    public static final Cardinality DEFAULT_CARDINALITY = Cardinality.of(10000.0, Accuracy.RANDOM);

    final IRI mServiceIri;

    /**
     * Starts unknown and changes only through setCardinality, which estimateCardinality also calls
     * when a verified hint arrives. The default distinct-values function asserts this is known
     * before returning it.
     */
    protected Cardinality mCardinality = Cardinality.UNKNOWN;

    Iterable<Namespace> mNamespaces = Namespaces.DEFAULT;

    /**
     * Filled by ServiceQueryOptions.defaultOptions, so every listed option has its default value
     * here; its set method clamps BATCH_SIZE to the range 0 to 10000.
     */
    protected final ServiceQueryOptions mOptions;

    /**
     * The IRI may be null; serviceTerm then returns null instead of a constant term.
     */
    public ServiceQuery(IRI theServiceIri) {
        this.mServiceIri = theServiceIri;
        this.mOptions = ServiceQueryOptions.defaultOptions();
    }

    //Default implementation: assume there are duplicates coming from a service
    public boolean hasDuplicates() {
        return true;
    }

    public abstract SolutionIterator<?> evaluate(ExecutionContext context, Operator arg, PlanVarInfo varInfo)
            throws OperatorException;

    /**
     * Ignores theArgAssuredVars and forwards to the abstract three-argument evaluate; a subclass
     * must override this overload to make use of the assured variables.
     */
    public SolutionIterator<?> evaluate(final ExecutionContext theContext,
                                        final Operator theArg,
                                        final PlanVarInfo theVarInfo,
                                        Set<Integer> theArgAssuredVars)
            throws OperatorException {
        return evaluate(theContext, theArg, theVarInfo);
    }

    public SolutionIterator<?> evaluateSilent(final ExecutionContext theContext,
                                              final Operator theArg,
                                              final PlanVarInfo theVarInfo)
            throws OperatorException {
        // Any Exception, checked or unchecked, is caught here. It is logged with the service IRI
        // and replaced by an iterator holding exactly one solution that binds no variables.
        // Joining with such a solution leaves the other side's solutions as they are, which is how
        // a SILENT service failure behaves in SPARQL.
        try {
            return evaluate(theContext, theArg, theVarInfo);
        }
        catch (Exception ex) {
            LOGGER.warn("Error during evaluation of service query on: {}", mServiceIri, ex);
            return SolutionIterator.of(theContext.getSolutionFactory()
                    .variables(Collections.emptySet())
                    .newSolution());
        }
    }

    /**
     * Drops theArgAssuredVars and calls the three-argument evaluateSilent. That path reaches the
     * three-argument evaluate, so an override of the four-argument evaluate is not used on the
     * silent path.
     */
    public SolutionIterator<?> evaluateSilent(final ExecutionContext theContext,
                                              final Operator theArg,
                                              final PlanVarInfo theVarInfo,
                                              Set<Integer> theArgAssuredVars)
            throws OperatorException {
        return evaluateSilent(theContext, theArg, theVarInfo);
    }

    public LazyValues generatesValues() {
        return LazyValues.Yes;
    }

    public abstract ImmutableSet<Integer> getAssuredVars();

    /**
     * Subject, predicate, object and context variable sets are empty unless a subclass overrides
     * them.
     */
    public ImmutableSet<Integer> getSubjectVars() {
        return ImmutableSet.of();
    }

    public ImmutableSet<Integer> getPredicateVars() {
        return ImmutableSet.of();
    }

    public ImmutableSet<Integer> getObjectVars() {
        return ImmutableSet.of();
    }

    public ImmutableSet<Integer> getContextVars() {
        return ImmutableSet.of();
    }

    public abstract ImmutableSet<Integer> getAllVars();

    public abstract String explain(PlanVarInfo varInfo, QueryTermRenderer renderer);

    /**
     * Return a detailed explanation for this service used for verbose query explain
     *
     * @param varInfo the service query varInfo
     * @param renderer query term renderer
     * @return verbose explanation that includes subqueries (or external service query details).
     */
    public abstract String explainVerbose(PlanVarInfo varInfo, QueryTermRenderer renderer);

    /**
     * Wraps the IRI as a constant term and returns null when there is no IRI. ServiceTranslator
     * calls isVariable on this result, so a query routed there needs a non-null IRI.
     */
    public QueryTerm serviceTerm() {
        if (mServiceIri != null) {
            return Expressions.constant(mServiceIri);
        }

        return null;
    }

    /**
     * Both required sets default to empty. canServiceJoin and getUnsatisfiableConstraintsMessage
     * read them, so an override changes join eligibility and the error text.
     */
    public Set<Integer> getRequiredInputBindings() {
        return Collections.emptySet();
    }

    public Set<Integer> getRequiredUnboundOutputs() {
        return Collections.emptySet();
    }

    /**
     * Checks run in a fixed order: a verified cardinality hint in options, then a known stored
     * cardinality, then the default. Null options skip straight to the stored value.
     */
    public Cardinality estimateCardinality(ConnectableConnection conn, Options options) {
        // if cardinality hint comes from options, store it and use it.
        if (options != null && options.get(HandleCardinalityHints.CARDINALITY_HINT).isVerified()) {
            // Storing the hint means a later call with no options still returns it through the
            // isKnown branch.
            setCardinality(options.get(HandleCardinalityHints.CARDINALITY_HINT));
            return mCardinality;
        }

        // use the cardinality attached to this node if it is known already
        if (mCardinality.isKnown()) {
            return mCardinality;
        }

        return DEFAULT_CARDINALITY;
    }

    public Cardinality getCardinality() {
        return mCardinality;
    }

    public ServiceQuery setCardinality(Cardinality theCardinality) {
        this.mCardinality = theCardinality;
        return this;
    }

    /**
     * Delegates to the function held in the DEFAULT_DISTINCT_VALUES_ESTIMATION option. The default
     * function ignores theVar and returns the whole cardinality; with assertions enabled it fails
     * if called before the cardinality is known.
     */
    public Cardinality distinctValues(int theVar) {
        return mOptions.get(ServiceQueryOptions.DEFAULT_DISTINCT_VALUES_ESTIMATION)
                .apply(this, theVar);
    }

    /**
     * Returns the total cardinality for any variable, the same value the default estimation
     * function gives.
     */
    public Cardinality alternativeDistinctValues(int theVar) {
        return getCardinality();
    }

    /**
     * Unwraps the connection as an IndexConnection and calls get on the result, so the connection
     * must provide one. The estimate itself comes from CardinalityEstimations using this query,
     * the joined node and the index reader.
     */
    public Cardinality estimateJoinCardinality(ConnectableConnection conn, Options options, PlanNode joined) {
        IndexReader reader = conn.as(IndexConnection.class).get().getReader();
        return CardinalityEstimations.defaultServiceQueryJoinCardinality(this,
                                                                         joined,
                                                                         reader);
    }

    /**
     * ServiceTranslator's reuse decision checks this flag: any closed service query forces the
     * cached plan to be replaced.
     */
    public boolean isClosed() {
        return false;
    }

    //region options support

    public final boolean isBodySparqlQuery() {
        // These option-backed flags default to false because defaultOptions copies each option's
        // default value.
        return this.get(ServiceQueryOptions.SPARQL_BODY);
    }

    public final boolean supportsJoinArgument() {
        return this.get(ServiceQueryOptions.SUPPORTS_JOINS);
    }

    /**
     * Returns true if the passed argument can be joined in the service by means of an injected `values` block
     */
    public boolean canServiceJoin(PlanNode arg) {
        // Without join support the batch size must still be its default of 0, and this is
        // asserted. With support, joining is refused if any variable the service requires to stay
        // unbound is produced by arg. Example: required unbound outputs {3} and arg variables {1,
        // 3} give the intersection {3}, so the result is false.
        if (!supportsJoinArgument()) {
            assert this.get(ServiceQueryOptions.BATCH_SIZE) == 0;
            return false;
        }

        // We cannot inject a batch of values if the join provides values also for the build, non-join part.
        // This should be checks again when attempting to join: if this is needed the join operator must be skipped
        // entirely.
        return Sets.intersection(getRequiredUnboundOutputs(), arg.getAllVars()).isEmpty();
    }

    /**
     * @return true if the service query preserves the order when injecting join values and satisfies join order
     * guarantees, regardless the service uses an in-order join or not.
     */
    public final boolean preservesJoinArgumentOrdering() {
        return this.get(ServiceQueryOptions.JOINED_ARG_ORDER);
    }

    //endregion

    public void setNamespaces(final Iterable<Namespace> theNamespaces) {
        mNamespaces = theNamespaces;
    }

    public Iterable<Namespace> getNamespaces() {
        return mNamespaces;
    }

    //region options boilerplate

    public final Options getOptions() {
        return mOptions;
    }

    public final <T> T get(Option<T> theOption) {
        return mOptions.get(theOption);
    }

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object obj);
    //endregion

    public ServiceQueryBuilder toBuilder() {
        // The noop builder ignores replaceConstants and varNames, and build returns this very
        // instance, so queries without their own builder pass through constant replacement
        // unchanged.
        return ServiceQueryBuilder.noop(this);
    }

    /**
     * Base for rebuilding a query with new constants or variable names. replaceConstants is a
     * no-op unless overridden, while varNames and build must be supplied by each subclass.
     */
    public static abstract class ServiceQueryBuilder {

        protected QueryTerm mServiceTerm;

        static ServiceQueryBuilder noop(ServiceQuery query) {
            return new ServiceQueryBuilder() {
                @Override
                public ServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping,
                                                            boolean performValidation) {
                    return this;
                }

                @Override
                public ServiceQueryBuilder varNames(final IntFunction<String> varNames) {
                    return this;
                }

                @Override
                public ServiceQuery build() {
                    return query;
                }
            };
        }

        /**
         * Stores the term for subclass builders to use; the noop builder's build ignores it.
         */
        public ServiceQueryBuilder serviceTerm(QueryTerm term) {
            this.mServiceTerm = term;
            return this;
        }

        public ServiceQueryBuilder replaceConstants(MappingDictionary dictionary,
                                                    UnaryOperator<Constant> mapping,
                                                    boolean performValidation) {
            return this;
        }

        public abstract ServiceQueryBuilder varNames(IntFunction<String> varNames);

        public abstract ServiceQuery build();

    }

    /**
     * Interface to estimate the number of distinct values of a target variable by a sub-query.
     */
    @FunctionalInterface
    public interface DistinctValuesEstimationFunction {

        /**
         * Gives the estimated number of distinct values of variable var for the given query; the
         * options hold one such function.
         */
        Cardinality apply(ServiceQuery query, int var);
    }

    /**
     * Maps each variable id to its name and joins the names with ", ", for example ids {0, 2}
     * named s and o render as "s, o". The required inputs and required unbound outputs are
     * formatted this way, followed by the plain explain output.
     */
    public String getUnsatisfiableConstraintsMessage(final PlanVarInfo varInfo) {
        final Function<Set<Integer>, String> buildVarsString = vars -> vars.stream()
                .map(varInfo::getName)
                .collect(Collectors.joining(", "));
        return String.format(
                "Unable to bind input variables (%s) while keeping output variables (%s) unbound for \n%s",
                buildVarsString.apply(getRequiredInputBindings()),
                buildVarsString.apply(getRequiredUnboundOutputs()),
                explain(varInfo, new QueryTermRenderer(varInfo))
        );
    }
}
