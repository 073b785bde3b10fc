/*
 * Contract for relational sources that hand out JDBC connections, either under stored credentials
 * or passed through for the logged-in user, plus a factory choosing the implementation from the
 * options.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.PasswordFile;

import java.sql.Connection;
import java.util.Properties;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.inject.google.inject.Provider;

public interface RdbmsDataSource {
    
    Logger LOGGER = LoggerFactory.getLogger(RdbmsDataSource.class);
    
    /**
     * Supplies no kernel provider, so options requesting OAuth passthrough make construction fail.
     */
    public static RdbmsDataSource create(Properties dataSourceOptions, @Nullable PasswordFile pwdFile) {
        return create(null, dataSourceOptions, pwdFile);
    }
    
    public static RdbmsDataSource create(Provider<Kernel> kernelProvider, Properties dataSourceOptions, @Nullable PasswordFile pwdFile) {
        RdbmsDataSource rdbmsDataSource = DefaultRdbmsDataSource.create(dataSourceOptions, pwdFile);
        // Absent key keeps the default source; "OAUTH" in any case wraps it; other values throw.
        String passthrough = dataSourceOptions.getProperty("jdbc.passthrough");
        if (passthrough != null) {
            if (passthrough.equalsIgnoreCase("OAUTH")) {
                return new OAuthPassthroughDataSource(kernelProvider, dataSourceOptions, rdbmsDataSource);
            }
            else {
                throw new IllegalArgumentException("Unsupported jdbc.passthrough value: " + passthrough);
            }
        }
        return rdbmsDataSource;
    }
    
    Connection getStoredPrincipalConnection();
    
    Connection getPassthroughConnection();
    
    void validate();
    
    public void close() throws Exception;
}
