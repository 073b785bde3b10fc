/*
 * Field names shared by the JSON writers, which use them unqualified by implementing this
 * interface.
 */
package com.drasator.stark.query.io.json;

/**
 * The field names of the <a href="https://www.w3.org/TR/sparql11-results-json/">SPARQL query results JSON
 * format</a>.
 */
public interface SPARQLJSONConstants {

    String HEAD = "head";

    String VARS = "vars";

    String LINK = "link";

    String RESULTS = "results";

    String BINDINGS = "bindings";

    String BOOLEAN = "boolean";

    String TYPE = "type";

    String VALUE = "value";

    /**
     * The JSON key is the prefixed name xml:lang.
     */
    String LANG = "xml:lang";

    String DATATYPE = "datatype";
}
