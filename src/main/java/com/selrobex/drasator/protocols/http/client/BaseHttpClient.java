/*
 * Sends requests to a Drasator HTTP server through one pooled Apache HttpClient and turns error
 * responses into typed exceptions. The constructor builds the pooled client and an HttpContext
 * that carries the credentials: preemptive Basic, Kerberos Negotiate, or a bearer token stored as
 * a "headers" attribute. The executeHttp* helpers resolve a path against the base URL and pass the
 * request to execute, which adds the protocol, run-as, connection-type and token headers, then
 * calls checkResponseCode. On an error status, checkResponseCode reads the message, the
 * SD-Error-Code header and any serialized server exception, and errorCodeToException picks the
 * exception to throw. The static parse* helpers read a successful body as JSON, Jackson objects,
 * option objects or RDF statements.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.ErrorCodes;
import com.selrobex.drasator.IndexErrorParser;
import com.selrobex.drasator.DrasatorErrorParser;
import com.selrobex.drasator.docs.BitesErrorHandler;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.LoginConnectionConfiguration;
import com.selrobex.drasator.pack.replication.ClusterErrorParser;
import com.selrobex.drasator.protocols.http.admin.JsonOptionsObject;
import com.selrobex.drasator.protocols.http.admin.JsonSerializableOptions;
import com.selrobex.drasator.security.ResourceExistsException;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.security.SecurityErrorParser;
import com.selrobex.drasator.security.DrasatorAuthenticationException;
import com.selrobex.drasator.security.DrasatorAuthorizationException;
import com.selrobex.drasator.server.DatabaseErrorParser;
import com.selrobex.drasator.server.DatabaseExistsException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.drasator.ErrorCode;
import com.drasator.stark.Statement;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.query.MalformedQuery;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpMessage;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.config.Lookup;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.SPNegoSchemeFactory;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Strings;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.io.BaseEncoding;

/**
 * <p>A class that facilitates remote access to the Drasator HTTP server.</p>
 */
