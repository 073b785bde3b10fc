package com.selrobex.common.base;

/**
 * An object holding resources that must be released explicitly once it is no longer used.
 */
public interface Disposable {

    /**
     * Releases the resources of this object; it must not be used afterwards.
     */
    void dispose();
}
