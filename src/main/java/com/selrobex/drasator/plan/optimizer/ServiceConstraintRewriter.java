package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.common.graph.DirectedGraph;
import com.selrobex.common.graph.DirectedGraphImpl;
import com.selrobex.common.graph.GraphUtils;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ServiceTranslationResultPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.SetMultimap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Rewrite the plan to ensure that services have required variables bound and are de-optimized wrt ordering.
 *
 * @see ServiceQuery#getRequiredInputBindings()
 * @see ServiceQuery#getRequiredUnboundOutputs()
 */
public class ServiceConstraintRewriter extends NoUpdatePlanNodeOptimizer {
	@Override
	public String name() {
		return "service.constraints";
	}

	/**
	 * mNewScope is the caller's set and is changed in place as services are pushed and added.
	 */
	private static class ScopeServiceRewriter {
		final Set<PlanNode> mNewScope;
		final Set<ServicePlanNode> mOutputConstrained;
		final Set<ServicePlanNode> mInputConstrained;

		/**
		 * Dependencies formed when outputs in one service feed inputs in another.
		 */
		DirectedGraph<ServicePlanNode, Integer> mInputDeps = new DirectedGraphImpl<>();

		ScopeServiceRewriter(Set<PlanNode> remainingNodes,
		                     Set<ServicePlanNode> constrainedNodes) {
			mNewScope = remainingNodes;
			// A service may land in both sets when it has required inputs and required unbound
			// outputs.
			mOutputConstrained = constrainedNodes.stream()
			                                      .filter(svc -> !svc.getQuery().getRequiredUnboundOutputs().isEmpty())
			                                      .collect(HashSet::new, HashSet::add, Collection::addAll);
			mInputConstrained = constrainedNodes.stream()
			                                    .filter(svc -> !svc.getQuery().getRequiredInputBindings().isEmpty())
			                                    .collect(Collectors.toSet());
		}


		/**
		 * Depth-first closure. result doubles as the visited set, so cycles terminate.
		 */
		static <T extends PlanNode> void reachable(T n, Set<T> result, Function<T, Stream<T>> getAdjacent) {
			if (result.add(n)) {
				getAdjacent.apply(n)
				           .forEach(n1 -> reachable(n1, result, getAdjacent));
			}
		}

		/**
		 * Every node joined, directly or transitively, to a node using one of the inputs. It is
		 * empty when no node mentions any input. The graph is rebuilt from mNewScope's current
		 * contents, so service joins added earlier are included.
		 */
		Set<PlanNode> getJoinGraphWhichBinds(Set<Integer> inputs) {
			SimpleJoinGraph nodes = new SimpleJoinGraph(mNewScope);

			Set<PlanNode> result = new HashSet<>();
			inputs.stream()
			      .map(nodes::getNodesForVariable)
			      .flatMap(Streams::stream)
			      .forEach(n -> reachable(n, result, n1 -> Streams.stream(nodes.getJoinedNodes(n1))));
			return result;
		}

		boolean containsAnyVars(Set<PlanNode> nodes, Set<Integer> vars) {
			return nodes.stream()
			            .map(PlanNode::getAllVars)
			            .anyMatch(nodeVars -> !Sets.intersection(nodeVars, vars).isEmpty());
		}

		/**
		 * Uses only assured vars, unlike containsAnyVars, so pushed nodes must surely bind every
		 * input.
		 */
		boolean containsAllVars(Set<PlanNode> nodes, Set<Integer> vars) {
			return nodes.stream()
			            .map(PlanNode::getAssuredVars)
			            .flatMap(Collection::stream)
			            .collect(Collectors.toSet())
			            .containsAll(vars);
		}

