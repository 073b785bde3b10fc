package com.drasator.stark;

/**
 * An axiom in its RDF form: the statements that express it.
 */
public interface Axiom extends Iterable<Statement> {

    /**
     * A class expression in its RDF form: the statements that express it and the node that names it.
     */
    interface ClassExpression extends Iterable<Statement> {

        /**
         * The node of the class expression: the class IRI, or the blank node of a complex expression.
         */
        Resource mainNode();
    }
}
