package com.selrobex.drasator.db;

import com.selrobex.common.base.Options;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.index.io.IndexVerifyResult;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.util.backup.Backup;
import com.selrobex.tx.api.logging.TxLog;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * A Drasator Database: a collection of logically separate storage.
 */
public interface Database extends Connectable, Optimizable, Backupable, Onlineable, Cacheing {

    /**
     * Cache identifier for the plan cache, passed to flushCache.
     */
    public static final int PLAN_CACHE_KEY = 1;

    @Override
    public void initialize(Liveness liveness) throws DatabaseException, DatabaseConsistencyException;

    public String getName();

    public TxLog getLog();

    @Override
    public void close() throws DatabaseException;

    @Override
    public DatabaseConnection openConnection(ConnectionContext ctx) throws DatabaseException;

    public int getOpenConnectionCount();

    public Collection<TxInfo> getTransactions();

    public Metadata getOptions();

    public <T> T getOption(MetaProperty<T> option);

    public <T> boolean setOption(MetaProperty<T> option, T value) throws DatabaseException;

    @Override
    public void optimize(Metadata options, Liveness liveness) throws DatabaseException;


    /**
     * Transition the database from offline (or optimizing) to online.
     * 
     * @param liveness A process liveness representing a mechanism to communicate the status of the operation.
     * 
     */
    @Override
    public void online(Liveness liveness) throws DatabaseException, DatabaseConsistencyException;

    @Override
    public void offline(long timeout, TimeUnit unit, boolean abort) throws DatabaseException;

    public void register(Object instance);

    /**
     * Onto the {@code sink} write a backup of the database.  The backup has options {@code options} that may override the
     * default Drasator configuration properties.
     *
     * @param sink A sink for the backup data
     * @param options Special properties for the backup
     * @return the Txn ID of the backup
     * @throws DatabaseException
     * 
     *
     */
    @Override
    public String backup(Backup.BackupSink sink, Options options, Liveness liveness) throws DatabaseException;

    /**
     * Restore a given backup of the database.
     *
     * @param backup the backup.
     * @throws DatabaseException
     * @throws DatabaseConsistencyException
     */
    public void restore(Backup backup, Liveness liveness) throws DatabaseException, DatabaseConsistencyException;

    /**
     * Forces the drop even if connections are open, and passes no transaction.
     */
    default void drop() {
        drop(true, null);
    }

    /**
     * Drop the Database.
     *
     * @param force drop the Database even if there are connections.
     */
    public void drop(boolean force, Txn txn);

    /**
     * Closes all open connections of this database.
     */
    public void closeConnections();

    public long estimateDiskSize() throws IOException;

    public void validateConfiguration(Metadata options);

    /**
	 * Verify the integrity/completeness (but not consistency) of all index structures belonging to the database.
	 */
	public IndexVerifyResult verify(Liveness liveness);

    @Override
    public void flushCache(int cacheID);
    
}
