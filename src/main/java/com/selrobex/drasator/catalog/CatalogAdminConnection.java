/*
 * Admin operations on the data catalog: reloading a provider's metadata or the model, reading
 * catalog and database status, storing, listing and removing provider credentials under UUID keys,
 * running a named job, and testing a provider's connection properties. Credentials are added with
 * a label and later listed as key and label pairs.
 */
package com.selrobex.drasator.catalog;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.api.admin.AdminConnection;

/**
 * An admin connection that manages the data catalog: reloads it, reports its status, keeps the credentials of its
 * providers and runs its jobs.
 */
public interface CatalogAdminConnection extends AdminConnection {

	/**
	 * Load the metadata of a provider into the catalog again.
	 *
	 * @param theProvider the provider
	 */
	void reloadCatalog(IRI theProvider);

	/**
	 * Load the model of the catalog again.
	 */
	void reloadModel();

	/**
	 * Returns the catalog's scheduler, providers and jobs.
	 */
	CatalogStatus getStatus();

	/**
	 * Returns whether the catalog database exists, its name and identity, and the user's
	 * permissions on it.
	 */
	CatalogDatabaseStatus getDatabaseStatus();

	/**
	 * Store credentials.
	 *
	 * @param theCredentials the credentials
	 * @param theLabel       a label for them
	 * @return the key of the stored credentials
	 */
	String addCredentials(Credentials theCredentials, String theLabel);

	/**
	 * Remove stored credentials.
	 *
	 * @param theId the key of the credentials
	 */
	void removeCredential(UUID theId);

	/**
	 * @return the keys and labels of the stored credentials
	 */
	List<Pair<UUID, String>> listCredentials();

	/**
	 * Run a job of the catalog now.
	 *
	 * @param theJobName the name of the job
	 */
	void runJob(String theJobName);

	/**
	 * Test whether a provider with the given connection properties can be connected to.
	 *
	 * @param theProperties the properties of the provider
	 * @return the status of the connection
	 */
	ConnectionStatus getProviderConnectionStatus(Set<Statement> theProperties);
}
