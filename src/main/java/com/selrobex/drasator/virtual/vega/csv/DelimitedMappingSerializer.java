/*
 * Specializes the SMS2 mapping serializer for delimited data. The model is CSV and the source
 * query is empty. A field reference is written as the name at that position in the row type of the
 * triples map query's relational node.
 */
package com.selrobex.drasator.virtual.vega.csv;

import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.mapping.Sms2MappingSerializer;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.Namespaces;

/**
 * Serializes a triples map as an SMS2 mapping for delimited (CSV) data.
 */
public class DelimitedMappingSerializer extends Sms2MappingSerializer {

    public DelimitedMappingSerializer(TriplesMap triplesMap,
                                      Namespaces namespaces) {
        super(triplesMap, namespaces);
    }

    @Override
    protected String getInputFieldRefVarName(FieldRef fieldRef) {
        // The field index selects a row-type name, e.g. field 2 of [id, name, email] gives email.
        return mTriplesMap.getQuery()
                          .getRelNode()
                          .getRowType()
                          .getFieldNames()
                          .get(fieldRef.getField());
    }

    @Override
    protected Sms2Mapping.Model getModel() {
        return Sms2Mapping.Model.CSV;
    }

    @Override
    protected String getSourceQuery() {
        return "";
    }
}
