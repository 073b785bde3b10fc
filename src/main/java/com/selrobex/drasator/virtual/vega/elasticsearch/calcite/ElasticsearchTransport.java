/*
 * Wraps a low-level Elasticsearch RestClient for one index. Every call builds a Request and passes
 * it to send, which parses the response body with the shared ObjectMapper and turns I/O failures
 * into UncheckedIOException. The constructor already calls the server once to learn its major
 * version, so creating a transport needs a reachable cluster. Searches go to the index's _search
 * endpoint with URL query parameters. scroll and clearScroll use the cluster-wide scroll endpoint
 * and carry the scroll id in the body.
 */
package com.selrobex.drasator.virtual.vega.elasticsearch.calcite;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

/**
 * The calls to one index of an Elasticsearch cluster through its REST API: searches, scrolls,
 * and the server's version (asked once).
 */
public class ElasticsearchTransport {

    private final RestClient mRestClient;

    private final ObjectMapper mMapper;

    final String indexName;

    /**
     * The number of hits (or buckets) asked for in one page.
     */
    final int fetchSize;

    final ElasticsearchVersion version;

    ElasticsearchTransport(final RestClient theRestClient, final ObjectMapper theMapper, final String theIndexName, final int theFetchSize) {
        mRestClient = Objects.requireNonNull(theRestClient, "client");
        mMapper = Objects.requireNonNull(theMapper, "mapper");
        indexName = Objects.requireNonNull(theIndexName, "index");
        fetchSize = theFetchSize;
        // The version is taken from version.number of the root endpoint's response, such as
        // 7.10.2. When that field is absent, asText(null) yields null, which fromString maps to
        // UNKNOWN.
        version = ElasticsearchVersion.fromString(send(new Request("GET", "/")).path("version").path("number").asText(null));
    }

    ObjectMapper mapper() {
        return mMapper;
    }

    RestClient restClient() {
        return mRestClient;
    }

    /**
     * @return the search endpoint of the index with the given parameters
     */
    public URI getURI(final Map<String, String> theParameters) {
        // Keys and values are form-encoded and joined in the map's iteration order. For index my
        // idx with scroll=1m the result is /my+idx/_search?scroll=1m. An empty map leaves no
        // question mark.
        final String aQuery = theParameters.entrySet().stream()
                                           .map(e -> encode(e.getKey()) + "=" + encode(e.getValue()))
                                           .collect(Collectors.joining("&"));
        return URI.create("/" + encode(indexName) + "/_search" + (aQuery.isEmpty() ? "" : "?" + aQuery));
    }

    private static String encode(final String theText) {
        return URLEncoder.encode(theText, StandardCharsets.UTF_8);
    }

    /**
     * Runs a search on the index.
     */
    ObjectNode search(final ObjectNode theQuery, final Map<String, String> theParameters) {
        final Request aRequest = new Request("POST", getURI(theParameters).toString());
        aRequest.setEntity(new StringEntity(theQuery.toString(), ContentType.APPLICATION_JSON));
        // The cast throws ClassCastException if the body parsed to something other than a JSON
        // object.
        return (ObjectNode) send(aRequest);
    }

    /**
     * Asks for the next page of a scroll.
     */
    ObjectNode scroll(final String theScrollId, final String theKeepAlive) {
        // theKeepAlive is a duration such as 1m that keeps the scroll context alive until the next
        // page is asked for.
        final ObjectNode aBody = mMapper.createObjectNode().put("scroll", theKeepAlive).put("scroll_id", theScrollId);
        final Request aRequest = new Request("POST", "/_search/scroll");
        aRequest.setEntity(new StringEntity(aBody.toString(), ContentType.APPLICATION_JSON));
        return (ObjectNode) send(aRequest);
    }

    /**
     * Releases a scroll.
     */
    void clearScroll(final String theScrollId) {
        final ObjectNode aBody = mMapper.createObjectNode();
        // The id is sent inside an array, the form the clear-scroll body takes for one or more
        // ids. The response is parsed and then discarded.
        aBody.putArray("scroll_id").add(theScrollId);
        final Request aRequest = new Request("DELETE", "/_search/scroll");
        aRequest.setEntity(new StringEntity(aBody.toString(), ContentType.APPLICATION_JSON));
        send(aRequest);
    }

    private JsonNode send(final Request theRequest) {
        try {
            final Response aResponse = mRestClient.performRequest(theRequest);
            // Try-with-resources closes the entity stream after parsing, even when parsing fails.
            try (InputStream aStream = aResponse.getEntity().getContent()) {
                return mMapper.readTree(aStream);
            }
        }
        catch (IOException theE) {
            // The exception is unchecked, so search, scroll and clearScroll need no throws clause.
            throw new UncheckedIOException("Elasticsearch request failed: " + theRequest, theE);
        }
    }
}
