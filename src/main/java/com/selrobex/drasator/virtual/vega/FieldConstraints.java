/*
 * Tracks which fields must equal one another, which must equal a constant, and an extra predicate
 * kept as a Calcite expression, so relational operators can query and transform them. Immutable
 * instances hold classes keyed by id plus a reverse index from each field to its class id. All
 * changes go through Builder, which unions classes, records constants and marks conflicts as
 * unsatisfiable, after which build() throws. Query methods stream pairs of equal fields or
 * field/constant pairs per input, map and simpleMap rename fields, and toRexNode turns everything
 * back into one conjunction.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;
import com.drasator.stark.Value;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.calcite.rex.RexNode;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Represents constraints about fields: equivalence classes of fields, each with an optional
 * constant, plus an optional opaque constraint.
 */
public class FieldConstraints implements Comparable<FieldConstraints> {

    /**
     * Equivalence classes where all fields in a class are equivalent and additionally, each class
     * may have an optional single constant constraint.
     */
    private final ImmutableMap<Integer, FieldClass> classes;

    /**
     * Reverse index: every field that appears in a class maps to that class's key in classes;
     * fields absent here are treated as unconstrained singletons.
     */
    private final ImmutableMap<FieldRef, Integer> fieldToClassId;

    // Opaque for now
    private final RexNode opaqueConstraint;

    public FieldConstraints() {
        // No classes and no opaque constraint, so toRexNode gives just literal true.
        this(ImmutableMap.of(), ImmutableMap.of(), null);
    }

    public FieldConstraints(
            Map<Integer, FieldClass> theClasses,
            Map<FieldRef, Integer> theFieldToClassId,
            RexNode theOpaqueConstraint
    ) {
        classes = ImmutableMap.copyOf(theClasses);
        fieldToClassId = ImmutableMap.copyOf(theFieldToClassId);
        opaqueConstraint = theOpaqueConstraint;
    }

    public Optional<RexNode> getOpaqueConstraint() {
        return Optional.ofNullable(opaqueConstraint);
    }

    /**
     * An unknown field yields a null id, and the class lookup then yields null.
     */
    private FieldClass fieldClass(FieldRef fr) {
        return classes.get(fieldToClassId.get(fr));
    }

    public boolean isConstantConstrained(FieldRef fr) {
        return fieldClass(fr).constant != null;
    }

    public Stream<FieldRef> fieldsInClassStream(FieldRef fr) {
        return fieldsInClass(fr).stream();
    }

    /**
     * A field with no class is equal only to itself, so it gets a one-element set.
     */
    public ImmutableSet<FieldRef> fieldsInClass(FieldRef fr) {
        FieldClass fieldClass = fieldClass(fr);

        if (fieldClass == null) {
            return ImmutableSet.of(fr);
        }

        return fieldClass.fields;
    }

    /**
     * Pairs the field with each other member of its class; for class {a, b, c} and a this gives
     * (a, b) and (a, c), and a singleton class gives nothing.
     */
    public Stream<Pair<FieldRef, FieldRef>> pairWithOthers(FieldRef fr) {
        return fieldsInClassStream(fr).filter(Predicate.isEqual(fr).negate()).map(other -> Pair.create(fr, other));
    }

    private Stream<FieldRef> refsToInput(int input) {
        return fieldToClassId.keySet().stream().filter(FieldRef.isInput(input));
    }

    /**
     * Drops pairs whose first field's class carries a constant, since those fields are already
     * fixed by x=c constraints.
     */
    public Stream<Pair<FieldRef, FieldRef>> pairsForInputFilterTargetNoConst(int input, Predicate<FieldRef> pred) {
        return pairsForInputFilterTarget(input, pred).filter(p -> !isConstantConstrained(p.first));
    }

    /**
     * Returns the set of field pairs in the same class from "input" with fields satisfying "pred"
     */
    public Stream<Pair<FieldRef, FieldRef>> pairsForInputFilterTarget(int input, Predicate<FieldRef> pred) {
        return pairsForInput(input).filter(p -> pred.test(p.second));
    }

