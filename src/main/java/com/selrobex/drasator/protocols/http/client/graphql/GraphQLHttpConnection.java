/*
 * Runs GraphQL over an HTTP connection. Queries go to the graphql path, optionally followed by a
 * schema name, and schemas are listed, read, added, replaced and removed under graphql/schemas.
 * Every request passes through the executeRequest chain. The method-and-path form builds an Apache
 * request from a parameter builder, and the final form adds the admin transaction header when one
 * is present, sends the request, reads the body as UTF-8 and hands it to a transformer. Query
 * responses are split into data and errors, and parseErrors turns the error list into GraphQLError
 * objects.
 */
package com.selrobex.drasator.protocols.http.client.graphql;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.graphql.GraphQLConnection;
import com.selrobex.drasator.api.graphql.GraphQLQuery;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.api.impl.GraphQLExecutor;
import com.selrobex.drasator.api.impl.GraphQLQueryImpl;
import com.selrobex.drasator.graphql.GraphQLGenericError;
import com.selrobex.drasator.graphql.GraphQLSchemaManager;
import com.selrobex.drasator.graphql.GraphQLSchemas;
import com.selrobex.drasator.graphql.GraphQLUtil;
import com.selrobex.drasator.protocols.http.ReplicationUtils;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.selrobex.drasator.protocols.http.client.HttpOptions;
import com.selrobex.drasator.protocols.http.graphql.shared.JsonUtil;

import graphql.ErrorType;
import graphql.ExecutionResult;
import graphql.ExecutionResultImpl;
import graphql.GraphQLError;
import graphql.language.SourceLocation;
import graphql.schema.GraphQLSchema;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

