/*
 * Gives the same options interface, but sends every call through an attached system transaction
 * when one is present and otherwise through the delegate. setSystemTransaction attaches or, with
 * null, detaches the transaction. Each method reads the volatile field into a local once, so a
 * single call never mixes the two paths. The name must match the one the delegate was built with,
 * or the two paths address different databases.
 */
package com.selrobex.drasator;

import com.selrobex.mvcc.api.HasTransaction;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.db.ConnectableMetadata;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;

/**
 * An implementation which may use transaction state, when available, otherwise it defers to a
 * {@link SystemInfoConnectableMetadata}.
 *
 */
public class TxnManagedSystemInfoConnectableMetadata implements ConnectableMetadata, HasTransaction {

    /**
     * Volatile so that attaching or detaching from another thread is seen by the next call.
     */
    private volatile SystemInfoTransaction sysTxn;

    // The delegate, which gets all requests that are sent when the sysTxn is null.
    private final SystemInfoConnectableMetadata delegate;

    private final String mName;

    public TxnManagedSystemInfoConnectableMetadata(SystemInfoConnectableMetadata theDelegate, String theName) {
        delegate = theDelegate;
        mName = theName;
    }

    @Override
    public Metadata get() {
        // A single read of the field, so a concurrent swap cannot change the path between the
        // check and the use.
        SystemInfoTransaction txn = sysTxn;
        if (txn != null) {
            // Unlike the delegate, there is no null check on getInfo here, and no fallback when
            // reading fails.
            return txn.getInfo(mName).getOptions().copy().immutable();
        }

        return delegate.get();
    }

    @Override
    public <V> V get(MetaProperty<V> theProperty) {
        SystemInfoTransaction txn = sysTxn;
        if (txn != null) {
            return txn.getInfo(mName).getOptions().get(theProperty);
        }

        return delegate.get(theProperty);
    }

    @Override
    public <V> void set(MetaProperty<V> theProperty, V theValue)
        throws DrasatorException {

        SystemInfoTransaction txn = sysTxn;
        if (txn != null) {
            // While a transaction is attached, writes go into it rather than directly to the
            // system info.
            txn.set(mName, theProperty, theValue);
        }
        else {
            delegate.set(theProperty, theValue);
        }
    }

    @Override
    public void setAll(Metadata theMetadata) throws DrasatorException {
        // Routing is decided per property, so a transaction swapped mid-loop can split one setAll
        // across both paths.
        for (MetaProperty<Object> prop : theMetadata) {
            set(prop, theMetadata.get(prop));
        }
    }

    public void setSystemTransaction(SystemInfoTransaction theNewTxn) {
        // Passing null detaches the transaction and sends later calls to the delegate.
        this.sysTxn = theNewTxn;
    }

    @Override
    public Txn getTransaction() {
        SystemInfoTransaction tx = sysTxn;
        // Null whenever no system transaction is attached.
        return tx != null ? tx.getTransaction() : null;
    }
}