    /**
     * Pairs a field of input1 with an equal field of input2; the pair is never swapped because
     * normalization reorders only same-input pairs, so first always belongs to input1.
     */
    public Stream<Pair<FieldRef, FieldRef>> joinKey(int input1, int input2) {
        return pairsForInputFilterTarget(input1, FieldRef.isInput(input2));
    }

    /**
     * Returns the set of field pairs in the same class from "input"
     */
    public Stream<Pair<FieldRef, FieldRef>> pairsForInput(int input) {
        // Each unordered pair inside one input is produced from both of its members, for example
        // ($1, $3) and ($3, $1), and normalization turns both into ($1, $3), so the stream holds
        // that pair twice.
        return refsToInput(input)
                .flatMap(this::pairWithOthers)
                .map(FieldRef.normalizeFrPairSameInput);
    }

    /**
     * One entry per field of the input whose class has a constant, so three equal fields fixed to
     * 5 give three pairs.
     */
    public Stream<Pair<FieldRef, Value>> constantsForInput(int input) {
        return refsToInput(input)
                .map(fr -> Pair.create(fr, fieldClass(fr).constant))
                .filter(p -> p.second != null);
    }

    public Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public String toString() {
        return toBuilder().toString();
    }

    /**
     * Keeps the class ids and applies f to every field without merging classes; Collectors.toMap
     * throws IllegalStateException if f sends two indexed fields to the same ref.
     */
    public FieldConstraints simpleMap(UnaryOperator<FieldRef> f) {
        return new FieldConstraints(
                Maps.transformValues(classes, FieldClass.lift(f)::apply),
                fieldToClassId.entrySet().stream()
                        .collect(Collectors.toMap(e -> f.apply(e.getKey()), Map.Entry::getValue)),
                getOpaqueConstraint().map(FieldRef.rexMapFieldRef(f)).orElse(null)
        );
    }

    /**
     * Unlike simpleMap, this rebuilds through a fresh Builder, so classes whose images share a
     * field are merged and their constants checked; a conflict makes the result empty instead of
     * throwing.
     */
    public Optional<FieldConstraints> map(UnaryOperator<FieldRef> f) {

        Builder builder = new Builder();
        if (classes.values().stream().allMatch(fc -> {
            // The image of the class's first field in set iteration order is the anchor that every
            // other image is equated with.
            FieldRef representative = f.apply(fc.fields.iterator().next());
            // allMatch stops at the first false, so a conflict ends the scan early and the partly
            // filled builder is discarded.
            return (fc.fields.stream().allMatch(fr -> builder.addFieldEquality(representative, f.apply(fr)))) &&
                    //If there is a constant constraint, apply that to the new class as well
                    (fc.constant == null || builder.addConstantEquality(representative, fc.constant));
        })) {
            builder.opaqueConstraint =
                    getOpaqueConstraint()
                            .map(FieldRef.rexMapFieldRef(f))
                            .orElse(null);
            return Optional.of(builder.build());
        }

        return Optional.empty();
    }

    /**
     * Builds the opaque constraint AND each class's equalities, folding from literal true, so
     * empty constraints give true.
     */
    public RexNode toRexNode(RelBuilderContext relBldCtx) {
        Function<FieldClass, Stream<? extends RexNode>> fcToRexNode =
                fc -> {
                    if (fc.constant != null) {
                        // Constraints have the form x=c for all x in class.
                        return fc.fields.stream()
                                .map(fr -> relBldCtx.exprToConstantComparison(fr, fc.constant));
                    } else {
                        List<Pair<FieldRef, FieldRef>> pairs = new ArrayList<>();
                        // For fields {$0, $1, $2} the reverse order is $2, $1, $0 and the reduce
                        // records ($2, $1) and ($1, $0), giving $2=$1 AND $1=$0; a one-field class
                        // yields no pairs and adds nothing.
                        fc.fields
                                .stream()
                                // Sort in reverse order and chain consecutive fields into
                                // equality pairs.
                                .sorted(Comparator.reverseOrder())
                                .reduce(
                                        (x, y) -> {
                                            pairs.add(Pair.create(x, y));
                                            return y;
                                        }
                                );
                        return pairs.stream().map(Pair.pairBiFunction(relBldCtx.mRelBuilder::equals));
                    }
                };

        return Stream.concat(
                getOpaqueConstraint().map(Stream::of).orElseGet(Stream::empty),
                classes
                        .values()
                        .stream()
                        .flatMap(fcToRexNode)
        ).reduce(relBldCtx.mRelBuilder.literal(true),
                relBldCtx.mRelBuilder::and
        );
    }

