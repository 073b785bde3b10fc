/*
 * Streams JSON tokens against a PathBindingSpec tree and binds the scalar values it reaches to
 * vars in a PathBinder. For each object or array, the callbacks look up the matching child spec.
 * They return the child state paired with the handler for its contents, or null when the spec has
 * no such child. Scalar callbacks convert the token and bind it. Arrays and wildcard-keyed objects
 * copy the var dependency graph before removing their bound vars from the outer state, then give
 * each element or entry a nested state built from its own copy of that graph.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;

public class BindingJsonHandler implements JsonHandler<PathBinder> {

    private static final Logger LOGGER = LoggerFactory.getLogger(BindingJsonHandler.class);

    @Override
    public Pair<PathBinder, JsonHandler<PathBinder>> handleObject(PathBinder state, String fieldName) {

        // Field names are matched as Object-typed path elements; an unmatched field gives a null
        // spec, which the helper turns into a null return.
        PathBindingSpec node = state.spec().getChild(PathElement.newPathElement(PathElement.Type.Object, fieldName));
        return handleObjectWithPossibleVarKey(state, node);
    }

    /**
     * Nodes without children bind nothing and return null. For a node with a var-key child, each
     * field name inside it becomes a value for the key var, and the var-key child's type decides
     * whether entries hold objects, arrays or scalars.
     */
    private Pair<PathBinder, JsonHandler<PathBinder>> handleObjectWithPossibleVarKey(PathBinder state, PathBindingSpec node) {
        if (node == null || !node.hasChildren()) {
            return null;
        }

        PathBindingSpec wildcardChild = node.getVarKeyChild();
        if (wildcardChild != null) {
            PathBindingSpec keyChild = node.getVarKey();
            // The snapshot is taken before the wildcard's bound vars are removed from the outer
            // state's graph, so each entry starts from a graph that still holds them, while the
            // outer state no longer does.
            VarDepGraph childDeps = state.getVarDeps().copy();
            wildcardChild.getBoundVars().forEach(var -> state.getVarDeps().removeVar(var,wildcardChild.getBoundVars()));

            if (wildcardChild.getType() == PathElement.Type.Object) {

                // Object entries: the outer state moves to the wildcard child, and each field
                // inside gets a nested state with its key bound, then recurses so a wildcard under
                // a wildcard works the same way. Arrays and scalars placed directly in the
                // wildcard object bind nothing.
                return Pair.create(state.forChild(wildcardChild, state.getVarDeps()) , new BindingJsonHandler() {
                    @Override
                    public Pair<PathBinder, JsonHandler<PathBinder>> handleObject(PathBinder handleKeyState, String fieldName) {
                        PathBinder newState = handleKeyState.forNestedChild(wildcardChild, childDeps.copy());
                        newState.handleValue(keyChild.getVar(), ValueOrError.General.of(Values.literal(fieldName)));
                        return handleObjectWithPossibleVarKey(newState, wildcardChild);
                    }

                    @Override
                    public Pair<PathBinder, JsonHandler<PathBinder>> handleArray(PathBinder state, String fieldName) {
                        return null;
                    }

                    @Override
                    public void handleValue(PathBinder state, String fieldName, JsonToken t, JsonParser parser) {
                    }

                    @Override
                    public String toString() {
                        return "WildcardObjectHandler";
                    }
                });
            } else if (wildcardChild.getType() == PathElement.Type.Array) {
                // Array entries: the state stays on the keyed node, and each array field gets a
                // nested state on that node with the key bound. super.handleArray then looks up
                // the node's array child under a null field name.
                return Pair.create(state.forChild(node, state.getVarDeps()), new BindingJsonHandler() {
                    @Override
                    public Pair<PathBinder, JsonHandler<PathBinder>> handleArray(PathBinder state, String fieldName) {
                        PathBinder newState = state.forNestedChild(
                                state.spec(),
                                childDeps.copy());
                        newState.handleValue(keyChild.getVar(), ValueOrError.General.of(Values.literal(fieldName)));
                        return super.handleArray(newState, null);
                    }

                    @Override
                    public Pair<PathBinder, JsonHandler<PathBinder>> handleObject(PathBinder state, String fieldName) {
                        return null;
                    }

                    @Override
                    public void handleValue(PathBinder state, String fieldName, JsonToken t, JsonParser parser) {
                    }

                    @Override
                    public String toString() {
                        return "WildcardArrayHandler";
                    }
                });
            }
            else if (wildcardChild.getType() == PathElement.Type.Literal) {

                    // Scalar entries: for {"a":1,"b":2}, two nested states are made, one binding
                    // the key var to "a" and the value var to 1, the other "b" and 2. Each pair
                    // goes in one handleValues call, so key and value arrive together.
                    return Pair.create(state.forChild(node, state.getVarDeps()), new BindingJsonHandler() {

                        @Override
                        public Pair<PathBinder, JsonHandler<PathBinder>> handleObject(PathBinder state, String fieldName) {
                            return null;
                        }

                        @Override
                        public Pair<PathBinder, JsonHandler<PathBinder>> handleArray(PathBinder state, String fieldName) {
                            return null;
                        }


                        @Override
                        public void handleValue(PathBinder state, String fieldName, JsonToken t, JsonParser parser) {
                            PathBindingSpec keyChild = state.spec().getVarKey();
                            PathBindingSpec valueChild = state.spec().getVarKeyChild();
                            if (keyChild != null) {
                                Preconditions.checkNotNull(keyChild.getVar(), "Key path must bind a variable");
                            }
                            if (valueChild != null && valueChild.getType() == PathElement.Type.Literal) {
                                // These checks run per value, so a malformed spec fails on the
                                // first scalar entry rather than when the handler is built.
                                Preconditions.checkArgument(valueChild.getVar() != null, "Wildcard literal must bind a variable");
                                Preconditions.checkArgument(!valueChild.hasChildren(), "Wildcard literal must not have a child element");
                                VarDepGraph elementVarDeps = childDeps.copy();
                                PathBinder elementState = state.forNestedChild(valueChild, elementVarDeps);
                                List<Pair<Integer, ValueOrError>> varValPairs = new ArrayList<>();
                                if (keyChild != null) {
                                    varValPairs.add(Pair.create(keyChild.getVar(), ValueOrError.General.of(Values.literal(fieldName))));
                                }
                                // A JSON null still binds the key var alone; the value var stays
                                // unbound for that entry.
                                if (t != JsonToken.VALUE_NULL) {
                                    varValPairs.add(Pair.create(valueChild.getVar(), ValueOrError.General.of(toValue(t, parser))));
                                }
                                elementState.handleValues(varValPairs);
                            }
                        }

                        @Override
                        public String toString() {
                            return "WildcardLiteralHandler";
                        }
                    });
            } else {
                // Any other wildcard type is a spec error and stops parsing.
                throw new IllegalStateException("Unexpected wildcard value type: " + wildcardChild.getType());
            }
        } else {
            // Plain nested object without a var key: the child shares the outer state's dependency
            // graph and uses the default handler.
            return Pair.create(state.forChild(node, state.getVarDeps()), new BindingJsonHandler() );
        }
    }

    @Override
    public Pair<PathBinder, JsonHandler<PathBinder>> handleArray(PathBinder state, String fieldName) {
        PathBindingSpec node = state.spec().getChild(PathElement.newPathElement(PathElement.Type.Array, fieldName));
        if (node == null) {
            return null;
        }
        // Same snapshot-then-remove order as for wildcards: the outer graph loses the array's
        // bound vars, while every element starts from a copy that still has them.
        VarDepGraph elementsVarDeps = state.getVarDeps().copy();
        node.getBoundVars().forEach(v -> state.getVarDeps().removeVar(v, node.getBoundVars()));
        // each array element gets its own nested state
        Supplier<PathBinder> newChildState = () -> state.forNestedChild(node, elementsVarDeps.copy());
        return Pair.create(state.forChild(node, state.getVarDeps()), new BindingJsonHandler() {
            @Override
            public Pair<PathBinder, JsonHandler<PathBinder>> handleObject(PathBinder state, String fieldName) {
                // Objects and scalars inside the array each take a fresh nested state from the
                // supplier. Nested arrays are not overridden and go to the default handleArray
                // with the state passed in.
                return super.handleObject(newChildState.get(), fieldName);
            }

            @Override
            public void handleValue(PathBinder state, String fieldName, JsonToken t, JsonParser parser) {
                super.handleValue(newChildState.get(), fieldName, t, parser);
            }
        });
    }

    @Override
    public void finish(PathBinder state) {
        // Delegates completion to the state; the wildcard and array handlers inherit this.
        state.finish();
    }

    @Override
    public void handleValue(PathBinder state, String fieldName, JsonToken t, JsonParser parser) {
        PathBindingSpec node = state.spec().getChild(PathElement.newPathElement(PathElement.Type.Literal, fieldName));
        // Fields with no literal spec, or a spec without a var, are skipped. JSON null binds
        // nothing, so the var stays unbound.
        if (node == null || node.getVar() == null) {
            return;
        }
        if (node.getVar() != null && t != JsonToken.VALUE_NULL) {
            state.handleValue(node.getVar(), ValueOrError.General.of(toValue(t, parser)));
        }
    }

    /**
     * Numbers keep full precision: floats become BigDecimal and integers BigInteger. Any token
     * other than a boolean, number or string, null included, throws IllegalArgumentException with
     * the parser's line. Parser IOExceptions are rethrown unchecked.
     */
    private static Value toValue(JsonToken t, JsonParser parser) {
        try {
            switch (t) {
                case VALUE_FALSE:
                case VALUE_TRUE:
                    return Values.literal(parser.getBooleanValue());
                case VALUE_NUMBER_FLOAT:
                    return Values.literal(parser.getDecimalValue());

                case VALUE_NUMBER_INT:
                    return Values.literal(parser.getBigIntegerValue());
                case VALUE_STRING:
                    return Values.literal(parser.getValueAsString());
                default:
                    throw new IllegalArgumentException("Unexpected JSON token at line " + parser.getCurrentLocation().getLineNr() + ": " + t);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String toString() {
        return "DefaultHandler";
    }
}
