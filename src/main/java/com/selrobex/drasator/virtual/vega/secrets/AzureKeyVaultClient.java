/*
 * Fetches one secret version from an Azure Key Vault over REST and turns its value into a map of
 * username and password. Each call first posts client credentials to the tenant's OAuth2 token
 * endpoint, then sends a GET to the vault carrying the returned bearer token. Each of the two
 * requests opens and closes its own HTTP client, and turning responses into JSON is left to
 * BaseHttpClient. The token endpoint is Microsoft's unless a login authority is configured.
 */
package com.selrobex.drasator.virtual.vega.secrets;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.http.client.BaseHttpClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;

public class AzureKeyVaultClient implements SecretsManager {

    /**
     * Sent as the resource form field, naming what the requested token must grant access to.
     */
    private static final String SECRETS_RESOURCE = "https://vault.azure.net";
    private static final String OAUTH_URL = "https://login.microsoftonline.com/%s/oauth2/token";
    private static final String GRANT_TYPE = "client_credentials";

    private final String mClientId;
    private final String mClientSecret;
    private final String mTenantId;
    private final String mUrl;
    /**
     * The sign-in authority (option secrets.azure.login.url), else null for Microsoft's.
     */
    private final String mLoginUrl;

    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";


    public AzureKeyVaultClient(String theUrl,
                               String theTenantId,
                               String theClientId,
                               String theClientSecret) {
        mUrl = theUrl;
        mClientId = theClientId;
        mClientSecret = theClientSecret;
        mTenantId = theTenantId;
        mLoginUrl = null;
    }

    public AzureKeyVaultClient(Properties theOptions) {
        mUrl = theOptions.getProperty("secrets.azure.url");
        mClientId = theOptions.getProperty("secrets.azure.client.id");
        mClientSecret = theOptions.getProperty("secrets.azure.client.secret");
        mTenantId = theOptions.getProperty("secrets.azure.tenant.id");
        mLoginUrl = theOptions.getProperty("secrets.azure.login.url");
    }

    @Override
    public Map<String, String> getSecretValues(SecretsKey theSecretsKey) {
        Map<String, String> secrets = new HashMap<>();
        // The token is fetched outside the try, so a token failure reaches the caller as the
        // DrasatorException from postOauth, wrapped once. A token response without access_token
        // gives an empty token, and the request then carries just "Bearer ".
        String aToken = getBearerToken();
        // Pins API version 7.4; secret id "db" with version "v1" adds /secrets/db/v1 to the vault
        // URL.
        String url = mUrl + "/secrets/" + theSecretsKey.getSecretId() + "/" + theSecretsKey.getVersionId() + "?api-version=7.4";
        try {
            JsonObject aResult = getJsonResultAsObject(url, aToken);
            // A null result leaves the map empty.
            if (aResult != null) {
                // This DrasatorException is thrown inside the try, so the catch below wraps it in a
                // second DrasatorException.
                if (aResult.has("errorCode")) {
                    throw new DrasatorException("Failed to retrieve secret from Azure Vault. " + getStringValue(aResult.get("errorCode")));
                }
                else if (aResult.has("value")) {
                    String secret = getStringValue(aResult.get("value"));
                    try {
                        // An object gives the username and password fields it has, with JSON nulls
                        // as empty strings. A primitive gives its raw text, quotes included, as
                        // the password. Any other JSON gives nothing.
                        JsonElement secretElement = JsonParser.parseString(secret);
                        if (secretElement.isJsonObject()) {
                            JsonObject secretObj = secretElement.getAsJsonObject();
                            if (secretObj.has(USERNAME)) {
                                secrets.put(USERNAME, getStringValue(secretObj.get(USERNAME)));
                            }
                            if (secretObj.has(PASSWORD)) {
                                secrets.put(PASSWORD, getStringValue(secretObj.get(PASSWORD)));
                            }
                        }
                        else if (secretElement.isJsonPrimitive()) {
                            secrets.put(PASSWORD, secret);
                        }
                    }
                    catch (JsonSyntaxException ex) {
                        // Since we are not sure what the content of the secret is, assume it is the password if it does not parse json
                        secrets.put(PASSWORD, secret);
                    }
                }
            }
        } catch (Exception e) {
            // Wraps any exception from the request or the parsing as the cause of a new
            // DrasatorException.
            throw new DrasatorException(e);
        }
        return secrets;
    }

