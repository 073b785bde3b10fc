package com.selrobex.drasator;

import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Transaction over system index info that keeps uncommitted changes as a stack of operations
 * layered over an immutable snapshot. The shared cache is only updated in commit, after the index
 * connection has committed.
 */
public class DeltaSystemInfoTransaction implements SystemInfoTransaction {

    /**
     * The current info as of when the transaction was opened
     */
    private final Map<String, IndexInfo> cacheSnapshot;

    /**
     * The newest operation is first. The stack is never empty: the constructor and resetStack
     * always push an empty operation, so getFirst cannot fail.
     */
    private final LinkedList<Operation> changeStack = new LinkedList<>();

    private final IndexConnection mIdxConn;

    private final Lock cacheLock;

    private final Consumer<Map<String, IndexInfo>> additionConsumer;

    private final Consumer<Set<String>> removalConsumer;

    DeltaSystemInfoTransaction(Map<String, IndexInfo> theCacheSnapshot,
                               IndexConnection theIdxConn,
                               Lock theCacheLock,
                               Consumer<Map<String, IndexInfo>> theAdditionConsumer,
                               Consumer<Set<String>> theRemovalConsumer) {
        cacheSnapshot = Collections.unmodifiableMap(theCacheSnapshot);
        mIdxConn = theIdxConn;
        cacheLock = theCacheLock;
        additionConsumer = theAdditionConsumer;
        removalConsumer = theRemovalConsumer;
        changeStack.addFirst(new Operation());
    }

    private void close() {
        try {
            mIdxConn.close();
        } catch (IndexException e) {
            throw new DrasatorException(e);
        }
    }

    /**
     * @return {@code true} iff the transaction is open
     */
    @Override
    public boolean isOpen() {
        return mIdxConn.isOpen();
    }

    /**
     * Returns still uncommitted changes first, walking the change stack from newest to oldest, and
     * falls back to the snapshot taken when the transaction was opened.
     *
     * @param theDb the database whose {@link IndexInfo} is to be returned
     * @return the {@link IndexInfo} for the given database, or {@code null} if there is none
     * @throws DrasatorException
     */
    @Override
    public IndexInfo getInfo(String theDb) throws DrasatorException {
        IndexInfo ii = null;
        // The newest operation that mentions the name decides its state.
        for (Operation o : changeStack) {
            if (o.removals.contains(theDb)) {
                return null;
            }
            ii = o.additions.get(theDb);
            if (ii != null) {
                break;
            }
        }
        if (ii == null) {
            ii = cacheSnapshot.get(theDb);
        }
        return ii;

    }

    /**
     * Adds new index information; fails if information with the same name already exists in this
     * transaction or in the snapshot and has not been deleted.
     *
     * @param theInfo the index information to add
     * @throws DrasatorException
     */
    @Override
    public void add(IndexInfo theInfo) throws DrasatorException {
        _add(theInfo, false);
    }

    @Override
    public void add(IndexInfo theInfo, boolean allowOverwrite) throws DrasatorException {
        _add(theInfo, allowOverwrite);
    }

    @Override
    public boolean delete(String infoName) throws DrasatorException {
        boolean removed = false;
        boolean added = false;
        // The first (newest) operation that mentions the name decides. An earlier removal means
        // the name is already gone, and true is still returned. Returns false when the name is in
        // neither the stack nor the snapshot.
        for (Operation o : changeStack) {
            if (o.removals.contains(infoName)) {
                removed = true;
                break;
            } else if (o.additions.containsKey(infoName)) {
                added = true;
                break;
            }
        }
        if (!removed) {
            // If there are no add operations for this name in the change stack
            // and it does exist in the cacheSnapshot, then need to add a remove operation.
            if (!added && cacheSnapshot.containsKey(infoName)) {
                changeStack.getFirst().remove(infoName);
                removed = true;
            } else if (added) {   // added within this transaction, record the removal in the newest operation
                changeStack.getFirst().remove(infoName);
                removed = true;
            }

        }
        return removed;
    }

    /**
     * Set the property for the given db name.
     *
     * @param theName     the name of the database whose property is to be set
     * @param theProperty the database property
     * @param theValue    the value of the database property
     * @throws DrasatorException
     */
    @Override
    public <V> void set(String theName, MetaProperty<V> theProperty, V theValue) throws DrasatorException {
        Preconditions.checkNotNull(theName, "Cannot db name whose property is to be set must be specified");
        Preconditions.checkNotNull(theProperty, "Cannot set a null property");
        Preconditions.checkNotNull(theValue, "Property to set must have a value");

        IndexInfo theInfo = getInfo(theName);

        boolean isOnline = theInfo.getOptions().is(DatabaseOptions.ONLINE);
        boolean isChangingOnline = theProperty.equals(DatabaseOptions.ONLINE);
        boolean canChangeOnline = theProperty instanceof ConfigProperty && theProperty.isWritableOnline();

        // silently succeed if the online state already has the requested value
        if (isChangingOnline && theValue.equals(isOnline)) {
            return;
        }
        else if (isOnline && !canChangeOnline) {
            throw new DrasatorException(String.format("Cannot change configuration option while the database %s is online: %s=%s",
                    theName, theProperty, theValue));
        }

        // Only database properties are stored in the index info; other properties pass the checks
        // but are not written.
        if (theProperty.isDatabase()) {
            Metadata options = theInfo.getOptions().copy();

            // An unchanged value causes no write. Overwrite is passed as true because the name
            // already exists.
            if (!theValue.equals(options.get(theProperty))) {
                _add(IndexInfo.create(theInfo.getKey(), options.set(theProperty, theValue)), true);
            }
        }

    }

