/*
 * Evaluates binding expressions and fills triple templates as variable values arrive for a path,
 * handing each filled tuple to a subclass through emit. Values enter through handleValues or
 * satisfyNoArgExprs, which ask the VarDepGraph which expressions and ScanNode templates have
 * become ready. evalAndEmit then groups the ready work by the variables it depends on, enumerates
 * tuples from the BindingsNode, and evaluates each group's expressions over every tuple. finish is
 * called last: it turns still-unbound variables into errors, flushes the remaining dependencies
 * and unbinds variables no longer needed.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.common.graph.DirectedGraph;
import com.selrobex.common.graph.DirectedGraphImpl;
import com.selrobex.common.graph.Edge;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.index.memory.MemoryMappingDictionary;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.impl.LeanSolutionFactory;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;

public abstract class PathBinder {
	private static final Logger LOGGER = LoggerFactory.getLogger(PathBinder.class);
	/**
	 * Sentinel start vertex for expressions with no input variables, so they still get an incoming
	 * edge; getVarDependencies filters it out, so it must not collide with a real variable id.
	 */
	private static final int NO_VARS = -1;
	/**
	 * Any value of zero or less, including the default, disables the size check in evalAndEmit; a
	 * non-integer property value makes class initialization fail.
	 */
	protected static final int COMBINATORIAL_EXPLOSION_THRESHOLD = Integer.parseInt(System.getProperty("virtual.import.combinatorial.explosion.threshold","-1"));
	private final PathBindingSpec spec;
	private final VarDepGraph mDeps;
	/**
	 * Node whose tuples evalAndEmit enumerates and into which evaluated expression results are
	 * bound.
	 */
	@VisibleForTesting
	BindingsNode bindings;

	protected PathBinder(PathBindingSpec spec, VarDepGraph deps, BindingsNode bindings) {
		this.spec = spec;
		this.mDeps = deps;
		this.bindings = bindings;
	}

	public PathBindingSpec spec() {
		return spec;
	}

	public VarDepGraph getVarDeps() {
		return mDeps;
	}

	public abstract PathBinder forChild(PathBindingSpec spec, VarDepGraph childDeps);

	public abstract PathBinder forNestedChild(PathBindingSpec spec, VarDepGraph childDeps);

	protected abstract void emit(Object t, BindingsTuple tuple);

	protected Set<BindingsTuple> current = new HashSet<>();

	/**
	 * The results are evaluated with bindExprVals true, so expressions that became ready are bound
	 * into bindings even when no template uses them.
	 */
	public void satisfyNoArgExprs(Set<Integer> varsWhichMayBeBound) {

		List<BindingExpr> exprs = new LinkedList<>();
		Set<ScanNode> templates = new HashSet<>();
		mDeps.satisfyNoArgExpr(varsWhichMayBeBound, (targetVar,expr) -> exprs.add(new BindingExpr(targetVar, expr)), t -> templates.add((ScanNode) t));
		if (!exprs.isEmpty() || !templates.isEmpty()) {
			evalAndEmit(exprs, templates, true);
		}
	}

	public void handleValue(int var, ValueOrError val) {
		handleValues(Collections.singleton(Pair.create(var,val)));
	}

	/**
	 * Every variable must be in spec.boundVars, otherwise an IllegalArgumentException is thrown
	 * before anything is bound or evaluated.
	 */
	public void  handleValues(Collection<Pair<Integer, ValueOrError>> varValPairs) {
		varValPairs.stream()
		           .map(Pair::first)
		           .forEach(v -> Preconditions.checkArgument(spec.boundVars.contains(v)));

		List<BindingExpr> exprs = new ArrayList<>();
		Set<ScanNode> templates = new HashSet<>();

		// Incoming values become constant or type-error expressions, so they go through the same
		// evaluation and binding as derived expressions.
		varValPairs.forEach(p -> exprs.add(new BindingExpr(p.first, p.second.isError() ?
				Expressions.typeError() :
				Expressions.constant(p.second))));

		// When the graph reports everything satisfied, bindExprVals is false: results are
		// evaluated against a fresh child node and not bound, and expressions with no template do
		// nothing.
		boolean satisfiedAll = mDeps.satisfyVarDeps(varValPairs.stream().map(Pair::first), spec().getBoundVars(),
				(targetVar, expr) -> exprs.add(new BindingExpr(targetVar, expr)), t -> templates.add((ScanNode) t));

		evalAndEmit(exprs, templates, !satisfiedAll);
	}

	private void evalAndEmit(List<BindingExpr> exprs, Set<ScanNode> templates, boolean bindExprVals) {
		// Without templates, evaluation is only worth doing to bind values.
		if (templates.isEmpty() && (exprs.isEmpty() || !bindExprVals)) {
			return;
		}

		// Collects every variable an expression reads or a template uses, flattening embedded
		// triple patterns one level into their arguments.
		Set<Integer> varDeps = Streams.concat(exprs.stream()
		                                           .flatMap(e -> e.vars.stream()),
		                                      templates.stream()
		                                               .map(scan -> Lists.newArrayList(scan.getSubject(), scan.getPredicate(), scan.getObject()))
		                                               .flatMap(Collection::stream)
		                                               .flatMap(qt -> qt instanceof EmbeddedTriplePattern
		                                                              ? qt.getArgs().stream().map(QueryTerm.class::cast)
		                                                              : Stream.of(qt))
		                                               .filter(QueryTerm::isVariable)
		                                               .map(QueryTerm::getName))
		                              .collect(Collectors.toSet());

		// Vertices are variables; an expression adds an edge from each input variable to its
		// target, labelled with the expression, e.g. z = x + y gives x->z and y->z.
		DirectedGraph<Integer,BindingExpr> graph = new DirectedGraphImpl<>();

		varDeps.forEach(graph::addVertex);
		exprs.forEach(expr -> {
			graph.addVertex(expr.targetVar);
			if(expr.vars.isEmpty()) {
				graph.addEdge(expr,NO_VARS,expr.targetVar);
			} else {
				expr.vars.forEach(v -> graph.addEdge(expr, v, expr.targetVar));
			}
		});

		List<Grouping> groupings = new ArrayList<>();

		// One grouping per template: its variables plus all their transitive inputs, and the
		// expressions producing any of them, e.g. a template on z with z = x + y gives vars
		// {z,x,y}.
		templates.forEach(template -> {
			Grouping grouping = new Grouping();
			grouping.templates.add(template);
			Stream<Integer> vars = getTemplateVariables(template);
			Set<Integer> dependencies = getVarDependencies(graph,
					vars).collect(Collectors.toSet());
			grouping.vars.addAll(dependencies);
			exprs.stream().filter(expr -> dependencies.contains(expr.targetVar)).forEach(grouping.exprs::add);
			groupings.add(grouping);
		});

		mergeContainedGroupings(groupings);

		// Expressions feeding no template are gathered into one extra grouping so they still get
		// evaluated and bound.
		Set<BindingExpr> templateExpressions = groupings.stream().flatMap(g -> g.exprs.stream()).collect(Collectors.toSet());
		List<BindingExpr> noTemplateExpressions = exprs.stream().filter(expr -> !templateExpressions.contains(expr)).collect(Collectors.toList());
		if(!noTemplateExpressions.isEmpty()) {
			Grouping noTemplateGrouping = new Grouping();
			noTemplateGrouping.exprs.addAll(noTemplateExpressions);
			noTemplateExpressions.forEach(expr -> {
				noTemplateGrouping.vars.add(expr.targetVar);
				noTemplateGrouping.vars.addAll(expr.vars);
			});
			groupings.add(noTemplateGrouping);
		}

		MemoryMappingDictionary dict = new MemoryMappingDictionary();
		// A child node keeps evaluation from touching bindings when values are not to be bound.
		BindingsNode b = bindExprVals ? bindings : new BindingsNode(bindings,bindings.getPath());
		groupings.forEach(grouping -> {
			// Tuples range only over the input variables, i.e. the grouping's vars minus the
			// targets its expressions compute.
			Collection<BindingsTuple> tuples = b.getBindingsTuples(grouping.getInputVars());
			if(COMBINATORIAL_EXPLOSION_THRESHOLD > 0 && tuples.size() > COMBINATORIAL_EXPLOSION_THRESHOLD) {
				throwNewCombinatorialExplosionException(b,grouping);
			}
			tuples.forEach(tuple -> {

				// Expressions are folded in list order; one reading another expression's target
				// sees that value only if the producer comes earlier, otherwise the lookup falls
				// back to ERROR.
				BindingsTuple allBound = grouping.exprs.stream().reduce(tuple, (acc,expr) -> {
						MutableBoolean usesNestedBindings = new MutableBoolean(false);
						expr.vars.forEach(exprVar -> {
							BindingsTuple.Binding binding = acc.getTuple().getOrDefault(exprVar, BindingsTuple.Binding.ERROR);
							usesNestedBindings.setValue(usesNestedBindings.booleanValue() || binding.nested);
							// Error values are stored as id 0; other values are interned in a
							// dictionary that lives for this call. The expression's Solution is
							// reused and overwritten for each tuple.
							expr.soln.set(exprVar, binding.val.isError() ? 0 : dict.add(binding.val.value()));
						});
						ValueOrError evald = expr.expr.evaluate(new ValueSolution(expr.soln, dict));
						// Binds once per expression unless an input came from nested bindings, in
						// which case wasBound stays false and the value is bound again for each
						// tuple.
						if(!expr.wasBound && bindExprVals) {
							bindings.bind(expr.targetVar,evald);
							expr.wasBound = !usesNestedBindings.booleanValue();
						}
						BindingsTuple.Binding newBinding = new BindingsTuple.Binding(evald, usesNestedBindings.booleanValue());
						return acc.merge(expr.targetVar,newBinding);
				}, Functional.throwingCombiner());

				// Every template of the grouping, including templates merged in, receives every
				// evaluated tuple.
				grouping.templates.forEach(t -> emit(t,allBound));
			});
		});

	}

	/**
	 * Logs each group variable with its binding count in b before throwing.
	 */
	private void throwNewCombinatorialExplosionException(BindingsNode b, Grouping grouping) {
		LOGGER.warn("Combinatorial explosion detected while processing group: [" +
		            mDeps.varsToStrings(grouping.vars) +
		            "]\nBindings:\n" + grouping.vars.stream()
		                                          .map(v -> mDeps.varToString(v) + " -> size = " + b.getBindings(v)
		                                                                                            .count())
		                                          .collect(Collectors.joining("\n")));
		throw new CombinatorialExplosionException(grouping.vars);
	}

	private class CombinatorialExplosionException extends DrasatorException {
		public CombinatorialExplosionException(Set<Integer> vars) {
			super("Combinatorial explosion detected while processing group: [" +
			      mDeps.varsToStrings(vars) +
			      "]");
		}
	}

	/**
	 * Removes each grouping whose vars are a subset of another's, moving its templates into the
	 * larger one; e.g. {x,y} is folded into {x,y,z}. With equal var sets, the one visited first is
	 * folded into the other.
	 */
	private void mergeContainedGroupings(List<Grouping> groupings) {
		Iterator<Grouping> iterator = groupings.iterator();
		while(iterator.hasNext()) {
			Grouping smaller = iterator.next();
			for (Grouping bigger : groupings) {
				if (bigger != smaller
					&& bigger.vars.containsAll(smaller.vars)) {
					bigger.merge(smaller);
					iterator.remove();
					break;
				}
			}
		}
	}

	/**
	 * Returns each variable followed by all its transitive inputs, recursing over incoming edges;
	 * duplicates are possible, so callers collect into a set.
	 */
	private Stream<Integer> getVarDependencies(DirectedGraph<Integer, BindingExpr> graph, Stream<Integer> vars) {
		return vars.flatMap(v -> Stream.concat(Stream.of(v), getVarDependencies(graph, graph.getIncomingEdges(v)
		                                                                                    .stream()
		                                                                                    .map(Edge::getStart)
		                                                                                    .filter(v1 -> v1 != NO_VARS))));
	}

	/**
	 * Subject, predicate and object, with embedded triple patterns replaced by their arguments;
	 * only variable terms are kept.
	 */
	private static Stream<Integer> getTemplateVariables(ScanNode template) {
		return Lists.newArrayList(template.getSubject(),
		                    template.getPredicate(),
		                    template.getObject()).stream()
		                                         .flatMap(qt -> qt instanceof EmbeddedTriplePattern
		                                                         ? qt.getArgs().stream().map(QueryTerm.class::cast)
		                                                         : Stream.of(qt))
		                                         .filter(QueryTerm::isVariable)
		                                         .map(QueryTerm::getName);
	}

	/**
	 * Errors are bound first so that dependencies waiting on those variables can fire in
	 * satisfyRemainingDeps, and unbinding runs only after the last evaluation.
	 */
	public void finish() {
	    Set<Integer> unsatisfiedInSet = getVarDeps().getUnsatisfiedInSet(spec().getBoundVars())
                                                    .collect(Collectors.toSet());
        unsatisfiedInSet.stream()
						.filter(v -> bindings.getBindings(v,false)
						                     .findAny()
						                     .isEmpty())
						.forEach(unsatVar -> handleValue(unsatVar, ValueOrError.Error));

		List<BindingExpr> exprs = new ArrayList<>();
		Set<ScanNode> templates = new HashSet<>();

		boolean satisfiedAll = getVarDeps().satisfyRemainingDeps(spec().getBoundVars(),(targetVar,expr) -> exprs.add(new BindingExpr(targetVar,expr)),
				         t -> templates.add((ScanNode) t));
		this.evalAndEmit(exprs, templates, !satisfiedAll);
		Set<Integer> unneededVars = getVarDeps().getUnneededVars(spec().getBoundVars());
		LOGGER.debug("Unbinding {}", unneededVars);
		bindings.unbind(unneededVars);
    }

	@Override
	public String toString() {
		// A node without a path is reported as root.
		String path = bindings.getPath() == null ? "root" : bindings.getPath().toString();
		return spec.toString() + " @ " + path;
	}

	/**
	 * Pairs an expression with the variable it computes; vars holds the names the expression
	 * reads, and soln is sized to them and reused for every evaluation.
	 */
	private static class BindingExpr {
		final int targetVar;
		final Expression expr;
		final Set<Integer> vars;
		final Solution soln;
		boolean wasBound = false;

		BindingExpr(int theTargetVar, Expression theExpr) {
			this.targetVar = theTargetVar;
			this.expr = theExpr;
			this.vars = Expressions.variables(theExpr).stream().map(Variable::getName).collect(Collectors.toSet());
			LeanSolutionFactory solnFact = new LeanSolutionFactory(vars);
			this.soln = solnFact.newSolution();
		}
		@Override
		public String toString() {
			return String.format("%s -> %s", expr.toString(), targetVar);
		}
	}

	/**
	 * A unit of evaluation: the variables it covers, the expressions computing some of them and
	 * the templates filled from the results.
	 */
	static class Grouping {
		final Set<Integer> vars;
		private final List<BindingExpr> exprs = new ArrayList<>();
		Set<ScanNode> templates = new HashSet<>();

		Grouping() {
			vars = new HashSet<>();
		}

		/**
		 * Only templates are taken over; the argument's expressions are dropped, relying on the
		 * receiver already producing all of the argument's variables.
		 */
		public void merge(Grouping groupingToAdd) {
			Preconditions.checkArgument(vars.containsAll(groupingToAdd.vars));
			templates.addAll(groupingToAdd.templates);
		}

		@Override
		public String toString() {
			return vars.toString();
		}

		/**
		 * For example, vars {x,y,z} with an expression targeting z gives {x,y}.
		 */
		public Set<Integer> getInputVars() {
			Set<Integer> inputVars = new HashSet<>(vars);
			exprs.forEach(expr -> inputVars.remove(expr.targetVar));
			return inputVars;
		}
	}
}
