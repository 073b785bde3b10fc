/*
 * Declares what the registry needs from a persistable entity: a unique name, its statements, its
 * type and the entities it depends on, with upgrade state inherited from Upgradeable. The static
 * helpers build statement sets for toRdf implementations, either skipping or rejecting a missing
 * object.
 */
package com.selrobex.drasator.virtual.rdfio;

import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>Object that can be rendered in RDF</p>
 */
public interface ToRdf extends Upgradeable {
    /**
     * The name of the object. This must be unique within the system and is used to
     * lookup the object.
     */
    public IRI getEntityName();

    /**
     * The registry copies these, adds its own type and dependsOn triples, and stores them all in
     * the graph named by getEntityName.
     */
    Set<Statement> toRdf();

    /**
     * The "type" of the object.
     */
    public IRI getType();

    /**
     * Return all dependencies of this object
     */
    public default Set<ToRdf> getDependencies() {
        // With no dependencies, the registry writes no dependsOn triples and the entity never
        // blocks removal of another.
        return Collections.emptySet();
    }

    /**
     * Returns a new set holding only entities of the given runtime class.
     */
    public static <T> Set<T> instances(Set<ToRdf> theEntities, Class<T> theClazz) {
        return theEntities.stream()
                          .filter(theClazz::isInstance)
                          .map(theClazz::cast)
                          .collect(Collectors.toSet());
    }

    public static void addNullableObject(Set<Statement> statements, IRI subject,
                                   IRI predicate, String object, IRI context) {
        // A null object is skipped silently, whereas add rejects it.
        if (object != null) {
            statements.add(Values.statement(subject, predicate, Values.literal(object), context));
        }
    }

    public static void addNullableObject(Set<Statement> statements, IRI subject,
        IRI predicate, String object) {
        if (object != null) {
            statements.add(Values.statement(subject, predicate, Values.literal(object)));
        }
    }

    public static void add(Set<Statement> statements, IRI subject,
                                         IRI predicate, String object) {
        add(statements, subject, predicate, Values.literal(object));
    }

    public static void add(Set<Statement> statements, IRI subject, IRI predicate, Value object) {
        // Throws NullPointerException with a message naming the subject and predicate, so a
        // missing required value fails before reaching the index.
        Preconditions.checkNotNull(object, "%s is missing value for %s", subject, predicate);
        statements.add(Values.statement(subject, predicate, object));
    }
}
