/*
 * Client-side admin connection for virtual graphs and data sources that works over HTTP. Each
 * method builds a path under "virtual_graphs" or "data_sources", or the host's
 * "matcher/suggestions". It sends a JSON, multipart, Turtle or binary RDF body through the shared
 * admin client, then turns the JSON or RDF reply back into info objects, Properties or statement
 * sets. Calls that change state run inside setAdminTxContext. That puts an admin transaction
 * header on the client's shared context for the length of the call, removes it afterwards and
 * turns other failures into DrasatorException. getGraph returns a proxy that keeps only names and
 * fetches mappings, options and availability over HTTP on each call.
 */
package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.PropertiesBuilder;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.admin.DelegatingAdminConnection;
import com.selrobex.drasator.protocols.http.JSON;
import com.selrobex.drasator.protocols.http.ReplicationUtils;
import com.selrobex.drasator.protocols.http.shared.virtual.VirtualAdminProtocolConsts;
import com.selrobex.drasator.security.ResourceNotFoundException;
import com.selrobex.drasator.virtual.api.DataSourceQueryResult;
import com.selrobex.drasator.virtual.api.VirtualGraph;
import com.selrobex.drasator.virtual.api.admin.DataSourceInfo;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphAdminConnection;
import com.selrobex.drasator.virtual.api.admin.VirtualGraphInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.ParserOptions;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nullable;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.KerberosCredentials;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicHeader;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.io.ByteStreams;

public class HttpVirtualGraphAdminConnectionImpl extends DelegatingAdminConnection implements VirtualGraphAdminConnection, VirtualAdminProtocolConsts {

