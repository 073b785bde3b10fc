package com.selrobex.common.rdf.model;

import com.drasator.stark.Value;

/**
 * Marks the values that exist only while a query runs (e.g. arrays, paths): they get temporary ids in the query's
 * dictionary and are never stored.
 */
public interface TransientValue extends Value {
}
