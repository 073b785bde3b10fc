/*
 * Callback interface receiving each prefix and namespace IRI pair declared in parsed RDF.
 */
package com.selrobex.common.rdf.rio;

/**
 * Receives the namespaces declared in parsed RDF.
 */
public interface RDFNamespaceHandler {

    void handleNamespace(String thePrefix, String theIRI);
}
