/*
 * Query info extended with the plan and query type that reach measurement reads.
 */
package com.drasator.metrics;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.plan.Plan;

/**
 * The system specific query info.
 */
public interface QueryEvent extends QueryInfo {

    Plan plan();

    SPARQLUtil.QueryType type();
}
