/*
 * Splits a conjunctive query into one single-input RelQuery per input. The constructor first
 * removes self joins and pushes filters down into the inputs. It then rejects queries that still
 * carry an opaque constraint or projection expressions, and builds all the queries at once, so
 * getQueries and getGeneratedJoinVariables are filled when construction returns. Each query keeps
 * the bindings of its own input plus all constant bindings. It also gains a generated variable for
 * each field that a constraint pairs with a field of another input.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.rules.CoreRules;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;

public class CqToLocalScope {
    private final RelBuilderContext mRelBldCtx;
    private final ConjunctiveQuery mCq;
    private final List<RelQuery> mQueryPrototypes = new ArrayList<>();
    /**
     * Ids of the join variables created for fields that cross inputs, gathered over all inputs.
     */
    private final Set<Integer> mGeneratedJoinVariables = new HashSet<>();
    /**
     * When set, each built query gets not-null filters from CqToRelNode before the rewrite rules
     * run.
     */
    private final boolean mAddNotNullFilter;

    public CqToLocalScope(RelBuilderContext theRelBldCtx, boolean addNotNullFilter, ConjunctiveQuery theCq) {
        this.mRelBldCtx = theRelBldCtx;
        this.mAddNotNullFilter = addNotNullFilter;

        mCq = ConjunctiveQueries.pushFiltersToInputs(mRelBldCtx, new EliminateSelfJoins(mRelBldCtx, theCq).optimize());
        Preconditions.checkArgument(mCq.getFieldConstraints().getOpaqueConstraint().isEmpty(), "Unsupported constraints: %s", mCq.getFieldConstraints());
        Preconditions.checkArgument(mCq.getProjExprs().isEmpty(), "Unsupported projection expression: %s", mCq.getProjExprs());

        buildJoin();
    }

    private void buildJoin() {
        Map<Integer, RelNode> inputs = mCq.getIndexedInputs();

        // Bindings with no field refs are constants and are copied into every input's query; the
        // others are grouped by the one input they read.
        Map<Boolean, List<Pair<Integer, TermMap>>> bindingsByHasFieldRef = mCq.getRawVarBindings().entrySet().stream()
                .map(Functional.<Integer, TermMap, Pair<Integer, TermMap>>mapEntryBiFunction(Pair::create))
                .collect(Collectors.partitioningBy(x -> !x.second().getFieldRefs().isEmpty()));

        List<Pair<Integer, TermMap>> constantBindings = bindingsByHasFieldRef.get(false);
        Map<Integer, Set<Pair<Integer, TermMap>>> bindingsByInput = bindingsByHasFieldRef.get(true).stream()
                .collect(Collectors.groupingBy(x -> {
                    Set<Integer> bindingInputs = x.second().getFieldRefs().stream()
                            .map(FieldRef::getInput)
                            .collect(Collectors.toSet());
                    // A binding that reads fields of two inputs cannot be given to a single local
                    // query, so it fails here with IllegalStateException.
                    Preconditions.checkState(bindingInputs.size() == 1, "Bindings span input: %s", x);
                    return bindingInputs.iterator().next();
                }, Collectors.toSet()));

        inputs.forEach((input, rel) -> {
            // Refs are rewritten with FieldRef.ZERO_INPUT, since each local query has only its own
            // input.
            Map<Integer, TermMap> newVarBindings = Stream.concat(
                            bindingsByInput.getOrDefault(input, Collections.emptySet()).stream(),
                            constantBindings.stream())
                    .map(Pair.liftOverSecond(TermMap.liftOverFieldRefs(FieldRef.ZERO_INPUT)))
                    .collect(Pair.toMap());

            Set<Integer> assuredVars = Sets.newHashSet(mCq.getAssuredVars());

            // A join variable is made for each constraint pair whose first side is in this input
            // and whose other side lies in a different input.
            mCq.getFieldConstraints().pairsForInputFilterTargetNoConst(input, FieldRef.isInput(input).negate())
                    .map(Pair::first)
                    .forEach(fr -> {
                        // The smallest ref in the field's class is chosen, so every input whose
                        // field is in that class derives the same variable id.
                        FieldRef aFieldRef = mCq.getFieldConstraints().fieldsInClass(fr).stream()
                                .min(Comparator.naturalOrder())
                                .get();
                        // The id encodes the chosen ref as (1 + input) * 100 + field; for example,
                        // input 2, field 7 gives 307.
                        int var = (1 + aFieldRef.getInput()) * 100 + aFieldRef.getField();
                        mGeneratedJoinVariables.add(var);
                        newVarBindings.put(var, new ColumnTermMap(FieldRef.ZERO_INPUT.apply(fr)));
                        // Generated join variables are always marked as assured.
                        assuredVars.add(var);
                    });

            // The assured set is cut down to the vars this query binds, and positions from the
            // source query are merged only for those vars.
            RelQueryVarInfo aVarInfo = new RelQueryVarInfo(newVarBindings, Sets.intersection(assuredVars, newVarBindings.keySet()))
                    .mergeVarPositions(mCq.getVarInfo(), newVarBindings::containsKey);

            mQueryPrototypes.add(toRelQuery(rel, aVarInfo));
        });
    }

    /**
     * Returns the live set, which buildJoin has already filled during construction.
     */
    public Set<Integer> getGeneratedJoinVariables() {
        return mGeneratedJoinVariables;
    }

    public List<RelQuery> getQueries() {
        return mQueryPrototypes;
    }

    RelQuery toRelQuery(RelNode relNode, RelQueryVarInfo theVarInfo) {
        // The node is pushed onto the shared builder and popped by build below, so any not-null
        // filters are stacked on top of it.
        mRelBldCtx.mRelBuilder.push(relNode);
        if (mAddNotNullFilter) {
            CqToRelNode.addNotNullFilters(mRelBldCtx.mRelBuilder, theVarInfo.getVarBindings(), theVarInfo.getAssuredVars()::contains);
        }
        // Calcite's filter-project transpose and filter merge rules move the added filters below
        // projections and fold adjacent filters together.
        relNode = mRelBldCtx.applyRules(
                mRelBldCtx.mRelBuilder
                        .build(),
                CoreRules.FILTER_PROJECT_TRANSPOSE,
                CoreRules.FILTER_MERGE);
        return new SimpleRelQuery(mRelBldCtx, relNode, theVarInfo);
    }
}
