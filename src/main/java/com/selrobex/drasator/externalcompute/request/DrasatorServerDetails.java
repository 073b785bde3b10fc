/*
 * Holds three strings set once in the constructor and read through getters; no argument is
 * checked, so any of them may be null.
 */
package com.selrobex.drasator.externalcompute.request;

/**
 * Where an external compute job reaches back to this server: its URL and the user and password
 * (an API token) the job signs in with.
 */
public class DrasatorServerDetails {
    /**
     * All final, so the values the getters return never change after construction.
     */
    private final String hostUrl;
    private final String userName;
    private final String password;

    public DrasatorServerDetails(String hostUrl, String userName, String password) {
        this.hostUrl = hostUrl;
        this.userName = userName;
        this.password = password;
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The password is left out.
     */
    @Override
    public String toString() {
        // Each value is wrapped in quotes, so a null user name prints as 'null'.
        return "DrasatorServerDetails{hostUrl='" + hostUrl + "', userName='" + userName + "'}";
    }
}
