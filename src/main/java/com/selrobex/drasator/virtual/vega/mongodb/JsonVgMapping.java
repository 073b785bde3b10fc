/*
 * Immutable description of one JSON-shaped mapping: the mapping id, an optional collection name,
 * projected scans, bind expressions, and the path in a document that feeds each variable. Both
 * mapping parsers build it. Name and id lookups are not copied in; they are delegated to the
 * functions given at construction time.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.virtual.vega.json.JsonTemplateParser;
import com.drasator.stark.IRI;

import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.collect.ImmutableMap;

public class JsonVgMapping {

    private final IRI mMappingId;
    private final String mCollectionName;
    private final ImmutableMap<QueryTerm, Set<ScanNode>> mProjScans;
    private final ImmutableMap<Integer, Expression> mBinds;
    private final ImmutableMap<Integer, JsonTemplateParser.TypedPath> mVarToTypedPath;
    
    private final IntFunction<String> mVarNames;
    private final ToIntFunction<String> mVarIds;

    public JsonVgMapping(IRI mappingId
            , String collectionName
            , Map<QueryTerm, Set<ScanNode>> projScans
            , Map<Integer, Expression> binds
            , Map<Integer, JsonTemplateParser.TypedPath> varToTypedPath
            , IntFunction<String> varNames
            , ToIntFunction<String> varIds) {
        mMappingId = mappingId;
        mCollectionName = collectionName;
        // Guava's copyOf gives unmodifiable snapshots and rejects null keys or values, so every
        // map passed in must be free of nulls. Later changes to the caller's maps do not show
        // here.
        mProjScans = ImmutableMap.copyOf(projScans);
        mBinds = ImmutableMap.copyOf(binds);
        mVarToTypedPath = ImmutableMap.copyOf(varToTypedPath);
        mVarNames = varNames;
        mVarIds = varIds;
    }

    public IRI getMappingId() {
        return mMappingId;
    }

    public String getCollectionName() {
        return mCollectionName;
    }

    public ImmutableMap<QueryTerm, Set<ScanNode>> getProjScans() {
        return mProjScans;
    }

    public ImmutableMap<Integer, Expression> getBinds() {
        return mBinds;
    }

    public ImmutableMap<Integer, JsonTemplateParser.TypedPath> getVarToTypedPath() {
        return mVarToTypedPath;
    }

    /**
     * Resolves through the supplied function on every call, so the answer follows whatever
     * variable table that function reads.
     */
    public String getVarName(Integer var) {
        return mVarNames.apply(var);
    }

    /**
     * The result is the int from the supplied lookup, boxed; what it returns for an unknown name
     * depends on the function the parser passed in.
     */
    @Nullable
    public Integer getVarByName(String varName) { return mVarIds.applyAsInt(varName); }
}
