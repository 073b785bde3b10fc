/*
 * A mutable Calcite schema with no tables, which serves only as a parent for sub-schemas added
 * through its SchemaPlus.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import org.apache.calcite.schema.impl.AbstractSchema;

/**
 * A catalog of a data source: a schema with no tables of its own whose sub-schemas (the
 * catalog's schemas) are added to it through its SchemaPlus.
 */
public class VegaParentSchema extends AbstractSchema {

    @Override
    public boolean isMutable() {
        return true;
    }
}
