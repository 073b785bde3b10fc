/*
 * Wraps the credentials a Drasator HTTP client authenticates with, either a user name and password
 * or a Kerberos GSS credential, and keeps a principal name alongside them for getSubject. Kerberos
 * credentials come by three routes: the local ticket cache through gerKrb5Cred, an already
 * logged-in JAAS Subject through getKrb5Credential(Subject), or a keytab file through
 * createKrb5Credential. The keytab route logs in with an in-memory JAAS Configuration and then
 * hands the resulting Subject to the Subject route. The Kerberos routes share one static
 * GSSManager and request credentials for both the SPNEGO and Kerberos 5 mechanisms, and JAAS and
 * GSS-API failures surface as DrasatorException.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.util.Krb5Utils;
import com.selrobex.drasator.DrasatorException;
import com.sun.security.auth.module.Krb5LoginModule;

import java.io.File;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import javax.annotation.Nullable;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.http.auth.Credentials;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionCredentials {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionCredentials.class);

    /**
     * Mechanism identifiers handed to GSS-API as Oid values; every credential request lists SPNEGO
     * before Kerberos 5.
     */
    public static final String GSS_KRB5_MECH_OID = "1.2.840.113554.1.2.2";
    public static final String GSS_SPNEGO_MECH_OID = "1.3.6.1.5.5.2";

    /**
     * Shared by the Kerberos routes; gerKrb5Cred takes its manager as a parameter, and
     * getKrb5Credential(Boolean) passes this one.
     */
    private static GSSManager aGSSManager = GSSManager.getInstance();

    /**
     * Assigned only in the constructors; it holds either UsernamePasswordCredentials or
     * KerberosCredentials.
     */
    private Credentials mCredentials;

    /**
     * The user name for password credentials, or the GSS credential's name for Kerberos ones; this
     * is what getSubject returns.
     */
    private final String mPrincipalName;

    public ConnectionCredentials(KerberosCredentials theCredentials) {
        try {
            // The principal is read up front, so a credential whose name cannot be read fails
            // here, wrapped in the unchecked DrasatorException, rather than at first use.
            mPrincipalName = theCredentials.getGSSCredential().getName().toString();
        }
        catch (GSSException aEx) {
            throw new DrasatorException("Failed to get the krb5 principal name", aEx);
        }

        this.mCredentials = theCredentials;
    }

    public ConnectionCredentials(final String theUsername, String thePassword) {
        mPrincipalName = theUsername;
        this.mCredentials = new UsernamePasswordCredentials(theUsername, thePassword);
    }

    public Credentials getHttpCredentials() {
      return mCredentials;
    }

    /**
     * Builds a new char array on each call; returns null when the wrapped credentials report no
     * password.
     */
    public char[] getPassword() {
        String pwd = mCredentials.getPassword();
        if (pwd == null) {
            return null;
        }
        return pwd.toCharArray();
    }


    public static ConnectionCredentials getKrb5Credential(final Boolean theDebug) {
        KerberosCredentials aCredential = gerKrb5Cred(aGSSManager, theDebug);
        return new ConnectionCredentials(aCredential);
    }

    public String getSubject() {
        return mPrincipalName;
    }

    public static ConnectionCredentials getKrb5Credential() {
        // Debug output is switched on by the system property drasator.krb5.debug, which defaults to
        // false.
        boolean aKrb5Debug = Boolean.parseBoolean(System.getProperty("drasator.krb5.debug", "false"));
        return getKrb5Credential(aKrb5Debug);
    }

    public static ConnectionCredentials getKrb5Credential(Subject theSubject) {
        LOGGER.debug("Getting Krb5 credentials");

        try {
            final Oid[] oid = new Oid[]{
                    new Oid(GSS_SPNEGO_MECH_OID),
                    new Oid(GSS_KRB5_MECH_OID)
            };

            // Running the lookup inside Subject.doAs makes theSubject current, so GSS-API can draw
            // on the Kerberos tickets it holds; failures inside the action are rethrown as the
            // unchecked DrasatorException, which doAs passes through unchanged.
            final KerberosCredentials aCred = Subject.doAs(theSubject,
                        (PrivilegedAction<KerberosCredentials>) () -> {
                            try {
                                // A null name asks for the default principal; INITIATE_ONLY limits
                                // the credential to the client side of a context, and
                                // INDEFINITE_LIFETIME asks for as long a lifetime as the mechanism
                                // allows.
                                GSSCredential aGSSCredential = aGSSManager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, oid, GSSCredential.INITIATE_ONLY);

                                int life = aGSSCredential.getRemainingLifetime();

                                LOGGER.info("Pack krb5 credential has {} seconds left", life);
                                return new KerberosCredentials(aGSSCredential);
                            } catch (Exception ioEx) {
                                throw new DrasatorException("Failed to get krb5 credentials", ioEx);
                            }
                        }
                );

            aCred.getUserPrincipal();

            return new ConnectionCredentials(aCred);
        }
        catch (GSSException aGssEx) {
            throw new DrasatorException("Kerberos may not be supported on this system.", aGssEx);
        }
    }

    /**
     * Delegates with a null principal, so every principal in the keytab gets a login entry.
     */
    public static ConnectionCredentials createKrb5Credential(final File theKeytab, final boolean theDebug) {
        return createKrb5Credential(theKeytab, null, theDebug);
    }

    public static ConnectionCredentials createKrb5Credential(final File theKeytab, @Nullable final String thePrincipalName, final boolean theDebug) {
        LOGGER.debug("Getting Krb5 credentials");

        try {
            final LoginContext loginContext;
            if (thePrincipalName == null) {
                final Configuration aKrbConf = getLoginConfigurationForKeytab(theKeytab, (a, b) -> true, theDebug);
                loginContext = new LoginContext("AnyKeytabEntry", new Subject(), null, aKrbConf);
            }
            else {
                final Configuration aKrbConf = getLoginConfigurationForKeytab(theKeytab, String::equals, theDebug);
                loginContext = new LoginContext(thePrincipalName, new Subject(), null, aKrbConf);
            }

            // login() runs the Krb5LoginModule entries against the keytab and fills the new
            // Subject, whose credentials the Subject route then turns into a GSS credential.
            loginContext.login();

            return getKrb5Credential(loginContext.getSubject());
        }
        catch (LoginException e) {
            throw new DrasatorException("Failed to establish a login context", e);
        }
    }

    /**
     * Builds a JAAS Configuration that, for a context name, lists one REQUIRED Krb5LoginModule
     * entry for each principal string passed back by Krb5Utils.forEach that
     * theEntryFilter(theName, principal) accepts; entries are recomputed on every lookup. As every
     * entry is REQUIRED, the login succeeds only if each listed principal logs in.
     */
    private static Configuration getLoginConfigurationForKeytab(final File theKeytab,
                                                                final BiPredicate<String, String> theEntryFilter,
                                                                final boolean theDebug) {
        return new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String theName) {
                try {
                    List<AppConfigurationEntry> aAppEntList = new ArrayList<>();
                    Krb5Utils.forEach(theKeytab, (aPrincipalString) -> {

                        if (theEntryFilter.test(theName, aPrincipalString)) {
                            Map<String, String> aOptions = new HashMap<>();
                            // Keytab-only login: the key is read from theKeytab and stored in the
                            // Subject, and the user is never prompted.
                            aOptions.put("useKeyTab", "true");
                            aOptions.put("storeKey", "true");
                            aOptions.put("doNotPrompt", "true");
                            aOptions.put("isInitiator", "true");
                            aOptions.put("keyTab", theKeytab.getAbsolutePath());
                            aOptions.put("principal", aPrincipalString);
                            aOptions.put("debug", String.valueOf(theDebug));

                            AppConfigurationEntry aEnt = new AppConfigurationEntry(Krb5LoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, aOptions);

                            aAppEntList.add(aEnt);
                        }
                    });

                    // No matching principal means no login is possible; this exception, like any
                    // Throwable here, is caught below and wrapped once more in DrasatorException.
                    if (aAppEntList.isEmpty()) {
                        throw new DrasatorException("No entry for '" + theName + "' found in keytab file " + theKeytab);
                    }

                    return aAppEntList.toArray(new AppConfigurationEntry[0]);
                }
                catch (Throwable aEx) {
                    throw new DrasatorException(aEx);
                }
            }
        };
    }


    public static ConnectionCredentials getUsernamePasswordCredential(final String theUsername, String thePassword) {
        return new ConnectionCredentials(theUsername, thePassword);
    }


    /**
     * Logs in from the Kerberos ticket cache through JAAS, then builds a GSS credential as the
     * logged-in subject. The inline Configuration answers only for a context name equal to this
     * class's name and throws for any other, so the LoginContext must be created with
     * aContextName.
     */
    public static KerberosCredentials gerKrb5Cred(final GSSManager theGSSManager, final boolean theDebug) {

        LOGGER.debug("Getting Krb5 client credentials gerKrb5Cred()");

        try {

            final String aContextName = ConnectionCredentials.class.getName();

            final Oid[] oid = new Oid[]{
                    new Oid(GSS_SPNEGO_MECH_OID),
                    new Oid(GSS_KRB5_MECH_OID)
            };
            final Configuration aKrbConf = new Configuration() {
                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String theName) {
                    if (!aContextName.equals(theName)) {
                        throw new DrasatorException(String.format("Unsupported context name %s", theName));
                    }
                    Map<String, String> aOptions = new HashMap<>();

                    aOptions.put("client", "true");
                    // Uses the existing ticket cache without prompting, so login fails when no
                    // usable ticket is there; refreshKrb5Config makes the module re-read the
                    // Kerberos configuration before login.
                    aOptions.put("useTicketCache", "true");
                    aOptions.put("doNotPrompt", "true");
                    aOptions.put("debug", String.format("%b", theDebug));
                    aOptions.put("refreshKrb5Config", "true");

                    AppConfigurationEntry aEnt = new AppConfigurationEntry(Krb5LoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, aOptions);

                    return new AppConfigurationEntry[]{
                            aEnt
                    };
                }
            };

            LOGGER.debug("Attempting to login to JAAS for krb5");
            Subject aSubject = new Subject();
            LoginContext mLoginContext = new LoginContext(aContextName, aSubject, null, aKrbConf);
            mLoginContext.login();

            final KerberosCredentials aKerberosCredentials = Subject.doAs(aSubject, new PrivilegedAction<KerberosCredentials>() {
                @Override
                public KerberosCredentials run() {
                    LOGGER.debug("Getting KerberosCredentials as {}", aSubject.toString());
                    try {
                        final GSSCredential aGSSCredential = theGSSManager.createCredential(null, GSSCredential.INDEFINITE_LIFETIME, oid, GSSCredential.INITIATE_ONLY);

                        return new KerberosCredentials(aGSSCredential);
                    } catch (Exception ioEx) {
                        throw new DrasatorException("failed to http", ioEx);
                    }
                }
            });

            return aKerberosCredentials;
        }
        catch (GSSException aGssEx) {
            throw new DrasatorException("Kerberos may not be supported on this system.", aGssEx);
        }
        catch (LoginException aLoginEx) {
            throw new DrasatorException("Failed to acquire the krb5 credentials", aLoginEx);
        }
    }
}
