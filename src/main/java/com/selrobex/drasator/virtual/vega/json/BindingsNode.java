package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Multimap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * In-memory representation of nested variable bindings during processing of streamed JSON records. Supports nested levels of binding.
 * Each non-leaf internal node may contain 0 or more nested bindings under a path-based prefix. Bindings can be one or more values and may be
 * flagged as nested.
 */
public class BindingsNode {

    private static final Logger LOGGER = LoggerFactory.getLogger(BindingsNode.class);

    /** Where in the JSON structure this node is located.
     */
    private final PathBindingSpec path;

    /**
     * Nested bindings keyed by the path of the PathBindSpec at which the values for specific var can be found.
     */
    private Map<PathBindingSpec,List<BindingsNode>> nested_bindings;

    /**
     * Bound values, keyed by var id. Values from multiple bindings for the same variable may accumulate.
     */
    private final Multimap<Integer, BindingsTuple.Binding> bindings;

    /**
     * Parent BindingsNode if not the root binding node.
     */
    private final BindingsNode parent;

    // ------------------- Constructors ------------------------------------

    private BindingsNode(PathBindingSpec thePath, Map<PathBindingSpec,List< BindingsNode>> nested_bindings, Multimap<Integer, BindingsTuple.Binding> bindings, BindingsNode theParent) {
        this.path = thePath;
        this.nested_bindings = nested_bindings;
        this.bindings = bindings;
        this.parent = theParent;
    }

    /**
     * HashMultimap keeps no duplicate var/binding pairs, so binding the same value twice for a var
     * is stored once.
     */
    public BindingsNode(BindingsNode theParent, PathBindingSpec thePath) {
        this(thePath, new HashMap<>(), HashMultimap.create(), theParent);
    }

    // ------------------- Bind ---------------------------------------------

    /**
     * Bind the value to the specified var.
     */
    public void bind(Integer var, ValueOrError val) {
        // Plain binds are never flagged as nested.
        bind(var, new BindingsTuple.Binding(val, false));
    }

    /**
     * Bind a value to the specified var, possibly as a nested value.
     */
    public void bind(Integer var, BindingsTuple.Binding val) {
        LOGGER.debug("Binding {} to {}", var, val);
        bindings.put(var, val);
    }

    /**
     * Copy of only this node's own bindings, without nested bindings, path or parent.
     */
    public BindingsNode local() {
        // The multimap is copied, so later binds on this node do not show up in the returned node.
        return new BindingsNode(null, new HashMap<>(), HashMultimap.create( bindings), null);
    }

    /**
     * Unbind the given vars, iterating through nested levels of bindings as well. Remove bindings that are now empty.
     * @return true if all bindings are empty afterwards
     */
    public boolean unbind(Set<Integer> vars) {
        vars.forEach(bindings::removeAll);
        // The map is rebuilt. Child nodes that report themselves empty after unbinding are dropped
        // from their path's list.
        nested_bindings = nested_bindings.entrySet().stream()
                .map(Pair.fromMapEntry())
                .map(Pair.liftOverSecond(l -> l.stream()
                        .filter(b -> !b.unbind(vars))// unbind downwards and eliminate BindingsNode as appropriate
                        .collect(Collectors.toList())))
                .collect(Pair.toMap());
        nested_bindings.values().removeIf(List::isEmpty);
        return bindings.isEmpty() && this.nested_bindings.isEmpty();
    }

    // ------------------------------- Nesting -------------------------------

    public BindingsNode addChild(PathBindingSpec path) {
        Preconditions.checkNotNull(path);
        BindingsNode newNode = new BindingsNode(this, path);
        // Siblings under one path keep their insertion order.
        if (!nested_bindings.containsKey(path)) {
            nested_bindings.put(path, new LinkedList<>());
        }
        nested_bindings.get(path).add(newNode);
        return newNode;
    }

    /**
     * Retrieve the bindings for the given var in this BindingsNode and ancestor BindingsNodes.
     */
    public Stream<ValueOrError> getBindings(int var) {
        return getBindings(var, true, path);
    }

    /**
     * Retrieve the binding for the given var in this BindingsNode and optionally ancestors.
     */
    public Stream<ValueOrError> getBindings(int var, boolean includeParent) {
        return getBindings(var, includeParent, path);
    }


