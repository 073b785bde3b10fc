/*
 * References a field of a particular input of a relational operator, built on Calcite's input
 * reference so it can sit inside expression trees. Equality, hashing and ordering use only the
 * input number and field index, not the type. Static factories resolve refs from a node's row
 * type, and helper operators shift indexes or inputs, normalize pairs, and rewrite expression
 * trees between plain input refs and FieldRefs.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.Pair;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.rel.type.RelDataTypeField;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.rex.RexShuttle;
import org.apache.calcite.rex.RexVisitor;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A RexInputRef that also tracks which input the referenced field belongs to.
 * Stores an index to a field of an input node.
 */
/*
 * Regarding the name: FieldRef = "field reference", RexInputRef.
 */
public class FieldRef extends RexInputRef implements Comparable<FieldRef> {

    private final int input;
    private final int field;
    /**
     * Moves every ref to input 0 while keeping its field index and type.
     */
    public static final UnaryOperator<FieldRef> ZERO_INPUT = liftOverInput(i -> 0);
    /**
     * Puts the smaller ref first by compareTo, so ($1.2, $0) becomes ($0, $1.2).
     */
    public static final Function<Pair<FieldRef, FieldRef>, Pair<FieldRef, FieldRef>> normalizeFrPair =
            Pair.pairBiFunction((x, y) -> x.compareTo(y) > 0 ? Pair.create(y, x) : Pair.create(x, y));

    /**
     * Swaps only refs of the same input, so a cross-input pair keeps its order and its first
     * member stays on the side it came from.
     */
    public static final Function<Pair<FieldRef, FieldRef>, Pair<FieldRef, FieldRef>> normalizeFrPairSameInput =
            Pair.pairBiFunction(
                    (x, y) -> {
                        if (x.getInput() == y.getInput() && x.compareTo(y) > 0) {
                            return Pair.create(y, x);
                        } else {
                            return Pair.create(x, y);
                        }
                    }
            );

    public FieldRef(int theInput, int theField, RelDataType theType) {
        // The underlying index is just the field position; the input number lives only in this
        // subclass.
        super(theField, theType);
        input = theInput;
        field = theField;
    }

    public int getInput() {
        return input;
    }

    public int getField() {
        return field;
    }

