/*
 * Holds the three connection strings of a cluster, fixed at construction, and a set of properties
 * given afterwards through its setter. Nothing checks the arguments, so any may be null.
 */
package com.selrobex.drasator.externalcompute.request;

import java.util.Properties;

/**
 * The external compute cluster a job runs on: its host name, the user and the password (a token
 * for Databricks) its REST API is called with, and the compute data source's properties, which
 * hold the platform-specific settings.
 */
public class ExternalClusterDetails {
    private final String hostName;
    private final String userName;
    private final String password;
    /**
     * Not final and not set by the constructor: it stays null until setComputeProperties is
     * called, so readers must set it first or check for null. The Properties object is held as
     * given, not copied.
     */
    private Properties computeProperties;

    public ExternalClusterDetails(String hostName, String userName, String password) {
        this.hostName = hostName;
        this.userName = userName;
        this.password = password;
    }

    public String getHostName() {
        return hostName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public Properties getComputeProperties() {
        return computeProperties;
    }

    public void setComputeProperties(Properties computeProperties) {
        this.computeProperties = computeProperties;
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        return "ExternalClusterDetails{hostName='" + hostName + "', userName='" + userName + "'}";
    }
}
