/*
 * Element and attribute names that the XML results parsers match as plain strings.
 */
package com.drasator.stark.query.io.xml;

/**
 * The names of the elements and attributes of the
 * <a href="https://www.w3.org/TR/rdf-sparql-XMLres/">SPARQL query results XML format</a>.
 */
public interface SPARQLXMLConstants {

    String NAMESPACE = "http://www.w3.org/2005/sparql-results#";

    String ROOT_TAG = "sparql";

    String HEAD_TAG = "head";

    String VAR_TAG = "variable";

    String VAR_NAME_ATT = "name";

    String LINK_TAG = "link";

    String HREF_ATT = "href";

    String BOOLEAN_TAG = "boolean";

    String RESULT_SET_TAG = "results";

    String RESULT_TAG = "result";

    String BINDING_TAG = "binding";

    String BINDING_NAME_ATT = "name";

    String URI_TAG = "uri";

    String BNODE_TAG = "bnode";

    String LITERAL_TAG = "literal";

    /**
     * This is a prefixed name. SimpleSAXParser keys attributes by qualified name, so the attribute
     * is looked up exactly as written.
     */
    String LITERAL_LANG_ATT = "xml:lang";

    String LITERAL_DATATYPE_ATT = "datatype";

    /**
     * An embedded triple, with its {@code s}, {@code p}, {@code o} (and {@code g}) elements.
     */
    String STATEMENT_TAG = "statement";

    /**
     * SPARQLResultsSAXParser handles this exactly like statement, pushing and popping a term list
     * for it.
     */
    String TRIPLE_TAG = "triple";
}
