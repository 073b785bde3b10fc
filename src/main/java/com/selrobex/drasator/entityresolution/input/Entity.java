/*
 * Holds one entity's id and a map from attribute names to values. Attributes keep insertion order,
 * and adding a name again replaces its value. The map constructor copies the given entries, so
 * later changes to the caller's map do not reach the entity. getAttributes returns a read-only
 * view that still reflects later addAttribute calls. equals and hashCode cover both id and
 * attributes, and map equality ignores order.
 */
package com.selrobex.drasator.entityresolution.input;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One entity given to entity resolution: its id (the entity's IRI) and its attributes, each a
 * name and a value, compared with those of other entities.
 */
public class Entity {

    private final String id;

    private final Map<String, String> attributes = new LinkedHashMap<>();

    public Entity(final String theId) {
        this.id = theId;
    }

    public Entity(final String theId, final Map<String, String> theAttributes) {
        this(theId);
        this.attributes.putAll(theAttributes);
    }

    public String getId() {
        return this.id;
    }

    public void addAttribute(final String theName, final String theValue) {
        this.attributes.put(theName, theValue);
    }

    public Map<String, String> getAttributes() {
        return Collections.unmodifiableMap(this.attributes);
    }

    @Override
    public boolean equals(final Object theOther) {
        if (this == theOther) {
            return true;
        }
        if (!(theOther instanceof Entity)) {
            return false;
        }
        final Entity aOther = (Entity) theOther;
        return Objects.equals(this.id, aOther.id) && this.attributes.equals(aOther.attributes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.id, this.attributes);
    }

    @Override
    public String toString() {
        return "Entity{id='" + this.id + "', attributes=" + this.attributes + '}';
    }
}
