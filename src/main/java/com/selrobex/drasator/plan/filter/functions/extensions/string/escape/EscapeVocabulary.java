package com.selrobex.drasator.plan.filter.functions.extensions.string.escape;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * IRIs under which the escape functions are called in queries; each constant is NS followed by its
 * local name.
 */
public class EscapeVocabulary {

    public static final String NS = "tag:drasator:api:string:escape:";
    /**
     * Each IRI string repeats NS in full, so the namespace and these constants must be changed
     * together.
     */
    public static final IRI csv = Values.iri("tag:drasator:api:string:escape:csv");
    public static final IRI ecmaScript = Values.iri("tag:drasator:api:string:escape:ecmaScript");
    public static final IRI html3 = Values.iri("tag:drasator:api:string:escape:html3");
    public static final IRI html4 = Values.iri("tag:drasator:api:string:escape:html4");
    public static final IRI java = Values.iri("tag:drasator:api:string:escape:java");
    public static final IRI json = Values.iri("tag:drasator:api:string:escape:json");
    public static final IRI xml10 = Values.iri("tag:drasator:api:string:escape:xml10");
    public static final IRI xml11 = Values.iri("tag:drasator:api:string:escape:xml11");
    public static final IRI xsi = Values.iri("tag:drasator:api:string:escape:xsi");

    /**
     * Utility method to get the appropriate prefix declaration (e.g. PREFIX esc: <tag:drasator:api:string:escape:>)
     *
     * @param theLocalName a prefix that you can use in queries referring to the escape function namespace
     * @return a SPARQL prefix declaration
     */
    public static String sparqlPrefix(String theLocalName) {
        // Example: sparqlPrefix("esc") returns "PREFIX esc: <tag:drasator:api:string:escape:> ",
        // with a trailing space so query text can follow directly.
        return "PREFIX " + theLocalName + ": <" + NS + "> ";
    }
}
