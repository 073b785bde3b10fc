/*
 * Lets an entity that was rebuilt from stored RDF report whether reading it converted an older
 * form. By default it reports no conversion.
 */
package com.selrobex.drasator.virtual.rdfio;

/**
 * An entity read from its stored RDF that may have been converted from an older form while it
 * was read; the registry then stores it again in the new form.
 */
public interface Upgradeable {

    /**
     * @return whether the entity was converted from an older stored form
     */
    default boolean isUpgraded() {
        return false;
    }
}
