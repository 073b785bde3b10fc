/*
 * Connection view that wraps a connection in EntityResolutionConnectionImpl, accepting only HTTP
 * connections asked for as EntityResolutionConnection.
 */
package com.selrobex.drasator.entityresolution.protocols.http.client;

import com.selrobex.common.view.View;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.ConnectionView;
import com.selrobex.drasator.enityresolution.api.EntityResolutionConnection;
import com.selrobex.drasator.protocols.http.client.HttpConnection;

/**
 * HTTP connection view
 */
public class EntityResolutionHttpConnectionView implements ConnectionView<Connection, EntityResolutionConnection> {

    @Override
    public EntityResolutionConnection as(Connection theConnection) throws View.ViewException {
        // Does no type check itself; canView is expected to be true first, or the later
        // HttpConnection cast fails.
        return new EntityResolutionConnectionImpl(theConnection);
    }

    @Override
    public boolean canView(Connection theConnection, Class<EntityResolutionConnection> theView) {
        return theConnection instanceof HttpConnection && EntityResolutionConnection.class.isAssignableFrom(theView);
    }
}
