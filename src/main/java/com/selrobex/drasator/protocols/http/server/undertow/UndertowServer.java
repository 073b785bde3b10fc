/*
 * Runs the HTTP front end on Undertow. The constructor builds the listener, pools, endpoints,
 * optional access log and Kerberos authenticator; start opens the listener and stop tears
 * everything down once. handleRequest answers CORS preflights, then moves the request to a worker
 * or to the admin pool. There handleBlocking authenticates, applies SD-Run-As, binds the Shiro
 * subject, routes by the first segment and ends the exchange. fail turns any throwable into the
 * status chosen by status, error headers and a JSON body, and the subject is logged out unless the
 * database endpoints still hold it.
 */
package com.selrobex.drasator.protocols.http.server.undertow;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.selrobex.common.base.Options;
import com.selrobex.common.protocols.server.Server;
import com.selrobex.common.protocols.server.ServerOptions;
import com.selrobex.drasator.DrasatorErrorParser;
import com.selrobex.drasator.ErrorCodes;
import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.docs.UnknownDocumentException;
import com.selrobex.drasator.protocols.http.server.ServiceDescription;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.security.HeaderKeyToken;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.ShiroUtils;
import com.selrobex.drasator.security.krb5.SpnegoAuthenticator;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.selrobex.drasator.server.UnknownDatabaseException;
import com.selrobex.drasator.server.UnknownTransactionException;
import com.drasator.ErrorCode;
import com.drasator.stark.query.MalformedQuery;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.util.Methods;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xnio.SslClientAuthMode;

/**
 * The HTTP server of the kernel, on Undertow. Paths under <code>/admin</code> are the administration of the
 * server (run on the admin thread pool), every other path starts with the name of a database (run on the user
 * thread pool of Undertow's workers). Each request is authenticated (HTTP Basic, a bearer API token, or Kerberos by
 * SPNEGO <code>Negotiate</code> when the server has a keytab) by the
 * kernel, and runs as its user. Failures are answered with their status, the <code>SD-Error-Code</code> header
 * of their error code and a JSON body <code>{"message", "code", "stacktrace", "stacktraceBinary"}</code> that
 * the client turns back into the exception.
 */
