/*
 * Reads the triple patterns of a Stored Query Service body and records how the outer query talks
 * to a stored query: which main-query variable ids map to which stored-query variable names,
 * constants fixed for stored variables, input variables, the dataset's default and named graphs,
 * and an optional offset and limit. create walks the body twice with visitors. The first pass
 * handles scans whose predicate is a constant tag IRI. Unmapped inputs then get their own names,
 * and the second pass uses that state to process BIND nodes. The resulting context is immutable
 * and answers lookups in both directions.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.drasator.stark.Resource;
import com.drasator.stark.impl.LongIntegerLiteral;
import com.drasator.stark.query.MalformedQuery;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.IntFunction;

import org.apache.commons.lang3.mutable.MutableLong;

import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

final class SQSContext {
    /**
     * Keyed by main-query variable id; values are stored-query variable names, and several ids may
     * share one name through aliases.
     */
    private final ImmutableMap<Integer, String> mMainVarsToStored;
    /**
     * Constants that fix stored-query variables, keyed by stored variable name.
     */
    private final ImmutableMap<String, Constant> mStoredVarsToConstants;
    private final IntFunction<String> mMainVarNames;
    /**
     * Main-query variable ids supplied from outside; each also has an entry in mMainVarsToStored,
     * because create maps every unmapped input to its own name.
     */
    private final ImmutableSet<Integer> mInputVars;
    private final QueryDataset mDataset;
    /**
     * Offset and limit use a negative value, -1 from create, to mean not given.
     */
    private final long mOffset;
    private final long mLimit;

    /**
     * The boxed offset and limit are unboxed on assignment, so a null for either throws
     * NullPointerException.
     */
    private SQSContext(IntFunction<String> theVarNames, ImmutableMap<String, Constant> theStoredVarsToConstants, ImmutableMap<Integer, String> theMainVarsToStored, ImmutableSet<Integer> theInputVars, QueryDataset theDataset, Long theOffset, Long theLimit) {
        mStoredVarsToConstants = theStoredVarsToConstants;
        mMainVarsToStored = theMainVarsToStored;
        mMainVarNames = theVarNames;
        mInputVars = theInputVars;
        mDataset = theDataset;
        mLimit = theLimit;
        mOffset = theOffset;
    }

    boolean isCorrelated() {
        return !mInputVars.isEmpty();
    }

    /**
     * Linear reverse lookup over the map; returns -1 when no main variable maps to var, and an
     * arbitrary one of them when several do, for example after ?a := ?b gives a and b the same
     * stored name.
     */
    int storedQueryVarToMain(String var) {
        return mMainVarsToStored.entrySet().stream().filter((entry) -> {
            return entry.getValue().equals(var);
        }).map(Map.Entry::getKey).findAny().orElse(-1);
    }

    QueryDataset getDataset() {
        return mDataset;
    }

    IntFunction<String> getMainVarNames() {
        return mMainVarNames;
    }

    /**
     * Every mapped main variable id, including all input variables.
     */
    ImmutableSet<Integer> getVariables() {
        return mMainVarsToStored.keySet();
    }

    /**
     * Returns null when outerVar has no mapping.
     */
    String mainQueryVarToStoredQueryVar(int outerVar) {
        return mMainVarsToStored.get(outerVar);
    }

    ImmutableMap<String, Constant> getConstantBindings() {
        return mStoredVarsToConstants;
    }

    ImmutableSet<Integer> getInputVariables() {
        return mInputVars;
    }

    /**
     * Guava returns a filtered view of the immutable input set, checked on each access: an input
     * counts as unbound when its stored name has no constant, e.g. input ?x mapped to stored y
     * with no constant for y.
     */
    Set<Integer> getUnboundInputVariables() {
        return Sets.filter(mInputVars, (var) -> {
            return !mStoredVarsToConstants.containsKey(mMainVarsToStored.get(var));
        });
    }

    /**
     * create leaves -1 when no offset pattern is present and rejects negative explicit values, so
     * a present value is non-negative.
     */
    public Optional<Long> getOffset() {
        return mOffset >= 0L ? Optional.of(mOffset) : Optional.empty();
    }

    public Optional<Long> getLimit() {
        return mLimit >= 0L ? Optional.of(mLimit) : Optional.empty();
    }

    /**
     * True when either bound was given; an offset of 0 with no limit still counts as a slice.
     */
    public boolean isSlice() {
        return getOffset().isPresent() || getLimit().isPresent();
    }

    /**
     * Map.merge inserts the value when the key is absent and otherwise calls the lambda: an equal
     * value keeps the existing entry, a different one throws. For example, adding x=1 twice
     * succeeds, then x=2 fails naming both values.
     */
    static <K, V> void addValueIfSameOrFail(Map<K, V> map, K key, V value) {
        map.merge(key, value, (v1, v2) -> {
            if (!v1.equals(v2)) {
                throw new IllegalArgumentException("Multiple entries " + v1 + " and " + v2 + " with same key " + key);
            } else {
                return v1;
            }
        });
    }

    /**
     * Throws MalformedQuery for an unrecognized constant predicate, a conflicting variable
     * mapping, a non-resource graph, or an invalid limit or offset; conflicting constants surface
     * as IllegalArgumentException.
     */
    static SQSContext create(PlanNode body, IntFunction<String> mainVarNames) throws MalformedQuery {
        Map<String, Constant> storedToConstants = Maps.newHashMap();
        Map<Integer, String> mainToStored = Maps.newHashMap();
        Set<Integer> inputs = Sets.newHashSet();
        // Constant objects met in var:, vars and inputs patterns; the BIND pass uses them to
        // recognise constants that stand for inputs.
        Set<Expression> constants = Sets.newHashSet();

        QueryDataset.QueryDatasetBuilder dsBuilder = QueryDataset.builder();
        // -1 marks an absent offset or limit; MutableLong lets the anonymous visitor update these
        // locals.
        MutableLong offset = new MutableLong(-1L);
        MutableLong limit = new MutableLong(-1L);

        body.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(ScanNode scan) {
                // Scans with a variable predicate are skipped entirely.
                if (scan.getPredicate().isConstant()) {
                    String predicate = scan.getPredicate().getValue().stringValue();
                    QueryTerm object = scan.getObject();
                    // For example, predicate "tag:drasator:api:sqs:var:x" with object ?y maps main
                    // ?y to stored x.
                    if (predicate.startsWith("tag:drasator:api:sqs:var:")) {
                        String queryVar = predicate.substring("tag:drasator:api:sqs:var:".length());
                        if (object.isVariable()) {
                            // put returns any earlier stored name for the same main variable, so
                            // mapping one variable to two different stored names is rejected.
                            String previous = mainToStored.put(object.getName(), queryVar);
                            if (previous != null && !previous.equals(queryVar)) {
                                throw new MalformedQuery("Multiple variables cannot be mapped to ?" + mainVarNames.apply(object.getName()));
                            }
                        } else {
                            // A constant object fixes the stored variable's value; it is also
                            // remembered so a BIND of the same constant can be linked back.
                            SQSContext.addValueIfSameOrFail(storedToConstants, queryVar, (Constant)object);
                            constants.add(object);
                        }
                    } else if (predicate.equals("tag:drasator:api:sqs:vars")) {
                        if (object.isVariable()) {
                            // A vars pattern maps the variable to the stored variable of the same
                            // name, replacing any earlier mapping without a conflict check.
                            String queryVar = mainVarNames.apply(object.getName());

                            assert queryVar != null;

                            if (queryVar != null) {
                                mainToStored.put(object.getName(), queryVar);
                            }
                        } else {
                            constants.add(object);
                        }
                    } else if (predicate.equals("tag:drasator:api:sqs:default-graph")) {
                        // Graph objects must be constant IRIs or blank nodes; each valid one is
                        // passed to the dataset builder.
                        if (!object.isConstant() || !(object.getValue().value() instanceof Resource)) {
                            throw new MalformedQuery(String.format("Invalid value as a default graph %s, should be an IRI or a bnode", object));
                        }

                        dsBuilder.defaultGraphs((Resource)object.getValue().value());
                    } else if (predicate.equals("tag:drasator:api:sqs:named-graph")) {
                        if (!object.isConstant() || !(object.getValue().value() instanceof Resource)) {
                            throw new MalformedQuery(String.format("Invalid value as a named graph %s, should be an IRI or a bnode", object));
                        }

                        dsBuilder.namedGraphs((Resource)object.getValue().value());
                    } else if (predicate.equals("tag:drasator:api:sqs:inputs")) {
                        if (object.isVariable()) {
                            // Input variables without an explicit mapping are named after the main
                            // variable once this pass ends.
                            inputs.add(object.getName());
                        } else {
                            constants.add(object);
                        }
                    } else if (predicate.equals("tag:drasator:api:sqs:limit")) {
                        // Only a constant, non-error long literal updates the limit; the check
                        // then rejects a negative literal, e.g. -5, and any other object when no
                        // valid limit was set before.
                        if (object.isConstant() && !object.getValue().isError() && object.getValue().value() instanceof LongIntegerLiteral) {
                            LongIntegerLiteral literal = (LongIntegerLiteral)object.getValue().value();
                            limit.setValue(literal.longValue());
                        }

                        if (limit.longValue() < 0L) {
                            throw new MalformedQuery(String.format("Invalid value as a limit %s, should be non-negative long integer", object));
                        }
                    } else {
                        // Any constant predicate not handled above, whether in the tag namespace
                        // or not, must be the offset predicate or the query is rejected.
                        if (!predicate.equals("tag:drasator:api:sqs:offset")) {
                            throw new MalformedQuery("Unrecognized predicate IRI in the Stored Query Service pattern: " + predicate);
                        }

                        // Offset follows the same rules as limit.
                        if (object.isConstant() && !object.getValue().isError() && object.getValue().value() instanceof LongIntegerLiteral) {
                            LongIntegerLiteral literal = (LongIntegerLiteral)object.getValue().value();
                            offset.setValue(literal.longValue());
                        }

                        if (offset.longValue() < 0L) {
                            throw new MalformedQuery(String.format("Invalid value as a offset %s, should be non-negative long integer", object));
                        }
                    }

                }
            }
        });
        // inputs without an explicit mapping keep their own name in the stored query
        inputs.stream().filter((input) -> {
            return !mainToStored.containsKey(input);
        }).forEach((input) -> {
            mainToStored.put(input, mainVarNames.apply(input));
        });
        // This pass must run after the first pass and the input defaulting, because it reads the
        // completed mappings and collected constants.
        body.accept(new BasePlanNodeVisitor() {
            @Override
            public void visit(BindPlanNode bind) {
                super.visit(bind);
                bind.getBindings().forEach((var, expr) -> {
                    if (Expressions.isConstant(expr)) {
                        String varName;
                        // A constant that appeared as a pattern object turns the bound variable
                        // into an input: it keeps any existing stored name or takes its own, and
                        // the constant is recorded. For example, BIND(5 AS ?z) with 5 seen in an
                        // inputs pattern and z unmapped yields stored z = 5 and input z.
                        if (constants.contains(expr)) {
                            varName = mainVarNames.apply(var);
                            String storedVarName = mainToStored.getOrDefault(var, varName);
                            mainToStored.put(var, storedVarName);
                            SQSContext.addValueIfSameOrFail(storedToConstants, storedVarName, (Constant)expr);
                            inputs.add(var);
                        } else {
                            // Other constants are recorded only for variables already mapped;
                            // unmapped ones are ignored.
                            varName = mainToStored.get(var);
                            if (varName != null) {
                                SQSContext.addValueIfSameOrFail(storedToConstants, varName, (Constant)expr);
                            }
                        }
                    } else {
                        // A non-constant binding of a plain variable is taken as a variable alias;
                        // other expressions are ignored. For ?a := ?b, a
                        // gets b's stored name and any earlier mapping of a is overwritten.
                        if (expr instanceof Variable) {
                            String storedVar = mainToStored.get(((Variable)expr).getName());
                            if (storedVar != null) {
                                mainToStored.put(var, storedVar);
                            }
                        }
                    }

                });
            }
        });
        // Snapshots the mutable working collections into immutable ones; offset and limit stay -1
        // when absent.
        return new SQSContext(mainVarNames, ImmutableMap.copyOf(storedToConstants), ImmutableMap.copyOf(mainToStored), ImmutableSet.copyOf(inputs), dsBuilder.build(), offset.getValue(), limit.getValue());
    }
}
