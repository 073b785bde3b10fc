/*
 * Hooks virtual graph support into the database's connectable lifecycle. It keeps only fixed
 * collaborators (kernel, two registries, service) and a closed flag, with no per-connection state.
 * openConnection pulls the reasoner connection, the name and the index connection out of the
 * ConnectionContext. It hands them, with those collaborators, to a new
 * VirtualGraphConnectableConnection. dependsOn declares an ordering on the index and reasoner
 * connectables, whose connections openConnection reads from the context.
 */
package com.selrobex.drasator.virtual;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.db.Connectable;
import com.selrobex.drasator.db.ConnectableConnection;
import com.selrobex.drasator.db.ConnectableOrder;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.db.index.ConnectableIndex;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.reasoning.ConnectableReasoner;
import com.selrobex.drasator.reasoning.ConnectableReasonerConnection;
import com.selrobex.drasator.reasoning.ReasonerConnection;

import shadow.com.google.common.google.common.base.Preconditions;

public final class VirtualGraphConnectable
implements Connectable
{
    private final Kernel mKernel;
    /**
     * Both registries are passed unchanged to every connection opened here.
     */
    private final VirtualGraphRegistry mSecuredRegistry;
    private final VirtualGraphRegistry mUnsecuredRegistry;
    private final VirtualGraphService mService;
    /**
     * Set once by close and never reset, so a closed instance cannot be initialized again.
     */
    private boolean mClosed = false;

    VirtualGraphConnectable(Kernel theKernel,
                            VirtualGraphRegistry theSecuredRegistry,
                            VirtualGraphRegistry theUnSecuredRegistry,
                            VirtualGraphService theService) {
        mKernel = theKernel;
        mSecuredRegistry = theSecuredRegistry;
        mUnsecuredRegistry = theUnSecuredRegistry;
        mService = theService;
    }

    @Override
    public void initialize(Liveness theAlive) {
        // Does no setup work; it only rejects initialization after close.
        Preconditions.checkState(!mClosed, "Cannot initialize a closed icv database");
    }

    @Override
    public void close() {
        // Only flips the flag and releases nothing, so repeated calls have no further effect.
        if (!mClosed) {
            mClosed = true;
        }
    }

    @Override
    public ConnectableOrder dependsOn() {
        return ConnectableOrder.ofClasses(ConnectableIndex.class, ConnectableReasoner.class);
    }

    @Override
    public ConnectableConnection openConnection(ConnectionContext theContext) {
        // The reasoner connection is optional; when the context lacks one, the new connection
        // receives null.
        ReasonerConnection reasonerConn =
                theContext
                     .get(ConnectableReasonerConnection.class)
                     .map(ConnectableReasonerConnection::getReasonerConnection)
                     .orElse(null);
        // The name entry is required and is converted with toString, so any object type is
        // accepted. A missing name throws IllegalArgumentException.
        String name = theContext
                        .get("name")
                        .orElseThrow(() -> new IllegalArgumentException("ConnectionContext missing name"))
                        .toString();

        // A missing index connection throws IllegalStateException with no message, unlike the
        // missing-name case above.
        ConnectableIndexConnection connectableIndexConnection
                = theContext.get(ConnectableIndexConnection.class)
                            .orElseThrow(IllegalStateException::new);
        return new VirtualGraphConnectableConnection(mKernel, mSecuredRegistry, mUnsecuredRegistry, mService, connectableIndexConnection, reasonerConn, name);
    }
}
