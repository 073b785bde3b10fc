/*
 * Builds parser option sets whose strict or lax base preset is chosen by the STRICT_PARSING
 * option, with the caller's options copied on top. Loading the class registers a rule-aware TriG
 * parser and a Turtle variant of it with RDFParsers. That happens before strict, lax, defaults or
 * create can first run, since they are static members of this class.
 */
package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.TrigParserWithRules;

import javax.annotation.Nonnull;

public final class ParserConfigs {

    public static final Option<Boolean>  STRICT_PARSING;

    /**
     * Registers the rule-aware TriG parser for both TriG and Turtle.
     */
    static {
        RDFParsers.register(new TrigParserWithRules());

        // The local subclass only changes the reported format, so the same rule-aware parsing
        // handles Turtle input.
        class TurtleParserWithRules extends TrigParserWithRules {
            @Override
            @Nonnull
            public RDFFormat format() {
                return RDFFormats.TURTLE;
            }
        }

        RDFParsers.register(new TurtleParserWithRules());

        STRICT_PARSING = Option.create("strict.parsing", true);
    }

    private ParserConfigs() {
        // Throws so that even reflective instantiation fails, because the class holds only static
        // members.
        throw new AssertionError();
    }

    public static Options strict() {
        return create(Options.of(STRICT_PARSING, true));
    }

    public static Options lax() {
        return create(Options.of(STRICT_PARSING, false));
    }

    public static Options defaults() {
        return create(Options.create());
    }

    public static Options create(final Options theOptions) {
        final boolean isStrict = theOptions.is(STRICT_PARSING);
        final Options aOptions = isStrict ? ParserOptions.strict() : ParserOptions.lax();
        // The caller's options are copied after the preset is chosen, so they override any preset
        // value with the same option.
        aOptions.setAll(theOptions);

        // don't automatically normalize datatypes
        aOptions.set(ParserOptions.NORMALIZE_DATATYPES, false);

        return aOptions;
    }
}
