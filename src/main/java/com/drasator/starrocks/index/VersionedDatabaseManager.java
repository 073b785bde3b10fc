package com.drasator.starrocks.index;

import com.selrobex.common.base.Disposable;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.CancellationManager;
import com.selrobex.mvcc.api.TransactionStore;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.mvcc.api.WriteConflictException;
import com.selrobex.mvcc.api.oracle.TransactionStateListener;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Manage versions of a Physical Database.
 *
 * This manager uses transaction history to manage creation and removal
 * of databases. Each physical database is keyed by the transaction that
 * created it and may be marked by the transaction that dropped it.
 * <p>
 *
 * NativeDatabase creation and removal is version-aware: which physical
 * database a transaction sees depends on its isolation level and on the
 * state of the creating and dropping transactions.
 */
public class VersionedDatabaseManager implements Disposable {

    private static final Logger LOGGER =
            LoggerFactory.getLogger(VersionedDatabaseManager.class);
    private final AtomicBoolean disposed = new AtomicBoolean(false);

    private final NavigableMap<TxnMapKey, NativeDatabase> vdbMap;
    private final NativeDatabaseManager dbMngr;
    private final String name;
    private final TransactionStore txnStore;
    private final Path mTmpSstLocation;
    private final CancellationManager mCancellationManager;



    public VersionedDatabaseManager(String dbName
                                    , TransactionStore theTxnStore
                                    , NativeDatabaseManager theDbMngr
                                    , Path theTmpSstLocation
                                    , CancellationManager theCancellationManager) {

        mCancellationManager = theCancellationManager;
        vdbMap = new ConcurrentSkipListMap<>();
        dbMngr = theDbMngr;
        name = dbName;
        txnStore = theTxnStore;
        mTmpSstLocation = theTmpSstLocation;
        Disposables.markCreated(this);
    }

    public VersionedDatabaseManager(String theName
                                    , TransactionStore theTxnStore
                                    , NativeDatabaseManager theDbMngr
                                    , Collection<NativeDatabase> existingDbs
                                    , Path theTmpSstLocation
                                    , CancellationManager theCancellationManager) {

        txnStore = theTxnStore;
        dbMngr = theDbMngr;
        name = theName;
        mTmpSstLocation = theTmpSstLocation;
        mCancellationManager = theCancellationManager;
        // The initial map is built under the exclusive database operation for this name.
        vdbMap =
                theCancellationManager.executeExclusiveDatabaseOperation(
                        theName,
                        "Build database",
                        () -> buildMap(existingDbs));
        Disposables.markCreated(this);
    }

    private VersionedDatabaseManager(String theName
                        , TransactionStore theTxnStore
                        , NativeDatabaseManager theDbMngr
                        , NavigableMap<TxnMapKey, NativeDatabase> theMap
                        , Path sst_location,
                                     CancellationManager theCancellationManager) {

        txnStore = theTxnStore;
        dbMngr = theDbMngr;
        name = theName;
        mTmpSstLocation = sst_location;
        vdbMap = theMap;
        mCancellationManager = theCancellationManager;
        Disposables.markCreated(this);
    }

    /**
     * flush all databases. does not need a transaction context.
     * NOTE: it does not check if buffer was modified
     */
    public void flush() {
        // All versions, dropped ones included, are flushed under the exclusive database operation.
        mCancellationManager.executeExclusiveDatabaseOperation(name, "", () -> {
            for (Map.Entry<TxnMapKey, NativeDatabase> dbEntry : vdbMap.entrySet()) {
                dbEntry.getValue().flush();
            }

            return null;
        });
    }

