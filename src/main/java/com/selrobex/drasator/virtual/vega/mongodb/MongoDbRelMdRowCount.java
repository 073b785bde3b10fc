package com.selrobex.drasator.virtual.vega.mongodb;

import org.apache.calcite.rel.metadata.BuiltInMetadata;
import org.apache.calcite.rel.metadata.MetadataDef;
import org.apache.calcite.rel.metadata.MetadataHandler;
import org.apache.calcite.rel.metadata.ReflectiveRelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.rel.metadata.RelMetadataQuery;
import org.apache.calcite.util.BuiltInMethod;

/**
 * A Calcite's RowCount metadata handler that is aware of UnwoundRel relational expressions.
 * It simply returns the row count stored in UnwoundRel.
 */
public class MongoDbRelMdRowCount implements MetadataHandler<BuiltInMetadata.RowCount>  {

    /**
     * The reflective provider routes ROW_COUNT requests for UnwoundRel to getRowCount.
     */
    public static final RelMetadataProvider SOURCE =
            ReflectiveRelMetadataProvider.reflectiveSource(BuiltInMethod.ROW_COUNT.method, new MongoDbRelMdRowCount());

    @Override
    public MetadataDef<BuiltInMetadata.RowCount> getDef() {
        return BuiltInMetadata.RowCount.DEF;
    }

    /**
     * Returns the count stored on the rel instead of deriving it from its inputs. The metadata
     * query is not consulted.
     */
    public Double getRowCount(UnwoundRel rel, RelMetadataQuery mq) {
        return rel.getRowCount();
    }
}
