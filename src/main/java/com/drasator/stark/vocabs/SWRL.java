/*
 * Holds the SWRL namespace and IRIs of the terms that describe rules in RDF, built with Values.iri
 * when the class loads. They cover the Imp rule class with its head and body, the atom classes,
 * the AtomList type, and the properties that link an atom to its predicate, built-in and
 * arguments.
 */
package com.drasator.stark.vocabs;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The SWRL vocabulary.
 */
public final class SWRL {

    public static final String NAMESPACE = "http://www.w3.org/2003/11/swrl#";

    /**
     * Field names keep the case of the local names, lower case for properties and capitalized for
     * classes, unlike the upper-case constants elsewhere.
     */
    public static final IRI propertyPredicate = Values.iri(NAMESPACE, "propertyPredicate");

    public static final IRI head = Values.iri(NAMESPACE, "head");

    public static final IRI dataRange = Values.iri(NAMESPACE, "dataRange");

    public static final IRI classPredicate = Values.iri(NAMESPACE, "classPredicate");

    /**
     * Both builtin, a property, and Builtin, a class, exist; they differ only by case, so pick the
     * one meant.
     */
    public static final IRI builtin = Values.iri(NAMESPACE, "builtin");

    public static final IRI body = Values.iri(NAMESPACE, "body");

    public static final IRI arguments = Values.iri(NAMESPACE, "arguments");

    public static final IRI argument1 = Values.iri(NAMESPACE, "argument1");

    public static final IRI argument2 = Values.iri(NAMESPACE, "argument2");

    public static final IRI Variable = Values.iri(NAMESPACE, "Variable");

    public static final IRI SameIndividualAtom = Values.iri(NAMESPACE, "SameIndividualAtom");

    public static final IRI IndividualPropertyAtom = Values.iri(NAMESPACE, "IndividualPropertyAtom");

    public static final IRI Imp = Values.iri(NAMESPACE, "Imp");

    public static final IRI DifferentIndividualsAtom = Values.iri(NAMESPACE, "DifferentIndividualsAtom");

    public static final IRI DatavaluedPropertyAtom = Values.iri(NAMESPACE, "DatavaluedPropertyAtom");

    public static final IRI DataRangeAtom = Values.iri(NAMESPACE, "DataRangeAtom");

    public static final IRI ClassAtom = Values.iri(NAMESPACE, "ClassAtom");

    public static final IRI BuiltinAtom = Values.iri(NAMESPACE, "BuiltinAtom");

    public static final IRI Builtin = Values.iri(NAMESPACE, "Builtin");

    public static final IRI AtomList = Values.iri(NAMESPACE, "AtomList");

    private SWRL() {
        throw new AssertionError();
    }
}
