/*
 * Holds a virtual graph's name, data source name, database and availability in final fields, for
 * display in the admin portal. The IRI is not stored but is derived from the name through
 * VirtualGraph.term on each call. toVirtualGraphInfo builds an instance from a VirtualGraph.
 */
package com.selrobex.drasator.virtual.api.admin;

import com.selrobex.drasator.virtual.api.VirtualGraph;

/**
 * A small holder for virtual graph information in the admin portal.
 */
public class VirtualGraphInfo {

    private final String mName;
    private final String mDataSourceName;
    private final String mDatabase;
    private final boolean mAvailable;

    public VirtualGraphInfo(final String name,
                            final String dataSourceName,
                            final String database,
                            final boolean available) {
        super();
        mName = name;
        mDataSourceName = dataSourceName;
        mDatabase = database;
        mAvailable = available;
    }

    public String getName() {
        return mName;
    }

    /**
     * Recomputed on every call from the stored name.
     */
    public String getIri() {
        return VirtualGraph.term(mName).toString();
    }

    public String getDataSourceName() {
        return mDataSourceName;
    }

    public String getDatabase() {
        return mDatabase;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    @Override
    public String toString() {
        // Only the name is returned, so the data source, database and availability do not appear
        // in this text.
        return mName;
    }
    
    /**
     * Get the VG info for the provided VG.
     */
    public static VirtualGraphInfo toVirtualGraphInfo(VirtualGraph vg) {
        // Returns null for a null graph instead of throwing. A non-null graph must have a non-null
        // data source name, because its toString is called.
        return vg == null ? null : new VirtualGraphInfo(vg.getName(), vg.getDataSourceName().toString(), vg.getDatabase(), vg.isAvailable());
    }
}
