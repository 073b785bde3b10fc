/*
 * Turns a call to the labels service into plan nodes that find labels for entities. The service
 * body is parsed and validated into a Config holding the entity, the label, an optional language
 * list, a limit, an optional flag and a predicate variable. Each configured label property becomes
 * one scan, and the scans are merged in a union. If the label is a constant, or no language, limit
 * or optional flag is given, the plain union is the result. Otherwise each branch binds its
 * property index, is filtered and ranked by language when languages are given, then ordered and
 * sliced. A constant entity gets this done once during translation. A variable entity instead gets
 * a correlated service query that re-runs the ranked pattern for each argument solution, matched
 * on the join variables.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.eval.operator.impl.Solutions;
import com.selrobex.drasator.plan.eval.operator.impl.VariableReplacementSolutionTable;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ConstantImpl;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Values;
import com.drasator.stark.impl.AbstractLiteral;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A built-in service to take entities and return their labels. Selects the label properties according to
 * {@link DatabaseOptions#LABEL_PROPERTIES}. With the service, it's possible to limit the number of results
 * and return the results in a particular preference order.
 * 
 * An example call:
 * <pre>
 * SERVICE &lt;tag:drasator:api:labels&gt; { [ 
 *   &lt;tag:drasator:api:entity&gt; ?entity ;
 *   &lt;tag:drasator:api:limit&gt; 1 ;
 *   &lt;tag:drasator:api:label&gt; ?label ] . 
 * }
 * </pre>
 * 
 * {@code ?label} is a variable that gets bound to the labels of the given entity, the optional parameter 
 * {@code &lt;tag:drasator:api:limit>} specifies a limit; and the optional argument 
 * {@code &lt;tag:drasator:api:lang>} specifies the languages for which labels should be preferred.
 * 
 * By default, labels with a preferred language have priority over the order of the label properties. Setting
 * the {@code com.drasator.entity.label.service.prefer.language} system property to {@code false} considers the
 * label properties first and the languages secondly.
 * 
 * If the entity is a constant, then the service is evaluated as a union of triple patterns over the label
 * properties. If the entity is a variable and a limit, language or optional flag is given, then the service is
 * evaluated in a correlated manner for each binding of the entity variable.
 */
public class EntityLabelService implements Service {

