/*
 * Defines query hints for virtual graph evaluation. Three registered hints parse a string value
 * into an enum constant: how unions become SQL, the virtual transparency toggle, and how joins are
 * distributed over unions of virtual graphs. Each create method wraps the parsed constant in a
 * BaseHint keyed by that hint's NAME. Three further hints extend CoreHints.DisableOptimizer and
 * each names one optimizer to turn off.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.query.hints.BaseHint;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.InvalidHintValue;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.selrobex.drasator.query.hints.Toggle;
import com.selrobex.drasator.virtual.opt.DistributeServiceJoins;
import com.selrobex.drasator.virtual.vega.RelUnions;

public class VirtualHints {

    /**
     * This is used to configure the strategy for how unions are translated to SQL when evaluating SPARQL queries.
     */
    public static final UnionStrategy UNION_STRATEGY = new UnionStrategy();
    /**
     * Each shared instance is built once when the class loads and keeps no per-query state; a
     * value becomes a hint only through create.
     */
    public static final VirtualTransparency VIRTUAL_TRANSPARENCY = new VirtualTransparency();
    public static final DistributeJoins DISTRIBUTE_JOINS = new DistributeJoins();

    public static final class UnionStrategy extends RegisteredHint.Abstract<RelUnions.UnionStrategy> {

        /**
         * NAME is used both to register the hint and as the name of every hint that create
         * returns, so the two cannot drift apart.
         */
        public static final String NAME = "vg.union.strategy";

        public UnionStrategy() {
            super(NAME,
                  "How to translate to SQL when the fields for the returned solution can come from multiple mappings:\n" +
                  "coalesced: returns the fields from each mapping in its own field and null for all other fields.\n" +
                  "embedded: creates two fields for each result, one for the field\u2019s type and one for the field\u2019s value.");
        }

        @Override
        public Hint<RelUnions.UnionStrategy> create(String value) throws InvalidHintValue {
            // parseEnum matches the value against every RelUnions.UnionStrategy constant, and
            // create declares InvalidHintValue for values it rejects.
            return new BaseHint<>(NAME, parseEnum(NAME, value, RelUnions.UnionStrategy.values()));
        }
    }

    public static final class VirtualTransparency extends RegisteredHint.Abstract<Toggle> {

        public static final String NAME = "virtual.transparency";

        public VirtualTransparency() {
            super(NAME, "Enables or disables the Virtual Transparency feature");
        }

        @Override
        public Hint<Toggle> create(String value) throws InvalidHintValue {
            // Toggle values are parsed the same way as the union strategy.
            return new BaseHint<>(NAME, parseEnum(NAME, value, Toggle.values()));
        }
    }

    public static final class DistributeJoins extends RegisteredHint.Abstract<DistributeServiceJoins.Strategy> {

        public static final String NAME = "virtual.distribute.joins";

        public DistributeJoins() {
            // The description names ALWAYS, OFF and DEFAULT, but create accepts whatever
            // DistributeServiceJoins.Strategy.values() returns.
            super(NAME, "Options how joins are distributed over unions of VGs. Either whenever possible (ALWAYS), never (OFF), or based on the cost of distributing the join (DEFAULT)");
        }

        @Override
        public Hint<DistributeServiceJoins.Strategy> create(String value) throws InvalidHintValue {
            return new BaseHint<>(NAME, parseEnum(NAME, value, DistributeServiceJoins.Strategy.values()));
        }
    }

    /**
     * Hints to disable optimizers.
     */
    public static final class DisableVirtualCoalesce extends CoreHints.DisableOptimizer {

        public DisableVirtualCoalesce() {
            // This string is the optimizer name passed to the disabling superclass.
            super("virtual.coalesce");
        }
    }

    public static final class DisablePruneVirtualGraphJoins extends CoreHints.DisableOptimizer {

        public DisablePruneVirtualGraphJoins() {
            // Names the optimizer that prunes virtual graph joins.
            super("virtual.prune.joins");
        }
    }

    public static final class DisablePushProjectionsToVirtualServices extends CoreHints.DisableOptimizer {

        public DisablePushProjectionsToVirtualServices() {
            // Names the optimizer that pushes projections into virtual services.
            super("projections.push.vgs");
        }
    }

}
