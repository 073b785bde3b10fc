/*
 * Serializes a triples map into a SQL-model mapping whose source is the CQL string from
 * RelToCqlConverter, without ALLOW FILTERING. Field references resolve to column names of the
 * query's top row type, and only input 0 is accepted.
 */
package com.selrobex.drasator.virtual.vega.cassandra;

import com.selrobex.drasator.plan.parser.Sms2Mapping;
import com.selrobex.drasator.virtual.vega.FieldRef;
import com.selrobex.drasator.virtual.vega.mapping.Sms2MappingSerializer;
import com.selrobex.drasator.virtual.vega.mapping.TriplesMap;
import com.drasator.stark.Namespaces;

import shadow.com.google.common.google.common.base.Preconditions;

public class CqlMappingSerializer extends Sms2MappingSerializer {

  CqlMappingSerializer(final TriplesMap theTriplesMap, final Namespaces theNamespaces) {
    super(theTriplesMap, theNamespaces);
  }

  @Override
  protected String getInputFieldRefVarName(final FieldRef theFieldRef) {
    // checkArgument throws IllegalArgumentException for any other input index.
    Preconditions.checkArgument(theFieldRef.getInput() == 0, "Cassandra does not support joins.");
    return mTriplesMap.getQuery().getRelNode().getRowType().getFieldNames().get(theFieldRef.getField());
  }

  @Override
  protected Sms2Mapping.Model getModel() {
    return Sms2Mapping.Model.SQL;
  }

  @Override
  protected String getSourceQuery() {
    return (new RelToCqlConverter(false)).convert(mTriplesMap.getQuery().getRelNode());
  }
}
