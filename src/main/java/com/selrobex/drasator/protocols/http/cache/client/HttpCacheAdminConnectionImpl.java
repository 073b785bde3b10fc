/*
 * Sends cache administration calls to the server as HTTP requests and turns the replies back into
 * cache metadata objects. The constructor takes the client out of an AdminConnectionImpl. Each
 * method then builds a URL with mClient.url, sends one request through mClient.execute and
 * releases the response. Request bodies are JSON built with Gson, and list replies are parsed
 * element by element through CacheMetadataSerializers. Errors take one of two paths: most methods
 * rethrow a DrasatorException as it is and wrap anything else, while cacheDataset and refreshCache
 * pass the error to Client.toDrasatorException and release the response in a finally block.
 */
package com.selrobex.drasator.protocols.http.cache.client;

import com.selrobex.common.base.Streams;
import com.selrobex.common.net.MediaTypes;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.cache.CacheMetadataSerializers;
import com.selrobex.drasator.cache.CacheTarget;
import com.selrobex.drasator.cache.CachedGraph;
import com.selrobex.drasator.cache.api.CacheAdminConnection;
import com.selrobex.drasator.cache.api.CachedDatasetStatus;
import com.selrobex.drasator.protocols.http.client.AdminConnectionImpl;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.Client;
import com.selrobex.drasator.protocols.http.client.HttpAdminClientImpl;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHeader;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;

/**
 * Cache administration over HTTP. Every call is one request built from the wrapped connection's
 * client, and failures reach callers only as DrasatorException.
 */
public class HttpCacheAdminConnectionImpl extends DelegatingAdminConnection implements CacheAdminConnection {

	/**
	 * Every request in this class goes through this client, which is taken from the wrapped
	 * connection, so the two share one client.
	 */
	protected final HttpAdminClientImpl mClient;

	protected HttpCacheAdminConnectionImpl(AdminConnectionImpl theConnection) {
		super(theConnection);

		// The cast throws ClassCastException when the connection's client is not an
		// HttpAdminClientImpl, so only connections built with that client type can be wrapped.
		mClient = (HttpAdminClientImpl) theConnection.getClient();
	}

	@Override
	public void addTarget(CacheTarget ct) {
		// The one-argument form always asks the server not to reuse an existing database.
		addTarget(ct, false);
	}

