package com.selrobex.memory.factory;

import com.selrobex.memory.structure.Collection;

/**
 * Makes the collections of type T that a memory-managed structure creates for its own use.
 *
 * @param <T> the collection type
 */
public interface CollectionFactory<T extends Collection> {
}
