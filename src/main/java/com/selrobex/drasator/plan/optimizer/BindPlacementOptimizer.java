package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.ValueClash;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.drasator.stark.Value;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * Optimization to move bind and values nodes with constant variable assignments to the top of their
 * evaluation scope.
 * </p>
 * <p>
 * The algorithm is as follows:
 * <ul>
 * <li/>
 * Identify the bind or values nodes of a scope that assign constant values to variables, and remove them from the scope
 * <li/>
 * If there is a single such node that shares no variables with the rest of the scope, place it as a bind node on top
 * of the scope
 * <li/>
 * Otherwise combine the constant assignments, checking for conflicting values; a conflict makes the scope empty
 * <li/>
 * Place the combined bindings as a bind node on top of the scope and re-join the nodes that could not be combined
 * </ul>
 * </p>
 * @see InlineBindAndSingletonValues
 */
@OptionalOptimizer
public final class BindPlacementOptimizer extends VisitingPlanNodeOptimizer {

	/**
	 * Logger used only to report constant clashes at debug level.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(BindPlacementOptimizer.class);

	@Override
	public String name() {
		return "binds.placement";
	}

	@Override
	protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
		return new Visitor(theContext);
	}

	private static class Visitor extends OptimizingVisitor {

		private final MappingDictionary mMappings;
		private final OptimizationContext mContext;
		private boolean mConstantClash = false;

		public Visitor(final OptimizationContext theContext) {
			super(EnumSet.of(Flag.OPTIMIZE_SERVICE_BODY));

			mContext = theContext;
			mMappings = theContext.getReader().getMappings();
		}

		/**
		 * Pulls constant bind and single-row values nodes out of the scope and places them as one
		 * bind above the rest; conflicting constants turn the whole scope empty.
		 */
		@Override
		protected PlanNode transform(final ScopeNode scope) {
			// need a predicate to find the simple constant binding and value nodes
			Predicate<PlanNode> bindOrValues = n -> {
				if (n instanceof BindPlanNode) {
					// A bind over a singleton reads no pattern variables, so it can be moved
					// without changing its inputs.
					return ((BindPlanNode) n).getArg() instanceof SingletonNode;
				}
				else if (n instanceof ValuesPlanNode) {
					ValuesPlanNode values = (ValuesPlanNode) n;
					// Only single-row values nodes act as constant assignments; zero or several
					// rows stay in place.
					if (values.getBindings().size() != 1) {
						return false;
					}
					ValuesPlanNode.Bindings bindings = values.getBindings().get(0);
					// A row with no bound variable assigns nothing and is left untouched.
					return values.getVars().stream().anyMatch(bindings::isBound);
				}

				return false;
			};

			ScopeNode.ScopeNodeBuilder builder = scope.toBuilder().clearJoins();

			List<PlanNode> candidates = Lists.newArrayList();

			scope.getJoined().forEach(node -> {
				if (bindOrValues.test(node)) {
					candidates.add(node);
				}
				else {
					// Only the remaining joins are visited recursively; candidates are moved as
					// they are.
					builder.join(TransformingPlanNodeVisitor.transform(node, this));
				}
			});

			// Built from the non-candidate joins only, so its variables exclude those of the
			// candidates.
			PlanNode newScope = builder.build();

			if (candidates.isEmpty()) {
				return newScope;
			}
			else if (candidates.size() == 1) {
				PlanNode candidate = candidates.get(0);

				// A shared variable would let the hoisted bind clash with values the scope
				// produces, so the node stays joined in that case.
				if (Sets.intersection(candidate.getAllVars(), newScope.getAllVars()).isEmpty() &&
				    // non-determ functions in bind node may produce different values each time they are called
				    // so we should not optimize bind placement if the node contains such functions
				    !containsNonDeterministicExpression(candidate)) {
					// no shared variables, so the bind can be placed on top of the scope
					return toBind(candidate).toBuilder().arg(newScope).build();
				}
				else {
					// otherwise a scope with the leftover node and a binding node as needed
					return PlanNodes.scope().join(newScope).join(candidate).build();
				}
			}

			// Keyed by variable id; a second constant for the same id is checked by combine and
			// throws ValueClash on mismatch.
			Map<Integer, Constant> bindings = Maps.newHashMap();

			Iterator<PlanNode> candidatesIter = candidates.iterator();

			// The consumer runs inside accept, so it removes exactly the candidate just returned
			// by next(); candidates left afterwards are binds with non-constant expressions.
			PlanNodeVisitor combiner = bindingCombiner(bindings, n -> {
				candidatesIter.remove();
			});

			try {
				while (candidatesIter.hasNext()) {
					PlanNode candidate = candidatesIter.next();

					candidate.accept(combiner);
				}
			} catch (ValueClash clash) {
				// Stays set for the rest of this visitor, so the optimized plan is never reused
				// from the cache.
				mConstantClash = true;
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Constant values clash {} != {} for variable {}, query scope \n{}\nwill not produce any solutions",
					             clash.getFirst(), clash.getSecond(),
					             mContext.getPlanVarInfo().getName(clash.getVariable()),
					             new ExplainRenderer().render(scope, mContext.getPlanVarInfo()));
				}
				return createEmpty();
			}

			// With no combined bindings the scope is kept without an empty bind on top.
			newScope = !bindings.isEmpty() ? PlanNodes.bind()
			                                          .arg(newScope)
			                                          .bindAll(bindings)
			                                          .build() : newScope;

			// Non-constant binds are joined next to the scope instead of being dropped.
			if (!candidates.isEmpty()) {
				return PlanNodes.scope().join(newScope).join(candidates).build();
			}

			return newScope;
		}

		// assumes the node is a bind or values node
		private BindPlanNode toBind(PlanNode node) {
			if (node instanceof BindPlanNode) {
				return (BindPlanNode) node;
			}
			else {
				// otherwise, copy the values to a bind node.
				ValuesPlanNode.Bindings bindings = ((ValuesPlanNode) node).getBindings().get(0);

				BindPlanNode.BindPlanNodeBuilder builder = PlanNodes.bind().arg(PlanNodes.singleton());

				bindings.forEach(b -> {
					// constant() registers each value in the mapping dictionary so the expression
					// carries its id.
					builder.bindTo(b.getVariable(), constant(b.getValue()));
				});

				return builder.build();
			}
		}

		// used to combine bindings of bind and values plan nodes
		// an exception of type ValueClash is thrown if two values
		// that cannot be combined are encountered; this indicates
		// that the scope will produce no result
		private PlanNodeVisitor bindingCombiner(Map<Integer, Constant> bindings, Consumer<PlanNode> ifCombined) {
			return new BasePlanNodeVisitor() {
				@Override
				public void visit(BindPlanNode bind) {
					// only binds whose expressions are all constants can be combined
					if (bind.getBindings().values().stream().allMatch(Expressions::isConstant)) {
						bind.getBindings().forEach((var, expr) -> {
							// well, have to check for consistency
							InlineBindAndSingletonValues.combine(bindings, var, (Constant) expr);
						});

						ifCombined.accept(bind);
					}
				}

				@Override
				public void visit(ValuesPlanNode values) {
					// determination about which kind of values node we
					// are going to optimize has to be made before
					// traversing the expression tree
					//
					// also, as a prerequisite of optimization we should
					// ensure this values bindings has only one row
					values.getBindings().get(0).forEach(b -> {
						InlineBindAndSingletonValues.combine(bindings, b.getVariable(), constant(b.getValue()));
					});

					ifCombined.accept(values);
				}
			};
		}

		Constant constant(Value val) {
			return Expressions.constant(val, mMappings.add(val));
		}

		boolean containsNonDeterministicExpression(PlanNode theNode) {
			// Values nodes carry only literal values, so only bind expressions can be
			// non-deterministic.
			assert theNode instanceof BindPlanNode || theNode instanceof ValuesPlanNode;
			if (theNode instanceof BindPlanNode) {
				BindPlanNode bindNode = (BindPlanNode) theNode;
				return bindNode.getBindings().values().stream().anyMatch(PlanUtil::containsNonDeterministicFunction);
			}
			else {
				return false;
			}
		}

		@Override
		protected ReuseDecisionFunction getReuseDecisionFunction() {
			// A clash depends on the constants of this query, so a plan emptied by it must not be
			// reused.
			return mConstantClash ? ReuseDecisionFunctions.NEVER_REUSE : super.getReuseDecisionFunction();
		}
	}
}
