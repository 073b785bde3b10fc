package com.drasator.stub.databricks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the REST API of a Databricks workspace (a host that cannot be had here), for one personal access
 * token: jobs 2.1 (create, run-now, delete, runs/get, runs/list, runs/cancel) and DBFS 2.0 (get-status, put, delete).
 * Jobs and their runs are recorded; a run passes through its life cycle as time goes by: PENDING, RUNNING after a
 * quarter of its run time, then TERMINATED with result SUCCESS; a cancelled run is TERMINATED with result CANCELED.
 * No Spark job is run. A DBFS put keeps the file's path and size.
 */
public final class DatabricksStandIn implements AutoCloseable {

	private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final Pattern MULTIPART_PATH = Pattern.compile("name=\"path\"\\r?\\n(?:[^\\r\\n]*\\r?\\n)*?\\r?\\n([^\\r\\n]*)");

	private final HttpServer mServer;

	private final String mToken;

	private final long mRunMillis;

	/**
	 * Ids as the service gives them: larger than an int.
	 */
	private final AtomicLong mIds = new AtomicLong(700_000_000_000L);

	private final Map<Long, ObjectNode> mJobs = new LinkedHashMap<>();

	private final Map<Long, ObjectNode> mRuns = new LinkedHashMap<>();

	private final Map<String, Long> mFiles = new HashMap<>();

	private DatabricksStandIn(final HttpServer theServer, final String theToken, final long theRunMillis) {
		mServer = theServer;
		mToken = theToken;
		mRunMillis = theRunMillis;
	}

