/*
 * Represents an object value that is the subject of another triples map, joined to it through a
 * set of column-name pairs. The parent is fetched through a supplier on every access, and the data
 * type and object map are delegated to the parent's subject map each time they are read. Only RDF
 * output, text, equality and ordering are supported. Matching, comparison, SQL generation and
 * value generation throw UnsupportedOperationException.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.common.base.Pair;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.virtual.ValueGenerator;
import com.selrobex.drasator.virtual.ValueGeneratorFactory;
import com.selrobex.drasator.virtual.vega.FieldConstraints;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rex.RexNode;

import shadow.com.google.common.google.common.base.Objects;

/**
 * A term map that references values coming from another object map, and therefore
 * referencing to the parent table.
 */
public class ReferencingTermMap implements PrimitiveTermMap {

    /**
     * Evaluated on each getParent call rather than once at construction, so the parent is read
     * only when it is needed.
     */
    private final Supplier<TriplesMap> mParentRef;

    /**
     * Each pair is (child column name, parent column name), in that order, as toRdf unpacks it.
     */
    private final Set<Pair<String, String>> mChildToParentJoinCond;

    public ReferencingTermMap(final Supplier<TriplesMap> theParentRef,
                              final Set<Pair<String, String>> theChildToParentJoinCond) {
        mParentRef = theParentRef;
        mChildToParentJoinCond = theChildToParentJoinCond;
    }

    /**
     * Nothing is cached: every call goes through the supplier to the parent's current subject map.
     */
    public PrimitiveTermMap getObjectMap() {
        return getParent().getSubjectMap();
    }

    public TriplesMap getParent() {
        return mParentRef.get();
    }

    public Set<Pair<String, String>> getChildToParentJoinCond() {
        return mChildToParentJoinCond;
    }

    @Override
    public IRI getDataType() {
        return getObjectMap().getDataType();
    }

    @Override
    public ReferencingTermMap mapFieldRefs(UnaryOperator<FieldRef> f) {
        // There are no FieldRef values to rewrite, because the join conditions are plain strings,
        // so f is never applied.
        return this;
    }

    @Override
    public boolean unifies(Value val) {
        throw new UnsupportedOperationException("RefObjectMap only applicable as generated mapping");
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, Value theValue, FieldConstraints.Builder fieldConstraints) {
        throw new UnsupportedOperationException("RefObjectMap only applicable as generated mapping");
    }

    @Override
    public boolean compareTo(Optional<RelBuilderContext> theRelBldCtx, TermMap theTermMap, FieldConstraints.Builder fieldConstraints) {
        throw new UnsupportedOperationException("RefObjectMap only applicable as generated mapping");
    }

    @Override
    public RexNode toSql(RelBuilderContext theRelBldCtx) {
        throw new UnsupportedOperationException("RefObjectMap only applicable as generated mapping");
    }

    @Override
    public ValueGenerator createValueGenerator(VegaSqlDialect theDialect, MappingDictionary theDict, ValueGeneratorFactory theValueGeneratorFactory, boolean thePercentEncode, String theBaseIRI) {
        throw new UnsupportedOperationException("RefObjectMap only applicable as generated mapping");
    }

    @Override
    public ResourceBuilder toRdf(RelNode theRelNode, VegaSqlDialect theDialect) {
        // Builds a blank node with rr:parentTriplesMap pointing at the parent's RDF id. Each join
        // condition becomes its own blank node holding rr:child and rr:parent, with both names
        // quoted by the dialect's Calcite identifier quoting.
        ResourceBuilder b = new GraphBuilder().bnode().addProperty(R2RMLUtils.RR.parentTriplesMap, getParent().rdfId());
        Function<String, String> quote = theDialect.getCalciteDialect()::quoteIdentifier;
        mChildToParentJoinCond.forEach(
                Pair.pairBiConsumer((child, parent) ->
                        b.addProperty(R2RMLUtils.RR.joinCondition, new GraphBuilder().bnode().addProperty(R2RMLUtils.RR.child, quote.apply(child)).addProperty(R2RMLUtils.RR.parent, quote.apply(parent)))));
        return b;
    }

    @Override
    public String toString() {
        return String.format("REF(parent=%s, object=%s)", mParentRef.get(), getObjectMap());
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }
        if (theObj == null) {
            return false;
        }

        if (theObj instanceof ReferencingTermMap) {
            final ReferencingTermMap aTermMap = (ReferencingTermMap) theObj;
            // The parent is compared by supplier identity, not by the triples map it returns, so
            // two instances built with different suppliers for the same parent are not equal.
            return mParentRef == aTermMap.mParentRef &&
                    getObjectMap().equals(aTermMap.getObjectMap()) &&
                    getChildToParentJoinCond().equals(aTermMap.getChildToParentJoinCond());

        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the supplier's identity to stay consistent with the == test in equals; leaving
        // out the object map still gives equal objects equal hashes.
        return Objects.hashCode(System.identityHashCode(mParentRef), getChildToParentJoinCond());
    }

    @Override
    public Enum order() {
        return Implementations.REFERENCING;
    }

    @Override
    public int compareTo(PrimitiveTermMap o) {
        // Orders by implementation kind first, then by the toString text, which includes both the
        // parent and the object map.
        int c = compareOrder(o);
        if (c != 0) return c;
        return toString().compareTo(o.toString());
    }
}
