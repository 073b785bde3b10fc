/*
 * Builds a pooled JDBC DataSource from connection options and hands out its connections. create
 * turns the options into a pool configuration, fills pool defaults the caller left out, resolves
 * the driver class and picks credentials through determineCredentials. Pool construction and every
 * connection fetch go through RuntimeDriverLoader.executeUnderClassLoader. validate acts only on a
 * pool proxy and does nothing otherwise, while close otherwise just logs a warning.
 */
package com.selrobex.drasator.virtual.vega.rdbms;

import com.selrobex.common.base.Duration;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.security.PasswordFile;
import com.selrobex.drasator.virtual.api.JdbcOptions;
import com.selrobex.drasator.virtual.vega.RuntimeDriverLoader;
import com.selrobex.drasator.virtual.vega.UncheckedSqlException;
import com.selrobex.drasator.virtual.vega.secrets.SecretsLookup;

import java.net.PasswordAuthentication;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.apache.tomcat.jdbc.pool.DataSourceFactory;
import org.apache.tomcat.jdbc.pool.DataSourceProxy;
import org.apache.tomcat.jdbc.pool.PoolConfiguration;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;

public class DefaultRdbmsDataSource implements RdbmsDataSource {

    /**
     * Public for tests; create always stores a pool here, but the constructor accepts any
     * DataSource.
     */
    @VisibleForTesting
    public final DataSource mDataSource;

    public DefaultRdbmsDataSource(DataSource theDataSource) {
        mDataSource = theDataSource;
    }

    /**
     * Create a new {@link RdbmsDataSource} from the supplied options
     */
    static RdbmsDataSource create(Properties theOptions, @Nullable PasswordFile thePwdFile) {
        // Driver-specific options are split out by JdbcOptions and handed to the driver as its
        // connection properties, apart from the pool settings.
        PoolConfiguration dsOptions = DataSourceFactory.parsePoolProperties(theOptions);
        Properties driverOptions = JdbcOptions.getDriverProperties(theOptions);
        dsOptions.setDbProperties(driverOptions);

        // The raw key's presence decides this, so an explicit initialSize of any value, even 0, is
        // kept.
        if (!theOptions.containsKey("initialSize")) {
            dsOptions.setInitialSize(3);
        }

        // Idle testing is switched on only when borrow-time testing is off and neither idle option
        // was given; 4 hours is 14,400,000 ms between eviction runs, well inside int range for the
        // cast.
        if (!dsOptions.isTestOnBorrow() &&
            !theOptions.containsKey("testWhileIdle") &&
            !theOptions.containsKey("timeBetweenEvictionRunsMillis")) {

            dsOptions.setTestWhileIdle(true);
            dsOptions.setTimeBetweenEvictionRunsMillis((int) new Duration(4L, TimeUnit.HOURS).getMillis());
            dsOptions.setValidationQueryTimeout(10);
        }

        String dataSourceUrl = theOptions.getProperty("jdbc.url");
        Preconditions.checkArgument(dataSourceUrl != null, "JDBC data source URL required to create virtual graph");
        dsOptions.setUrl(dataSourceUrl);

        String driverClassName = theOptions.getProperty("jdbc.driver");
        if (driverClassName != null) {
            dsOptions.setDriverClassName(driverClassName);
        }
        else {
            // set the driver class name from the url
            try {
                // DriverManager returns the registered driver that accepts the URL; if none does,
                // its SQLException becomes IllegalArgumentException.
                Driver driver = DriverManager.getDriver(dataSourceUrl);
                dsOptions.setDriverClassName(driver.getClass().getName());
            }
            catch (SQLException e) {
                throw new IllegalArgumentException("Cannot determine driver from JDBC URL", e);
            }
        }

        Pair<String, String> creds = determineCredentials(dataSourceUrl, theOptions, thePwdFile);
        dsOptions.setUsername(creds.first());
        // A null password leaves the pool's password unset, which lets passwordless logins
        // through.
        if (creds.second() != null) {
            dsOptions.setPassword(creds.second());
        }

        return RuntimeDriverLoader.executeUnderClassLoader(() ->  new DefaultRdbmsDataSource(new org.apache.tomcat.jdbc.pool.DataSource(dsOptions)));
    }