    /**
     * Transaction-Dependent operation. This will try to find the relevant
     * physical database for this DatabaseManager given a transaction.
     *
     *
     * @param theTxn
     * @return A physical database that the transaction can "see"
     */
    public NativeDatabase getSnapshot(Txn theTxn, CancelCheck theCheck) throws IOException {

        Preconditions.checkState(!disposed.get()
                   , "This DbManager is disposed!");

        synchronized (this) {
            NavigableMap<TxnMapKey, NativeDatabase> possibleDbs = getTransactionMap(theTxn);

            for (Map.Entry<TxnMapKey, NativeDatabase> dbEntry : possibleDbs.entrySet()) {
                TxnMapKey key = dbEntry.getKey();
                if (key.dropTxn != null) {
                    Txn dTxn = getUpdatedTxn(key.dropTxn);
                    // A rolled-back drop is cleared from the shared key so later lookups treat the
                    // version as live again.
                    if (dTxn.isRolledback()) {
                        key.dropTxn = null;
                    }
                    else if (dTxn.currentState() != key.dropTxn.currentState()) {
                        key.dropTxn = dTxn;
                    }

                    // A visible drop on the newest candidate means the database does not exist for
                    // this transaction; older versions are not consulted.
                    if (theTxn.canSee(dTxn)) {
                        return null;
                    }
                }

                Txn cTxn = getUpdatedTxn(key.createTxn);
                // this will get real transaction state from the Tx store but not the state
                // of the in-memory copy that may contain old/invalid state.
                if (cTxn.isRolledback()) {
                    LOGGER.warn("the creation of {} was rolled back {}", name, cTxn.beginTimestamp());
                    // Removing while iterating is allowed because the map view comes from a
                    // ConcurrentSkipListMap, whose iterators stay usable under removal.
                    removeEntry(dbEntry, theCheck);
                }
                else if (cTxn.currentState() != key.createTxn.currentState()) {
                    key.createTxn = cTxn;
                }

                if (theTxn.canSee(cTxn)) {
                    return dbEntry.getValue();
                }
            }
            return null;
        }
    }

    /**
     * Check to see if a database has been created for the transaction. If it does not
     * exist, this method will create a new physical database. Future transactions will "see" this
     * creation and use it.
     *
     *
     * @param theTxn
     * @param dbOptions
     * @return the existing or newly created physical database
     * @throws IOException
     */
    public NativeDatabase createDatabase(Txn theTxn
            , NativeDatabaseOptions dbOptions
            , CancelCheck theCheck) throws IOException {

        Preconditions.checkState(!disposed.get()
                , "This DbManager is disposed!");

        // Only writable transactions may create, since creation is recorded under the
        // transaction's key.
        Preconditions.checkArgument(theTxn.isWritable()
                , "Cannot create a database with a read-only transaction");

        // Does this database exist based on the tx?
        NativeDatabase ndb = getSnapshot(theTxn, theCheck);

        if (ndb == null) {
            // create a new db in physical space and remember it in virtual space.
            synchronized (vdbMap) {
                TxnMapKey aTxnMapKey = new TxnMapKey(theTxn);
                NativeDatabase existingDb = vdbMap.get(aTxnMapKey);

                if (existingDb == null) {
                    // is there no db entry with this key, let's make one
                    ndb = dbMngr.newNativeDatabase(name, theTxn, dbOptions, mTmpSstLocation);
                    vdbMap.put(aTxnMapKey, ndb);
                }
                else { // it's possible it was invalidated by a drop...
                    // The key already exists, so the first key of this inclusive tail map is the
                    // stored key with its dropTxn, not the fresh probe.
                    NavigableMap<TxnMapKey, NativeDatabase> head = vdbMap.tailMap(aTxnMapKey, true);

                    TxnMapKey key = head.firstKey();
                    // Only a drop made by this same transaction triggers a new physical database;
                    // any other existing entry is reused as is.
                    if (theTxn.equals(key.dropTxn)) { // must be dropped, recreate it, remove old then add new
                        existingDb.dispose();
                        ndb = dbMngr.newNativeDatabase(name, theTxn, dbOptions, mTmpSstLocation);
                        vdbMap.remove(key);
                        vdbMap.put(aTxnMapKey, ndb);
                    }
                    else {
                        ndb = existingDb;
                    }
                }
            }
        }
        return ndb;
    }

