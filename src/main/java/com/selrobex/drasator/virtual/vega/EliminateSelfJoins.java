package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Functional;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.util.ImmutableBitSet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Eliminates uses of unnecessary self-joins from query plans.
 *
 * Consider two tables. One called <code>PERSON(id, nid, date_of_birth)</code>,
 * where <code>id</code> is a primary key, <code>nid</code> is a foreign key to
 * <code>NAME</code>, and <code>date_of_birth</code> is a <code>DATETIME</code>.
 *
 * Suppose we are mapping data from this table with a conjunctive query like
 * the following (assuming exactly one name per person):
 *
 * <pre><code>
 * Project(p1.pid, p1.nid, wc, gn, dob)
 * +-- Join(p1.pid = p2.pid and p1.nid = n.nid)
 *     +-- Project(wc, gn)
 *     |   +-- Join(p1.nid = n.nid)
 *     |       +-- ScanTable(PERSON)
 *     |       +-- ScanTable(NAME)
 *     +-- Project(date_of_birth)
 *         +-- ScanTable(PERSON)
 * </code></pre>
 *
 * The translation tool would be unable to discern that the PERSON table used
 * in the two subtrees was equivalent, but a human does and would write a
 * query like this:
 *
 * <pre><code>
 * SELECT wc, gn, dob
 * FROM PERSON p, NAME n
 * WHERE p.nid = n.nid
 * </code></pre>
 *
 * This optimization step looks for conjunctions involving two relations that
 * are pieces of the same table that can be "stitched back together," and
 * performs a merge something like this, producing a logically equivalent (and
 * probably more efficient) tree:
 *
 * <pre><code>
 * Project(p1.pid, p1.nid, wc, gn, dob)
 * +-- Join(p1.pid = p2.pid and p1.nid = n2.nid)
 *     +-- Project(wc, gn)
 *     |   +-- ScanTable(NAME)
 *     +-- Project(date_of_birth)
 *         +-- ScanTable(PERSON)
 * </code></pre>
 *
 */
public class EliminateSelfJoins {
    private static final Logger LOGGER =
            LoggerFactory.getLogger(EliminateSelfJoins.class);

    private RelBuilderContext mRelBldCtx;
    private ConjunctiveQuery cq;
    /**
     * This map is changed in place when replaced inputs are removed.
     */
    private final Map<Integer, RelNode> inputs;

    public EliminateSelfJoins(RelBuilderContext theRelBldCtx, ConjunctiveQuery theCq) {
        mRelBldCtx = theRelBldCtx;
        cq = theCq;
        inputs = cq.getIndexedInputs();
    }

    /**
     * Get groups of equivalent tables.
     *
     * Each list holds the indexed inputs whose relations share the same
     * digest.
     *
     */
    private Collection<List<Map.Entry<Integer, RelNode>>> getRelClasses() {
        // Two inputs count as the same table only when their digests are equal.
        return inputs.entrySet().stream()
                .collect(Collectors.groupingBy(e -> e.getValue().getDigest()))
                .values();
    }

    /**
     * Compute all replacements of an input's key with an earlier equivalent input.
     */
    private Map<Integer, Integer> computeReplacements() {
        Map<Integer, Integer> inputReplacements = new HashMap<>();

        getRelClasses().forEach(tables -> {
            for(int idX = 1; idX < tables.size(); idX++) {
                Map.Entry<Integer, RelNode> x = tables.get(idX);
                RelNode rx = x.getValue();
                for(int idY = 0; idY < idX; idY++) {
                    Map.Entry<Integer, RelNode> y = tables.get(idY);

                    // An input that is already replaced is never used as a target, so every
                    // replacement points at an input that stays.
                    if(inputReplacements.containsKey(y.getKey())) {
                        // we've marked this key for substitution.
                        // there is no reason to consider its equivalence
                        // with itself.
                        continue;
                    }

                    // get our equivalence group key set
                    ImmutableBitSet joinedFields = cq.getFieldConstraints()
                            .joinKey(x.getKey(), y.getKey())
                            .filter(Pair.<FieldRef, FieldRef, Boolean>pairBiFunction((fr1, fr2) -> fr1.getField() == fr2.getField())::apply)
                            .map(Pair::first)
                            .map(FieldRef::getField)
                            .collect(Collectors.collectingAndThen(Collectors.toSet(),
                                    ImmutableBitSet::of));

                    // Only pairs that join the same column position on both sides count. If those
                    // columns are unique in x, each x row matches exactly one y row. For example,
                    // PERSON joined to itself on pid = pid, with pid unique, is merged.
                    mRelBldCtx.metadataQuery(mdQuery -> {
                        // this set of fields is unique when needing all the rows,
                        // therefore we can safely drop half of the matched rows.

                        // x is replaced by the earlier input y
                        int replaceWith = y.getKey();

                        // Calcite returns null when uniqueness is unknown, and that is treated as
                        // not unique. The third argument ignores nulls.
                        Boolean aColumnsUnique = mdQuery.areColumnsUnique(rx, joinedFields, true);
                        if (aColumnsUnique != null && aColumnsUnique) {
                            if (inputReplacements.containsKey(replaceWith)) {
                                replaceWith = inputReplacements.get(replaceWith);
                            }
                            inputReplacements.put(x.getKey(), replaceWith);
                        }
                        return null;
                    });

                    // we can't merge these (or we did) -- try with the next one
                }
            }
        });

        return inputReplacements;
    }

