/*
 * Re-optimizes the right-hand side of each block bind join and pushes empty blocks into
 * block-based property paths. For a block bind join, the left side goes through the current
 * visitor. The right side is pre-optimized, has its filters pulled and its joins reordered, and is
 * then visited again under a derived context. That context is rooted at the right side, carries
 * the accumulated parent join keys and turns bind joins off. A property path with no evaluation id
 * gets blocks pushed into a rewritten copy of its path, which then runs through a full
 * optimization pipeline. If pushing fails, the path is marked for legacy evaluation.
 */
package com.selrobex.drasator.plan.optimizer;

import com.carrotsearch.hppc.IntScatterSet;
import com.carrotsearch.hppc.IntSet;
import com.selrobex.common.base.Option;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BlockBindJoinPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Toggle;

import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Optimize block based operations, including re-optimizing the right-hand sides of block bind joins and pushing
 * blocks into block-based property paths.
 */
public final class OptimizeBlockBasedOperators extends VisitingPlanNodeOptimizer {
   private static final Logger LOGGER = LoggerFactory.getLogger(OptimizeBlockBasedOperators.class);

   /**
    * Union of the join keys of all enclosing block bind joins; the null default means no enclosing
    * block join, and addKey reads and extends it.
    */
   static final Option<IntSet> PARENT_JOIN_KEYS = Option.create("join.order.parent.keys", null);

   @Override
   public String name() {
      return "block.operators";
   }