    /**
     * Returns username then password, with the password null when nothing supplies one. The jdbc
     * options win only when both are non-empty; otherwise a URL password, the password file and
     * the secrets manager are tried in turn, and only when the URL matches the pattern below.
     */
    private static Pair<String, String> determineCredentials(String url, Properties theOptions, PasswordFile pwdFile) {
        String propsUsername = theOptions.getProperty("jdbc.username");
        String propsPassword = theOptions.getProperty("jdbc.password");
        if (propsUsername != null && propsUsername.length() > 0 &&
            propsPassword != null && propsPassword.length() > 0) {
            // User-specified credentials take precedence over those in the url and over Drasator passwd file.
            return Pair.create(propsUsername, propsPassword);
        }

        // Try to extract credentials from the URL
        Matcher m = Pattern.compile(".*?:@?//(?:(.*?):(.*?)@)?(.*?)(?::(\\d+))?([;/].*|$)").matcher(url);
        List<Pattern> patterns = Lists.newArrayList(Pattern.compile("(?i)database(?:name)?=([\\w_]+)"),
                                                    Pattern.compile("/([\\w_]+)"),
                                                    Pattern.compile("(?i)schema=([\\w_]+)"));
        if (m.matches()) {
            String urlUsername = m.group(1);
            String urlPassword = m.group(2);

            // A URL user with an empty or missing password falls through, and that user is still
            // passed to the password file.
            if (urlPassword != null && urlPassword.length() > 0) {
                return Pair.create(urlUsername, urlPassword);
            }

            // Look into the Drasator passwd file
            if (pwdFile != null) {

                String urlHost = m.group(3);
                String portStr = m.group(4);
                // The password file is only consulted when the URL names a port.
                if (portStr != null) {
                    int urlPort = Integer.parseInt(portStr);

                    String urlRemainder = m.group(5);
                    String urlDb = urlRemainder == null
                            ? null
                            : patterns.stream()
                                      .map(p -> {
                                           Matcher dbNameMatcher = p.matcher(urlRemainder);
                                           return dbNameMatcher.find() ? dbNameMatcher.group(1) : null;
                                       })
                                      .filter(Objects::nonNull)
                                      .findFirst()
                                      .orElse(null);

                    Optional<PasswordAuthentication> pwdFileCreds = pwdFile.getCredentials(urlHost,
                                                                                           urlPort,
                                                                                           urlDb,
                                                                                           urlUsername);
                    if (pwdFileCreds.isPresent()) {
                        return Pair.create(pwdFileCreds.get().getUserName(),
                                           new String(pwdFileCreds.get().getPassword()));
                    }
                }
            }

            // Look up credentials from the configured secrets manager
            if (theOptions.getProperty("secrets.manager") != null) {
                    // Each secret the manager lacks falls back to its jdbc option, which may be
                    // null or empty; this branch returns even when both end up null.
                    SecretsLookup lookup = new SecretsLookup(theOptions);
                    String userSecret = lookup.get("username");
                    String pwSecret = lookup.get("password");
                    return Pair.create(userSecret != null ? userSecret : propsUsername,
                                       pwSecret != null ? pwSecret : propsPassword);
            }
        }

        // username might still be null, which implies a passwordless authentication approach.
        return Pair.create(propsUsername, null);
    }

    @Override
    public Connection getStoredPrincipalConnection() {
        // The lambda cannot throw checked exceptions, so SQLException is wrapped here and
        // unwrapped again in validate.
        return RuntimeDriverLoader.executeUnderClassLoader(() -> {
            try {
                return mDataSource.getConnection();
            } catch (SQLException e) {
                throw new UncheckedSqlException(e);
            }
        });
    }

    @Override
    public Connection getPassthroughConnection() {
        return getStoredPrincipalConnection();
    }

    @Override
    public void validate() {
        // Purging first means the check below is not answered by a connection already sitting in
        // the pool.
        if (mDataSource instanceof DataSourceProxy) {
            DataSourceProxy dataSource = (DataSourceProxy) mDataSource;
            dataSource.purge();

            try (Connection conn = getStoredPrincipalConnection()) {
                String validationQuery = dataSource.getValidationQuery();
                // With no validation query, opening the connection is the whole check; otherwise
                // the first column of the first row is read, so errors raised only on fetching a
                // result also surface.
                if (validationQuery != null && !validationQuery.isEmpty()) {
                    try (Statement statement = conn.createStatement()) {
                        if (statement.execute(validationQuery)) {
                            try (ResultSet resultSet = statement.getResultSet()) {
                                if (resultSet.next()) {
                                    resultSet.getObject(1);
                                }
                            }
                        }
                    }
                }
            } catch (UncheckedSqlException e) {
                // The unchecked wrapper is peeled off so callers see the SQL failure itself as the
                // cause.
                throw new DrasatorException(e.getCause());
            } catch (SQLException e) {
                throw new DrasatorException(e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        // Passing true asks the pool to close all of its connections.
        if (mDataSource instanceof DataSourceProxy) {
            ((DataSourceProxy) mDataSource).close(true);
        }
        else {
            LOGGER.warn("Cannot close connection pool");
        }
    }
}
