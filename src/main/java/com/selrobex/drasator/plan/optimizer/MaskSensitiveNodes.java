/*
 * Rewrites query plans so values reached through sensitive predicates are hidden behind a masking
 * expression, reading the sensitive predicate set and the masking declaration from the connection
 * options. When the set is empty the plan is returned unchanged with a reuse function attached.
 * Otherwise a visitor walks the plan. Each scan whose predicate is sensitive or a variable either
 * has its object moved into a fresh variable, with a bind that masks it, or, for a constant
 * object, has that object rewritten or the scan filtered. While walking, the visitor keeps the
 * next fresh variable id, whether anything was masked, and the variables already masked by an
 * enclosing bind; bind and projection transforms save and restore that last set around their
 * children.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Options;
import com.selrobex.common.base.Strings2;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.cache.PlanCacheContext;
import com.selrobex.drasator.plan.cache.ReuseDecision;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.cache.TermPositionPredicate;
import com.selrobex.drasator.plan.filter.CancellableExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.util.AssignConstantIds;
import com.selrobex.drasator.security.SecurityOptions;
import com.drasator.stark.IRI;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Masks variables and constants that match a set of predicates that are
 * indicated as sensitive.
 *
 * <p>
 * {@code
 * select * {
 *   ?s :hasSSN ?ssn
 * }
 * </p>
 *
 * Let's say access to hasSSN is restricted.  This optimizer will scan into a fresh variable
 * and bind the original variable to the masked value.
 *
 * <p>
 * {@code
 * select * {
 *   ?s :hasSSN ?anon
 *   bind (<masking function>(?anon) as ?ssn)
 * }
 * </p>
 */
