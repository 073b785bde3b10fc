/*
 * Tracks how scans, bind expressions and variables depend on each other, and hands each expression
 * and scan to caller callbacks once everything it needs is available. A directed graph holds three
 * vertex kinds. A Template points to each Var it uses, a bound Var points to the Expr that
 * computes it, and an Expr points to each Var its expression reads, so a vertex with no outgoing
 * edges is waiting on nothing. Callers build the graph with a create factory, then report progress
 * through satisfyVarDeps, satisfyNoArgExpr, satisfyRemainingDeps or removeVar. Each of these
 * removes vertices from the one shared mutable graph and cascades through dependents that become
 * leaves, so call order changes what later calls see.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Pair;
import com.selrobex.common.graph.DirectedGraphImpl;
import com.selrobex.common.graph.Edge;
import com.selrobex.common.graph.GraphUtils;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

import static java.lang.Boolean.TRUE;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

/**
 * Wraps the mutable dependency graph together with the function used to name variables in log and
 * error text.
 */
public class VarDepGraph {

    private static final Logger LOGGER = LoggerFactory.getLogger(VarDepGraph.class);

    /**
     * Edges run from a dependent to what it depends on: outgoing edges are unmet dependencies,
     * incoming edges are dependents. Satisfying a vertex deletes it from this graph.
     */
    private final DirectedGraphImpl<Vertex, Object> mGraph;

    /**
     * Maps a variable number to its display name; a null result is shown as "anon" by varToString.
     */
    private final Function<Integer, String> mVarNames;

    public VarDepGraph(DirectedGraphImpl<Vertex, Object> graph, Function<Integer, String> varNames) {
        mGraph = graph;
        mVarNames = varNames;
    }

    /**
     * Gets the vars to bind in order, from innermost dependencies to outermost dependents (result vars).
     */
    public List<Pair<Integer, Expression>> getSortedBinds() {
        // Only Expr vertices survive the filter, each becoming a (target var, source expression)
        // pair. Var and Template vertices only fix the ordering, and the graph itself is not
        // changed.
        List<Vertex> vertices = Lists.reverse(GraphUtils.topologicalSort(mGraph));
        return vertices.stream()
                .filter(v -> v instanceof Expr)
                .map(v -> (Expr) v)
                .map(e -> Pair.create(e.getTargetVar(), e.getSource()))
                .collect(toList());
    }

    /**
     * Gives a graph that can be consumed by the satisfy methods while this one is kept; the name
     * function is shared.
     */
    public VarDepGraph copy() {
        return new VarDepGraph(mGraph.copy(), mVarNames);
    }

    /**
     * Collects every variable still read by a remaining vertex: a Var reads itself, an Expr reads
     * its expression's variables and a Template reads its own var set. The result is a Guava
     * difference view over boundVars. For example, bound {1,2,3} with only variable 2 still
     * referenced gives {1,3}.
     */
    public Set<Integer> getUnneededVars(Set<Integer> boundVars) {
        Set<Integer> remainingInputVars = mGraph.getVertices().stream()
                .flatMap(Vertex::getInputVars)
                .collect(toSet());
        return Sets.difference(boundVars, remainingInputVars);
    }

    /**
     * Keeps the variables whose Var vertex is still present but no longer waits on any Expr, i.e.
     * ones nothing left in the graph will compute.
     */
    public Stream<Integer> getUnsatisfiedInSet(Set<Integer> vars) {
        return vars.stream().filter(this::isLeafVariable);
    }

    /**
     * A fresh Var stands in for the stored vertex, since Var equality is by number only. A
     * variable with no vertex at all is not treated as a leaf.
     */
    private boolean isLeafVariable(Integer v) {
        Var var = new Var(v, mVarNames);
        if (mGraph.getVertices().contains(var)) {
            Collection<Edge<Vertex, Object>> outgoingEdges = mGraph.getOutgoingEdges(var);
            return outgoingEdges == null || outgoingEdges.isEmpty();
        }
        return false;
    }

