package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReplaceConstantsNodeVisitor;
import com.selrobex.drasator.plan.cache.TermPositionPredicate;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.AssignConstantIds;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * <p>
 * Represents a service query whose body is a plan node, so that constants can be threaded through the
 * query body.
 * </p>
 */
public abstract class PlanNodeBodyServiceQuery extends ServiceQuery {

    private final PlanNode mBody;

    public PlanNodeBodyServiceQuery(IRI theServiceIri, PlanNode body) {
        super(theServiceIri);
        mBody = body;
    }

    @Override
    public ImmutableSet<Integer> getSubjectVars() {
        return mBody.getSubjectVars();
    }

    @Override
    public ImmutableSet<Integer> getPredicateVars() {
        return mBody.getPredicateVars();
    }

    @Override
    public ImmutableSet<Integer> getObjectVars() {
        return mBody.getObjectVars();
    }

    @Override
    public ImmutableSet<Integer> getContextVars() {
        return mBody.getContextVars();
    }

    /**
     * The body of the query
     *
     * @return the body
     */
    public PlanNode body() {
        return mBody;
    }

    /**
     * Create a new {@link PlanNodeBodyServiceQuery} where the body has been replaced with
     * <code>newBody</code>.
     *
     * @param newBody
     *
     * @return a plan node body service query.
     */
    public PlanNodeBodyServiceQuery replaceBody(PlanNode newBody) {
        return toBuilder().body(newBody).build();
    }

    /**
     * Apply the replacements in <code>termReplacer</code> and return a new plan node service query.
     *
     * @param termReplacer the term replacer
     * @param node the node to replace the body terms in
     *
     * @return a replaced body term service plan node.
     */
    public PlanNode replaceBodyTerms(PlanNodeVarReplacer termReplacer, ServicePlanNode node) {
        // Required unbound outputs must stay variables in the body, because the service returns
        // them. When there are none, every replacement can go straight into the body and no
        // equality filters are needed.
        Set<Integer> outVars = getRequiredUnboundOutputs();
        if (outVars.isEmpty()) {
            // We can perform the replacements without using filters.
            boolean insertBind = termReplacer.isInsertBind();
            // insertBind(false) changes the caller's replacer itself, so its previous setting is
            // saved first and put back once the new node is built.
            PlanNode result = node.toBuilder()
                    .query(replaceBody(termReplacer
                            .insertBind(false)
                            .replace(mBody)))
                    .build();
            termReplacer.insertBind(insertBind); // Restore the replacer's original insertBind.
            return result;
        }
        else {
            return replaceBodyTerms(termReplacer, node, outVars);
        }
    }

    /**
     * Apply the replacements in <code>termReplacer</code> and return a new plan node service query.
     *
     * @param termReplacer the term replacer
     * @param node the node to replace the body terms in
     *
     * @param nonReplaceableVars the output vars that cannot be replaced, will be joined with '='
     * constraints
     *
     * @return a replaced body term service plan node.
     */
    public PlanNode replaceBodyTerms(PlanNodeVarReplacer termReplacer, ServicePlanNode node, Set<Integer> nonReplaceableVars) {

        Map<QueryTerm, QueryTerm> varMapping = Maps.newHashMap();
        PlanNodeVarReplacer.FilterBuilder filterBuilder = new PlanNodeVarReplacer.FilterBuilder();
        MutableBoolean replacements = new MutableBoolean(false);
        mBody.getAllVars().forEach(var -> {
            Variable bodyVar = Expressions.variable(var);
            QueryTerm replacement = termReplacer.getReplacement(bodyVar);
            if (replacement != null) {
                // An output var bound to a constant is kept in the body and wrapped as var =
                // constant. Substituting it would drop it from the service's results.
                if (nonReplaceableVars.contains(var)) {
                    // Can't replace yet...the var is technically an output of the query, replace it with an equivalent filter
                    filterBuilder.add(Expressions.eq(bodyVar, replacement));
                }
                else {
                    varMapping.put(bodyVar, replacement);
                }
                replacements.setValue(true);
            }
        });
        // When no body var has a replacement, the same node instance is returned without building
        // anything.
        if (replacements.isFalse()) {
            // Nothing to do, return early
            return node;
        }

        // The copy receives only varMapping, which leaves out the non-replaceable output vars.
        // Those stay variables in the new body and are constrained by the filter instead. Working
        // on a copy also leaves termReplacer's insertBind setting unchanged.
        PlanNodeVarReplacer replacer = termReplacer
                .copy(varMapping)
                .insertBind(false);
        PlanNode newBody = replacer.replace(mBody);
        ServicePlanNode serviceNode = node.toBuilder().query(replaceBody(newBody)).build();
        // The filter wraps the whole service node, so it applies to the rows the service returns.
        return filterBuilder.isEmpty()
                ? serviceNode
                : filterBuilder.build(serviceNode);
    }

