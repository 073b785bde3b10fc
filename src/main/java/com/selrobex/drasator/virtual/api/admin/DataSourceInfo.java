package com.selrobex.drasator.virtual.api.admin;

import com.drasator.stark.IRI;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Data source information for the admin portal.
 */
public class DataSourceInfo {

    private final IRI mEntityName;
    private final String mName;
    private final boolean mSharable;
    private final boolean mAvailable;
    private final String mType;

    public DataSourceInfo(final IRI entityName, final boolean sharable, final boolean available, final String type) {
        // Throws IllegalArgumentException when the IRI text lacks the prefix, which also keeps the
        // substring below in range.
        Preconditions.checkArgument(entityName.toString().startsWith("data-source://"));
        mEntityName = entityName;
        mName = entityName.toString().substring("data-source://".length());
        mSharable = sharable;
        mAvailable = available;
        mType = type;
    }

    public IRI getEntityName() {
        return mEntityName;
    }

    public String getName() {
        return mName;
    }

    public boolean isSharable() {
        return mSharable;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        // Yields text such as sales(private, unavailable) followed by a space and the type.
        return mName +
                (mSharable ? "(shared, " : "(private, ") +
                (mAvailable ? "available)" : "unavailable)") +
                " " + mType;
    }
}