	@Override
	public void addTarget(CacheTarget ct, boolean useExistingDatabase) {

	    JsonObject ctAsJson = CacheMetadataSerializers.cacheTargetToJson(ct, false);
	    // The flag is added to the serialized target, so the server gets the target fields and
	    // useExistingDb in one JSON object.
	    ctAsJson.add("useExistingDb", new JsonPrimitive(useExistingDatabase));

	    String bodyString = new Gson().toJson(ctAsJson);

		HttpPost req = new HttpPost(mClient.url("cache/target"));
		req.setEntity(ApacheHttp.Entities.create(bodyString, MediaTypes.JSON.toString()));

        try {
            // The response body is discarded. Success means execute returned without throwing.
            ApacheHttp.HttpResponses.consume(mClient.execute(req));
        } catch (Exception e) {
            // A DrasatorException is rethrown unchanged. Anything else is wrapped, so callers catch
            // a single exception type.
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
	}

    @Override
    public void removeTarget(String name) {
        // Both checks run before the try block, so a null name (NullPointerException) or an empty
        // name (IllegalArgumentException) reaches the caller unwrapped.
        Preconditions.checkNotNull(name);
        Preconditions.checkArgument(name.length() > 0, "Target name cannot be empty");

        // The name is placed into the path as given, e.g. t1 gives cache/target/t1.
        String url = "cache/target/" + name;

        HttpDelete req = new HttpDelete(mClient.url(url));

        try {
            ApacheHttp.HttpResponses.consume(mClient.execute(req));
        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public void orphanTarget(String name) {
        Preconditions.checkNotNull(name);
        Preconditions.checkArgument(name.length() > 0, "Target name cannot be empty");

        // This uses the same target path with an /orphan suffix and a DELETE, e.g. t1 gives
        // cache/target/t1/orphan.
        String url = "cache/target/" + name + "/orphan";

        HttpDelete req = new HttpDelete(mClient.url(url));

        try {
            ApacheHttp.HttpResponses.consume(mClient.execute(req));
        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
	public Collection<? extends CacheTarget> getTargets() {

		HttpGet req = new HttpGet(mClient.url("cache/target"));
        req.addHeader(new BasicHeader("Accept", "application/json"));

		try {
            CloseableHttpResponse resp = mClient.execute(req);
            // getAsJsonArray throws IllegalStateException when the body is not a JSON array, and
            // the catch below turns that into a DrasatorException.
            JsonArray jsonTargets = JsonParser.parseString(ApacheHttp.Entities.toString(resp.getEntity())).getAsJsonArray();
            resp.close();
            // The targets are collected into a Set, so entries the serializer turns into equal
            // objects are merged and the server's order is not kept.
            return Streams.stream(jsonTargets).map(CacheMetadataSerializers::cacheTargetFromJson).collect(Collectors.toSet());
        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

	/**
	 * Only graph and registerOnly are set here. cacheDataset adds the remaining fields to the same
	 * object and returns the server's response body as text.
	 */
	@Override
	public String cacheGraph(IRI cachedDatasetName, @Nullable String database, @Nullable String refreshScript, String targetName, IRI graphName, boolean registerOnly, @Nullable String computeSource, @Nullable String partitionColumn) {

    	JsonObject args = new JsonObject();
    	args.add("graph", new JsonPrimitive(Value.lex(graphName)));
    	args.add("registerOnly", new JsonPrimitive(registerOnly));

    	return cacheDataset(args, cachedDatasetName, database, refreshScript, targetName, computeSource, partitionColumn);
	}

	/**
	 * Adds fields to args in place. Null database or refreshScript is left out, but an empty
	 * string is still sent. computeSource and partitionColumn are left out when null or empty. For
	 * example, database "db1", refreshScript null and computeSource "" give a body with graph,
	 * registerOnly, name, database and target only.
	 */
	private String cacheDataset(JsonObject args, IRI cacheName, @Nullable String database, @Nullable String refreshScript, String targetName, String computeSource, String partitionColumn) {

		args.add("name", new JsonPrimitive(Value.lex(cacheName)));

		if(database != null) {
			args.add("database", new JsonPrimitive(database));
		}

		if(refreshScript != null) {
			args.add("refreshScript", new JsonPrimitive(refreshScript));
		}

		if (computeSource != null && !computeSource.isEmpty())
			args.add("computeSource", new JsonPrimitive(computeSource));

		if (partitionColumn != null && !partitionColumn.isEmpty())
			args.add("partitionColumn", new JsonPrimitive(partitionColumn));

		// The target is always sent, whatever the optional fields held.
		args.add("target", new JsonPrimitive(targetName));

		String bodyString = new Gson().toJson(args);

		HttpPost req = new HttpPost(mClient.url("cache"));
		req.setEntity(ApacheHttp.Entities.create(bodyString, MediaTypes.JSON.toString()));

		// The response is declared outside the try so the finally block can release it whether
		// reading the body succeeds or fails.
		CloseableHttpResponse resp = null;

		try {
			resp = mClient.execute(req);

			return ApacheHttp.Entities.toString(resp.getEntity());
		}
		catch (Exception e) {
			// Unlike most methods in this class, the conversion to the thrown exception is left to
			// Client.toDrasatorException.
			throw Client.toDrasatorException(e);
		}
		finally {
			if (resp != null) {
				// This runs after the body string has been read for the return value, so the
				// response is released on both the success and the error path.
				ApacheHttp.HttpResponses.consumeQuietly(resp);
			}
		}
	}

	@Override
	public void dropCache(IRI cachedDatasetName) {
		Preconditions.checkNotNull(cachedDatasetName);

		try {
		    // The IRI's lexical form is URL-encoded so that characters such as ':' and '/' stay
		    // inside one path segment, e.g. urn:a/b becomes urn%3Aa%2Fb. The encoding call is
		    // inside the try because its String-charset overload declares
		    // UnsupportedEncodingException.
		    HttpDelete req = new HttpDelete(mClient.url("cache/" + URLEncoder.encode(Value.lex(cachedDatasetName), StandardCharsets.UTF_8.name())));
            ApacheHttp.HttpResponses.consume(mClient.execute(req));
		} catch (Exception e) {
		    Throwables.throwIfInstanceOf(e, DrasatorException.class);
		    throw new DrasatorException(e);
        }
	}

	@Override
	public Collection<? extends CachedGraph> getCachedGraphs() {
	    HttpGet req = new HttpGet(mClient.url("cache/graphs"));
        req.addHeader(new BasicHeader("Accept", "application/json"));

	    try {
	        CloseableHttpResponse resp = mClient.execute(req);
	        JsonArray jsonDatasets = JsonParser.parseString(ApacheHttp.Entities.toString(resp.getEntity())).getAsJsonArray();
            resp.close();
            // The graphs are parsed with cachedGraphFromJson and collected into a Set, so the
            // server's order is not kept.
            return Streams.stream(jsonDatasets).map(CacheMetadataSerializers::cachedGraphFromJson).collect(Collectors.toSet());
        } catch (Exception e) {
	        Throwables.throwIfInstanceOf(e, DrasatorException.class);
	        throw new DrasatorException(e);
        }
    }

	@Override
	public String refreshCache(IRI cachedDatasetName) {
		Preconditions.checkNotNull(cachedDatasetName);

		CloseableHttpResponse resp = null;

		try {
			// This uses the same encoded-name path as dropCache, but under cache/refresh and as a
			// POST with no body.
			HttpPost req = new HttpPost(mClient.url("cache/refresh/" + URLEncoder.encode(Value.lex(cachedDatasetName), StandardCharsets.UTF_8.name())));
			resp = mClient.execute(req);

			// The caller gets the server's reply as plain text and nothing is parsed.
			return ApacheHttp.Entities.toString(resp.getEntity());
		}
		catch (Exception e) {
			throw Client.toDrasatorException(e);
		}
		finally {
			if (resp != null) {
				ApacheHttp.HttpResponses.consumeQuietly(resp);
			}
		}
	}

	@Override
	public List<CachedDatasetStatus> cacheStatus(@Nullable Iterable<IRI> cachedDatasetNames) {
    	JsonArray jsonCachedDatasetNames = new JsonArray();

    	// A null argument sends an empty JSON array rather than no body.
    	if(cachedDatasetNames != null) {
    		// Each name is written with toString(), e.g. two IRIs give a two-element array of
    		// strings.
    		cachedDatasetNames.forEach(n -> jsonCachedDatasetNames.add(new JsonPrimitive(n.toString())));
    	}

    	String bodyString = new Gson().toJson(jsonCachedDatasetNames);

        HttpPost req = new HttpPost(mClient.url("cache/status"));
        req.addHeader(new BasicHeader("Accept", "application/json"));
        req.setEntity(ApacheHttp.Entities.create(bodyString, MediaTypes.JSON.toString()));

        try {
            CloseableHttpResponse resp = mClient.execute(req);
            JsonArray jsonStatuses = JsonParser.parseString(ApacheHttp.Entities.toString(resp.getEntity())).getAsJsonArray();
            resp.close();
            // The statuses are collected into a List, so they keep the order of the server's array
            // and duplicates are kept.
            return Streams.stream(jsonStatuses).map(CacheMetadataSerializers::cachedDatasetStatusFromJson).collect(Collectors.toList());
        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

}
