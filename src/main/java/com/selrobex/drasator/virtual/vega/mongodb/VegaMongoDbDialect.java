package com.selrobex.drasator.virtual.vega.mongodb;

import com.selrobex.drasator.virtual.vega.RelBuilderContext;
import com.selrobex.drasator.virtual.vega.dialect.DatabasePlatform;
import com.selrobex.drasator.virtual.vega.dialect.VegaSqlDialect;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.sql.SqlDialect;
import org.apache.calcite.sql.type.SqlTypeName;

/**
 * The dialect of MongoDB virtual graphs. Queries run as aggregation pipelines, not SQL; the
 * dialect gives the types of the documents' values, an ObjectId being 12 bytes (written as 24
 * hexadecimal digits).
 */
public class VegaMongoDbDialect extends SqlDialect implements VegaSqlDialect {

    public static final VegaMongoDbDialect INSTANCE = new VegaMongoDbDialect(SqlDialect.EMPTY_CONTEXT);

    /**
     * The number of bytes of an ObjectId.
     */
    public static final int OBJECT_ID_BYTES = 12;

    public VegaMongoDbDialect(final SqlDialect.Context theContext) {
        super(theContext);
    }

    /**
     * @return the type of an ObjectId value: 12 bytes, or null
     */
    public static RelDataType createObjectIdRelDataType(final RelBuilderContext theRelBldCtx) {
        final RelDataTypeFactory aTypeFactory = theRelBldCtx.getTypeFactory();
        return aTypeFactory.createTypeWithNullability(aTypeFactory.createSqlType(SqlTypeName.VARBINARY, OBJECT_ID_BYTES), true);
    }

    @Override
    public DatabasePlatform getDb() {
        return DatabasePlatform.MONGODB;
    }
}