    @Override
    public int compareTo(FieldConstraints o) {
        // Fewer classes sorts first; at equal counts the classes are compared as sets, and the
        // smallest class in the symmetric difference decides, the side holding it sorting first.
        int c = Integer.compare(classes.size(), o.classes.size());
        if (c != 0) return c;
        TreeSet<FieldClass> fieldClasses = new TreeSet<>(classes.values());
        TreeSet<FieldClass> otherFieldClasses = new TreeSet<>(o.classes.values());
        TreeSet<FieldClass> diffs = new TreeSet<>(Sets.symmetricDifference(fieldClasses, otherFieldClasses));
        if (!diffs.isEmpty()) {
            if (fieldClasses.contains(diffs.iterator().next())) return -1;
            return 1;
        } else if(opaqueConstraint == null && o.opaqueConstraint == null){
            // With equal classes, an absent opaque constraint sorts before a present one.
            return 0;
        } else if(opaqueConstraint == null){
            return -1;
        } else if(o.opaqueConstraint == null){
            return 1;
        } else {
            // Two opaque constraints compare by printed text, so distinct expressions that print
            // alike count as equal.
            return opaqueConstraint.toString().compareTo(o.opaqueConstraint.toString());
        }
    }


    /**
     * Mutable form used to accumulate equalities; class builders are keyed by increasing ids, and
     * unsatisfiable records any conflict seen so that build() throws.
     */
    public static class Builder {
        private final Map<Integer, FieldClass.Builder> classes;
        private Map<FieldRef, Integer> fieldToClassId;
        private RexNode opaqueConstraint;
        /**
         * Next id to hand out; kept above every existing key so a new class never overwrites one.
         */
        private int classId = 0;
        private boolean unsatisfiable = false;

        public Builder() {
            classes = new HashMap<>();
            fieldToClassId = new HashMap<>();
            opaqueConstraint = null;
        }

        private Builder(FieldConstraints fc) {
            classes = new HashMap<>(Maps.transformValues(fc.classes, FieldClass::toBuilder));
            fieldToClassId = new HashMap<>(fc.fieldToClassId);
            opaqueConstraint = fc.opaqueConstraint;
            // Starts one past the highest copied key, so keys {0, 4} give 5 and an empty map gives
            // 1.
            classId = 1 + classes.keySet().stream().max(Comparator.naturalOrder()).orElse(0);
        }

        /**
         * Keeps the given maps without copying, so new classes are put into the caller's class
         * map.
         */
        public Builder(Map<Integer, FieldClass.Builder> theClasses, Map<FieldRef, Integer> theFieldToClassId) {
            classes = theClasses;
            fieldToClassId = theFieldToClassId;
            opaqueConstraint = null;
            classId = 1 + classes.keySet().stream().max(Comparator.naturalOrder()).orElse(0);
        }