    /**
     * Remove a physical database based on the view of the transaction world and the create and
     * drops in its history.
     *
     * @param theTxn
     * @return a listener that removes the database when the transaction commits, or null if there
     *         is nothing to drop
     * @throws IOException
     */
    public TransactionStateListener drop(Txn theTxn, CancelCheck theCheck) throws IOException, WriteConflictException {

        Preconditions.checkState(!disposed.get()
                , "This DbManager is disposed!");

        Preconditions.checkArgument(theTxn.isWritable()
                , "Cannot drop with a read-only transaction");

        synchronized (this) {
            NavigableMap<TxnMapKey, NativeDatabase> possibleDbs = getTransactionMap(theTxn);

            for (Map.Entry<TxnMapKey, NativeDatabase> dbEntry : possibleDbs.entrySet()) {

                TxnMapKey key = dbEntry.getKey();
                NativeDatabase ndb = dbEntry.getValue();
                // Is this virtual database already dropped
                if (key.dropTxn != null) {
                    // Dropping twice in one transaction returns null so no second commit listener
                    // is registered.
                    if (key.dropTxn.equals(theTxn)) {
                        // it was dropped by the same transaction. don't do it twice
                        return null;
                    }
                    Txn dTxn = getUpdatedTxn(key.dropTxn);
                    if (!dTxn.isRolledback()) {
                        // Another drop that is still pending and conflicts with this transaction
                        // aborts this drop.
                        if (theTxn.conflicts(dTxn)) {// the other drop is still pending and we need to throw exception
                            throw new WriteConflictException("Conflicts with other drop operation");
                        }
                        else if (dTxn.isCommitted()) {
                            return null; // I can't delete what was already deleted
                        }
                        // that transaction was still pending and we can drop.
                    }
                    else {
                        key.dropTxn = null;
                        // that other transaction had a drop but was rolled back
                        // so this is the new "drop" in our world view
                    }
                }

                // get real transaction
                Txn cTxn = getUpdatedTxn(key.createTxn);

                // the creating transaction was rolled back we should try to clean up this database
                if (cTxn.isRolledback()) {
                    // it was rolled so clean up any detritus
                    remove(key, ndb, theCheck);
                }
                else if (theTxn.conflicts(cTxn)) {
                    throw new WriteConflictException("Drop conflicts with other create operation");
                }
                else {
                    // The drop is only recorded on the key here; physical data is removed by the
                    // listener once this transaction commits.
                    key.dropTxn = theTxn;
                    return new TransactionStateListener() {

                        @Override
                        @Nonnull
                        public Txn getAssociatedTransaction() {
                            return theTxn;
                        }

                        @Override
                        public void onCommit() {
                            // Runs on commit only; on rollback nothing is removed and the stale
                            // dropTxn is cleared by later lookups.
                            remove(key, ndb, theCheck); // remove the old database.
                        }
                    };
                }
            }
            return null; // didn't find the database based on our transaction view
        }
    }

    /**
     * Free any resources associated with this.
     */
    @Override
    public void dispose() {
        // compareAndSet makes disposal happen once even if several threads call it.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }

        Disposables.markReleased(this);
        vdbMap.values().forEach(ThreadSafeNativeObject::dispose);
        vdbMap.clear();
    }

    public int size() {
        return vdbMap.size();
    }

    /**
     * Synchronized so drops from vacuum dont occur while others are actually using the db
     *
     * @param theActiveTransaction
     * @throws IOException
     */
    public synchronized int vacuum(Txn theActiveTransaction, CancelCheck theCheck) throws IOException {

        // Only versions created at or before the active transaction are considered for removal.
        Map<TxnMapKey, NativeDatabase> map =
                vdbMap.headMap(new TxnMapKey(theActiveTransaction), true);

        Iterator<Map.Entry<TxnMapKey, NativeDatabase>> iter = map.entrySet().iterator();
        int s = map.size();
        if (s > 1) {
            LOGGER.error("Vacuuming " + map.size() + " databases");
        }
        while (iter.hasNext()) {
            Map.Entry<TxnMapKey, NativeDatabase> entry = iter.next();
            TxnMapKey key = entry.getKey();
            // Versions without a drop are removed only when their creator rolled back.
            if (key.dropTxn != null) {
                // get actual dropTx status and handle rollback
                Txn dropTxn = getUpdatedTxn(key.dropTxn);
                if (dropTxn.isRolledback()) {
                    key.dropTxn = null;
                }
                else {
                    if (dropTxn.isCommitted()) {
                        // Physical data goes only when the drop is committed and visible to the
                        // active transaction; a committed drop it cannot see is kept for now.
                        if (theActiveTransaction.canSee(dropTxn)) {
                            LOGGER.warn("Deleting physical data for db {} version {}"
                                    , entry.getValue().name()
                                    , entry.getKey().createTxn.beginTimestamp());
                            // Cancellation is checked before the drop, so a cancelled vacuum
                            // leaves this entry untouched.
                            theCheck.check();
                            dbMngr.drop(entry.getValue());
                            entry.getValue().dispose(); // not referenced anymore remove
                            iter.remove();
                        }
                    }
                }
            }
            else {
                // check to see if creating transaction was rolled back
                Txn createTxn = getUpdatedTxn(key.createTxn);
                if (createTxn.isRolledback()) {
                    LOGGER.warn("Deleting physical data for db {} version {} because create_txs is rolled back"
                            , entry.getValue().name()
                            , entry.getKey().createTxn.beginTimestamp());

                    theCheck.check();
                    dbMngr.drop(entry.getValue());
                    entry.getValue().dispose(); // not referenced anymore remove
                    iter.remove();
                }
            }

        }
        return vdbMap.size();
    }