    /*
     * @see com.selrobex.drasator.plan.eval.service.ServiceQuery#getAssuredVars()
     */
    @Override
    public ImmutableSet<Integer> getAssuredVars() {
        return body().getAssuredVars();
    }

    /**
     * This method determines the set of variables that are actually in play within the query. Some of
     * these variables might be bound and thus not actually returned from the query. Some might be
     * bound through the input relation and so are not technically <code>mentioned</code> in the
     * query.
     *
     * @return a set of the variables within the query
     */
    @Override
    public ImmutableSet<Integer> getAllVars() {
        return body().getAllVars();
    }

    @Override
    public String explain(PlanVarInfo theVarInfo, QueryTermRenderer renderer) {
        // The short and verbose explanations are the same text.
        return explainVerbose(theVarInfo, renderer);
    }

    @Override
    public String explainVerbose(PlanVarInfo theVarInfo, QueryTermRenderer renderer) {
        final ExplainRenderer aRenderer = new ExplainRenderer(true);
        aRenderer.setNamespaces(getNamespaces());
        QueryTerm serviceTerm = serviceTerm();
        if (serviceTerm.isConstant()) {
            try {
                URI uri = new URI(Value.lex(serviceTerm.getValue().value()));
                if (uri != null && uri.getUserInfo() != null) {
                    // Mask the credentials in the service URI
                    URI cleanURI = new URI(uri.getScheme(),
                                           "****:****",
                                           uri.getHost(),
                                           uri.getPort(),
                                           uri.getPath(),
                                           uri.getQuery(),
                                           uri.getFragment());
                    serviceTerm = Expressions.constant(Values.iri(cleanURI.toString()));
                }
            }
            catch (Exception ex) {
                // Ignore
            }
        }
        return String.format("Service %s %s {\n%s}",
                             new QueryTermRenderer(theVarInfo).render(serviceTerm),
                             ExplainRenderer.toCardinalityString(PlanNodes.serviceOf(this)),
                             aRenderer.renderNode(body(), theVarInfo));
    }

    @Override
    public int hashCode() {
        // This hashes exactly the four fields that equals compares, so the two methods must change
        // together.
        return Objects.hashCode(getRequiredInputBindings(),
                                getRequiredUnboundOutputs(),
                                body(),
                                serviceTerm());
    }

    @Override
    public boolean equals(Object obj) {
        /*
         * We compare classes rather than rely on instanceof here, so that service queries with different
         * implementations are never considered equal.
         */
        if (obj == null || !getClass().equals(obj.getClass())) return false;

        PlanNodeBodyServiceQuery q = (PlanNodeBodyServiceQuery) obj;
        return getRequiredInputBindings().equals(q.getRequiredInputBindings())
                && getRequiredUnboundOutputs().equals(q.getRequiredUnboundOutputs())
                && body().equals(q.body())
                && Objects.equal(serviceTerm(), q.serviceTerm());
    }