    @Override
    public String toString() {
        // Input 0 is left out, so field 3 prints $3 on input 0 and $2.3 on input 2.
        if (input == 0) {
            return "$" + field;
        } else {
            return "$" + input + '.' + field;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        if (obj instanceof FieldRef) {
            FieldRef other = (FieldRef) obj;
            // Type is ignored, so the same field with different nullability is equal.
            return input == other.input && field == other.field;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Multiplication binds first, then addition, then xor, so input 1 field 2 hashes as 10020
        // xor the constant.
        return input * 10000 + field * 10 ^ 0x797a8d77;
    }

    // Orders by input, then by field within the same input; refs with input -1 sort after all others.
    @Override
    public int compareTo(FieldRef o) {
        // Comparing input -1 with input 0, Integer.compare gives -1 but the result is 1.
        int c = Integer.compare(this.input, o.input);
        if (c == 0) return Integer.compare(this.field, o.field);
        if (this.input == -1) return 1;
        if (o.input == -1) return -1;
        return c;
    }

    /*
     * Regarding the name of the FieldRef.of overloads: `of` = "for".
     */
    public static FieldRef of(RelNode rel, int field) {
        // Position-based lookup on input 0; an index outside the field list throws from the list.
        return of0(rel.getRowType().getFieldList().get(field));
    }

    public static FieldRef of(RelNode rel, String fieldName) {
        return of(0, rel, fieldName);
    }

    public static FieldRef of(int input, RelNode rel, String fieldName) {
        // Name lookup is case-sensitive; a missing name throws with the node's field names and a
        // table description in the message.
        RelDataTypeField field = rel.getRowType().getField(fieldName, true, false);
        if (field == null) {
            String message = new StringBuilder("field [").append(fieldName)
                    .append("] not found; input fields are: [")
                    .append(Joiner.on(", ").join(rel.getRowType().getFieldNames()))
                    .append("] in input [").append(RelUtil.tableString(rel)).append("]").toString();
            throw new IllegalArgumentException(message);
        }
        return new FieldRef(input, field.getIndex(), field.getType());
    }

    public static FieldRef of0(RelDataTypeField f) {
        return new FieldRef(0, f.getIndex(), f.getType());
    }

    public static FieldRef of(int input, RelDataTypeField f) {
        return new FieldRef(input, f.getIndex(), f.getType());
    }

    public static UnaryOperator<FieldRef> incFieldBy(int inc) {
        return liftOverField(i -> i + inc);
    }

    /**
     * Lifts an operator on field indexes to an operator on FieldRefs, keeping input and type.
     */
    public static UnaryOperator<FieldRef> liftOverField(UnaryOperator<Integer> f) {
        // The operator returns a boxed Integer, so a null result is rejected here instead of
        // failing during unboxing.
        return fr -> new FieldRef(fr.input, Preconditions.checkNotNull(f.apply(fr.field), "Operator returned null"), fr.type);
    }

    public static UnaryOperator<FieldRef> liftOverInput(UnaryOperator<Integer> f) {
        return fr -> new FieldRef(f.apply(fr.input), fr.field, fr.type);
    }

    public static <R> Function<FieldRef, R> mapOverInput(Function<Integer, R> f) {
        return fr -> f.apply(fr.input);
    }

    public static Predicate<FieldRef> isInput(int input) {
        return fr -> fr.input == input;
    }

    /**
     * Rebuilds an expression with each input ref replaced by the mapper's result; the shuttle
     * rebuilds parent nodes around each replacement.
     */
    public static RexVisitor<RexNode> rexMapInputRef(UnaryOperator<RexInputRef> mapper) {
        return new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef inputRef) {
                return mapper.apply(inputRef);
            }
        };
    }

    public static UnaryOperator<RexNode> rexMapFieldRef(UnaryOperator<FieldRef> mapper) {
        return rexNode -> rexNode.accept(new RexShuttle() {
            @Override
            public RexNode visitInputRef(RexInputRef fr) {
                // Every input ref in the tree must already be a FieldRef, else
                // IllegalArgumentException.
                Preconditions.checkArgument(fr instanceof FieldRef);
                return mapper.apply((FieldRef) fr);
            }
        });
    }

    public static RexVisitor<RexNode> rexInputRefToFieldRef(Function<Integer, FieldRef> indexToFieldRef) {
        // Plain refs become FieldRefs by index; an index the function cannot map yields null and
        // is rejected with the ref in the message.
        return rexMapInputRef(inputRef -> Preconditions.checkNotNull(indexToFieldRef.apply(inputRef.getIndex()), "Field ref is not mapped: %s", inputRef));
    }

    public static RexVisitor<RexNode> rexFieldRefToInputRef(Function<FieldRef, Integer> fieldRefToIndex) {
        // Reverse direction: each FieldRef becomes a plain ref at the index the function gives,
        // keeping its type.
        return rexMapInputRef(ref -> {
            Preconditions.checkArgument(ref instanceof FieldRef, "Not a FieldRef %s", ref);
            FieldRef fr = (FieldRef) ref;
            return new RexInputRef(fieldRefToIndex.apply(fr), fr.getType());
        });
    }

    /**
     * Only the type changes; since equality ignores type, the result equals its source.
     */
    public static UnaryOperator<FieldRef> toNonNullable(RelDataTypeFactory typeFactory){
        return fr -> new FieldRef(
                fr.getInput(),
                fr.getField(),
                typeFactory.createTypeWithNullability(fr.getType(), false)
        );
    }

    public static UnaryOperator<FieldRef> toNullable(RelDataTypeFactory typeFactory){
        return fr -> new FieldRef(
                fr.getInput(),
                fr.getField(),
                typeFactory.createTypeWithNullability(fr.getType(), true)
        );
    }
}
