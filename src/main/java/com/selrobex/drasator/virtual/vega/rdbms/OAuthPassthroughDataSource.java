/*
 * Builds JDBC connections that authenticate as the current Shiro subject rather than with stored
 * credentials. The subject's principal must carry a JWT; its token is exchanged through the
 * kernel's ApiTokenManager for an on-behalf-of token for the configured scope. That token is
 * substituted into the "passthrough."-prefixed option values, which become driver properties for a
 * driver connect call. Stored-principal connections are handed straight to the wrapped data
 * source. The token manager is looked up on the first passthrough call and cached for later ones.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.util.EnhancedProperties;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.security.token.ApiTokenManager;
import com.selrobex.drasator.security.token.JwtAuthRequest;
import com.selrobex.drasator.virtual.api.JdbcOptions;
import com.selrobex.drasator.virtual.vega.RuntimeDriverLoader;
import com.selrobex.drasator.virtual.vega.UncheckedSqlException;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.text.StringSubstitutor;
import org.apache.shiro.SecurityUtils;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.inject.google.inject.Provider;

/**
 * A RDBMS data source that connects using an on-behalf-of token obtained for the OAuth token of the current
 * logged-in user. This is only possible when the current user is logged in using an OAuth (JWT) authentication token.
 */
public class OAuthPassthroughDataSource implements RdbmsDataSource {
    
    /**
     * Full option set; getDriverProperties scans every entry of it for "passthrough." keys on each
     * connection.
     */
    private final Properties mDataSourceOptions;
    
    private final RdbmsDataSource mRdbmsDataSource;
    
    /**
     * When null (no jdbc.driver option), getDriver finds the driver from the URL through
     * DriverManager instead.
     */
    private final String mJdbcDriver;

    private final Provider<Kernel> mKernelProvider;
    
    /**
     * Scope requested for the on-behalf-of token; null when jdbc.passthrough.scope is absent.
     */
    private final String mDataSourceScope;
    
    private final String mJdbcUrl;
    
    /**
     * Filled by getApiTokenManager on first use, so the kernel need only be available once a
     * passthrough connection is requested.
     */
    private ApiTokenManager mApiTokenManager = null;
    
    public OAuthPassthroughDataSource(Provider<Kernel> kernelProvider,
                                      Properties options,
                                      RdbmsDataSource rdbmsDataSource) {
        // Only the provider is checked here, so a source built without a kernel provider fails at
        // construction rather than at connect time.
        mKernelProvider = Preconditions.checkNotNull(kernelProvider, "Missing kernel provider");
        mDataSourceScope = options.getProperty("jdbc.passthrough.scope");
        mJdbcUrl = options.getProperty("jdbc.url");
        mJdbcDriver = options.getProperty("jdbc.driver");
        mDataSourceOptions = options;
        mRdbmsDataSource = rdbmsDataSource;
    }

    @Override
    public void validate() {}
    
    @Override
    public void close() throws Exception {}

    private ApiTokenManager getApiTokenManager() {
        if (mApiTokenManager == null) {
            mApiTokenManager = Preconditions.checkNotNull(mKernelProvider.get(), "Missing kernel").getApiTokenManager();
            Preconditions.checkNotNull(mApiTokenManager, "Missing token manager");
        }
        return mApiTokenManager;
    }
    
    @Override
    public Connection getStoredPrincipalConnection() {
        return mRdbmsDataSource.getStoredPrincipalConnection();
    }

    @Override
    public Connection getPassthroughConnection() {
        // A null principal also fails the instanceof test, so anonymous subjects are rejected with
        // the same error.
        Object principal = SecurityUtils.getSubject().getPrincipal();
        if (!(principal instanceof JwtAuthRequest)) {
            throw new DrasatorException("Unable to authorize passthrough data source connection. Current user not " +
                                       "logged in using OAuth: " + principal);
        }
        
        String drasatorToken =  ((JwtAuthRequest) principal).getToken();
        if (drasatorToken == null || drasatorToken.isEmpty()) {
            throw new DrasatorException("Unable to authorize passthrough data source connection; no OAuth token present in request.");
        }
        
        // Token exchange happens on every call; no on-behalf-of token is reused between
        // connections.
        String dataSourceToken = getApiTokenManager().getOnBehalfOfToken(drasatorToken, mDataSourceScope);
        Properties driverProperties = getDriverProperties(dataSourceToken);
        
        // Create the connection
        return RuntimeDriverLoader.executeUnderClassLoader(() -> {
            // getDriver reads the thread's context class loader, so it is called inside the
            // callback run by RuntimeDriverLoader rather than before it.
            Driver driver = getDriver();
            try {
                return driver.connect(mJdbcUrl, driverProperties);
            } catch (SQLException sqlException) {
                // The callback cannot throw checked exceptions, so SQLException is wrapped
                // unchecked.
                throw new UncheckedSqlException(sqlException);
            }
        });
    }

    private Properties getDriverProperties(String dataSourceToken) {
        // Base driver properties come first; passthrough entries put afterwards replace any with
        // the same key.
        EnhancedProperties driverProperties = new EnhancedProperties(JdbcOptions.getDriverProperties(mDataSourceOptions));
        Map<String, String> map = Map.of("ACCESS_TOKEN", dataSourceToken);
        // Placeholders use single braces, so an option "passthrough.password" = "{ACCESS_TOKEN}"
        // becomes driver property "password" holding the exchanged token.
        StringSubstitutor stringSubstitutor = new StringSubstitutor(map, "{", "}");
        for (Map.Entry<Object, Object> entry : mDataSourceOptions.entrySet()) {
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            if (key.startsWith("passthrough.")) {
                String keySuffix = key.substring("passthrough.".length());
                if (value instanceof String) {
                    driverProperties.put(keySuffix, stringSubstitutor.replace((String) value));
                    continue;
                }
                // Non-string values are copied under the stripped key without substitution.
                driverProperties.put(keySuffix, value);
            }
        }
        return driverProperties;
    }

    /**
     * A named driver class is instantiated anew on every call through its public no-argument
     * constructor.
     */
    private Driver getDriver() {
        Driver driver;
        if (mJdbcDriver == null) {
            try {
                driver = DriverManager.getDriver(mJdbcUrl);
            }
            catch (SQLException sqlException) {
                throw new UncheckedSqlException(sqlException);
            }
        }
        else {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            try {
                @SuppressWarnings("unchecked")
                Class<Driver> driverClass = (Class<Driver>) classLoader.loadClass(mJdbcDriver);
                driver = driverClass.getConstructor().newInstance();
            }
            catch (ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException |
                   InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
        return driver;
    }
}
