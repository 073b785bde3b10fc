/*
 * Base type for every RDF term, with static helpers that give a term's lexical form by checking
 * its concrete kind. The form is a literal's label, a blank node's id, and otherwise the object's
 * toString.
 */
package com.drasator.stark;

import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * An RDF value: an {@link IRI}, a {@link BNode}, a {@link Literal} or an embedded {@link Statement}.
 */
public interface Value extends Serializable {

    /**
     * The lexical form of a value: the label of a literal, the id of a blank node, the string of an IRI.
     */
    @Nonnull
    static String lex(@Nonnull final Value theValue) {
        if (theValue instanceof Literal) {
            return ((Literal) theValue).label();
        }
        else if (theValue instanceof BNode) {
            return ((BNode) theValue).id();
        }
        else {
            // IRIs and embedded statements both reach this branch, so their lexical form is
            // whatever their toString returns.
            return theValue.toString();
        }
    }

    /**
     * The length of the lexical form of the value, see {@link #lex(Value)}.
     */
    static int lexLength(@Nonnull final Value theValue) {
        return lex(theValue).length();
    }
}
