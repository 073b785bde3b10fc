package com.selrobex.drasator.index;

/**
 * Counts of the index entries per first value, in a unary order (S, P, O, with or without context).
 */
public interface UnaryIndex extends NaryCountIndex<UnaryCount> {
}
