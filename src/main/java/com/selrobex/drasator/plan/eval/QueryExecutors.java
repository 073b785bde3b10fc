package com.selrobex.drasator.plan.eval;

/**
 * Query engine to use.
 */
public enum QueryExecutors {

	AUTO,

	BARQ,

	LEGACY;

}
