/*
 * Serves the JSON protocol on the loopback address with the fixed account number 000000000000 in
 * every ARN and no suffix after the secret name. The real service puts the caller's account in its
 * ARNs and adds a hyphen and six random characters after the name.
 */
package com.drasator.stub.secrets;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for AWS Secrets Manager: the JSON protocol of its API (POST / with the operation in the X-Amz-Target
 * header), with the operations CreateSecret, PutSecretValue and GetSecretValue (the current version, or one by
 * VersionId or VersionStage), secrets kept in memory with their versions. Request signatures are not checked.
 */
public final class AwsSecretsManagerStandIn extends HttpStandIn {

	private static final String CURRENT = "AWSCURRENT";

	private final String mRegion;

	/**
	 * The versions of each secret by its name, oldest first: VersionId, SecretString, VersionStages.
	 */
	private final Map<String, List<ObjectNode>> mSecrets = new LinkedHashMap<>();

	private AwsSecretsManagerStandIn(final String theRegion) {
		mRegion = theRegion;
	}

	/**
	 * Starts the service of a region on the loopback address.
	 *
	 * @param thePort the port, 0 for a free one
	 */
	public static AwsSecretsManagerStandIn start(final int thePort, final String theRegion) throws IOException {
		final AwsSecretsManagerStandIn aService = new AwsSecretsManagerStandIn(theRegion);
		aService.listen(thePort);
		return aService;
	}

	@Override
	protected String contentType() {
		return "application/x-amz-json-1.1";
	}

	private static Refusal refusal(final String theType, final String theMessage) {
		return new Refusal(400, JSON.objectNode().put("__type", theType).put("message", theMessage));
	}

	private String arn(final String theName) {
		return "arn:aws:secretsmanager:" + mRegion + ":000000000000:secret:" + theName;
	}

	@Override
	protected JsonNode answer(final HttpExchange theExchange, final byte[] theBody) throws IOException {
		final String aTarget = String.valueOf(theExchange.getRequestHeaders().getFirst("X-Amz-Target"));
		final JsonNode aRequest = json(theBody);
		final String aId = aRequest.path(aTarget.endsWith(".CreateSecret") ? "Name" : "SecretId").asText();
		final String aName = aId.startsWith(arn("")) ? aId.substring(arn("").length()) : aId;
		switch (aTarget.substring(aTarget.indexOf('.') + 1)) {
			case "CreateSecret":
				if (mSecrets.containsKey(aName)) {
					throw refusal("ResourceExistsException", "The operation failed because the secret " + aName + " already exists.");
				}
				mSecrets.put(aName, new ArrayList<>());
				// CreateSecret always stores a first version here, with an empty SecretString when
				// none is given. The real service creates a secret with no version in that case.
				// SecretBinary is never read.
				return putValue(aName, aRequest);
			case "PutSecretValue":
				return putValue(aName, aRequest);
			case "GetSecretValue": {
				final ObjectNode aVersion = versions(aName).stream().filter(v -> {
					if (aRequest.hasNonNull("VersionId")) {
						return v.path("VersionId").asText().equals(aRequest.path("VersionId").asText());
					}
					final String aStage = aRequest.path("VersionStage").asText(CURRENT);
					for (JsonNode aOne : v.path("VersionStages")) {
						if (aOne.asText().equals(aStage)) {
							return true;
						}
					}
					return false;
				}).findFirst().orElseThrow(() -> refusal("ResourceNotFoundException", "Secrets Manager can't find the specified secret value."));
				final ObjectNode aResponse = aVersion.deepCopy();
				aResponse.put("ARN", arn(aName)).put("Name", aName).put("CreatedDate", aVersion.path("CreatedDate").asDouble());
				return aResponse;
			}
			default:
				throw refusal("InvalidAction", "Unsupported operation " + aTarget);
		}
	}

	private List<ObjectNode> versions(final String theName) {
		final List<ObjectNode> aVersions = mSecrets.get(theName);
		if (aVersions == null) {
			throw refusal("ResourceNotFoundException", "Secrets Manager can't find the specified secret.");
		}
		return aVersions;
	}

	private ObjectNode putValue(final String theName, final JsonNode theRequest) {
		final List<ObjectNode> aVersions = versions(theName);
		for (ObjectNode aOld : aVersions) {
			aOld.putArray("VersionStages");
		}
		if (!aVersions.isEmpty()) {
			aVersions.get(aVersions.size() - 1).putArray("VersionStages").add("AWSPREVIOUS");
		}
		final ObjectNode aVersion = JSON.objectNode()
		                                .put("VersionId", theRequest.path("ClientRequestToken").asText(UUID.randomUUID().toString()))
		                                .put("SecretString", theRequest.path("SecretString").asText())
		                                .put("CreatedDate", System.currentTimeMillis() / 1000.0);
		aVersion.putArray("VersionStages").add(CURRENT);
		aVersions.add(aVersion);
		final ObjectNode aResponse = JSON.objectNode().put("ARN", arn(theName)).put("Name", theName)
		                                 .put("VersionId", aVersion.path("VersionId").asText());
		aResponse.putArray("VersionStages").add(CURRENT);
		return aResponse;
	}
}