    /**
     * Read once when the class loads and true by default, so the language rank sorts ahead of the
     * property rank unless the property is set to false.
     */
    private static final boolean PREFER_LANGUAGE_OVER_PREDICATE =
            SystemUtil.getPropertyAsBoolean("com.drasator.entity.label.service.prefer.language", true);

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityLabelService.class);

    public static final IRI IRI = Values.iri("tag:drasator:api:", "labels");
    public static final IRI ENTITY_PREDICATE = Values.iri("tag:drasator:api:", "entity");
    public static final IRI LABEL_PREDICATE = Values.iri("tag:drasator:api:", "label");
    public static final IRI LANG_PREDICATE = Values.iri("tag:drasator:api:", "lang");
    public static final IRI PREDICATE_VAR = Values.iri("tag:drasator:api:", "predicate");
    public static final IRI LIMIT_PREDICATE = Values.iri("tag:drasator:api:", "limit");
    public static final IRI OPTIONAL_PREDICATE = Values.iri("tag:drasator:api:", "optional");

    /**
     * Both conditions must hold: the service term is the constant labels IRI, and the query object
     * is a LogicalServiceQuery.
     */
    public static final Predicate<ServicePlanNode> IS_ENTITY_SERVICE = spn -> {
        return spn.getQuery().serviceTerm().isConstant() &&
                spn.getQuery().serviceTerm().getValue().value().equals(IRI) &&
                spn.getQuery() instanceof LogicalServiceQuery;
    };

    /**
     * Takes the entity, the label and the predicate variable from a parsed Config and delegates to
     * the full overload.
     */
    public static PlanNode getPattern(Config config, QueryTerm context, MappingDictionary mappings, List<IRI> predicates, Optional<Integer> preferenceVarId) {
        return getPattern(config.entity, config.label, context, mappings, predicates, config.predicateVarId, preferenceVarId);
    }

    /**
     * Return the plan pattern for entity label lookup. If a variable is provided for predicateVarId, then
     * the actual predicate that returned the label is returned in its binding. If a variable is provided for
     * preferenceVarId, then it is bound to the position of that predicate in the given list.
     */
    public static PlanNode getPattern(QueryTerm entity, QueryTerm label, QueryTerm context, MappingDictionary mappings, List<IRI> predicates, Optional<Integer> predicateVarId, Optional<Integer> preferenceVarId) {
        // Wraps a literal as a constant, using the ID that mappings.add returns for it; the
        // preference-index literals below are built this way.
        Function<Literal, Constant> toConstant = l -> new ConstantImpl(l, mappings.add(l));
        // Builds one scan per label property in list order, paired with its index i. Each scan has
        // the entity as subject, the property as a constant predicate and the label as object, in
        // the given context.
        List<PlanNode> labelScans = IntStream.range(0, predicates.size())
                .mapToObj(i -> Pair.create(i, PlanNodes.scan(entity, Expressions.constant(predicates.get(i), mappings.getID(predicates.get(i))), label, context)))
                .map(pair -> {
                    ScanNode scan = pair.second;
                    // The optional binds are layered: the predicate variable is bound first, then
                    // the preference variable on top of it. With properties [p0, p1], the second
                    // branch binds the preference variable to the literal 1.
                    PlanNode pattern = predicateVarId.isPresent() ? PlanNodes.bind()
                            .arg(scan)
                            .bindTo(predicateVarId.get(), scan.getPredicate()).build(): scan;
                    pattern = preferenceVarId.isPresent() ? PlanNodes.bind()
                            .arg(pattern)
                            .bindTo(preferenceVarId.get(), toConstant.apply(Values.literal(pair.first)))
                            .build() : pattern;
                    return pattern;
                })
                .collect(Collectors.toList());
        return PlanNodes.unionReduced(labelScans);
    }
    
    /**
     * Keeps only solutions whose label language is in the list. When langVarId is present, it also
     * binds that variable to the language's position. The loop wraps the previous expression, so
     * [en, de] gives If(lang=de, 1, If(lang=en, 0, 3)), where the fallback is size+1. If a
     * language is listed twice, its highest index wins.
     */
    private static PlanNode filterLang(PlanNode pattern, Variable label, List<String> languages, Optional<Integer> langVarId) {
        PlanNode filter = PlanNodes.filter(Expressions.in(Expressions.lang(label), languages.stream().map(lang -> Expressions.constant(lang)).collect(Collectors.toList())), pattern);
        if (langVarId.isPresent()) {
            Expression expr = Expressions.constant(Values.literal(languages.size()+1));
            for (int i = 0; i < languages.size(); i++) {
                expr = Expressions.If(Expressions.eq(Expressions.lang(label), Expressions.constant(Values.literal(languages.get(i)))), Expressions.constant(Values.literal(i)), expr);
            }
            return PlanNodes.bind()
                    .bindTo(langVarId.get(), expr)
                    .arg(filter)
                    .build();
        } else {
            return filter;
        }
    }
    
    /**
     * Sorts by language rank and then by property rank when languages are given, otherwise by
     * property rank alone. Both keys use the same direction flag.
     */
    private static PlanNode orderAndLimitResults(PlanNode pattern, Config config, int preferenceVarId, int langVarId) {
        List<OrderBy> orderBy = config.languages.map(l -> Arrays.asList(new OrderBy(Expressions.variable(langVarId), true), new OrderBy(Expressions.variable(preferenceVarId), true)))
                .orElse(List.of(new OrderBy(Expressions.variable(preferenceVarId), true)));
        // Only the two-key list from Arrays.asList is reversed in place. The one-key List.of list
        // is immutable and has nothing to reorder.
        if (!PREFER_LANGUAGE_OVER_PREDICATE && orderBy.size() > 1) {
            Collections.reverse(orderBy);
        }
        PlanNode orderByNode = PlanNodes.order()
                .arg(config.languages.map(langs -> filterLang(pattern, (Variable) config.label, langs, Optional.of(langVarId))).orElse(pattern))
                .orderBy(orderBy)
                .build();
        // The slice has offset 0 and applies only to a positive limit. For example, a limit of 1
        // keeps just the top-ranked label, while a limit of 0 or a negative one leaves the ordered
        // result unsliced.
        return config.limit.filter(limit -> limit > 0).<PlanNode>map(limit -> PlanNodes.slice(orderByNode, 0L, limit)).orElse(orderByNode);
    }

    @Override
    public boolean canEvaluate(IRI iri) {
        // Only the labels IRI is handled.
        return iri.equals(IRI);
    }

    @Override
    public PlanNode translate(ExecutionContext execCxt, IRI iri, PlanNode body, QueryTerm context, IntFunction<String> varNames, Function<String, Integer> varAllocator, boolean silent) {
        final Config aConfig = new Config(body);
        // No ranking or per-entity evaluation is needed here, so the unordered union of label
        // scans is enough.
        if (aConfig.label.isConstant() || (aConfig.languages.isEmpty() && aConfig.limit.isEmpty() && !aConfig.optional)) {
            return getPattern(aConfig, context, execCxt.getMappings(), getLabelProperties(execCxt), Optional.empty());
        } else {
            // The two new variable ids come from the plan's current maximum rather than from
            // varAllocator. For example, a maximum of 7 gives 8 for the preference rank and 9 for
            // the language rank. The language id is bound only when languages are given.
            int maxVarId = execCxt.getPlan().getVarInfo().getMaxVarId();
            int preferenceVarId = maxVarId + 1;
            int languageVarId = maxVarId + 2;
            // With a constant entity, a single ordered and sliced pattern applies the limit to
            // that one entity's labels. With a variable entity, the limit must apply per binding,
            // so evaluation is deferred to a correlated service query.
            if (aConfig.entity.isConstant()) {
                PlanNode pattern = getPattern(aConfig, context, execCxt.getMappings(), getLabelProperties(execCxt), Optional.of(preferenceVarId));
                return orderAndLimitResults(pattern, aConfig, preferenceVarId, languageVarId);
            } else {
                return PlanNodes.serviceOf(new EntityLabelServiceQuery(body, context, preferenceVarId, languageVarId));
            }
        }
    }

    @Override
    public PlanNode translate(ExecutionContext execCxt, IRI iri, PlanNode body, IntFunction<String> varNames, Function<String, Integer> varAllocator, boolean silent) {
        // Passes a null context on to the scans.
        return translate(execCxt, iri, body, null, varNames, varAllocator, silent);
    }
    
    /**
     * The list order defines the preference index bound in getPattern. An empty list throws
     * IllegalArgumentException.
     */
    public static List<IRI> getLabelProperties(ExecutionContext execCxt) {
        List<IRI> labelProperties = execCxt.get(DatabaseOptions.LABEL_PROPERTIES.asOption());
        Preconditions.checkArgument(!labelProperties.isEmpty(), "Cannot use Entity Label Service when no 'label.properties' are set.");
        return labelProperties;
    }

    /**
     * Returns the plain union of label scans for a labels service node, and empty for any other
     * service IRI. A limit or a language preference throws IllegalArgumentException, because the
     * ordering path is not used here.
     */
    public static Optional<PlanNode> asGraphPattern(ServicePlanNode theNode, ExecutionContext theExecutionContext) {
        QueryTerm srvTerm = theNode.getQuery().serviceTerm();
        if (srvTerm.isConstant() && srvTerm.getValue().value().equals(IRI)) {
            PlanNode body = ((PlanNodeBodyServiceQuery) theNode.getQuery()).body();
            Config config = new Config(body);
            Preconditions.checkArgument(config.limit.isEmpty(), "The Entity Label Service does not support limit over Virtual Graphs.");
            Preconditions.checkArgument(config.languages.isEmpty(), "The Entity Label Service does not support language preference over Virtual Graphs.");
            return Optional.of(getPattern(config, theNode.getContext(), theExecutionContext.getMappings(), getLabelProperties(theExecutionContext), Optional.empty()));
        } else {
            return Optional.empty();
        }
    }

    /**
     * A correlated form of the service that re-parses its Config from the body, advertises join
     * support and needs the entity bound by its input. Its evaluation joins each argument solution
     * with the ranked label pattern.
     */
    private static final class EntityLabelServiceQuery extends PlanNodeBodyServiceQuery {

        private final QueryTerm mContextTerm;
        private final Config mConfig;
        private final int mPreferenceVarId;
        private final int mLanguageVarId;

        public EntityLabelServiceQuery(PlanNode body, QueryTerm contextTerm, int preferenceVarId, int langVarId) {
            super(EntityLabelService.IRI, body);
            mConfig = new Config(body);
            // Both entity and label must be variables; otherwise IllegalArgumentException is
            // thrown once the body has been parsed.
            Preconditions.checkArgument(mConfig.label.isVariable() && mConfig.entity.isVariable(), "Label and entity must be variables for correlated execution of Entity Label Service.");
            mOptions.set(ServiceQueryOptions.SUPPORTS_JOINS, true);
            mContextTerm = contextTerm;
            mPreferenceVarId = preferenceVarId;
            mLanguageVarId = langVarId;
        }

        @Override
        public Set<Integer> getRequiredInputBindings() {
            // The entity variable must be bound by the input before this query can run.
            return Set.of(mConfig.entity.getName());
        }
        
        @Override
        public ImmutableSet<Integer> getAllVars() {
            // Adds the preference variable, and the language variable only when languages exist,
            // because filterLang is the only place that binds it.
            ImmutableSet.Builder<Integer> varSetBuilder = new ImmutableSet.Builder<>();
            varSetBuilder.addAll(super.getAllVars());
            varSetBuilder.add(mPreferenceVarId);
            if (mConfig.languages.isPresent()) {
                varSetBuilder.add(mLanguageVarId);
            }
            return varSetBuilder.build();
        }

        @Override
        public String getUnsatisfiableConstraintsMessage(PlanVarInfo varInfo) {
            return "Unable to bind input variable ('" + varInfo.getName(mConfig.entity.getName())+"') for Entity Label Service call:\n"+explain(varInfo, new QueryTermRenderer(varInfo));
        }

        /**
         * Creates one solution over the query's and the argument's variables. evaluateWithArgument
         * rewrites and returns this same object for every output row.
         */
        private Solution getTargetSolution(final PlanNode theNode, final ExecutionContext execCxt, final Operator arg) {
            final SolutionFactory<?> factory = execCxt.getSolutionFactory(generatesValues())
                    .variables(Sets.union(theNode.getAllVars(), arg.getVars()));

            return factory.newSolution();
        }

        @Override
        public SolutionIterator<?> evaluate(ExecutionContext theContext, Operator theArg, PlanVarInfo theVarInfo) throws OperatorException {
            Preconditions.checkArgument(theArg != null, "Entity Label Service does not support correlated execution without an argument.");
            // The pattern is rebuilt at evaluation time from the evaluating context's mappings and
            // label properties.
            PlanNode pattern = getPattern(mConfig, mContextTerm, theContext.getMappings(), getLabelProperties(theContext), Optional.of(mPreferenceVarId));
            PlanNode query = orderAndLimitResults(pattern, mConfig, mPreferenceVarId, mLanguageVarId);
            return evaluateWithArgument(theContext, query, theArg);
        }

        private SolutionIterator<Solution> evaluateWithArgument(ExecutionContext theContext, PlanNode query, Operator theArg) {
            // The join keys are the argument variables that the query always binds. For example,
            // argument vars {entity, x} and assured vars {entity, label, pref} give the keys
            // [entity].
            final int[] joinKeys = theArg.getVars()
                    .stream()
                    .filter(query.getAssuredVars()::contains)
                    .mapToInt(Integer::valueOf)
                    .toArray();

            // Without a shared, always-bound variable there is nothing to correlate on, so an
            // IllegalArgumentException is thrown.
            Preconditions.checkArgument(joinKeys.length > 0, "There must be a join key to evaluate the Entity Label Service in a correlated manner.");

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Evaluating correlated query on join key {}:\n{}", joinKeys, PlanUtil.toString(query));
            }

            final boolean optional = mConfig.optional;
            final Solution returnedSolution = getTargetSolution(query, theContext, theArg);
            // For each argument row, queryTable supplies the query solutions compatible with it on
            // the join keys. It is closed together with the iterator.
            final VariableReplacementSolutionTable queryTable = new VariableReplacementSolutionTable(query, theContext, joinKeys);
            return SolutionIterator.of(new CloseableIterator.AbstractCloseableIterator<Solution>() {

                // The iterator starts empty, so the first call to computeNext pulls the first
                // argument row.
                private CloseableIterator<Solution> mCurrent = SolutionIterator.empty();
                private final Solution.VariableCursor mVarCursor = new Solution.VariableCursor();

                @Override
                public void close() throws RuntimeException {
                    AutoCloser.close(mCurrent, queryTable);
                }

                @Override
                protected Solution computeNext() {
                    // argCurrent is reset on every call and is non-null only after this call has
                    // fetched a new argument row. An argument row is therefore returned alone,
                    // when optional is set, only if its lookup produced nothing. Trace: row A is
                    // fetched, its lookup is empty, so A is returned; row B is fetched, its lookup
                    // yields two labels, so two merged rows are returned.
                    Solution argCurrent = null;
                    while (true) {
                        if (mCurrent.hasNext()) {
                            final Solution next = mCurrent.next();
                            // Every query variable is copied from the inner solution onto
                            // returnedSolution. The argument's values, copied in earlier, stay in
                            // place for variables the query does not bind.
                            query.getAllVars().forEach(var -> {
                                mVarCursor.name = var;
                                next.readVariable(mVarCursor);
                                returnedSolution.writeVariable(mVarCursor);
                            });
                            return returnedSolution;
                        } else {
                            if (optional && argCurrent != null) {
                                return argCurrent;
                            } else {
                                // The exhausted inner iterator is closed before it is replaced.
                                mCurrent.close();
                                if (theArg.hasNext()) {
                                    argCurrent = theArg.next();
                                    // The argument is copied in before the lookup, so the join key
                                    // values are present for compatibleWith and the argument's
                                    // variables carry into every output row.
                                    Solutions.copy(returnedSolution, argCurrent);
                                    mCurrent = queryTable.compatibleWith(returnedSolution);
                                } else {
                                    return endOfData();
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public PlanNodeBodyServiceQueryBuilder toBuilder() {
            // Carries the context and both variable ids, so a rebuilt query binds the same ids.
            return new EntityLabelServiceQueryBuilder(body(), mContextTerm, mPreferenceVarId, mLanguageVarId);
        }
    }
    
    private static final class EntityLabelServiceQueryBuilder extends PlanNodeBodyServiceQuery.PlanNodeBodyServiceQueryBuilder {
        private final QueryTerm mContext;
        private final int mPreferenceVarId;
        private final int mLangVarId;
        public EntityLabelServiceQueryBuilder(PlanNode body, QueryTerm context, int preferenceVarId, int langVarId) {
            mBody = body;
            mContext = context;
            mPreferenceVarId = preferenceVarId;
            mLangVarId = langVarId;
        }

        @Override
        public ServiceQuery.ServiceQueryBuilder replaceConstants(MappingDictionary dictionary, UnaryOperator<Constant> mapping, boolean performValidation) {
            // Throws IllegalArgumentException when validation is requested. Otherwise it returns a
            // canonicalized builder whose body has its constants replaced.
            Preconditions.checkArgument(!performValidation);

            return new PlanNodeBodyServiceQuery.CanonicalizedPlanNodeBodyServiceQueryBuilder(this).body(replaceBodyConstants(dictionary, mapping, performValidation));
        }

        @Override
        public PlanNodeBodyServiceQuery build() {
            // Building re-parses the Config from mBody and re-runs the constructor checks.
            return new EntityLabelServiceQuery(mBody, mContext, mPreferenceVarId, mLangVarId);
        }
    }
    
    /**
     * The parameters of an Entity Label Service call, parsed from the service body.
     */
    public static final class Config {
        public final QueryTerm entity;
        public final QueryTerm label;
        /**
         * Empty when no language was given and never an empty list. The list order sets each
         * language's rank.
         */
        public final Optional<List<String>> languages;
        /**
         * The limit literal's intValue. Any value of zero or less disables slicing in
         * orderAndLimitResults.
         */
        public final Optional<Integer> limit;
        public final Optional<Integer> predicateVarId;
        /**
         * Defaults to false when the parameter is absent.
         */
        final boolean optional;

        private Config(ServiceParameters theServiceParameters) {
            // The calls to get() rely on getEntityLabelTerms having validated both mandatory
            // parameters before this constructor runs.
            entity = theServiceParameters.first(EntityLabelService.ENTITY_PREDICATE).get();
            label = theServiceParameters.first(EntityLabelService.LABEL_PREDICATE).get();
            // Takes the label of each language literal, keeping the order given in the body.
            List<String> languagesList = theServiceParameters.get(EntityLabelService.LANG_PREDICATE)
                    .stream()
                    .map(l -> l.getValue().value())
                    .map(AbstractLiteral.class::cast)
                    .map(AbstractLiteral::label)
                    .collect(Collectors.toList());
            languages = languagesList.isEmpty() ? Optional.empty() : Optional.of(languagesList);
            limit = theServiceParameters.first(EntityLabelService.LIMIT_PREDICATE)
                    .map(v -> v.getValue().value())
                    .map(Literal.class::cast)
                    .map(Literal::intValue);
            optional = theServiceParameters.first(EntityLabelService.OPTIONAL_PREDICATE)
                    .map(v -> v.getValue().value())
                    .map(Literal.class::cast)
                    .map(Literal::booleanValue)
                    .orElse(false);
            // The id of the variable that receives the matching property, when one is given.
            predicateVarId = theServiceParameters.first(EntityLabelService.PREDICATE_VAR).map(QueryTerm::getName);
        }
        
        public Config(PlanNode theServiceBody) {
            this(getEntityLabelTerms(theServiceBody));
        }

        /**
         * The body must describe exactly one subject, or IllegalArgumentException is thrown.
         * Validation runs before any field is read.
         */
        private static ServiceParameters getEntityLabelTerms(PlanNode body) {
            Map<QueryTerm, ServiceParameters> subjToParams = ServiceParameterUtils.build(body);
            Preconditions.checkArgument(subjToParams.size() == 1, "Parameters must correspond to a single subject");
            ServiceParameters params = subjToParams.values().iterator().next();
            new EntityLabelValidator(params).validate();
            return params;
        }
    }
    
    private static final class EntityLabelValidator extends Validator {

        EntityLabelValidator(ServiceParameters theParameters) {
            super(theParameters);
        }

        @Override
        public void validate() {
            // Entity and label are required, each as a single term. Lang may repeat as literals.
            // Limit, optional and predicate are each optional as a single integer, boolean or
            // variable.
            mandatory(EntityLabelService.ENTITY_PREDICATE, this::singleTerm);
            mandatory(EntityLabelService.LABEL_PREDICATE, this::singleTerm);
            optional(EntityLabelService.LANG_PREDICATE, this::multipleLiterals);
            optional(EntityLabelService.LIMIT_PREDICATE, this::singleInteger);
            optional(EntityLabelService.OPTIONAL_PREDICATE, this::singleBoolean);
            optional(EntityLabelService.PREDICATE_VAR, this::singleVariable);
        }
    }
}
