package com.selrobex.drasator.plan.filter.functions;

/**
 * Marks a function whose result is always an IRI.
 */
public interface ReturnsIRI {
}
