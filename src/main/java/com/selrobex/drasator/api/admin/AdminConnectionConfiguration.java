/*
 * Fluent builder for admin connections. Each setter delegates to the superclass and narrows the
 * return type, so chained calls keep this class. connect looks up a Driver for the configured
 * server URL through the DriverManager singleton and hands it the URL and all accumulated options.
 * toServer is the entry point: it starts a new configuration with the server already set.
 */
package com.selrobex.drasator.api.admin;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.AbstractConnectionConfiguration;
import com.selrobex.drasator.api.ConnectionCredentials;
import com.selrobex.drasator.api.Driver;
import com.selrobex.drasator.api.DriverManager;

import java.util.function.Supplier;

/**
 * A Builder for configuring and establishing a connection to an existing {@link AdminConnection}.
 */
public final class AdminConnectionConfiguration extends AbstractConnectionConfiguration<AdminConnection> {

    @Override
    public AdminConnectionConfiguration server(final String theServerURL) {
        // The cast succeeds only if the superclass setter returns an AdminConnectionConfiguration,
        // such as this same object.
        return (AdminConnectionConfiguration) super.server(theServerURL);
    }

	@Override
	public AdminConnectionConfiguration credentials(final String theUsername, final String thePassword) {
		return (AdminConnectionConfiguration) super.credentials(theUsername, thePassword);
	}

    @Override
    public AdminConnectionConfiguration credentials(final ConnectionCredentials theConnectionCredentials) {
        return (AdminConnectionConfiguration) super.credentials(theConnectionCredentials);
    }

    @Override
    public AdminConnectionConfiguration credentials(final String theAPIToken) {
        return (AdminConnectionConfiguration) super.credentials(theAPIToken);
    }

    @Override
    public AdminConnectionConfiguration credentialSupplier(final Supplier<ConnectionCredentials> theSupplier) {
        return (AdminConnectionConfiguration) super.credentialSupplier(theSupplier);
    }

    @Override
    public AdminConnectionConfiguration runningAs(final String theUserName) {
        return (AdminConnectionConfiguration) super.runningAs(theUserName);
    }

    /**
     * Establish a connection to the configured server and return the {@link AdminConnection}
     *
     * @return the configured {@link AdminConnection}
     * @throws DrasatorException if there is an error establishing the connection
     */
    @Override
    public AdminConnection connect() throws DrasatorException {
        // Reads the URL that server() stored in the shared options.
        final String theServerURL = mOptions.get(SERVER);
        // The driver is chosen by the server URL.
        final Driver aDriver = DriverManager.getInstance().getDriver(theServerURL);
        // The whole option set goes to the driver, including any credentials and runningAs user
        // that were set.
        return aDriver.connectAdmin(theServerURL, mOptions);
    }

    public static AdminConnectionConfiguration toServer(final String theServerURL) {
        // Same as creating a new configuration and calling server on it.
        return new AdminConnectionConfiguration().server(theServerURL);
    }
}
