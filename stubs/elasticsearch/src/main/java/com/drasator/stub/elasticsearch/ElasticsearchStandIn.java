/*
 * Serves each request under one lock on this object, so requests run one at a time over indexes
 * and scroll contexts kept only in memory until close. Documents can be searched as soon as they
 * are indexed, so _refresh only checks that the index exists, where Elasticsearch shows new
 * documents only after a refresh. Every hit scores 1.0 and, without a sort, hits keep indexing
 * order.
 */
package com.drasator.stub.elasticsearch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for an Elasticsearch 7 cluster (the search engine of virtual graphs over Elasticsearch): an HTTP server on
 * a loopback address keeping indexes in memory, each with its mapping and its documents, and answering the REST calls
 * of the low-level client: the server's version, the list of indexes (_cat/indices), index creation with a mapping,
 * indexing documents (fields missing from the mapping are added as Elasticsearch's dynamic mapping does), the
 * mapping and document statistics of an index, searches and scrolls. A search is evaluated over the stored
 * documents: the query DSL (match_all, bool with filter/must/should/must_not, term, terms, range, exists, wildcard,
 * match; text fields are matched by their lower-cased tokens, keyword and numeric fields by value, a multi-field such
 * as name.keyword reads its property), _source filtering, sort, from and size, total hits, metric aggregations
 * (value_count, cardinality, sum, min, max, avg) and composite aggregations of terms sources paged by their after key.
 */
public final class ElasticsearchStandIn implements AutoCloseable {

	private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private static final Pattern TOKEN_SEPARATOR = Pattern.compile("[^\\p{L}\\p{N}]+");

	/**
	 * An index: the properties of its mapping and its documents (source by id, in indexing order).
	 */
	private static final class Index {

		final ObjectNode mProperties = JSON.objectNode();

		final Map<String, ObjectNode> mDocuments = new LinkedHashMap<>();
	}

	/**
	 * The hits of a scrolled search not yet returned.
	 */
	private static final class Scroll {

		final List<ObjectNode> mHits;

		final int mPageSize;

		int mNext;

		Scroll(final List<ObjectNode> theHits, final int thePageSize) {
			mHits = theHits;
			mPageSize = thePageSize;
		}
	}

	private final HttpServer mServer;

	private final Map<String, Index> mIndexes = new ConcurrentHashMap<>();

	private final Map<String, Scroll> mScrolls = new ConcurrentHashMap<>();

	private ElasticsearchStandIn(final HttpServer theServer) {
		mServer = theServer;
	}

	/**
	 * Starts a stand-in on the loopback address.
	 *
	 * @param thePort the port, 0 for a free one
	 */
	public static ElasticsearchStandIn start(final int thePort) throws IOException {
		final HttpServer aServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), thePort), 0);
		final ElasticsearchStandIn aStandIn = new ElasticsearchStandIn(aServer);
		aServer.createContext("/", aStandIn::handle);
		aServer.setExecutor(Executors.newCachedThreadPool(r -> {
			final Thread aThread = new Thread(r, "elasticsearch-stand-in");
			aThread.setDaemon(true);
			return aThread;
		}));
		aServer.start();
		return aStandIn;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	/**
	 * @return the URL of the server, as the data source option elasticsearch.rest.urls takes it
	 */
	public String getUrl() {
		return "http://" + mServer.getAddress().getHostString() + ":" + getPort();
	}

	@Override
	public void close() {
		mServer.stop(0);
	}

	public static void main(final String[] theArgs) throws IOException {
		final ElasticsearchStandIn aStandIn = start(theArgs.length > 0 ? Integer.parseInt(theArgs[0]) : 9200);
		System.out.println("Elasticsearch stand-in listening on " + aStandIn.getUrl());
	}

	private static final class Failure extends RuntimeException {

		final int mStatus;

		final String mType;

		Failure(final int theStatus, final String theType, final String theReason) {
			super(theReason);
			mStatus = theStatus;
			mType = theType;
		}
	}

	private void handle(final HttpExchange theExchange) throws IOException {
		try {
			final String aMethod = theExchange.getRequestMethod();
			final Map<String, String> aParams = params(theExchange.getRequestURI().getRawQuery());
			final String[] aPath = Arrays.stream(theExchange.getRequestURI().getPath().split("/"))
			                             .filter(s -> !s.isEmpty())
			                             .map(s -> URLDecoder.decode(s, StandardCharsets.UTF_8))
			                             .toArray(String[]::new);
			final JsonNode aBody = body(theExchange);
			synchronized (this) {
				if (aPath.length == 0) {
					final ObjectNode aInfo = JSON.objectNode().put("name", "stand-in").put("cluster_name", "drasator-stand-in");
					// The version is fixed at 7.17.0 whatever the client expects.
					aInfo.putObject("version").put("number", "7.17.0");
					aInfo.put("tagline", "You Know, for Search");
					respond(theExchange, 200, aInfo);
				}
				else if (aPath[0].equals("_cat") && aPath.length == 2 && aPath[1].equals("indices")) {
					// Lists only the index names, one per line, unlike Elasticsearch, whose
					// _cat/indices also gives health, status, uuid, shard and document columns.
					final String aText = mIndexes.keySet().stream().sorted().map(s -> s + "\n").collect(Collectors.joining());
					respond(theExchange, 200, "text/plain; charset=UTF-8", aText.getBytes(StandardCharsets.UTF_8));
				}
				else if (aPath[0].equals("_search") && aPath.length == 2 && aPath[1].equals("scroll")) {
					if (aMethod.equals("DELETE")) {
						// Clears only the scroll ids given in the body and answers without
						// num_freed; Elasticsearch also takes the id in the path, or _all.
						aBody.path("scroll_id").forEach(aId -> mScrolls.remove(aId.asText()));
						respond(theExchange, 200, JSON.objectNode().put("succeeded", true));
					}
					else {
						respond(theExchange, 200, scroll(aBody.path("scroll_id").asText()));
					}
				}
				else if (aPath.length == 1 && aMethod.equals("PUT")) {
					respond(theExchange, 200, createIndex(aPath[0], aBody));
				}
				else if (aPath.length == 1 && aMethod.equals("DELETE")) {
					index(aPath[0]);
					mIndexes.remove(aPath[0]);
					respond(theExchange, 200, JSON.objectNode().put("acknowledged", true));
				}
				else if (aPath.length >= 2 && aPath[1].equals("_doc")) {
					// Answers 201 even when an existing id is overwritten, where Elasticsearch
					// answers 200 with result updated.
					respond(theExchange, 201, indexDocument(aPath[0], aPath.length > 2 ? aPath[2] : UUID.randomUUID().toString(), aBody));
				}
				else if (aPath.length == 2 && aPath[1].equals("_refresh")) {
					index(aPath[0]);
					respond(theExchange, 200, JSON.objectNode());
				}
				else if (aPath.length == 2 && aPath[1].equals("_mapping")) {
					final ObjectNode aResponse = JSON.objectNode();
					aResponse.putObject(aPath[0]).putObject("mappings").set("properties", index(aPath[0]).mProperties.deepCopy());
					respond(theExchange, 200, aResponse);
				}
				else if (aPath.length >= 2 && aPath[1].equals("_stats")) {
					final ObjectNode aResponse = JSON.objectNode();
					// Only _all.total.docs is filled, and deleted is always 0.
					aResponse.putObject("_all").putObject("total").putObject("docs")
					         .put("count", index(aPath[0]).mDocuments.size()).put("deleted", 0);
					respond(theExchange, 200, aResponse);
				}
				else if (aPath.length == 2 && aPath[1].equals("_search")) {
					respond(theExchange, 200, search(aPath[0], aBody, aParams.get("scroll") != null));
				}
				else {
					throw new Failure(400, "illegal_argument_exception", "unsupported request " + aMethod + " " + theExchange.getRequestURI());
				}
			}
		}
		catch (Failure e) {
			final ObjectNode aError = JSON.objectNode();
			// The error body carries only type and reason, without the root_cause list
			// Elasticsearch adds.
			aError.putObject("error").put("type", e.mType).put("reason", e.getMessage());
			aError.put("status", e.mStatus);
			respond(theExchange, e.mStatus, aError);
		}
		catch (RuntimeException e) {
			final ObjectNode aError = JSON.objectNode();
			aError.putObject("error").put("type", "parsing_exception").put("reason", String.valueOf(e));
			aError.put("status", 400);
			respond(theExchange, 400, aError);
		}
		finally {
			theExchange.close();
		}
	}

	private static Map<String, String> params(final String theQuery) {
		final Map<String, String> aParams = new HashMap<>();
		if (theQuery != null) {
			for (String aPair : theQuery.split("&")) {
				final int aEq = aPair.indexOf('=');
				aParams.put(URLDecoder.decode(aEq < 0 ? aPair : aPair.substring(0, aEq), StandardCharsets.UTF_8),
				            aEq < 0 ? "" : URLDecoder.decode(aPair.substring(aEq + 1), StandardCharsets.UTF_8));
			}
		}
		return aParams;
	}

	private static JsonNode body(final HttpExchange theExchange) throws IOException {
		try (InputStream aIn = theExchange.getRequestBody()) {
			final byte[] aBytes = aIn.readAllBytes();
			return aBytes.length == 0 ? JSON.objectNode() : MAPPER.readTree(aBytes);
		}
	}

	private static void respond(final HttpExchange theExchange, final int theStatus, final JsonNode theBody) throws IOException {
		respond(theExchange, theStatus, "application/json; charset=UTF-8", MAPPER.writeValueAsBytes(theBody));
	}

	private static void respond(final HttpExchange theExchange, final int theStatus, final String theType, final byte[] theBody)
		throws IOException {
		theExchange.getResponseHeaders().set("Content-Type", theType);
		theExchange.sendResponseHeaders(theStatus, theBody.length == 0 ? -1 : theBody.length);
		if (theBody.length > 0) {
			try (OutputStream aOut = theExchange.getResponseBody()) {
				aOut.write(theBody);
			}
		}
	}

	private Index index(final String theName) {
		final Index aIndex = mIndexes.get(theName);
		if (aIndex == null) {
			throw new Failure(404, "index_not_found_exception", "no such index [" + theName + "]");
		}
		return aIndex;
	}

	private ObjectNode createIndex(final String theName, final JsonNode theBody) {
		// Only mappings.properties is kept, and settings are ignored. No check is made on the
		// name, while Elasticsearch rejects upper-case index names.
		if (mIndexes.containsKey(theName)) {
			throw new Failure(400, "resource_already_exists_exception", "index [" + theName + "] already exists");
		}
		final Index aIndex = new Index();
		final JsonNode aProperties = theBody.path("mappings").path("properties");
		if (aProperties.isObject()) {
			aIndex.mProperties.setAll((ObjectNode) aProperties.deepCopy());
		}
		mIndexes.put(theName, aIndex);
		return JSON.objectNode().put("acknowledged", true).put("index", theName);
	}

	private ObjectNode indexDocument(final String theIndex, final String theId, final JsonNode theSource) {
		if (!theSource.isObject()) {
			throw new Failure(400, "mapper_parsing_exception", "a document must be an object");
		}
		final Index aIndex = mIndexes.computeIfAbsent(theIndex, n -> new Index());
		// dynamic mapping of the fields the mapping does not have yet
		theSource.fields().forEachRemaining(aField -> {
			// Only fields missing at the top level get a mapping, so new sub-fields of an object
			// already mapped stay unmapped, unlike Elasticsearch, which maps them too.
			if (!aIndex.mProperties.has(aField.getKey()) && !aField.getValue().isNull()) {
				aIndex.mProperties.set(aField.getKey(), dynamicMapping(aField.getValue()));
			}
		});
		final boolean aCreated = aIndex.mDocuments.put(theId, (ObjectNode) theSource.deepCopy()) == null;
		// The reply lacks the _version, _seq_no, _primary_term and _shards that Elasticsearch
		// sends.
		return JSON.objectNode().put("_index", theIndex).put("_id", theId).put("result", aCreated ? "created" : "updated");
	}

	private static ObjectNode dynamicMapping(final JsonNode theValue) {
		final JsonNode aValue = theValue.isArray() && theValue.size() > 0 ? theValue.get(0) : theValue;
		final ObjectNode aMapping = JSON.objectNode();
		if (aValue.isObject()) {
			final ObjectNode aProperties = aMapping.putObject("properties");
			aValue.fields().forEachRemaining(f -> aProperties.set(f.getKey(), dynamicMapping(f.getValue())));
		}
		else if (aValue.isIntegralNumber()) {
			aMapping.put("type", "long");
		}
		else if (aValue.isNumber()) {
			aMapping.put("type", "float");
		}
		else if (aValue.isBoolean()) {
			aMapping.put("type", "boolean");
		}
		else {
			// Every other value, strings included, becomes text with a keyword sub-field. The date
			// detection that Elasticsearch uses to map date-like strings to date is not done, and
			// an empty array gets a text mapping where Elasticsearch adds none.
			aMapping.put("type", "text");
			aMapping.putObject("fields").putObject("keyword").put("type", "keyword").put("ignore_above", 256);
		}
		return aMapping;
	}

	/**
	 * The mapping of a field: a property, a multi-field of a property (name.keyword) or a property of an object.
	 */
	private static JsonNode fieldMapping(final Index theIndex, final String theField) {
		JsonNode aProperties = theIndex.mProperties;
		final String[] aParts = theField.split("\\.");
		JsonNode aMapping = null;
		for (int i = 0; i < aParts.length; i++) {
			if (aMapping != null && aMapping.has("fields") && aMapping.path("fields").has(aParts[i]) && i == aParts.length - 1) {
				return aMapping.path("fields").path(aParts[i]);
			}
			aMapping = aProperties.path(aParts[i]);
			if (aMapping.isMissingNode()) {
				return aMapping;
			}
			aProperties = aMapping.path("properties");
		}
		return aMapping;
	}

	/**
	 * The values of a field of a document (several for an array); a multi-field reads the value of its property.
	 */
	private static List<JsonNode> values(final Index theIndex, final String theId, final ObjectNode theSource, final String theField) {
		if (theField.equals("_id")) {
			return List.of(JSON.textNode(theId));
		}
		final String[] aParts = theField.split("\\.");
		List<JsonNode> aNodes = List.of(theSource);
		JsonNode aMapping = null;
		JsonNode aProperties = theIndex.mProperties;
		for (String aPart : aParts) {
			if (aMapping != null && aMapping.path("fields").has(aPart)) {
				break;
			}
			aMapping = aProperties.path(aPart);
			aProperties = aMapping.path("properties");
			final List<JsonNode> aNext = new ArrayList<>();
			for (JsonNode aNode : aNodes) {
				final JsonNode aChild = aNode.path(aPart);
				if (aChild.isArray()) {
					aChild.forEach(aNext::add);
				}
				else if (!aChild.isMissingNode() && !aChild.isNull()) {
					aNext.add(aChild);
				}
			}
			aNodes = aNext;
		}
		return aNodes.stream().filter(n -> !n.isNull()).collect(Collectors.toList());
	}

	private static boolean isText(final Index theIndex, final String theField) {
		return "text".equals(fieldMapping(theIndex, theField).path("type").asText());
	}

	private static List<String> tokens(final String theText) {
		return Arrays.stream(TOKEN_SEPARATOR.split(theText.toLowerCase(Locale.ROOT))).filter(s -> !s.isEmpty())
		             .collect(Collectors.toList());
	}

	/**
	 * Compares two values the way a sort or a range does: numbers by value, anything else by its text.
	 */
	private static int compare(final JsonNode theFirst, final JsonNode theSecond) {
		if (theFirst.isNumber() && theSecond.isNumber()) {
			return theFirst.decimalValue().compareTo(theSecond.decimalValue());
		}
		if (theFirst.isNumber() && isNumeric(theSecond.asText())) {
			return theFirst.decimalValue().compareTo(new java.math.BigDecimal(theSecond.asText()));
		}
		if (theSecond.isNumber() && isNumeric(theFirst.asText())) {
			return new java.math.BigDecimal(theFirst.asText()).compareTo(theSecond.decimalValue());
		}
		return theFirst.asText().compareTo(theSecond.asText());
	}

	private static boolean isNumeric(final String theText) {
		try {
			new java.math.BigDecimal(theText);
			return true;
		}
		catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Whether a value of a field equals the value of a term query.
	 */
	private static boolean termMatches(final Index theIndex, final String theField, final JsonNode theValue, final JsonNode theTerm) {
		if (isText(theIndex, theField)) {
			return tokens(theValue.asText()).contains(theTerm.asText());
		}
		if (theValue.isBoolean() || theTerm.isBoolean()) {
			return theValue.asText().equals(theTerm.asText());
		}
		return compare(theValue, theTerm) == 0;
	}

	private static Map.Entry<String, JsonNode> single(final JsonNode theQuery, final String theName) {
		final Iterator<Map.Entry<String, JsonNode>> aFields = theQuery.fields();
		if (!aFields.hasNext()) {
			throw new Failure(400, "parsing_exception", "[" + theName + "] query malformed, no field");
		}
		return aFields.next();
	}

	/**
	 * Whether a document matches a query of the query DSL.
	 */
	private static boolean matches(final Index theIndex, final String theId, final ObjectNode theSource, final JsonNode theQuery) {
		final Map.Entry<String, JsonNode> aClause = single(theQuery, "query");
		final JsonNode aArgs = aClause.getValue();
		switch (aClause.getKey()) {
			case "match_all":
				return true;
			case "match_none":
				return false;
			case "bool": {
				for (String aMust : List.of("filter", "must")) {
					for (JsonNode aQuery : list(aArgs.path(aMust))) {
						if (!matches(theIndex, theId, theSource, aQuery)) {
							return false;
						}
					}
				}
				for (JsonNode aQuery : list(aArgs.path("must_not"))) {
					if (matches(theIndex, theId, theSource, aQuery)) {
						return false;
					}
				}
				final List<JsonNode> aShould = list(aArgs.path("should"));
				// A percentage string such as "50%" reads as 0 here, unlike Elasticsearch, which
				// resolves percentages against the number of should clauses.
				final int aMinimum = aArgs.has("minimum_should_match")
				                     ? aArgs.path("minimum_should_match").asInt()
				                     : (aArgs.has("filter") || aArgs.has("must") ? 0 : Math.min(1, aShould.size()));
				return aShould.stream().filter(q -> matches(theIndex, theId, theSource, q)).count() >= aMinimum;
			}
			case "term": {
				final Map.Entry<String, JsonNode> aTerm = single(aArgs, "term");
				final JsonNode aValue = aTerm.getValue().isObject() ? aTerm.getValue().path("value") : aTerm.getValue();
				return values(theIndex, theId, theSource, aTerm.getKey()).stream()
				                                                     .anyMatch(v -> termMatches(theIndex, aTerm.getKey(), v, aValue));
			}
			case "terms": {
				final Map.Entry<String, JsonNode> aTerms = single(aArgs, "terms");
				return values(theIndex, theId, theSource, aTerms.getKey()).stream()
				                                                      .anyMatch(v -> list(aTerms.getValue()).stream()
				                                                                                            .anyMatch(t -> termMatches(theIndex, aTerms.getKey(), v, t)));
			}
			case "range": {
				final Map.Entry<String, JsonNode> aRange = single(aArgs, "range");
				final JsonNode aBounds = aRange.getValue();
				return values(theIndex, theId, theSource, aRange.getKey()).stream().anyMatch(v ->
					(!aBounds.has("gt") || compare(v, aBounds.get("gt")) > 0)
					&& (!aBounds.has("gte") || compare(v, aBounds.get("gte")) >= 0)
					&& (!aBounds.has("lt") || compare(v, aBounds.get("lt")) < 0)
					&& (!aBounds.has("lte") || compare(v, aBounds.get("lte")) <= 0));
			}
			case "exists":
				return !values(theIndex, theId, theSource, aArgs.path("field").asText()).isEmpty();
			case "wildcard": {
				final Map.Entry<String, JsonNode> aWildcard = single(aArgs, "wildcard");
				final JsonNode aPattern = aWildcard.getValue().isObject() ? aWildcard.getValue().path("value") : aWildcard.getValue();
				final Pattern aRegex = Pattern.compile(Arrays.stream(aPattern.asText().split("(?<=[*?])|(?=[*?])"))
				                                             .map(s -> s.equals("*") ? ".*" : s.equals("?") ? "." : Pattern.quote(s))
				                                             .collect(Collectors.joining()), Pattern.DOTALL);
				final boolean aText = isText(theIndex, aWildcard.getKey());
				return values(theIndex, theId, theSource, aWildcard.getKey()).stream()
				                                                         .flatMap(v -> aText ? tokens(v.asText()).stream() : List.of(v.asText()).stream())
				                                                         .anyMatch(s -> aRegex.matcher(s).matches());
			}
			case "match": {
				final Map.Entry<String, JsonNode> aMatch = single(aArgs, "match");
				final JsonNode aQuery = aMatch.getValue().isObject() ? aMatch.getValue().path("query") : aMatch.getValue();
				if (!isText(theIndex, aMatch.getKey())) {
					return values(theIndex, theId, theSource, aMatch.getKey()).stream()
					                                                      .anyMatch(v -> termMatches(theIndex, aMatch.getKey(), v, aQuery));
				}
				// Any shared token makes a match, as with operator or; operator and the other
				// match options are ignored.
				final List<String> aWanted = tokens(aQuery.asText());
				return values(theIndex, theId, theSource, aMatch.getKey()).stream()
				                                                      .anyMatch(v -> tokens(v.asText()).stream().anyMatch(aWanted::contains));
			}
			default:
				throw new Failure(400, "parsing_exception", "unknown query [" + aClause.getKey() + "]");
		}
	}

	private static List<JsonNode> list(final JsonNode theNode) {
		final List<JsonNode> aList = new ArrayList<>();
		if (theNode.isArray()) {
			theNode.forEach(aList::add);
		}
		else if (!theNode.isMissingNode() && !theNode.isNull()) {
			aList.add(theNode);
		}
		return aList;
	}

	private ObjectNode search(final String theIndex, final JsonNode theRequest, final boolean theScroll) {
		final Index aIndex = index(theIndex);
		final JsonNode aQuery = theRequest.has("query") ? theRequest.get("query") : JSON.objectNode().set("match_all", JSON.objectNode());
		final List<String> aMatching = aIndex.mDocuments.entrySet().stream()
		                                                .filter(e -> matches(aIndex, e.getKey(), e.getValue(), aQuery))
		                                                .map(Map.Entry::getKey)
		                                                .collect(Collectors.toCollection(ArrayList::new));
		sort(aIndex, aMatching, theRequest.path("sort"));

		final List<ObjectNode> aHits = new ArrayList<>();
		for (String aId : aMatching) {
			// No _type is set, though Elasticsearch 7 hits carry _type _doc.
			final ObjectNode aHit = JSON.objectNode().put("_index", theIndex).put("_id", aId).put("_score", 1.0);
			final ObjectNode aSource = filterSource(aIndex.mDocuments.get(aId), theRequest.path("_source"));
			if (aSource != null) {
				aHit.set("_source", aSource);
			}
			aHits.add(aHit);
		}

		final ObjectNode aResponse = JSON.objectNode().put("took", 1).put("timed_out", false);
		final ObjectNode aHitsNode = aResponse.putObject("hits");
		// The total is always exact, with relation eq; by default Elasticsearch counts exactly
		// only up to 10,000 and then answers gte.
		aHitsNode.putObject("total").put("value", aHits.size()).put("relation", "eq");
		final int aFrom = theRequest.path("from").asInt(0);
		final int aSize = theRequest.path("size").asInt(10);
		final ArrayNode aPage = aHitsNode.putArray("hits");
		if (theScroll) {
			final Scroll aScroll = new Scroll(aHits, aSize);
			// from is taken as the scroll's starting point here, while Elasticsearch rejects from
			// in a scroll search.
			aScroll.mNext = Math.min(aHits.size(), aFrom);
			final String aId = UUID.randomUUID().toString();
			// The context stays until it is cleared or the server closes, because the scroll
			// keep-alive is ignored; Elasticsearch drops a context once it expires.
			mScrolls.put(aId, aScroll);
			aResponse.put("_scroll_id", aId);
			nextPage(aScroll, aPage);
		}
		else {
			aHits.stream().skip(aFrom).limit(aSize).forEach(aPage::add);
		}

		final JsonNode aAggregations = theRequest.has("aggregations") ? theRequest.get("aggregations") : theRequest.path("aggs");
		if (aAggregations.isObject()) {
			aResponse.set("aggregations", aggregate(aIndex, aMatching, aAggregations));
		}
		return aResponse;
	}

	private static void nextPage(final Scroll theScroll, final ArrayNode thePage) {
		final int aEnd = Math.min(theScroll.mHits.size(), theScroll.mNext + theScroll.mPageSize);
		theScroll.mHits.subList(theScroll.mNext, aEnd).forEach(thePage::add);
		theScroll.mNext = aEnd;
	}

	private ObjectNode scroll(final String theId) {
		final Scroll aScroll = mScrolls.get(theId);
		if (aScroll == null) {
			throw new Failure(404, "search_context_missing_exception", "No search context found for id [" + theId + "]");
		}
		final ObjectNode aResponse = JSON.objectNode().put("_scroll_id", theId).put("took", 1).put("timed_out", false);
		final ObjectNode aHits = aResponse.putObject("hits");
		aHits.putObject("total").put("value", aScroll.mHits.size()).put("relation", "eq");
		nextPage(aScroll, aHits.putArray("hits"));
		return aResponse;
	}

	/**
	 * The source of a hit as the request's _source asks for it: all of it, none (null), or the fields named.
	 */
	private static ObjectNode filterSource(final ObjectNode theSource, final JsonNode theFilter) {
		if (theFilter.isMissingNode() || theFilter.isNull() || (theFilter.isBoolean() && theFilter.asBoolean())) {
			return theSource.deepCopy();
		}
		if (theFilter.isBoolean()) {
			return null;
		}
		// Only top-level field names given exactly are kept. Excludes, wildcards and dotted paths
		// into objects are ignored, so a dotted name keeps nothing.
		final List<JsonNode> aIncludes = list(theFilter.isObject() ? theFilter.path("includes") : theFilter);
		final ObjectNode aSource = JSON.objectNode();
		for (JsonNode aInclude : aIncludes) {
			final String aField = aInclude.asText();
			if (theSource.has(aField)) {
				aSource.set(aField, theSource.get(aField).deepCopy());
			}
		}
		return aSource;
	}

	private static void sort(final Index theIndex, final List<String> theIds, final JsonNode theSort) {
		final List<JsonNode> aKeys = list(theSort);
		if (aKeys.isEmpty()) {
			return;
		}
		Comparator<String> aComparator = (a, b) -> 0;
		for (JsonNode aKey : aKeys) {
			final String aField;
			final boolean aDescending;
			if (aKey.isTextual()) {
				aField = aKey.asText();
				aDescending = false;
			}
			else {
				final Map.Entry<String, JsonNode> aEntry = single(aKey, "sort");
				aField = aEntry.getKey();
				final String aOrder = aEntry.getValue().isObject() ? aEntry.getValue().path("order").asText("asc") : aEntry.getValue().asText();
				aDescending = aOrder.equals("desc");
			}
			// Text fields are sorted by their whole value here, where Elasticsearch refuses to
			// sort a text field without fielddata.
			final Comparator<String> aByKey = (a, b) -> {
				final List<JsonNode> aFirst = values(theIndex, a, theIndex.mDocuments.get(a), aField);
				final List<JsonNode> aSecond = values(theIndex, b, theIndex.mDocuments.get(b), aField);
				// documents without the field come last in either order
				if (aFirst.isEmpty() || aSecond.isEmpty()) {
					return Boolean.compare(aFirst.isEmpty(), aSecond.isEmpty());
				}
				final JsonNode aOne = aDescending ? aFirst.stream().max(ElasticsearchStandIn::compare).get() : aFirst.stream().min(ElasticsearchStandIn::compare).get();
				final JsonNode aOther = aDescending ? aSecond.stream().max(ElasticsearchStandIn::compare).get() : aSecond.stream().min(ElasticsearchStandIn::compare).get();
				return aDescending ? compare(aOther, aOne) : compare(aOne, aOther);
			};
			aComparator = aComparator.thenComparing(aByKey);
		}
		theIds.sort(aComparator);
	}

	private static ObjectNode aggregate(final Index theIndex, final List<String> theIds, final JsonNode theAggregations) {
		final ObjectNode aResults = JSON.objectNode();
		theAggregations.fields().forEachRemaining(aAggregation -> {
			final Map.Entry<String, JsonNode> aType = single(aAggregation.getValue(), aAggregation.getKey());
			aResults.set(aAggregation.getKey(), aType.getKey().equals("composite")
			                                    ? composite(theIndex, theIds, aType.getValue(), aAggregation.getValue())
			                                    : metric(theIndex, theIds, aType.getKey(), aType.getValue().path("field").asText()));
		});
		return aResults;
	}

	private static ObjectNode metric(final Index theIndex, final List<String> theIds, final String theType, final String theField) {
		final List<JsonNode> aValues = theIds.stream()
		                                     .flatMap(aId -> values(theIndex, aId, theIndex.mDocuments.get(aId), theField).stream())
		                                     .collect(Collectors.toList());
		final ObjectNode aResult = JSON.objectNode();
		switch (theType) {
			case "value_count":
				return aResult.put("value", aValues.size());
			case "cardinality":
				// Counts distinct values exactly, where Elasticsearch's cardinality may give an
				// approximation.
				return aResult.put("value", aValues.stream().map(JsonNode::asText).distinct().count());
			case "sum":
				return aResult.put("value", aValues.stream().mapToDouble(JsonNode::asDouble).sum());
			case "min":
			case "max":
			case "avg": {
				if (aValues.isEmpty()) {
					return aResult.putNull("value");
				}
				final java.util.DoubleSummaryStatistics aStats = aValues.stream().mapToDouble(JsonNode::asDouble).summaryStatistics();
				return aResult.put("value", theType.equals("min") ? aStats.getMin() : theType.equals("max") ? aStats.getMax() : aStats.getAverage());
			}
			default:
				throw new Failure(400, "parsing_exception", "unknown aggregation type [" + theType + "]");
		}
	}

	/**
	 * A composite aggregation of terms sources: one bucket per combination of the sources' values (null for a missing
	 * value where missing_bucket allows it), in ascending order of the keys, a page of size buckets after the given key.
	 */
	private static ObjectNode composite(final Index theIndex, final List<String> theIds, final JsonNode theComposite,
	                                    final JsonNode theAggregation) {
		final List<String> aNames = new ArrayList<>();
		final List<String> aFields = new ArrayList<>();
		final List<Boolean> aMissing = new ArrayList<>();
		for (JsonNode aSource : theComposite.path("sources")) {
			final Map.Entry<String, JsonNode> aNamed = single(aSource, "sources");
			final Map.Entry<String, JsonNode> aTerms = single(aNamed.getValue(), aNamed.getKey());
			if (!aTerms.getKey().equals("terms")) {
				// Only terms sources are taken, and their order option is ignored: buckets always
				// come in ascending key order, while Elasticsearch also offers histogram and
				// date_histogram sources and descending order.
				throw new Failure(400, "parsing_exception", "unsupported composite source [" + aTerms.getKey() + "]");
			}
			aNames.add(aNamed.getKey());
			aFields.add(aTerms.getValue().path("field").asText());
			aMissing.add(aTerms.getValue().path("missing_bucket").asBoolean(false));
		}
		final Comparator<List<JsonNode>> aKeyOrder = (a, b) -> {
			for (int i = 0; i < a.size(); i++) {
				final JsonNode x = a.get(i), y = b.get(i);
				final int aCmp = x.isNull() || y.isNull() ? Boolean.compare(!x.isNull(), !y.isNull()) : compare(x, y);
				if (aCmp != 0) {
					return aCmp;
				}
			}
			return 0;
		};
		final Map<List<JsonNode>, List<String>> aBuckets = new TreeMap<>(aKeyOrder);
		for (String aId : theIds) {
			List<List<JsonNode>> aKeys = List.of(List.of());
			for (int i = 0; i < aFields.size(); i++) {
				final List<JsonNode> aValues = new ArrayList<>(new LinkedHashSet<>(values(theIndex, aId, theIndex.mDocuments.get(aId), aFields.get(i))));
				if (aValues.isEmpty() && aMissing.get(i)) {
					aValues.add(JSON.nullNode());
				}
				final List<List<JsonNode>> aNext = new ArrayList<>();
				for (List<JsonNode> aKey : aKeys) {
					for (JsonNode aValue : aValues) {
						final List<JsonNode> aLonger = new ArrayList<>(aKey);
						aLonger.add(aValue);
						aNext.add(aLonger);
					}
				}
				aKeys = aNext;
			}
			for (List<JsonNode> aKey : aKeys) {
				aBuckets.computeIfAbsent(aKey, k -> new ArrayList<>()).add(aId);
			}
		}
		List<JsonNode> aAfter = null;
		if (theComposite.has("after")) {
			aAfter = aNames.stream().map(n -> theComposite.path("after").path(n)).map(n -> n.isMissingNode() ? JSON.nullNode() : n)
			               .collect(Collectors.toList());
		}
		final int aSize = theComposite.path("size").asInt(10);
		final JsonNode aSubAggregations = theAggregation.has("aggregations") ? theAggregation.get("aggregations") : theAggregation.path("aggs");
		final ObjectNode aResult = JSON.objectNode();
		final ArrayNode aBucketNodes = aResult.putArray("buckets");
		ObjectNode aLastKey = null;
		for (Map.Entry<List<JsonNode>, List<String>> aBucket : aBuckets.entrySet()) {
			if (aAfter != null && aKeyOrder.compare(aBucket.getKey(), aAfter) <= 0) {
				continue;
			}
			if (aBucketNodes.size() == aSize) {
				break;
			}
			final ObjectNode aNode = aBucketNodes.addObject();
			final ObjectNode aKey = aNode.putObject("key");
			for (int i = 0; i < aNames.size(); i++) {
				aKey.set(aNames.get(i), aBucket.getKey().get(i));
			}
			aNode.put("doc_count", aBucket.getValue().size());
			if (aSubAggregations.isObject()) {
				aNode.setAll(aggregate(theIndex, aBucket.getValue(), aSubAggregations));
			}
			aLastKey = aKey;
		}
		if (aLastKey != null) {
			aResult.set("after_key", aLastKey.deepCopy());
		}
		return aResult;
	}
}