    /**
     * Return all vertices adjacent to the given vertex and whether all vertexes which are depended on
     * were within the given 'varsWhichMayBeBound' set.  The function may also return a pair where the second
     * element indicates the dependencies are not entirely in scope.  In which case, some must be removed and
     * the dependencies of the removed verts tested.
     * @param vertex a vertex
     * @param varsWhichMayBeBound the variables that may be bound.
     * @return a pair containing the set of incoming adjacent vertices and boolean whether they are all within scope.
     */
    private Pair<Set<Vertex>,Boolean> getAdjacentIncomingVertices(Vertex vertex, Set<Integer> varsWhichMayBeBound) {
        // Dependents are found on incoming edges because edges point from dependent to dependency.
        // A null scope makes every vertex count as in scope.
        Preconditions.checkArgument(isVertexInScope(vertex, varsWhichMayBeBound));
        Collection<Edge<Vertex,Object>> edges = mGraph.getIncomingEdges(vertex);
        // A vertex without an incoming edge list has no dependents, so it reports an empty set
        // that is fully in scope.
        if (edges == null) {
            return Pair.create(Collections.emptySet(), TRUE);
        }
        Set<Vertex> set = new HashSet<>();
        // Out-of-scope dependents are left out of the set but turn the flag false, which makes the
        // caller's overall result false.
        boolean allVertexesInScope = true;
        for (Edge<Vertex, Object> e : edges) {
            Vertex v = e.getStart();
            if (isVertexInScope(v, varsWhichMayBeBound)) {
                set.add(v);
            } else {
                allVertexesInScope = false;
            }
        }
        return Pair.create(set, allVertexesInScope);
    }

    /**
     * Starts satisfaction from one variable. A Var's equality is by number, so the new Var matches
     * the stored vertex.
     */
    public boolean satisfyVarDeps(int var,
                               Set<Integer> varsWhichMayBeBound,
                               BiConsumer<Integer, Expression> handleExpr,
                               Consumer<Object> handleTemplate) {
        return satisfyDeps(new Var(var, mVarNames),
                varsWhichMayBeBound,
                handleExpr,
                handleTemplate);
    }

    /**
     * Same as the single-variable form, but satisfies the whole stream in one pass so shared
     * dependents are cascaded together.
     */
    public boolean satisfyVarDeps(Stream<Integer> vars,
                               Set<Integer> varsWhichMayBeBound,
                               BiConsumer<Integer, Expression> handleExpr,
                               Consumer<Object> handleTemplate) {
        return satisfyDeps(vars.map(i -> new Var(i, mVarNames)),
                varsWhichMayBeBound,
                handleExpr,
                handleTemplate);
    }