    private void removeEntry(Map.Entry<TxnMapKey, NativeDatabase> dbEntry, CancelCheck theCheck) {
        NativeDatabase abortedDb = dbEntry.getValue();
        TxnMapKey aKey = dbEntry.getKey();

        remove(aKey, abortedDb, theCheck);
    }

    private void remove(TxnMapKey theKey, NativeDatabase theAbortedDb, CancelCheck theCheck) {
        LOGGER.warn("Deleting physical data for db {} version {}"
                , theAbortedDb.name()
                , theKey.createTxn.beginTimestamp());
        dbMngr.drop(theAbortedDb);
        theAbortedDb.dispose(); // not referenced anymore remove
        vdbMap.remove(theKey, theAbortedDb);
        // The cancel check comes after the entry is gone, so a cancellation never leaves disposed
        // data in the map.
        theCheck.check();
    }

    /**
     * If a transaction is active it may not have the latest state (e.g. commit, rollback, etc)
     * from the real transaction store. It is undefined if this transaction
     * is the same instance as the one stored in this manager (that is the mutable copy).
     *
     * @param theTxn
     * @return a transaction object with the latest state from the transaction store.
     * @throws IOException
     */
    private Txn getUpdatedTxn(Txn theTxn) throws IOException {
        // Committed and rolled-back states are final, so only active transactions are refetched
        // from the store, looked up by begin timestamp.
        if (theTxn.isActive()) {
            theTxn = txnStore.getTransaction(theTxn.beginTimestamp());
        }
        return theTxn;
    }

    public VersionedDatabaseManager renameAndDispose(String theNewDatabaseName) {

        // Setting disposed first makes a later dispose() on this instance a no-op, so it cannot
        // close databases that the new manager now shares through the same map.
        if (disposed.compareAndSet(false, true)) {
            for (NativeDatabase aNativeDatabase : vdbMap.values()) {
                aNativeDatabase.setName(theNewDatabaseName);
            }
        }
        else {
            // A manager can be renamed only once and never after disposal.
            throw new IllegalStateException("Database manager has been disposed");
        }

        Disposables.markReleased(this);
        // The new manager takes over the same map instance, not a copy.
        return new VersionedDatabaseManager(
                theNewDatabaseName
                , txnStore
                , dbMngr
                , vdbMap
                , mTmpSstLocation
                , mCancellationManager);
    }

