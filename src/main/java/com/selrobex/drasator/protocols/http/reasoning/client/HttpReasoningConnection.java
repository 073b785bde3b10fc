/*
 * Runs reasoning operations over an HTTP connection: consistency checks, schema export and proof
 * explanations, each sent as an Apache HttpClient request through the connection's client. The
 * consistency and export URLs are resolved once in the constructor, while the explain URL is built
 * per call because it can carry the transaction id. Each request carries the schema returned by
 * getSchema(), either as a query parameter for the GET requests or as an option turned into
 * connection-string parameters for explain. Explain replies are JSON read by a shared Gson
 * instance that uses ProofReader for ProofList. Export and explain responses are consumed in
 * finally blocks.
 */
package com.selrobex.drasator.protocols.http.reasoning.client;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.impl.StatementIterationInputStream;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.ConnectionConfiguration;
import com.selrobex.drasator.api.reasoning.AbstractReasoningConnection;
import com.selrobex.drasator.api.reasoning.ReasoningConnection;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.BaseHttpClient;
import com.selrobex.drasator.protocols.http.client.Client;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.selrobex.drasator.reasoning.AbstractDrasatorExplainer;
import com.selrobex.drasator.reasoning.Proof;
import com.selrobex.drasator.reasoning.ProofList;
import com.selrobex.drasator.reasoning.ProofReader;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.drasator.stark.Axiom;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Sets;

final class HttpReasoningConnection extends AbstractReasoningConnection implements ReasoningConnection {

    private final String consistencyURI;
    private final String exportURI;

    /**
     * Shared by every instance, which works because a built Gson is thread-safe; the ProofReader
     * adapter turns the explain JSON into a ProofList.
     */
    private static final Gson mGson = new GsonBuilder()
                                     .registerTypeAdapter(ProofList.class, new ProofReader())
                                     .setPrettyPrinting()
                                     .create();

    public HttpReasoningConnection(final HttpConnection theHttpConnection) {
        super(theHttpConnection);
        // Unlike the explain path, these paths get no transaction id prefix, so consistency and
        // export requests are not tied to the open transaction.
        consistencyURI = theHttpConnection.getClient().url("reasoning/consistency");
        exportURI = theHttpConnection.getClient().url("reasoning/schema");

    }


    @Override
    protected HttpConnection getConnection() {
        // Narrows the superclass's connection to HttpConnection, the type the constructor takes,
        // so the HTTP client and transaction id can be reached.
        return (HttpConnection) super.getConnection();
    }

    @Override
    public DrasatorExplainer explain(final Axiom theExpr) {
        // The transaction id is read when proofs are requested, not when explain is called, so the
        // explainer uses whatever transaction the connection has at that time.
        return new AbstractDrasatorExplainer<Axiom>(theExpr) {
            @Override
            protected Iterable<Proof> proofs(final Axiom theExpr, final Options theOptions) throws DrasatorException {
                return HttpReasoningConnection.this.executeExplain(HttpReasoningConnection.this.getConnection().getTxId(), theExpr, theOptions);
            }
        };
    }

    @Override
    public boolean isConsistent(final Collection<IRI> theActiveGraphs) throws DrasatorException {

        return executeConsistencyCheck(theActiveGraphs);

    }

    @Override
    public void close() throws DrasatorException {
        super.close();
    }

    @Override
    public Iterable<Statement> exportSchema() throws DrasatorException {

        final ApacheHttp.Parameters.ParameterListBuilder builder = ApacheHttp.Parameters.builder();
        builder.parameter("schema", getSchema());

        // builder.uri adds the schema parameter to the export URL; Turtle is both requested
        // through the Accept header and used to parse the body.
        final HttpGet get = new HttpGet(builder.uri(exportURI));
        final RDFFormat format = RDFFormats.TURTLE;

        ApacheHttp.HttpRequests.accept(get, format.defaultMimeType());

        HttpResponse response = null;

        try {
            response = getConnection().getClient().execute(get);

            InputStream stream = response.getEntity().getContent();

            // The finally block consumes the response as soon as this returns, so this code
            // depends on read taking the statements from the stream before then.
            return RDFParsers.read(stream, format);
        }
        catch (Exception e) {
            // A DrasatorException is rethrown unchanged; any other failure is wrapped in one.
            Throwables.propagateIfInstanceOf(e, DrasatorException.class);

            throw new DrasatorException(e);
        }
        finally {
            // response is still null here if execute threw; consumeQuietly is called in both
            // cases.
            ApacheHttp.HttpResponses.consumeQuietly(response);
        }
    }