        /**
         * Returns a new builder holding only classes without a constant; fields of dropped classes
         * leave the index too, and the opaque constraint is not carried over. The kept class
         * builders are the same objects as in this builder.
         */
        public Builder clearConstantAndOpaqueConstraints() {
            Map<Integer, FieldClass.Builder> newClasses = classes.entrySet()
                    .stream()
                    .filter(e -> e.getValue().constant == null)
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            Map.Entry::getValue
                    ));
            Map<FieldRef, Integer> newFieldToClassId = new HashMap<>();
            newClasses
                    .entrySet()
                    .stream()
                    .forEach(e -> e
                            .getValue()
                            .fields.stream()
                            .forEach(field -> newFieldToClassId.put(field, e.getKey()))
                    );
            return new Builder(newClasses, newFieldToClassId);
        }

        /**
         * Creates a singleton class with a fresh id for a field not seen before, so every later
         * lookup finds a class.
         */
        private FieldClass.Builder getClass(FieldRef fr) {
            Preconditions.checkNotNull(fr);
            if (!fieldToClassId.containsKey(fr)) {
                FieldClass.Builder newClass = new FieldClass.Builder(fr);
                fieldToClassId.put(fr, classId);
                classes.put(classId++, newClass);
            }
            return classes.get(fieldToClassId.get(fr));
        }

        /**
         * Two nulls count as equal; values are compared through their lex forms rather than as
         * objects.
         */
        private boolean constantsEqual(Value x, Value y) {
            if (x == null && y == null) return true;
            if (x == null || y == null) return false;
            return Value.lex(x).equals(Value.lex(y));
        }

        /**
         * Linear scan returning the first class with an equal constant; a null value never
         * matches, so classes without a constant are never chosen.
         */
        private Optional<Integer> classForConstant(Value v) {
            if (v == null) return Optional.empty();

            return classes.keySet().stream().filter(
                    id -> constantsEqual(classes.get(id).constant, v)
            ).findFirst();
        }

        /**
         * Returns false and marks the builder unsatisfiable only when f's class already holds a
         * different constant; a matching constant changes nothing.
         */
        public boolean addConstantEquality(FieldRef f, Value v) {
            FieldClass.Builder c = getClass(f);
            if (c.constant == null) {
                //Check if there is an existing class with the given constant
                Optional<Integer> sameConstClassId = classForConstant(v);
                // Another class already has v, so f's class is folded into it rather than keeping
                // two classes with one constant; with {$1}=5, adding $2=5 moves $2 into {$1}.
                if (sameConstClassId.isPresent()) {
                    //merge this class with the class refered to by the id
                    mergeClasses(fieldToClassId.get(f), sameConstClassId.get());
                } else {
                    c.constant = v;
                }
            } else if (!constantsEqual(v, c.constant)) {
                unsatisfiable = true;
                return false;
            }
            return true;
        }

        /**
         * Class builders do not override equals, so this compares identity and the same object
         * means the fields are already equal.
         */
        public boolean addFieldEquality(FieldRef x, FieldRef y) {
            FieldClass.Builder cx = getClass(x);
            FieldClass.Builder cy = getClass(y);
            if (!cx.equals(cy)) {
                // Conflicting elements
                if (cx.constant != null && cy.constant != null && !constantsEqual(cx.constant, cy.constant)) {
                    unsatisfiable = true;
                    return false;
                }
                // The constant is copied onto x's class before y's class is folded into it, so a
                // constant from either side survives; {$1} and {$2}=7 become {$1, $2}=7.
                cx.constant = cx.constant != null ? cx.constant : cy.constant;
                // Merge the classes
                mergeClasses(fieldToClassId.get(y), fieldToClassId.get(x));
            }
            return true;
        }

        /**
         * Moves oldId's fields into newId, drops oldId and repoints its fields; the whole index
         * map is rebuilt on each call, so a merge costs time proportional to the number of fields.
         */
        private void mergeClasses(int oldId, int newId) {
            FieldClass.Builder oldFc = classes.get(oldId);
            FieldClass.Builder newFc = classes.get(newId);
            // Updating the new classes fields
            newFc.fields.addAll(oldFc.fields);

            // Checked after the union, so equal ids fail here before any class is removed.
            Preconditions.checkState(oldId != newId);
            // Remove old class
            classes.remove(oldId);
            // Update references to old class to the new one
            fieldToClassId =
                    new HashMap<>(Maps.transformValues(fieldToClassId,
                            id -> id == oldId ? newId : id));
            // Sanity checking:
            Preconditions.checkState(fieldToClassId.values().stream().allMatch(classes::containsKey));
        }

        private Optional<RexNode> getOpaqueConstraint() {
            return Optional.ofNullable(opaqueConstraint);
        }

        /**
         * ANDs the new predicate with any existing one and simplifies; the result is false only
         * when simplification reduces it to literal false, and unlike the equality methods this
         * does not set unsatisfiable.
         */
        public boolean addConstraint(RelBuilderContext relBldCtx, RexNode constraint) {
            if (opaqueConstraint == null) {
                opaqueConstraint = constraint;
            } else {
                opaqueConstraint = relBldCtx.simplify(relBldCtx.mRelBuilder.and(opaqueConstraint, constraint));
            }
            return !opaqueConstraint.isAlwaysFalse();
        }

        /**
         * Each class of other goes into the class here with the same constant, or else is copied
         * under a fresh id; classes without a constant always get a fresh id. Each of other's
         * fields then points at the chosen class, replacing any earlier entry. The result is that
         * of adding other's opaque constraint, or true when it has none.
         */
        public boolean merge(RelBuilderContext relBldCtx, FieldConstraints other) {
            other.classes.values().forEach(fc -> {
                Optional<Integer> classToMergeInto = classForConstant(fc.constant);
                int id;
                if (classToMergeInto.isPresent()) {
                    id = classToMergeInto.get();
                    // Merging classes
                    classes.get(id).fields.addAll(fc.fields);
                } else {
                    id = classId++;
                    classes.put(id, fc.toBuilder());
                }
                fc.fields.forEach(fr -> {
                    fieldToClassId.put(fr, id);
                });
            });

            if (other.opaqueConstraint != null) {
                return addConstraint(relBldCtx, other.opaqueConstraint);
            } else {
                return true;
            }
        }

        public FieldConstraints build() {
            // Refuses to build after any recorded conflict; the class builders are frozen into
            // immutable FieldClass values.
            if (unsatisfiable) throw new IllegalStateException("Field Constraints are unsatisfiable.");
            return new FieldConstraints(
                    Maps.transformValues(classes, FieldClass.Builder::build),
                    fieldToClassId,
                    opaqueConstraint
            );
        }

        @Override
        public String toString() {
            // Prints the classes joined by commas, then WHERE and the opaque constraint, which
            // shows as null when absent.
            return Joiner.on(",").join(classes.values())
                    + " WHERE (" + opaqueConstraint + ")";
        }

    }

    /**
     * Immutable equivalence class: a set of equal fields and, when not null, the constant they all
     * equal.
     */
    private static class FieldClass implements Comparable<FieldClass> {
        private final ImmutableSet<FieldRef> fields;
        final Value constant;

        public FieldClass(Set<FieldRef> theFields, Value theConstant) {
            fields = ImmutableSet.copyOf(theFields);
            constant = theConstant;
        }

        public static UnaryOperator<FieldClass> lift(UnaryOperator<FieldRef> f) {
            // Collecting into a set means fields that f sends to the same ref collapse into one.
            return fc -> new FieldClass(fc.fields.stream().map(f).collect(Collectors.toSet()), fc.constant);
        }

        @Override
        public String toString() {
            return String.format("Class({%s}%s)", Joiner.on(", ").join(fields), constant == null ? "" : "=" + constant.toString());
        }

        public Builder toBuilder() {
            return new Builder(fields, constant);
        }

        @Override
        public int compareTo(FieldClass o) {
            // Smaller classes sort first; at equal size the least field in the symmetric
            // difference decides, the side holding it sorting first, then a missing constant
            // before a present one, then constant text.
            int c = Integer.compare(fields.size(), o.fields.size());
            if (c != 0) return c;
            Set<FieldRef> diffFields = new TreeSet<>(Sets.symmetricDifference(fields, o.fields));
            if (!diffFields.isEmpty()) {
                if (fields.contains(diffFields.iterator().next())) return -1;
                return 1;
            }
            if (constant == null && o.constant == null) return 0;
            if (constant == null) return -1;
            if (o.constant == null) return 1;
            return constant.toString().compareTo(o.constant.toString());
        }

        /**
         * Mutable class under construction; fields is a private copy, so changes never touch the
         * FieldClass it came from.
         */
        private static class Builder {
            private final Set<FieldRef> fields;
            private Value constant;

            public Builder(FieldRef r) {
                fields = new HashSet<>();
                fields.add(r);
                constant = null;
            }

            public Builder(Set<FieldRef> theFields, Value theConstant) {
                fields = new HashSet<>(theFields);
                constant = theConstant;
            }

            FieldClass build() {
                return new FieldClass(fields, constant);
            }

            @Override
            public String toString() {
                return build().toString();
            }
        }
    }
}
