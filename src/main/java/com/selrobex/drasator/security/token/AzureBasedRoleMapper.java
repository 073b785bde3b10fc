package com.selrobex.drasator.security.token;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the Azure groups a user belongs to onto Drasator roles that already exist. Groups are read
 * from Microsoft Graph using an on-behalf-of token, and groups without a matching role are only
 * logged, never created.
 */
public class AzureBasedRoleMapper {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureBasedRoleMapper.class);

    private final ApiTokenManager mApiTokenManager;

    private final Set<String> mExistingRoles;

    private final String mGroupPrefix;

    public AzureBasedRoleMapper(ApiTokenManager apiTokenManager, Set<String> existingRoles, String groupPrefix) {
        mApiTokenManager = apiTokenManager;
        mExistingRoles = existingRoles;
        mGroupPrefix = groupPrefix;
    }

    /**
     * Try to map the Azure groups the user is a member of to Drasator roles.
     *
     * @param jwtAuthRequest   the request containing the Azure JWT token, requested subject etc
     * @return      the set of extracted roles that match existing Drasator roles
     */
    @Nonnull
    public Set<String> getRolesFromGroups(JwtAuthRequest jwtAuthRequest) {

        // see if we can get a token for 'on behalf of' of the user
        String azureGraphPermission = jwtAuthRequest.getAzureGraphPermission();
        // The on-behalf-of token is exchanged from the caller's JWT for the requested Graph
        // permission before any HTTP client is opened.
        String onBehalfOfToken = mApiTokenManager.getOnBehalfOfToken(jwtAuthRequest.getToken(), azureGraphPermission);

        // A new client is built for each call, and try-with-resources closes it on both the return
        // and the exception paths.
        try (final CloseableHttpClient httpClient = HttpClients.custom().build()) {

            // construct the request to the Azure Graph API where we will get the groups our user belongs to
            HttpGet request = new HttpGet("https://graph.microsoft.com/v1.0/me/transitiveMemberOf?$select=displayName");
            request.addHeader(new BasicHeader("Content-Type", "application/json"));
            request.addHeader(new BasicHeader("Authorization", "bearer " + onBehalfOfToken));

            // execute the query which will involve a decent amount of I/O
            HttpResponse response = httpClient.execute(request, new BasicHttpContext());
            int statusCode = response.getStatusLine().getStatusCode();
            // The body is read before the status check so that a failure message can include the
            // error text Graph sent back.
            String result = EntityUtils.toString(response.getEntity());

            if (statusCode != 200) {
                throw new RuntimeException("Status code " + statusCode + " received while looking up group membership. " + result);
            }

            // we only extract the subelement 'value' from the response, and based on
            // that we extract a list of displayNames. If these don't match the actual Drasator
            // roles we log it
            JsonObject jsonObject =
                new GsonBuilder().disableHtmlEscaping().create().fromJson(result, JsonObject.class);

            // the groups are listed under 'value'
            JsonElement groupArray = jsonObject.get("value");
            // If 'value' is missing or is not an array, the groups are ignored and the method
            // returns an empty set rather than failing.
            if (groupArray instanceof JsonArray) {
                final Set<String> groups = new HashSet<>();
                for (JsonElement element : (JsonArray) groupArray) {
                    // Each entry must be an object with a string displayName. Any other shape ends
                    // the call with an unchecked exception.
                    String group = ((JsonObject) element).get("displayName").getAsString();

                    // if a prefix was declared for the Drasator roles, skip a group unless
                    // it starts with the prefix. Strip the prefix before checking if a matching
                    // Drasator role is found
                    if (mGroupPrefix != null && !group.startsWith(mGroupPrefix)) {
                        continue;
                    }
                    // With prefix "drasator_", group "drasator_reader" maps to role "reader". With a
                    // null prefix the display name is used unchanged.
                    String reqRole = mGroupPrefix == null ? group : group.substring(mGroupPrefix.length());

                    if (mExistingRoles.contains(reqRole)) {
                        // map the requested Azure groups to Drasator roles 1:1
                        LOGGER.debug("User {} is given role {} from JWT", jwtAuthRequest.getRequestedSubject(), reqRole);
                        groups.add(reqRole);
                    }
                    else {
                        // there is a mismatch, so log this
                        LOGGER.debug("User {} requested group {} but a role by that name does not exist.", jwtAuthRequest.getRequestedSubject(), reqRole);
                    }
                }

                return groups;
            }
        }
        catch (IOException e) {
            // rethrow
            throw new UncheckedIOException(e);
        }

        // This is reached only when the response lacked a 'value' array, so the result is never
        // null.
        return Collections.emptySet();
    }
}
