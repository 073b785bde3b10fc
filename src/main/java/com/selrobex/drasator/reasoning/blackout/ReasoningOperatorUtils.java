/*
 * Turns knowledge-base entities and fixed OWL vocabulary into sets of IRIs for reasoning
 * operators. The property and class getters copy the knowledge base's entities into a fresh set,
 * drop built-in top or bottom entities where applicable, and map each remaining entity to an IRI
 * by its name. The remaining getters return fixed sets of OWL terms. Every call builds a new set.
 */
package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.builtins.Classes;
import com.clarkparsia.pellet.api.term.builtins.DataProperties;
import com.clarkparsia.pellet.api.term.builtins.ObjectProperties;
import com.clarkparsia.pellet.api.term.entity.NamedEntity;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

abstract class ReasoningOperatorUtils {
    /**
     * Throwing here also stops instantiation through reflection. The class is only a holder for
     * static helpers.
     */
    private ReasoningOperatorUtils() {
        throw new AssertionError();
    }

    static Set<IRI> getObjectProperties(KnowledgeBase theKB) {
        Set<NamedEntity> aProperties = Sets.newHashSet();
        aProperties.addAll(theKB.getObjectProperties());
        // The built-in top and bottom object properties are removed so that only declared
        // properties are returned.
        aProperties.remove(ObjectProperties.TOP);
        aProperties.remove(ObjectProperties.BOTTOM);

        return getURIs(aProperties);
    }

    static Set<IRI> getDataProperties(KnowledgeBase theKB) {
        Set<NamedEntity> aProperties = Sets.newHashSet();
        aProperties.addAll(theKB.getDataProperties());
        aProperties.remove(DataProperties.TOP);
        aProperties.remove(DataProperties.BOTTOM);

        return getURIs(aProperties);
    }

    /**
     * Unlike the other property getters, annotation properties are returned without removing any
     * entity.
     */
    static Set<IRI> getAnnotationProperties(KnowledgeBase theKB) {
        Set<NamedEntity> aProperties = Sets.newHashSet();
        aProperties.addAll(theKB.getAnnotationProperties());

        return getURIs(aProperties);
    }

    /**
     * This includes owl:ObjectProperty itself along with the characteristic types an object
     * property may have.
     */
    static Set<IRI> getObjectPropertyCharacteristics() {
        Set<IRI> result = Sets.newHashSet();

        result.add(OWL.OBJECTPROPERTY);
        result.add(OWL.FUNCTIONALPROPERTY);
        result.add(OWL.INVERSEFUNCTIONALPROPERTY);
        result.add(OWL.IRREFLEXIVE);
        result.add(OWL.REFLEXIVE);
        result.add(OWL.ASYMMETRIC);
        result.add(OWL.SYMMETRICPROPERTY);
        result.add(OWL.TRANSITIVEPROPERTY);

        return result;
    }

    static Set<IRI> getDataPropertyCharacteristics() {
        Set<IRI> result = Sets.newHashSet();

        result.add(OWL.DATATYPEPROPERTY);
        result.add(OWL.FUNCTIONALPROPERTY);

        return result;
    }

    static Set<IRI> getMetaClass() {
        return Sets.newHashSet(OWL.CLASS);
    }

    /**
     * Only the built-in Nothing class is removed; Thing is kept if the knowledge base lists it.
     */
    static Set<IRI> getClasses(KnowledgeBase theKB) {
        Set<NamedEntity> aClasses =  Sets.newHashSet();
        aClasses.addAll(theKB.getClasses());
        aClasses.remove(Classes.NOTHING);

        return getURIs(aClasses);
    }

    private static Set<IRI> getURIs(Collection<NamedEntity> theNamedEntities) {
        Set<IRI> result = Sets.newHashSet();

        // Entities are converted by name into a set, so two entities with the same name produce
        // one IRI.
        for(NamedEntity aNamedEntity : theNamedEntities) {
            result.add(Values.iri(aNamedEntity.getName()));
        }

        return result;
    }
}
