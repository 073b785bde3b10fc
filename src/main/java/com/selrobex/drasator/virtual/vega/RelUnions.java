/*
 * Builds the UNION ALL of two relational queries whose variables may be bound by term maps of
 * different shapes. getStrategy settles on a strategy the dialect accepts and returns a function
 * that makes a fresh Builder for each union. The Builder visits every variable of either side in
 * ascending order. For each one it appends union columns to parallel left and right expression
 * lists and a type list, and returns a term map that reads those columns. Only after all variables
 * are handled are both sides projected onto the columns c0, c1, ... and combined, so a column's
 * index in mTypes is its position in the union's row.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.virtual.vega.mapping.CoalescingTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ColumnTermMap;
import com.selrobex.drasator.virtual.vega.mapping.ConstantTermMap;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.VarTypeTermMap;
import com.drasator.stark.Value;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexBuilder;
import org.apache.calcite.rex.RexInputRef;
import org.apache.calcite.rex.RexNode;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Unions of relational queries whose variables are bound by different term maps, as one SQL
 * UNION ALL. The two sides are projected onto one row layout and each variable gets a term map
 * over that layout:
 * <ul>
 *     <li>where both sides build a variable's terms alike (the same template, datatype or
 *     constant over other columns), their columns share the union's columns and the term map
 *     stays as it is (all strategies);</li>
 *     <li>otherwise, COALESCED (and DEFAULT) gives each side's columns their own union columns,
 *     null on the rows of the other side, and the variable takes the value of whichever side's
 *     term map is bound;</li>
 *     <li>EMBEDDED makes two columns for the variable on both sides: the kind of term (its
 *     datatype, or IRI, blank node) and its lexical form.</li>
 * </ul>
 */
public final class RelUnions {

    /**
     * How a union translates when a variable comes from term maps that differ.
     */
    public enum UnionStrategy {
        /**
         * In this code DEFAULT and COALESCED build the same union; only EMBEDDED selects the
         * two-column encoding.
         */
        DEFAULT,
        COALESCED,
        EMBEDDED
    }

    /**
     * Makes the union of two queries.
     */
    public interface Strategy {
        /**
         * The result binds every variable bound on either side.
         */
        RelQuery union(RelQuery theLeft, RelQuery theRight);
    }

    private RelUnions() {
        throw new AssertionError();
    }

    /**
     * @return the strategy; one the dialect does not support falls back to the dialect's default
     */
    public static Strategy getStrategy(final UnionStrategy theStrategy, final RelBuilderContext theRelBldCtx) {
        // A null strategy counts as DEFAULT. Whatever strategy results is then checked against the
        // dialect, which may replace it with its own default.
        UnionStrategy aStrategy = theStrategy == null ? UnionStrategy.DEFAULT : theStrategy;
        if (!theRelBldCtx.getDialect().supportsUnionStrategy(aStrategy)) {
            aStrategy = theRelBldCtx.getDialect().getDefaultUnionStrategy();
        }
        final boolean aEmbedded = aStrategy == UnionStrategy.EMBEDDED;
        // Each call creates a new Builder, because a Builder's column lists hold the state of one
        // union only.
        return (l, r) -> new Builder(theRelBldCtx, l, r, aEmbedded).build();
    }

    /**
     * Builds one union: the columns of each side and the term maps over the union's columns.
     */
    private static final class Builder {

        private final RelBuilderContext mRelBldCtx;

        private final RelQuery mLeft;

        private final RelQuery mRight;

        private final boolean mEmbedded;

        private final List<RexNode> mLeftColumns = new ArrayList<>();

        private final List<RexNode> mRightColumns = new ArrayList<>();

        private final List<RelDataType> mTypes = new ArrayList<>();

        Builder(final RelBuilderContext theRelBldCtx, final RelQuery theLeft, final RelQuery theRight, final boolean theEmbedded) {
            mRelBldCtx = theRelBldCtx;
            mLeft = theLeft;
            mRight = theRight;
            mEmbedded = theEmbedded;
        }