    /**
     * Drops every replaced input. checkState throws if a replacement target was also removed.
     */
    private void removeReplacedInputs(Map<Integer, Integer> inputReplacements) {
        // remove every key we're going to rebind
        inputReplacements.keySet().forEach(inputs::remove);

        Set<Integer> lostTables = inputReplacements.values().stream()
                .filter(i -> !inputs.containsKey(i)).collect(Collectors.toSet());
        Preconditions.checkState(lostTables.isEmpty(), "Lost tables: " + lostTables);
    }

    /**
     *
     * @param theInputs - the set of inputs
     * @param theFieldConstraints - the set of field constraints to use
     * @param inputMap - a transform that should get rid of any non-contiguous inputs
     */
    static ConjunctiveQuery transformFieldRefs(RelBuilderContext theRelBldCtx,
                                               Map<Integer, RelNode> theInputs,
                                               FieldConstraints theFieldConstraints,
                                               List<Pair<RexNode, String>> theProjExprs,
                                               UnaryOperator<Integer> inputMap,
                                               RelQueryVarInfo theVarInfo) {
        // map from the original inputs to the new, contiguous ones
        Map<Integer, Integer> finalInputIds = new HashMap<>();
        // The new id is the position in key iteration order, e.g. remaining {0, 2, 3} become 0, 1,
        // 2. The values list built below iterates the same map, so ids line up with list
        // positions.
        theInputs.keySet().forEach(i -> finalInputIds.put(i, finalInputIds.size()));

        // Combines inputMap with the renumbering. Ids that either map lacks pass through
        // unchanged.
        UnaryOperator<FieldRef> inputRenumberingTransform = FieldRef.liftOverInput(
                Functional.compose(
                        Functional.wrapPartialWithIdentity(finalInputIds::get),
                        Functional.wrapPartialWithIdentity(inputMap))::apply);

        Optional<FieldConstraints> newFieldConstraints = theFieldConstraints.map(inputRenumberingTransform);

        // If the constraints cannot be mapped, the whole result becomes the empty conjunctive
        // query.
        if (newFieldConstraints.isPresent()) {
            Map<Integer, TermMap> newBindings = Maps.transformValues(theVarInfo.getVarBindings(),
                    TermMap.liftOverFieldRefs(inputRenumberingTransform)::apply);

            Function<Pair<RexNode, String>, Pair<RexNode, String>> mapInputsInExprs =
                    Pair.liftOverFirst(FieldRef.rexMapFieldRef(inputRenumberingTransform));

            return new ConjunctiveQuery(theRelBldCtx,
                                        new ArrayList<>(theInputs.values()),
                                        newFieldConstraints.get(),
                                        theProjExprs.stream().map(mapInputsInExprs).collect(Collectors.toList()),
                                        new RelQueryVarInfo(newBindings, theVarInfo.getAssuredVars()).mergeVarPositions(theVarInfo));
        } else {
            return ConjunctiveQueries.empty(theRelBldCtx);
        }
    }

    public ConjunctiveQuery optimize() {
        Map<Integer, Integer> inputReplacements = computeReplacements();

        // Nothing can be merged, so the original query and its inputs are left untouched.
        if (inputReplacements.isEmpty()) {    
            return cq;
        }

        LOGGER.debug("Table replacements: {}", inputReplacements);
        // Must run before transformFieldRefs, which numbers only the inputs left in the map.
        removeReplacedInputs(inputReplacements);

        // inputReplacements::get gives null for inputs that were not replaced; transformFieldRefs
        // wraps it with wrapPartialWithIdentity.
        return transformFieldRefs(mRelBldCtx, inputs, cq.getFieldConstraints(), cq.getProjExprs(),
                inputReplacements::get, cq.getVarInfo());
    }
}
