/*
 * Builds and queries a tree that maps JSON paths to variable numbers and records, for each node,
 * which variables are available once that subtree has been read. Available variables include
 * JSON-bound ones and targets of bind expressions. treeOf records each bind's dependencies and
 * adds every non-key path, then every key path, through the recursive addPathToTree,
 * addObjectToTree and addScalarToTree helpers. These create nodes on demand and push bound sets
 * upward, and the result is wrapped in one or two synthetic root levels. Callers then walk the
 * tree with the child and bound-variable getters, and getPathsByVar flattens it back into
 * variable-to-path lists.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Representation of a tree mapping JSONPath-like paths to variables and binds
 */
public class PathBindingSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger(PathBindingSpec.class);

    /**
     * JSON path up to this node
     */
    private final ImmutableList<PathElement> path;
    /**
     * Variable associated with this node, if any
     */
    private final Integer var;
    /**
     * Children of this node, keyed by the path element leading to them.
     */
    private final Map<PathElement, PathBindingSpec> children = new HashMap<>();
    /**
     * Variables (including bind expression variables) that are bound once
     * this node has been processed.
     */
    @VisibleForTesting
    final Set<Integer> boundVars = new HashSet<>();

    /**
     * Copies the path, so later changes to the caller's list do not reach the node; theVar is null
     * for purely structural nodes.
     */
    PathBindingSpec(List<PathElement> path, @Nullable Integer theVar) {
        this.path = ImmutableList.copyOf(path);
        this.var = theVar;
    }

    public boolean hasChildren()
    {
        return ! children.isEmpty();
    }

    /**
     * Lookup uses PathElement equality, so a NullPathElement argument can match a child stored
     * under a different display name; for example, '*' matches any null element of the same type.
     */
    public PathBindingSpec getChild(PathElement el)
    {
        return children.get(el);
    }

    /**
     * PathElement.KEY has the '*' display name, and every NullPathElement shares one hash code, so
     * this finds the key child whatever display name it was built with. It returns null when there
     * is no key child.
     */
    public PathBindingSpec getVarKey()
    {
        return children.get(PathElement.KEY);
    }

    /**
     * Returns the value peer of a key mapping. This is the first child, in HashMap iteration
     * order, whose key is a null element (name is null) and whose type is not Key. It returns null
     * if there is none.
     */
    public PathBindingSpec getVarKeyChild()
    {
        return children.entrySet().stream()
            .filter(e -> e.getKey().getName() == null)
            .filter(e -> e.getKey().getType() != PathElement.Type.Key)
            .findFirst()
            .map(Map.Entry::getValue)
            .orElse(null);
    }

    /**
     * Returns the live set, so changes made by callers change the node.
     */
    public Set<Integer> getBoundVars()
    {
        return boundVars;
    }

    /**
     * Builds a new set on each call by recursing through every descendant and adding its set to
     * this node's.
     */
    public Set<Integer> getAllBoundVars()
    {
        return Stream.concat(boundVars.stream(),
                children.values().stream()
                    .map(PathBindingSpec::getAllBoundVars)
                    .flatMap(Collection::stream))
                    .collect(Collectors.toSet());
    }

    public Integer getVar()
    {
        return var;
    }

    /**
     * Rebuilds each path from the last element of each node's own path rather than using the
     * node's stored full path.
     */
    public Map<Integer, List<PathElement>> getPathsByVar() {
        Map<Integer, List<PathElement>> pathsByVar = new HashMap<>();
        populatePathVars(pathsByVar, new ArrayList<>());
        return pathsByVar;
    }

    private void populatePathVars(Map<Integer, List<PathElement>> pathsByVar, List<PathElement> basePath) {
        Integer var = getVar();
        // If two nodes carry the same variable, the one visited later overwrites the earlier
        // entry.
        if (var != null) {
            pathsByVar.put(var, basePath);
        }
        // Key-mapped objects are special-cased: only the key child and the value child are
        // visited. With basePath [Object(a)], a key child bound to ?1 gives ?1 -> [Object(a),
        // Key(*)].
        PathBindingSpec varKey = getVarKey();
        if (varKey != null) {
            ArrayList<PathElement> keyPath = new ArrayList<>(basePath);
            keyPath.add(varKey.path.get(varKey.path.size() - 1));
            varKey.populatePathVars(pathsByVar, keyPath);

            // This branch relies on a value child sitting beside the key child, since
            // getVarKeyChild returns null when there is none.
            PathBindingSpec varKeyChild = getVarKeyChild();
            PathElement pathElement = varKeyChild.path.get(varKeyChild.path.size() - 1);
            // The value element keeps its type but takes the name '__values'. For example, a
            // Literal value child bound to ?2 gives ?2 -> [Object(a), Literal(__values)].
            PathElement newPathElement = new PathElement(pathElement.getType(), "__values");
            List<PathElement> newPath = new ArrayList<>(basePath);
            newPath.add(newPathElement);
            varKeyChild.populatePathVars(pathsByVar, newPath);
        } else {
            for (PathBindingSpec spec : children.values()) {
                ArrayList<PathElement> newPath = new ArrayList<>(basePath);
                // Nodes made by newRoot have an empty path, so the ARRAY_ROOT and
                // ARRAY_ELEMENT_OBJECT wrapper levels add nothing to the resulting paths.
                if (!spec.path.isEmpty()) {
                    newPath.add(spec.path.get(spec.path.size() - 1));
                }
                spec.populatePathVars(pathsByVar, newPath);
            }
        }
    }

    @Override
    public String toString()
    {
        return nodeToString(this, String::valueOf);
    }

    /**
     * Identity hash and equality: two nodes with the same path and bindings are still distinct.
     */
    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this;
    }

    /**
     * Construct a {@link PathBindingSpec} that binds a variable.
     */
    public static PathBindingSpec var(List<PathElement> path, Integer variable)
    {
        // A variable node starts out binding only its own variable; addScalarToTree then adds the
        // bind targets it derives.
        PathBindingSpec n = new PathBindingSpec(path, variable);
        n.boundVars.add(variable);
        return n;
    }

    /**
     * Create a tree from a variable path mapping
     * @param varToTypedPath Map from variables to paths represented as lists of
     *                       {@link PathElement}s.
     * @param exprs Bind expressions paired with the variable they bind
     * @param isArrayRoot Whether the top-level JSON object being traversed is an
     *                    array
     * @return the root of the tree
     */
    public static PathBindingSpec treeOf(Map<Integer, JsonTemplateParser.TypedPath> varToTypedPath, List<Pair<Integer, Expression>> exprs, boolean isArrayRoot)
    {   Set<Integer> varsFromJson = varToTypedPath.keySet();
        // Bind targets count as bound alongside JSON variables, so a bind may depend on another
        // bind's result.
        Set<Integer> varsFromBinds = exprs.stream().map(Pair::first).collect(Collectors.toSet());
        // Sets.union returns a live view of both sets, not a copy.
        Set<Integer> allBoundVars = Sets.union(varsFromJson, varsFromBinds);

        // Maps each bind target to the bound variables its expression reads. Variables bound
        // nowhere are dropped, so they never hold a bind back, and a bind with no such inputs is
        // added at every node checked. A repeated target keeps only its last entry. Every later
        // forEach over this LinkedHashMap checks binds once, in exprs order, so one pass picks up
        // a bind reading another bind's target only if that target comes earlier in the list.
        LinkedHashMap<Integer, Set<Integer>> exprDepVars = new LinkedHashMap<>();
        exprs.stream()
             // We have to ensure bind and JSON expressions are evaluated in the right order
             .map(Pair.liftOverSecond(Expressions::variables))
             // Collect the dependent variables that *are* bound in the JSON
             .map(Pair.liftOverSecond(vars -> vars.stream()
                     .map(Variable::getName)
                     .filter(allBoundVars::contains)
                     .collect(Collectors.toSet())))
             .forEach(p -> exprDepVars.put(p.first, p.second));


        // Non-key paths must go in first. A Key path copies its bindings onto whichever child its
        // parent already has; a value path added later would become a separate child without them.
        PathBindingSpec root = newRoot();

        // First process all non-key paths
        varToTypedPath.entrySet().stream()
            .filter(varTypedPath -> getPathElementType(varTypedPath.getValue()) != PathElement.Type.Key)
            .forEach(varTypedPath -> addPathToTree(root, varTypedPath.getValue().getPath(),
                varTypedPath.getKey(), exprDepVars));

        // Then process key paths
        varToTypedPath.entrySet().stream()
            .filter(varTypedPath -> getPathElementType(varTypedPath.getValue()) == PathElement.Type.Key)
            .forEach(varTypedPath -> addPathToTree(root, varTypedPath.getValue().getPath(),
                varTypedPath.getKey(), exprDepVars));

        // The debug dump shows only the inner root, before the wrapper levels exist.
        if (LOGGER.isDebugEnabled()) {
            printTree(root, "");
        }

        // The wrapper's bound set is copied once here, so it reflects only what the finished inner
        // tree holds at this point.
        PathBindingSpec objectRoot = newRoot();
        objectRoot.children.put(PathElement.NullPathElement.ARRAY_ELEMENT_OBJECT, root);
        objectRoot.boundVars.addAll(root.getBoundVars());

        if (isArrayRoot)
        {
            // Array-rooted documents get one more level, giving arrayRoot -> objectRoot -> root.
            PathBindingSpec arrayRoot = newRoot();
            arrayRoot.children.put(PathElement.NullPathElement.ARRAY_ROOT, objectRoot);
            arrayRoot.boundVars.addAll(objectRoot.getBoundVars());

            return arrayRoot;
        }
        else
        {
            return objectRoot;
        }
    }

    /**
     * Classifies a path by its last element; an empty path throws from ImmutableList.get.
     */
    private static PathElement.Type getPathElementType(JsonTemplateParser.TypedPath typedPath)
    {
        ImmutableList<PathElement> path = typedPath.getPath();
        return path.get(path.size() - 1).getType();
    }

    /**
     * Descends into an Object or Array element, then merges the subtree's bindings into the
     * parent. Nodes are created on first use, so paths sharing a prefix share nodes. Returns the
     * parent's full bound set.
     */
    private static Set<Integer> addObjectToTree(PathBindingSpec parent, PathBindingSpec pathNode, ImmutableList<PathElement> path, int pathPos, int var, Map<Integer, Set<Integer>> exprDepVars)
    {
        if (pathNode == null)
        {
            // The stored path is the prefix up to and including this element.
            pathNode = new PathBindingSpec(path.subList(0, pathPos + 1), null);
            parent.children.put(path.get(pathPos), pathNode);
        }
        // Recurse on object's fields
        Set<Integer> bound = addPathToTree(pathNode, path, pathPos + 1, var, exprDepVars);
        // The copy is needed because pathNode is reassigned and so cannot be captured by the
        // lambda. Binds are rechecked at this node now that the recursion has added new variables.
        PathBindingSpec objectNode = pathNode;
        exprDepVars.forEach((exprVar, depVars) -> {
            if (objectNode.boundVars.containsAll(depVars))
            {
                objectNode.boundVars.add(exprVar);
            }
        });

                // Update parent's bound variables
        parent.boundVars.addAll(bound);
        // Binds are rechecked at each level because their inputs can come from different branches.
        // For example, with paths a.x -> ?1 and a.y -> ?2, a bind needing {?1, ?2} appears at node
        // a only when the second path is added.
        exprDepVars.forEach((exprVar, depVars) -> {
            if (parent.boundVars.containsAll(depVars))
            {
                parent.boundVars.add(exprVar);
            }
        });

        return parent.boundVars;
    }

    /**
     * Adds a leaf for var at path[pathPos], replacing any child under that element, and adds var
     * plus the binds var alone enables to both the leaf and tree. With binds {?7: {?3}, ?8: {?3,
     * ?4}, ?9: {}} and var ?3, bound becomes {?3, ?7, ?9}. ?8 waits for an ancestor that also
     * holds ?4.
     */
    private static Set<Integer> addScalarToTree(PathBindingSpec tree, ImmutableList<PathElement> path, int pathPos, int var, Map<Integer, Set<Integer>> exprDepVars)
    {
        Set<Integer> bound = Sets.newHashSet(var);
        // Find expr vars that can be bound now
        exprDepVars.forEach((exprVar, depVars) -> {
            // Checks against {var} alone, not the growing bound set, so a bind reading another
            // bind's target is not added at the leaf.
            if (Sets.newHashSet(var).containsAll(depVars))
            {
                bound.add(exprVar);
            }
        });
        PathBindingSpec child = PathBindingSpec.var(path.subList(0, pathPos + 1), var);
        child.boundVars.addAll(bound);
        tree.children.put(path.get(pathPos), child);
        tree.boundVars.addAll(bound);

        return bound;
    }

    /**
     * The final recheck compares every bind against the root's combined set. A top-level scalar or
     * key path would otherwise reach the root only through its {var}-based check.
     */
    private static void addPathToTree(PathBindingSpec parent, ImmutableList<PathElement> path, int var, Map<Integer, Set<Integer>> exprDepVars)
    {
        addPathToTree(parent, path, 0, var, exprDepVars);
        exprDepVars.forEach((exprVar, depVars) -> {
            if (parent.boundVars.containsAll(depVars))
            {
                parent.boundVars.add(exprVar);
            }
        });
    }

    /**
     * Dispatches on the type of path[pathPos] and returns the set the caller merges into its own.
     * A failed checkArgument throws IllegalArgumentException and a failed checkState throws
     * IllegalStateException.
     */
    private static Set<Integer> addPathToTree(PathBindingSpec parent, ImmutableList<PathElement> path, int pathPos, int var, Map<Integer, Set<Integer>> exprDepVars)
    {
        // Look up the current path node
        PathElement pathElement = path.get(pathPos);
        PathBindingSpec pathNode = parent.children.get(pathElement);
        List<PathElement> tail = path.subList(pathPos + 1, path.size());

        switch (pathElement.getType())
        {
            case Literal:
            {
                // A scalar must end the path, and two paths may not map the same scalar field.
                Preconditions.checkArgument(tail.size() == 0);
                Preconditions.checkState(pathNode == null);
                return addScalarToTree(parent, path, pathPos, var, exprDepVars);
            }
            case Object:
            {
                // An Object element must be followed by at least one field element.
                Preconditions.checkArgument(tail.size() >= 1);
                return addObjectToTree(parent, pathNode, path, pathPos, var, exprDepVars);
            }
            case Array:
            {
                // Arrays go through the same node-sharing descent as objects.
                return addObjectToTree(parent, pathNode, path, pathPos, var, exprDepVars);
            }
            case Key:
            {
                // A key may join an object with at most one other child, its value peer.
                Preconditions.checkState(parent.children.size() < 2, "Cannot mix variable object key mappings with constant keys");
                // Read before the key leaf is added, so the lookup sees only children from earlier
                // paths; because non-key paths go first, that is the value node.
                Optional<PathBindingSpec> valueOptional = parent.children.values().stream().findAny();
                Set<Integer> bound = addScalarToTree(parent, path, pathPos, var, exprDepVars);
                // If there is a value peer, propagate the key's bindings to it
                if (valueOptional.isPresent())
                {
                    return addBoundsToKeyPeer(parent, valueOptional.get(), bound, exprDepVars);
                }
                return bound;
            }
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
    * Propagate any new bounds from the keys of an object tree to the values
    */
    private static Set<Integer> addBoundsToKeyPeer(PathBindingSpec parent, PathBindingSpec wildcardPathNode, Set<Integer> bounds, Map<Integer, Set<Integer>> exprDepVars)
    {
        // Add the bounds to a wildcard variable
        // Moreover, since there is a key-mapping, we should
        // find any expressions that are now computable
        wildcardPathNode.boundVars.addAll(bounds);
        // Key bindings go onto the value peer node itself, not its descendants, and then onto the
        // parent, each step followed by a bind recheck. This way, binds combining a key variable
        // with value variables become available at the value node. Returns the parent's full set.
        exprDepVars.forEach((exprVar, depVars) -> {
            if (wildcardPathNode.boundVars.containsAll(depVars))
            {
                wildcardPathNode.boundVars.add(exprVar);
            }
        });
        // Add bound variables to parent
        parent.boundVars.addAll(bounds);
        exprDepVars.forEach((exprVar, depVars) -> {
            if (parent.boundVars.containsAll(depVars))
            {
                parent.boundVars.add(exprVar);
            }
        });

        return parent.boundVars;
    }

    /**
     * Renders one line: the last path element (or Object() for an empty path), the child count in
     * brackets, the node's variable, and the bound set unless it is exactly {var}. For example, a
     * leaf for ?3 bound to {?3} prints 'Literal(x) -> ?3'. With {?3, ?7} it appends ' (binds=3,
     * 7)' in HashSet order, and an empty set prints ' (binds=)'.
     */
    private static String nodeToString(PathBindingSpec node, IntFunction<String> varNames)
    {
        StringBuilder str = new StringBuilder();
        String pathStr = node.path.isEmpty()
                         ? "Object()"
                         : Iterables.getLast(node.path).toString();
        str.append(pathStr);
        if (! node.children.isEmpty())
        {
            str
                .append('[')
                .append(node.children.size())
                .append(']');
        }
        if (node.var != null) str.append(" ").append("-> ?").append(varNames.apply(node.var));
        if (node.boundVars.size() != 1 || ! node.boundVars.contains(node.var))
        {
            str.append(" (binds=");
            Joiner.on(", ").appendTo(str, node.boundVars.stream().map(varNames::apply).collect(Collectors.toList()));
            str.append(")");
        }
        return str.toString();
    }
    /**
     * Pretty-print a path mapping tree
     */
    static void printTree(PathBindingSpec tree, String indent, IntFunction<String> varNames)
    {
        // Pre-order walk that adds two spaces of indent per level; siblings appear in HashMap
        // order.
        LOGGER.debug(indent + nodeToString(tree, varNames));
        tree.children.forEach((el, node) -> printTree(node, indent + "  ", varNames));
    }

    static void printTree(PathBindingSpec tree, String indent)
    {
        printTree(tree, indent, String::valueOf);
    }

    /**
     * Structural node with the empty path and no variable.
     */
    static PathBindingSpec newRoot()
    {
        return new PathBindingSpec(PathElement.EMPTY_PATH, null);
    }

    /**
     * Uses the last path element, so Iterables.getLast throws NoSuchElementException for nodes
     * made by newRoot.
     */
    public PathElement.Type getType() {
        return Iterables.getLast(path).getType();
    }
}
