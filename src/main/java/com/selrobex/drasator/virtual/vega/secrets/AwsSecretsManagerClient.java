/*
 * Fetches one secret from AWS Secrets Manager using a fixed access key and secret key, and turns
 * the secret's text into a map that holds username and password entries. Each getSecretValues call
 * builds its own client, aimed at the configured endpoint or else at the region, and shuts that
 * client down before it returns.
 */
package com.selrobex.drasator.virtual.vega.secrets;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.secretsmanager.AWSSecretsManager;
import com.amazonaws.services.secretsmanager.AWSSecretsManagerClient;
import com.amazonaws.services.secretsmanager.model.AWSSecretsManagerException;
import com.amazonaws.services.secretsmanager.model.GetSecretValueRequest;
import com.amazonaws.services.secretsmanager.model.GetSecretValueResult;
import com.selrobex.drasator.DrasatorException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AwsSecretsManagerClient implements SecretsManager {

    private final String mAccessKey;
    private final String mSecretKey;
    private final String mAwsRegion;
    /**
     * The service endpoint (option secrets.aws.endpoint), else null for the region's own.
     */
    private final String mEndpoint;

    /**
     * These are the keys of the returned map and also the JSON field names read from a secret that
     * is an object.
     */
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    public AwsSecretsManagerClient(String theAwsRegion, String theSecretKey, String theAccessKey) {
        mAwsRegion = theAwsRegion;
        mSecretKey = theSecretKey;
        mAccessKey = theAccessKey;
        mEndpoint = null;
    }

    /**
     * The region comes from the option secrets.aws.manager; an option that is absent leaves its
     * field null.
     */
    public AwsSecretsManagerClient(Properties theOptions) {
        mAwsRegion = theOptions.getProperty("secrets.aws.manager");
        mSecretKey = theOptions.getProperty("secrets.aws.secret.key");
        mAccessKey = theOptions.getProperty("secrets.aws.access.key");
        mEndpoint = theOptions.getProperty("secrets.aws.endpoint");
    }

    @Override
    public Map<String, String> getSecretValues(SecretsKey theSecretsKey) {
        Map<String, String> secrets = new HashMap<>();

        // With an endpoint, the region serves only as that endpoint's signing region; without one,
        // the region alone chooses the service address.
        AWSSecretsManager client = mEndpoint != null
                ? AWSSecretsManagerClient.builder().withCredentials(getCredentialsProvider())
                        .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(mEndpoint, mAwsRegion)).build()
                : AWSSecretsManagerClient
                .builder()
                .withCredentials(getCredentialsProvider())
                .withRegion(mAwsRegion)
                .build();

        try {
            GetSecretValueRequest request = new GetSecretValueRequest();
            request.setSecretId(theSecretsKey.getSecretId());

            GetSecretValueResult result = client.getSecretValue(request);
            String secret = result.getSecretString();
            try {
                // A JSON object gives only the username and password fields it has, with a JSON
                // null value turned into an empty string. A primitive stores the raw text as the
                // password, so a quoted JSON string keeps its quotes. Any other JSON, such as an
                // array, leaves the map empty.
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
        catch (AWSSecretsManagerException ex) {
            // Only AWSSecretsManagerException is wrapped, keeping just its message; other runtime
            // exceptions from the client pass through unchanged.
            throw new DrasatorException("Failed to retrieve AWS secret. " + ex.getMessage());
        }
        finally {
            // Runs on success and on failure, so no client outlives the call.
            client.shutdown();
        }
        return secrets;
    }

    private AWSCredentialsProvider getCredentialsProvider() {
        // Builds new basic credentials from the stored keys each time they are asked for; refresh
        // does nothing because the keys never change.
        return new AWSCredentialsProvider() {
            @Override
            public AWSCredentials getCredentials() {
                return new BasicAWSCredentials(mAccessKey, mSecretKey);
            }
            @Override
            public void refresh() {
            }
        };
    }

    private static String getStringValue(JsonElement element) {
        // A missing or JSON-null value becomes ""; any other element is read with getAsString.
        return element != null && ! element.isJsonNull() ? element.getAsString() : "";
    }
}
