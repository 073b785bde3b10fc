/*
 * Holds the OWL terms as IRI constants built from one namespace string, and gathers them into a
 * fixed set by reflection when the class is loaded. collect scans the class's own declared fields
 * and keeps the static ones whose declared type is exactly IRI. That is why the String NAMESPACE
 * and the Set ALL stay out of the result. Adding a term needs only a new static IRI field, as long
 * as it is declared above ALL. The class cannot be instantiated.
 */
package com.drasator.stark;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * The OWL vocabulary.
 */
public final class OWL {

    /**
     * Declared as a String, so the reflective scan in collect skips it even though it is static.
     */
    public static final String NAMESPACE = "http://www.w3.org/2002/07/owl#";

    public static final IRI ANNOTATIONPROPERTY = Values.iri(NAMESPACE, "AnnotationProperty");

    public static final IRI ASYMMETRIC = Values.iri(NAMESPACE, "AsymmetricProperty");

    public static final IRI BACKWARDCOMPATIBLEWITH = Values.iri(NAMESPACE, "backwardCompatibleWith");

    public static final IRI BOTTOM_DATA_PROPERTY = Values.iri(NAMESPACE, "bottomDataProperty");

    public static final IRI BOTTOM_OBJECT_PROPERTY = Values.iri(NAMESPACE, "bottomObjectProperty");

    public static final IRI CLASS = Values.iri(NAMESPACE, "Class");

    public static final IRI DATATYPEPROPERTY = Values.iri(NAMESPACE, "DatatypeProperty");

    public static final IRI DEPRECATED = Values.iri(NAMESPACE, "deprecated");

    public static final IRI DEPRECATEDCLASS = Values.iri(NAMESPACE, "DeprecatedClass");

    public static final IRI DEPRECATEDPROPERTY = Values.iri(NAMESPACE, "DeprecatedProperty");

    public static final IRI DISJOINTWITH = Values.iri(NAMESPACE, "disjointWith");

    public static final IRI DISJOINT_DATA_PROPERTIES = Values.iri(NAMESPACE, "disjointDataProperties");

    public static final IRI DISJOINT_OBJECT_PROPERTIES = Values.iri(NAMESPACE, "disjointObjectProperties");

    public static final IRI EQUIVALENTCLASS = Values.iri(NAMESPACE, "equivalentClass");

    public static final IRI EQUIVALENTPROPERTY = Values.iri(NAMESPACE, "equivalentProperty");

    public static final IRI FUNCTIONALPROPERTY = Values.iri(NAMESPACE, "FunctionalProperty");

    public static final IRI IMPORTS = Values.iri(NAMESPACE, "imports");

    public static final IRI INCOMPATIBLEWITH = Values.iri(NAMESPACE, "incompatibleWith");

    public static final IRI INVERSEFUNCTIONALPROPERTY = Values.iri(NAMESPACE, "InverseFunctionalProperty");

    public static final IRI INVERSEOF = Values.iri(NAMESPACE, "inverseOf");

    public static final IRI IRREFLEXIVE = Values.iri(NAMESPACE, "IrreflexiveProperty");

    public static final IRI NAMED_INDIVIDUAL = Values.iri(NAMESPACE, "NamedIndividual");

    public static final IRI NOTHING = Values.iri(NAMESPACE, "Nothing");

    public static final IRI OBJECTPROPERTY = Values.iri(NAMESPACE, "ObjectProperty");

    public static final IRI ONTOLOGY = Values.iri(NAMESPACE, "Ontology");

    public static final IRI PRIORVERSION = Values.iri(NAMESPACE, "priorVersion");

    public static final IRI PROPERTY_DISJOINT_WITH = Values.iri(NAMESPACE, "propertyDisjointWith");

    public static final IRI REFLEXIVE = Values.iri(NAMESPACE, "ReflexiveProperty");

    public static final IRI SAMEAS = Values.iri(NAMESPACE, "sameAs");

    public static final IRI SYMMETRICPROPERTY = Values.iri(NAMESPACE, "SymmetricProperty");

    public static final IRI THING = Values.iri(NAMESPACE, "Thing");

    public static final IRI TOP_DATA_PROPERTY = Values.iri(NAMESPACE, "topDataProperty");

    public static final IRI TOP_OBJECT_PROPERTY = Values.iri(NAMESPACE, "topObjectProperty");

    public static final IRI TRANSITIVEPROPERTY = Values.iri(NAMESPACE, "TransitiveProperty");

    public static final IRI VERSIONINFO = Values.iri(NAMESPACE, "versionInfo");

    /**
     * Must stay below every IRI constant. Static fields are initialized in declaration order, so a
     * constant declared after this line would still be null when collect reads it, and
     * ImmutableSet builders reject null elements.
     */
    private static final Set<IRI> ALL = collect();

    /**
     * All the terms of the OWL vocabulary declared here.
     */
    public static Set<IRI> all() {
        // Returns the same immutable set on every call, so callers cannot add or remove terms.
        return ALL;
    }

    /**
     * Runs once, from the static initializer of ALL.
     */
    private static Set<IRI> collect() {
        final ImmutableSet.Builder<IRI> aBuilder = ImmutableSet.builder();
        // getDeclaredFields returns private and public fields alike but not inherited ones. Its
        // order is unspecified, so the set's iteration order should not be relied on.
        for (Field aField : OWL.class.getDeclaredFields()) {
            // The type test is exact equality, so a field declared with a subtype or supertype of
            // IRI is not collected.
            if (Modifier.isStatic(aField.getModifiers()) && aField.getType() == IRI.class) {
                try {
                    // A null receiver is accepted for static fields; the fields are this class's
                    // own, so reflective access is permitted.
                    aBuilder.add((IRI) aField.get(null));
                }
                catch (IllegalAccessException e) {
                    // Thrown during class initialization, this would surface to the first user of
                    // OWL as an ExceptionInInitializerError.
                    throw new IllegalStateException(e);
                }
            }
        }
        return aBuilder.build();
    }

    /**
     * Throwing here also blocks instances made through reflection.
     */
    private OWL() {
        throw new AssertionError();
    }
}
