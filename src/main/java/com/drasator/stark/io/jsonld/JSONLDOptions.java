package com.drasator.stark.io.jsonld;

import com.selrobex.common.base.Option;

/**
 * Options for JSON-LD
 *
 */
public final class JSONLDOptions {

    /**
     * When set to <code>true</code> e.g. ["&lt;http://example.org/doc&gt;"] instead of
     * "&lt;http://example.org/doc&gt;" when a JSON-LD property has only one value. Defaults to
     * <code>true</code>.
     *
     */
    @Deprecated
    public static final Option<Boolean> COMPACT_ARRAYS = Option.create("stark.io.jsonld.compactarrays", true);

    /**
     * When set to <code>true</code>, convert JSON-LD to its minimal representation. When
     * <code>false</code>, convert to generalized JSON-LD form.
     *
     */
    @Deprecated
    public static final Option<Boolean> OPTIMIZE = Option.create("stark.io.jsonld.optimize", false);
    /**
     * Option to indicate if native JSON datatypes should be used for xsd:boolean,
     * xsd:integer, and xsd:double (the RDF representation should be retained regardless).
     */
    public static final Option<Boolean> USE_NATIVE_TYPES = Option.create("stark.io.jsonld.usenativetypes", true);

    /**
     * Option to indicate if rdf:type should be used. Defaults to <code>false</code>.
     */
    public static final Option<Boolean> USE_RDF_TYPE = Option.create("stark.io.jsonld.userdftype", false);

    /**
     * The {@link JSONLDMode} to use when writing JSONLD. Defaults to
     * {@link JSONLDMode#EXPAND}
     *
     */
    @Deprecated
    public static final Option<JSONLDMode> JSONLD_MODE = Option.create("stark.io.jsonld.mode", JSONLDMode.EXPAND);
}
