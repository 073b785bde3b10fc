/*
 * Serves EMR Serverless job-run calls over HTTP on the loopback address. handle reads the body,
 * then runs answer while holding the instance lock, so only one request at a time touches mRuns. A
 * Refusal becomes a JSON message with its status and an x-amzn-ErrorType header. A run's state is
 * never stored; withState works it out from createdAt on every read.
 */
package com.drasator.stub.emrserverless;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for Amazon EMR Serverless (a host that cannot be had here): the REST calls on the job runs of an
 * application, StartJobRun (POST /applications/{id}/jobruns), GetJobRun (GET .../jobruns/{runId}), ListJobRuns (GET
 * .../jobruns) and CancelJobRun (DELETE .../jobruns/{runId}). A run is recorded with its request (name, execution
 * role, job driver) and passes through the service's states as time goes by: SUBMITTED, then RUNNING after a quarter of
 * its run time, then SUCCESS; a cancelled run is CANCELLED. No Spark job is run. Request signatures are not checked.
 */
public final class EmrServerlessStandIn implements AutoCloseable {

	private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final HttpServer mServer;

	private final long mRunMillis;

	/**
	 * The runs of each application by id, in submission order.
	 */
	private final Map<String, Map<String, ObjectNode>> mRuns = new LinkedHashMap<>();

	private EmrServerlessStandIn(final HttpServer theServer, final long theRunMillis) {
		mServer = theServer;
		mRunMillis = theRunMillis;
	}