    /**
     * Releases vertices that depend on nothing at all: expressions with no variable inputs,
     * templates with no variables, and variables no expression computes and that cannot be bound,
     * which get a type-error expression.
     */
    public void satisfyNoArgExpr(Set<Integer> varsWhichMayBeBound,
                                 BiConsumer<Integer, Expression> handleExpr,
                                 Consumer<Object> handleTemplate) {
        // Iterates over a snapshot because the cascades below delete vertices from the live graph.
        List<Vertex> verts = Lists.newLinkedList(mGraph.getVertices());
        for (Vertex vert : verts) {
            // may have been removed as part of a previous satisfyDeps
            if (mGraph.getVertices().contains(vert)) {
                if (mGraph.getOutgoingEdges(vert).isEmpty()) {
                    if (vert instanceof Expr) {
                        Expr expr = (Expr) vert;
                        handleExpr.accept(expr.mTargetVar, expr.mSource);
                        // satisfyDeps never passes its starting vertex to the handler, so the Expr
                        // is emitted just above. A null scope lets the cascade accept every
                        // dependent.
                        satisfyDeps(expr, null, handleExpr, handleTemplate);
                    } else if (vert instanceof Template) {
                        handleTemplate.accept(((Template) vert).getTemplate());
                        // A template is a pure sink: nothing depends on it, so it is removed
                        // directly without a cascade.
                        mGraph.removeVertex(vert);
                    } else if (vert instanceof Var) {
                        int var = ((Var) vert).mVar;
                        // A leaf Var in scope is left for the caller to bind later. An
                        // out-of-scope one can never get a value, so it is bound to a type error
                        // and its dependents are released.
                        if (!varsWhichMayBeBound.contains(var)) {
                            handleExpr.accept(var, Expressions.typeError());
                            satisfyVarDeps(var, null, handleExpr, handleTemplate);
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes the variable and cascades through dependents that become leaves, emitting nothing.
     * It throws IllegalArgumentException if the var is outside varsWhichMayBeBound, and its
     * success result is ignored.
     */
    public void removeVar(Integer var, Set<Integer> varsWhichMayBeBound) {
        satisfyVarDeps(var, varsWhichMayBeBound, (x, y) -> {}, x -> {});
    }

    /**
     * Return a boolean indicating whether all remaining dependencies could be satisfied.
     *
     */
    public boolean satisfyRemainingDeps(Set<Integer> varsWhichMayBeBound,
                                    BiConsumer<Integer, Expression> handleExpr,
                                    Consumer<Object> handleTemplate) {
        // The leaves are gathered into a list before any removal, so vertices freed during the
        // cascade below are not emitted twice.
        List<Vertex> satisfiedDeps = getSatisfiableDeps(varsWhichMayBeBound);
        for (Vertex leaf : satisfiedDeps) {
            if (leaf instanceof Expr) {
                handleExpr.accept(((Expr) leaf).mTargetVar, ((Expr) leaf).mSource);
            } else if (leaf instanceof Template) {
                handleTemplate.accept(((Template) leaf).mTemplate);
            } else {
                int var = ((Var) leaf).mVar;
                throw new IllegalStateException("Not expecting unprocessed variable " +
                        mVarNames.apply(var) + "(" + var + ")");
            }
        }
        // The leaves were emitted above because satisfyDeps only emits the dependents it frees,
        // never its starting vertices.
        return satisfyDeps(satisfiedDeps.stream(), varsWhichMayBeBound, handleExpr, handleTemplate);
    }

    /**
     * In-scope vertices whose dependencies are all gone; Templates are always in scope.
     */
    private List<Vertex> getSatisfiableDeps(Set<Integer> varsWhichMayBeBound) {
        return mGraph.getVertices().stream()
                .filter(v -> isVertexInScope(v, varsWhichMayBeBound))
                .filter(v -> mGraph.getOutgoingEdges(v).isEmpty())
                .collect(toList());
    }

    private boolean satisfyDeps(Vertex vertex,
                                Set<Integer> varsWhichMayBeBound,
                                BiConsumer<Integer, Expression> handleExpr,
                                Consumer<Object> handleTemplate) {
        return satisfyDeps(Stream.of(vertex), varsWhichMayBeBound, handleExpr, handleTemplate);
    }

    /**
     * Removes the starting vertices without emitting them, then walks their dependents in rounds.
     * Each round releases every dependent with no remaining outgoing edges and queues that
     * vertex's own dependents. Example: with T→Var3→Expr→{Var1,Var2}, satisfying Var1 leaves Expr
     * waiting on Var2 and returns false. Satisfying Var2 afterwards frees Expr (emitted as 3),
     * then Var3, then T (template emitted), and returns true.
     */
    private boolean satisfyDeps(Stream<Vertex> vertexes,
                                Set<Integer> varsWhichMayBeBound,
                                BiConsumer<Integer, Expression> handleExpr,
                                Consumer<Object> handleTemplate) {
        Set<Vertex> adjVerts = new HashSet<>();
        MutableBoolean mutableAllInScope = new MutableBoolean(true);
        vertexes.forEach(vertex -> {
            // A null scope disables this check, which is how internal cascades accept any vertex.
            if ((varsWhichMayBeBound != null && !isVertexInScope(vertex, varsWhichMayBeBound))) {
                throw new IllegalArgumentException(
                        String.format("Satisfying vertex %s that is not in scope (%s)",
                                vertex,
                                varsToStrings(varsWhichMayBeBound)));
            }
            LOGGER.debug("Satisfying vertex {}", vertex);
            Pair<Set<Vertex>,Boolean> adjacent = getAdjacentIncomingVertices(vertex, varsWhichMayBeBound);
            // The flag stays false once any starting vertex has an out-of-scope dependent.
            mutableAllInScope.setValue(mutableAllInScope.getValue() && adjacent.second());
            adjVerts.addAll(adjacent.first());
            // Removing the vertex drops its edges, which may leave dependents with no outgoing
            // edges for the loop below to release.
            mGraph.removeVertex(vertex);
        });

        boolean allVertexesInScope = mutableAllInScope.getValue();

        // Removals are applied only after each round. A dependent freed by a vertex released in
        // the same round waits for the next round, which keeps the iteration over adjVerts
        // unmodified.
        while (!adjVerts.isEmpty()) {
            Set<Vertex> remove = new HashSet<>();
            Set<Vertex> add = new HashSet<>();
            for (Vertex adjVert : adjVerts) {
                Collection<Edge<Vertex,Object>> depOutgoing = mGraph.getOutgoingEdges(adjVert);
                // The graph may return null or an empty list for a vertex without dependencies;
                // both mean nothing is left to wait for.
                if (depOutgoing == null || depOutgoing.isEmpty()) {
                    remove.add(adjVert);
                    // Only Expr and Var vertices have dependents to queue. A Template is never
                    // depended on, so it is only emitted.
                    if (adjVert instanceof Expr || adjVert instanceof Var){
                        Pair<Set<Vertex>,Boolean> dependents = getAdjacentIncomingVertices(adjVert, varsWhichMayBeBound);
                        add.addAll(dependents.first());
                        allVertexesInScope = allVertexesInScope && dependents.second();
                        if (adjVert instanceof Expr) {
                            Expr expr = (Expr) adjVert;
                            handleExpr.accept(expr.getTargetVar(), expr.getSource());
                        }
                    } else if (adjVert instanceof Template) {
                        handleTemplate.accept(((Template) adjVert).getTemplate());
                    }
                }
            }

            if (add.size() == 0 && remove.size() == 0) {
                // every remaining vertex still has unsatisfied dependencies
                break;
            } else {
                adjVerts.removeAll(remove);
                adjVerts.addAll(add);
                // Deleting these vertices is what frees the dependents queued in add for the next
                // round.
                remove.forEach(mGraph::removeVertex);
            }
        }

        LOGGER.debug("Unsatisfied vertices {}", adjVerts);

        // Returns true only if no dependent was out of scope and none is still waiting on other
        // dependencies.
        return allVertexesInScope && adjVerts.isEmpty();
    }

    /**
     * A null scope allows everything. A Var is judged by its own number and an Expr by its target
     * var, while a Template is always allowed.
     */
    private boolean isVertexInScope(Vertex vertex, Set<Integer> varsWhichMayBeBound) {
        return varsWhichMayBeBound == null ||
                vertex instanceof Var && varsWhichMayBeBound.contains(((Var) vertex).mVar) ||
                vertex instanceof Expr && varsWhichMayBeBound.contains(((Expr) vertex).mTargetVar) ||
                vertex instanceof Template;
    }

    public String varsToStrings(Collection<Integer> vars) {
        return vars.stream().map(this::varToString).collect(joining(","));
    }

    public String varToString(Integer var) {
        return varToString(var, mVarNames);
    }

    /**
     * For example, var 5 named "x" prints as "x(5)", and an unnamed var 5 prints as "anon(5)".
     */
    public static String varToString(int var, Function<Integer, String> varNames) {
        String name = varNames.apply(var);
        return (name == null ? "anon" : name) + "(" + var + ")";
    }

    @Override
    public String toString() {
        // Prints one bracketed block per connected component, listing each vertex with its
        // adjacent vertices.
        return "[\n" + Joiner.on(",\n").join(GraphUtils.getConnectedComponents(mGraph).stream()
        .map(c ->
                "  [" +
                        Joiner.on(",").join(
                                c.stream()
                                .map(v -> "\n    " + v.toString() + " -> " + mGraph.getAdjacentVertices(v))
                                .collect(toList()))
                        + "\n  ]").collect(toList())) + "\n]";
    }

    /**
     * Tests the graph's root set rather than its vertex collection.
     */
    public boolean isEmpty() {
        return mGraph.getRoots().isEmpty();
    }

    /**
     * Output vars are what a vertex provides and input vars are what it reads. getUnneededVars
     * uses the input side.
     */
    interface Vertex{
        Stream<Integer> getOutputVars();
        Stream<Integer> getInputVars();
    }

    /**
     * Stands for a variable number; two Vars with the same number are equal regardless of their
     * name function.
     */
    static class Var implements Vertex {
        private final int mVar;

        private final Function<Integer, String> mVarNames;

        Var(int var, Function<Integer, String> varNames) {
            mVar = var;
            mVarNames = varNames;
        }

        public int getVar() {
            return mVar;
        }

        @Override
        public Stream<Integer> getOutputVars() {
            return Stream.of(mVar);
        }

        /**
         * A Var counts as reading itself, so while its vertex remains, getUnneededVars keeps the
         * variable bound.
         */
        @Override
        public Stream<Integer> getInputVars() {
            return Stream.of(mVar);
        }


        @Override
        public int hashCode() {
            return Integer.valueOf(mVar).hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (obj instanceof Var) {
                Var other = (Var) obj;
                return other.getVar() == mVar;
            }
            return false;
        }

        @Override
        public String toString() {
            return varToString(mVar, mVarNames);
        }
    }

    /**
     * A bind that computes its target variable from its expression; equality and hash use both the
     * target and the expression.
     */
    static class Expr implements Vertex {
        private final int mTargetVar;

        private final Expression mSource;

        /**
         * Cached once because both fields are final, matching the fields equals compares.
         */
        private final Integer mHashCode;

        Expr(int targetVar, Expression source) {
            mTargetVar = targetVar;
            mSource = source;
            mHashCode = Objects.hash(mTargetVar, mSource);
        }

        public int getTargetVar() {
            return mTargetVar;
        }

        public Expression getSource() {
            return mSource;
        }

        @Override
        public Stream<Integer> getOutputVars() {
            return Stream.of(mTargetVar);
        }

        /**
         * The inputs are the numbers of the variables in the expression, so an expression without
         * variables has no inputs.
         */
        @Override
        public Stream<Integer> getInputVars() {
            return Expressions.variables(mSource).stream()
                    .map(Variable::getName);
        }

        @Override
        public int hashCode() {
            return mHashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (obj instanceof Expr) {
                Expr other = (Expr) obj;
                return other.getSource().equals(mSource) && other.getTargetVar() == mTargetVar;
            }
            return false;
        }

        @Override
        public String toString() {
            return String.format("Expr(%s AS %d)",
                    mSource,
                    mTargetVar);
        }
    }

    /**
     * A consumer of variables, either a scan node or a list of result vars. Equality ignores the
     * input set and compares only the wrapped object.
     */
    static class Template implements Vertex {
        private final Object mTemplate;
        private final Set<Integer> mInputVars;
        private final int mHashCode;

        Template(Object template, Set<Integer> inputVars) {
            mTemplate = template;
            mInputVars = inputVars;
            // The template object must be non-null, since its hash is taken here.
            mHashCode = mTemplate.hashCode();
        }

        public Object getTemplate() {
            return mTemplate;
        }

        @Override
        public Stream<Integer> getOutputVars() {
            // A template produces no variable, so nothing in the graph depends on it.
            return Stream.empty();
        }

        @Override
        public Stream<Integer> getInputVars() {
            return mInputVars.stream();
        }

        @Override
        public int hashCode() {
            return mHashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            // Two templates wrapping equal objects are one vertex even if their input sets differ.
            if (obj instanceof Template) {
                Template other = (Template) obj;
                return other.getTemplate().equals(mTemplate);
            }
            return false;
        }

        @Override
        public String toString() {
            return String.format("Template(%s)", mTemplate);
        }
    }

    /**
     * Builds the graph for scans and binds. Each scan becomes a Template that depends on the Var
     * of every variable it uses, and each bind links its target Var to its Expr and the Expr to
     * each variable it reads.
     */
    public static VarDepGraph create(Collection<ScanNode> scans,
                                     Map<Integer, Expression> binds,
                                     Function<Integer,String> varNames) {
        // One shared marker object serves as the label of every edge; only the edge endpoints
        // carry meaning.
        Object edge = new Object();
        DirectedGraphImpl<Vertex, Object> deps = new DirectedGraphImpl<>();
        scans.forEach(sc -> {
            Set<Integer> vars = new HashSet<>();
            PlanNodes.forEachTermNoContext(sc, term -> {
                if (term.isVariable()) {
                    vars.add(term.getName());
                } else if (term instanceof EmbeddedTriplePattern) {
                    term.getArgs().stream()
                            .map(QueryTerm.class::cast)
                            .filter(QueryTerm::isVariable)
                            .map(QueryTerm::getName)
                            .forEach(vars::add);
                }
            });
            Template templateVert = new Template(sc, vars);
            // Added explicitly so a scan with no variables still appears as a vertex that
            // satisfyNoArgExpr can release.
            deps.addVertex(templateVert);
            vars.forEach(v -> deps.addEdge(edge, templateVert, new Var(v, varNames)));
        });
        binds.forEach((var, expr) -> {
            Vertex exprVertex = new Expr(var, expr);
            // A fresh Var matches any Var already added for the same number, so binds and scans
            // share variable vertices.
            deps.addEdge(edge, new Var(var, varNames), exprVertex);
            Expressions.variables(expr).forEach(inputVar -> {
                Vertex inputVarVertex = new Var(inputVar.getName(), varNames);
                deps.addEdge(edge,  exprVertex, inputVarVertex);
            });
        });
        return new VarDepGraph(deps, varNames);
    }

    /**
     * Same graph shape as the scan form, but a single Template stands for the given var list, such
     * as a query's result vars.
     */
    public static VarDepGraph create(List<Integer> vars,
                                     Map<Integer, Expression> binds,
                                     Function<Integer, String> varNames) {
        Object edge = new Object();
        DirectedGraphImpl<Vertex, Object> deps = new DirectedGraphImpl<>();
        // The list object itself is the template payload passed to handleTemplate, and the copied
        // set serves as its inputs.
        Template template = new Template(vars, Sets.newHashSet(vars));
        deps.addVertex(template);
        vars.forEach(v -> deps.addEdge(edge, template, new Var(v, varNames)));
        binds.forEach((var, expr) -> {
            Vertex exprVertex = new Expr(var, expr);
            deps.addEdge(edge, new Var(var, varNames), exprVertex);
            Expressions.variables(expr).forEach(inputVar -> {
                Vertex inputVarVertex = new Var(inputVar.getName(), varNames);
                deps.addEdge(edge,  exprVertex, inputVarVertex);
            });
        });
        return new VarDepGraph(deps, varNames);
    }
}
