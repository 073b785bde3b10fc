/*
 * SearchUtils negates comparison results for DESC and uses them unchanged otherwise.
 */
package com.selrobex.memory.structure.sort;

/**
 * The direction a sorted collection is ordered in.
 */
public enum SortOrder {
    ASC,
    DESC
}
