/*
 * Connects the stratified rulebase to query processing by rewriting queries instead of
 * materializing inferences. The constructor builds one StrideRewriter over the rules and database
 * metadata, and applyRewriters slots it and its follow-up optimizers into the optimization
 * pipeline. The transaction hooks, the consistency check and the reasoning step do no work, and
 * the explainer is the empty one. The schema is exported as one statement per rule, and an
 * externally supplied empty-term checker is forwarded to the rewriter.
 */
package com.selrobex.drasator.reasoning.stride;

import com.clarkparsia.blackout.EmptyTermChecker;
import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.model.RuleVocab;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.optimizer.BindFlattenOptimizer;
import com.selrobex.drasator.plan.optimizer.MaskSensitiveNodes;
import com.selrobex.drasator.plan.optimizer.OptimizationPipeline;
import com.selrobex.drasator.reasoning.ReasonerConnection;
import com.selrobex.drasator.reasoning.ReasonerExplainer;
import com.selrobex.drasator.reasoning.ReasoningDistinctInserter;
import com.selrobex.drasator.reasoning.ReasoningException;
import com.selrobex.drasator.reasoning.ReasoningOptions;
import com.selrobex.drasator.reasoning.equality.EqualityIndexConnection;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public class StrideConnection implements ReasonerConnection {

    /**
     * Name of the pipeline step that the rewriter is inserted before.
     */
    private static final String FIRST_OPTIMIZER_DEPENDENT_ON_REASONING = "reasoning.anchor";

    /**
     * Name of the pipeline step that the distinct inserter is placed before.
     */
    private static final String DISTINCT_REASONING_STEP_ANCHOR = "service.translate";

    private final StratifiedRulebase mRules;

    private final Metadata mDbOptions;

    private final StrideRewriter mRewriter;

    public StrideConnection(StratifiedRulebase rules, Metadata dbOptions) {
        mRules = rules;
        mDbOptions = dbOptions;
        // A single rewriter is built here; setExternalEmptyTermChecker later configures this same
        // instance.
        mRewriter = new StrideRewriter(mRules, mDbOptions);
    }

    StratifiedRulebase getRules() {
        return mRules;
    }

    @Override
    public boolean isConsistent(Collection<IRI> theActiveGraphs) {
        // Always true: no consistency check is made, whatever graphs are active.
        return true;
    }

    /**
     * Nothing is materialized here; inference happens when queries are rewritten.
     */
    @Override
    public void performReasoning() throws ReasoningException {
    }

    @Override
    public void applyRewriters(OptimizationPipeline.OptimizationPipelineBuilder pipelineBuilder) {
        // All four additions go into the PreOptimization stage and are placed relative to named
        // steps, not by position.
        OptimizationPipeline.PipelineStageBuilder stageBuilder = pipelineBuilder.builderForStage(OptimizationPipeline.Stage.PreOptimization);

        // add our rewriter ahead of the first optimizer that depends on reasoning
        stageBuilder.addBefore(FIRST_OPTIMIZER_DEPENDENT_ON_REASONING, mRewriter);

        // mask sensitive nodes after the stride rewrite
        stageBuilder.addAfter("stride.rewrite", new MaskSensitiveNodes(), true);

        // flatten the bind expressions introduced by the reasoner
        stageBuilder.addAfter("stride.rewrite", new BindFlattenOptimizer() {
            // Gives this flattening instance its own step name in the pipeline.
            @Override
            public String name() {
                return "reasoning.bind.flatten";
            }
        });

        // the distinct inserter runs before the service translation step
        stageBuilder.addBefore(DISTINCT_REASONING_STEP_ANCHOR, new ReasoningDistinctInserter());
    }

    @Override
    public Set<QueryRewriting> getQueryRewritings() {
        ImmutableSet.Builder<QueryRewriting> builder = new ImmutableSet.Builder<>();

        // The base rewriting is always reported; the virtual one is added only when the
        // VIRTUAL_GRAPH option is true for this database.
        builder.add(QueryRewriting.of("reasoning.rewrite"));

        if (mDbOptions.get(ReasoningOptions.VIRTUAL_GRAPH).booleanValue()) {
            builder.add(QueryRewriting.of("reasoning.virtual"));
        }
        return builder.build();
    }

    /**
     * Transaction hooks do nothing because no inferences are stored.
     */
    @Override
    public void begin() throws ReasoningException {

    }

    @Override
    public void prepare() throws ReasoningException {

    }

    @Override
    public void commit() throws ReasoningException {

    }

    @Override
    public void rollback() throws ReasoningException {

    }

    @Override
    public void close() {

    }

    @Override
    public ReasonerExplainer getExplainer() {
        return ReasonerExplainer.NONE;
    }

    @Override
    public Iterable<Statement> getSchema() {
        // Each rule becomes one statement with a fresh blank node as subject and the rule's SRS
        // text as a literal; the whole list is built at once.
        return Streams.stream(mRules.iterator())
                      .map(this::toStatement)
                      .collect(Collectors.toList());
    }

    private Statement toStatement(Rule rule) {
        return Values.statement(
                Values.bnode(),
                RuleVocab.content,
                Values.literal(RuleRenderer.renderSRS(rule))
        );
    }

    @Override
    public EqualityIndexConnection openEqualityIndexConnection() {
        // not supported by this reasoner
        throw new UnsupportedOperationException();
    }

    @Override
    public void setExternalEmptyTermChecker(EmptyTermChecker externalEmptyTermChecker) {
        mRewriter.setVirtualEmptyTermChecker(externalEmptyTermChecker);
    }
}