    /**
     * Map key for one physical database version. Order and equality come only from the creating
     * transaction, so replacing createTxn with a refreshed copy of the same transaction keeps the
     * entry in place, and a fresh key built from any transaction works as a lookup probe.
     */
    private static class TxnMapKey
            implements Comparable<TxnMapKey> {

        // the fields are volatile because updates to them
        // must be seen between threads.
        private volatile Txn createTxn;
        private volatile Txn dropTxn;

        private TxnMapKey(Txn theCreateTxn) {
            createTxn = theCreateTxn;
        }

        @Override
        public int compareTo(TxnMapKey o) {
            // Ordering by begin timestamp only means two keys with the same timestamp are the same
            // map entry, whatever their dropTxn.
            return Long.compare(createTxn.beginTimestamp(), o.createTxn.beginTimestamp());
        }

        @Override
        public boolean equals(Object atheO) {
            if (this == atheO) {
                return true;
            }
            if (!(atheO instanceof TxnMapKey)) {
                return false;
            }

            TxnMapKey athat = (TxnMapKey) atheO;
            return createTxn.equals(athat.createTxn);
        }

        @Override
        public int hashCode() {
            return createTxn.hashCode();
        }

        @Override
        public String toString() {
            return createTxn.toString();
        }
    }

    private NavigableMap<TxnMapKey, NativeDatabase> getTransactionMap(Txn theTxn) {
        NavigableMap<TxnMapKey, NativeDatabase> possibleDbs;

        switch (theTxn.isolationLevel()) {
            case READ_UNCOMMITTED:
            case READ_COMMITTED:
                possibleDbs = vdbMap;
                break;
            case SNAPSHOT_ISOLATION:
                // Inclusive, so a snapshot transaction also sees the database it created itself;
                // versions created after it began are excluded.
                possibleDbs = vdbMap.headMap(new TxnMapKey(theTxn), true); // use the headmap
                break;

            default:
                throw new IllegalStateException("Unexpected Isolation level");
        }
        // Newest first, so callers stop at the most recent version the transaction can see and
        // never fall back to an older one behind a visible drop.
        return possibleDbs.descendingMap();
    }

    /**
     * Creates a skip list based on the transaction create value of the physical data of the
     * database. Physical databases whose creating transaction was rolled back, or whose name
     * carries no transaction id, are dropped.
     *
     * @param theExistingDbs
     * @return the map of physical databases keyed by their creating transaction
     * @throws IOException
     */
    private NavigableMap<TxnMapKey, NativeDatabase> buildMap(Collection<NativeDatabase> theExistingDbs) throws IOException {

        NavigableMap<TxnMapKey, NativeDatabase> map = new ConcurrentSkipListMap<>();

        for (NativeDatabase ndb : theExistingDbs) {

            String dictName = ndb.dictionary().getName();

            // The transaction id is the text after the first "_" that follows the first ".". For a
            // name like "a.b_42" the id is 42.
            int dictStart = dictName.indexOf(".");
            int txnIdStart = dictName.indexOf("_", dictStart);

            // When a "." exists but no "_" follows it, indexOf returns -1, which is below
            // dictStart, and the database is deleted as unusable.
            if (txnIdStart < dictStart) {
                dbMngr.drop(ndb); // bad info delete directly
                ndb.dispose();
            }
            else {
                try {
                    long txnId = Long.parseLong(dictName.substring(txnIdStart + 1));
                    Txn createTxn = txnStore.getTransaction(txnId);

                    // Only databases whose creator was not rolled back enter the map; the rest are
                    // deleted from disk here.
                    if (!createTxn.isRolledback()) {
                        TxnMapKey mapKey = new TxnMapKey(createTxn);
                        map.put(mapKey, ndb);
                    }
                    else { // it has been rolled back delete the exist physical database
                        dbMngr.drop(ndb);
                        ndb.dispose();
                    }
                }
                catch (NoSuchElementException ex) { // if the transaction was deleted...
                    // The handle is closed but the physical data is not dropped, and the database
                    // is left out of the map.
                    LOGGER.error("Database excluded because transaction not found: " + dictName);
                    ndb.dispose();
                }
                catch (NumberFormatException ex) {
                    dbMngr.drop(ndb); // bad info delete directly
                    ndb.dispose();
                }
            }
        }

        // link the drops to create for V-db's

        TxnMapKey previous = null;
        // Each version is treated as dropped by the creation of the next newer one. For versions
        // created at 10, 20 and 30, version 10 gets drop 20, version 20 gets drop 30, and 30 keeps
        // no drop.
        for (TxnMapKey key : map.keySet()) {
            if (previous != null) {
                previous.dropTxn = key.createTxn;
            }
            previous = key;
        }

        return map;
    }

}