	/**
	 * Starts the service on the loopback address.
	 *
	 * @param thePort       the port, 0 for a free one
	 * @param theRunMillis  how long a job run takes until it succeeds
	 */
	public static EmrServerlessStandIn start(final int thePort, final long theRunMillis) throws IOException {
		final HttpServer aServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), thePort), 0);
		final EmrServerlessStandIn aStandIn = new EmrServerlessStandIn(aServer, theRunMillis);
		aServer.createContext("/", aStandIn::handle);
		aServer.setExecutor(Executors.newCachedThreadPool(r -> {
			final Thread aThread = new Thread(r, "emr-serverless-stand-in");
			aThread.setDaemon(true);
			return aThread;
		}));
		aServer.start();
		return aStandIn;
	}

	/**
	 * @return the endpoint of the service, http://127.0.0.1:port
	 */
	public String getUrl() {
		return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
	}

	@Override
	public void close() {
		mServer.stop(0);
	}

	public static void main(final String[] theArgs) throws IOException {
		final EmrServerlessStandIn aStandIn = start(theArgs.length > 0 ? Integer.parseInt(theArgs[0]) : 0, 5_000);
		System.out.println("EMR Serverless stand-in listening on " + aStandIn.getUrl());
	}

	private static final class Refusal extends RuntimeException {

		final int mStatus;

		Refusal(final int theStatus, final String theMessage) {
			super(theMessage);
			mStatus = theStatus;
		}
	}

	private void handle(final HttpExchange theExchange) throws IOException {
		try {
			final byte[] aRequest;
			try (InputStream aIn = theExchange.getRequestBody()) {
				aRequest = aIn.readAllBytes();
			}
			int aStatus = 200;
			JsonNode aBody;
			try {
				synchronized (this) {
					aBody = answer(theExchange.getRequestMethod(), theExchange.getRequestURI().getPath(), aRequest);
				}
			}
			catch (Refusal e) {
				aStatus = e.mStatus;
				aBody = JSON.objectNode().put("message", e.getMessage());
			}
			final byte[] aBytes = MAPPER.writeValueAsString(aBody).getBytes(StandardCharsets.UTF_8);
			theExchange.getResponseHeaders().set("Content-Type", "application/json");
			if (aStatus != 200) {
				theExchange.getResponseHeaders().set("x-amzn-ErrorType", aStatus == 404 ? "ResourceNotFoundException" : "ValidationException");
			}
			theExchange.sendResponseHeaders(aStatus, aBytes.length);
			try (OutputStream aOut = theExchange.getResponseBody()) {
				aOut.write(aBytes);
			}
		}
		finally {
			theExchange.close();
		}
	}

	private JsonNode answer(final String theMethod, final String thePath, final byte[] theBody) throws IOException {
		final String[] aPath = thePath.substring(1).split("/");
		if (aPath.length < 3 || !aPath[0].equals("applications") || !aPath[2].equals("jobruns")) {
			throw new Refusal(404, "Unknown resource " + thePath);
		}
		final String aApplication = aPath[1];
		// Any application id is accepted and gets an empty run list, unlike EMR Serverless, which
		// answers ResourceNotFoundException for an application that does not exist.
		final Map<String, ObjectNode> aRuns = mRuns.computeIfAbsent(aApplication, a -> new LinkedHashMap<>());
		if (aPath.length == 3 && theMethod.equals("POST")) {
			final JsonNode aRequest = MAPPER.readTree(theBody);
			if (!aRequest.hasNonNull("executionRoleArn") || !aRequest.hasNonNull("jobDriver")) {
				throw new Refusal(400, "executionRoleArn and jobDriver are required");
			}
			final String aId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
			final String aArn = "arn:aws:emr-serverless:region:000000000000:/applications/" + aApplication + "/jobruns/" + aId;
			final ObjectNode aRun = JSON.objectNode().put("applicationId", aApplication).put("jobRunId", aId)
			                            .put("name", aRequest.path("name").asText(null)).put("arn", aArn)
			                            .put("createdBy", "arn:aws:iam::000000000000:user/stand-in")
			                            .put("createdAt", System.currentTimeMillis() / 1000.0)
			                            .put("executionRole", aRequest.path("executionRoleArn").asText())
			                            .put("releaseLabel", "emr-6.15.0");
			aRun.set("jobDriver", aRequest.path("jobDriver").deepCopy());
			aRuns.put(aId, aRun);
			return JSON.objectNode().put("applicationId", aApplication).put("jobRunId", aId).put("arn", aArn);
		}
		// Query parameters are never read, so every run comes back in one page with no nextToken,
		// while the real ListJobRuns pages by maxResults and nextToken.
		if (aPath.length == 3 && theMethod.equals("GET")) {
			final List<JsonNode> aList = new ArrayList<>();
			for (ObjectNode aRun : aRuns.values()) {
				aList.add(withState(aRun));
			}
			final ObjectNode aResponse = JSON.objectNode();
			aResponse.putArray("jobRuns").addAll(aList);
			return aResponse;
		}
		final ObjectNode aRun = aPath.length == 4 ? aRuns.get(aPath[3]) : null;
		if (aRun == null) {
			throw new Refusal(404, "Job run " + (aPath.length == 4 ? aPath[3] : "") + " does not exist");
		}
		if (theMethod.equals("DELETE")) {
			if (!withState(aRun).path("state").asText().equals("SUCCESS")) {
				aRun.put("cancelled", true);
			}
			return JSON.objectNode().put("applicationId", aApplication).put("jobRunId", aPath[3]);
		}
		final ObjectNode aResponse = JSON.objectNode();
		aResponse.set("jobRun", withState(aRun));
		return aResponse;
	}

	/**
	 * A copy of the run with its state now.
	 */
	private ObjectNode withState(final ObjectNode theRun) {
		final ObjectNode aRun = theRun.deepCopy();
		aRun.remove("cancelled");
		final double aElapsed = System.currentTimeMillis() - theRun.path("createdAt").asDouble() * 1000;
		final String aState;
		if (theRun.path("cancelled").asBoolean()) {
			aState = "CANCELLED";
			aRun.put("stateDetails", "Job run was cancelled by the user");
		}
		else if (aElapsed >= mRunMillis) {
			aState = "SUCCESS";
			aRun.put("totalExecutionDurationSeconds", mRunMillis / 1000);
		}
		else if (aElapsed >= mRunMillis / 4.0) {
			aState = "RUNNING";
		}
		else {
			aState = "SUBMITTED";
		}
		aRun.put("state", aState);
		aRun.put("updatedAt", System.currentTimeMillis() / 1000.0);
		return aRun;
	}
}