    private Stream<ValueOrError> getBindings(int var, boolean includeParent, PathBindingSpec excludeSiblings) {
        // A local binding shadows any nested or ancestor binding for the same var.
        if (bindings.containsKey(var))
            return bindings.get(var).stream().map(BindingsTuple.Binding::val);

        // Nested nodes are searched with includeParent false. Otherwise a child would climb back
        // up to this node and loop.
        Stream<ValueOrError> nested = nested_bindings.entrySet().stream().filter(kv-> !kv.getKey().equals(excludeSiblings)).map(Map.Entry::getValue)
                .flatMap(Collection::stream)
                .flatMap(bt -> bt.getBindings(var, false, excludeSiblings));
        // Ancestor values come after the nested ones in the stream.
        if (parent != null && includeParent) {
            return Stream.concat(nested, parent.getBindings(var, true, path));
        }
        else {
            return nested;
        }
    }

    /**
     * Recursively resolve the corresponding var bindings from the nested BindingsNode structure into BindingsTuples that
     * represent cross-products of binding set across multiple vars.
     */
    public Collection<BindingsTuple> getBindingsTuples(Set<Integer> vars) {
        return getBindingsTuples(vars, true, false, path);
    }

    private Collection<BindingsTuple> getBindingsTuples(Set<Integer> vars, boolean includeParent, boolean isNestedNode, PathBindingSpec excludeSiblings) {
        // An empty var set yields one empty tuple, the identity for product. An empty collection
        // would wipe out the caller's product.
        if (vars.isEmpty()) {
            return BindingsTuple.SINGLETON;
        }
        // bindings from current node that satisfy vars
        Set<Integer> localVars = Sets.intersection(bindings.keySet(), vars);
        Collection<BindingsTuple> localTuples = BindingsTuple.project(bindings, localVars, isNestedNode);
        // Copied because Sets.difference is a live view over vars and localVars.
        Set<Integer> remainingVars = new HashSet<>(Sets.difference(vars, localVars));
        if (remainingVars.isEmpty()) {
            return localTuples;
        }
        Set<Integer> observedVars = new HashSet<>();
        Set<List<BindingsNode>> bindingsSets = nested_bindings.entrySet().stream().filter(kv-> !kv.getKey().equals(excludeSiblings))
                .map(Map.Entry::getValue)
                .collect(Collectors.toSet());
        // Only child paths where some node can bind a remaining var take part. Any other path
        // would only multiply the result with rows that add nothing.
        bindingsSets = bindingsSets.stream().filter(l -> l.stream().anyMatch(bn -> !Sets.intersection(bn.getPath().getAllBoundVars(), remainingVars).isEmpty())).collect(Collectors.toSet());
        // Picks one node from each kept path and multiplies its tuples with the local ones. For
        // example, paths holding 2 and 3 nodes give 6 combinations. With no kept paths there is
        // one empty combination, and the result is just localTuples.
        Collection<BindingsTuple> resultTuples = Lists.cartesianProduct(new ArrayList<>(bindingsSets)).stream().flatMap(nestedCombos -> {
            // one group of optional bindings
            return nestedCombos.stream().map(bn -> bn.getBindingsTuples(remainingVars, false, true, excludeSiblings))
                    .peek(tuples -> tuples.stream().map(BindingsTuple::getTuple).map(Map::keySet).forEach(observedVars::addAll))
                    .reduce(localTuples, BindingsTuple::product)
                    .stream();
        }).collect( Collectors.toSet() );
        // Only vars that no nested node produced are looked up in ancestors.
        Set<Integer> parentVars = new HashSet<>(Sets.difference(remainingVars, observedVars));
        if (parent != null && includeParent && !parentVars.isEmpty()) {
            // The parent is queried as a non-nested node with its own path, and its tuples are
            // multiplied into every result row.
            resultTuples = BindingsTuple.product(parent.getBindingsTuples(parentVars, true, false, excludeSiblings), resultTuples);
        }
        return resultTuples;
    }

    public PathBindingSpec getPath() {
        return path;
    }

    // ------------ display -----------------------------------

    public String toString() {
        return toString("");
    }

    private String toString(String indent) {
        StringBuilder str = new StringBuilder();
        str.append(indent).append(bindings.entries().stream().map(Object::toString).collect(Collectors.joining("\n"+indent)));
        nested_bindings.keySet().forEach( path -> {
            str.append("\n").append(indent).append("path=").append(path);
            String nestedIndent = indent+"   ";
            for( int i=0; i <nested_bindings.get(path).size(); i++ ) {
                str.append("\n").append(nestedIndent).append("[").append(i).append("]:").append("\n");
                str.append((nested_bindings.get(path).get(i)).toString(nestedIndent+"   "));
            }
        });
        return str.toString();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(bindings, nested_bindings, System.identityHashCode(parent));
    }

    @Override
    public boolean equals(Object obj) {
       if (!( obj instanceof  BindingsNode)) return false;
       BindingsNode other = (BindingsNode) obj;
       return Objects.equal(other.parent, parent) && other.path.equals(path) && other.bindings.equals(bindings) && other.nested_bindings.equals(nested_bindings);
    }

}
