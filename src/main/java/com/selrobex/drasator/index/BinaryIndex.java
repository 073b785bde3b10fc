package com.selrobex.drasator.index;

/**
 * Counts of the index entries per pair of leading values, in a binary order (SP, PO, OS ...).
 */
public interface BinaryIndex extends NaryCountIndex<BinaryCount> {
}
