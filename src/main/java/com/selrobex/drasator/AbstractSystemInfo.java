package com.selrobex.drasator;

import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.index.io.IndexBackup;
import com.selrobex.drasator.metadata.ConfigProperty;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.process.Liveness;
import com.selrobex.drasator.server.UnknownDatabaseException;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Template class for all SystemInfo implementations
 * 
 */
abstract class AbstractSystemInfo implements SystemInfo {

  /**
   * Reads take the read lock and changes take the write lock. Reentrancy lets a writer call
   * getInfo or save while holding the write lock, but a read lock can never be upgraded.
   */
  protected ReadWriteLock mLock = new ReentrantReadWriteLock();
  /**
   * Set only by close. Operations check it before taking the lock.
   */
  protected AtomicBoolean mClosed = new AtomicBoolean(false);
  @Override
  public UUID getLastAdminTx(){
    return null;
  }
  @Override
  public void updateLastAdminTx(final UUID theUUID){
    //NOOP
  }

  /**
   * Reloads in-memory state from the backing store; restore calls it under the write lock right
   * after _restore.
   */
  protected abstract void _read(Liveness theLive) throws DrasatorException;

  /**
   * Save any data to the backing store
   */
  protected abstract void _save() throws DrasatorException;

  /**
   * Close the system info. Implementations need to save and release resources, as applicable
   */
  protected abstract void _close() throws DrasatorException;

  /**
   * Add the index information to the backing data store for the database
   * 
   * @param theInfo
   *          the information to add
   */
  protected abstract void _add(final IndexInfo theInfo) throws DrasatorException;

  /**
   * Delete the index information with the given name from this data store
   * 
   * @param theName
   *          the name of the DB
   * @return {@code true} if the information was removed, {@code false} otherwise
   */
  protected abstract boolean _delete(final String theName) throws DrasatorException;

  /**
   * Return the index information for the given name
   * 
   * @param theName
   *          the name of the DB
   */
  protected abstract IndexInfo _getInfo(final String theName) throws DrasatorException;

  /**
   * List the names of the indexes contained in this data store
   */
  protected abstract Collection<String> _list() throws DrasatorException;

  /**
   * Return the number of indexes stored in this data store
   */
  protected abstract int _size() throws DrasatorException;

  @Override
  public Collection<String> list() throws DrasatorException {
    Preconditions.checkArgument(!mClosed.get(), "Cannot list, system closed.");
    final Lock aReadLock = mLock.readLock();
    aReadLock.lock();
    try {
      return _list();
    }
    finally {
      aReadLock.unlock();
    }
  }

  @Override
  public void save() throws DrasatorException {
    Preconditions.checkState(!mClosed.get(), "Cannot save, system closed.");
    final Lock aWriteLock = mLock.writeLock();
    aWriteLock.lock();
    try {
      _save();
    }
    finally {
      aWriteLock.unlock();
    }
  }

  @Override
  public void close() throws DrasatorException {
    // Only the first caller flips the flag and saves; later calls return at once.
    if (!mClosed.compareAndSet(false, true)) {
      return;
    }
    final Lock aWriteLock = mLock.writeLock();
    aWriteLock.lock();
    try {
      // Calls _save directly because save() would now reject the closed state.
      _save();
      _close();
    }
    finally {
      aWriteLock.unlock();
    }
  }

  @Override
  public final boolean delete(String theName) throws DrasatorException {
    Preconditions.checkState(!mClosed.get(), "Cannot delete, system closed.");
    Preconditions.checkNotNull(theName, "Cannot delete info for a null name");

    final Lock aWriteLock = mLock.writeLock();
    aWriteLock.lock();
    try {
      boolean aResult = _delete(theName);
      if (aResult) {
        // Persists only when something was actually removed; the write lock is re-entered inside
        // save().
        save();
      }
      return aResult;
    }
    finally {
      aWriteLock.unlock();
    }
  }

  @Override
  public final IndexInfo getInfo(String theName) throws DrasatorException {
    Preconditions.checkState(!mClosed.get(), "Cannot get system information, system closed.");
    Preconditions.checkNotNull(theName, "Cannot check system information for a null name");

    final Lock aReadLock = mLock.readLock();
    aReadLock.lock();
    try {
      return _getInfo(theName);
    }
    finally {
      aReadLock.unlock();
    }
  }

  @Override
  public final int size() throws DrasatorException {
    Preconditions.checkState(!mClosed.get(), "Cannot get size, system closed.");
    final Lock aReadLock = mLock.readLock();
    aReadLock.lock();
    try {
      return _size();
    }
    finally {
      aReadLock.unlock();
    }
  }