   @Override
   protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
      return new Visitor(theContext);
   }

   private static final class Visitor extends JoinStrategyAwareOptimizer {

      private final OptimizationContext mContext;

      public Visitor(OptimizationContext theContext) {
         super(theContext);
         mContext = theContext;
      }

      @Override
      protected PlanNode transform(JoinPlanNode join) {
         // Joins that are not block bind joins keep the superclass join handling.
         if (!(join instanceof BlockBindJoinPlanNode)) {
            return super.transform(join);
         }

         final BlockBindJoinPlanNode blockJoin = (BlockBindJoinPlanNode) join;

         final PlanNode lhs = optimize(blockJoin.getLeft());

         final BlockBindJoinPlanNode.BlockBindJoinBuilder builder = blockJoin.toBuilder();

         // Each nested right side sees its parent's keys plus this join's keys, so keys accumulate
         // as block joins nest.
         final OptimizationContext.OptimizationContextBuilder cxtBuilder = mContext.toBuilder()
            .root(join.getRight(), mContext.getPlanVarInfo())
            .set(PARENT_JOIN_KEYS, addKey(blockJoin.getJoinKeys()))
            .hint(new CoreHints.JoinTypeHint(JoinType.Bind), Toggle.OFF);

         final OptimizationContext cxt = cxtBuilder.build();

         final PlanNode rhs = preoptimize(blockJoin.getRight(), cxt);

         final PlanNode optimizedRhs = optimizeJoins(rhs, cxt);

         if (LOGGER.isDebugEnabled()) {
            final ExplainRenderer renderer = new ExplainRenderer();
            LOGGER.debug("Block bind join RHS optimization:\nID: {}\nRe-optimized RHS with blocks:\n{}",
                         blockJoin.getId(), renderer.render(optimizedRhs, mContext.getPlanVarInfo()));
         }

         // The rebuilt join is costed so its estimates reflect the new children rather than the
         // old ones.
         return mContext.getCosts().costOf(builder.left(lhs).right(optimizedRhs).build());
      }


      private PlanNode preoptimize(PlanNode root, OptimizationContext cxt) {
         final TransformingPlanNodeVisitor visitor = new ScopeCollapse.ScopeCollapseVisitor(false) {
            @Override
            protected PlanNode transform(PropertyPathPlanNode pp) {
               // Drop a start pattern that is a block before optimizing the path
               final PropertyPathEvaluationInfo evalInfo = pp.getEvaluationInfo();
               PlanNode startNodes = evalInfo.getPathStartNodes();
               // A start that is already a block has its start pattern cleared here, so
               // optimizePropertyPath can choose a new one.
               if (startNodes != null && isBlock(startNodes)) {
                  pp = pp.toBuilder()
                     .evaluationInfo(evalInfo.toBuilder()
                                        .startPattern(null)
                                        .build())
                     .build();
               }
               // Paths that already have an evaluation id come back unchanged from
               // optimizePropertyPath.
               return Visitor.this.optimizePropertyPath(pp);
            }
         };

         // Collapse scopes before join optimization
         return new InitSortTypeOptimizer().optimizeNode(TransformingPlanNodeVisitor.transform(root, visitor), cxt);
      }

      /**
       * Builds a new set rather than changing the parent's set; for example, parent keys {1, 2}
       * and join keys [2, 5] give {1, 2, 5}.
       */
      private IntSet addKey(int[] joinKeys) {
         final IntSet prev = mContext.get(PARENT_JOIN_KEYS);
         final IntScatterSet keys;
         if (prev != null) {
            keys = new IntScatterSet(prev.size() + joinKeys.length);
            keys.addAll(prev);
         }
         else {
            // allocate enough so we don't need to grow if we add the keys
            keys = new IntScatterSet(joinKeys.length);
         }
         keys.addAll(joinKeys);
         return keys;
      }

      private PlanNode optimizeJoins(PlanNode root, OptimizationContext cxt) {
         // Order matters: filters are pulled first, then joins are reordered, and a fresh Visitor
         // with the right-side context handles nested block joins and property paths.
         PlanNode result = new PullFilters().optimizeNode(root, cxt);
         result = new JoinOrderNodeOptimizer().optimizeNode(result, cxt);

         return new Visitor(cxt).optimize(result);
      }

      @Override
      protected PlanNode transform(PropertyPathPlanNode pp) {
         // An id is only set once blocks have been pushed, so a path that was already processed is
         // not pushed into a second time.
         return pp.getEvaluationInfo().id() == null
                ? optimizePropertyPath(pp)
                : pp;
      }

      // Pushes empty blocks into a block-based property path; falls back to legacy evaluation if that fails.
      private PlanNode optimizePropertyPath(final PropertyPathPlanNode pp) {
         final PropertyPathEvaluationInfo evalInfo = pp.getEvaluationInfo();
         if (!evalInfo.isBlockBased() || evalInfo.id() != null) {
            return pp;
         }

         final QueryTerm ppStart = PlanNodes.getPathStart(pp);
         final PlanNode originalPath = pp.getPath();
         PlanNode path = originalPath;

         final PropertyPathPlanNode.PropertyPathPlanNodeBuilder builder = pp.toBuilder()
             .path(path);

         // A constant start needs a variable that blocks can bind, so the smallest variable above
         // 0 that the path does not use is taken; a variable start reuses its own variable.
         final int start = ppStart.isConstant()
                         ? genFreshVar(0, path.getAllVars())
                         : ppStart.getName();

         // The constant is replaced by the start variable inside the path, so pushed blocks can
         // supply the start value.
         if (ppStart.isConstant()) {
            assert pp.getEvaluationInfo().getPathStartNodes() == null;
            // We need to bind the start of the path so that we can use it with block push-down
            path = PlanNodeVarReplacer.create()
                                      .insertBind(false)
                                      .constant(ppStart.getValue().value(), Expressions.variable(start))
                                      .replace(path);
         }

         // Fresh variable holding the original start
         final int origStartVar = genFreshVar(start, path.getAllVars());

         // Mark the start, original start and end variables as used
         PlanVarInfo varInfo = mContext.getPlanVarInfo()
                                       .toBuilder()
                                       .markAsUsed(start)
                                       .markAsUsed(origStartVar)
                                       .markAsUsed(pp.getPathEnd().getName())
                                       .build();

         // Cardinality constraints and bind joins are both disabled while blocks are pushed into
         // the path.
         final OptimizationContext cxt = mContext.toBuilder()
                                                 .root(path, varInfo)
                                                 .set(PushBlockTransformer.CARDINALITY_CONSTRAINTS, false) // disable cardinality constraints
                                                 .hint(new CoreHints.JoinTypeHint(JoinType.Bind), Toggle.OFF) // disable bind joins
                                                 .build();

         // If min length is 0 then we can feed blocks directly into the property path.
         // Otherwise, we need to create a start pattern.
         final PlanNode startPattern = getStartPattern(path, ppStart, pp.getMinLength(), evalInfo.getPathStartNodes());
         // The block argument supplies the rows that every pushed block is fed, with the original
         // start value kept in origStartVar.
         final PlanNode blockArg = getBlockArg(startPattern, ppStart, start, origStartVar, pp.getMinLength());
         // Each empty block is replaced by a block over blockArg with unknown cardinality, bound
         // to the start variable.
         final PushBlockTransformer.PushBlockResult result = PushBlockTransformer.pushEmptyBlocks(path, cxt, blockArg, (id, joinKey) -> PlanNodes.block(id, blockArg, Cardinality.UNKNOWN, start));

         // Identity comparison: an unchanged root object means no block was pushed.
         if (result.root() == path) {
            // Pushing the blocks failed; fall back to legacy evaluation
            if (LOGGER.isDebugEnabled()) {
               LOGGER.debug("Failed to push blocks to\n{}", new ExplainRenderer().render(pp, mContext.getPlanVarInfo()));
            }
            // The builder still holds the original path, since path was reassigned only after the
            // builder was created.
            return builder.evaluationInfo(evalInfo.toBuilder().legacy().build())
                          .build(); 
         }
         
         // The evaluation info keeps the original path next to the rewritten one, so both stay
         // available after the path is replaced.
         builder.evaluationInfo(evalInfo.toBuilder()
                                        .startPattern(startPattern)
                                        .blockBased()
                                        .id(result.id())
                                        .originalPath(originalPath)
                                        .fixed(true)
                                        .build());

         // Run the full optimization pipeline on the path with the pushed blocks
         final PlanNode optimized = builder.path(optimizePath(result.root(), cxt)).build();
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Pushed blocks to\n{}", new ExplainRenderer().render(optimized, mContext.getPlanVarInfo()));
         }
         return optimized;
      }
      
      /**
       * Chooses the rows fed into the blocks: the start pattern if one exists, otherwise a single
       * constant row, otherwise every node.
       */
      private PlanNode getBlockArg(PlanNode startPattern, QueryTerm start, int startVar, int origStartVar, long minLen) {
         if (startPattern != null) {
            return PlanNodes.bind()
                            .arg(startPattern)
                            .bindTo(origStartVar, start)
                            .build();
         } 
         else if (start.isConstant()) {
            // One singleton row binds both the start variable and origStartVar to the constant.
            return PlanNodes.bind().arg(PlanNodes.singleton())
                            .bindTo(startVar, start)
                            .bindTo(origStartVar, start)
                            .build();
         }
         else {
            // Variable start without a start pattern: start from all nodes
            assert minLen == 0;
            return PlanNodes.distinct(PlanNodes.bind()
                                               .bindTo(origStartVar, start)
                                               .arg(PlanNodes.allNodes(start.getName()))
                                               .build());
         }         
      }
      
      /**
       * Returns the given pattern unchanged for a constant start, a minimum length below 1, or an
       * existing pattern. Otherwise, for example with variable ?x and a minimum length of 2, the
       * pattern is the distinct ?x values the path itself produces.
       */
      private PlanNode getStartPattern(PlanNode path, QueryTerm startTerm, long minLen, PlanNode startPattern) {
         if (startTerm.isConstant() || minLen < 1 || startPattern != null) {
            // No reason to apply the start pattern, can just bind directly to the path
            // start.
            return startPattern;
         }
         
         return PlanNodes.distinct(PlanNodes.projection(Projection.project(new int[]{startTerm.getName()}), path));
      }      
      
      private int genFreshVar(final int min, final ImmutableSet<Integer> used) {
         // Linear scan for the smallest integer above min not in used; for example, min 0 with
         // used {1, 2} gives 3, and orElseThrow fails only if every value up to Integer.MAX_VALUE
         // is taken.
         return IntStream.range(min + 1, Integer.MAX_VALUE)
                       .filter((var) -> !used.contains(var))
                       .findFirst()
                       .orElseThrow();
      }
      
      private PlanNode optimizePath(PlanNode path, OptimizationContext cxt) {
         // Logical scopes are collapsed before the plan is built from the context's dataset and
         // variable info; the pipeline is then picked from the path's profile for the current
         // connection.
         final Plan plan = Plan.create(ScopeCollapse.collapseLogical(path), cxt.getCachedActiveGraph().getQueryDataset(), cxt.getPlanVarInfo());
         final PlanProfile profile = PlanProfileChecker.getPlanProfile(path, cxt.getConnection());
         final OptimizationPipeline.OptimizationPipelineBuilder builder = OptimizationPipeline.forProfile(profile);
         return builder
                .build()
                .execute(plan, cxt)
                .getPlanNode();
      }            
   }
}
