package com.selrobex.drasator.security.token;

import com.selrobex.drasator.security.JwtIssuerResponse;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.RandomStringUtils;

/**
 * Manage Tokens
 */
public interface ApiTokenManager {

	/**
	 * Basically a login method for headless clients.
	 * @param theOnBehalfOfUser the user the token is created for
	 * @return the new token
	 */
	String createNewToken(String theOnBehalfOfUser);

	/**
	 * Create a new token for the user with additional claims.
	 * @param theOnBehalfOfUser the user the token is created for
	 * @param theClaims additional claims to include in the token
	 * @return the new token
	 */
	String createNewToken(String theOnBehalfOfUser, Map<String, List<String>> theClaims);

	/**
	 * When presented with a http request that contains an {@code authorization} header, this checks
	 * to see if that credential is accepted by any of the configured signing {@code secrets}. If it
	 * detects forged signature, wrong audience, expiration, and so forth it will be rejected.
	 *
	 * If it is signed correctly within the rules of the configuration this will return the proxied {@code user}.
	 *
	 * 	Lastly, if no valid {@code user} can be extracted from the incoming token it will return null.
	 *
	 * @param theIncomingToken the authorization http header value.
	 * @return the valid user retrieved from the token.
	 */
	JwtAuthRequest validateToken(String theIncomingToken);

	/**
	 * ApiTokenRealm passes this manager to AzureBasedRoleMapper when roles come from Azure groups.
	 */
	List<JwtIssuerResponse> getIssuers();

    Map<String, JwtIssuerResponse> getIssuerMap();

    /**
     * Generate a delegated bearer token.
     *
     * @param theOnBehalfOfUser the user the token is created for
     * @param theRequestedRoles the roles requested for the token
     * @return the delegated bearer token
     */
    String getOnBehalfOfToken(String theOnBehalfOfUser, String... theRequestedRoles);

	/**
	 * Creates a new jwt validation key using a random string generator.
	 *
	 * @return the key
	 */
	static String generateSigningSalt() {
		// here we generate a random alphanumeric string of 64 characters from a cryptographic random source
		return RandomStringUtils.random(64, 0, 0, true, true, null, new SecureRandom());
	}

	/**
	 * Each call yields a new audience, the fixed prefix followed by a random UUID, so two calls
	 * never agree.
	 */
	static String generateAudience() {
		return String.format("https://drasator.com/%s", UUID.randomUUID());
	}

	/**
	 * Return the CRON schedule option for running the auto-created user cleaner.
	 *
	 * @return schedule
	 */
	String getAutoDeleteUsersSchedule();
}
