package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Exists;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * In general, most (all of the interesting?) optimizations we have done on top level basic
 * graph patterns can be applied to patterns within the EXISTS function.  This optimizer
 * recursively applies other optimizers over patterns within EXISTS expressions to achieve this.
 */
final class ExistsExpressionOptimizer extends VisitingPlanNodeOptimizer {
	/**
	 * Set of optimizers that should be delayed until execution
	 */
	private static final Set<String> DELAYED_OPTIMIZERS = ImmutableSet.of(
			new ConstantOptimize().name(),
			new MaskSensitiveNodes().name(),
			new FilterExistsRewriter().name(),
			new FilterNotExistsRewriter().name());

	/**
	 * The set of non-delayed optimizers, to be applied when building plans within EXISTS
	 */
	private final Iterable<PlanNodeOptimizer> mBaseOptimizers;

	/**
	 * Returns an {@link OptimizationResult} which contains the optimized
	 * {@code theBody} and a {@link ReuseDecisionFunction} that assesses whether this
	 * optimized plan should be reused for a later query.
	 *
	 * @param theBody the pattern to optimize
	 * @param theOuterVars the variables of the outer query
	 * @param theContext the optimization context
	 * @return The pair of optimized plan node and reuse decision function
	 */
	static OptimizationResult fullOptimize(final PlanNode theBody, final Set<Integer> theOuterVars,
	                                       final OptimizationContext theContext) {
		// The body's own profile picks the pipeline, which may differ from the outer query's.
		final PlanProfile profile = PlanProfileChecker.getPlanProfile(theBody, theContext.getConnection());
		final PlanVarInfo.Builder varInfoBuilder = PlanVarInfo.builder(theContext.getPlanVarInfo());
		// Only outer variables that also occur in the body are projected, so optimizers keep them
		// visible.
		Sets.intersection(theBody.getAllVars(), theOuterVars)
		    .forEach(varInfoBuilder::addToProjection);
		// The body becomes the root of a fresh context with the widened projection.
		OptimizationContext context = theContext.toBuilder().root(theBody, varInfoBuilder.build()).build();
		return optimizeExists(theBody, context, OptimizationPipeline.forProfile(profile));
	}

	/**
	 * Optimize the pattern of a non-correlated EXISTS expression and return the
	 * optimized plan and reuse function.  See {@link FilterExistsRewriter} and
	 * {@link FilterNotExistsRewriter} for more details.
	 * @param theBody the pattern to optimize
	 * @param theContext the optimization context
	 * @return The pair of optimized plan node and reuse decision function
	 */
	static OptimizationResult preOptimize(final PlanNode theBody,
										  final OptimizationContext theContext) {
		final PlanProfile profile = PlanProfileChecker.getPlanProfile(theBody, theContext.getConnection());
		final OptimizationPipeline.OptimizationPipelineBuilder pipelineBuilder = OptimizationPipeline.forProfile(profile);
		// With both stages cleared, only the earlier stages run now; the rest is left to the
		// EXISTS rewriters.
		pipelineBuilder.builderForStage(OptimizationPipeline.Stage.DecomposedOptimization).clear();
		pipelineBuilder.builderForStage(OptimizationPipeline.Stage.PostOptimization).clear();
		return optimizeExists(theBody, theContext, pipelineBuilder);
	}

	private static OptimizationResult optimizeExists(final PlanNode theBody,
	                                                 final OptimizationContext theContext,
	                                                 final OptimizationPipeline.OptimizationPipelineBuilder thePipelineBuilder) {
		// The connection may adjust the pipeline before it is built.
		theContext.getConnection().optimize(thePipelineBuilder);
		OptimizationPipeline aPipeline = thePipelineBuilder.build();
		return aPipeline.execute(Plan.create(theBody,
		                                     theContext.getCachedActiveGraph().getQueryDataset(),
		                                     theContext.getPlanVarInfo()),
		                         theContext);
	}

	ExistsExpressionOptimizer(final Iterable<PlanNodeOptimizer> theBaseOptimizers) {
		mBaseOptimizers = theBaseOptimizers;
	}

	/**
	 * By default, the optimizers of the pre-optimization stage are used.
	 */
	ExistsExpressionOptimizer() {
		this(OptimizationPipeline.optimizersForStage(OptimizationPipeline.Stage.PreOptimization));
	}

	@Override
	public String name() {
		return "exists";
	}

	private OptimizationPipeline.OptimizationPipelineBuilder initializeBuilder() {
		OptimizationPipeline.OptimizationPipelineBuilder builder = OptimizationPipeline.builder();
		OptimizationPipeline.PipelineStageBuilder stageBuilder = builder.builderForStage(OptimizationPipeline.Stage.PreOptimization);
		for (PlanNodeOptimizer optimizer : mBaseOptimizers) {
			stageBuilder.addLast(optimizer);
		}
		// The delayed optimizers are removed here so they run only at execution.
		return builder.filter(op -> !DELAYED_OPTIMIZERS.contains(op.name()));
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {

		return new OptimizingVisitor() {
			// If any query rewriting is not robust under constant replacement, EXISTS bodies are
			// not optimized here.
			private final boolean mMustRewriteAtRuntime = !theContext.getConnection().getQueryRewritings().stream()
																	 .allMatch(QueryRewriting::isRobustUnderConstantReplacement);
			private ReuseDecisionFunction mReuseDecisionFunction = ReuseDecisionFunctions.ALWAYS_REUSE;

			@Override
			protected Expression transformExists(final Expression theExpr) {
				if (theExpr != null && !mMustRewriteAtRuntime) {
					return Expressions.apply(theExpr, new ParentAwareExpressionVisitor() {
						@Override
						public void visit(final Exists theExists) {
							// Every EXISTS is optimized with the same context. Its reuse function
							// is combined in, so the outer plan is reused only if every nested
							// result allows it.
							OptimizationResult aResult = ExistsExpressionOptimizer.optimizeExists(theExists.getNode(), theContext, ExistsExpressionOptimizer.this.initializeBuilder());
							final Exists aNewExists = theExists.copyForPattern(aResult.getPlanNode());
							mReuseDecisionFunction = ReuseDecisionFunctions.combine(mReuseDecisionFunction,
							                                                        aResult.getReuseFunction());
							getParent().replaceArg(theExists, aNewExists);
						}
					});
				}
				return null;
			}

			@Override
			protected ReuseDecisionFunction getReuseDecisionFunction() {
				return mReuseDecisionFunction;
			}

		};
	}
}
