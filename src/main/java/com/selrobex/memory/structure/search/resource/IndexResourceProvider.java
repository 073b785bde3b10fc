/*
 * Redeclares close without a checked exception, so try-with-resources needs no catch.
 */
package com.selrobex.memory.structure.search.resource;

/**
 * Opens and closes the resources a search reads.
 */
public interface IndexResourceProvider extends AutoCloseable {

    void open();

    @Override
    void close();
}
