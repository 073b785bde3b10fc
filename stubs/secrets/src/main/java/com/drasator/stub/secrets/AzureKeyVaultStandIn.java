/*
 * Tokens given here never expire, whatever expires_in says, and any tenant in the path is
 * accepted. The api-version query parameter, which the real vault requires, is ignored.
 */
package com.drasator.stub.secrets;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for an Azure Key Vault and the sign-in service that gives its tokens: POST /{tenant}/oauth2/token with
 * the client credentials grant of the one registered application (client id and secret) gives a bearer token; with
 * it, PUT /secrets/{name} ({"value": ...}) adds a version of a secret and GET /secrets/{name}[/{version}] reads the
 * latest or the given version, as the vault answers them (api-version 7.x). Secrets are kept in memory.
 */
public final class AzureKeyVaultStandIn extends HttpStandIn {

	private final String mClientId;

	private final String mClientSecret;

	private final Set<String> mTokens = new HashSet<>();

	/**
	 * The versions of each secret by its name, oldest first.
	 */
	private final Map<String, List<ObjectNode>> mSecrets = new HashMap<>();

	private AzureKeyVaultStandIn(final String theClientId, final String theClientSecret) {
		mClientId = theClientId;
		mClientSecret = theClientSecret;
	}

	/**
	 * Starts the vault and its sign-in service on the loopback address, for the given application.
	 *
	 * @param thePort the port, 0 for a free one
	 */
	public static AzureKeyVaultStandIn start(final int thePort, final String theClientId, final String theClientSecret) throws IOException {
		final AzureKeyVaultStandIn aVault = new AzureKeyVaultStandIn(theClientId, theClientSecret);
		aVault.listen(thePort);
		return aVault;
	}

	private static Refusal refusal(final int theStatus, final String theCode, final String theMessage) {
		final ObjectNode aBody = JSON.objectNode();
		aBody.putObject("error").put("code", theCode).put("message", theMessage);
		return new Refusal(theStatus, aBody);
	}

	private static Map<String, String> form(final byte[] theBody) {
		final Map<String, String> aForm = new HashMap<>();
		for (String aPair : new String(theBody, StandardCharsets.UTF_8).split("&")) {
			final int aEq = aPair.indexOf('=');
			if (aEq > 0) {
				aForm.put(URLDecoder.decode(aPair.substring(0, aEq), StandardCharsets.UTF_8),
				          URLDecoder.decode(aPair.substring(aEq + 1), StandardCharsets.UTF_8));
			}
		}
		return aForm;
	}

	@Override
	protected JsonNode answer(final HttpExchange theExchange, final byte[] theBody) throws IOException {
		final String[] aPath = theExchange.getRequestURI().getPath().substring(1).split("/");
		if (aPath.length == 3 && aPath[1].equals("oauth2") && aPath[2].equals("token")) {
			final Map<String, String> aForm = form(theBody);
			if (!"client_credentials".equals(aForm.get("grant_type"))) {
				throw new Refusal(400, JSON.objectNode().put("error", "unsupported_grant_type"));
			}
			if (!mClientId.equals(aForm.get("client_id")) || !mClientSecret.equals(aForm.get("client_secret"))) {
				throw new Refusal(401, JSON.objectNode().put("error", "invalid_client")
				                          .put("error_description", "Invalid client secret provided."));
			}
			final String aToken = UUID.randomUUID().toString();
			mTokens.add(aToken);
			return JSON.objectNode().put("token_type", "Bearer").put("expires_in", "3599").put("resource", aForm.get("resource"))
			           .put("access_token", aToken);
		}
		final String aAuthorization = theExchange.getRequestHeaders().getFirst("Authorization");
		if (aAuthorization == null || !aAuthorization.startsWith("Bearer ") || !mTokens.contains(aAuthorization.substring(7))) {
			// The 401 here has no WWW-Authenticate challenge header. The real vault sends one, and
			// Azure SDK clients read it to learn where to get a token.
			throw refusal(401, "Unauthorized", "AKV10000: Request is missing a Bearer or PoP token.");
		}
		if (aPath.length < 2 || !aPath[0].equals("secrets")) {
			throw refusal(400, "BadParameter", "Unknown request " + theExchange.getRequestURI());
		}
		final String aName = aPath[1];
		// Every method other than PUT is answered as a read here, DELETE included, where the real
		// vault would delete the secret.
		if (theExchange.getRequestMethod().equals("PUT")) {
			final JsonNode aValue = json(theBody).path("value");
			if (!aValue.isTextual()) {
				throw refusal(400, "BadParameter", "The request is missing the secret value.");
			}
			final ObjectNode aVersion = JSON.objectNode().put("value", aValue.asText())
			                                .put("id", getUrl() + "/secrets/" + aName + "/" + UUID.randomUUID().toString().replace("-", ""));
			aVersion.putObject("attributes").put("enabled", true).put("created", System.currentTimeMillis() / 1000);
			mSecrets.computeIfAbsent(aName, n -> new ArrayList<>()).add(aVersion);
			return aVersion;
		}
		final List<ObjectNode> aVersions = mSecrets.getOrDefault(aName, List.of());
		final String aWanted = aPath.length > 2 ? aPath[2] : "";
		for (int i = aVersions.size() - 1; i >= 0; i--) {
			if (aWanted.isEmpty() || aVersions.get(i).path("id").asText().endsWith("/" + aWanted)) {
				return aVersions.get(i);
			}
		}
		throw refusal(404, "SecretNotFound", "A secret with (name/id) " + aName + (aWanted.isEmpty() ? "" : "/" + aWanted)
		                                     + " was not found in this key vault.");
	}
}
