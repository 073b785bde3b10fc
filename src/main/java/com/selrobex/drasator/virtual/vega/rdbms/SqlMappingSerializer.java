/*
 * Serializes a triples map to the SMS2 mapping format with SQL as the source model. Before the map
 * reaches the base serializer, the constructor flattens it. Each term map that reads fields is
 * bound to a fresh variable on the query, a minimal projection is added, and the term maps are
 * replaced by their counterparts over the projected columns. The base class then takes the source
 * query as dialect-generated SQL from the flattened RelNode. It takes variable names from that
 * projection's row-type field names.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.plan.SimpleVarInfo;
import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.RelQuery;
import com.selrobex.drasator.virtual.vega.RelQueryVarInfo;
import com.selrobex.drasator.virtual.vega.SimpleRelQuery;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;
import com.selrobex.drasator.virtual.vega.mapping.PrimitiveTermMap;
import com.selrobex.drasator.virtual.vega.mapping.Sms2MappingSerializer;
import com.selrobex.drasator.virtual.vega.mapping.TermMap;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.Namespaces;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.SetMultimap;

public class SqlMappingSerializer extends Sms2MappingSerializer {

    private final VegaSqlDialect mDialect;
    /**
     * Passed through to the dialect when generating SQL, which decides how character sets are
     * handled in the output.
     */
    private final boolean mCharsetHandling;

    public SqlMappingSerializer(TriplesMap triplesMap, RelBuilderContext relBldCtx, boolean charsetHandling, Namespaces namespaces) {
        // Flattening runs before the base constructor stores the map, so every later read of
        // mTriplesMap sees the projected query.
        super(flattenQuery(relBldCtx, triplesMap), namespaces);
        mDialect = relBldCtx.getDialect();
        mCharsetHandling = charsetHandling;
    }

    @Override
    protected String getInputFieldRefVarName(FieldRef fieldRef) {
        // Only single-input queries are supported. The field index selects a column name of the
        // projected row type, so field 2 yields the third column's name.
        Preconditions.checkArgument(fieldRef.getInput() == 0, "Field names not available for multi-input RelQuery");
        return mTriplesMap.getQuery().getRelNode().getRowType().getFieldNames().get(fieldRef.getField());
    }

    @Override
    protected Sms2Mapping.Model getModel() {
        return Sms2Mapping.Model.SQL;
    }

    @Override
    protected String getSourceQuery() {
        return mDialect.generateSql(mTriplesMap.getQuery().getRelNode(), mCharsetHandling);
    }

    // Binds every field-based term map to a variable, adds a minimal projection and rebuilds the triples map
    // with the term maps as they are after the projection
    public static TriplesMap flattenQuery(RelBuilderContext relBldCtx, TriplesMap tm) {
        RelQuery query = tm.getQuery();
        // Variable counter starting at 0. For example, a field-based subject gets 0, a constant
        // predicate is skipped, and that predicate's field-based object gets 1.
        MutableInt var = new MutableInt();
        // Remembers the variable given to each term map so it can be found again among the
        // bindings after projection.
        Map<PrimitiveTermMap, Integer> oldBindingsToVarMap = new HashMap<>();

        query = bindTermMap(query, var, tm.getSubjectMap(), oldBindingsToVarMap, SimpleVarInfo.VarPosition.SUBJECT);

        final Map<PrimitiveTermMap, Collection<PrimitiveTermMap>> poMap = tm.getPredicateObjectMaps().asMap();
        for (PrimitiveTermMap predicateTermMap : poMap.keySet()) {
            query = bindTermMap(query, var, predicateTermMap, oldBindingsToVarMap, SimpleVarInfo.VarPosition.PREDICATE);

            final Collection<PrimitiveTermMap> objectTermMaps = poMap.get(predicateTermMap);
            for (PrimitiveTermMap objectTermMap : objectTermMaps) {
                query = bindTermMap(query, var, objectTermMap, oldBindingsToVarMap, SimpleVarInfo.VarPosition.OBJECT);
            }
        }
        // The variables bound so far are carried into a SimpleRelQuery so that the projection step
        // knows which terms must survive.
        SimpleRelQuery simpleRelQuery = new SimpleRelQuery(relBldCtx, query.getRelNode(), new RelQueryVarInfo(query.getVarBindings(), ImmutableSet.of()));

        // The returned bindings map each variable to its term map rewritten against the projected
        // columns.
        RelQuery queryWithProjection = relBldCtx.addMinimalProjection(simpleRelQuery);

        ImmutableMap<Integer, TermMap> bindingsAfterProjection = queryWithProjection.getVarBindings();

        // The new subject and predicate-object maps are rebuilt in the same shape as the
        // originals, with each term map swapped for its post-projection version.
        PrimitiveTermMap newSubjectMap = lookupTermMap(oldBindingsToVarMap, bindingsAfterProjection, tm.getSubjectMap());
        SetMultimap<PrimitiveTermMap, PrimitiveTermMap> newPoms = HashMultimap.create();
        for (PrimitiveTermMap predicateTermMap : poMap.keySet()) {
            PrimitiveTermMap newPredicateMap = lookupTermMap(oldBindingsToVarMap, bindingsAfterProjection, predicateTermMap);

            final Collection<PrimitiveTermMap> objectTermMaps = poMap.get(predicateTermMap);
            for (PrimitiveTermMap objectTermMap : objectTermMaps) {
                PrimitiveTermMap newObjectMap = lookupTermMap(oldBindingsToVarMap, bindingsAfterProjection, objectTermMap);
                newPoms.put(newPredicateMap, newObjectMap);
            }
        }

        // The final query drops its variable bindings, because the rebuilt term maps now refer to
        // the projected fields directly.
        queryWithProjection = new SimpleRelQuery(relBldCtx, queryWithProjection.getRelNode(), new RelQueryVarInfo());

        return new TriplesMap(tm.getParentId(), tm.getId(), queryWithProjection, newSubjectMap, newPoms);
    }

    private static PrimitiveTermMap lookupTermMap(Map<PrimitiveTermMap, Integer> oldBindingsToVarMap,
                                                  ImmutableMap<Integer, TermMap> newVarBindings,
                                                  PrimitiveTermMap primitiveTermMap) {
        // Term maps without field references were never bound, so they are returned unchanged.
        if (primitiveTermMap.getFieldRefs().isEmpty()) {
            return primitiveTermMap;
        }
        TermMap termMap = newVarBindings.get(oldBindingsToVarMap.get(primitiveTermMap));
        return (PrimitiveTermMap) termMap;
    }

    private static RelQuery bindTermMap(RelQuery query, MutableInt mutableVar, PrimitiveTermMap termMap,
                                        Map<PrimitiveTermMap, Integer> bindingToVarMap,
                                        SimpleVarInfo.VarPosition theVarPosition) {
        // Constant term maps read no columns, so they need no variable and consume no counter
        // value.
        if (termMap.getFieldRefs().isEmpty()) {
            return query;
        }
        int var = mutableVar.getAndIncrement();
        bindingToVarMap.put(termMap, var);
        // If the query cannot bind the term map, bind returns empty and flattening aborts with
        // IllegalArgumentException.
        return query.bind(var, termMap, true, theVarPosition).orElseThrow(IllegalArgumentException::new);
    }


}
