/*
 * An IOException for a page id outside the existing pages, with the id in its message.
 */
package com.selrobex.common.io.impl;

import java.io.IOException;

/**
 * Thrown when a page that does not exist is asked for.
 */
public class PageNotFoundException extends IOException {

    private static final long serialVersionUID = 1L;

    public PageNotFoundException(final long thePageID) {
        super("Page not found: " + thePageID);
    }
}
