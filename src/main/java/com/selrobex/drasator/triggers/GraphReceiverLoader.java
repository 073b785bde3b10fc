/*
 * Loads the trigger receivers that are stored inside the target database itself, running the work
 * as a newly created superuser. The loader opens a connection, begins a transaction and reads the
 * list of ReceiverData through ReceiverIO. It then turns each entry into a receiver with the
 * factory. A failing entry is logged and skipped. A failure while reading the list is logged and
 * leaves whatever receivers were already added, and the transaction is committed in every case
 * before the connection closes.
 */
package com.selrobex.drasator.triggers;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.DatabaseConnection;
import com.selrobex.drasator.security.ShiroUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.inject.google.inject.Inject;
import shadow.com.google.inject.google.inject.Singleton;

@Singleton
class GraphReceiverLoader implements ReceiverLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(GraphReceiverLoader.class);
    private final Kernel mKernel;
    private final org.apache.shiro.mgt.SecurityManager mSecurityManager;
    private final ReceiverFactory mReceiverFactory;

    @Inject
    public GraphReceiverLoader(Kernel theKernel, org.apache.shiro.mgt.SecurityManager theSecurityManager, ReceiverFactory theFactory) {
        mKernel = theKernel;
        mSecurityManager = theSecurityManager;
        mReceiverFactory = theFactory;
    }

    @Override
    public Collection<TriggerReceiver> load(String database) {
        // The list is filled from inside the superuser call and returned after that call.
        ArrayList<TriggerReceiver> receivers = new ArrayList<>();
        ShiroUtils.executeAs(ShiroUtils.createSuperUser(mSecurityManager), () -> {
            loadInternal(database, receivers);
        });

        return receivers;
    }

    private void loadInternal(String db, ArrayList<TriggerReceiver> output) {
        // Thread.interrupted clears the interrupt flag when it reports true; the load is abandoned
        // before any connection is opened.
        if(Thread.interrupted()) {
            throw new CancellationException("Interrupted while loading endpoint receivers");
        }

        try (DatabaseConnection conn = mKernel.getConnection(db, Options.empty())) {
            // Each load begins its transaction under a new random id.
            conn.begin(UUID.randomUUID(), false);
            try {
                List<ReceiverData> endpoints = ReceiverIO.fromDatabase(conn);
                for (ReceiverData endpoint :
                        endpoints) {
                    // Catching per entry keeps one bad endpoint from stopping the ones after it.
                    try {
                        output.add(mReceiverFactory.create(endpoint));
                    } catch (Exception e) {
                        LOGGER.warn("Could not load endpoint {} from database {}", endpoint.getName(), db, e);
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("Could not load endpoints from database {}", db, e);
            } finally {
                // The commit runs even after a failure, so the transaction is ended before
                // try-with-resources closes the connection.
                conn.commit();
            }
        }
    }

}
