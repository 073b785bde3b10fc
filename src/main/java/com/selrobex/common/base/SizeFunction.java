/*
 * Callers supply the byte size of an object's serialized form.
 */
package com.selrobex.common.base;

/**
 * Gives the size in bytes of the serialized form of an object.
 */
public interface SizeFunction<T> {

    int sizeOf(T theObject);
}
