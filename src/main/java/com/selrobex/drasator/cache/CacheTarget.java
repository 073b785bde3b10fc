package com.selrobex.drasator.cache;

import com.selrobex.drasator.api.Connection;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>
 *     An abstract representation of the location for cached data.
 * </p>
 */
public abstract class CacheTarget {

    /** Database name used by core. */
    public static final String CACHE_DB = "drasator-cache";


    /** No cache target. */
    public static final String LOCAL_CACHE_TARGET_NAME = "localhost";

    /** Connection name. */
    private final String mName;

    /** Hostname of the machine to connect to. */
    private final String mHostname;

    /** Port number to connect to. */
    private final int mPort;

    /** Username used to connect to the memory database. */
    private final String mUsername;

    /** Password for the target. */
    private final String mPassword;


    /**
     * @param name         the name
     * @param hostname     the host name
     * @param port         the port
     * @param username     the username
     * @param password     the password
     */
    public CacheTarget(final String name, final String hostname, final int port, final String username, final String password) {
        Preconditions.checkNotNull(name, "Cache target name is missing");

        Preconditions.checkNotNull(hostname, "Cache target hostname is missing");
        // Only the hostname must be non-empty. Name, username and password may be empty but never
        // null. The port is not checked.
        Preconditions.checkArgument(hostname.length() > 0, "Cache target hostname is missing");

        Preconditions.checkNotNull(username, "Cache target hostname is missing");

        Preconditions.checkNotNull(password, "Cache target hostname is missing");

        mName = name;
        mHostname = hostname;
        mPort = port;
        mUsername = username;
        mPassword = password;
    }

    /**
     * <p>
     *     Connects to this target and returns the Connection.
     * </p>
     *
     * @return a connection to the graph cache
     */
    public Connection connect() {
        // The base class always throws IllegalStateException. A subclass must override this to
        // return a connection.
        throw new IllegalStateException();
    }

    /**
     * @return the name of this cache target
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the hostname of the target
     */
    public String getHostname() {
        return mHostname;
    }

    /**
     * @return the port of the target
     */
    public int getPort() {
        return mPort;
    }

    /**
     * @return the username used by the target
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * @return the password used by the target
     */
    public String getPassword() {
        return mPassword;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so targets differing only in password
        // are unequal and hash differently.
        return Objects.hashCode(mName, mHostname, mPort, mUsername, mPassword);
    }

    @Override
    public boolean equals(final Object obj) {
        // instanceof also rejects null. The concrete class is not compared, so two different
        // subclasses with equal fields are equal.
        if (!(obj instanceof CacheTarget)) {
            return false;
        }
        else if (obj == this) {
            return true;
        }
        else {
            CacheTarget ct = (CacheTarget) obj;
            // All string fields are non-null after construction, so no null checks are needed
            // here.
            return mName.equals(ct.mName) && mHostname.equals(ct.mHostname) && mPort == ct.mPort && mUsername.equals(ct.mUsername) && mPassword.equals(ct.mPassword);
        }
    }
}
