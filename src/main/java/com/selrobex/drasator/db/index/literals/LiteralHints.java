package com.selrobex.drasator.db.index.literals;

import com.selrobex.drasator.query.hints.BaseHint;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.InvalidHintValue;
import com.selrobex.drasator.query.hints.RegisteredHint;

/**
 * Query hints for plan rewrites related to literal index.
 */
public class LiteralHints {

    /**
     * Tells optimizer whether to use the literal index in the query.
     *
     * Possible values: AGGRESSIVE, DEFAULT, OFF
     */
    public static final UseLiteralIndex USE_LITERAL_INDEX = new UseLiteralIndex();

    /**
     * When should optimizer instantiate a rewrite of a scan node over a predicate
     * with indexed literal into join with literal index scan.
     */
    public static final class UseLiteralIndex extends RegisteredHint.Abstract<UseLiteralIndex.Strategy> {

        /**
         * Same string as ConsiderLiteralIndexAfterJO.NAME.
         */
        public static final String NAME = "literal.index";

        /**
         * ConsiderLiteralIndexAfterJO rewrites without comparing costs under AGGRESSIVE. Under
         * DEFAULT it rewrites only when the join is strictly cheaper, and under OFF it leaves
         * filters untouched.
         */
        public enum Strategy {
            /**
             * Optimize range queries over literal predicates that are indexed
             */
            AGGRESSIVE,

            /**
             * Leave optimization of queries & literal index to the optimizer
             */
            DEFAULT,

            /**
             * Do not optimize range queries over indexed literals
             */
            OFF
        }

        public UseLiteralIndex() {
            super(NAME, "Specifies if the optimizer should try to use the literal index, e.g. for numbers, if available");
        }

        @Override
        public Hint<Strategy> create(final String value) throws InvalidHintValue {
            // The value is matched against the Strategy constants by parseEnum.
            return new BaseHint<Strategy>(NAME, parseEnum(NAME, value, Strategy.values()));
        }
    }
}