    /**
     * Client taken from the wrapped connection and cast to HttpAdminClientImpl, so construction
     * fails with a ClassCastException if that connection holds another client type; every request
     * and the shared context used for headers and credentials go through it.
     */
    protected final HttpAdminClientImpl mClient;
    /**
     * text/plain with an explicit UTF-8 charset, used for every string part of a multipart import
     * and for non-JSON input files.
     */
    public static final ContentType TEXT_PLAIN_UTF_8 = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), StandardCharsets.UTF_8);
    /**
     * Content type given to the mappings part of a multipart import.
     */
    public static final ContentType MAPPING_SMS2 = ContentType.create("application/mapping+sms", StandardCharsets.UTF_8);

    protected HttpVirtualGraphAdminConnectionImpl(AdminConnectionImpl theConnection) {

        super(theConnection);
        mClient = (HttpAdminClientImpl) theConnection.getClient();
    }

    @Override
    public Collection<VirtualGraphInfo> getVirtualGraphInfos() {
        // Expects a reply shaped like {"virtual_graphs":[{...}]}; the list keeps the server's
        // order.
        final HttpResponse aResp = mClient.executeHttpGet(String.format("%s/%s", "virtual_graphs", "list"));
        JsonArray aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonArray("virtual_graphs");
        // Each element must be a JSON object. "data_source" may be absent and becomes null, but a
        // missing "name", "database" or "available" makes get(...) return null and the call fail
        // with a NullPointerException.
        return StreamSupport.stream(aResult.spliterator(), false)
                .map(JsonObject.class::cast)
                .map(jo -> new VirtualGraphInfo(jo.get("name").getAsString(),
                                                jo.has("data_source") ? jo.get("data_source").getAsString() : null,
                                                jo.get("database").getAsString(),
                                                jo.get("available").getAsBoolean()))
                .collect(Collectors.toList());
    }

    @Override
    public VirtualGraph getGraph(String theName) throws DrasatorException {
        // Fetches the info once; the proxy keeps that snapshot of name, data source and database
        // and goes back to the server only for mappings, options and availability.
        return new VirtualGraphProxy(getVirtualGraphInfo(theName));
    }

    @Override
    public VirtualGraphInfo getVirtualGraphInfo(String theName) {
        // The graph name is placed into the path as given, e.g. "vg1" gives
        // virtual_graphs/vg1/info.
        final HttpResponse aResp = mClient.executeHttpGet(String.format("%s/%s/%s", "virtual_graphs", theName, "info"));
        // Unlike the list call, all four keys, "data_source" included, must be present in the
        // "info" object.
        JsonObject aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonObject("info");
        return new VirtualGraphInfo(aResult.get("name").getAsString(),
                                                aResult.get("data_source").getAsString(),
                                                aResult.get("database").getAsString(),
                                                aResult.get("available").getAsBoolean());
    }

    @Override
    public VirtualGraphInfo getVirtualGraphInfoOrNull(String theName) {
        // Only ResourceNotFoundException is turned into null; any other failure still reaches the
        // caller.
        try {
            return getVirtualGraphInfo(theName);
        }
        catch (ResourceNotFoundException ignore) {
            return null;
        }
    }

    @Override
    public Properties getOptions(String theName) {
        return getGraphOptions(theName);
    }

    @Override
    public String getMappingsString(String theName, String theSyntax) {
        // The syntax is the last path segment, e.g. virtual_graphs/vg1/mappingsString/sms2, and
        // the body is returned as plain text.
        HttpGet req = new HttpGet(mClient.url(String.format("%s/%s/%s/%s", "virtual_graphs", theName, "mappingsString", theSyntax)));
        req.addHeader(new BasicHeader("Accept", "text/plain"));

        CloseableHttpResponse resp = null;
        try {
          resp = mClient.execute(req);
          return ApacheHttp.Entities.toString(resp.getEntity());
        } catch (IOException e) {
          // IOException from sending or reading is converted through Client.toDrasatorException.
          throw Client.toDrasatorException(e);
        } finally {
          // The response is consumed in finally so its connection is released whether the read
          // succeeded or failed.
          if (resp != null) {
            ApacheHttp.HttpResponses.consumeQuietly(resp);
          }
        }
    }

    @Override
    public boolean removeGraph(String theName) throws DrasatorException {
        // Returns true only for status 204. Any other status that does not raise an exception
        // gives false, and a not-found graph gives false because ResourceNotFoundException is
        // caught inside the callable before setAdminTxContext could wrap it.
        return setAdminTxContext(() -> {
            try {
                final HttpResponse aResp = mClient.executeHttpDelete("virtual_graphs/" + theName);
                return aResp.getStatusLine().getStatusCode() == 204;
            }
            catch (ResourceNotFoundException ignore) {
                return false;
            }
        });
    }

    @Override
    public void onlineGraph(String theName) {
        setAdminTxContext(() -> {
            // POST with no body; a failure surfaces as DrasatorException through
            // setAdminTxContext.
            mClient.executeHttpPost("virtual_graphs/" + theName + "/online");
        });
    }

    /**
     * Goes straight to addOrUpdate with the data source and no metadata. Empty mappings are sent as
     * an empty string (see serializeMappings).
     */
    @Override
    public void addGraph(String theName, String theDataSource, Properties theProps, Iterable<Statement> theMappings) throws DrasatorException {
        addOrUpdate(false, theName, theDataSource, null, null, theProps, serializeMappings(theMappings));
    }

    @Override
    public void addGraph(String theName, String theDataSource, String theDatabase, Properties theProps, Iterable<Statement> theMappings) {
        // Serializes the statements to Turtle, or to an empty string when there are none, and
        // hands the string to the overload taking a database and a mappings string.
        addGraph(theName, theDataSource, theDatabase, theProps, serializeMappings(theMappings));
    }

    @Override
    public void addGraph(String theName, String theDataSource, Properties theProps, String theMappings) throws DrasatorException {
        // Same as above with a null database, which addOrUpdate sends as a JSON null "db".
        addGraph(theName, theDataSource, null, theProps, theMappings);
    }

    @Override
    public void addGraph(String theName, @Nullable String theDataSourceName, @Nullable Set<Statement> theMetadata, String theDatabase, Properties theProps, String theMappings) {
        // Add path: addOrUpdate with false sends a POST to virtual_graphs with the name in the
        // body.
        addOrUpdate(false, theName, theDataSourceName, theMetadata, theDatabase, theProps, theMappings);
    }

    @Override
    public void updateGraph(String theName, String theDataSource, Properties theProps, Iterable<Statement> theMappings) throws DrasatorException {
        // Same serialization as addGraph, then the string update overload with a null database.
        updateGraph(theName, theDataSource, null, theProps, serializeMappings(theMappings));
    }

    @Override
    public void updateGraph(String theName, String theDataSource, Properties theProps, String theMappings) throws DrasatorException {
        updateGraph(theName, theDataSource, null, theProps, theMappings);
    }

    @Override
    public void updateGraph(String theName, @Nullable String theDataSourceName, @Nullable Set<Statement> theMetadata, String theDatabase, Properties theProps, String theMappings) {
        // Update path: addOrUpdate with true sends a PUT to virtual_graphs/<name>, and the name
        // travels only in the path.
        addOrUpdate(true, theName, theDataSourceName, theMetadata, theDatabase, theProps, theMappings);
    }

    @Override
    public void importGraph(String theDatabase, @Nullable String theDataSource, Properties theProps, String theMappings, String theNamedGraph, boolean theRemoveAll) {
        setAdminTxContext(() -> {

            // Gson's addProperty stores a null string as JSON null, so a missing data source or
            // named graph is sent as null rather than left out.
            JsonObject payload = new JsonObject();
            payload.addProperty("db", theDatabase);
            payload.addProperty("data_source", theDataSource);
            payload.add("options", JSON.toJson(theProps));
            payload.addProperty("mappings", theMappings);
            payload.addProperty("named_graph", theNamedGraph);
            // remove_all is sent as a JSON boolean next to the target named graph.
            payload.addProperty("remove_all", theRemoveAll);
            mClient.executeHttpPost("virtual_graphs/import_db", payload);
        });
    }

    @Override
    public void importFile(String theDb, Properties theProperties, String theMappings, IRI theNg, File theFile, VirtualGraphAdminConnection.InputFileType theInputFileType) {
        setAdminTxContext(() -> {

            // The canonical path is preferred for the file IRI; if resolving it raises
            // IOException, the absolute path is used instead.
            String canonicalPath;
            try {
                canonicalPath = theFile.getCanonicalPath();
            }
            catch (IOException e) {
                canonicalPath = theFile.getAbsolutePath();
            }

            final LinkedHashMap<String, ContentBody> parts = newImportFilePartsBase(theMappings, theProperties, theDb, theNg, theFile.getName(), Values.iri("file://" + canonicalPath), theInputFileType);
            // The input file is added last so it follows all the descriptive parts; JSON files are
            // sent as application/json and every other type as UTF-8 text.
            parts.put("input_file",
                      new FileBody(theFile, theInputFileType == InputFileType.JSON ? ContentType.APPLICATION_JSON : TEXT_PLAIN_UTF_8));
            final CloseableHttpResponse resp = mClient.executeHttpPostMultipart("virtual_graphs/import", parts);
            // The response body is discarded; errors surface from executeHttpPostMultipart itself.
            ApacheHttp.HttpResponses.consumeQuietly(resp);
        });
    }

    @Override
    public void importFile(String theDb, Properties theProperties, String theMappings, IRI theNg, InputStream theData, String thePathFileName, IRI theFileIri, VirtualGraphAdminConnection.InputFileType theInputFileType) {
        setAdminTxContext(() -> {

            final LinkedHashMap<String, ContentBody> parts = newImportFilePartsBase(theMappings, theProperties, theDb, theNg, thePathFileName, theFileIri, theInputFileType);
            // Under Kerberos the stream is first copied to a temporary file, so the multipart body
            // is file-backed and can be read more than once, which an InputStreamBody over the
            // caller's stream cannot be.
            if (isKerberosContext()) {
                try {
                    final File tempFile = File.createTempFile("ImportFile", "tmp");
                    try (OutputStream os = new FileOutputStream(tempFile)) {
                        ByteStreams.copy(theData, os);
                        // Both streams are closed before the request so the temp file is complete;
                        // the second close of os by try-with-resources has no further effect. In
                        // this branch the caller's stream is closed here.
                        os.close();
                        theData.close();
                        parts.put("input_file",
                                  new FileBody(tempFile, theInputFileType == InputFileType.JSON ? ContentType.APPLICATION_JSON : TEXT_PLAIN_UTF_8));
                        final CloseableHttpResponse resp =
                                mClient.executeHttpPostMultipart("virtual_graphs/import", parts);
                        ApacheHttp.HttpResponses.consumeQuietly(resp);
                    }
                    finally {
                        // The temp file is removed once the request is done, whether it succeeded
                        // or not; if deletion fails it is left for deleteOnExit.
                        if (!tempFile.delete()) {
                            tempFile.deleteOnExit();
                        }
                    }
                }
                catch (IOException e) {
                    // Copy and temp file errors surface unchecked here. setAdminTxContext then
                    // wraps them in a DrasatorException.
                    throw new UncheckedIOException(e);
                }
            }
            else {
                // Outside Kerberos the caller's stream is sent directly as the body and is not
                // closed by this method.
                parts.put("input_file",
                          new InputStreamBody(theData, theInputFileType == InputFileType.JSON ? ContentType.APPLICATION_JSON : TEXT_PLAIN_UTF_8));
                final CloseableHttpResponse resp =
                        mClient.executeHttpPostMultipart("virtual_graphs/import", parts);
                ApacheHttp.HttpResponses.consumeQuietly(resp);
            }
        });
    }

    /**
     * LinkedHashMap keeps insertion order, so parts go out as database, mappings, options,
     * named_graph, input_file_name, input_file_iri, input_file_type, followed by the input_file
     * each caller adds. Null mappings, named graph, file name or file IRI are left out, while
     * database, options and file type are always present.
     */
    private LinkedHashMap<String, ContentBody> newImportFilePartsBase(String theMappings, Properties theProperties, String theDb, IRI theNg, String thePathFileName, IRI theFileIri, InputFileType theInputFileType) {
        final LinkedHashMap<String, ContentBody> parts = new LinkedHashMap<>();
        parts.put("database", new StringBody(theDb, TEXT_PLAIN_UTF_8));
        if (theMappings != null) {
            // Mappings are sent as a byte part named "mappings" with MAPPING_SMS2, encoded as
            // UTF-8.
            parts.put("mappings", new ByteArrayBody(theMappings.getBytes(StandardCharsets.UTF_8), MAPPING_SMS2, "mappings"));
        }

        // Options are flattened to one text block by PropertiesBuilder.propertiesToString.
        parts.put("options", new StringBody(PropertiesBuilder.propertiesToString(theProperties), TEXT_PLAIN_UTF_8));
        if (theNg != null) {
            parts.put("named_graph", new StringBody(theNg.toString(), TEXT_PLAIN_UTF_8));
        }

        if (thePathFileName != null) {
            parts.put("input_file_name", new StringBody(thePathFileName, TEXT_PLAIN_UTF_8));
        }

        if (theFileIri != null) {
            parts.put("input_file_iri", new StringBody(theFileIri.toString(), TEXT_PLAIN_UTF_8));
        }
        // The enum constant name is sent, e.g. JSON for InputFileType.JSON; a null type fails here
        // with a NullPointerException.
        parts.put("input_file_type", new StringBody(theInputFileType.name(), TEXT_PLAIN_UTF_8));
        return parts;
    }

    private boolean isKerberosContext() {
        // Reads the credentials provider stored on the client's shared context; the cast assumes
        // it is a BasicCredentialsProvider.
        final BasicCredentialsProvider credentialsProvider = (BasicCredentialsProvider) mClient.context().getAttribute("http.auth.credentials-provider");
        // True only when a provider exists and its credentials for AuthScope.ANY are
        // KerberosCredentials; no provider means false.
        return credentialsProvider != null && credentialsProvider.getCredentials(AuthScope.ANY) instanceof KerberosCredentials;
    }

    @Override
    public void addDataSource(String theName, Properties theOptions) {
        // On add, the force, sharable and delta flags are never sent because addOrUpdateDataSource
        // includes them only for updates.
        addOrUpdateDataSource(theName, null, theOptions, false, false, true, false);
    }

    @Override
    public void updateDataSource(String theName, @Nullable Set<Statement> theMetadata, Properties theOptions, boolean theForce, boolean theShareable) {
        // Update with delta_options false, with the given options as the data source's option set.
        addOrUpdateDataSource(theName, theMetadata, theOptions, true, theForce, theShareable, false);
    }

    @Override
    public void modifyDataSource(String theName, Properties theOptionUpdates) {
        // Reads the current info first so the sharable flag can be sent unchanged; a missing data
        // source fails here before any update is attempted.
        DataSourceInfo dataSourceInfo = getDataSourceInfo(theName);
        // Sends the updates with force and delta_options both true, so only the options passed in
        // are given as changes.
        addOrUpdateDataSource(theName, null, theOptionUpdates, true, true, dataSourceInfo.isSharable(), true);
    }

    /**
     * Shared by add, update and modify. Add POSTs to data_sources with the name in the body.
     * Update PUTs to data_sources/<name> with force, sharable and delta_options flags. Metadata,
     * when given, travels as Turtle text.
     */
    private void addOrUpdateDataSource(String theName, @Nullable Set<Statement> theMetadata, Properties theOptions, boolean theIsUpdate, boolean theForce, boolean theShareable, boolean theDeltaOptions) {
        setAdminTxContext(() -> {

            JsonObject payload = new JsonObject();

            if (theMetadata != null) {
                final String turtle = RDFWriters.toString(theMetadata, RDFFormats.TURTLE);
                payload.addProperty("metadata", turtle);
            }

            payload.add("options", JSON.toJson(theOptions));

            if (theIsUpdate) {

                payload.add("force", new JsonPrimitive(theForce));

                payload.add("sharable", new JsonPrimitive(theShareable));

                payload.add("delta_options", new JsonPrimitive(theDeltaOptions));

                mClient.executeHttpPut("data_sources/" + theName, payload);
            }
            else {

                payload.add("name", new JsonPrimitive( theName ));

                mClient.executeHttpPost("data_sources", payload);
            }
        });
    }

    @Override
    public boolean removeDataSource(String theName, boolean theForce) {
        return setAdminTxContext(() -> {
            try {
                // The force flag goes in the query string, e.g. data_sources/ds1?force=true.
                final HttpResponse aResp = mClient.executeHttpDelete("data_sources/" + theName + "?force=" + theForce);
                // As with removeGraph, true only for 204, and a not-found data source gives false.
                return aResp.getStatusLine().getStatusCode() == 204;
            }
            catch (ResourceNotFoundException ignore) {
                return false;
            }
        });
    }

    @Override
    public void shareDataSource(String theName) {
        setAdminTxContext(() -> {
            try {

                mClient.executeHttpPost(String.format("%s/%s/%s", "data_sources", theName, "share"));
            } catch (Exception e) {
                // DrasatorExceptions pass through unchanged. Anything else is wrapped.
                Throwables.throwIfInstanceOf(e, DrasatorException.class);
                throw new DrasatorException(e);
            }
        })   ;
    }

    @Override
    public Collection<DataSourceInfo> getDataSourceInfos() {
        // Same reply shape as the graph list but under "data_sources"; entityName is turned into
        // an IRI and all four keys must be present.
        final HttpResponse aResp = mClient.executeHttpGet(String.format("%s/%s", "data_sources", "list"));
        JsonArray aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonArray("data_sources");
        return StreamSupport.stream(aResult.spliterator(), false)
                .map(JsonObject.class::cast)
                .map(jo -> new DataSourceInfo(Values.iri(jo.get("entityName").getAsString()),
                                              jo.get("sharable").getAsBoolean(),
                                              jo.get("available").getAsBoolean(),
                                              jo.get("type").getAsString()))
                .collect(Collectors.toList());
    }

    @Override
    public void onlineDataSource(String theName) {
        setAdminTxContext(() -> {
            mClient.executeHttpPost("data_sources/" + theName + "/online");
        });
    }

    @Override
    public void testDataSource(String theName) {
        setAdminTxContext(() -> {
            // POST with no body; any error reported by the server surfaces as DrasatorException.
            mClient.executeHttpPost("data_sources/" + theName + "/test_data_source");
        });
    }

    @Override
    public void testNewConnection(Properties theOptions) {
        setAdminTxContext(() -> {
                // Tests options that need not belong to any stored data source; only the options
                // are sent.
                JsonObject payload = new JsonObject();
                payload.add("options", JSON.toJson(theOptions));
                mClient.executeHttpPost("data_sources/test_new_connection", payload);
        });
    }

    @Override
    public DataSourceInfo getDataSourceInfo(String theName) {

        // Runs outside setAdminTxContext, so exceptions reach the caller without being wrapped.
        try {
            final HttpResponse aResp = mClient.executeHttpGet(String.format("%s/%s/%s", "data_sources", theName, "info"));
            JsonObject aResult = BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonObject("info");
            return new DataSourceInfo(Values.iri(aResult.get("entityName").getAsString()),
                                      aResult.get("sharable").getAsBoolean(),
                                      aResult.get("available").getAsBoolean(),
                                      aResult.get("type").getAsString());
        } catch(BaseHttpClient.HttpClientException e) {
            // An HttpClientException caused by an IllegalArgumentException is unwrapped so the
            // caller sees the IllegalArgumentException itself; any other HttpClientException is
            // rethrown as is.
            if (e.getCause() instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) e.getCause();
            }
            throw e;
        }
    }

    @Override
    public Properties getDataSourceOptions(String theName) {
        final HttpResponse aResp = mClient.executeHttpGet("data_sources/" + theName + "/options");
        // Reply is expected as {"options":{...}}, converted by parseResponseAsOptions.
        return parseResponseAsOptions(aResp);
    }

    @Override
    public Set<Statement> getDataSourceMetadata(String theName) {

        // Asks for Turtle and parses the body as Turtle without checking the reply's content type.
        final HttpGet get = new HttpGet(mClient.url(String.format("%s/%s/%s", "data_sources", theName, "metadata")));
        RDFFormat format = RDFFormats.TURTLE;
        ApacheHttp.HttpRequests.accept(get, format.defaultMimeType());

        HttpResponse response = null;

        try {
            response = mClient.execute(get);
            final InputStream stream = response.getEntity().getContent();
            return  RDFParsers.read(stream, format);

        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            ApacheHttp.HttpResponses.consumeQuietly(response);
        }
    }

    @Override
    public void applyMetadataDiff(String theDataSourceName, Set<Statement> theAdded, Set<Statement> theRemoved,
                                  int theCrc, Map<String, Boolean> theVgAvailability) {
        // Both statement sets go as base64-encoded binary RDF inside the JSON body, next to the
        // CRC and a per-graph availability map.
        final JsonObject payload = new JsonObject();
        payload.add("refresh_metadata_added", new JsonPrimitive(getBinaryRdfBase64(theAdded)));
        payload.add("refresh_metadata_removed", new JsonPrimitive(getBinaryRdfBase64(theRemoved)));
        payload.add("refresh_metadata_crc", new JsonPrimitive(theCrc));

        JsonObject availability = new JsonObject();
        // Each entry becomes a JSON boolean keyed by graph name, e.g. {"vg1": true, "vg2": false}.
        theVgAvailability.forEach((k, v) -> availability.add(k, new JsonPrimitive(v)));
        payload.add("refresh_metadata_vg_availability", availability);

        // Posted to data_sources/<name>/refresh_metadata_cluster, with the same exception handling
        // as the other refresh calls.
        callRefreshEndPoint(theDataSourceName, "refresh_metadata_cluster", payload);

    }

    /**
     * Used for both the added and the removed set despite the parameter name: writes binary RDF
     * with the default namespaces into memory, then base64-encodes the bytes.
     */
    private String getBinaryRdfBase64(Set<Statement> theAdded) {
        final ByteArrayOutputStream aOut = new ByteArrayOutputStream();
        RDFWriters.write(RDFWriters.to(aOut, RDFFormats.BINARY).get(), theAdded, Namespaces.DEFAULT);

        byte[] addedBytes = aOut.toByteArray();
        return Base64.getEncoder().encodeToString(addedBytes);
    }

    @Override
    public JsonArray getDataSourceTables(String dsName) {

        // Not inside setAdminTxContext; the reply body is read as text and parsed by Gson into a
        // JSON array.
        final HttpResponse resp = mClient.executeHttpGet(String.format("%s/%s/%s", "data_sources", dsName, "tables"));
        try {
            final String s = ApacheHttp.Entities.toString(resp.getEntity());
            return new GsonBuilder().create().fromJson(s, JsonArray.class);
        }
        catch (IOException e) {
            // Only IOException from reading the body is wrapped here.
            throw new DrasatorException(e);
        }
    }

    @Override
    public Set<Statement> getTableMetadataRdf(String dsName, @Nullable String catalog, @Nullable String schema, String tableName, String tableType) {

        // Null catalog or schema are sent as JSON nulls.
        final JsonObject payload = new JsonObject();
        payload.addProperty("catalog", catalog);
        payload.addProperty("schema", schema);
        payload.addProperty("table_name", tableName);
        payload.addProperty("table_type", tableType);

        HttpResponse response = null;

        try {
            // Same endpoint as getTableMetadataJson; this variant asks for Turtle through the
            // Accept header and parses the body as Turtle.
            final HttpPost post = new HttpPost(mClient.url(String.format("%s/%s/%s", "data_sources", dsName, "table_metadata")));
            post.setEntity(new StringEntity(payload.toString()));
            post.setHeader("Content-type", "application/json");
            RDFFormat format = RDFFormats.TURTLE;
            ApacheHttp.HttpRequests.accept(post, format.defaultMimeType());
            response = mClient.execute(post);
            final InputStream stream = response.getEntity().getContent();
            return  RDFParsers.read(stream, format);

        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            ApacheHttp.HttpResponses.consumeQuietly(response);
        }
    }

    @Override
    public JsonObject getTableMetadataJson(String dsName, @Nullable String catalog, @Nullable String schema, String tableName, String tableType) {
        // Same payload and endpoint as getTableMetadataRdf; only the Accept header differs, asking
        // for JSON, which Gson parses into a JsonObject.
        final JsonObject payload = new JsonObject();
        payload.addProperty("catalog", catalog);
        payload.addProperty("schema", schema);
        payload.addProperty("table_name", tableName);
        payload.addProperty("table_type", tableType);

        HttpResponse response = null;

        try {
            final HttpPost post = new HttpPost(mClient.url(String.format("%s/%s/%s", "data_sources", dsName, "table_metadata")));
            post.setEntity(new StringEntity(payload.toString()));
            post.setHeader("Content-type", "application/json");
            ApacheHttp.HttpRequests.accept(post, "application/json");
            response = mClient.execute(post);
            return new GsonBuilder().create().fromJson(ApacheHttp.Entities.toString(response.getEntity()), JsonObject.class);
        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            ApacheHttp.HttpResponses.consumeQuietly(response);
        }
    }

    @Override
    public void refreshMetadata(String theDataSourceName, @Nullable String theTableName) {
        // A null table name sends an empty JSON object instead of a "name" key.
        callRefreshEndPoint(theDataSourceName, "refresh_metadata", nameAsJson(theTableName));
    }

    @Override
    public void refreshCounts(String theDataSourceName, @Nullable String theTableName) {
        callRefreshEndPoint(theDataSourceName, "refresh_counts", nameAsJson(theTableName));
    }

    /**
     * Builds {"name": ...} when a name is given and {} otherwise.
     */
    private JsonObject nameAsJson(@Nullable String theName) {
        final JsonObject payload = new JsonObject();
        if (theName != null) {
            payload.addProperty("name", theName);
        }
        return payload;
    }

    /**
     * Posts to data_sources/<name>/<endpoint> inside the admin transaction context.
     */
    private void callRefreshEndPoint(String theDataSourceName, String theRefreshEndPoint, JsonObject thePayload) {
        setAdminTxContext(() -> {
                try {
                    mClient.executeHttpPost("data_sources/" + theDataSourceName + "/" + theRefreshEndPoint, thePayload);
                }
                catch (BaseHttpClient.HttpClientException e) {
                    // An unchecked cause is rethrown in place of the HttpClientException.
                    // setAdminTxContext then passes it on if it is a DrasatorException and wraps
                    // it otherwise, so the caller gets the underlying failure rather than the HTTP
                    // wrapper. An HttpClientException with a checked cause or no cause is rethrown
                    // under the same rule.
                    if (e.getCause() != null) {
                        Throwables.throwIfUnchecked(e.getCause());
                    }
                    throw e;
                }
            }
        );
    }

    @Override
    public void replaceDataSourceMetadata(String theName, Collection<Statement> theStatements) {
        setAdminTxContext(() -> {
            // Serializes all statements as Turtle and PUTs them with the application/x-turtle
            // content type to replace the stored metadata.
            final String turtle = RDFWriters.toString(theStatements, RDFFormats.TURTLE);
            mClient.executeHttpPut("data_sources/" + theName + "/metadata", turtle, "application/x-turtle");
        });
    }

    @Override
    public DataSourceQueryResult queryDataSource(String theName, String theDbname, String theQuery, Properties theOptions) {

        // Not inside setAdminTxContext; any failure other than DrasatorException is wrapped in
        // one.
        HttpResponse response = null;
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("query", theQuery);
            payload.add("options", JSON.toJson(theOptions));

            final HttpPost aPost = new HttpPost(mClient.url(String.format("%s/%s/query", "data_sources", theName)));
            // no timeout: the query runs until the source answers
            aPost.addHeader(new BasicHeader("timeout", ""));
            // The JSON body is encoded as UTF-8 explicitly.
            aPost.setEntity(new StringEntity(payload.toString(), StandardCharsets.UTF_8));
            aPost.setHeader("Content-type", "application/json");
            aPost.setHeader("Accept", "application/json");
            response = mClient.execute(aPost);
            final InputStream stream = response.getEntity().getContent();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            final Gson gson = new Gson();
            // Gson maps the JSON reply onto the fields of DataSourceQueryResult.
            return gson.fromJson(reader, DataSourceQueryResult.class);

        } catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            ApacheHttp.HttpResponses.consumeQuietly(response);
        }
    }

    @Override
    public String getDbTypeOptionsDescription() {
        final HttpResponse resp = mClient.executeHttpGet("data_sources/data_source_type_description");
        try {
            String resultString = ApacheHttp.Entities.toString(resp.getEntity());
            JsonObject root = (JsonObject) JsonParser.parseString(resultString);
            // Returns the JSON text of the value, not its content: a string value abc comes back
            // with its quotes, as "abc". A missing key makes get return null, and the resulting
            // NullPointerException is wrapped.
            return root.get("data_source_type_description").toString();
        }
        catch (Exception e) {
            throw new DrasatorException(e);
        }
    }


    /**
     * Body keys are options, data_source, optional metadata as Turtle, db and mappings; null
     * strings become JSON nulls. Add sends a POST to virtual_graphs with "name" in the body,
     * update a PUT to virtual_graphs/<name>.
     */
    private void addOrUpdate(boolean theIsUpdate, String theName, String theDataSource, Set<Statement> theMetadata, String theDatabase, Properties theProps, String theMappings) throws DrasatorException {
        setAdminTxContext(() -> {

            JsonObject payload = new JsonObject();

            payload.add("options", JSON.toJson(theProps));

            // "*", the data source of the interface's defaults, is the graph's own, made from its options
            payload.addProperty("data_source", "*".equals(theDataSource) ? null : theDataSource);

            if (theMetadata != null) {
                final String turtle = RDFWriters.toString(theMetadata, RDFFormats.TURTLE);
                payload.addProperty("metadata", turtle);
            }

            payload.addProperty("db", theDatabase);
            payload.addProperty("mappings", theMappings);

            if (theIsUpdate) {
                mClient.executeHttpPut("virtual_graphs/" + theName, payload);
            }
            else {

                payload.addProperty("name", theName);

                mClient.executeHttpPost("virtual_graphs", payload);
            }
        });
    }

    /**
     * Iterates the statements once to test for emptiness and again to write them, so the Iterable
     * must support repeated iteration. No statements gives "", otherwise Turtle text.
     */
    private static String serializeMappings(Iterable<Statement> theMappings) {
        if (!Iterables.isEmpty(theMappings)) {
            return RDFWriters.toString(theMappings, RDFFormats.TURTLE);
        }
        return "";
    }

    private Set<Statement> getGraphMappings(String theName) throws DrasatorException {

        // Asks for TriG, but the reply is parsed in whatever format its Content-Type names.
        HttpGet aGet = new HttpGet(mClient.url("virtual_graphs/" + theName + "/mappings"));
        aGet.setHeader(HttpClient.ACCEPT_TRIG_HEADER);

        HttpResponse aResponse = mClient.execute(aGet);
        final Header aContentType = aResponse.getEntity().getContentType();
        // Falls back to TriG when the reply has no content type or one that RDFFormats does not
        // recognise.
        final RDFFormat aFmt = aContentType == null ? RDFFormats.TRIG : RDFFormats.forMime(aContentType.getValue()).orElse(RDFFormats.TRIG);
        try {
            final InputStream aContent = aResponse.getEntity().getContent();
            // Parsed in strict mode, with relative IRIs resolved against a fixed base IRI.
            return RDFParsers.read(aContent, aFmt, ParserConfigs.strict().set(ParserOptions.BASE_IRI, "http://api.drasator.com/"));
        }
        catch (IOException ioe) {
            throw new DrasatorException(ioe);
        }
    }


        private Properties getGraphOptions(String theName) throws DrasatorException {

        // Options for the graph, in the same {"options":{...}} shape as data source options.
        final HttpResponse aResp = mClient.executeHttpGet("virtual_graphs/" + theName + "/options");
        return parseResponseAsOptions(aResp);
    }

    /**
     * Copies each entry of the "options" object into a new Properties. Each value is expected to
     * be a JSON primitive and is stored as its string form, so a number 10 becomes "10".
     */
    private Properties parseResponseAsOptions(HttpResponse aResp) {

        final Properties properties = new Properties();
        BaseHttpClient.parseResponseAsJsonObject(aResp).getAsJsonObject("options").entrySet().forEach(
                o -> properties.setProperty(o.getKey(), o.getValue().getAsString())
        );

        return properties;
    }


    private boolean isGraphAvailable(String theName) throws DrasatorException {
        // Both the response and the reader are closed by try-with-resources.
        try (CloseableHttpResponse aResp = mClient.executeHttpGet("virtual_graphs/" + theName + "/available")) {
            try (InputStreamReader aReader = new InputStreamReader(aResp.getEntity().getContent())) {
                JsonObject aObj = JsonParser.parseReader(aReader).getAsJsonObject();
                // A reply without an "available" key counts as not available.
                return aObj.has("available") && aObj.get("available").getAsBoolean();
            }
        }
        catch (IOException e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
    }

    @Override
    public Set<Statement> getMatchingSuggestions(Set<Statement> theInput) {

        HttpResponse aResponse = null;
        try {

            // The matcher URL is built from the host URI directly rather than through mClient.url,
            // and the request is sent outside setAdminTxContext.
            final HttpPost aPost = new HttpPost(mClient.getHost().toURI() + "/matcher/suggestions");
            // Input statements are sent as binary RDF from an in-memory source.
            aPost.setEntity(ApacheHttp.Entities.create(new MemoryStatementSource(theInput), RDFFormats.BINARY));
            aPost.setHeader("Content-type", "application/x-binary-rdf");
            aPost.setHeader("Accept", "application/x-binary-rdf");

            aResponse = mClient.execute(aPost);
            final HttpEntity entity = aResponse.getEntity();
            final Header contentType = entity.getContentType();
            // Reads the reply in the format its Content-Type names, falling back to binary RDF.
            final RDFFormat aFormat = contentType == null ? RDFFormats.BINARY : RDFFormats.forMime(contentType.getValue()).orElse(RDFFormats.BINARY);
            return RDFParsers.read(aResponse.getEntity().getContent(), aFormat);
        }
        catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            ApacheHttp.HttpResponses.consumeQuietly(aResponse);
        }
    }

    /**
     * Snapshot of one graph's name, data source and database; mappings, options and availability
     * are fetched again on each call through the outer connection.
     */
    private class VirtualGraphProxy implements VirtualGraph {

        private final String mName;

        private final IRI mDataSourceName;

        private final String mDatabase;

        VirtualGraphProxy(VirtualGraphInfo info) {
            mName = info.getName();
            mDatabase = info.getDatabase();
            // The data source name from the info is turned into an IRI once, at construction.
            mDataSourceName = Values.iri(info.getDataSourceName());
        }

        @Override
        public String getName() {
            return mName;
        }

        @Override
        public IRI getDataSourceName() {
            return mDataSourceName;
        }

        @Override
        public String getDatabase() {
            return mDatabase;
        }

        @Override
        public Set<Statement> getMappings() {
            try {
                return getGraphMappings(mName);
            }
            catch (Exception e) {
                // Any failure, a DrasatorException included, is wrapped in a plain
                // RuntimeException; the same holds for getOptions and isAvailable.
                throw new RuntimeException(e);
            }
        }

        @Override
        public Properties getOptions() {
            try {
                return getGraphOptions(mName);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean isAvailable() {
            try {
                return isGraphAvailable(mName);
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void setAdminTxContext(Runnable theRunnable) {
        // Adapts a Runnable to the Callable form by returning null.
        setAdminTxContext(mClient, () -> {theRunnable.run(); return null;});
    }

    private <T> T setAdminTxContext(Callable<T> theRunnable) {
        return setAdminTxContext(mClient, theRunnable);
    }

    /**
     * Runs one admin request under the current admin transaction id, if one is set. The header is
     * stored on the client's shared context and always removed in finally, so it never carries
     * over to later requests. This means a nested call would also clear it for the rest of the
     * outer call. DrasatorExceptions pass through unchanged, and any other exception is wrapped in
     * one.
     */
    private static <T> T setAdminTxContext(HttpAdminClient theClient, Callable<T> theRunnable) {
        try {
            // setAttribute replaces any "headers" list already on the context, so the list holds
            // only the single SD-Admin-TxId header; with no transaction id, no header is set.
            ReplicationUtils.OPTIONAL_ADMIN_TX_ID.get().ifPresent(v -> theClient.context().setAttribute("headers", ImmutableList.of(new BasicHeader("SD-Admin-TxId", v))));
            return theRunnable.call();
        }
        catch (Exception e) {
            Throwables.throwIfInstanceOf(e, DrasatorException.class);
            throw new DrasatorException(e);
        }
        finally {
            theClient.context().removeAttribute("headers");
        }
    }
}
