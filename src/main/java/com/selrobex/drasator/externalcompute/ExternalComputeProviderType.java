/*
 * Each constant stores a name equal to its own identifier, so toString gives the same text as
 * name(). equalsName("EMR_SERVERLESS") is true only for EMR_SERVERLESS; any other spelling,
 * including one with surrounding spaces, matches no constant.
 */
package com.selrobex.drasator.externalcompute;

/**
 * The platforms that run external compute jobs. The name given by toString is the one stored
 * under drasator.external.compute.platform in a compute data source's properties, and
 * equalsName reads it back.
 */
public enum ExternalComputeProviderType {
    DATABRICKS("DATABRICKS"),
    SPARK("SPARK"),
    EMR_SERVERLESS("EMR_SERVERLESS");

    private final String name;

    ExternalComputeProviderType(String name) {
        this.name = name;
    }

    /**
     * The comparison is exact and case-sensitive, and null gives false.
     */
    public boolean equalsName(String otherName) {
        return name.equals(otherName);
    }

    @Override
    public String toString() {
        return this.name;
    }
}
