/*
 * Converts cache targets, cached graphs and cached-dataset statuses to and from Gson JSON objects.
 * Both directions use the key constants below, so an object written here can be read back here. A
 * cached graph holds its target as a nested object under the target key, so writing and reading a
 * graph go through the target methods. Optional fields are read with optString, which turns an
 * absent key or a JSON null into a Java null. Required fields are read directly, so a missing one
 * fails on the null that JsonObject.get returns.
 */
package com.selrobex.drasator.cache;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selrobex.drasator.cache.api.CachedDatasetStatus;

/**
 * Reads and writes the cache targets, cached graphs and their status as the JSON objects the server exchanges.
 */
public final class CacheMetadataSerializers {

	private static final String NAME = "name";

	private static final String HOSTNAME = "hostname";

	private static final String PORT = "port";

	private static final String USERNAME = "username";

	private static final String PASSWORD = "password";

	private static final String DATABASE = "database";

	private static final String REFRESH_SCRIPT = "refreshScript";

	private static final String TARGET = "target";

	private static final String GRAPH = "graph";

	private static final String EXTERNAL_COMPUTE_SOURCE = "externalComputeSourceName";

	private static final String EXTERNAL_COMPUTE_PARTITION_COLUMN = "externalComputeJDBCSourcePartitionColumn";

	private static final String STATUS = "status";

	/**
	 * Written instead of the password when it is hidden
	 */
	private static final String HIDDEN = "********";

	/**
	 * Only static methods are offered, and the constructor throws even when it is reached by
	 * reflection.
	 */
	private CacheMetadataSerializers() { throw new AssertionError(); }

	/**
	 * @param theTarget       the cache target
	 * @param theHidePassword whether to leave the password out
	 * @return the target as JSON
	 */
	public static JsonObject cacheTargetToJson(final CacheTarget theTarget, final boolean theHidePassword) {
		final JsonObject aJson = new JsonObject();
		aJson.addProperty(NAME, theTarget.getName());
		aJson.addProperty(HOSTNAME, theTarget.getHostname());
		aJson.addProperty(PORT, theTarget.getPort());
		aJson.addProperty(USERNAME, theTarget.getUsername());
		// When theHidePassword is true the mask replaces the password, so callers can list targets
		// without exposing the secret.
		aJson.addProperty(PASSWORD, theHidePassword ? HIDDEN : theTarget.getPassword());
		return aJson;
	}

	/**
	 * Name, hostname and port must be present, and a port that is not a number fails in getAsInt.
	 * Without a password key the target gets an empty password.
	 */
	public static CacheTarget cacheTargetFromJson(final JsonElement theJson) {
		final JsonObject aJson = theJson.getAsJsonObject();
		return new CacheTarget(aJson.get(NAME).getAsString(),
		                       aJson.get(HOSTNAME).getAsString(),
		                       aJson.get(PORT).getAsInt(),
		                       aJson.get(USERNAME).getAsString(),
		                       aJson.has(PASSWORD) ? aJson.get(PASSWORD).getAsString() : "") {};
	}

	/**
	 * @param theGraph        the cached graph
	 * @param theHidePassword whether to leave the password of its target out
	 * @return the cached graph as JSON
	 */
	public static JsonObject cachedGraphToJson(final CachedGraph theGraph, final boolean theHidePassword) {
		final JsonObject aJson = new JsonObject();
		aJson.addProperty(NAME, theGraph.getName().toString());
		aJson.addProperty(DATABASE, theGraph.getDatabase());
		aJson.addProperty(REFRESH_SCRIPT, theGraph.getRefreshScript());
		// Passing theHidePassword down masks the nested target's password in the same way as for a
		// lone target.
		aJson.add(TARGET, cacheTargetToJson(theGraph.getTarget(), theHidePassword));
		aJson.addProperty(GRAPH, theGraph.getGraphName().toString());
		// Gson writes a null value from addProperty as a JSON null, and optString reads that back
		// as null, so an unset external compute source survives a round trip.
		aJson.addProperty(EXTERNAL_COMPUTE_SOURCE, theGraph.getExternalComputeSourceName());
		aJson.addProperty(EXTERNAL_COMPUTE_PARTITION_COLUMN, theGraph.getExternalComputeJDBCSourcePartitionColumn());
		return aJson;
	}

	public static CachedGraph cachedGraphFromJson(final JsonElement theJson) {
		final JsonObject aJson = theJson.getAsJsonObject();
		// A missing database falls back to CachedDataset.EMPTY_DATABASE. The refresh script and
		// the two external compute fields may be absent, while name, target and graph are
		// required.
		return new CachedGraph(Values.iri(aJson.get(NAME).getAsString()),
		                       aJson.has(DATABASE) ? aJson.get(DATABASE).getAsString() : CachedDataset.EMPTY_DATABASE,
		                       optString(aJson, REFRESH_SCRIPT),
		                       cacheTargetFromJson(aJson.get(TARGET)),
		                       Values.iri(aJson.get(GRAPH).getAsString()),
		                       optString(aJson, EXTERNAL_COMPUTE_SOURCE),
		                       optString(aJson, EXTERNAL_COMPUTE_PARTITION_COLUMN)) {};
	}

	public static CachedDatasetStatus cachedDatasetStatusFromJson(final JsonElement theJson) {
		final JsonObject aJson = theJson.getAsJsonObject();
		final IRI aName = Values.iri(aJson.get(NAME).getAsString());
		// Target and status may be absent and then stay null; for example, {"name": "urn:x"} gives
		// a status named urn:x with a null target and a null status.
		return new CachedDatasetStatus(aName, optString(aJson, TARGET), optString(aJson, STATUS));
	}

	public static JsonObject cachedDatasetStatusToJson(final CachedDatasetStatus theStatus) {
		final JsonObject aJson = new JsonObject();
		aJson.addProperty(NAME, theStatus.getName().toString());
		aJson.addProperty(TARGET, theStatus.getTarget());
		aJson.addProperty(STATUS, theStatus.getStatus());
		return aJson;
	}

	private static String optString(final JsonObject theJson, final String theKey) {
		// Both checks are needed: has is false for an absent key, and a present JSON null would
		// make getAsString fail.
		return theJson.has(theKey) && !theJson.get(theKey).isJsonNull() ? theJson.get(theKey).getAsString() : null;
	}
}
