/*
 * Maps a server version string to its major release by the text before the first dot. It also
 * tells which majors take the include_type_name mapping parameter.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

/**
 * The major versions of Elasticsearch, which differ in how mappings are asked for and how scripts
 * reach a document's source.
 */
public enum ElasticsearchVersion {
    ES2,
    ES5,
    ES6,
    ES7,
    ES8,
    UNKNOWN;

    /**
     * @return the version of a server's version number, such as 7.10.2
     */
    static ElasticsearchVersion fromString(final String theVersion) {
        // For example, 7.10.2 splits to 7 and gives ES7. Null becomes the empty string, and that
        // or any other major, such as 1 or 9, gives UNKNOWN.
        final String aMajor = theVersion == null ? "" : theVersion.split("\\.")[0];
        switch (aMajor) {
            case "2":
                return ES2;
            case "5":
                return ES5;
            case "6":
                return ES6;
            case "7":
                return ES7;
            case "8":
                return ES8;
            default:
                return UNKNOWN;
        }
    }

    /**
     * @return whether the mapping API takes include_type_name (6.x and 7.x)
     */
    boolean supportsTypeName() {
        return this == ES6 || this == ES7;
    }
}
