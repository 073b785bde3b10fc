/*
 * Declares the typed server settings, each an Option pairing a string key with a default, and two
 * factories that start Options sets. Defaults that call System.getProperty or availableProcessors
 * are computed once, when the class is initialised, so later changes to system properties are not
 * seen. Callers pass these constants to Options.set to override a default, as secure() does.
 */
package com.selrobex.common.protocols.server;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;

import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;

public final class ServerOptions {

	/**
	 * Throwing here keeps the holder uninstantiable, even through reflection.
	 */
	private ServerOptions() {
		throw new AssertionError();
	}

	public static final Option<Boolean> SSL_ENABLED              = Option.create("ssl.enabled", false);
	public static final Option<Boolean> SSL_REQUIRED             = Option.create("ssl.required", false);
	public static final Option<Boolean> SSL_CERT_REQUIRED        = Option.create("ssl.cert.required", false);

	/**
	 * The default comes from the matching JVM system property when the class loads; if the
	 * property is absent the default is null, and TRUST_STORE below follows the same rule.
	 */
	public static final Option<String>  KEY_STORE                = Option.create("javax.net.ssl.keyStore", System.getProperty("javax.net.ssl.keyStore", null));
	/**
	 * An absent property yields an empty char array rather than null, because toCharArray is
	 * called on the fallback string.
	 */
	public static final Option<char[]>  KEY_STORE_PASSWD         = Option.create("javax.net.ssl.keyStorePassword", System.getProperties().getProperty("javax.net.ssl.keyStorePassword", "").toCharArray());
	/**
	 * Store types fall back to JKS when the property is unset; TRUST_STORE_TYPE below works the
	 * same way.
	 */
	public static final Option<String>  KEY_STORE_TYPE           = Option.create("javax.net.ssl.keyStoreType", System.getProperties().getProperty("javax.net.ssl.keyStoreType", "JKS"));
	public static final Option<String>  TRUST_STORE              = Option.create("javax.net.ssl.trustStore", System.getProperty("javax.net.ssl.trustStore", null));
	public static final Option<char[]>  TRUST_STORE_PASSWD       = Option.create("javax.net.ssl.trustStorePassword", System.getProperties().getProperty("javax.net.ssl.trustStorePassword", "").toCharArray());
	public static final Option<String>  TRUST_STORE_TYPE         = Option.create("javax.net.ssl.trustStoreType", System.getProperties().getProperty("javax.net.ssl.trustStoreType", "JKS"));

	public static final Option<Boolean> SECURITY_DISABLED        = Option.create("security.disabled", false);
	public static final Option<Boolean> SECURITY_DISABLE_PASSWORD = Option.create("security.disable.password", false);

	public static Option<List<String>> CORS_ALLOWED_ORIGINS      = Option.create("cors.allowed.origins", ImmutableList.<String>of());
	public static final Option<Boolean> CORS_ALLOW_CREDENTIALS   = Option.create("cors.allow.credentials", false);
	public static final Option<Boolean> CORS_ENABLED             = Option.create("cors.enabled", true);

	/**
	 * Scales with the core count seen when the class loads: with 4 processors this is 32, and
	 * ADMIN_THREAD_POOL_SIZE below is 64.
	 */
	public static final Option<Integer> USER_THREAD_POOL_SIZE    = Option.create("user.threads", Runtime.getRuntime().availableProcessors() * 8);
	public static final Option<Integer> ADMIN_THREAD_POOL_SIZE   = Option.create("admin.threads", Runtime.getRuntime().availableProcessors() * 16);

	public static final Option<String>  KRB5_KEYTAB              = Option.create("krb5.keytab", null);
	public static final Option<Boolean> KRB5_DEBUG_MODE          = Option.create("krb5.debug", false);
	public static final Option<String>  KRB5_USERNAME_TRANSLATION = Option.create("krb5.user.translation.regex", "/:-");
	public static final Option<String>  KRB5_ADMIN_PRINCIPAL     = Option.create("krb5.admin.principal", null);

	public static final Option<Boolean> REMOTE_SHUTDOWN          = Option.create("remote.shutdown.enabled", true);
	public static final Option<String>  SOCKET_WRITE_TIMEOUT     = Option.create("socket.write.timeout", "10h");

	public static final Option<Boolean> CLUSTER_FORCE_JOIN = Option.create("pack.join.force", false);
	public static final Option<Boolean> GEO_REPLICA_INSECURE = Option.create("pack.geoReplica.insecure", false);

	public static Options defaults() {
		return Options.create();
	}

	/**
	 * Only SSL_ENABLED and SSL_REQUIRED are set here; SSL_CERT_REQUIRED and the store options are
	 * left unset.
	 */
	public static Options secure() {
		return Options.create()
		              .set(ServerOptions.SSL_ENABLED, true)
		              .set(ServerOptions.SSL_REQUIRED, true);
	}
}
