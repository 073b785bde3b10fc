/*
 * Serves the cache administration routes by passing each request to the kernel's CacheManager and
 * turning its results into text or JSON. handle chooses the operation from path segment 2 and the
 * HTTP method, and hands the whole target sub-tree to targets, which works from segment 3 on. JSON
 * bodies become CacheManager arguments, and targets, graphs and statuses go back out through
 * CacheMetadataSerializers. name rebuilds a cache IRI from the remaining path segments, and a
 * request that matches nothing raises ResourceNotFoundException.
 */
package com.selrobex.drasator.protocols.http.server.undertow;

import com.selrobex.drasator.cache.CacheManager;
import com.selrobex.drasator.cache.CacheMetadataSerializers;
import com.selrobex.drasator.cache.CacheTarget;
import com.selrobex.drasator.cache.CachedGraph;
import com.selrobex.drasator.cache.api.CachedDatasetStatus;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.drasator.stark.IRI;
import com.drasator.stark.Values;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The cache administration (<code>/admin/cache/...</code>) through the kernel's cache manager: targets
 * (<code>target</code>: POST, GET, DELETE <code>target/{name}</code> and <code>target/{name}/orphan</code>), cached
 * graphs (POST, DELETE <code>{name}</code>, GET <code>graphs</code>), their refresh (POST <code>refresh/{name}</code>)
 * and status (POST <code>status</code> with the names, none for all).
 */
final class CacheEndpoints {

	/**
	 * The only state; every operation goes through this manager.
	 */
	private final CacheManager mCaches;

	CacheEndpoints(final CacheManager theCaches) {
		mCaches = theCaches;
	}

	void handle(final ServerRequest theRequest) throws Exception {
		final String aPart = theRequest.segment(2);
		// A POST with no segment after the prefix creates a cached graph. name, target and graph
		// are required and fail on getAsString when missing, while the other fields may be absent
		// or JSON null and reach the manager as null through string(). registerOnly is false
		// unless present and true.
		if (aPart == null && theRequest.isPost()) {
			final JsonObject aBody = JsonParser.parseString(theRequest.bodyAsString()).getAsJsonObject();
			theRequest.text(mCaches.cacheGraph(Values.iri(aBody.get("name").getAsString()), string(aBody, "database"), string(aBody, "refreshScript"),
			                                   aBody.get("target").getAsString(), Values.iri(aBody.get("graph").getAsString()),
			                                   aBody.has("registerOnly") && aBody.get("registerOnly").getAsBoolean(), string(aBody, "computeSource"),
			                                   string(aBody, "partitionColumn")));
		}
		else if ("target".equals(aPart)) {
			// The target sub-tree is matched for every method, so a DELETE under it is handled by
			// targets and never reaches dropCache below.
			targets(theRequest);
		}
		else if ("graphs".equals(aPart) && theRequest.isGet()) {
			final JsonArray aGraphs = new JsonArray();
			for (CachedGraph aGraph : mCaches.getCachedGraphs()) {
				aGraphs.add(CacheMetadataSerializers.cachedGraphToJson(aGraph, true));
			}
			theRequest.json(aGraphs);
		}
		else if ("refresh".equals(aPart) && theRequest.isPost() && theRequest.size() > 3) {
			// size() > 3 requires at least one name segment after refresh; the name is joined from
			// segment 3 on.
			theRequest.text(mCaches.refreshCache(name(theRequest, 3)));
		}
		else if ("status".equals(aPart) && theRequest.isPost()) {
			final List<IRI> aNames = new ArrayList<>();
			final String aBody = theRequest.bodyAsString();
			// A blank body leaves the list empty instead of failing to parse.
			if (!aBody.isBlank()) {
				for (JsonElement aName : JsonParser.parseString(aBody).getAsJsonArray()) {
					aNames.add(Values.iri(aName.getAsString()));
				}
			}
			final JsonArray aStatus = new JsonArray();
			for (CachedDatasetStatus aOne : mCaches.cacheStatus(aNames)) {
				aStatus.add(CacheMetadataSerializers.cachedDatasetStatusToJson(aOne));
			}
			theRequest.json(aStatus);
		}
		else if (aPart != null && theRequest.isDelete()) {
			// Any other first segment with DELETE names the cache, joined from segment 2 on.
			mCaches.dropCache(name(theRequest, 2));
			theRequest.ok();
		}
		else {
			throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}
	}

	private void targets(final ServerRequest theRequest) throws Exception {
		// Segment 3 is the target name; the segment count decides between removing (exactly four
		// segments) and orphaning (five, ending in orphan).
		final String aName = theRequest.segment(3);
		if (aName == null && theRequest.isPost()) {
			final JsonObject aBody = JsonParser.parseString(theRequest.bodyAsString()).getAsJsonObject();
			final CacheTarget aTarget = CacheMetadataSerializers.cacheTargetFromJson(aBody);
			// useExistingDb is false unless it is present and true.
			mCaches.addTarget(aTarget, aBody.has("useExistingDb") && aBody.get("useExistingDb").getAsBoolean());
			theRequest.ok();
		}
		else if (aName == null && theRequest.isGet()) {
			final JsonArray aTargets = new JsonArray();
			for (CacheTarget aTarget : mCaches.getTargets()) {
				aTargets.add(CacheMetadataSerializers.cacheTargetToJson(aTarget, true));
			}
			theRequest.json(aTargets);
		}
		else if (aName != null && theRequest.isDelete() && theRequest.size() == 4) {
			mCaches.removeTarget(aName);
			theRequest.ok();
		}
		else if (aName != null && theRequest.isDelete() && theRequest.size() == 5 && "orphan".equals(theRequest.segment(4))) {
			mCaches.orphanTarget(aName);
			theRequest.ok();
		}
		else {
			throw new ResourceNotFoundException("No resource at " + theRequest.exchange().getRequestPath());
		}
	}

	/**
	 * The name of a cache, the rest of the path from the segment on (an IRI's encoded slashes are left encoded)
	 */
	private static IRI name(final ServerRequest theRequest, final int theFrom) {
		final List<String> aSegments = new ArrayList<>();
		for (int i = theFrom; i < theRequest.size(); i++) {
			aSegments.add(theRequest.segment(i));
		}
		return Values.iri(String.join("/", aSegments).replaceAll("%2[Ff]", "/"));
	}

	private static String string(final JsonObject theBody, final String theKey) {
		// Returns null when the key is missing or holds JSON null, so optional fields never throw
		// here.
		return theBody.has(theKey) && !theBody.get(theKey).isJsonNull() ? theBody.get(theKey).getAsString() : null;
	}
}
