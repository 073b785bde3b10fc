package com.selrobex.drasator.api.admin;

import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.security.SecurityOptions;
import com.selrobex.drasator.security.SensitiveProperty;
import com.drasator.stark.IRI;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.SetMultimap;

/**
 * Client side implementation of sensitive property manager.
 * This assumes the {@link AdminConnection} of the connection supplied to the constructor has the right permissions to manipulate
 * the sensitive property options, otherwise this will not work.
 * The global property group - ie the group with an empty ("") name - is stored in {@link SecurityOptions#SENSITIVE_PROPERTIES},
 * and all other property groups (including custom groups) are stored in {@link SecurityOptions#SENSITIVE_PROPERTY_GROUPS}
 */
public class DefaultSensitivePropertyManager implements SensitivePropertyManager {

    private final AdminConnection mAdminConnection;
    private final String mDb;
    /**
     * Key "" is the global group and other keys are custom groups. This map is a local copy read
     * once at construction.
     */
    private final SetMultimap<String, IRI> mProperties;

    public DefaultSensitivePropertyManager(final Connection theConnection){
        mAdminConnection = theConnection.admin();
        mDb = theConnection.name();
        mProperties = HashMultimap.create();

        //initialize local mappings
        mAdminConnection.get(mDb, SecurityOptions.SENSITIVE_PROPERTY_GROUPS)
                        .forEach(sp -> mProperties.put(sp.getGroup(), sp.getIRI()));

        final Collection<IRI> aDefaultProps = mAdminConnection.get(mDb, SecurityOptions.SENSITIVE_PROPERTIES);

        // The "" key appears only when the global set is non-empty.
        if(!aDefaultProps.isEmpty()) {
            mProperties.replaceValues("", aDefaultProps);
        }
    }

    @Override
    public Set<String> getGroups() {
        // This returns the multimap's live key view, whereas getProperties returns a copy.
        return mProperties.keySet();
    }

    @Override
    public Set<IRI> getProperties(final String theGroup) {
        return ImmutableSet.copyOf(mProperties.get(theGroup));
    }

    @Override
    public boolean removeGroup(final String theGroup) {
        if(mProperties.containsKey(theGroup)) {
            // Replacing with an empty set removes the key locally, and that removal is persisted.
            setProperties(theGroup, Collections.emptySet());
            return true;
        }

        return false;
    }

    @Override
    public void setProperties(final String theGroup, final Set<IRI> theProperties) {
        // The local map is updated before the server write.
        mProperties.replaceValues(theGroup, theProperties);

        if("".equals(theGroup)) {
            mAdminConnection.set(mDb, SecurityOptions.SENSITIVE_PROPERTIES, theProperties);
        }else {
            //need to build entire set of SensitiveProperty
            final Set<SensitiveProperty> aSensitiveProperties = mProperties.entries()
                                                                    .stream()
                                                                    .filter(e -> !"".equals(e.getKey()))
                                                                    .map(e -> new SensitiveProperty(e.getKey(), e.getValue()))
                                                                    .collect(Collectors.toSet());
            mAdminConnection.set(mDb, SecurityOptions.SENSITIVE_PROPERTY_GROUPS, aSensitiveProperties);
        }
    }
}