@SecurityTransformer
public class MaskSensitiveNodes extends VisitingPlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(MaskSensitiveNodes.class);

    /**
     * Fallback used when the configured declaration cannot be parsed: it ignores its argument and
     * yields the option's default value, with quotes stripped, as a constant.
     */
    private static final Function<Expression, Expression> DEFAULT_MASKING_FUNCTION = arg -> Expressions.constant(Strings2.withoutQuotes(SecurityOptions.MASKING_FUNCTION.getDefaultValue()));

    @Override
    public String name() {
        return "sensitive.properties";
    }

    @Override
    public OptimizationResult optimize(PlanNode theNode, OptimizationContext theContext) throws DrasatorException {

        Options options = getConnectionProperties(theContext);
        ImmutableSet<IRI> sensitive = options.get(Plans.SENSITIVE_PROPERTIES);
        String maskingFunc = options.get(Plans.MASKING_FUNCTION);

        // With no sensitive properties nothing is rewritten, but the result still carries a reuse
        // function with an empty constant set, so a cached plan is replaced once the properties or
        // the masking declaration change.
        if (sensitive.isEmpty()) {
            return new OptimizationResult(theNode,
                                          theContext.getPlanVarInfo(),
                                          theContext.getCachedActiveGraph(),
                                          getReuseFunction(sensitive, maskingFunc, Collections.emptySet()));
        }
        else {
            return super.optimize(theNode, theContext);
        }
    }

    @Override
    public TermPositionPredicate getTermPositionPredicate(OptimizationContext cxt) {
        // Picks the sensitive-predicate term positions only while the connection declares some
        // sensitive property, and the base positions otherwise.
        return !getConnectionProperties(cxt).get(Plans.SENSITIVE_PROPERTIES).isEmpty()
               ? TermPositionPredicate.SENSITIVE_PREDICATES
               : TermPositionPredicate.BASE;
    }

    /**
     * Captures the sensitive set and masking declaration in force at optimization time. A later
     * query reuses the cached plan only if its own connection reports equal values for both and
     * isSensitiveConstantChanged finds no change under the constant map; otherwise the cached plan
     * is replaced.
     */
    private static ReuseDecisionFunction getReuseFunction(final ImmutableSet<IRI> sensitive, final String maskingFunc, final Set<Constant> sensitiveConstants) {
        return new ReuseDecisionFunction() {
            @Override
            public ReuseDecision decide(PlanCacheContext theUnoptimizedPlanContext,
                                        Plan theOptimizedPlan,
                                        UnaryOperator<Constant> theConstantMap,
                                        UnaryOperator<Constant> theInverseMap) {

                Options options = getConnectionProperties(theUnoptimizedPlanContext.getOptimizationContext());
                ImmutableSet<IRI> queryProperties = options.get(Plans.SENSITIVE_PROPERTIES);
                String queryMaskingFunc = options.get(Plans.MASKING_FUNCTION);

                return maskingFunc.equals(queryMaskingFunc) && sensitive.equals(queryProperties) && !isSensitiveConstantChanged(theConstantMap)
                       ? ReuseDecision.Reused
                       : ReuseDecision.ReplaceNotReused;
            }

            @Override
            public Set<Constant> getSensitiveConstants() {
                return sensitiveConstants;
            }
        };
    }

    private static Options getConnectionProperties(OptimizationContext context) {
        return context.getConnection().getConnectionProperties();
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    @Override
    public boolean needsUpToDateCosts() {
        return false;
    }

    private static class Visitor extends OptimizingVisitor {

        private final OptimizationContext mContext;
        private final ImmutableSet<IRI> mSensitive;
        private final String mMaskingFuncDecl;
        private final Expression mMaskingExpression;
        /**
         * Set once any variable is masked; the plan then contains new variables, so it is reported
         * as updated and gets the never-reuse decision function.
         */
        private boolean mMasked = false;
        /**
         * Ids of variables that an enclosing bind binds to the masking expression applied to
         * themselves; scans producing them are left alone so values are not masked twice.
         */
        private Set<Integer> mMaskedVars = Collections.emptySet();
        /**
         * Next fresh variable id, starting one above the plan's highest id so new variables cannot
         * clash with existing ones.
         */
        private int mNextVar;

        Visitor(OptimizationContext theContext) {
            super(Flag.OPTIMIZE_SERVICE_BODY);
            final Options options = getConnectionProperties(theContext);
            final FunctionRegistry registry = options.get(Plans.FUNCTION_REGISTRY);
            final MappingDictionary mappings = theContext.getReader().getMappings();

            this.mMaskingFuncDecl = options.get(Plans.MASKING_FUNCTION);
            this.mContext = theContext;
            this.mSensitive = options.get(Plans.SENSITIVE_PROPERTIES);
            // A null result here makes applyMaskingFunction fall back to the default masking
            // function.
            this.mMaskingExpression = parseMaskingExpression(mMaskingFuncDecl, registry, mappings);
            this.mNextVar = theContext.getPlanVarInfo().getMaxVarId() + 1;
        }

        private static Expression parseMaskingExpression(String theMaskingFunc, FunctionRegistry theFunctionDefinitions, MappingDictionary theMappings) {
            try {
                // The declaration is parsed by embedding it as the condition of a filter in a
                // minimal query and planning that query with the connection's function registry.
                Plan plan = PlanContext.builder().set(Plans.FUNCTION_REGISTRY, theFunctionDefinitions).build().planFor("select * { filter(" + theMaskingFunc + ") }");
                FilterPlanNode filter = (FilterPlanNode) PlanNodes.find(plan.getNode(), n -> n instanceof FilterPlanNode).get();
                // Constants in the parsed expression are given ids from the reader's mapping
                // dictionary, like the constants of other plan expressions.
                return ((FilterPlanNode) AssignConstantIds.assign(filter, theMappings)).getConstraint();
            }
            catch (Exception e) {
                LOGGER.warn("Failed to parse the masking function definition {}, reverting to the default {}", theMaskingFunc, DEFAULT_MASKING_FUNCTION);
                // Any parse or planning failure is logged and answered with null rather than
                // propagated.
                return null;
            }
        }

        /**
         * Works on a copy so the parsed template stays reusable, and replaces the first variable
         * met with the argument, e.g. a template f(?x, "*") applied to ?7 gives f(?7, "*"). Any
         * further variable only triggers a warning and stays in the copy.
         */
        Expression applyMaskingFunction(Expression theArg) {
            if (mMaskingExpression != null) {
                Expression copy = mMaskingExpression.copy();
                MutableBoolean replaced = new MutableBoolean(false);
                new Root(copy).accept(new ParentAwareExpressionVisitor() {
                    @Override
                    public void visit(Variable var) {
                        if (replaced.booleanValue()) {
                            // we've already used a variable in the function
                            LOGGER.warn("More than one variable used in the masking function template: {}", mMaskingExpression);
                        }
                        else {
                            Expression parent = getParent();
                            parent.replaceArg(var, theArg);
                            replaced.setTrue();
                        }
                    }
                });

                return copy;
            }
            else {
                // Without a parsed template the argument is ignored and the default constant is
                // returned.
                return DEFAULT_MASKING_FUNCTION.apply(theArg);
            }
        }

        @Override
        protected ReuseDecisionFunction getReuseDecisionFunction() {
            // Plans that gained masked variables get the never-reuse decision function; other
            // plans get the usual checks on the sensitive set and the masking declaration.
            return mMasked
                   ? ReuseDecisionFunctions.NEVER_REUSE
                   : getReuseFunction(mSensitive, mMaskingFuncDecl, getSensitiveConstants());
        }

        @Override
        protected boolean updatedVars() {
            return mMasked;
        }

        private PlanNode maskConstant(ScanNode node, Constant constant, QueryTerm predicate) {
            // Evaluated against an empty solution, which suffices because the argument here is a
            // constant.
            ValueOrError masked = applyMaskingFunction(constant).evaluate(new ValueSolution());
            if (masked.isError()) {
                LOGGER.warn("The masking function threw an error on " + constant.getValue().stringValue());
                // If masking fails on the constant, the scan is replaced by an empty node, so it
                // yields no rows.
                return PlanNodes.empty();
            }
            else if (predicate.isVariable()) {
                // With a variable predicate the scan is kept but filtered to rows whose predicate
                // lies outside the sensitive set, so matches through a sensitive predicate are
                // dropped.
                List<Expression> sensitive = mSensitive.stream().map(Expressions::constant).collect(Collectors.toList());
                return PlanNodes.filter(Expressions.not(Expressions.in(predicate, sensitive)), node);
            }
            else {
                // With a constant, sensitive predicate the object constant is swapped for the
                // masked value, which is added to the reader's mapping dictionary to obtain its
                // id.
                return replaceObject(node, Expressions.constant(masked.value(), mContext.getReader().getMappings().add(masked.value())));
            }
        }

        private PlanNode maskVariable(ScanNode node, Variable var, QueryTerm predicate) {
            // The scan reads into a fresh variable and the original variable is bound to the
            // masked value, e.g. ?s :hasSSN ?3 with next id 9 becomes bind(mask(?9) as ?3) over ?s
            // :hasSSN ?9.
            Variable anon = Expressions.variable(mNextVar);
            Expression maskExpr;
            if (predicate.isConstant()) {
                // if the predicate is constant, all values should be masked
                maskExpr = applyMaskingFunction(anon);
            }
            else {
                // unmasked if the predicate is not in the sensitive set
                // if the predicate is a variable, we need to test to see if it's sensitive
                List<Expression> sensitive = mSensitive.stream().map(Expressions::constant).collect(Collectors.toList());
                // Rows are masked only when the bound predicate is in the sensitive set; for other
                // rows the fresh variable's value passes through unchanged.
                maskExpr = Expressions.If(Expressions.in(predicate, sensitive), applyMaskingFunction(anon), anon);
            }
            // The id is consumed only after both expressions refer to it, so the next masked scan
            // gets a new one.
            mNextVar++;
            mMasked = true;

            PlanNode arg = replaceObject(node, anon);
            // The bind reports the rewritten scan's sort type, whose keys already name the fresh
            // variable.
            return PlanNodes.bind()
                            .arg(arg)
                            .bindTo(var.getName(), maskExpr)
                            .sortType(arg.getSortType())
                            .build();
        }

        private ScanNode replaceObject(ScanNode scan, QueryTerm object) {
            SortType sort = scan.getSortType();
            ScanNode.ScanNodeBuilder builder = scan.toBuilder();
            builder = builder.object(object);
            // Sort keys are rewritten only when the new object is a variable and the sort involves
            // the old object variable, e.g. keys {1, 3} with ?3 replaced by ?9 become {1, 9}.
            if (object.isVariable() && sort.isCompatible(scan.getObject().getName())) {
                // we've modified the object, so the sort keys are changing
                // TODO this needs to check for constants that may have a name < 0
                ImmutableSet.Builder<Integer> sortKeys = ImmutableSet.builder();
                scan.getSortType().getSortKeys().stream().filter(k -> k != scan.getObject().getName()).forEach(sortKeys::add);
                sortKeys.add(object.getName());
                builder = builder.sortType(SortType.by(sortKeys.build()));
            }
            else {
                // we may not have sorted properly before, but we haven't made things any better
                builder = builder.sortType(scan.getSortType());
            }
            return builder.build();
        }

        @Override
        protected PlanNode transform(ScanNode node) {
            QueryTerm predicate = node.getPredicate();
            if (predicate.isConstant()) {
                // Every constant predicate is recorded here, before the check, whether or not it
                // proves to be sensitive.
                markConstantAsSensitive((Constant) predicate);
                // Scans with a non-sensitive constant predicate are untouched; scans with a
                // variable predicate fall through, since that predicate may match a sensitive
                // property when the query runs.
                if (!mSensitive.contains(predicate.getValue().value())) { // ok to call value() here; not reused if the masking function changes
                    return node;
                }
            }
            if (node.getObject().isConstant()) {
                return maskConstant(node, (Constant) node.getObject(), node.getPredicate());
            }
            else if (!mMaskedVars.contains(node.getObject().getName())) {
                // it might have been masked in a bind, in which case just pass it through
                return maskVariable(node, (Variable) node.getObject(), node.getPredicate());
            }
            else {
                return node;
            }
        }

        @Override
        protected PlanNode transform(BindPlanNode node) {
            Set<Integer> prevMasked = mMaskedVars;
            // The set is replaced, not extended, while the bind's argument is transformed. It
            // holds each id whose binding is exactly the masking of that variable, and the -1
            // results for other bindings are dropped.
            mMaskedVars = node.getBindings().values().stream().map(this::getMaskedVar).filter(v -> v >= 0).collect(Collectors.toSet());
            try {
                return super.transform(node);
            }
            finally {
                // Restored in finally so sibling subtrees see the outer set even if the transform
                // throws.
                mMaskedVars = prevMasked;
            }
        }

        @Override
        protected PlanNode transform(ProjectionPlanNode node) {
            Set<Integer> prevMasked = mMaskedVars;
            // Inside a projection only variables it also mentions keep their masked status.
            mMaskedVars = Sets.intersection(node.getAllVars(), mMaskedVars);
            try {
                return super.transform(node);
            }
            finally {
                mMaskedVars = prevMasked;
            }
        }

        /**
         * Returns the id of the first variable in the expression when the expression equals the
         * masking function applied to that variable, and -1 otherwise. For example, mask(?9)
         * yields 9, while the default constant mask holds no variable and yields -1.
         */
        private int getMaskedVar(Expression expr) {
            // the first variable in the expression is the candidate for having been masked
            MutableObject<Variable> var = new MutableObject<>();
            expr.accept(new CancellableExpressionVisitor(var) {
                @Override
                public void visit(Variable variable) {
                    if (var.getValue() == null) {
                        // Cancelling after the first hit stops the walk, so later variables are
                        // never considered.
                        setAndCancel(variable);
                    }
                }
            });

            if (var.getValue() == null) {
                return -1;
            }
            return applyMaskingFunction(var.getValue()).equals(expr)
                    ? var.getValue().getName()
                    : -1;
        }

        @Override
        protected PlanNode pathVisit(PathPlanNode old, PathPlanNode.PathPlanNodeBuilder builder) {
            // Property path bodies are transformed by this same visitor, so scans inside a path
            // are masked like top-level scans.
            return builder.path(OptimizingVisitor.transform(old.getPath(), this)).build();
        }
    }
}
