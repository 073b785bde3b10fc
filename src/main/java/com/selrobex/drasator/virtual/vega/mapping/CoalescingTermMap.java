/*
 * Maps one RDF term from two non-constant term maps, taking the first map's value and falling back
 * to the second when the first yields nothing. Comparisons against a value or another term map are
 * built as a disjunction: each child is compared into its own fresh constraint builder, and the
 * children that succeed are OR-ed into the caller's constraints when a relational builder context
 * is present. SQL generation emits COALESCE over both children cast to a common type, and the
 * row-level value generator mirrors this by trying the first generator and then the second. The
 * nested Visitor flattens nested coalescing maps down to their column and template leaves.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.RelResult;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rex.RexNode;
import org.apache.calcite.sql.fun.SqlStdOperatorTable;
import org.apache.calcite.tools.RelBuilder;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;

public class CoalescingTermMap implements TermMap {

    final TermMap mTermMap1;

    final TermMap mTermMap2;

    /**
     * A CONSTANT child fails here with IllegalArgumentException. Other types pass, but
     * Visitor.visit throws for any leaf that is not a column or template map.
     */
    public CoalescingTermMap(TermMap theT1, TermMap theT2) {
        Preconditions.checkArgument(theT1.getType() != TermMapType.CONSTANT, "Constant term map not allowed in coalescing term map");
        Preconditions.checkArgument(theT2.getType() != TermMapType.CONSTANT, "Constant term map not allowed in coalescing term map");
        mTermMap1 = theT1;
        mTermMap2 = theT2;
    }

    /**
     * Walks the tree depth-first, first child before second, so implementers only supply the two
     * leaf handlers.
     */
    public interface Visitor {
        default void visit(TermMap t) {
            // The instanceof test comes before the switch, so coalescing maps recurse whatever
            // getType reports for them.
            if (t instanceof CoalescingTermMap) {
                visitCoalescing((CoalescingTermMap) t);
            } else {
                switch (t.getType()) {
                    case COLUMN:
                        visitColumn((ColumnTermMap) t);
                        break;
                    case TEMPLATE:
                        visitTemplate((TemplateTermMap) t);
                        break;
                    default:
                        // Reached for any leaf that is not a column or template map, such as a
                        // constant one.
                        throw new IllegalArgumentException("Invalid coalescing term map");
                }
            }
        }

        default void visitCoalescing(CoalescingTermMap t) {
            visit(t.mTermMap1);
            visit(t.mTermMap2);
        }

        void visitColumn(ColumnTermMap t);

        void visitTemplate(TemplateTermMap t);
    }

    public void accept(Visitor v) {
        v.visit(this);
    }

    @Override
    public IRI getDataType() {
        // A datatype is reported only when both children agree. For example, xsd:string and
        // xsd:integer give null, and two null datatypes give null.
        IRI dt1 = mTermMap1.getDataType();
        return Objects.equal(dt1, mTermMap2.getDataType())
               ? dt1
               : null;
    }

    @Override
    public List<FieldRef> getFieldRefs() {
        // The first child's list is copied before the second child's refs are appended, so neither
        // child's list is modified. Duplicate refs are kept.
        List<FieldRef> fieldRefs = Lists.newArrayList(mTermMap1.getFieldRefs());
        fieldRefs.addAll(mTermMap2.getFieldRefs());
        return fieldRefs;
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx,
                             Value theValue,
                             FieldConstraints.Builder fieldConstraints) {
        // Each child gets its own builder, so a child that fails part-way leaves nothing in the
        // caller's constraints or in the other disjunct.
        List<FieldConstraints> aDisjunction = new ArrayList<>();
        Consumer<TermMap> buildDisjunct = tm -> {
            FieldConstraints.Builder disjunct = new FieldConstraints.Builder();
            if (tm.compareTo(theRelBldCtx, theValue, disjunct)) {
                aDisjunction.add(disjunct.build());
            }
        };
        buildDisjunct.accept(mTermMap1);
        buildDisjunct.accept(mTermMap2);
        // Both children failed, so the caller's builder is left untouched.
        if (aDisjunction.isEmpty()) {
            // no disjunction, compare fails
            return false;
        }
        // Without a context, one matching child is enough and no constraint is recorded.
        if (theRelBldCtx.isPresent()) {
            // Lists.transform returns a lazy view, so toRexNode runs for each disjunct only when
            // or() reads the list.
            List<RexNode> aRexNodes = Lists.transform(aDisjunction, fc -> fc.toRexNode(theRelBldCtx.get()));
            return fieldConstraints.addConstraint(theRelBldCtx.get(),
                                                  theRelBldCtx.get().mRelBuilder.or(aRexNodes));
        }
        return true;
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx,
                             TermMap other,
                             FieldConstraints.Builder fieldConstraints) {
        List<FieldConstraints> aDisjunction = new ArrayList<>();
        Consumer<TermMap> buildDisjunct = tm -> {
            FieldConstraints.Builder disjunct = new FieldConstraints.Builder();
            if (tm.compareTo(theRelBldCtx, other, disjunct)) {
                aDisjunction.add(disjunct.build());
            }
        };

        // When the other map is a template, the visitor walks this map's leaves instead of
        // comparing whole children. Column leaves use their normal compareTo, and template leaves
        // pair up corresponding fields.
        if (other instanceof TemplateTermMap) {
            TemplateTermMap aOther = (TemplateTermMap) other;
            // special case for templates
            Visitor v = new Visitor() {
                @Override
                public void visitColumn(ColumnTermMap t) {
                    buildDisjunct.accept(t);
                }

                @Override
                public void visitTemplate(TemplateTermMap t) {
                    FieldConstraints.Builder disjunct = new FieldConstraints.Builder();
                    // A null result means the two templates have no matching structure. noneMatch
                    // stops at the first field equality that the builder rejects, and that
                    // template then contributes no disjunct.
                    List<Pair<FieldRef, FieldRef>> pairs = t.getCorrespondingTemplateFields(aOther);
                    // if there are no corresponding fields, or a field equality fails, then no disjunct is added
                    if (pairs != null && pairs.stream().map(Pair.pairBiFunction(disjunct::addFieldEquality))
                                                       .noneMatch(Predicate.isEqual(false))) {
                        aDisjunction.add(disjunct.build());
                    }
                }
            };
            // Visiting this map, rather than each child, flattens nested coalescing maps into a
            // single disjunction.
            accept(v);
        } else {
            // For other kinds of map, each child compares directly, and a nested coalescing child
            // builds its own inner disjunction.
            buildDisjunct.accept(mTermMap1);
            buildDisjunct.accept(mTermMap2);
        }
        if (aDisjunction.isEmpty()) {
            // no disjunction, compare fails
            return false;
        }
        if (theRelBldCtx.isPresent()) {
            List<RexNode> aRexNodes = Lists.transform(aDisjunction, fc -> fc.toRexNode(theRelBldCtx.get()));
            return fieldConstraints.addConstraint(theRelBldCtx.get(),
                                                  theRelBldCtx.get().mRelBuilder.or(aRexNodes));
        }
        return true;
    }

    @Override
    public Optional<RexNode> getIsBoundRexNode(RelBuilder relBuilder) {
        // The result is OR(c1, c2) when both children have a bound test, the one test that exists
        // when only one does, and empty when neither does.
        Optional<RexNode> c1 = mTermMap1.getIsBoundRexNode(relBuilder);
        Optional<RexNode> c2 = mTermMap2.getIsBoundRexNode(relBuilder);
        return c1
            .map(ex1 -> c2.map(ex2 -> Optional.of (relBuilder.or (ex1, ex2))).orElse (c1))
            .orElse (c2);
    }

    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        RexNode expr1 = mTermMap1.toSql(theRelBldCtx);
        RexNode expr2 = mTermMap2.toSql(theRelBldCtx);
        // find a common type for both expressions
        RelDataType generalType = theRelBldCtx.findCommonType(expr1.getType(), expr2.getType());
        return theRelBldCtx.mRelBuilder.call(SqlStdOperatorTable.COALESCE,
                                             theRelBldCtx.ensureType(expr1, generalType),
                                             theRelBldCtx.ensureType(expr2, generalType));
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict,
                                               ValueGeneratorFactory theValueGeneratorFactory, boolean thePercentEncode, String theBaseIRI) {
        // Both child generators are built with the same arguments. The wrapper only chooses
        // between their outputs for each row.
        return new CoalescingValueGenerator(mTermMap1.createValueGenerator(theDialect, theDict, theValueGeneratorFactory, thePercentEncode, theBaseIRI),
                                            mTermMap2.createValueGenerator(theDialect, theDict, theValueGeneratorFactory, thePercentEncode, theBaseIRI));

    }

    @Override
    public CoalescingTermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        // Fields are final, so the mapped children are wrapped in a new instance, and the
        // constructor checks them again.
        return new CoalescingTermMap(this.mTermMap1.mapFieldRefs(f), this.mTermMap2.mapFieldRefs(f));
    }

    @Override
    public String toString() {
        return "COALESCE(" + mTermMap1 + ", " +mTermMap2 +")";
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(CoalescingTermMap.class, mTermMap1, mTermMap2);
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }

        if (theObj == null) {
            return false;
        }

        if (theObj instanceof CoalescingTermMap) {
            CoalescingTermMap other = ((CoalescingTermMap) theObj);
            // Order matters: COALESCE(a, b) does not equal COALESCE(b, a).
            return mTermMap1.equals(other.mTermMap1) && mTermMap2.equals(other.mTermMap2);
        }

        return false;
    }

    private static class CoalescingValueGenerator implements ValueGenerator {
        private final ValueGenerator mFirst;
        private final ValueGenerator mSecond;

        public CoalescingValueGenerator(ValueGenerator aFirst, ValueGenerator aSecond) {
            this.mFirst = aFirst;
            this.mSecond = aSecond;
        }

        @Override
        public Value generateValue(RelResult resultSet) throws SQLException {
            Value aFirstValue = mFirst.generateValue(resultSet);
            // A null from the first generator means the first term is missing for this row, so the
            // second generator reads the same row.
            if (aFirstValue == null) {
                return mSecond.generateValue(resultSet);
            }

            return aFirstValue;
        }

        @Override
        public long generate(RelResult resultSet) throws SQLException {
            long aFirstValue = mFirst.generate(resultSet);
            // In the long-valued path, 0L is treated as the missing value that triggers the
            // fallback to the second generator.
            if (aFirstValue == 0L) {
                return mSecond.generate(resultSet);
            }

            return aFirstValue;
        }
    }

}