    /**
     * This is the only method through which a service query is built. For each service query, it is
     * required that a toBuilder method return an instance of a concrete class that extends the
     * PlanNodeBodyServiceQueryBuilder abstract class.
     *
     * @return a builder that can be used to re-build the query.
     */
    @Override
    public abstract PlanNodeBodyServiceQueryBuilder toBuilder();

    /**
     * Creates a builder which always returns the given query.
     *
     * @param query the query to return
     *
     * @return a builder which always returns the given query.
     */
    public static PlanNodeBodyServiceQueryBuilder noopBuilder(final PlanNodeBodyServiceQuery query) {
        // Both replaceConstants and any setter calls on this builder are ignored. build() always
        // returns the given instance.
        return new PlanNodeBodyServiceQueryBuilder() {
            @Override
            public ServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
                return this;
            }

            @Override
            public PlanNodeBodyServiceQuery build() {
                return query;
            }
        };
    }

    /**
     * Returns a predicate that can differentiate the term positions that can be supported by a
     * service.
     *
     * @return the term position predicate
     */
    public TermPositionPredicate getTermPositionPredicate() {
        // This is the default. Subclasses override it to allow other term positions.
        return TermPositionPredicate.SENSITIVE_PREDICATES;
    }

    /**
     * Builder for a {@link PlanNodeBodyServiceQuery}, also responsible for replacing constants in its body
     */
    public static abstract class PlanNodeBodyServiceQueryBuilder extends ServiceQuery.ServiceQueryBuilder {
        // The body of the query, or template if the query has not bound or unbound variables yet
        protected PlanNode mBody;

        /**
         * This default matches PlanNodeBodyServiceQuery.getTermPositionPredicate().
         */
        protected TermPositionPredicate mPositionPredicate = TermPositionPredicate.SENSITIVE_PREDICATES;

        protected IntFunction<String> mVarNames;

        @Override
        public ServiceQuery.ServiceQueryBuilder varNames(IntFunction<String> varNames) {
            mVarNames = varNames;
            return this;
        }

        public PlanNodeBodyServiceQueryBuilder body(PlanNode body) {
            this.mBody = body;
            return this;
        }

        public PlanNodeBodyServiceQueryBuilder termPositionPredicate(TermPositionPredicate thePredicate) {
            mPositionPredicate = thePredicate;
            return this;
        }

        @Override
        public PlanNodeBodyServiceQueryBuilder serviceTerm(QueryTerm term) {
            super.serviceTerm(term);
            return this;
        }

        /**
         * Given a dictionary for assigning ids, assign ids to all the constants in the query's body
         *
         * @param mappings
         *
         * @return this builder
         */
        public PlanNodeBodyServiceQueryBuilder assignIDs(MappingDictionary mappings) {
            // With no body set, the builder is returned unchanged and nothing is assigned.
            if (mBody != null) {
                return body(AssignConstantIds.assign(mBody, mappings));
            }
            else {
                return this;
            }
        }

        protected PlanNode replaceBodyConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
            // The assert is only checked when assertions are enabled. Otherwise a null body
            // reaches the visitor.
            assert mBody != null : "service query's body is not set";
            return TransformingPlanNodeVisitor
                    .transform(mBody,
                               new ReplaceConstantsNodeVisitor(dictionary, mapping, mVarNames, performValidation, mPositionPredicate));
        }

        /*
         * (non-Javadoc)
         *
         * @see com.selrobex.drasator.plan.eval.service.ServiceQuery.ServiceQueryBuilder#
         * replaceConstants
         * (com.selrobex.drasator.index.dictionary.MappingDictionary, UnaryOperator)
         */
        @Override
        public ServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
            return body(replaceBodyConstants(dictionary, mapping, performValidation));
        }

        /**
         * Takes the scopeOf underlying service queries and then sets it on the builder
         *
         * @param theArgs
         *
         * @return this builder
         */
        public PlanNodeBodyServiceQueryBuilder scopeOf(List<PlanNodeBodyServiceQuery> theArgs) {
            // The bodies are collected into a Set, so equal bodies collapse into one and their
            // order is not kept. unionOf uses a List and keeps both order and duplicates.
            PlanNode newBody = PlanNodes.scopeOf(theArgs.stream()
                    .map(PlanNodeBodyServiceQuery::body)
                    .collect(Collectors.toSet()));
            return body(newBody);
        }

        /**
         * Takes the union of underlying service queries and then sets it on the builder
         *
         * @param theArgs
         *
         * @return this builder
         */
        public PlanNodeBodyServiceQueryBuilder unionOf(List<PlanNodeBodyServiceQuery> theArgs) {
            PlanNode newBody = PlanNodes.union(theArgs.stream()
                    .map(PlanNodeBodyServiceQuery::body)
                    .collect(Collectors.toList()));
            return body(newBody);
        }

        @Override
        public abstract PlanNodeBodyServiceQuery build();
    }

    /**
     * A canonicalized PlanNodeBodyServiceQuery, which cannot be executed
     */
    protected static class CanonicalizedPlanNodeBodyServiceQuery extends PlanNodeBodyServiceQuery {

        private final PlanNodeBodyServiceQueryBuilder mConcreteBuilder;

        private CanonicalizedPlanNodeBodyServiceQuery(PlanNodeBodyServiceQueryBuilder concreteBuilder, PlanNode canonicalizedBody) {
            // A canonical query has no service IRI, and evaluate always throws. It exists only to
            // be compared, hashed and rebuilt.
            super(null, canonicalizedBody);
            mConcreteBuilder = concreteBuilder;
        }

        @Override
        public SolutionIterator evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
            throw new UnsupportedOperationException("Cannot execute a canonicalized query");
        }

        @Override
        public PlanNodeBodyServiceQueryBuilder toBuilder() {
            // The concrete builder is passed on so that a later replaceConstants can produce an
            // executable query again.
            return new CanonicalizedPlanNodeBodyServiceQueryBuilder(mConcreteBuilder)
                    .serviceTerm(serviceTerm())
                    .body(body());
        }
    }

    /**
     * A builder class for building a canonical PlanNodeBodyServiceQuery
     */
    public static class CanonicalizedPlanNodeBodyServiceQueryBuilder extends PlanNodeBodyServiceQueryBuilder {

        private final PlanNodeBodyServiceQueryBuilder mConcreteBuilder;

        public CanonicalizedPlanNodeBodyServiceQueryBuilder(PlanNodeBodyServiceQueryBuilder theConcreteBuilder) {
            this.mConcreteBuilder = theConcreteBuilder;
        }

        /**
         * {@inheritDoc}
         *
         * This implementation throws an {@link IllegalArgumentException} if performValidation is false
         */
        @Override
        public ServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
            // A canonical body is only turned back into a concrete one with validation on. Passing
            // false throws IllegalArgumentException.
            Preconditions.checkArgument(performValidation, "Expecting validation");
            // This returns the concrete builder rather than this builder. The caller's next
            // build() therefore produces the concrete query with the replaced body, not another
            // canonical one.
            return mConcreteBuilder.body(replaceBodyConstants(dictionary, mapping, true));
        }

        @Override
        public ServiceQueryBuilder varNames(IntFunction<String> varNames) {
            // The names are needed in two places: here by replaceBodyConstants, and in the
            // concrete builder, which builds the final query.
            mVarNames = varNames;
            mConcreteBuilder.varNames(varNames);
            return this;
        }

        @Override
        public PlanNodeBodyServiceQuery build() {
            // Only the body is passed on. The service term set on this builder is not given to the
            // query, which is created with a null service IRI.
            return new CanonicalizedPlanNodeBodyServiceQuery(mConcreteBuilder, mBody);
        }
    }
}