		/**
		 * Produce a list of nodes such that the output requires are fulfilled by the input requirements of
		 * the next service call.
		 *
		 * This throws IAE if there is no valid way to order the service calls
		 */
		List<ServicePlanNode> sort() {
			// create a dep graph:
			// service call (A) outputs a variable (?x) which has an input requirement in another service call (B)
			// -> edge between A and B labelled with ?x
			DirectedGraph<ServicePlanNode, Integer> inputDeps = new DirectedGraphImpl<>();
			// Both sets become vertices so services with no dependencies still appear in the
			// sorted list.
			mInputConstrained.forEach(inputDeps::addVertex);
			mOutputConstrained.forEach(inputDeps::addVertex);

			SetMultimap<Integer, ServicePlanNode> inputVars = HashMultimap.create();
			mInputConstrained.forEach(n -> n.getQuery()
			                                .getRequiredInputBindings()
			                                .forEach(v -> inputVars.put(v, n)));
			SetMultimap<Integer, ServicePlanNode> outputVars = HashMultimap.create();
			mOutputConstrained.forEach(n -> n.getQuery()
			                                 .getRequiredUnboundOutputs()
			                                 .forEach(v -> outputVars.put(v, n)));

			Sets.intersection(inputVars.keySet(), outputVars.keySet())
			    .forEach(v -> inputVars.get(v)
			                           .forEach(inputNode ->
			                                        outputVars.get(v)
			                                                  .forEach(outputNode -> {
				                                                  inputDeps.addEdge(v,
				                                                                    outputNode,
				                                                                    inputNode);
				                                                  // Records the same edges on the field as a side
				                                                  // effect. allRequiredUnboundOutputVars relies on
				                                                  // sort having run first.
				                                                  mInputDeps.addEdge(v,
				                                                                     outputNode,
				                                                                     inputNode);
			                                                  })));

			List<ServicePlanNode> nodes = GraphUtils.topologicalSort(inputDeps);
			// A null result is treated as a cycle among the services, so no order exists.
			if (nodes == null) {
				throw new IllegalArgumentException("Cannot find plan for interdependent service nodes");
			}
			return nodes;
		}

		/**
		 * Collapse the dependency graph from output to inputs to find all the unbounds we will need to prevent being
		 * duplicated from the join.
		 */
		Set<Integer> allRequiredUnboundOutputVars(ServicePlanNode node) {
			// No visited set. This relies on the graph being acyclic after sort. A service
			// reachable by several paths is expanded once per path.
			Set<Integer> outputDependents = new HashSet<>();

			Deque<ServicePlanNode> verts = new ArrayDeque<>();
			verts.add(node);
			while (!verts.isEmpty()) {
				ServicePlanNode p = verts.pop();
				outputDependents.addAll(p.getQuery().getRequiredUnboundOutputs());
				Set<ServicePlanNode> next;
				if ((next = mInputDeps.getAdjacentVertices(p)) != null) {
					verts.addAll(next);
				}
			}
			return outputDependents;
		}

		/**
		 * Returns false when the service's inputs cannot be bound. Otherwise it adds the service
		 * to mNewScope, bare or wrapped in a service join over the nodes that bind it.
		 */
		private boolean tryPushAndAddService(ServicePlanNode serviceNode) {
			Set<Integer> inputs = serviceNode.getQuery()
			                                 .getRequiredInputBindings();
			Set<Integer> outputs = allRequiredUnboundOutputVars(serviceNode);

			Set<PlanNode> currScopeToPush;

			if (inputs.isEmpty()) {
				currScopeToPush = Collections.emptySet();
			} else {
				// gather all the nodes that we need to include under service to bind it:
				// pull out any node that has one of the output variables, since that's going outside
				currScopeToPush = getJoinGraphWhichBinds(inputs);
				if (currScopeToPush.isEmpty()) {
					// we don't have any way to bind the service, invalid
					return false;
				}
			}

			// Nodes mentioning any required unbound output stay in the outer scope, so those
			// variables are not bound below the service. With no inputs, currScopeToPush is empty
			// and this branch is skipped.
			if (!outputs.isEmpty() && containsAnyVars(currScopeToPush, outputs)) {
				// we need to leave some nodes outside the service

				// we take the statement and push down as many nodes as we can. we can't push nodes
				// that contain any of the output variables.
				currScopeToPush =
						currScopeToPush.stream()
						               .filter(n -> Sets.intersection(n.getAllVars(), outputs).isEmpty())
						               .collect(Collectors.toSet());

				// After dropping those nodes, the rest must still assure every input.
				if (!containsAllVars(currScopeToPush, inputs)) {
					// we've moved something that binds one of the input variables out
					// of the allowable scope so that we can allow a variable to escape

					return false;
				}

				currScopeToPush.forEach(mNewScope::remove);
			} else {
				// No inputs and no output conflict means the service is added unchanged.
				if (currScopeToPush.isEmpty()) {
					mNewScope.add(serviceNode);
					return true;
				}

				mNewScope.removeAll(currScopeToPush);
			}

			mNewScope.add(PlanNodes.serviceJoin()
			                       .serviceNode(serviceNode)
			                       .arg(PlanNodes.scopeOf(currScopeToPush))
			                       .build());
			return true;
		}

