/*
 * Shrinks a conjunctive query in two passes and returns the result. The first pass drops
 * projection expressions that no variable binding, field constraint or other kept expression
 * reaches, and renumbers the ones that stay. The second pass applies foreign-key and then
 * self-join elimination over and over. Projection expressions are addressed as field refs with
 * input -1, which is why most steps filter on that input. The static optimize method wraps the
 * query in an instance whose cq field each pass replaces with a new ConjunctiveQuery, and returns
 * that field when both passes are done.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.collect.Streams;

public class CqOptimizer {
    private static final Logger LOGGER = LoggerFactory.getLogger(CqToRelNode.class);

    private final RelBuilderContext mRelBldCtx;
    /**
     * Each pass replaces this field with a new query, and optimize returns whatever it holds at
     * the end.
     */
    private ConjunctiveQuery cq;

    public CqOptimizer(RelBuilderContext theRelBldCtx, ConjunctiveQuery cq) {
        this.mRelBldCtx = theRelBldCtx;
        this.cq = cq;
    }

    /**
     * Drop projection expressions that are not used in:
     * - bindings
     * - predicates
     * - and other projection expressions */
    private void pruneUnusedProjectionExpressions() {
        // An empty query has nothing to prune, so it is left as it is.
        if (cq.isEmpty()) {
            return;
        }

        // map from the index of the expression to the expression itself
        TreeMap<Integer, Pair<RexNode, String>> indexedProjExprs = IntStream.range(0, cq.getProjExprs().size()).boxed()
                .collect(
                        Collectors.toMap(
                                Function.identity(),
                                cq.getProjExprs()::get,
                                Functional.throwingCombiner(),
                                TreeMap::new));

        // input -1 refers to the projection expressions
        Set<Integer> boundProjExprs = cq.getRawVarBindings().values().stream()
                .map(TermMap::getFieldRefs)
                .flatMap(Collection::stream)
                .filter(FieldRef.isInput(-1))
                .map(FieldRef::getField)
                .collect(Collectors.toSet());

        // Constraint references to projection expressions come from three places: field pairs
        // touching input -1 (keeping only the -1 sides), fields compared with constants, and every
        // -1 ref found by walking the opaque constraint, if there is one.
        Set<Integer> constrainedProjExprs = Streams.concat(
                        cq.getFieldConstraints().pairsForInput(-1)
                                .flatMap(Pair::toStream).filter(fr -> fr.getInput() == -1),
                        cq.getFieldConstraints().constantsForInput(-1)
                                .map(Pair::first),
                        cq.getFieldConstraints().getOpaqueConstraint().map(rexNode -> {
                                    // The shuttle is used only to visit nodes and collect refs;
                                    // the rewritten tree it returns is thrown away.
                                    Set<FieldRef> refs = new HashSet<>();
                                    rexNode.accept(new RexShuttle() {
                                        @Override
                                        public RexNode visitInputRef(RexInputRef inputRef) {
                                            // Only FieldRef instances carry an input index, so
                                            // plain RexInputRefs are skipped.
                                            if (inputRef instanceof FieldRef fr && fr.getInput() == -1) {
                                                refs.add(fr);
                                            }
                                            return super.visitInputRef(inputRef);
                                        }
                                    });
                                    // When there is no opaque constraint, orElse supplies an empty
                                    // stream, so this source adds nothing.
                                    return refs.stream();
                                })
                                .orElse(Stream.empty()))
                .map(FieldRef::getField)
                .collect(Collectors.toSet());

        // projection expressions are in use if they are bound to a FieldRef, constrained or used by other projection expressions.
        Set<Integer> usedExprs = new HashSet<>(Sets.union(boundProjExprs, constrainedProjExprs));
        // To determine unused expressions, we need to check the transitive dependencies of all the proj expressions involved
        // in the binding or constraining
        Set<Integer> toTest = new HashSet<>(usedExprs);
        // Worklist fixpoint: toTest holds the current frontier and toAdd collects refs found in
        // this round that are not yet used. For example, if expression 0 is bound and refers to 2,
        // and 2 refers to 5, round one adds 2, round two adds 5, and round three finds nothing and
        // stops.
        Set<Integer> toAdd = new HashSet<>();
        while (!toTest.isEmpty()) {
            for (Integer v : toTest) {
                // Expects every index reached here to exist in the projection list.
                RexNode expr = indexedProjExprs.get(v).first;
                Set<Integer> referencedExprs = new HashSet<>();
                expr.accept(new RexShuttle() {
                    @Override
                    public RexNode visitInputRef(RexInputRef inputRef) {
                        if (inputRef instanceof FieldRef fr && fr.getInput() == -1) {
                            referencedExprs.add(fr.getField());
                        }
                        return super.visitInputRef(inputRef);
                    }
                });
                // all of the transitive dependencies that haven't been used yet must be added
                toAdd.addAll(Sets.difference(referencedExprs, usedExprs));
            }
            // add all iterations deps to the used expressions
            usedExprs.addAll(toAdd);
            // newly added deps need to be tested
            toTest.clear();
            // Only newly found indices are examined again, so each expression is walked at most
            // once and the loop ends in the first round that adds nothing.
            toTest.addAll(toAdd);
            toAdd.clear();
        }

        // drop expressions not in use and re-assign ids
        new HashSet<>(Sets.difference(indexedProjExprs.keySet(), usedExprs))
                .forEach(indexedProjExprs::remove);
        // Kept expressions get dense ids in their old order, since TreeMap keys iterate in
        // ascending order; for example, kept ids {0, 2, 5} become 0, 1, 2.
        Map<Integer, Integer> newProjExprIds = new HashMap<>();
        indexedProjExprs.keySet().forEach(i -> newProjExprIds.put(i, newProjExprIds.size()));

        // build the reassign function to new ids
        UnaryOperator<FieldRef> reassign = fr -> {
            // Only refs to projection expressions are renumbered through newProjExprIds; refs to
            // real inputs pass through unchanged.
            if (fr.getInput() == -1) {
                return FieldRef.liftOverField(Functional.wrapPartialWithIdentity(newProjExprIds::get))
                        .apply(fr);
            }
            return fr;
        };

        // Bindings are rebuilt with renumbered refs, while assured vars and variable positions are
        // carried over from the old query's info.
        RelQueryVarInfo aVarInfo = new RelQueryVarInfo(
                Maps.transformValues(cq.getRawVarBindings(), TermMap.liftOverFieldRefs(reassign)::apply),
                cq.getAssuredVars())
                .mergeVarPositions(cq.getVarInfo());
        // re-assign expressions with new ids
        List<Pair<RexNode, String>> newProjExprs = indexedProjExprs.values().stream()
                .map(Pair.liftOverFirst(n ->
                    n.accept(new RexShuttle() {
                        // Projection expressions can refer to each other, so the -1 refs inside
                        // them are renumbered as well; a node that is not a FieldRef is returned
                        // unchanged.
                        @Override
                        public RexNode visitInputRef(RexInputRef inputRef) {
                            return inputRef instanceof FieldRef fr
                                    ? reassign.apply(fr)
                                    : inputRef;
                        }
                    })))
                .collect(Collectors.toList());
        // build the new conjunctive query object
        cq = new ConjunctiveQuery(
                this.mRelBldCtx,
                cq.getInputs(),
                cq.getFieldConstraints().simpleMap(reassign),
                newProjExprs,
                aVarInfo);
    }

    private void optimizeJoins() {
        if (cq.isEmpty()) {
            return;
        }

        // Stores the input count before each round so the loop can tell whether that round removed
        // a join.
        int prevSize;
        // The loop repeats only while a round strictly lowers the input count and the query is
        // still not empty, so it always ends.
        do {
            prevSize = cq.getInputs().size();

            // Both eliminations run in each round, foreign-key first. A join removed by one may
            // let the other remove more in the next round.
            cq = new EliminateFkJoins(mRelBldCtx, cq).optimize();
            cq = new EliminateSelfJoins(mRelBldCtx, cq).optimize();

            // This debug-only check fails with IllegalArgumentException when a binding refers to
            // an input that does not exist, or to a field or projection index out of range.
            if (LOGGER.isDebugEnabled()) {
                cq.getRawVarBindings().values().stream()
                        .map(TermMap::getFieldRefs)
                        .flatMap(Collection::stream)
                        .forEach(fr -> {
                            int inputId = fr.getInput();
                            int fieldIndex = fr.getField();

                            // This checks only the upper bound; input -1 passes it and is checked
                            // below against the projection list.
                            if (cq.getInputs().size() <= inputId) {
                                throw new IllegalArgumentException("Unknown input: " + fr);
                            }

                            if (inputId == -1) {
                                ImmutableList<Pair<RexNode, String>> projExprs = cq.getProjExprs();
                                if (fieldIndex >= projExprs.size()) {
                                    throw new IllegalArgumentException("Unknown projection expression: " + fr);
                                }
                            } else {
                                RelNode input = cq.getInputs().get(inputId);
                                List<RelDataTypeField> fields = input.getRowType().getFieldList();
                                if (fieldIndex >= fields.size()) {
                                    throw new IllegalArgumentException("Unknown field: " + fr);
                                }
                            }
                        });
            }

            // repeat while the number of inputs keeps decreasing and the query is not empty
        } while (cq.getInputs().size() < prevSize && !cq.isEmpty());
    }

    /**
     * Pruning runs before join elimination, so the join passes see only projection expressions
     * that are still in use.
     */
    public static ConjunctiveQuery optimize(RelBuilderContext theRelBldCtx, ConjunctiveQuery cq) {
        var optimizer = new CqOptimizer(theRelBldCtx, cq);
        optimizer.pruneUnusedProjectionExpressions();
        optimizer.optimizeJoins();
        return optimizer.cq;
    }

}
