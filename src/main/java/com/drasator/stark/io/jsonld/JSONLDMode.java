/*
 * Names the three JSON-LD document forms as constants.
 */
package com.drasator.stark.io.jsonld;

/**
 * The forms of JSON-LD documents.
 */
public enum JSONLDMode {
    EXPAND,
    COMPACT,
    FLATTEN
}