		/**
		 * Always throws. The message lists the variables of every constrained service, not only
		 * the failing one.
		 */
		void fail(Function<Integer, String> varFieldNames) {
			// TODO: this could be better to be more precise about exactly which variables we encounter problems with
			Function<Set<Integer>, String> varsToString = vars -> "{" + vars.stream().map(varFieldNames).collect(Collectors.joining(", ")) + "}";
			BiFunction<Set<ServicePlanNode>, Function<ServiceQuery, Set<Integer>>, String> buildVarsString = (nodes, varsExtractor) ->
					nodes.stream()
					     .map(ServicePlanNode::getQuery)
					     .map(varsExtractor)
					     .map(varsToString)
					     .collect(Collectors.joining(", "));

			throw new IllegalArgumentException(
					String.format("Unable to order service calls outputs=[%s], inputs=[%s]",
					              buildVarsString.apply(mOutputConstrained, ServiceQuery::getRequiredUnboundOutputs),
					              buildVarsString.apply(mInputConstrained, ServiceQuery::getRequiredInputBindings)));
		}

		/**
		 * Build the new scope, with the constrained services added back in order.
		 */
		Set<PlanNode> buildNewScope(PlanVarInfo varInfo) {
			// the topological order of the services determines the allowable orders
			List<ServicePlanNode> theSortedServices = sort();

			// Topological order makes producers get added to mNewScope before their consumers.
			// This lets a later service's binding subgraph include earlier service joins.
			for (ServicePlanNode n : theSortedServices) {
				if (!tryPushAndAddService(n)) {
					// With a single constrained service, the query's own message is more precise.
					if (mInputConstrained.size() > 1 || mOutputConstrained.size() > 1) {
						// TODO: could be nicer but also could determine exactly where we failed in the recursion
						fail(varInfo::getName);
					} else {
						throw new IllegalArgumentException(n.getQuery()
						                                    .getUnsatisfiableConstraintsMessage(varInfo));
					}
				}
			}

			return mNewScope;
		}
	}

	@Override
	public PlanNode optimizeNode(PlanNode theNode, OptimizationContext theContext) {
		ServiceOptimizingVisitor aVisitor = new ServiceOptimizingVisitor(theContext.getPlanVarInfo());
		theNode.accept(aVisitor);
		return aVisitor.getNode();
	}

	@Override
	public boolean needsUpToDateCosts() {
		return false;
	}

	private static class ServiceOptimizingVisitor extends OptimizingVisitor {
		private final PlanVarInfo mVarInfo;

		ServiceOptimizingVisitor(PlanVarInfo varInfo) {
			mVarInfo = varInfo;
		}

		@Override
		protected PlanNode transform(ServiceTranslationResultPlanNode theNode) {
			// strip down to the argument. we are manually rebuilding the scope and clearing old info out
			return super.transformChild(theNode.getArg());
		}

		@Override
		protected PlanNode transform(ServicePlanNode theNode) {
			// Services directly under a scope, or at the root, are handled by the scope transform.
			// Elsewhere, required inputs cannot be arranged, while required outputs alone pass
			// unchanged.
			if (getParent() == null || getParent().getType() == PlanNodeType.Scope) {
				// OK. scope has fixed this for us.
			} else {
				// TODO: it is possible to make this work for simple cases
				ServiceQuery q = theNode.getQuery();
				if (!q.getRequiredInputBindings().isEmpty()) {
					throw new IllegalArgumentException(q.getUnsatisfiableConstraintsMessage(mVarInfo));
				}
			}
			return theNode;
		}

		@Override
		protected PlanNode transform(ScopeNode theNode) {
			// Children are transformed with this scope as parent so that directly nested services
			// take the scope path.
			currentParent(theNode);
			// A mutable HashSet is needed because the rewriter edits it. Equal nodes collapse into
			// one.
			Set<PlanNode> remainingNodes = theNode.getAllNodes()
			                                      .stream()
			                                      .map(n -> TransformingPlanNodeVisitor.transform(n, this))
			                                      .collect(HashSet::new, HashSet::add, Collection::addAll);
			resetParent();
			// find the outputs and inputs
			Set<ServicePlanNode> constrainedServiceQueries = remainingNodes.stream()
			                                                               .filter(PlanNodes.is(ServicePlanNode.class))
			                                                               .map(ServicePlanNode.class::cast)
			                                                               .filter(svc -> !svc.getQuery()
			                                                                                  .getRequiredInputBindings()
			                                                                                  .isEmpty() ||
			                                                                              !svc.getQuery()
			                                                                                  .getRequiredUnboundOutputs()
			                                                                                  .isEmpty())
			                                                               .collect(Collectors.toSet());

			if (constrainedServiceQueries.isEmpty()) {
				return theNode.toBuilder()
				              .clearNodes()
				              .join(remainingNodes)
				              .build();
			} else {
				// Constrained services are taken out so buildNewScope can add them back in
				// dependency order.
				remainingNodes.removeAll(constrainedServiceQueries);
				return theNode.toBuilder()
				              .clearNodes()
				              .join(new ScopeServiceRewriter(remainingNodes, constrainedServiceQueries).buildNewScope(mVarInfo))
				              .build();
			}
		}
	}
}