public class GraphQLHttpConnection extends DelegatingConnection
                            implements GraphQLConnection, GraphQLExecutor {

	/**
	 * Passing this null transformer makes executeRequest drain the response body and return null,
	 * for calls that need no result.
	 */
	private static final Function<String,Void> NO_RESULT = null;

	public GraphQLHttpConnection(Connection theConnection) {
		super(theConnection);
	}

	@Override
	protected HttpConnection getConnection() {
		return (HttpConnection) super.getConnection();
	}
	
	/**
	 * Unlike getConnection, this fails with IllegalStateException when the underlying connection
	 * has been closed; every request goes through it.
	 */
	protected HttpConnection getOpenConnection() throws DrasatorException {
		HttpConnection aConn = (HttpConnection) super.getConnection();
		Preconditions.checkState(aConn.isOpen(), "Connection is closed");
		
		return aConn;
	}

	@Override
	public GraphQLQuery graphql(String theQuery) throws DrasatorException {
		// The query object calls back into this executor for execute and explain, and starts with
		// this connection's reasoning setting.
		return new GraphQLQueryImpl(this, isReasoningEnabled(), theQuery);
	}

	@Override
	public GraphQLSchemaManager schemas() {
		return new GraphQLSchemaManager() {
			@Override
			public GraphQLSchema getSchema(String theSchemaName) throws DrasatorException {
				String aPath = "graphql/schemas/" + theSchemaName;
				return executeRequest(HttpMethod.GET, aPath, GraphQLSchemas::read);
			}

			@Override
			public Iterable<String> getSchemas() throws DrasatorException {
				String aPath = "graphql/schemas";
				// The response must be a JSON object whose schemas entry is a list of names; if
				// that entry is absent the result is null.
				Map<String, Object> aMap = executeRequest(HttpMethod.GET, aPath, JsonUtil::fromJson);
				// noinspection unchecked
				return (List<String>) aMap.get("schemas");
			}

			@Override
			public void addSchema(String theSchemaName, GraphQLSchema theSchema) throws DrasatorException {
				String aPath = "graphql/schemas/" + theSchemaName;
				// Builds the POST directly, so the body is the serialized schema text rather than
				// encoded parameters.
				HttpClient aClient = getOpenConnection().getClient();
				String aURL = aClient.url(aPath);
				HttpPost aPost = new HttpPost(aURL);
				aPost.setEntity(new StringEntity(GraphQLSchemas.write(theSchema), Charsets.UTF_8));
				executeRequest(aClient, aPost, NO_RESULT);
			}

			@Override
			public void updateSchema(String theSchemaName, GraphQLSchema theSchema) throws DrasatorException {
				String aPath = "graphql/schemas/" + theSchemaName;
				HttpClient aClient = getOpenConnection().getClient();
				String aURL = aClient.url(aPath);
				// Same request as addSchema, but sent with PUT.
				HttpPut aPut = new HttpPut(aURL);
				aPut.setEntity(new StringEntity(GraphQLSchemas.write(theSchema), Charsets.UTF_8));
				executeRequest(aClient, aPut, NO_RESULT);
			}

			@Override
			public void removeSchema(String theSchemaName) throws DrasatorException {
				String aPath = "graphql/schemas/" + theSchemaName;
				executeRequest(HttpMethod.DELETE, aPath, NO_RESULT);
			}

			@Override
			public void clearSchemas() throws DrasatorException {
				String aPath = "graphql/schemas";
				executeRequest(HttpMethod.DELETE, aPath, NO_RESULT);
			}
		};
	}

	// Execute the Query

	@Override
	public ExecutionResult execute(GraphQLQuery theQuery) throws DrasatorException {
		return executeQuery(false, theQuery);
	}

	@Override
	public String explain(GraphQLQuery theQuery) {
		ExecutionResult aResult = executeQuery(true, theQuery);
		return GraphQLUtil.formatExplainResult(aResult);
	}

	private ExecutionResult executeQuery(boolean theExplain, GraphQLQuery theQuery) {
		JsonParameterBuilder aBuilder = new JsonParameterBuilder();
		aBuilder.parameter("query", theQuery.queryString());
		// Copied into a new map so that adding the explain and reasoning flags leaves the query's
		// own variables untouched.
		Map<String, Object> aVariables = Maps.newHashMap(theQuery.variables());
		if (theExplain) {
			aVariables.put("@explain", true);
		}
		if(theQuery.isReasoningEnabled()) {
		    aVariables.put("@reasoning", true);
		}
		// Variables are sent only when there is at least one, counting the two flags.
		if (!aVariables.isEmpty()) {
			aBuilder.parameter("variables", aVariables);
		}
		// -1 means no timeout and the parameter is left out; any other value is sent as a string,
		// e.g. 5000 becomes "5000".
		if (theQuery.timeout() != -1) {
		    aBuilder.parameter("timeout", String.valueOf(theQuery.timeout()));
		}

		// Find the maximum allowed size for the query
		boolean isGet = theQuery.queryString().length() < getConnection().getConnectionOptions().get(HttpOptions.HTTP_MAX_HTTP_GET_QUERY_LENGTH);

		// If the length of the query is less than the maximum allowed query
		// string length, use it on the operation, otherwise use it in the body.
		HttpMethod aMethod = isGet ? HttpMethod.GET : HttpMethod.POST;
		String aPath = "graphql";
		// A schema name selects that schema, e.g. graphql/s; without one the path is just graphql.
		if (theQuery.schema() != null) {
			aPath = aPath + "/" + theQuery.schema();
		}
		// GET carries the parameters in the URL and POST sends them as a JSON body; e.g. with a
		// maximum of 1000, a 1000-character query is not below it and goes by POST.
		Map<String, Object> aMap = executeRequest(aMethod, aPath, aBuilder, JsonUtil::fromJson);
		// A missing data or errors entry gives null data or an empty error list.
		Object aData = aMap.get("data");
		List<GraphQLError> aErrors = parseErrors(aMap.get("errors"));
		return new ExecutionResultImpl(aData, aErrors);
	}

	private <T> T executeRequest(HttpMethod theMethod, String theRelativePath, Function<String, T> theTransformer) {
		// Starts from an empty parameter list, so GET and DELETE go to the bare URL.
		return executeRequest(theMethod, theRelativePath, ApacheHttp.Parameters.builder(), theTransformer);
	}

	private <T> T executeRequest(HttpMethod theMethod,
								 String theRelativePath,
								 ApacheHttp.Parameters.ParameterListBuilder theParams,
								 Function<String, T> theTransformer) {
		HttpClient aClient = getOpenConnection().getClient();
		String aURL = aClient.url(theRelativePath);
		// The URI carries the parameters as a query string and is used only by GET and DELETE;
		// POST and PUT target the bare URL.
		URI aReqURI = theParams.uri(aURL);
		HttpRequest aRequest;
		switch (theMethod) {
			case GET:		
				aRequest = new HttpGet(aReqURI);
				break;
			case DELETE:	
				aRequest = new HttpDelete(aReqURI);
				break;
			case POST:
				HttpPost post = new HttpPost(aURL);
				// For a JsonParameterBuilder this body is a single JSON object holding all
				// parameters.
				post.setEntity(theParams.postBody());
				aRequest = post;
				break;
			case PUT:
				HttpPut put = new HttpPut(aURL);
				// The value of the first built parameter becomes the whole body, so a PUT through
				// this path needs at least one parameter.
				put.setEntity(new StringEntity(theParams.build().get(0).getValue(), Charsets.UTF_8));
				aRequest = put;
				break;
			default:
				throw new IllegalArgumentException();
		}
		return executeRequest(aClient, aRequest, theTransformer);
	}

	private <T> T executeRequest(HttpClient theClient, HttpRequest theRequest, Function<String, T> theTransformer) {
		// Done before sending; when no admin transaction id is present, the request goes out
		// without the header.
		ReplicationUtils.OPTIONAL_ADMIN_TX_ID.get().ifPresent(v -> theRequest.addHeader("SD-Admin-TxId", v));
		// Failures raised by execute itself happen before the try and are not wrapped here.
		HttpResponse aResponse = theClient.execute(theRequest);
		HttpEntity aEntity = null;
		try {
			aEntity = aResponse.getEntity();
			if (theTransformer == null) {
				EntityUtils.consumeQuietly(aEntity);
				return null;
			} else {
				// The whole body is read as a UTF-8 string before the transformer sees it.
				return theTransformer.apply(EntityUtils.toString(aEntity, Charsets.UTF_8));
			}
		} catch (Exception e) {
			// A DrasatorException is rethrown as is; any other failure, including one from the
			// transformer, is wrapped.
			Throwables.propagateIfInstanceOf(e, DrasatorException.class);
			throw new DrasatorException(e);
		} finally {
			// The entity is drained in every case so Apache HttpClient can release the connection;
			// draining it again after consumeQuietly has no further effect.
			if (aEntity != null ) {
				EntityUtils.consumeQuietly(aEntity);
			}
		}
	}

	private enum HttpMethod {GET, POST, PUT, DELETE}

	/**
	 * Parses the errors of a GraphQL response.
	 */
	private List<GraphQLError> parseErrors(Object theObject) {
		List<GraphQLError> aErrors =  Lists.newArrayList();

		if (theObject != null) {
			try {
				// noinspection unchecked
				List<Map> aList = (List<Map>) theObject;
				// Each entry's message, line and column locations and extensions classification
				// become one error; e.g. classification ValidationError with no locations gives a
				// ValidationError with an empty location list.
				for (Map aEntry : aList) {
					String aMsg = (String) aEntry.get("message");
					// noinspection unchecked - Cast to Map and Integers are correct
					List<SourceLocation> aLocations = ((List<Map<String, Integer>>) aEntry.getOrDefault("locations", ImmutableList.of()))
							.stream()
							.map(aLocation -> new SourceLocation(aLocation.get("line"), aLocation.get("column")))
							.collect(Collectors.toList());
					// An absent classification, or a name that is not an ErrorType constant,
					// leaves InvalidSyntax.
					ErrorType aErrorType = ErrorType.InvalidSyntax;
					Object aExtensions = aEntry.get("extensions");
					if (aExtensions != null && aExtensions instanceof Map) {
						String aError = (String) ((Map) aExtensions).getOrDefault("classification", ErrorType.InvalidSyntax.name());
						try {
							aErrorType = ErrorType.valueOf(aError);
						} catch (IllegalArgumentException theE) {
							// default is ErrorType.InvalidSyntax
						}
					}
					aErrors.add(GraphQLGenericError.create(aMsg, aLocations, aErrorType));
				}
			} catch (Exception e) {
				// If any entry has an unexpected shape, one error carrying the raw object is added
				// after the errors already parsed.
				aErrors.add(GraphQLGenericError.create("Cannot translate error message: " + e + "\n" + theObject));
			}
		}

		return aErrors;
	}

	/**
	 * Parameter builder for JSON requests.
	 */
	private static class JsonParameterBuilder extends ApacheHttp.Parameters.ParameterListBuilder {

        /**
         * Holds each parameter with its original type alongside the parent builder's string list,
         * so the JSON body can hold booleans and nested maps instead of strings.
         */
        private final Map<String, Object> params;

        private JsonParameterBuilder() {
			this.params = Maps.newHashMap();
		}

        @Override
        public ApacheHttp.Parameters.ParameterListBuilder parameter(final String theKey, final String theValue) {
			params.put(theKey, theValue);
            return super.parameter(theKey, theValue);
        }

		@Override
		public ApacheHttp.Parameters.ParameterListBuilder parameter(String theKey, boolean theValue) {
			params.put(theKey, theValue);
			return super.parameter(theKey, theValue);
		}

		public ApacheHttp.Parameters.ParameterListBuilder parameter(final String theKey, final Map<String,Object> theValue) {
			params.put(theKey, theValue);
            // In the query string the map becomes JSON text, e.g. variables={"@explain":true},
            // while the body keeps it as a nested object.
            return super.parameter(theKey, JsonUtil.toJson(theValue));
        }

		@Override
		public HttpEntity postBody() {
			// E.g. {"query":"{ a }","variables":{"@reasoning":true}}; key order follows the hash
			// map, not the order of the parameter calls.
			return new StringEntity(JsonUtil.toJson(params), ContentType.APPLICATION_JSON);
		}
    }
}
