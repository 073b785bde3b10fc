/*
 * Sends an entity resolution request over an HTTP connection: the arguments become a JSON object
 * whose keys are the EntityResolutionConstants option strings, which is POSTed to the server's
 * entityresolution URL. When the connection has a schema, the request goes to the reasoning
 * sub-path with that schema as a query parameter. Failures reach the caller as DrasatorException,
 * and the response body is released without being read.
 */
package com.selrobex.drasator.entityresolution.protocols.http.client;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.enityresolution.api.EntityResolutionConnection;
import com.selrobex.drasator.enityresolution.api.EntityResolutionType;
import com.selrobex.drasator.entityresolution.EntityResolutionConstants;
import com.selrobex.drasator.entityresolution.http.shared.EntityResolutionProtocolConstants;
import com.selrobex.drasator.protocols.http.JSON;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;

public class EntityResolutionConnectionImpl extends DelegatingConnection implements EntityResolutionConnection, EntityResolutionProtocolConstants {

    private static final String ACCEPT = "Accept";

    private static final String CONTENT_TYPE = "Content-type";

    /**
     * Protected; instances come from EntityResolutionHttpConnectionView, which only accepts
     * HttpConnection delegates.
     */
    protected EntityResolutionConnectionImpl(Connection connection) {
        super(connection);
    }

    @Override
    public void resolveEntities(final String targetNamedGraph,
                                final String query,
                                final String iriFieldName,
                                String computeName,
                                final String edgeLabel,
                                final EntityResolutionType erType,
                                final boolean includeScore,
                                final Properties entityResolutionProperties) {

        JsonObject payload = new JsonObject();

        // Gson's addProperty stores a null String as JSON null, which
        // EntityResolutionProtocolsUtil.getJsonElementAsString reads back as null on the other
        // side.
        payload.addProperty(EntityResolutionConstants.ER_TARGET_NAMED_GRAPH, targetNamedGraph);

        payload.addProperty(EntityResolutionConstants.OPTION_ER_QUERY, query);

        payload.addProperty(EntityResolutionConstants.OPTION_ER_IRI_FIELD_NAME, iriFieldName);

        // a value containing ';' is a set of connection properties rather than a compute name
        if (computeName != null) {
            // For example "a=1;b=2" goes under the compute connection properties key and
            // "myCompute" under the compute name key; a null computeName adds neither key.
            if (computeName.contains(";")) {
                payload.addProperty(EntityResolutionConstants.OPTION_ER_COMPUTE_CONNECTION_PROPERTIES, computeName);
            } else {
                payload.addProperty(EntityResolutionConstants.OPTION_ER_COMPUTE, computeName);
            }
        }

        payload.addProperty(EntityResolutionConstants.OPTION_ER_EDGE, edgeLabel);

        // erType must not be null, since toString is called on it.
        payload.addProperty(EntityResolutionConstants.OPTION_ER_TYPE, erType.toString());

        payload.addProperty(EntityResolutionConstants.OPTION_ER_INCLUDE_SCORE, includeScore);

        // The Properties are sent as a nested JSON object under OPTION_ER_CONFIG, the form
        // getOptionsOptions turns back into properties text.
        payload.add(EntityResolutionConstants.OPTION_ER_CONFIG, JSON.toJson(entityResolutionProperties));

        // The cast needs the delegate to be an HttpConnection, which canView in the view checks
        // before this class is built.
        HttpConnection httpConnection = (HttpConnection) super.getConnection();

        final String schema = httpConnection.getSchema();

        // A closed connection raises IllegalStateException here, before any request is built or
        // sent.
        Preconditions.checkState(httpConnection.isOpen(), "Connection is closed");

        HttpClient httpClient = httpConnection.getClient();

        String httpURL = httpClient.url(EntityResolutionConstants.ENTITY_RESOLUTION);

        HttpPost httpPost;

        if (schema == null) {
            httpPost = new HttpPost(httpURL);
        } else {
            // With schema "s" the target becomes the entityresolution URL plus
            // "/reasoning?reasoning=true&schema=s", with the schema value encoded by URIBuilder.
            httpURL += "/reasoning";
            try {
                URI uri = new URIBuilder(httpURL)
                        .addParameter("reasoning", "true")
                        .addParameter("schema", schema).build();
                httpPost = new HttpPost(uri);
            } catch (URISyntaxException theE) {
                // URISyntaxException is checked, so it is wrapped in an unchecked exception; it is
                // thrown outside the try below and so is not turned into a DrasatorException.
                throw new RuntimeException(theE);
            }
        }

        // Declared outside the try so the finally block can release the entity whether or not the
        // request succeeded.
        HttpEntity httpEntity = null;
        try {
            StringEntity stringEntity = new StringEntity(payload.toString(), "UTF-8");

            httpPost.setEntity(stringEntity);
            httpPost.setHeader(ACCEPT, "application/json");
            httpPost.setHeader(CONTENT_TYPE, "application/json");

            HttpResponse httpResponse = httpClient.execute(httpPost);
            // Only the entity is kept from the response; this method does not read its body and
            // returns nothing.
            httpEntity = httpResponse.getEntity();

        } catch (Exception e) {
            // A DrasatorException passes through unchanged; any other exception is wrapped in one.
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        } finally {
            if (httpEntity != null) {
                // consumeQuietly drains the entity so the underlying HTTP connection can be
                // reused, and ignores any IOException doing so.
                EntityUtils.consumeQuietly(httpEntity);
            }
        }
    }
}
