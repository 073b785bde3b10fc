/*
 * Holds Calcite's core filter-into-join rule under a local name, and the class serves only as a
 * holder for that constant.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import org.apache.calcite.plan.RelOptRule;
import org.apache.calcite.rel.core.Filter;
import org.apache.calcite.rel.core.Join;
import org.apache.calcite.rel.rules.CoreRules;

/**
 * Pushing filters into joins: a Filter over a Join becomes part of the join condition, or of its
 * inputs where it only reads one side.
 */
public final class FilterJoinRule {

    /**
     * Matches a {@link Filter} over a {@link Join}.
     */
    public static final RelOptRule FILTER_ON_JOIN = CoreRules.FILTER_INTO_JOIN;

    private FilterJoinRule() {
        // Not instantiable, and the throw also stops construction through reflection.
        throw new AssertionError();
    }
}