        RelQuery build() {
            // A side known to be empty is dropped, and the other side is returned unchanged, with
            // no projection or renaming.
            if (mLeft.isEmptyGuaranteed()) {
                return mRight;
            }
            if (mRight.isEmptyGuaranteed()) {
                return mLeft;
            }

            final Map<Integer, TermMap> aLeftBindings = mLeft.getVarBindings();
            final Map<Integer, TermMap> aRightBindings = mRight.getVarBindings();
            final Map<Integer, TermMap> aBindings = new LinkedHashMap<>();
            // The two key sets are merged without repeats and sorted, so the union's columns come
            // out in variable order, whatever order the binding maps iterate in.
            for (Integer aVar : new TreeSet<>(Sets.union(aLeftBindings.keySet(), aRightBindings.keySet()))) {
                final TermMap aLeftTm = aLeftBindings.get(aVar);
                final TermMap aRightTm = aRightBindings.get(aVar);
                final TermMap aTm;
                // A variable bound on one side only gets columns that are null on the other side's
                // rows, so it is unbound on those rows.
                if (aLeftTm == null) {
                    aTm = oneSide(aRightTm, false);
                }
                else if (aRightTm == null) {
                    aTm = oneSide(aLeftTm, true);
                }
                else if (alike(aLeftTm, aRightTm)) {
                    aTm = shared(aLeftTm, aRightTm);
                }
                else if (mEmbedded) {
                    aTm = embedded(aLeftTm, aRightTm);
                }
                else {
                    // Each side's term map is first moved onto its own columns. The coalescing map
                    // then takes its value from whichever side is bound on a given row.
                    aTm = new CoalescingTermMap(oneSide(aLeftTm, true), oneSide(aRightTm, false));
                }
                aBindings.put(aVar, aTm);
            }

            // One name for each column the helpers added. The same names are used in both
            // projections, so the two sides line up by position and name.
            final List<String> aNames = new ArrayList<>();
            for (int i = 0; i < mTypes.size(); i++) {
                aNames.add("c" + i);
            }
            // The third project argument forces a projection even where it would be an identity,
            // so both inputs carry exactly the names and types built above. union(true) then
            // combines them as UNION ALL.
            final RelNode aUnion = mRelBldCtx.mRelBuilder.push(mLeft.getRelNode())
                                                         .project(mLeftColumns, aNames, true)
                                                         .push(mRight.getRelNode())
                                                         .project(mRightColumns, aNames, true)
                                                         .union(true)
                                                         .build();

            // A variable is assured in the union only if it is assured on both sides. The variable
            // positions recorded by both inputs are merged into the new info.
            final Set<Integer> aAssured = new TreeSet<>(Sets.intersection(mLeft.getAssuredVars(), mRight.getAssuredVars()));
            final RelQueryVarInfo aVarInfo = new RelQueryVarInfo(aBindings, aAssured);
            aVarInfo.mergeVarPositions(mLeft.getVarInfo());
            aVarInfo.mergeVarPositions(mRight.getVarInfo());
            return new SimpleRelQuery(mRelBldCtx, aUnion, aVarInfo);
        }

        private RexBuilder rexBuilder() {
            return mRelBldCtx.mRelBuilder.getRexBuilder();
        }

        /**
         * The expression of a field ref over its side's relation.
         */
        private static RexNode ref(final FieldRef theRef) {
            // Builds a plain input reference from the ref's index and type, so the expression
            // reads that field of its own side's relation inside that side's projection.
            return new RexInputRef(theRef.getIndex(), theRef.getType());
        }

        /**
         * Adds a union column with the given expressions (null for none) on the two sides.
         */
        private FieldRef column(final RexNode theLeft, final RexNode theRight) {
            // Every union column is nullable, because a column filled on one side only holds null
            // on the other. When both sides have an expression, the column takes their common
            // type.
            final RelDataType aType;
            if (theLeft == null || theRight == null) {
                aType = mRelBldCtx.getTypeFactory().createTypeWithNullability((theLeft == null ? theRight : theLeft).getType(), true);
            }
            else {
                aType = mRelBldCtx.getTypeFactory().createTypeWithNullability(
                        mRelBldCtx.findCommonType(theLeft.getType(), theRight.getType()), true);
            }
            // Each side's expression is passed through ensureType with the column type, and a
            // missing side becomes a NULL of that type. This keeps both expression lists the same
            // length as mTypes.
            mLeftColumns.add(theLeft == null ? rexBuilder().makeNullLiteral(aType) : mRelBldCtx.ensureType(theLeft, aType));
            mRightColumns.add(theRight == null ? rexBuilder().makeNullLiteral(aType) : mRelBldCtx.ensureType(theRight, aType));
            mTypes.add(aType);
            // The returned ref points at the new column's position: the first column added is 0,
            // the third is 2.
            return new FieldRef(0, mTypes.size() - 1, aType);
        }

