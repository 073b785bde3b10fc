/*
 * Names the mapping syntaxes a virtual graph may use and parses an option's text into one,
 * ignoring case and accepting two extra names for SMS1.
 */
package com.selrobex.drasator.virtual.api;

/**
 * The syntaxes of virtual graph mappings (the mappings.syntax option): SMS2, SMS1 (Turtle with
 * column templates) and R2RML.
 */
public enum VirtualGraphMappingSyntax {
    SMS2,
    SMS1,
    R2RML;

    /**
     * @return the syntax of the given name, in any case; "SMS" and the older "DRASATOR" name SMS1
     * @throws IllegalArgumentException for an unknown name
     */
    public static VirtualGraphMappingSyntax get(String theName) {
        // Exact enum names are tried first, so "sms2" gives SMS2 before any alias is checked. A
        // null name matches nothing here or below and ends in the exception.
        for (VirtualGraphMappingSyntax aSyntax : values()) {
            if (aSyntax.name().equalsIgnoreCase(theName)) {
                return aSyntax;
            }
        }
        if ("SMS".equalsIgnoreCase(theName) || "DRASATOR".equalsIgnoreCase(theName)) {
            return SMS1;
        }
        throw new IllegalArgumentException("Unknown mappings syntax: " + theName);
    }
}
