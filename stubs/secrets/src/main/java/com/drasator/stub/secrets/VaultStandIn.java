/*
 * Only the key/value engine at secret/ is served, and the check-and-set options of a write are
 * ignored.
 */
package com.drasator.stub.secrets;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for HashiCorp Vault with a key/value secrets engine (version 2) mounted at secret/: the HTTP API under
 * /v1 with a token (the X-Vault-Token header or a bearer token): the list of mounts (sys/mounts), and the versions of
 * a secret written (POST or PUT secret/data/path with {"data": {...}}) and read (GET secret/data/path, the latest or
 * ?version=n) as Vault answers them.
 */
public final class VaultStandIn extends HttpStandIn {

	private static final String MOUNT = "secret";

	private final String mToken;

	/**
	 * The versions of each secret by its path, oldest first.
	 */
	private final Map<String, List<ObjectNode>> mSecrets = new HashMap<>();

	private VaultStandIn(final String theToken) {
		mToken = theToken;
	}

	/**
	 * Starts a vault on the loopback address that accepts the given token.
	 *
	 * @param thePort the port, 0 for a free one
	 */
	public static VaultStandIn start(final int thePort, final String theToken) throws IOException {
		final VaultStandIn aVault = new VaultStandIn(theToken);
		aVault.listen(thePort);
		return aVault;
	}

	/**
	 * @return the address of the API, as the option secrets.hashicorp.vault.url takes it
	 */
	public String getApiUrl() {
		return getUrl() + "/v1";
	}

	private static Refusal refusal(final int theStatus, final String... theErrors) {
		final ObjectNode aBody = JSON.objectNode();
		final var aErrors = aBody.putArray("errors");
		for (String aError : theErrors) {
			aErrors.add(aError);
		}
		return new Refusal(theStatus, aBody);
	}

	@Override
	protected JsonNode answer(final HttpExchange theExchange, final byte[] theBody) throws IOException {
		String aToken = theExchange.getRequestHeaders().getFirst("X-Vault-Token");
		final String aAuthorization = theExchange.getRequestHeaders().getFirst("Authorization");
		if (aToken == null && aAuthorization != null && aAuthorization.startsWith("Bearer ")) {
			aToken = aAuthorization.substring("Bearer ".length());
		}
		if (!mToken.equals(aToken)) {
			throw refusal(403, "permission denied");
		}
		final String aPath = theExchange.getRequestURI().getPath();
		if (!aPath.startsWith("/v1/")) {
			throw refusal(404);
		}
		final String aApiPath = aPath.substring("/v1/".length());
		if (aApiPath.equals("sys/mounts")) {
			final ObjectNode aMounts = JSON.objectNode();
			final ObjectNode aKv = aMounts.putObject(MOUNT + "/").put("type", "kv").put("description", "key/value secret storage");
			aKv.putObject("options").put("version", "2");
			aMounts.putObject("sys/").put("type", "system");
			aMounts.putObject("cubbyhole/").put("type", "cubbyhole");
			final ObjectNode aResponse = aMounts.deepCopy();
			aResponse.set("data", aMounts);
			return aResponse;
		}
		if (!aApiPath.startsWith(MOUNT + "/data/")) {
			throw refusal(404);
		}
		final String aSecret = aApiPath.substring((MOUNT + "/data/").length());
		final List<ObjectNode> aVersions = mSecrets.computeIfAbsent(aSecret, s -> new ArrayList<>());
		final String aMethod = theExchange.getRequestMethod();
		// Any method other than POST or PUT is answered as a read here, DELETE included, where
		// real Vault would delete the latest version.
		if (aMethod.equals("POST") || aMethod.equals("PUT")) {
			final JsonNode aData = json(theBody).path("data");
			if (!aData.isObject()) {
				throw refusal(400, "no data provided");
			}
			final ObjectNode aMetadata = JSON.objectNode().put("created_time", Instant.now().toString())
			                                 .put("deletion_time", "").put("destroyed", false).put("version", aVersions.size() + 1);
			final ObjectNode aVersion = JSON.objectNode();
			aVersion.set("data", aData.deepCopy());
			aVersion.set("metadata", aMetadata);
			aVersions.add(aVersion);
			final ObjectNode aResponse = JSON.objectNode();
			aResponse.set("data", aMetadata.deepCopy());
			return aResponse;
		}
		final String aQuery = theExchange.getRequestURI().getQuery();
		int aWanted = aVersions.size();
		if (aQuery != null && aQuery.startsWith("version=")) {
			// A version of 0 is refused here, whereas real Vault takes 0 as the latest. The
			// version is read only when the query starts with version=.
			aWanted = Integer.parseInt(aQuery.substring("version=".length()));
		}
		if (aWanted < 1 || aWanted > aVersions.size()) {
			throw refusal(404);
		}
		final ObjectNode aResponse = JSON.objectNode().put("lease_id", "").put("renewable", false).put("lease_duration", 0);
		aResponse.set("data", aVersions.get(aWanted - 1).deepCopy());
		return aResponse;
	}
}
