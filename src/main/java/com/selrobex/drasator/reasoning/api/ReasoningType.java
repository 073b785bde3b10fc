package com.selrobex.drasator.reasoning.api;

import java.util.Arrays;

/**
 * The different reasoning styles supported by Drasator.
 * </p>
 * These may variously correspond to W3C profiles (or proposals), or internal inferencing
 * installations defined by Drasator.
 * </p>
 * If REASONING is OFF, then no inference will take place
 * </p>
 */
public enum ReasoningType {

    /**
     * indicates that no form of reasoning should be used regardless of whether an ontology has been specified
     */
    NONE {
        @Override
        public boolean isSchemaReasoning() {
            return false;
        }
    },

    /**
     * indicates that inference should be performed for owl:sameAs but no other reasoning should be enabled
     */
    SAMEAS {
        @Override
        public boolean isSchemaReasoning() {
            return false;
        }
    },

    /**
     * indicates that RDFS inference is performed
     */
    RDFS,

    /**
     * requests QL with OWL marker
     */
    QL,

    /**
     * requests EL with OWL marker
     */
    EL,

    /**
     * Requests RL with OWL marker
     */
    RL,

    /**
     * Full expressive power of OWL.
     *
     * @deprecated
     */
    @Deprecated(since = "9.0")
    DL,

    /**
     * Request SL reasoning.
     */
    SL;

    /**
     * Every constant reports schema reasoning except NONE and SAMEAS, which override this method
     * to return false.
     */
    public boolean isSchemaReasoning() {
        return true;
    }

    /**
     * Returns the constant names separated by ", ", for example "NONE, SAMEAS, RDFS, QL, EL, RL,
     * DL, SL". The deprecated DL is included.
     */
    public static String labels() {
        final String aStr = Arrays.toString(ReasoningType.values());

        // strip off the [, ], remaining will be separated by ",", original label values will not have them so it works ok.
        return aStr.substring(1, aStr.length() - 1);
    }
}
