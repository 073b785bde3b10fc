package com.selrobex.drasator.metadata;

/**
 * A class that declares {@link MetaProperty properties} as its static fields; {@link MetaProperties#register(Class)}
 * registers them.
 */
public interface MetaPropertyProvider {
}
