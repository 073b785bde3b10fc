/*
 * Reads one secret version from Google Secret Manager, checks its CRC32C checksum and turns its
 * text into a map of username and password. Without an endpoint, the client signs in with a
 * service-account key given as text; with one, it connects over plaintext gRPC and sends no
 * credentials. A new client is created for each call and closed when that call ends.
 */
package com.selrobex.drasator.virtual.vega.secrets;

import com.amazonaws.util.StringInputStream;
import com.selrobex.drasator.DrasatorException;
import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.cloud.secretmanager.v1.SecretManagerServiceClient;
import com.google.cloud.secretmanager.v1.SecretManagerServiceSettings;
import com.google.cloud.secretmanager.v1.SecretVersionName;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import io.grpc.ManagedChannelBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32C;
import java.util.zip.Checksum;

public class GoogleSecretsManagerClient implements SecretsManager {

    private final String mProjectId;
    /**
     * The service account's JSON key as text; it is parsed only when no endpoint is set.
     */
    private final String mGoogleKey;
    /**
     * The service endpoint host:port (option secrets.google.endpoint), reached over plaintext without credentials as
     * Google's emulators are; else null for Google's own.
     */
    private final String mEndpoint;

    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    public GoogleSecretsManagerClient(String theProjectId, String theGoogleKey) {
        mProjectId = theProjectId;
        mGoogleKey = theGoogleKey;
        mEndpoint = null;
    }
    /**
     * Options that are absent leave their fields null; a null endpoint selects Google's own
     * service.
     */
    public GoogleSecretsManagerClient(Properties theOptions) {
        mProjectId = theOptions.getProperty("secrets.google.project.id");
        mGoogleKey = theOptions.getProperty("secrets.google.key");
        mEndpoint = theOptions.getProperty("secrets.google.endpoint");
    }

    @Override
    public Map<String, String> getSecretValues(SecretsKey theSecretsKey) {
        Map<String, String> secrets = new HashMap<>();
        try {
            List<String> scopes = new ArrayList<>();
            scopes.add("https://www.googleapis.com/auth/cloud-platform");
            // Without an endpoint, credentials are parsed from the key text on every call and scoped to cloud-platform.
            CredentialsProvider credProvider = mEndpoint != null ? null : FixedCredentialsProvider
                    .create(
                            ServiceAccountCredentials
                                    .fromStream(new StringInputStream(mGoogleKey))
                                    .createScoped(scopes));

            // The endpoint branch ignores credProvider, which is null there, and instead installs
            // NoCredentialsProvider and a gRPC channel to the given host:port.
            SecretManagerServiceSettings settings = mEndpoint != null
                    ? SecretManagerServiceSettings.newBuilder().setCredentialsProvider(NoCredentialsProvider.create())
                            .setTransportChannelProvider(InstantiatingGrpcChannelProvider.newBuilder().setEndpoint(mEndpoint)
                                    .setChannelConfigurator(ManagedChannelBuilder::usePlaintext).build()).build()
                    : SecretManagerServiceSettings
                    .newBuilder()
                    .setCredentialsProvider(credProvider)
                    .build();
            // Try-with-resources closes the client once the payload has been read.
            try (SecretManagerServiceClient client = SecretManagerServiceClient.create(settings)) {

                // Builds the version's resource name from the project id and the key's secret id
                // and version id.
                SecretVersionName secretName = SecretVersionName
                        .of(mProjectId, theSecretsKey.getSecretId(), theSecretsKey.getVersionId());

                // Access the secret.
                AccessSecretVersionResponse response = client.accessSecretVersion(secretName);

                // Verify checksum.
                byte[] data = response.getPayload().getData().toByteArray();
                // The CRC32C of the payload bytes must equal the checksum the service returned
                // before the text is used. A mismatch throws DrasatorException, which the
                // IOException catch below does not catch.
                Checksum checksum = new CRC32C();
                checksum.update(data, 0, data.length);
                if (response.getPayload().getDataCrc32C() != checksum.getValue()) {
                    throw new DrasatorException("Data corruption detected while retrieving Google Secret Manager secret.");
                }

                String secret = response.getPayload().getData().toStringUtf8();
                try {
                    // An object gives the username and password fields it has, with JSON nulls as
                    // empty strings. A primitive gives its raw text, quotes included, as the
                    // password. An array or a JSON null gives nothing.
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
        } catch (IOException theE) {
            // Failures reading the key or creating the client become a plain RuntimeException, not
            // a DrasatorException.
            throw new RuntimeException(theE);
        }
        return secrets;
    }

    private static String getStringValue(JsonElement element) {
        // A missing or JSON-null value becomes ""; any other element is read with getAsString.
        return element != null && ! element.isJsonNull() ? element.getAsString() : "";
    }
}
