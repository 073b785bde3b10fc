/*
 * Reads and writes one named database's options through a SystemInfo, looking the database up
 * again on every call instead of caching it. Reads throw when no database has that name, but when
 * reading the options themselves fails they log and fall back to empty metadata or the property's
 * default. Writes go straight to SystemInfo.set.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A ConnectableMetadata implementation which delegates to the {@link com.selrobex.drasator.SystemInfo}.
 *
 */
public final class SystemInfoConnectableMetadata implements ConnectableMetadata {

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfoConnectableMetadata.class);

    private final SystemInfo mSystemInfo;

    private final String mName;

    public SystemInfoConnectableMetadata(SystemInfo theSystemInfo, String theName) {
        mSystemInfo = theSystemInfo;
        mName = theName;
    }

    @Override
    public Metadata get() {
        // A fresh lookup on each call, so the result reflects the latest info; null means no
        // database has this name.
        IndexInfo info = mSystemInfo.getInfo(mName);
        if (info == null) {
            throw new DrasatorException("Cannot retrieve options for the database");
        }
        try {
            // The options are copied and then made immutable, so the caller cannot change the
            // stored options through the result.
            return info.getOptions().copy().immutable();
        } catch (DrasatorException e) {
            // log the error, but return an empty metadata object
            LOGGER.error("There was an error while trying to retrieve the options for the database '{}'", mName);
            // Callers cannot tell this fallback from a database that genuinely has no options set.
            return Metadata.empty();
        }
    }

    @Override
    public <V> V get(MetaProperty<V> theProperty) {
        IndexInfo info = mSystemInfo.getInfo(mName);
        if (info == null) {
            throw new DrasatorException("Cannot retrieve options for the database");
        }
        try {
            return info.getOptions().get(theProperty);
        } catch (DrasatorException e) {
            LOGGER.error("There was an error while trying to retrieve the options for the database '{}'", mName);
            // A failed read yields the property's default value, exactly as if the option had
            // never been set.
            return theProperty.getDefaultValue();
        }
    }

    @Override
    public <V> void set(MetaProperty<V> theProperty, V theValue)
        throws DrasatorException {

        // The boolean returned by SystemInfo.set is dropped, so an option that was not persisted
        // goes unreported here.
        mSystemInfo.set(mName, theProperty, theValue);
    }

    @Override
    public void setAll(Metadata theMetadata) throws DrasatorException {
        // Properties are set one at a time, so a failure partway through leaves the earlier ones
        // already written.
        for (MetaProperty<Object> aProp : theMetadata) {
            set(aProp, theMetadata.get(aProp));
        }
    }
}
