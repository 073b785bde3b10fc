package com.selrobex.memory.structure.impl.hashtable.spilling;

/**
 * The spilling part of a hash set: keys with one value.
 */
public interface ConventionalSpillingSupportedHashSet extends ConventionalSpillingSupportedHashCollection {
}