        /**
         * The term map of one side over union columns of its own, null on the other side's rows.
         * A constant becomes a column holding it, so that it is unbound on those rows.
         */
        private TermMap oneSide(final TermMap theTm, final boolean theLeft) {
            // A constant has no field refs to move, so its lexical text becomes a literal column
            // on this side only, read with the constant's datatype. On the other side's rows that
            // column is null.
            if (theTm instanceof ConstantTermMap) {
                final Value aConstant = ((ConstantTermMap) theTm).getConstant();
                final RexNode aText = rexBuilder().makeLiteral(Value.lex(aConstant));
                final FieldRef aColumn = theLeft ? column(aText, null) : column(null, aText);
                return new ColumnTermMap(aColumn, theTm.getDataType());
            }
            // A field the term map uses more than once, such as a column repeated in a template,
            // gets a single union column. The old-to-new ref map then rewrites the term map onto
            // those columns.
            final Map<FieldRef, FieldRef> aMoved = new HashMap<>();
            for (FieldRef aRef : theTm.getFieldRefs()) {
                if (!aMoved.containsKey(aRef)) {
                    aMoved.put(aRef, theLeft ? column(ref(aRef), null) : column(null, ref(aRef)));
                }
            }
            return theTm.mapFieldRefs(aMoved::get);
        }

        /**
         * Whether the two term maps build their terms alike, over columns in the same order.
         */
        private static boolean alike(final TermMap theLeft, final TermMap theRight) {
            // Repeated refs are removed first, so two maps can match even if they use their
            // columns a different number of times. The maps must be of the same class and read the
            // same number of distinct fields.
            final List<FieldRef> aLeftRefs = distinct(theLeft.getFieldRefs());
            final List<FieldRef> aRightRefs = distinct(theRight.getFieldRefs());
            if (aLeftRefs.size() != aRightRefs.size() || theLeft.getClass() != theRight.getClass()) {
                return false;
            }
            // Both maps are rewritten with each field replaced by its first-seen position and
            // type, so the comparison ignores which column indexes they read. For example, one
            // template over fields 3 and 5 and the same template over fields 7 and 2 both become
            // positions 0 and 1 and match. With fields 2 and 7 in the reverse roles they would not
            // match, and a type difference also breaks the match.
            return placeholders(theLeft, aLeftRefs).equals(placeholders(theRight, aRightRefs));
        }

        private static List<FieldRef> distinct(final List<FieldRef> theRefs) {
            final List<FieldRef> aRefs = new ArrayList<>();
            theRefs.forEach(r -> {
                if (!aRefs.contains(r)) {
                    aRefs.add(r);
                }
            });
            return aRefs;
        }

        private static TermMap placeholders(final TermMap theTm, final List<FieldRef> theRefs) {
            // indexOf finds the first occurrence, which is the position distinct gave that field.
            final UnaryOperator<FieldRef> aByPosition = r -> new FieldRef(-2, theRefs.indexOf(r), r.getType());
            return theTm.mapFieldRefs(aByPosition);
        }

        /**
         * The term map of both sides over shared union columns.
         */
        private TermMap shared(final TermMap theLeft, final TermMap theRight) {
            // Relies on alike having matched. The i-th distinct field on the left pairs with the
            // i-th on the right, and each pair fills one column shared by both sides. The left map
            // rewritten onto these columns serves both sides, since the right map builds its terms
            // the same way.
            final List<FieldRef> aLeftRefs = distinct(theLeft.getFieldRefs());
            final List<FieldRef> aRightRefs = distinct(theRight.getFieldRefs());
            final Map<FieldRef, FieldRef> aMoved = new HashMap<>();
            for (int i = 0; i < aLeftRefs.size(); i++) {
                aMoved.put(aLeftRefs.get(i), column(ref(aLeftRefs.get(i)), ref(aRightRefs.get(i))));
            }
            return theLeft.mapFieldRefs(aMoved::get);
        }

        /**
         * Two union columns for the variable: the kind of its terms and their lexical form.
         */
        private TermMap embedded(final TermMap theLeft, final TermMap theRight) {
            // The first column holds, for each side, a literal for that side's datatype. It is
            // constant within each side, so every row records which kind of term it carries.
            final FieldRef aType = column(VarTypeTermMap.getLiteralForDataType(mRelBldCtx.mRelBuilder, theLeft.getDataType()),
                                          VarTypeTermMap.getLiteralForDataType(mRelBldCtx.mRelBuilder, theRight.getDataType()));
            // The second column holds each side's term text, computed over that side's own
            // relation.
            final FieldRef aValue = column(lexical(theLeft, mLeft), lexical(theRight, mRight));
            return new VarTypeTermMap(aType, aValue);
        }

        /**
         * The lexical form of the terms of a term map, as text over its side's relation.
         */
        private RexNode lexical(final TermMap theTm, final RelQuery theSide) {
            // The side's relation is pushed so the term map's SQL resolves its fields against it.
            // It is popped in the finally block, so the builder's stack is left as it was even if
            // building the SQL fails.
            mRelBldCtx.mRelBuilder.push(theSide.getRelNode());
            try {
                return mRelBldCtx.castVarchar(theTm.toSql(mRelBldCtx));
            }
            finally {
                mRelBldCtx.mRelBuilder.build();
            }
        }
    }
}