    /*
    Writes the newest operation in changeStack, if it has changes, and starts a new one.
     */
    @Override
    public void flush() throws DrasatorException {
        try {
            // After a write, a fresh operation is pushed so later changes stay apart from those
            // already written. Older operations remain in the stack for mergeStack at commit. An
            // empty operation is neither written nor replaced.
            Operation toFlush = changeStack.getFirst();
            if (!toFlush.isEmpty()) {
                doWrite(changeStack.getFirst());
                changeStack.addFirst(new Operation());
            }

        } catch (IndexException ie) {
            throw new DrasatorException(ie);
        }
    }

    /**
     * Commits the current transaction changes and releases the database connection.
     *
     * @throws DrasatorException
     */
    @Override
    public void commit() throws DrasatorException {
        // Pending changes must be written before the index commit, or they would not be part of
        // it.
        flush();

        // The lock is held across the index commit and both consumer calls. Other holders of the
        // lock therefore never see a cache with only part of the change applied.
        cacheLock.lock();

        try {
            mIdxConn.commit();
            //We need have written and committed before we can consume these changes.
            Operation merged = mergeStack();
            additionConsumer.accept(merged.additions);
            removalConsumer.accept(merged.removals);
            resetStack();

        } catch (IndexException ie) {
            throw new DrasatorException(ie);
        } finally {
            // The nested finally closes the connection even if unlocking throws, and on every path
            // including failure.
            try {
                cacheLock.unlock();
            } finally {
                close();
            }
        }
    }

    /**
     * Rolls back any uncommitted changes and closes the database connection.
     *
     * @throws DrasatorException
     */
    @Override
    public void abort() throws DrasatorException {
        try {
            // Operations already flushed are undone by the index rollback; resetStack drops the
            // in-memory record of them.
            mIdxConn.rollback();
            resetStack();
        } catch (IndexException theE) {
            throw new DrasatorException(theE);
        } finally {
            close();
        }
    }

    /**
     * @return the transaction of the underlying index connection
     */
    @Override
    public Txn getTransaction() {
        return mIdxConn.getTransaction();
    }

    private void resetStack() {
        changeStack.clear();
        changeStack.addFirst(new Operation());
    }

    private IndexInfo removedInfo(String theName) {
        for (Operation o : changeStack) {
            IndexInfo ii = o.additions.get(theName);
            if (ii != null) {
                return ii;
            }
        }
        return cacheSnapshot.get(theName);
    }

    /**
     * Flush the additions and removals to disk through idxConn.
     *
     * @param toWrite
     * @throws IndexException
     */
    protected void doWrite(Operation toWrite) throws IndexException {
        // Removals are passed as keys taken from the newest addition in the stack, or else from the
        // snapshot. A name found in neither yields no key and is dropped.
        RdfSystemInfo.writeIndexInfo(mIdxConn,
                toWrite.additions.values(),
                toWrite
                        .removals
                        .stream()
                        .map(this::removedInfo)
                        .filter(Objects::nonNull)
                        .map(IndexInfo::getKey)
                        .collect(Collectors.toSet()));
    }

    /**
     * One batch of changes. add and remove keep each name in at most one of additions and
     * removals, with the later call winning.
     */
    protected static class Operation {
        protected final Map<String, IndexInfo> additions = new HashMap<>();

        protected final Set<String> removals = new HashSet<>();

        void add(IndexInfo info) {
            removals.remove(info.getName());
            additions.put(info.getName(), info);
        }

        void remove(String name) {
            additions.remove(name);
            removals.add(name);
        }

        public boolean isEmpty() {
            return additions.isEmpty() && removals.isEmpty();
        }
    }

    /**
     * Collapses the stack into one operation, walking newest first, so the newest mention of a
     * name wins. Example: the oldest operation adds A and a newer one removes it, so the result
     * removes A and does not add it.
     */
    private Operation mergeStack() {
        Operation mergedOp = new Operation();
        for (Operation o : changeStack) {
            for (Map.Entry<String, IndexInfo> add : o.additions.entrySet()) {
                if (!(mergedOp.removals.contains(add.getKey()) || mergedOp.additions.containsKey(add.getKey()))) {
                    mergedOp.additions.put(add.getKey(), add.getValue());
                }
            }
            for (String toRemove : o.removals) {
                // Only a newer addition blocks a removal; a repeated removal is absorbed by the
                // set.
                if (!mergedOp.additions.containsKey(toRemove)) {
                    mergedOp.removals.add(toRemove);
                }
            }
        }
        return mergedOp;
    }

    private void _add(IndexInfo info, boolean overwrite) throws DrasatorException {
        String infoName = info.getName();
        boolean deleted = false;
        Operation o = changeStack.getFirst();
        if (o.removals.contains(infoName)) {
            deleted = true;
        }
        // Without overwrite, a name may only be added if its newest mention is a removal, or if it
        // is absent from both the stack and the snapshot. Otherwise IllegalArgumentException is
        // thrown.
        if (!overwrite) {
            for (Operation previous : changeStack) {
                if (previous.removals.contains(infoName)) {
                    deleted = true;
                    break;
                }
                else if (previous.additions.containsKey(infoName)) {
                    throw new IllegalArgumentException("Cannot re-add index information");
                }
            }
            if (!deleted && cacheSnapshot.containsKey(infoName)) {
                throw new IllegalArgumentException("Cannot re-add index information");
            }
        }
        else if (o.additions.containsKey(infoName)) {
            o.additions.put(infoName, info);
        }
        // This also clears any pending removal of the name in the newest operation.
        changeStack.getFirst().add(info);
    }

}
