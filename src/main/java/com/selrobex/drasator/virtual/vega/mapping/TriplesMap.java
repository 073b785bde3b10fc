/*
 * Holds one mapping: a relational query, the term map that builds subjects from its rows, a
 * multimap from predicate term maps to object term maps, and an id and parent id. Equality,
 * hashCode and the generated RDF IRI depend only on the query's string form, the subject map and
 * the predicate-object maps, so the two ids play no part in identity. toRdf writes the mapping as
 * R2RML statements. Every term map is rendered against the query's relational node, and the
 * logical table is given either as generated SQL or as a quoted table name.
 */
package com.selrobex.drasator.virtual.vega.mapping;

import com.selrobex.drasator.virtual.api.DrasatorMappingVocabulary;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.R2RMLUtils.RR;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;

import java.util.Comparator;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.SetMultimap;

public class TriplesMap {

    /**
     * Orders maps by subject map first and by query second; both types must be Comparable for
     * Comparator.comparing to accept them.
     */
    public static Comparator<TriplesMap> COMPARATOR = Comparator.comparing(TriplesMap::getSubjectMap)
                                                                .thenComparing(TriplesMap::getQuery);
    private final Resource mParentId;
    private final Resource mId;
    private final RelQuery mQuery;
    private final PrimitiveTermMap mSubjectMap;
    /**
     * Each key is a predicate term map and may map to several object term maps; every key-value
     * pair becomes its own predicate-object map in toRdf.
     */
    private final SetMultimap<PrimitiveTermMap, PrimitiveTermMap> mPredicateObjectMaps;

    public TriplesMap(final Resource parentId,
                      final Resource id,
                      final RelQuery theQuery,
                      final PrimitiveTermMap theSubjectMap,
                      final SetMultimap<PrimitiveTermMap, PrimitiveTermMap> thePredicateObjectMaps) {
        this.mParentId = parentId;
        this.mId = id;
        this.mQuery = theQuery;
        this.mSubjectMap = theSubjectMap;
        this.mPredicateObjectMaps = thePredicateObjectMaps;
    }

    /**
     * The id of the parent of this TriplesMap.
     */
    public Resource getParentId() {
        return this.mParentId;
    }

    /**
     * An identifier for this TriplesMap.
     */
    public Resource getId() {
        return this.mId;
    }

    public RelQuery getQuery() {
        return this.mQuery;
    }

    public PrimitiveTermMap getSubjectMap() {
        return this.mSubjectMap;
    }

    public SetMultimap<PrimitiveTermMap, PrimitiveTermMap> getPredicateObjectMaps() {
        return this.mPredicateObjectMaps;
    }

    @Override
    public int hashCode() {
        // Uses the same three parts as equals, with the query as a string so that textually equal
        // queries hash alike; the ids are left out, so maps that differ only in id hash the same.
        return Objects.hashCode(this.mQuery.toString(), this.mSubjectMap, this.mPredicateObjectMaps);
    }

    @Override
    public boolean equals(final Object theObj) {
        if (theObj == this) {
            return true;
        } else if (theObj == null) {
            return false;
        } else if (theObj instanceof TriplesMap) {
            final TriplesMap aTriplesMap = (TriplesMap) theObj;
            // The queries are compared by their string form
            return this.mQuery.toString().equals(aTriplesMap.mQuery.toString())
                    && this.mSubjectMap.equals(aTriplesMap.mSubjectMap)
                    && this.mPredicateObjectMaps.equals(aTriplesMap.mPredicateObjectMaps);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return String.format("TriplesMap(subj=%s, relNode=%s)", this.mSubjectMap, this.mQuery);
    }

    public Set<Statement> toRdf(final VegaSqlDialect theDialect, final boolean theCharsetHandling) {
        final ResourceBuilder builder = new GraphBuilder().instance(rdfId(), RR.TriplesMap);
        builder.addProperty(RR.triplesMapId, this.mId);
        builder.addProperty(RR.triplesMapParentId, this.mParentId);
        // Every term map is rendered against the query's relational node so that its field
        // references resolve to that node's columns.
        builder.addProperty(RR.subjectMap, this.mSubjectMap.toRdf(getQuery().getRelNode(), theDialect));
        // Creates one fresh blank node per multimap entry, so a predicate key with two object maps
        // yields two predicate-object nodes, each repeating the same predicate map.
        this.mPredicateObjectMaps.entries().stream()
                                    .map(e -> new GraphBuilder()
                                            .bnode()
                                            .addProperty(RR.predicateMap, e.getKey().toRdf(getQuery().getRelNode(), theDialect))
                                            .addProperty(RR.objectMap, e.getValue().toRdf(getQuery().getRelNode(), theDialect)))
                                    .forEach(pom -> builder.addProperty(RR.predicateObjectMap, pom));
        final ResourceBuilder logicalTable = new GraphBuilder().bnode();
        // A node without a backing table has its whole SQL generated by the dialect, honoring the
        // charset flag; a node over a table is named instead.
        if (getQuery().getRelNode().getTable() == null) {
            logicalTable.addProperty(RR.sqlQuery, theDialect.generateSql(getQuery().getRelNode(), theCharsetHandling));
        } else {
            // Each part of the qualified name is quoted on its own and the parts are joined with
            // dots, so schema S and table T come out as "S"."T" under double-quote quoting.
            logicalTable.addProperty(RR.tableName, getQuery().getRelNode().getTable().getQualifiedName().stream()
                                                                                                        .map(theDialect.getCalciteDialect()::quoteIdentifier)
                                                                                                        .collect(Collectors.joining(".")));
        }
        builder.addProperty(RR.logicalTable, logicalTable);
        return builder.graph();
    }

    public IRI rdfId() {
        // The local name comes from hashCode, so equal maps, even with different ids, get the same
        // IRI.
        return Values.iri(DrasatorMappingVocabulary.GENERATED.toString(),
                          "mapping-" + Math.abs(this.hashCode()));
    }
}
