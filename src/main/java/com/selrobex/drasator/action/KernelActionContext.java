package com.selrobex.drasator.action;

import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.SystemInfo;
import com.selrobex.drasator.db.Database;
import com.selrobex.drasator.index.TripleCountLimit;
import com.selrobex.drasator.process.KernelProcessManager;

import java.io.File;

/**
 * Encapsulates the context in which an action is executed.
 */
public interface KernelActionContext {

	/**
	 * Returns the underlying {@link com.selrobex.drasator.action.KernelSecurityContext} for this action
	 * 
	 * @return the {@link com.selrobex.drasator.action.KernelSecurityContext} for this action.
	 */
	public KernelSecurityContext getSecurityContext();

	/**
	 * Returns the {@link DrasatorConfiguration} for the kernel.
	 * 
	 * @return the {@link DrasatorConfiguration} for the kernel.
	 */
	public DrasatorConfiguration getConfiguration();

	/**
	 * Returns the {@link KernelProcessManager} for this instance.
	 * 
	 * @return the {@link KernelProcessManager} for this instance.
	 */
	public KernelProcessManager getProcessManager();

	/**
	 * Returns the {@link File} for this instance's configured Drasator home.
	 * 
	 * @return the {@link File} for this instance's configured Drasator home.
	 */
	public File getDrasatorHome();

	/**
	 * Returns the {@link SystemInfo} for this instance
	 * 
	 * @return the {@link SystemInfo} for this instance
	 */
	public SystemInfo getSystemInfo();

	/**
	 * Register a database with the internal Drasator kernel
	 * 
	 * @param theDb the database to register
	 */
	public void registerDatabase(Database theDb);

	/**
	 * Remove the registration of a database
	 * 
	 * @param theName the name of the database to remove during registration
	 * @return the removed database
	 */
	public Database removeDatabase(String theName);

	/**
	 * Returns the {@link TripleCountLimit} for this instance.
	 * 
	 * @return the {@link TripleCountLimit} for this instance.
	 */
	public TripleCountLimit getTripleLimit();

	/**
	 * Returns the maximum number of databases allowed.
	 *
	 * @return the database count limit
	 */
	public int getDatabaseCountLimit();

	/**
	 * Asserts that the database does not exist
	 *
	 * @param dbName the database name
	 */
	public void assertDbNotExists(String dbName);

	/**
	 * Set database specific permissions to make the current authenticated user to be the owner of the
	 * database. (All permission with GRANT option set.)
	 *
	 * @param dbName database name
	 * @param strict true if the current authc user is the owner of the new database, false if the current authc user is a super user
	 * who will grant the permissions to some other user later.
	 */
	public void dbPermissions(String dbName, boolean strict);

	/**
	 * Notify all listeners of a kernel event
	 * 
	 * @param theEvent the event to send
	 */
	public <T> void notifyListeners(KernelEvent<T> theEvent);
	
	/**
	 * Get the Kernel's ID
	 *
	 * @return the kernel id
	 */
	public String kernelId();
}