  /**
   * Return the non-null index information with the given name.
   */
  private IndexInfo getExistingInfo(final String theName) throws DrasatorException {
      final IndexInfo aInfo = getInfo(theName);

      if (aInfo == null)
          throw UnknownDatabaseException.create(theName);

      return aInfo;
  }

  @Override
  public final void add(IndexInfo theInfo) throws DrasatorException {
    Preconditions.checkState(!mClosed.get(), "Cannot add, system closed.");
    Preconditions.checkNotNull(theInfo, "Cannot add null index information");

    final Lock aWriteLock = mLock.writeLock();
    aWriteLock.lock();
    try {
      // The existence check and the insert share one write lock, so concurrent adds of the same
      // name cannot both succeed.
      if (getInfo(theInfo.getName()) != null) {
        throw new IllegalArgumentException("Cannot re-add index information");
      }
      _add(theInfo);
      save();
    }
    finally {
      aWriteLock.unlock();
    }
  }

  @Override
  public <T> boolean set(final String theName, final MetaProperty<T> theDrasatorOption, final T theValue) throws DrasatorException {
      Preconditions.checkState(!mClosed.get(), "Cannot set configuration option, system closed.");
      Preconditions.checkNotNull(theName, "Cannot db name whose property is to be set must be specified");
      Preconditions.checkNotNull(theDrasatorOption, "Cannot set a null property");
      Preconditions.checkNotNull(theValue, "Property to set must have a value");
      
      final IndexInfo theInfo = getExistingInfo(theName);
      final boolean isOnline = theInfo.getOptions().is(DatabaseOptions.ONLINE);
      final boolean isChangingOnline = theDrasatorOption.equals(DatabaseOptions.ONLINE);
      // Only ConfigProperty options marked writable-online may change while the database is
      // online.
      final boolean canChangeOnline = theDrasatorOption instanceof ConfigProperty && theDrasatorOption.isWritableOnline();
      
      // Toggling ONLINE itself is exempt from the online restriction.
      if (isChangingOnline) {
      		// You can always change the online state to the state it's already in.  This
      		// is a NOOP so just return false because the option isn't changing.
      		if (theValue.equals(isOnline)) {
      			// theValue is compared against a Boolean; asking for the current state writes
      			// nothing.
      			return false;
      		}
      }
      else if (isOnline && !canChangeOnline) {
          // only certain configuration options can be set while a database is online
          throw new DrasatorException(String.format("Cannot change configuration option while the database %s is online: %s=%s", theName, theDrasatorOption, theValue));
      }
      
      final Lock aWriteLock = mLock.writeLock();
      aWriteLock.lock();
      try {
          boolean aOptionChanged = false;

          // ensure it's a database property and it's not equal to the current value of the option.
          if (!theDrasatorOption.isDatabase()) {
              throw new DrasatorException("Illegal option, can only set database options");
          }
          
          // The change is made on copy() of the options read again under the write lock, so a
          // change another thread installed meanwhile is kept, and installed as a new IndexInfo
          // under the same key; _add replaces the entry without a duplicate check.
          final IndexInfo aCurrentInfo = getExistingInfo(theName);
          final Metadata aOptions = aCurrentInfo.getOptions().copy();
          // An equal value writes nothing and returns false.
          if (!theValue.equals(aOptions.get(theDrasatorOption))) {
              _add(IndexInfo.create(aCurrentInfo.getKey(), aOptions.set(theDrasatorOption, theValue)));

              // Temporary options change in memory only and are never persisted here.
              if (!theDrasatorOption.isTemporary()) {
                  save();
              }
              aOptionChanged = true;
          }
          
          return aOptionChanged;
      }
      finally {
         aWriteLock.unlock();
      }
  }

  public String restore(Liveness theLive, final IndexBackup theBackup) throws DrasatorException {
    final Lock aWriteLock = mLock.writeLock();
    aWriteLock.lock();
    // Restore and reload share one write-lock hold, so readers never see restored data before
    // state is re-read.
    try {
      final String aResult = _restore(theBackup);
      _read(theLive);
      return aResult;
    }
    finally {
      aWriteLock.unlock();
    }
  }

  /**
   * Only these system-info keys are allowed.
   * jwtAudience is the preferred persistent location for jwt audience initialization.
   * jwtSignSalt is the preferred persistent location for the jwt signing salt.
   * */
  protected void validateSystemInfoKey(String keyName) {
    // The match is exact and case-sensitive; any other name, including null, throws
    // DrasatorException.
    String[] validKeyNames = { "jwtAudience", "jwtSignSalt" };
    for (String k : validKeyNames) {
      if (k.equals( keyName )) {
        return;
      }
    }
    throw new DrasatorException(String.format("The system info key %s is not valid", keyName) );
  }

  protected abstract String _restore(final IndexBackup theBackup) throws DrasatorException;
}