final class UndertowServer implements Server, HttpHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(UndertowServer.class);

	private static final HttpString ERROR_CODE_HEADER = HttpString.tryFromString("SD-Error-Code");

	private static final String RUN_AS_HEADER = "SD-Run-As";

	private static final HttpString ERROR_MESSAGE_HEADER = HttpString.tryFromString("Drasator-Error-Message");

	/**
	 * A number with an optional unit and optional spaces between them. Fractions and signs do not
	 * match, so "1.5s" and "-1" are invalid.
	 */
	private static final Pattern DURATION = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)?");

	private final Kernel mKernel;

	private final InetSocketAddress mAddress;

	private final Options mOptions;

	/**
	 * Marked once for each request that reaches handleBlocking, failed ones included. Preflights
	 * answered in cors are not counted.
	 */
	private final Meter mRequests;

	/**
	 * /admin requests run on their own fixed pool, apart from Undertow's user workers.
	 */
	private final ExecutorService mAdminPool;

	private final DatabaseEndpoints mDatabases;

	private final AdminEndpoints mAdmin;

	private final Undertow mUndertow;

	/**
	 * The access log; null when it is off
	 */
	private final AccessLog mAccessLog;

	/**
	 * Accepts Kerberos logins; null without a keytab
	 */
	private final SpnegoAuthenticator mSpnego;

	/**
	 * Volatile because getAddress and isRunning may read it from threads other than those that
	 * call start and stop.
	 */
	private volatile boolean mRunning = false;

	UndertowServer(final Kernel theKernel, final Set<ServiceDescription> theDescriptions, final VirtualEndpoints theVirtualGraphs, final EntityResolutionEndpoint theEntityResolution,
	               final CacheEndpoints theCache, final SocketAddress theAddress, final Options theOptions, final MetricRegistry theMetrics) {
		mKernel = theKernel;
		mAddress = (InetSocketAddress) theAddress;
		mOptions = theOptions;
		mRequests = theMetrics.meter(MetricRegistry.name("drasator", "http", "requests"));
		// Daemon threads named drasator-admin-1, drasator-admin-2 and so on, so they never keep
		// the JVM alive.
		mAdminPool = Executors.newFixedThreadPool(theOptions.get(ServerOptions.ADMIN_THREAD_POOL_SIZE), threads("drasator-admin-"));
		mDatabases = new DatabaseEndpoints(theKernel, theDescriptions, theEntityResolution);
		mAdmin = new AdminEndpoints(theKernel, mDatabases, theVirtualGraphs, theCache, theOptions.get(ServerOptions.REMOTE_SHUTDOWN), this::shutdownFromRequest);
		// Without a keytab mSpnego stays null, so Negotiate is neither advertised nor accepted.
		mSpnego = theOptions.get(ServerOptions.KRB5_KEYTAB) == null ? null : spnego(theOptions);
		// When open returns null there is no access log, and the handler below is this server
		// itself.
		mAccessLog = AccessLog.open(theOptions, theKernel.getHome());

		final Undertow.Builder aBuilder = Undertow.builder()
		                                          .setWorkerThreads(theOptions.get(ServerOptions.USER_THREAD_POOL_SIZE))
		                                          .setWorkerOption(org.xnio.Options.WORKER_NAME, "drasator-user")
		                                          .setSocketOption(org.xnio.Options.WRITE_TIMEOUT, (int) Math.min(Integer.MAX_VALUE, millis(theOptions.get(ServerOptions.SOCKET_WRITE_TIMEOUT))))
		                                          .setHandler(mAccessLog == null ? this : mAccessLog.wrap(this));

		final String aHost = mAddress.getHostString();
		// Either SSL flag gives a single HTTPS listener; no plain HTTP listener is added beside
		// it.
		if (theOptions.get(ServerOptions.SSL_ENABLED) || theOptions.get(ServerOptions.SSL_REQUIRED)) {
			aBuilder.addHttpsListener(mAddress.getPort(), aHost, sslContext(theOptions));
			// Client certificates are required only when SSL is on as well.
			if (theOptions.get(ServerOptions.SSL_CERT_REQUIRED)) {
				aBuilder.setSocketOption(org.xnio.Options.SSL_CLIENT_AUTH_MODE, SslClientAuthMode.REQUIRED);
			}
		}
		else {
			aBuilder.addHttpListener(mAddress.getPort(), aHost);
		}

		mUndertow = aBuilder.build();
	}

	void start() {
		mUndertow.start();
		// mRunning is set only after the listener starts, so getAddress returns the configured
		// address until then.
		mRunning = true;
		LOGGER.info("Drasator server listening on {}:{}", mAddress.getHostString(), mAddress.getPort());
	}

	/**
	 * The address the server listens on: with port 0 given, the port the system chose.
	 */
	@Override
	public SocketAddress getAddress() {
		// The constructor adds exactly one listener, so index 0 is that listener.
		return mRunning ? mUndertow.getListenerInfo().get(0).getAddress() : mAddress;
	}

	@Override
	public boolean isRunning() {
		return mRunning;
	}

	@Override
	public synchronized void stop() {
		if (mRunning) {
			mRunning = false;
			// Databases close before Undertow stops. shutdownNow interrupts running admin tasks
			// and drops those still queued.
			mDatabases.close();
			mUndertow.stop();
			mAdminPool.shutdownNow();
			if (mAccessLog != null) {
				mAccessLog.close();
			}
		}
	}

	/**
	 * Remote shutdown: the answer is sent first, then the server stops and the kernel shuts down.
	 */
	private void shutdownFromRequest() {
		final Thread aThread = new Thread(() -> {
			try {
				// The pause gives the request time to send its answer before stop closes the
				// listener. An interrupt only shortens the wait.
				Thread.sleep(200);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			stop();
			try {
				// The kernel shuts down only after the server has stopped.
				mKernel.shutdown();
			}
			catch (Exception e) {
				LOGGER.error("There was an error shutting down the kernel", e);
			}
		}, "drasator-shutdown");
		aThread.start();
	}

	@Override
	public void handleRequest(final HttpServerExchange theExchange) throws Exception {
		// cors returns false only when it has answered a preflight itself.
		if (!cors(theExchange)) {
			return;
		}

		final List<String> aSegments = segments(theExchange.getRelativePath());
		// Used here only to choose the pool; handleBlocking splits the path again.
		final boolean aAdmin = !aSegments.isEmpty() && aSegments.get(0).equals("admin");

		// On an I/O thread blocking reads and writes are not allowed. dispatch runs handleBlocking
		// on the admin pool or on a worker, and this call returns.
		if (theExchange.isInIoThread()) {
			if (aAdmin) {
				theExchange.dispatch(mAdminPool, this::handleBlocking);
			}
			else {
				theExchange.dispatch(this::handleBlocking);
			}
			return;
		}
		handleBlocking(theExchange);
	}

	private void handleBlocking(final HttpServerExchange theExchange) {
		mRequests.mark();
		// Blocking mode must start before ServerRequest reads the body or the endpoints write.
		theExchange.startBlocking();

		ServerRequest aRequest = null;
		try {
			final List<String> aSegments = segments(theExchange.getRelativePath());
			// Parameters and any form body are read before the user is authenticated.
			aRequest = new ServerRequest(theExchange, aSegments);

			// A bare / has no segments and is answered with a 404.
			if (aSegments.isEmpty()) {
				throw new ResourceNotFoundException("No resource at " + theExchange.getRequestPath());
			}

			// Authentication comes first because runAs needs the authenticated user's name to
			// check the super-user rule.
			aRequest.subject(authenticate(aRequest));
			runAs(aRequest);
			// Binding lets Shiro's thread-local lookups in the endpoints find this request's user.
			// The finally unbinds it, so a pooled thread carries no user into its next request.
			ThreadContext.bind(aRequest.subject());
			try {
				if (aSegments.get(0).equals("admin")) {
					mAdmin.handle(aRequest);
				}
				else {
					mDatabases.handle(aRequest);
				}
			}
			finally {
				ThreadContext.unbindSubject();
			}

			// An endpoint that wrote nothing and did not call ok gets an empty answer, with the
			// default status 200, here.
			if (!theExchange.isResponseStarted()) {
				theExchange.endExchange();
			}
		}
		catch (Throwable e) {
			// Catches Throwable, so Errors too become an answer instead of leaving the exchange
			// open.
			fail(theExchange, e);
		}
		finally {
			// Subjects that the database endpoints still hold stay logged in; every other one is
			// logged out after the request. A failing logout is logged only at debug level.
			if (aRequest != null && aRequest.subject() != null && !mDatabases.holds(aRequest.subject())) {
				try {
					aRequest.subject().logout();
				}
				catch (Exception e) {
					LOGGER.debug("Logging out the user of a request failed", e);
				}
			}
		}
	}

	/**
	 * The user of the request, logged in by the kernel from the credentials of its Authorization header.
	 */
	private Subject authenticate(final ServerRequest theRequest) {
		final String aAuth = theRequest.header(Headers.AUTHORIZATION_STRING);
		// Null when the exchange has no source address; the kernel then receives a null IP.
		final String aIP = theRequest.exchange().getSourceAddress() == null ? null : theRequest.exchange().getSourceAddress().getAddress().getHostAddress();

		if (aAuth == null && mOptions.get(ServerOptions.SECURITY_DISABLED)) {
			// with security disabled the kernel accepts every user; a request without credentials runs as its root
			return mKernel.login(aIP, ShiroUtils.ROOT_USER, new char[0]);
		}
		if (aAuth == null) {
			// Negotiate is offered when a keytab is loaded. Basic is offered unless Kerberos is on
			// and passwords are disabled, so without a keytab Basic is always offered.
			if (mSpnego != null) {
				theRequest.exchange().getResponseHeaders().add(Headers.WWW_AUTHENTICATE, "Negotiate");
			}
			if (mSpnego == null || !mOptions.get(ServerOptions.SECURITY_DISABLE_PASSWORD)) {
				theRequest.exchange().getResponseHeaders().add(Headers.WWW_AUTHENTICATE, "Basic realm=\"Drasator\"");
			}
			throw new DrasatorAuthenticationException("Authentication required");
		}

		// The scheme is the text before the first space and is compared ignoring case; e.g.
		// "Bearer abc" gives the scheme Bearer and the value abc. A header with no space has an
		// empty value.
		final int aSpace = aAuth.indexOf(' ');
		final String aScheme = aSpace < 0 ? aAuth : aAuth.substring(0, aSpace);
		final String aValue = aSpace < 0 ? "" : aAuth.substring(aSpace + 1).trim();

		if (aScheme.equalsIgnoreCase("basic")) {
			if (mOptions.get(ServerOptions.SECURITY_DISABLE_PASSWORD)) {
				throw new DrasatorAuthenticationException("Password authentication is disabled");
			}
			// Bad Base64 throws IllegalArgumentException, which status answers with a 400 rather
			// than a 401.
			final String aCredentials = new String(Base64.getDecoder().decode(aValue), StandardCharsets.UTF_8);
			// Only the first colon splits, so a password may contain colons; e.g. "u:p:q" gives
			// the user u and the password "p:q".
			final int aColon = aCredentials.indexOf(':');
			if (aColon < 0) {
				throw new DrasatorAuthenticationException("Malformed credentials");
			}
			return mKernel.login(aIP, aCredentials.substring(0, aColon), aCredentials.substring(aColon + 1).toCharArray());
		}
		else if (aScheme.equalsIgnoreCase("bearer")) {
			// The bearer value is passed to the kernel inside a header key token, and the kernel's
			// login checks it.
			return mKernel.login(aIP, new HeaderKeyToken("bearer", aValue));
		}
		else if (aScheme.equalsIgnoreCase("negotiate") && mSpnego != null) {
			return mKernel.login(aIP, mSpnego.accept(Base64.getDecoder().decode(aValue)));
		}

		throw new DrasatorAuthenticationException("Unsupported authentication scheme: " + aScheme);
	}

	/**
	 * A super user may run the request as another user, named by the <code>SD-Run-As</code> header.
	 */
	private void runAs(final ServerRequest theRequest) {
		final String aRunAs = theRequest.header(RUN_AS_HEADER);
		// Nothing to do when the header is absent, empty or names the user already authenticated.
		if (aRunAs == null || aRunAs.isEmpty() || aRunAs.equals(theRequest.user())) {
			return;
		}
		// Only a super user may switch identity, and the check uses the authenticated user's name.
		if (theRequest.user() == null || !mKernel.getUserManager().isSuperUser(theRequest.user())) {
			throw new DrasatorAuthorizationException("Only a super user can run requests as another user");
		}
		final SimplePrincipalCollection aPrincipals = new SimplePrincipalCollection();
		// The target name is added once under each realm of the real subject, giving Shiro a
		// principal collection in the same realms.
		for (String aRealm : theRequest.subject().getPrincipals().getRealmNames()) {
			aPrincipals.add(aRunAs, aRealm);
		}
		theRequest.subject().runAs(aPrincipals);
	}

	/**
	 * Adds the CORS headers for an allowed origin; answers the preflight requests itself.
	 *
	 * @return false if the request was answered here
	 */
	private boolean cors(final HttpServerExchange theExchange) {
		// Requests without an Origin, or with CORS off, pass through with no CORS headers.
		final String aOrigin = theExchange.getRequestHeaders().getFirst(Headers.ORIGIN);
		if (aOrigin == null || !mOptions.get(ServerOptions.CORS_ENABLED)) {
			return true;
		}

		final List<String> aAllowed = mOptions.get(ServerOptions.CORS_ALLOWED_ORIGINS);
		// A null or empty allow-list, or a "*" entry, allows every origin. A disallowed origin
		// still proceeds, only without CORS headers.
		final boolean aAllowAll = aAllowed == null || aAllowed.isEmpty() || aAllowed.contains("*");
		if (!aAllowAll && !aAllowed.contains(aOrigin)) {
			return true;
		}

		// With credentials allowed the origin is echoed instead of "*", because browsers reject
		// "*" together with credentials.
		theExchange.getResponseHeaders().put(HttpString.tryFromString("Access-Control-Allow-Origin"), aAllowAll && !mOptions.get(ServerOptions.CORS_ALLOW_CREDENTIALS) ? "*" : aOrigin);
		// Vary: Origin is needed because the allowed origin can differ from one request to the
		// next.
		theExchange.getResponseHeaders().put(Headers.VARY, "Origin");
		if (mOptions.get(ServerOptions.CORS_ALLOW_CREDENTIALS)) {
			theExchange.getResponseHeaders().put(HttpString.tryFromString("Access-Control-Allow-Credentials"), "true");
		}
		// Exposing the error headers lets browser scripts read the error code and message.
		theExchange.getResponseHeaders().put(HttpString.tryFromString("Access-Control-Expose-Headers"), "SD-Error-Code, Drasator-Error-Message");

		// A preflight is any OPTIONS request from an allowed origin. It is answered 204 here,
		// before authentication.
		if (Methods.OPTIONS.equals(theExchange.getRequestMethod())) {
			theExchange.getResponseHeaders().put(HttpString.tryFromString("Access-Control-Allow-Methods"), "GET, POST, PUT, DELETE, OPTIONS");
			final String aHeaders = theExchange.getRequestHeaders().getFirst("Access-Control-Request-Headers");
			// The requested headers are echoed back; without that request header, a default set of
			// three is allowed.
			theExchange.getResponseHeaders().put(HttpString.tryFromString("Access-Control-Allow-Headers"), aHeaders == null ? "Authorization, Content-Type, Accept" : aHeaders);
			// Browsers may cache the preflight answer for 3600 seconds.
			theExchange.getResponseHeaders().put(HttpString.tryFromString("Access-Control-Max-Age"), "3600");
			theExchange.setStatusCode(204);
			theExchange.endExchange();
			return false;
		}
		return true;
	}

	/**
	 * Answer a failure with its status, error code and message.
	 */
	private static void fail(final HttpServerExchange theExchange, final Throwable theError) {
		// The status is decided first so the log level can follow it: 5xx failures are logged as
		// errors, the rest at debug level.
		final int aStatus = status(theError);
		if (aStatus >= 500) {
			LOGGER.error("Request {} {} failed", theExchange.getRequestMethod(), theExchange.getRequestPath(), theError);
		}
		else {
			LOGGER.debug("Request {} {} failed", theExchange.getRequestMethod(), theExchange.getRequestPath(), theError);
		}

		if (theExchange.isResponseStarted()) {
			// the answer is under way, all that can be done is ending it
			theExchange.endExchange();
			return;
		}

		final String aMessage = theError.getMessage() != null ? theError.getMessage() : theError.getClass().getSimpleName();
		final ErrorCode aCode = ErrorCodes.parseCode(theError);

		final JsonObject aBody = new JsonObject();
		aBody.addProperty("message", aMessage);
		// When parsing finds no known code, both the code field and the header are left out.
		if (aCode != DrasatorErrorParser.GenericErrorCode.UNKNOWN) {
			aBody.addProperty("code", aCode.getFormattedString());
			theExchange.getResponseHeaders().put(ERROR_CODE_HEADER, aCode.getFormattedString());
		}
		// Line breaks are collapsed to one space because a header value is a single line.
		theExchange.getResponseHeaders().put(ERROR_MESSAGE_HEADER, aMessage.replaceAll("[\\r\\n]+", " "));

		// The textual stack trace is always sent; the serialized form is added only when
		// writeObject succeeds.
		final StringWriter aTrace = new StringWriter();
		theError.printStackTrace(new PrintWriter(aTrace));
		aBody.addProperty("stacktrace", aTrace.toString());
		try {
			final ByteArrayOutputStream aBytes = new ByteArrayOutputStream();
			// Java serialization of the exception, Base64-encoded in the body so the client can
			// rebuild it.
			try (ObjectOutputStream aOut = new ObjectOutputStream(aBytes)) {
				aOut.writeObject(theError);
			}
			aBody.addProperty("stacktraceBinary", Base64.getEncoder().encodeToString(aBytes.toByteArray()));
		}
		catch (Exception e) {
			// not serializable: the client reads the textual stack trace
		}

		// Status and content type are set before send, which writes the whole body and ends the
		// exchange.
		theExchange.setStatusCode(aStatus);
		theExchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json");
		theExchange.getResponseSender().send(aBody.toString());
	}

	private static int status(final Throwable theError) {
		// The cause chain is walked from the outermost error inward, and the first match wins.
		// E.g. a RuntimeException wrapping UnknownDatabaseException gives 404, but an
		// IllegalArgumentException wrapping a DrasatorAuthorizationException gives 400 because the
		// outer error matches first.
		for (Throwable aError = theError; aError != null; aError = aError.getCause()) {
			if (aError instanceof DrasatorAuthenticationException) {
				return 401;
			}
			else if (aError instanceof DrasatorAuthorizationException) {
				return 403;
			}
			else if (aError instanceof ResourceNotFoundException || aError instanceof UnknownDocumentException || aError instanceof UnknownDatabaseException
			         || aError instanceof UnknownTransactionException) {
				return 404;
			}
			else if (aError instanceof DatabaseExistsException) {
				return 409;
			}
			else if (aError instanceof ResourceExistsException) {
				return 406;
			}
			else if (aError instanceof MalformedQuery || aError instanceof IllegalArgumentException) {
				return 400;
			}
			else if (aError instanceof UnsupportedOperationException) {
				return 501;
			}
		}
		// No error in the chain has a known type.
		return 500;
	}

	/**
	 * The non-empty segments of a path (Undertow has decoded it).
	 */
	static List<String> segments(final String thePath) {
		// E.g. "/mydb//query/" gives [mydb, query], while "" or "/" gives an empty list.
		final List<String> aSegments = new ArrayList<>();
		for (String aSegment : thePath.split("/")) {
			if (!aSegment.isEmpty()) {
				aSegments.add(aSegment);
			}
		}
		return aSegments;
	}

	/**
	 * The milliseconds of a duration such as <code>10h</code>, <code>30s</code> or <code>500ms</code> (plain
	 * numbers are milliseconds).
	 */
	static long millis(final String theDuration) {
		// The value is trimmed first and the pattern allows spaces before the unit, so " 30 s "
		// matches.
		final Matcher aMatcher = DURATION.matcher(theDuration.trim());
		if (!aMatcher.matches()) {
			throw new IllegalArgumentException("Invalid duration: " + theDuration);
		}
		// Digit strings too long for a long make parseLong throw NumberFormatException.
		final long aValue = Long.parseLong(aMatcher.group(1));
		// No unit means milliseconds; e.g. "500" and "500ms" both give 500 and "2m" gives 120000.
		// toMillis saturates at Long.MAX_VALUE instead of overflowing.
		final String aUnit = aMatcher.group(2) == null ? "ms" : aMatcher.group(2);
		switch (aUnit) {
			case "s": return TimeUnit.SECONDS.toMillis(aValue);
			case "m": return TimeUnit.MINUTES.toMillis(aValue);
			case "h": return TimeUnit.HOURS.toMillis(aValue);
			case "d": return TimeUnit.DAYS.toMillis(aValue);
			default: return aValue;
		}
	}

	/**
	 * The Kerberos (SPNEGO) login of the server with its keytab, user names translated as the options say.
	 */
	private static SpnegoAuthenticator spnego(final Options theOptions) {
		try {
			// Any failure is wrapped, so a keytab that cannot log in stops the server from being
			// constructed.
			return new SpnegoAuthenticator(new File(theOptions.get(ServerOptions.KRB5_KEYTAB)), theOptions.get(ServerOptions.KRB5_USERNAME_TRANSLATION),
			                               theOptions.get(ServerOptions.KRB5_DEBUG_MODE));
		}
		catch (Exception e) {
			throw new IllegalStateException("Could not log in with the keytab " + theOptions.get(ServerOptions.KRB5_KEYTAB) + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The SSL context of the server from its key store (a URL or a path), its type and password.
	 */
	private static SSLContext sslContext(final Options theOptions) {
		final String aStore = theOptions.get(ServerOptions.KEY_STORE);
		if (aStore == null) {
			throw new IllegalArgumentException("SSL is enabled but no key store is set (" + ServerOptions.KEY_STORE.getName() + ")");
		}
		try {
			final KeyStore aKeyStore = KeyStore.getInstance(theOptions.get(ServerOptions.KEY_STORE_TYPE));
			final char[] aPassword = theOptions.get(ServerOptions.KEY_STORE_PASSWD);
			// A store containing ":/" is opened as a URL, e.g. file:/keys/server.jks; anything
			// else is read as a filesystem path.
			try (InputStream aIn = aStore.contains(":/") ? new URL(aStore).openStream() : Files.newInputStream(Paths.get(aStore))) {
				aKeyStore.load(aIn, aPassword);
			}
			final KeyManagerFactory aKeyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			// The same password unlocks both the store and its keys.
			aKeyManagers.init(aKeyStore, aPassword);

			final SSLContext aContext = SSLContext.getInstance("TLS");
			// Null trust managers and a null random source take the JDK defaults, so required
			// client certificates are checked against the default trust store.
			aContext.init(aKeyManagers.getKeyManagers(), null, null);
			return aContext;
		}
		catch (Exception e) {
			throw new IllegalStateException("Could not read the key store " + aStore + ": " + e.getMessage(), e);
		}
	}

	private static ThreadFactory threads(final String thePrefix) {
		final AtomicInteger aCount = new AtomicInteger();
		return theRunnable -> {
			// Numbering starts at 1, and one counter is shared by every thread of the same
			// factory.
			final Thread aThread = new Thread(theRunnable, thePrefix + aCount.incrementAndGet());
			aThread.setDaemon(true);
			return aThread;
		};
	}
}
