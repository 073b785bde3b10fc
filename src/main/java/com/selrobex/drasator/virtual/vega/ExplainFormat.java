/*
 * Lists what a virtual query's explanation prints for each source query: the relational plan, the
 * native text, or both.
 */
package com.selrobex.drasator.virtual.vega;

/**
 * What the explanation of a virtual graph query shows for each query sent to the source: the
 * relational plan, the native query (SQL, a MongoDB pipeline, ...), or both. Set with the
 * virtual graph's explain.format option.
 */
public enum ExplainFormat {
    REL_QUERY,
    NATIVE_QUERY,
    REL_AND_NATIVE
}
