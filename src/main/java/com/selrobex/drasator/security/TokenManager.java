package com.selrobex.drasator.security;

import java.util.List;

/**
 * Issues API tokens (JWT) for the connected user and lists the issuers whose tokens the server accepts.
 */
public interface TokenManager {

	/**
	 * Create a new token for the connected user
	 *
	 * @return the token
	 */
	String createNewToken();

	/**
	 * Get a list of all valid JWT token issuers
	 *
	 * @return the list of all valid JWT token issuers
	 */
	List<JwtIssuerResponse> getIssuers();
}