public class BaseHttpClient implements Client {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseHttpClient.class);

    /**
     * Sent with GET, PUT, POST and DELETE requests, except multipart posts built from explicit
     * parts, which ask for multipart/form-data instead.
     */
    private final Header acceptHeader = new BasicHeader("Accept", "application/json");
    private final Header acceptMultipartHeader = new BasicHeader("Accept", ContentType.MULTIPART_FORM_DATA.getMimeType());
    private final CloseableHttpClient mHttpClient;
    private final HttpHost mHost;
    /**
     * Base of every request path built by url(); the host, port and scheme are also copied into
     * mHost.
     */
    private final URL mURL;

    /**
     * Set once by close() so that later calls to close(), including the one from finalize, do
     * nothing.
     */
    private boolean mClosed = false;

    private final Options mOptions;

    /**
     * Replaced by connect(...) and resetContext(...), and read by execute on every request, so new
     * credentials take effect from the next request on.
     */
    private HttpContext mContext;

    /**
     * If theCredentials is null, the USERNAME and PASSWORD options are used, so the PASSWORD
     * option must then be non-null because toCharArray is called on it.
     */
    public BaseHttpClient(URL theURL, Options theOptions, Credentials theCredentials) {
        mURL = theURL;
        mHost = new HttpHost(theURL.getHost(), theURL.getPort(), theURL.getProtocol());
        // Starts from the default socket factory and replaces it only for https URLs when the
        // trustStore or keyStore system property is set; an SSLException from building the custom
        // context is rethrown as a DrasatorException.
        SSLConnectionSocketFactory aFactory = SSLConnectionSocketFactory.getSocketFactory();
        if (theURL.getProtocol().equals("https")) {

            if (System.getProperty("javax.net.ssl.trustStore") != null
                    || System.getProperty("javax.net.ssl.keyStore") != null) {
                try {
                    aFactory = new SSLConnectionSocketFactory(new ClientSSLEngineSupplier().getCxt());
                } catch (SSLException e) {
                    throw new DrasatorException(e);
                }
            }
        }

        // The system property overrides the default of 3 and must be a decimal integer, otherwise
        // Integer.parseInt throws NumberFormatException from the constructor.
        int customRetryCount = 3;
        String userRetryCount = System.getProperty("drasator.http.retryCount");
        if(userRetryCount != null) {
            customRetryCount = Integer.parseInt(userRetryCount);
        }
        final int retryCount = customRetryCount;
        // The per-route limit is a tenth of HTTP_MAX_CONNECTIONS but at least 10: a maximum of 200
        // gives 20 per route, while 50 gives 10 per route because 5 is below the floor.
        mHttpClient = HttpClients.custom().
                setDefaultSocketConfig(SocketConfig.custom().setSoKeepAlive(true).setTcpNoDelay(true).build()).
                setMaxConnPerRoute(Math.max(10, theOptions.get(HttpOptions.HTTP_MAX_CONNECTIONS) / 10)).
                setMaxConnTotal(theOptions.get(HttpOptions.HTTP_MAX_CONNECTIONS)).
                setSSLSocketFactory(aFactory).
                evictExpiredConnections().
                evictIdleConnections(1L, TimeUnit.SECONDS).
                setRetryHandler(new DefaultHttpRequestRetryHandler(retryCount, false) {
                    // The second constructor argument false stops the default handler from
                    // retrying requests that were already sent. This override retries a
                    // NoHttpResponseException anyway while the attempt count is below retryCount;
                    // with the default of 3, the first and second failures are retried here and
                    // the third goes to the default handler.
                    @Override
                    public boolean retryRequest(final IOException exception, final int executionCount, final HttpContext context) {
                        if (exception instanceof NoHttpResponseException) {
                            if (executionCount < retryCount) {
                                LOGGER.warn("No response from server, will retry (tries: " + executionCount + ")");
                                return true;
                            }
                        }
                        return super.retryRequest(exception, executionCount, context);
                    }
                }).
                useSystemProperties().
                build();

        mOptions = theOptions;

        // Without explicit credentials, the context is built from the USERNAME and PASSWORD
        // options, which also supply the bearer token when IS_TOKEN is set.
        if (theCredentials == null) {
            mContext = buildHttpContext(mOptions.get(ConnectionConfiguration.USERNAME),
                                        mOptions.get(ConnectionConfiguration.PASSWORD).toCharArray());
        }
        else {
            mContext = buildHttpContext(theCredentials);
        }
    }

    public BaseHttpClient(URL theURL, Options theOptions) {
       this(theURL, theOptions, null);
    }

    Options getOptions() {
        return mOptions;
    }

    /**
     * Called by connect(Credentials) after the new context is installed; this base version makes
     * no request and returns empty options.
     */
    protected Options connect() {
        return Options.empty();
    }

    @Override
    public Options connect(String theUser, char[] thePW) throws DrasatorException {
        UsernamePasswordCredentials aCreds = new UsernamePasswordCredentials(theUser, String.valueOf(thePW));
        return connect(aCreds);
    }

    @Override
    public Options connect(Credentials theCredentials) throws DrasatorException {
        mContext = buildHttpContext(theCredentials);
        return connect();
    }

    @Override
    public HttpContext context() {
        return mContext;
    }

    @Override
    public String url(String theRelativePath) {
        String aExternalForm = mURL.toExternalForm();
      return aExternalForm +
          (!aExternalForm.endsWith("/") && !theRelativePath.startsWith("/") ? "/" : "") +
          theRelativePath;
    }

    protected void resetContext(String theUser, char[] thePW) {
        UsernamePasswordCredentials aCreds = new UsernamePasswordCredentials(theUser, String.valueOf(thePW));
        resetContext(aCreds);
    }

    protected void resetContext(Credentials theCredentials) {
        mContext = buildHttpContext(theCredentials);
    }

    /**
     * Turns a user name and password into UsernamePasswordCredentials so that both constructor
     * paths share the Credentials overload.
     */
    private HttpContext buildHttpContext(String theUser, char[] thePW) {
        UsernamePasswordCredentials aCreds = new UsernamePasswordCredentials(theUser, String.valueOf(thePW));
        return buildHttpContext(aCreds);
    }

    /**
     * Kerberos credentials get a registry holding only the Negotiate scheme. Any other credentials
     * get an auth cache that maps mHost to a Basic scheme, so Basic credentials are sent on the
     * first request without waiting for a 401 challenge.
     */
    protected HttpContext buildHttpContext(Credentials theCredentials) {
        final HttpClientContext context = HttpClientContext.create();

        if (!(theCredentials instanceof KerberosCredentials)) {
            AuthCache authCache = new BasicAuthCache();
            AuthScheme aAuthScheme = new BasicScheme();
            authCache.put(mHost, aAuthScheme);
            context.setAuthCache(authCache);
        }
        else {
            boolean aAllowRDNS = mOptions.get(LoginConnectionConfiguration.KRB5_REVERSE_DNS);
            // The SPNego factory is created with stripPort set to true, and the KRB5_REVERSE_DNS
            // option decides whether the host name is resolved through reverse DNS when the
            // service principal is formed.
            Lookup<AuthSchemeProvider> authSchemeRegistry = RegistryBuilder
                    .<AuthSchemeProvider>create()
                    .register("Negotiate", new SPNegoSchemeFactory(true, aAllowRDNS))
                    .build();
            context.setAuthSchemeRegistry(authSchemeRegistry);

        }

        // Only Boolean.TRUE selects token mode; null or false falls through to the credentials
        // provider. In token mode theCredentials is not used, and the token is taken from the
        // PASSWORD option.
        if (mOptions.get(ConnectionConfiguration.IS_TOKEN) == Boolean.TRUE) {
            List<Header> aHeaderList = new ArrayList<>();
            BasicHeader aBasicHeader = new BasicHeader("Authorization",
                                                       String.format("%s %s", "bearer", mOptions.get(ConnectionConfiguration.PASSWORD)));
            aHeaderList.add(aBasicHeader);
            // execute reads this attribute and adds each header to every request, since a context
            // attribute is not sent on its own.
            context.setAttribute("headers", aHeaderList);
        }
        else {
            // Credentials are registered only for this host and port, so they are not offered to
            // any other host.
            AuthScope scope = new AuthScope(mHost.getHostName(), mHost.getPort());
            CredentialsProvider aCredsProvider = new BasicCredentialsProvider();
            aCredsProvider.setCredentials(scope, theCredentials);
            context.setCredentialsProvider(aCredsProvider);
        }

        return context;

    }

    public static void addProtocolHeaders(HttpMessage theMessage) {
        theMessage.addHeader(HttpClient.PROTOCOL_VERSION_HEADER);
    }

    /**
     * Copies every non-null option into the request URI as a query parameter unless a parameter of
     * that name is already present. For a URI ending in ?reasoning=x and options reasoning and
     * timeout=5, only timeout=5 is added. Messages that are not HttpRequestBase are left
     * unchanged.
     */
    public static void addConnectionStringParams(HttpMessage theMessage, Options theOptions) {
        if (theMessage instanceof HttpRequestBase) {
            URIBuilder aBuilder = new URIBuilder(((HttpRequestBase) theMessage).getURI());
            List<NameValuePair> aQueryParams = aBuilder.getQueryParams();
            List<String> aParams = Lists.newArrayListWithExpectedSize(aQueryParams.size());
            aQueryParams.stream().map(NameValuePair::getName).forEach(aParams::add);

            boolean aNewParam = false;
            for (Option<?> anOption : theOptions) {
                Object aValue = theOptions.get(anOption);
                if (aValue != null && !aParams.contains(anOption.toString())) {
                    // An Iterable value becomes one repeated parameter per element, all under the
                    // option's name.
                    if (aValue instanceof Iterable) {
                        for (Object aObj : ((Iterable) aValue)) {
                            aBuilder.addParameter(anOption.toString(), aObj.toString());
                        }
                    }
                    else {
                        aBuilder.addParameter(anOption.toString(), aValue.toString());
                    }
                    aNewParam = true;
                }
            }
            // The URI is rebuilt only when something was added; on a URISyntaxException the error
            // is logged and the original URI stays in place.
            if (aNewParam) {
                try {
                    ((HttpRequestBase) theMessage).setURI(aBuilder.build());
                } catch (URISyntaxException e) {
                    LOGGER.error(e.getMessage());
                }
            }
        }

    }

    /**
     * Synchronized, so requests through one client pass through this method one at a time, and the
     * context they read cannot change partway through a request.
     */
    @Override
    public synchronized CloseableHttpResponse execute(HttpRequest theRequest) {
        addProtocolHeaders(theRequest);

        if (mOptions.get(ConnectionConfiguration.RUN_AS_USER) != null) {
            theRequest.addHeader("SD-Run-As", mOptions.get(ConnectionConfiguration.RUN_AS_USER));
        }

        if (mOptions.get(ConnectionConfiguration.CONNECTION_TYPE) != null) {
            theRequest.addHeader("SD-Connection-Type", mOptions.get(ConnectionConfiguration.CONNECTION_TYPE));
        }

        // Kept outside the try so the catch can release a response that checkResponseCode
        // rejected; consumeQuietly is also reached when the request failed before any response
        // existed.
        CloseableHttpResponse aResponse = null;
        try {
            Object aRawHeader = mContext.getAttribute("headers");
            if (aRawHeader != null) {
                List<Header> aHeaders = (List<Header>) aRawHeader;
                aHeaders.forEach(theRequest::addHeader);
            }
            aResponse = mHttpClient.execute(mHost, theRequest, mContext);
            checkResponseCode(aResponse);
            return aResponse;
        } catch (Exception e) {
            // release the response before rethrowing
            ApacheHttp.HttpResponses.consumeQuietly(aResponse);
            // Every failure, whether I/O, an error status or a typed server exception, leaves here
            // converted by Client.toDrasatorException.
            throw Client.toDrasatorException(e);
        }
    }

    /**
     * Executes the request without checking the response code.
     */
    @Deprecated
    @VisibleForTesting
    public final CloseableHttpResponse executeRaw(HttpRequest theRequest, HttpContext theContext) throws IOException {
        // Unlike execute, this adds no protocol or token headers, uses the caller's context and
        // returns the response whatever its status.
        return mHttpClient.execute(mHost, theRequest, theContext);
    }

    /**
     * Error codes whose locally constructed exception is returned as is, or wrapped in a {@link DrasatorException}.
     */
    private static final Set<String> PARSEABLE_ERROR_CODES = ImmutableSet.<String>builder()
            .add(DatabaseErrorParser.DatabaseErrorCode.OPERATION_NOT_SUPPORTED.getFormattedString())
            .add(DatabaseErrorParser.DatabaseErrorCode.DATABASE_EXISTS.getFormattedString())
            .add(DatabaseErrorParser.DatabaseErrorCode.QUERY_EXISTS.getFormattedString())
            .add(DatabaseErrorParser.DatabaseErrorCode.QUERY_NOT_FOUND.getFormattedString())
            .add(DatabaseErrorParser.DatabaseErrorCode.TRANSACTION_UNKNOWN.getFormattedString())
            .add(DatabaseErrorParser.DatabaseErrorCode.INVALID_DATABASE_NAME.getFormattedString())
            .add(DatabaseErrorParser.DatabaseErrorCode.DATABASE_UNKNOWN.getFormattedString())
            .add(DatabaseErrorParser.DatabaseErrorCode.MALFORMED_QUERY.getFormattedString())
            .add(DatabaseErrorParser.DatabaseErrorCode.INVALID_DATABASE_STATE.getFormattedString())
            .add(DatabaseErrorParser.DatabaseErrorCode.INVALID_CONFIGURATION.getFormattedString())
            .add(DatabaseErrorParser.DatabaseErrorCode.FUNCTION_EXISTS.getFormattedString())
            .add(DatabaseErrorParser.DatabaseErrorCode.FUNCTION_NOT_FOUND.getFormattedString())
            .add(IndexErrorParser.IndexErrorCode.WRITE_CONFLICT_EXCEPTION.getFormattedString())
            // Security
            .add(SecurityErrorParser.SecurityErrorCode.AUTHENTICATION_EXCEPTION.getFormattedString())
            .add(SecurityErrorParser.SecurityErrorCode.AUTHORIZATION_EXCEPTION.getFormattedString())
            .add(SecurityErrorParser.SecurityErrorCode.SECURITY_RESOURCE_EXISTS.getFormattedString())
            .add(SecurityErrorParser.SecurityErrorCode.SECURITY_RESOURCE_IN_USE.getFormattedString())
            .add(SecurityErrorParser.SecurityErrorCode.SECURITY_RESOURCE_NOT_FOUND.getFormattedString())
            .add(SecurityErrorParser.SecurityErrorCode.SECURITY_RESOURCE_TYPE_INVALID.getFormattedString())
            .add(SecurityErrorParser.SecurityErrorCode.SECURITY_RESOURCE_NAME_INVALID.getFormattedString())
            .add(SecurityErrorParser.SecurityErrorCode.ILLEGAL_PASSWORD.getFormattedString())
            .add(ClusterErrorParser.ClusterErrorCode.NOT_IN_CLUSTER.getFormattedString())
            .add(DrasatorErrorParser.GenericErrorCode.SHUTTING_DOWN.getFormattedString())
            .add(DrasatorErrorParser.GenericErrorCode.PROCESS_EXISTS.getFormattedString())
            .add(DrasatorErrorParser.GenericErrorCode.PROCESS_NOT_FOUND.getFormattedString())
            .add(DrasatorErrorParser.GenericErrorCode.PROCESS_CANCELLED.getFormattedString())
            .add(BitesErrorHandler.BitesErrorCode.MISSING_DOCUMENT.getFormattedString())
            .build();

    /**
     * Statuses below 400 return without touching the response. For 400 and above, the method
     * always throws, and the finally block consumes the response, so callers must not read the
     * body afterwards.
     */
    public static void checkResponseCode(HttpResponse theResponse) throws Exception {
        int statusCode = theResponse.getStatusLine().getStatusCode();

        if (statusCode >= 400) {
            // from next line to finally the response will be consumed so no leaks!
            try {
                // Message precedence: the reason phrase first, then the trimmed body if it is not
                // empty, then the JSON message field, and finally the Drasator-Error-Message
                // header when the JSON gave no message.
                String aMsg = theResponse.getStatusLine().getReasonPhrase();
                //check if we have a message body that is json we need to pull the
                //message out and set exception as the message.
                boolean isJsonErrorMessage = false;
                Throwable aServerException = null;
                try {
                    if (theResponse.getEntity() != null) {
                        String aEntity = EntityUtils.toString(theResponse.getEntity(), Charsets.UTF_8).trim();
                        if (!Strings.isNullOrEmpty(aEntity)) {
                            aMsg = aEntity;
                        }

                        // The JSON path runs only when the Content-Type value equals
                        // application/json exactly, so a value carrying a charset parameter keeps
                        // the raw body as the message.
                        if (theResponse.getEntity().getContentType() != null &&
                            ContentType.APPLICATION_JSON.getMimeType().equals(theResponse.getEntity().getContentType().getValue())) {
                            try {
                                // If the body is not an object or has no message field, the
                                // exception is logged and aMsg keeps the raw body;
                                // isJsonErrorMessage then stays false, so the header can still
                                // replace the message.
                                JsonObject aObj = JsonParser.parseString(aEntity).getAsJsonObject();
                                aMsg = aObj.get("message").getAsString();
                                isJsonErrorMessage = !Strings.isNullOrEmpty(aMsg);
                                // A malformed base64 stack trace makes parseServerException throw,
                                // which is logged here and leaves aServerException null.
                                aServerException = parseServerException(aObj, aMsg);
                            } catch (Exception e){
                                LOGGER.error("Unexpected error while parsing JSON", e);
                            }
                        }
                    }
                } catch (IOException e) {
                    // ignore since we are creating an exception.
                }

                // Use the header message unless the JSON body supplied one.
                final Header aMsgHeader = theResponse.getLastHeader("Drasator-Error-Message");
                if (!isJsonErrorMessage && aMsgHeader != null) {
                    aMsg = aMsgHeader.getValue();
                }

                if (Strings.isNullOrEmpty(aMsg))
                    aMsg = "Unexpected server failure during execution.";

                // A missing header or a code that ErrorCodes.parseCode rejects leaves ec null, and
                // then the exception is chosen from the status code alone.
                ErrorCode ec = null;
                try {
                    final Header aHeader = theResponse.getLastHeader("SD-Error-Code");
                    if (aHeader != null) {
                        ec = ErrorCodes.parseCode(aHeader.getValue());
                    }
                } catch (IllegalArgumentException e) {
                    // ignore, we didn't find a valid error code
                }

                Throwable cause = null;

                // A recognised error code outranks the status mapping; for example, a 404 with no
                // SD-Error-Code header becomes ResourceNotFoundException, while any status without
                // a code or mapping becomes HttpClientException carrying that status.
                if (ec != null) {
                    throw errorCodeToException(ec, aServerException, aMsg, statusCode);
                } else if (statusCode == 401) { // UNAUTHORIZED
                    throw new DrasatorAuthenticationException(aMsg, cause);
                } else if (statusCode == 403) { // FORBIDDEN
                    throw new DrasatorAuthorizationException(aMsg, cause);
                } else if (statusCode == 409) { // CONFLICT
                    throw new DatabaseExistsException(aMsg, cause);
                } else if (statusCode == 406) { // NOT ACCEPTABLE
                    throw new ResourceExistsException(aMsg, cause);

                } else if (statusCode == 404) { // NOT FOUND
                    throw new ResourceNotFoundException(aMsg, cause);
                }

                throw new HttpClientException(aMsg, theResponse.getStatusLine().getStatusCode(), cause);
            } finally {
                ApacheHttp.HttpResponses.consume(theResponse);
            }
        }
    }

    /**
     * Returns the server's exception as an object when it can be read, otherwise null. The binary
     * form is tried first, and the textual stacktrace field is the fallback when the binary form
     * is absent or fails.
     */
    static Throwable parseServerException(JsonObject theResponse, String theExceptionMessage) {
        // Prefer the binary stacktrace, if we have it
        if (theResponse.has("stacktraceBinary")) {
            String aExceptionStr = theResponse.get("stacktraceBinary").getAsString();

            // Decoding happens outside the try, so bad base64 throws IllegalArgumentException to
            // the caller instead of reaching the fallback.
            final byte[] bytes = BaseEncoding.base64().decode(aExceptionStr);
            final ByteArrayInputStream bin = new ByteArrayInputStream(bytes);
            try(ObjectInputStream in = new ObjectInputStream(bin)) {
                // only a throwable and what it is made of (stack trace, causes, suppressed list, plain values) is read
                in.setObjectInputFilter(theInfo -> {
                    Class<?> aClass = theInfo.serialClass();
                    while (aClass != null && aClass.isArray()) {
                        aClass = aClass.getComponentType();
                    }
                    if (aClass == null) {
                        return ObjectInputFilter.Status.UNDECIDED;
                    }
                    return aClass.isPrimitive() || Throwable.class.isAssignableFrom(aClass) || Enum.class.isAssignableFrom(aClass)
                           || aClass.getPackageName().equals("java.lang") || aClass.getPackageName().equals("java.util")
                           ? ObjectInputFilter.Status.ALLOWED
                           : ObjectInputFilter.Status.REJECTED;
                });
                // An object that is not a Throwable fails this cast, and the ClassCastException is
                // logged like any other read failure.
                return (Throwable) in.readObject();
            } catch (ClassNotFoundException e) {
                // The exception class is not available on the client side; the
                // textual stacktrace is handled below in the second if-block.
            } catch (Exception e) {
                // Debug level logs the full stack trace; otherwise only the message is logged as a
                // warning.
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Failed to parse server-side exception on the client side", e);
                } else {
                    LOGGER.warn("Failed to parse server-side exception on the client side: " + e.getMessage());
                }
            }
        }

        // Fall back to the legacy stack trace
        if (theResponse.has("stacktrace")) {
            String aExceptionStr = theResponse.get("stacktrace").getAsString();
            // Combines the message with the server's text stack trace; StackTrace.withStackTrace
            // decides how the text is attached.
            return StackTrace.withStackTrace(theExceptionMessage, aExceptionStr);
        }

        return null;
    }

    /**
     * Given an {@link ErrorCode}, server failure message and optionally a failure from the server,
     * constructs a local failure identical to {@link ErrorCode} or a general {@link HttpClientException}.
     *
     * @param ec {@link ErrorCode}.
     * @param theServerException optional {@link Exception} from the server side.
     * @param message   server failure message.
     * @param statusCode the status code from the server side.
     *
     * @return {@link RuntimeException}
     */
    static RuntimeException errorCodeToException(ErrorCode ec, Throwable theServerException, String message, int statusCode) {
        // Uses the deserialized server exception if there is one, otherwise builds one from the
        // code and message. Codes in PARSEABLE_ERROR_CODES are returned as they are when they are
        // runtime exceptions, and wrapped in DrasatorException otherwise. Parse, invalid-type and
        // not-found query codes become a MalformedQuery inside a DrasatorException, and everything
        // else becomes an HttpClientException with the status code.
        Throwable t = theServerException != null ? theServerException : ErrorCodes.parseToThrowable(ec, message);
        if (PARSEABLE_ERROR_CODES.contains(ec.getFormattedString())) {
            if (t instanceof RuntimeException) {
                return (RuntimeException) t;
            } else {
                return new com.selrobex.drasator.DrasatorException(t);
            }
        } else if ((ec == DatabaseErrorParser.DatabaseErrorCode.PARSE_EXCEPTION
                || ec == DatabaseErrorParser.DatabaseErrorCode.INVALID_QUERY_TYPE
                || ec == DatabaseErrorParser.DatabaseErrorCode.QUERY_NOT_FOUND)) {
            // Query errors are reported as a MalformedQuery wrapped in a DrasatorException.
            return new com.selrobex.drasator.DrasatorException(new MalformedQuery(message, t));
        } else {
            return new HttpClientException(message, statusCode, t);
        }
    }

    /**
     * Should be called when the body of the response is fully read or when there is an error reading it.
     * @param response the Http response.
     * @param complete if set fully consume the response.
     */
    public static void onResponseEnd(final HttpResponse response, boolean complete) {
        // Trailers follow the body in a chunked response, so the body is consumed before they are
        // read; an error code found there is thrown in place of a normal end. With complete false,
        // the response is only closed.
        if (complete) {
            ApacheHttp.HttpResponses.consumeQuietly(response);

            // If there was a failure reported in the trailers, throw that.
            final RuntimeException errFromServer = httpTrailersToException(ApacheHttp.HttpResponses.getHttpTrailers(response));
            if (errFromServer != null) {
                throw errFromServer;
            }
        }
        try {
            ApacheHttp.HttpResponses.close(response);
        } catch (Exception e) {
            LOGGER.info("Exception closing the HTTP response", e);
        }
    }

    /**
     * The last SD-Error-Code header wins, and a Drasator-Error-Message header replaces the default
     * text. Without a code this returns null even if a message was present; with one, the failure
     * is mapped as status 500.
     */
    static RuntimeException httpTrailersToException(Header[] headers) {
        ErrorCode ec = null;
        String msg = "Unexpected server failure during query execution, check the server log for details";

        for (Header header : headers) {
            if (header.getName().equals("SD-Error-Code")) {
                ec = ErrorCodes.parseCode(header.getValue());
            } else if (header.getName().equals("Drasator-Error-Message")) {
                msg = header.getValue();
            }
        }
        if (ec == null) {
            return null;
        }
        return errorCodeToException(ec, null, msg, 500);
    }

    /**
     * Carries the HTTP status of the failed response so that callers can branch on it after
     * catching.
     */
    public static class HttpClientException extends com.selrobex.drasator.DrasatorException {

        private final int mStatusCode;

        public HttpClientException(String theMessage, int theStatusCode, Throwable cause) {
            super(theMessage, cause);
            mStatusCode = theStatusCode;
        }

        public int getStatusCode() {
            return mStatusCode;
        }
    }

    @Override
    public final void close() {
        if (!mClosed) {
            mClosed = true;
            try {
                mHttpClient.close();
            } catch (IOException e) {
                LOGGER.warn("There was an unexpected error closing the http client", e);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    public final boolean isClosed() {
        return mClosed;
    }

    /**
     * The whole body is read as UTF-8 and parsed with HTML escaping turned off; a body that is not
     * a JSON object fails the cast and is rethrown as DrasatorException, as are I/O and syntax
     * errors.
     */
    public static JsonObject parseResponseAsJsonObject(HttpResponse theResponse) throws DrasatorException {
        try {
            String aResult = EntityUtils.toString(theResponse.getEntity(), Charsets.UTF_8);
            return (JsonObject) new GsonBuilder().disableHtmlEscaping().create().fromJson(aResult, JsonElement.class);
        } catch (Exception e) {
            throw new com.selrobex.drasator.DrasatorException(e);
        }
    }

    public static JsonArray parseResponseAsJsonArray(HttpResponse theResponse) throws DrasatorException {
        try {
            String aResult = EntityUtils.toString(theResponse.getEntity(), Charsets.UTF_8);
            return (JsonArray) new GsonBuilder().disableHtmlEscaping().create().fromJson(aResult, JsonElement.class);
        } catch (Exception e) {
            throw new com.selrobex.drasator.DrasatorException(e);
        }
    }

    /**
     * USE_LONG_FOR_INTS makes integers that land in untyped places, such as Object fields or map
     * values, come back as Long instead of Integer. The target is looked up again by name through
     * this class's loader, and the result is cast to T unchecked.
     */
    public static <T> T parseResponseAsObject(HttpResponse theResponse, Class<?> target) throws DrasatorException {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.enable(DeserializationFeature.USE_LONG_FOR_INTS);
            String aResult = EntityUtils.toString(theResponse.getEntity(), Charsets.UTF_8);
            return objectMapper.readValue(aResult, objectMapper.getTypeFactory().constructType(Class.forName(target.getName())));
        } catch (Exception e) {
            throw new com.selrobex.drasator.DrasatorException(e);
        }
    }

    protected CloseableHttpResponse executeHttpGet(String thePath) throws DrasatorException {
        return executeHttpGet(thePath, acceptHeader);
    }

    /**
     * Only the given header is added, so this overload sends no JSON Accept header unless
     * theHeader is one.
     */
    protected CloseableHttpResponse executeHttpGet(String thePath, Header theHeader) throws DrasatorException {
        HttpGet aGet = new HttpGet(url(thePath));
        aGet.addHeader(theHeader);
        return execute(aGet);
    }

    protected CloseableHttpResponse executeHttpGet(String thePath, List<Header> headers) throws DrasatorException {
        HttpGet aGet = new HttpGet(url(thePath));
        for (Header aHeader : headers) {
            aGet.addHeader(aHeader);
        }
        return execute(aGet);
    }

    protected CloseableHttpResponse executeHttpPut(String thePath) throws DrasatorException {
        return executeHttpPut(thePath, null, null);
    }

    protected CloseableHttpResponse executeHttpPut(String thePath, JsonObject theJsonObj) throws DrasatorException {
        return executeHttpPut(thePath, theJsonObj.toString(), "application/json");
    }

    /**
     * An empty header list is passed, so the request carries only the JSON Accept header.
     */
    protected CloseableHttpResponse executeHttpPut(String thePath, String theEntity, String theMimeType) throws DrasatorException {
        return executeHttpPut(thePath, theEntity, theMimeType, new ArrayList<Header>());
    }

    /**
     * The caller's headers are added before the JSON Accept header, and the body is sent only when
     * theEntity is non-null, so a null entity sends an empty PUT.
     */
    protected CloseableHttpResponse executeHttpPut(String thePath, String theEntity, String theMimeType, List<Header> headers) throws DrasatorException {
        HttpPut aPut = new HttpPut(url(thePath));
        for(Header h : headers) {
            aPut.addHeader(h);
        }
        aPut.addHeader(acceptHeader);
        if (theEntity != null) {
            StringEntity aEntity = createStringEntity(theEntity, theMimeType);
            aPut.setEntity(aEntity);
        }
        return execute(aPut);
    }

    protected CloseableHttpResponse executeHttpPost(String thePath) throws DrasatorException {
        return executeHttpPost(thePath, null, null);
    }

    protected CloseableHttpResponse executeHttpPost(String thePath, JsonObject theJsonObj) throws DrasatorException {
        return executeHttpPost(thePath, theJsonObj.toString(), "application/json");
    }

    /**
     * A null theEntity sends a POST with no body; otherwise the body is encoded by
     * createStringEntity.
     */
    protected CloseableHttpResponse executeHttpPost(String thePath, String theEntity, String theMimeType) throws DrasatorException {
        HttpPost aPost = new HttpPost(url(thePath));
        aPost.addHeader(acceptHeader);
        if (theEntity != null) {
            StringEntity aEntity = createStringEntity(theEntity, theMimeType);
            aPost.setEntity(aEntity);
        }
        return execute(aPost);
    }

    protected StringEntity createStringEntity(String theEntity, String theMimeType) throws DrasatorException {
        // A null MIME type defaults to text/plain, and the charset is always UTF-8, whatever the
        // caller passes.
        String aMimeType = MoreObjects.firstNonNull(theMimeType, "text/plain");

        ContentType aContentType = ContentType.create(aMimeType, Charsets.UTF_8);
        return new StringEntity(theEntity, aContentType);
    }

    protected CloseableHttpResponse executeHttpPostMultipart(String thePath, JsonObject theJsonObj, File[] theFiles) throws DrasatorException {
        HttpPost aPost = new HttpPost(url(thePath));
        aPost.addHeader(acceptHeader);
        // A body is built only when both the JSON and the file array are given; otherwise an empty
        // POST is sent. The JSON goes in a part named root, and each file goes in a part named
        // after its file name.
        if (theJsonObj != null && theFiles != null) {
            MultipartEntityBuilder aBuilder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            aBuilder.addPart("root", new StringBody(theJsonObj.toString(), ContentType.APPLICATION_JSON));

            for(File aFile : theFiles) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("File: " + aFile.getName() + " ["+ aFile.exists() +"]");
                }
                aBuilder.addPart(aFile.getName(), new FileBody(aFile));
            }
            aPost.setEntity(aBuilder.build());
        }
        return execute(aPost);
    }

    /**
     * Parts are added in the map's insertion order, and this request asks for a multipart response
     * instead of JSON.
     */
    protected CloseableHttpResponse executeHttpPostMultipart(String thePath, LinkedHashMap<String, ContentBody> theParts) throws DrasatorException {
        HttpPost aPost = new HttpPost(url(thePath));
        aPost.addHeader(acceptMultipartHeader);
        MultipartEntityBuilder aBuilder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

        theParts.forEach(aBuilder::addPart);

        HttpEntity entity = aBuilder.build();
        aPost.setEntity(entity);

        return execute(aPost);
    }


    protected CloseableHttpResponse executeHttpDelete(String thePath) throws DrasatorException {
        HttpDelete aDel = new HttpDelete(url(thePath));
        aDel.addHeader(acceptHeader);
        return execute(aDel);
    }

    protected static void consumeResponse(HttpResponse theResponse) throws DrasatorException {
        try {
            ApacheHttp.HttpResponses.consume(theResponse);
        } catch (IOException e) {
            throw new com.selrobex.drasator.DrasatorException(e);
        }
    }

    /**
     * Expects a JSON object body and returns its message field; a missing field or a body that is
     * not an object is rethrown as DrasatorException.
     */
    protected static String returnStringResponseFromMessage(HttpResponse theResponse) throws DrasatorException {
        try {
            String aString = ApacheHttp.Entities.toString(theResponse.getEntity());
            JsonObject aObj = (JsonObject) new GsonBuilder().disableHtmlEscaping().create().fromJson(aString, JsonElement.class);
            return aObj.get("message").getAsString();
        } catch (Exception e) {
            throw new com.selrobex.drasator.DrasatorException(e);
        }
    }

    public static <T extends JsonOptionsObject> JsonSerializableOptions<T> parseResponseAsJson(HttpResponse theResponse, Class<T> theClass) throws DrasatorException {
        try{
            String aResult = ApacheHttp.Entities.toString(theResponse.getEntity());
            return  new JsonSerializableOptions<T>(aResult, theClass);
        } catch (Exception e) {
            throw new com.selrobex.drasator.DrasatorException(e);
        }
    }

    /**
     * Adds each parsed statement to theCollection and returns that same collection, so a Set drops
     * duplicate statements and a List keeps them.
     */
    public static <T extends Collection<Statement>> T parseResponseAsRDF(final HttpResponse theResponse, final T theCollection) throws DrasatorException {
        parseResponseAsRDF(theResponse, new AbstractRDFHandler() {
            @Override
            public void handle(@Nonnull final Statement theStmt) {
                theCollection.add(theStmt);
            }
        });

        return theCollection;
    }

    public static void parseResponseAsRDF(HttpResponse theResponse, RDFHandler theHandler) throws DrasatorException {
        final HttpEntity entity = theResponse.getEntity();
        final Header contentType = entity.getContentType();

        // The RDF format comes from the Content-Type header; a missing header or an unknown MIME
        // type falls back to Turtle.
        final RDFFormat fmt = contentType == null ? RDFFormats.TURTLE : RDFFormats.forMime(contentType.getValue()).orElse(RDFFormats.TURTLE);

        // start and end wrap the parse, so on failure the handler sees start without end. Only an
        // IOException consumes the response here; other exceptions pass through unchanged.
        try (InputStream content = entity.getContent()) {
            theHandler.start();
            RDFStreams.forStream(content)
                      .format(fmt)
                      .parse(theHandler);
            theHandler.end();
        } catch (IOException e) {
            // if an exception occurred then we should be cleaning up any
            // outstanding resources like connections etc. if we leave it
            // up to the calling code then things might be forgotten
            ApacheHttp.HttpResponses.consumeQuietly(theResponse);
            Throwables.propagateIfInstanceOf(e, com.selrobex.drasator.DrasatorException.class);
            throw new com.selrobex.drasator.DrasatorException(e);
        }
    }

    /**
     * Turns each element into its string form with getAsString, which throws on elements that have
     * no single string value.
     */
    private static final Function<JsonElement, String> STRING_CONVERTER = new Function<JsonElement, String>() {
        @Override
        public String apply(JsonElement theElement) {
            return theElement.getAsString();
        }
    };

    /**
     * Returns a new list in array order; the array itself is not changed.
     */
    protected static Collection<String> convertToStringCollection(JsonArray theArray) {
        return Lists.newArrayList(Iterators.transform(theArray.iterator(), STRING_CONVERTER));
    }

    /**
     * Returns the {@link HttpHost} that this client communicates with.
     *
     * @return the host of this client
     */
    public HttpHost getHost() {
        return mHost;
    }
}
