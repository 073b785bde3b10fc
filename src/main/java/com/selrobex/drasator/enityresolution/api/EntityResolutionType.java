package com.selrobex.drasator.enityresolution.api;

/**
 * The kinds of entity resolution a client can ask for. The name travels as the
 * drasator.er.provider.type option.
 */
public enum EntityResolutionType {
    /**
     * Matches entities by the similarity of their attribute values, with no labelled pairs to
     * learn from.
     */
    UNSUPERVISED
}
