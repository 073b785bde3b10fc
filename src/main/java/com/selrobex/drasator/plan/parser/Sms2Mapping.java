/*
 * Holds one parsed mapping: its IRI, source data model, source query text and starting line, the
 * projected scans, bind expressions keyed by integer, and the builder holding variable ids. A null
 * IRI is replaced by a random tag IRI. The getters derive views from these values: the query text
 * padded back to its starting line, the scans grouped by subject, and a variable-name-to-id lookup
 * that fails on unknown names.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.collect.ImmutableMap;

public class Sms2Mapping {

    private final IRI mMappingId;
    private final Model mSourceModel;
    private final String mSourceQuery;
    private final int mSourceQueryBeginLine;
    private final Set<ScanNode> mProjScans;
    private final Map<Integer,Expression> mBinds;
    private final PlanVarInfo.Builder mVarInfo;

    /**
     * Source data models a mapping can read, each tied to a numeric id supplied by the parser;
     * of() maps such an id back to its model.
     */
    public enum Model {
        SQL(68),
        JSON(67),
        GRAPHQL(69),
        CSV(70);

        public final int mParserId; // parser enum value

        private static final ImmutableMap<Integer, Model> MODEL_BY_PARSER_ID = ImmutableMap.<Integer, Model>builder()
            .put(SQL.mParserId, SQL)
            .put(JSON.mParserId, JSON)
            .put(GRAPHQL.mParserId, GRAPHQL)
            .put(CSV.mParserId, CSV)
            .build();

        Model(int parserId) {
            mParserId = parserId;
        }

        /**
         * Throws IllegalArgumentException for any id that is not one of the four constants' ids.
         */
        public static Model of(int parserId) {
            final Model model = MODEL_BY_PARSER_ID.get(parserId);
            Preconditions.checkArgument(model != null, "Unrecognized source model in mapping");
            return model;
        }
    }

    public Sms2Mapping(final IRI mappingId,
                       final Model sourceModel,
                       final String sourceQuery,
                       final int sourceQueryBeginLine,
                       final Set<ScanNode> theProjScansBySubj,
                       final Map<Integer,Expression> binds,
                       final PlanVarInfo.Builder varInfo) {
        // A missing mapping id becomes a fresh random UUID-based IRI, so two mappings without ids
        // never share one.
        mMappingId = mappingId != null ? mappingId : Values.iri("tag:drasator:api:", UUID.randomUUID().toString());
        mSourceModel = sourceModel;
        mSourceQuery = sourceQuery;
        mSourceQueryBeginLine = sourceQueryBeginLine;
        mProjScans = theProjScansBySubj;
        mBinds = binds;
        mVarInfo = varInfo;
    }

    public IRI getMappingId() {
        return mMappingId;
    }

    public Model getSourceModel() {
        return mSourceModel;
    }

    public String getSourceQuery() {
        Preconditions.checkState(mSourceQueryBeginLine > 0, "Missing required source query in FROM " + mSourceModel + " clause");
        return Strings.repeat("\n", mSourceQueryBeginLine - 1) + mSourceQuery;
    }

    public Set<ScanNode> getProjScans() {
        return mProjScans;
    }

    /**
     * A scan whose subject is an embedded triple also yields a scan of that inner triple, grouped
     * under the inner triple's own subject. For example, << ?a :p ?b >> :q ?c contributes to the
     * groups for the embedded pattern and for ?a.
     */
    public Map<QueryTerm, Set<ScanNode>> getProjScansBySubj() {
        return mProjScans.stream()
                         .flatMap(r -> {

                             if (r.getSubject() instanceof EmbeddedTriplePattern) {
                                 EmbeddedTriplePattern t = ((EmbeddedTriplePattern) r.getSubject());
                                 return Stream.of(r, PlanNodes.scan(t.getSubject(), t.getPredicate(), t.getObject()));
                             }

                             return Stream.of(r);
                         })
                         .collect(Collectors.groupingBy(ScanNode::getSubject, Collectors.toSet()));
    }

    public Map<Integer, Expression> getBinds() {
        return mBinds;
    }

    public PlanVarInfo.Builder getVarInfo() {
        return mVarInfo;
    }

    /**
     * The builder is consulted on every call, so ids added to it after this function is created
     * are still found.
     */
    public ToIntFunction<String> getNullSafeVarLookup() {
        return varName -> {
            int id = mVarInfo.getVarId(varName);
            // The builder reports -1 for a name without an id, which is turned into an
            // IllegalArgumentException naming the variable.
            if (id == -1) {
                throw new IllegalArgumentException("Unbound variable: " + varName);
            }
            return id;
        };
    }
}
