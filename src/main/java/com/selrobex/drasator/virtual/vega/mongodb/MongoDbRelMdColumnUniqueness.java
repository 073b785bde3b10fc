/*
 * Answers Calcite's column-uniqueness queries for UnwoundRel nodes; SOURCE registers this handler
 * reflectively so that areColumnsUnique is called for them.
 */
package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.common.base.Pair;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.BuiltInMethod;
import org.apache.calcite.util.ImmutableBitSet;

/**
 * A handler to compute column uniqueness for relational expressions
 * containing MongoDB arrays
 *
 */
public class MongoDbRelMdColumnUniqueness implements MetadataHandler<BuiltInMetadata.ColumnUniqueness> {

    public static final RelMetadataProvider SOURCE =
            ReflectiveRelMetadataProvider.reflectiveSource(BuiltInMethod.COLUMN_UNIQUENESS.method, new MongoDbRelMdColumnUniqueness());

    @Override
    public MetadataDef<BuiltInMetadata.ColumnUniqueness> getDef() {
        return BuiltInMetadata.ColumnUniqueness.DEF;
    }

    public Boolean areColumnsUnique(UnwoundRel rel, RelMetadataQuery mq, ImmutableBitSet columns, boolean ignoreNulls) {
        // Column indices are turned into the PathRefs of the projection; because PathRef equality
        // uses only the path, two columns on one path collapse into one entry.
        Set<PathRef> queriedPaths = columns.asSet().stream()
                        .map(rel.getProjection()::get).map(Pair::first)
                        .collect(Collectors.toSet());
        // Returns true when some key has all of its paths queried, e.g. key {_id} against queried
        // {_id, name}; otherwise it returns null (unknown), never false.
        return rel.getKeys().stream()
                .anyMatch(queriedPaths::containsAll) ? true : null;
    }

}
