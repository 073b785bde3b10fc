/*
 * Holds the one JSON factory whose parsers accept relaxed, hand-written JSON; the class is never
 * instantiated.
 */
package com.selrobex.drasator.virtual.vega.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.json.JsonReadFeature;

/**
 * The JSON reading used for JSON data and JSON mapping templates: besides strict JSON it accepts
 * what people write by hand, field names without quotes, single-quoted strings, comments and
 * trailing commas.
 */
public final class JacksonConfig {

    /**
     * Built once when the class loads and shared by every caller that parses with it.
     */
    public static final JsonFactory JSON_FACTORY = JsonFactory.builder()
                                                              .enable(JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES)
                                                              .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES)
                                                              .enable(JsonReadFeature.ALLOW_JAVA_COMMENTS)
                                                              .enable(JsonReadFeature.ALLOW_TRAILING_COMMA)
                                                              .build();

    /**
     * Throws so that even a reflective call cannot create an instance.
     */
    private JacksonConfig() {
        throw new AssertionError();
    }
}