    private String getBearerToken() {
        JsonObject aResult = postOauth();
        return getStringValue(aResult.get("access_token"));
    }

    /**
     * Posts to the Oauth2 endpoint for azure key vault
     */
    private JsonObject postOauth() {

        try {
            // Try-with-resources closes the client once the response has been parsed.
            try (final CloseableHttpClient httpClient = HttpClients.custom().build()) {

                final List<NameValuePair> params = new ArrayList<>();
                // URL-encoded form body for the client-credentials grant: the grant type, client
                // id, client secret and the vault resource.
                params.add(new BasicNameValuePair("grant_type", GRANT_TYPE));
                params.add(new BasicNameValuePair("client_id", mClientId));
                params.add(new BasicNameValuePair("client_secret", mClientSecret));
                params.add(new BasicNameValuePair("resource", SECRETS_RESOURCE));

                final HttpUriRequest aRequest = RequestBuilder.post(URI.create(getUrl()))
                        .setEntity(new UrlEncodedFormEntity(params))
                        .setHeader(HttpHeaders.CONTENT_TYPE, "application/x-www-form-urlencoded")
                        .build();

                final BasicHttpContext httpContext = new BasicHttpContext();
                final HttpResponse response = httpClient.execute(aRequest, httpContext);
                return BaseHttpClient.parseResponseAsJsonObject(response).getAsJsonObject();
            }
        }
        catch (Exception e) {
            throw new DrasatorException(e);
        }
    }

    private String getStringValue(JsonElement element) {
        // A missing or JSON-null value becomes ""; any other element is read with getAsString.
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private String getUrl() {
        // With no login URL, the fixed Microsoft authority is formatted with the tenant id. With
        // login URL L the result is L/tenant/oauth2/token, and a trailing slash on L is kept as it
        // is.
        return mLoginUrl == null ? String.format(OAUTH_URL, mTenantId) : mLoginUrl + "/" + mTenantId + "/oauth2/token";
    }

    /**
     * Declares UnsupportedEncodingException because the StringEntity constructor can throw it; the
     * three-argument form wraps every other failure.
     */
    private static JsonObject getJsonResultAsObject(final String theRestEndpoint,
                                                    final String theBearerToken)
            throws UnsupportedEncodingException {
        // Sends an empty body with the GET request
        return getJsonResultAsObject(theRestEndpoint, new StringEntity(""), theBearerToken);
    }

    /**
     * Any failure, including a bad URI or an I/O error, surfaces as DrasatorException.
     */
    private static JsonObject getJsonResultAsObject(final String theRestEndpoint,
                                                    final StringEntity theParamBody,
                                                    final String theBearerToken) {

        try {
            try (final CloseableHttpClient httpClient = HttpClients.custom().build()) {

                // The GET carries the bearer token and a JSON content type, with whatever body the
                // caller passes.
                final HttpUriRequest aRequest = RequestBuilder.get(URI.create(theRestEndpoint))
                        .setEntity(theParamBody)
                        .setHeader(HttpHeaders.CONTENT_TYPE, "application/json")
                        .setHeader(HttpHeaders.AUTHORIZATION, "Bearer " + theBearerToken)
                        .build();

                final BasicHttpContext httpContext = new BasicHttpContext();
                final HttpResponse response = httpClient.execute(aRequest, httpContext);
                return BaseHttpClient.parseResponseAsJsonObject(response);
            }
        }
        catch (Exception e) {
            throw new DrasatorException(e);
        }
    }
}