	/**
	 * Starts a workspace on the loopback address that accepts the given token.
	 *
	 * @param thePort      the port, 0 for a free one
	 * @param theRunMillis how long a run takes until it succeeds
	 */
	public static DatabricksStandIn start(final int thePort, final String theToken, final long theRunMillis) throws IOException {
		final HttpServer aServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), thePort), 0);
		final DatabricksStandIn aStandIn = new DatabricksStandIn(aServer, theToken, theRunMillis);
		aServer.createContext("/", aStandIn::handle);
		aServer.setExecutor(Executors.newCachedThreadPool(r -> {
			final Thread aThread = new Thread(r, "databricks-stand-in");
			aThread.setDaemon(true);
			return aThread;
		}));
		aServer.start();
		return aStandIn;
	}

	/**
	 * @return the endpoint of the workspace, http://127.0.0.1:port
	 */
	public String getUrl() {
		return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort();
	}

	@Override
	public void close() {
		mServer.stop(0);
	}

	private static final class Refusal extends RuntimeException {

		final int mStatus;

		final String mCode;

		Refusal(final int theStatus, final String theCode, final String theMessage) {
			super(theMessage);
			mStatus = theStatus;
			mCode = theCode;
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
				if (!("Bearer " + mToken).equals(theExchange.getRequestHeaders().getFirst("Authorization"))) {
					throw new Refusal(401, "UNAUTHENTICATED", "Invalid access token.");
				}
				synchronized (this) {
					aBody = answer(theExchange, aRequest);
				}
			}
			catch (Refusal e) {
				aStatus = e.mStatus;
				aBody = JSON.objectNode().put("error_code", e.mCode).put("message", e.getMessage());
			}
			final byte[] aBytes = MAPPER.writeValueAsString(aBody).getBytes(StandardCharsets.UTF_8);
			theExchange.getResponseHeaders().set("Content-Type", "application/json");
			theExchange.sendResponseHeaders(aStatus, aBytes.length);
			try (OutputStream aOut = theExchange.getResponseBody()) {
				aOut.write(aBytes);
			}
		}
		finally {
			theExchange.close();
		}
	}

	private static Map<String, String> query(final String theQuery) {
		final Map<String, String> aParams = new HashMap<>();
		if (theQuery != null) {
			for (String aPair : theQuery.split("&")) {
				final int aEq = aPair.indexOf('=');
				if (aEq > 0) {
					aParams.put(URLDecoder.decode(aPair.substring(0, aEq), StandardCharsets.UTF_8),
					            URLDecoder.decode(aPair.substring(aEq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return aParams;
	}

	private JsonNode answer(final HttpExchange theExchange, final byte[] theBody) throws IOException {
		final String aPath = theExchange.getRequestURI().getPath();
		final Map<String, String> aParams = query(theExchange.getRequestURI().getRawQuery());
		// A put is read only as a multipart form, by finding its path field with the pattern;
		// Databricks also takes a JSON body with path and base64 contents, which this stub answers
		// with 400 for lack of a path field.
		final boolean aJson = !aPath.endsWith("/dbfs/put");
		final JsonNode aRequest = aJson && theBody.length > 0 ? MAPPER.readTree(theBody) : JSON.objectNode();
		switch (aPath) {
			case "/api/2.1/jobs/create": {
				if (!aRequest.path("name").isTextual()) {
					throw new Refusal(400, "INVALID_PARAMETER_VALUE", "A job needs a name");
				}
				final long aId = mIds.incrementAndGet();
				final ObjectNode aJob = JSON.objectNode().put("job_id", aId).put("created_time", System.currentTimeMillis());
				aJob.set("settings", aRequest.deepCopy());
				mJobs.put(aId, aJob);
				return JSON.objectNode().put("job_id", aId);
			}
			case "/api/2.1/jobs/delete":
				job(aRequest.path("job_id").asLong());
				mJobs.remove(aRequest.path("job_id").asLong());
				return JSON.objectNode();
			case "/api/2.1/jobs/run-now": {
				final ObjectNode aJob = job(aRequest.path("job_id").asLong());
				final long aId = mIds.incrementAndGet();
				final ObjectNode aRun = JSON.objectNode().put("job_id", aJob.path("job_id").asLong()).put("run_id", aId)
				                            .put("run_name", aJob.path("settings").path("name").asText())
				                            .put("start_time", System.currentTimeMillis());
				aRun.set("jar_params", aRequest.path("jar_params").deepCopy());
				aRun.set("tasks", aJob.path("settings").path("tasks").deepCopy());
				mRuns.put(aId, aRun);
				return JSON.objectNode().put("run_id", aId).put("number_in_job", aId);
			}
			case "/api/2.1/jobs/runs/get":
				return withState(run(Long.parseLong(aParams.getOrDefault("run_id", "0"))));
			case "/api/2.1/jobs/runs/list": {
				final ObjectNode aList = JSON.objectNode();
				final var aRuns = aList.putArray("runs");
				// All runs are returned at once, oldest first, with no limit, offset or has_more
				// handling; Databricks pages runs/list results and orders them newest first.
				for (ObjectNode aRun : mRuns.values()) {
					if (!aParams.containsKey("job_id") || aRun.path("job_id").asText().equals(aParams.get("job_id"))) {
						aRuns.add(withState(aRun));
					}
				}
				return aList;
			}
			case "/api/2.1/jobs/runs/cancel": {
				final ObjectNode aRun = run(aRequest.path("run_id").asLong());
				if (!withState(aRun).path("state").path("life_cycle_state").asText().equals("TERMINATED")) {
					// Cancelling takes effect at once, so the next state read is TERMINATED with
					// CANCELED; Databricks cancels asynchronously and the run passes through
					// TERMINATING first.
					aRun.put("cancelled", true);
				}
				return JSON.objectNode();
			}
			case "/api/2.0/dbfs/get-status": {
				final Long aSize = mFiles.get(aParams.get("path"));
				if (aSize == null) {
					throw new Refusal(404, "RESOURCE_DOES_NOT_EXIST", "No file or directory exists on path " + aParams.get("path") + ".");
				}
				// Every known path is a file in this stub, so is_dir is always false and a
				// directory gives 404; Databricks answers get-status for a directory with is_dir
				// true.
				return JSON.objectNode().put("path", aParams.get("path")).put("is_dir", false).put("file_size", aSize);
			}
			case "/api/2.0/dbfs/put": {
				final Matcher aMatcher = MULTIPART_PATH.matcher(new String(theBody, StandardCharsets.ISO_8859_1));
				if (!aMatcher.find()) {
					throw new Refusal(400, "INVALID_PARAMETER_VALUE", "The path of the file is missing");
				}
				// The size kept is the length of the whole request body, multipart headers
				// included, and an existing path is always replaced; Databricks reports the size
				// of the file contents and refuses an existing path unless overwrite is true.
				mFiles.put(aMatcher.group(1), (long) theBody.length);
				return JSON.objectNode();
			}
			case "/api/2.0/dbfs/delete":
				mFiles.remove(aRequest.path("path").asText());
				return JSON.objectNode();
			default:
				throw new Refusal(404, "ENDPOINT_NOT_FOUND", "No API found for " + theExchange.getRequestMethod() + " " + aPath);
		}
	}

	private ObjectNode job(final long theId) {
		final ObjectNode aJob = mJobs.get(theId);
		if (aJob == null) {
			throw new Refusal(400, "INVALID_PARAMETER_VALUE", "Job " + theId + " does not exist.");
		}
		return aJob;
	}

	private ObjectNode run(final long theId) {
		final ObjectNode aRun = mRuns.get(theId);
		if (aRun == null) {
			throw new Refusal(400, "INVALID_PARAMETER_VALUE", "Run " + theId + " does not exist.");
		}
		return aRun;
	}

	/**
	 * A copy of the run with its state now.
	 */
	private ObjectNode withState(final ObjectNode theRun) {
		final ObjectNode aRun = theRun.deepCopy();
		aRun.remove("cancelled");
		final long aElapsed = System.currentTimeMillis() - theRun.path("start_time").asLong();
		final ObjectNode aState = aRun.putObject("state");
		if (theRun.path("cancelled").asBoolean()) {
			aState.put("life_cycle_state", "TERMINATED").put("result_state", "CANCELED").put("state_message", "Run cancelled.");
		}
		else if (aElapsed >= mRunMillis) {
			aState.put("life_cycle_state", "TERMINATED").put("result_state", "SUCCESS").put("state_message", "");
			aRun.put("end_time", theRun.path("start_time").asLong() + mRunMillis);
		}
		else if (aElapsed >= mRunMillis / 4) {
			aState.put("life_cycle_state", "RUNNING").put("state_message", "In run");
		}
		else {
			aState.put("life_cycle_state", "PENDING").put("state_message", "Waiting for cluster");
		}
		aState.put("user_cancelled_or_timedout", theRun.path("cancelled").asBoolean());
		return aRun;
	}
}
