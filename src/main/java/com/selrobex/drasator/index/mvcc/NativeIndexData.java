/*
 * Gives one transaction's view of a native database as ternary, binary, unary and context indexes.
 * Each requested IndexOrder is mapped to a native order and wrapped only when the database holds
 * that order; otherwise null is returned. The context index comes from the dedicated native
 * context index when the index strategy contains C, and from a wrapper over the SPO ternary index
 * when it does not. The single-context cache handed in by NativeIndex goes to both kinds.
 */
package com.selrobex.drasator.index.mvcc;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.BinaryIndex;
import com.selrobex.drasator.index.ContextIndex;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.ManagesCache;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.TernaryIndex;
import com.selrobex.drasator.index.UnaryIndex;
import com.selrobex.drasator.metadata.Metadata;
import com.drasator.starrocks.index.BinaryOrder;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.TernaryOrder;
import com.drasator.starrocks.index.UnaryOrder;

import shadow.com.google.common.google.common.base.Preconditions;

public class NativeIndexData extends SnapshotIndexData<TernaryIndex, BinaryIndex, UnaryIndex, ContextIndex> implements ManagesCache {

    private final NativeDatabase mNativeDatabase;
    private final MvccValueCache<Long> mSingleContextCache;

    NativeIndexData(Txn theTxn, NativeDatabase theNativeDatabase, MvccValueCache<Long> theSingleContextCache, Metadata theOptions) {
        super(theTxn, theOptions);
        // A null database is rejected up front, so the create methods can use the field without
        // checks.
        Preconditions.checkNotNull(theNativeDatabase, "Cannot pass a null database!");
        mNativeDatabase = theNativeDatabase;
        mSingleContextCache = theSingleContextCache;
    }

    @Override
    protected MvccIndexData asOfTransaction(Txn theTxn) {
        // A view at another transaction reuses the same database, cache and options; only the
        // transaction differs.
        return new NativeIndexData(theTxn, mNativeDatabase, mSingleContextCache, getOptions());
    }

    @Override
    protected TernaryIndex createTernaryIndex(Txn theTxn, IndexOrder theOrder) {
        final TernaryOrder to = NativeOrders.nativeTernaryOrder(theOrder);

        // The returned null signals an order the database does not store. For example, an order
        // missing from ternaryOrders() yields no ternary index.
        if (mNativeDatabase.ternaryOrders().contains(to)) {
            final com.drasator.starrocks.index.NativeIndex<Quad> backingIdx = mNativeDatabase.ternaryIndex(to);
            return new NativeTernaryIndex(theTxn, backingIdx, theOrder, to);
        } else {
            return null;
        }
    }

    @Override
    protected BinaryIndex createBinaryIndex(Txn theTxn, IndexOrder theOrder) {
        final BinaryOrder to = NativeOrders.nativeBinaryOrder(theOrder);

        if (mNativeDatabase.binaryOrders().contains(to)) {
            return new NativeBinaryIndex(theTxn, mNativeDatabase.binaryIndex(to), theOrder, to);
        } else {
            return null;
        }
    }

    @Override
    protected UnaryIndex createUnaryIndex(Txn theTxn, IndexOrder theOrder) {
        UnaryOrder to = NativeOrders.nativeUnaryOrder(theOrder);

        if (mNativeDatabase.unaryOrders().contains(to)) {
            return new NativeUnaryIndex(theTxn, mNativeDatabase.unaryIndex(to), theOrder, to);
        } else {
            return null;
        }
    }

    @Override
    protected ContextIndex createContextIndex(Txn theTxn) {
        if (!getIndexStrategy().contains(IndexOrder.C)) {
            // Without a stored C order, the SPO ternary index is cast to NativeTernaryIndex, so
            // SPO must be available as a native ternary index whenever C is absent.
            return new NativeTernaryBackedContextIndex((NativeTernaryIndex)getTernaryIndex(IndexOrder.SPO), mSingleContextCache, theTxn, mNativeDatabase.name());
        } else {
            return new NativeContextIndex(theTxn, mNativeDatabase.contextIndex(), mSingleContextCache);
        }
    }

    @Override
    public void dirtyCache() {
        final ContextIndex aContextIndex = getContextIndex();
        // A context index that does not implement ManagesCache is left untouched.
        if (aContextIndex instanceof ManagesCache) {
            ((ManagesCache) aContextIndex).dirtyCache();
        }
    }

    public NativeDatabase getNativeDatabase() {
        return mNativeDatabase;
    }
}