    /**
     * Sends one graph-uri parameter per active graph plus the schema, so an empty collection sends
     * only the schema. Any failure, including a thrown DrasatorException, is converted through
     * Client.toDrasatorException.
     */
    public boolean executeConsistencyCheck(final Collection<IRI> theActiveGraphs) throws DrasatorException {
        ApacheHttp.Parameters.ParameterListBuilder builder = ApacheHttp.Parameters.builder();

        for (IRI activeGraph : theActiveGraphs) {
            builder.parameter("graph-uri", activeGraph.toString());
        }

        builder.parameter("schema", getSchema());

        HttpGet get = new HttpGet(builder.uri(consistencyURI));

        try {
            return ApacheHttp.HttpResponses.toBoolean(getConnection().getClient().execute(get));
        }
        catch (Exception e) {
            throw Client.toDrasatorException("Error getting content in response to consistency check", e);
        }
    }

    private Iterable<Proof> executeExplain(final UUID theTxId, final Axiom theExpr, final Options theOptions) throws DrasatorException {
        // Identity comparison: only the INCONSISTENCY constant itself selects the inconsistency
        // endpoint, not an axiom that is merely equal to it.
        final boolean inconsistency = theExpr == DrasatorExplainer.INCONSISTENCY;

        // Example: with a transaction id the path is <txId>/reasoning/explain, or
        // <txId>/reasoning/explain/inconsistency for INCONSISTENCY; with a null id the prefix and
        // its slash are left out.
        StringBuilder uri = new StringBuilder();
        if (theTxId != null) {
            uri.append(theTxId).append("/");
        }

        uri.append("reasoning").append("/").append("explain");

        if (inconsistency) {
            uri.append("/").append("inconsistency");
        }

        HttpPost request = new HttpPost(getConnection().getClient().url(uri.toString()));
        request.addHeader(HttpClient.ACCEPT_JSON_HEADER);

        // Changes the caller's options object so the schema goes out with the connection-string
        // parameters added next.
        theOptions.set(ConnectionConfiguration.REASONING_SCHEMA, getSchema());

        BaseHttpClient.addConnectionStringParams(request, theOptions);

        if (!inconsistency) {
            // The axiom is wrapped in a one-element set, written out as Turtle statements and
            // streamed as the POST body; inconsistency explanations send no body.
            request.setEntity(ApacheHttp.Entities.create(new StatementIterationInputStream(new MemoryStatementSource(Sets.newHashSet(theExpr)).statements(), RDFFormats.TURTLE), RDFFormats.TURTLE.defaultMimeType()));
        }

        try {
            return getExplainResult(getConnection().getClient().execute(request));
        }
        finally {
            // Releases the request body stream after the call, whether it returned or threw;
            // inconsistency requests have no entity.
            EntityUtils.consumeQuietly(request.getEntity());
        }
    }

    /**
     * A response without an entity is an error; otherwise try-with-resources closes the body
     * stream, and the response is consumed whether parsing succeeds or fails.
     */
    private Iterable<Proof> getExplainResult(final HttpResponse theResponse) throws DrasatorException {

        HttpEntity entity = theResponse.getEntity();

        if (entity == null) {
            throw new DrasatorException("Empty response to explain inference");
        }

        try (InputStream content = entity.getContent()) {
            return toProof(content);
        }
        catch (IOException e) {
            throw new DrasatorException("Error getting content in response to inference explanation.", e);
        }
        finally {
            ApacheHttp.HttpResponses.consumeQuietly(theResponse);
        }
    }

    private Iterable<Proof> toProof(InputStream theInputStream) throws DrasatorException {
        try {
            // Decodes the body as UTF-8; any parse failure, including malformed proof JSON,
            // becomes a DrasatorException.
            final JsonReader jsonReader = new JsonReader(new InputStreamReader(theInputStream, "UTF-8"));
            // Not closing the JsonReader because we're going to close the InputStream above, and closing the
            // JsonReader will close the underlying InputStream, which is weird
            return mGson.fromJson(jsonReader, ProofList.class);
        }
        catch (Exception e) {
            throw new DrasatorException("Error getting content in response to inference explanation", e);
        }
    }
}
