/*
 * Defines three query hints that tune reasoning: the query rewriting strategy, how the optimizer
 * pushes patterns under reasoning operators, and whether the reasoner puts a DISTINCT on top of
 * the plan. Each hint class turns its string value into an enum constant with parseEnum and wraps
 * it in a BaseHint under its own NAME. One shared instance of each class is exposed as a public
 * constant.
 */
package com.selrobex.drasator.reasoning.hints;

import com.selrobex.drasator.query.hints.BaseHint;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.InvalidHintValue;
import com.selrobex.drasator.query.hints.RegisteredHint;
import com.selrobex.drasator.query.hints.Toggle;
import com.selrobex.drasator.reasoning.RewritingStrategy;

public class ReasoningHints {

    public static final class Rewriting extends RegisteredHint.Abstract<RewritingStrategy> {

        public static final String NAME = "reasoning.rewriting";

        public Rewriting() {
            super(NAME, "Specifies how query rewriting should be done:\n" +
                        "per_scope: all triple patterns as a group (default)\n" +
                        "per_pattern: each triple pattern individually (results in smaller rewritings in some cases)");
        }

        @Override
        public Hint<RewritingStrategy> create(final String theStr) throws InvalidHintValue {
            // Matches the string against the RewritingStrategy constants and wraps the result in a
            // hint under the same NAME the definition was built with.
            return new BaseHint<>(NAME, parseEnum(NAME, theStr, RewritingStrategy.values()));
        }
    }

    public static final Rewriting REWRITING_STRATEGY = new Rewriting();

    public static final class PushReasoning extends RegisteredHint.Abstract<PushReasoning.Strategy> {

        public static final String NAME = "push.reasoning";

        /**
         * These three constants are the values a PUSH_REASONING hint can hold; the description
         * passed to the superclass spells out the meaning of each.
         */
        public enum Strategy {
            AGGRESSIVE,
            DEFAULT,
            OFF
        }

        public PushReasoning() {
            super(NAME,    "Specifies how the optimizer should try to patterns under reasoning operators like '?s rdf:type ?type':\n"
                         + "aggressive: always push the one which looks the most selective\n"
                         + "default: the optimizer will decide based on any available criteria\n"
                         + "off: the optimization is off");
        }

        @Override
        public Hint<Strategy> create(final String theStr) throws InvalidHintValue {
            return new BaseHint<>(NAME, parseEnum(NAME, theStr, Strategy.values()));
        }
    }

    public static final PushReasoning PUSH_REASONING = new PushReasoning();

    public static final class ReasoningDistinct extends RegisteredHint.Abstract<Toggle> {

        public static final String NAME = "reasoning.distinct";

        public ReasoningDistinct() {
            super(NAME, "If off, the reasoner will not place a DISTINCT operator on top of the query plan");
        }

        @Override
        public Hint<Toggle> create(final String theStr) throws InvalidHintValue {
            // Uses the shared Toggle constants, so this hint's value is a toggle state rather than
            // a type of its own.
            return new BaseHint<>(NAME, parseEnum(NAME, theStr, Toggle.values()));
        }

        /**
         * Overrides the inherited answer so that this hint is reported as retained after term
         * replacement.
         */
        @Override
        public boolean retainedAfterTermReplacement() {
            return true;
        }
    }

    public static final ReasoningDistinct REASONING_DISTINCT = new ReasoningDistinct();
}
