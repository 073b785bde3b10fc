/*
 * Reads a username and password from a Vault server over its REST API, authenticating with a
 * bearer token. When the secret id has a slash, getSecretValues first looks up the mount before it
 * in the /sys/mounts listing and requires that mount's engine type to be "kv". It then fetches the
 * secret path and copies the two fields out of the nested data.data object. Both requests go
 * through getJsonResultAsObject, which opens a fresh HTTP client per call and parses the reply as
 * JSON. Every failure is rethrown as DrasatorException.
 */
package com.selrobex.drasator.virtual.vega.secrets;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.http.client.BaseHttpClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Very simplistic Hashicorp Vault REST client implementation.
 */
public class HashiCorpVaultClient implements SecretsManager {

  private static final String MOUNTS_URL = "/sys/mounts";
  private final String mToken;
  private final String mUrl;

  private static final String USERNAME = "username";

  private static final String PASSWORD = "password";

  public HashiCorpVaultClient(final String theUrl, final String theToken)  {
    mUrl = theUrl;
    mToken = theToken;
  }

  /**
   * Either field is left null when its property key is missing.
   */
  public HashiCorpVaultClient(final Properties theOptions)  {
    mUrl = theOptions.getProperty("secrets.hashicorp.vault.url");
    mToken = theOptions.getProperty("secrets.hashicorp.vault.token");
  }

  @Override
  public Map<String, String> getSecretValues(final SecretsKey theSecretsKey) {
    String mountType = null;
    // A secret id without a slash skips the mount check and is fetched directly.
    int idx = theSecretsKey.getSecretId().indexOf("/");

    if (idx > -1) {
      // The mount keeps its trailing slash, e.g. "secret/app/db" gives idx 6 and mount "secret/",
      // and is looked up in the mount map exactly in that form.
      String mount = theSecretsKey.getSecretId().substring(0, idx + 1);
      Map<String, String> mounts = getVaultMounts();
      if (mounts.containsKey(mount)) { mountType = mounts.get(mount); }
      if (mountType == null) {
        throw new DrasatorException("Unsupported or incorrect Hashicorp Vault secret engine specified");
      }
      if (!mountType.equals("kv")) {
        throw new DrasatorException("Data Catalog currently supports only the Hashicorp Vault key value secret engine.");
      }
    }

    Map<String, String> secrets = new HashMap<>();
    // The request path is the configured base URL, a "/" and the secret id as given.
    final String url = mUrl + "/" + theSecretsKey.getSecretId();
    try {
      JsonObject aResult = getJsonResultAsObject(url, mToken);
      if (aResult != null) {
        if (aResult.has("errors")) {
          throw new DrasatorException("Failed to get Vault credentials");
        }
        if (aResult.has("data")) {
          JsonObject data = aResult.getAsJsonObject("data");
          // Only the doubly nested data.data layout is read; a reply with the fields directly
          // under data yields an empty map.
          if (data.has("data")) {
            JsonObject secretData = data.getAsJsonObject("data");
            // Only the username and password fields are copied; a missing field is left out of the
            // map, and a JSON null becomes "".
            if (secretData.has(USERNAME)) {
              secrets.put(USERNAME, getStringValue(secretData.get(USERNAME)));
            }
            if (secretData.has(PASSWORD)) {
              secrets.put(PASSWORD, getStringValue(secretData.get(PASSWORD)));
            }
          }
        }
      }
    } catch (Exception e) {
      // The DrasatorException thrown on an "errors" reply is caught here too and wrapped in a
      // second DrasatorException.
      throw new DrasatorException(e);
    }
    return secrets;
  }

  /**
   * Builds a map from mount path to engine type from the "data" object of the mounts listing;
   * entries without a "type" member are skipped.
   */
  private Map<String, String> getVaultMounts() {
    Map<String, String> mounts = new HashMap<>();
    final String url = mUrl + MOUNTS_URL;
    try {
      JsonObject aResult = getJsonResultAsObject(url, mToken);
      if (aResult != null) {
        if (aResult.has("errors")) {
          throw new DrasatorException("Failed to get Vault credentials");
        }
        if (aResult.has("data")) {
          JsonObject data = aResult.getAsJsonObject("data");
          for (String key : data.keySet()) {
            JsonObject mountObj = data.getAsJsonObject(key);
            if (mountObj != null && mountObj.has("type")) {
              mounts.put(key, mountObj.get("type").getAsString());
            }
          }
        }
      }
    } catch (Exception e) {
      throw new DrasatorException(e);
    }
    return mounts;
  }

  private static String getStringValue(final JsonElement element) {
    return (element == null || element.isJsonNull()) ? "" : element.getAsString();
  }

  /**
   * Sends an empty string as the request body.
   */
  private static JsonObject getJsonResultAsObject(final String theRestEndpoint, final String theBearerToken) throws UnsupportedEncodingException {
    return getJsonResultAsObject(theRestEndpoint, new StringEntity(""), theBearerToken);
  }

  private static JsonObject getJsonResultAsObject(final String theRestEndpoint, final StringEntity theParamBody,
                                                  final String theBearerToken) {
    // A new client is built for each request and closed on exit, so the response is parsed inside
    // the try before the connection goes away.
    try (CloseableHttpClient httpClient = HttpClients.custom().build()) {
      final HttpUriRequest aRequest = RequestBuilder.get(URI.create(theRestEndpoint))
              .setEntity(theParamBody)
              .setHeader("Content-Type", "application/json")
              .setHeader("Authorization", "Bearer " + theBearerToken)
              .build();
      final BasicHttpContext httpContext = new BasicHttpContext();

      // The status code is not checked; error replies reach the parser, and callers detect them by
      // their "errors" member.
      final HttpResponse response  = httpClient.execute(aRequest, httpContext);
      return BaseHttpClient.parseResponseAsJsonObject(response);
    } catch (Exception e) {
      throw new DrasatorException(e);
    }
  }
}
