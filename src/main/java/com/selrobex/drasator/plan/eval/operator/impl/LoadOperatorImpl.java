/*
 * Runs a LOAD update: it fetches RDF data from the source graph's URI, adds it to the index
 * connection under the destination graph, then reports end of data, so it never yields solutions.
 * The URI scheme picks the route. Local files are read directly, s3 URIs go through the AWS SDK
 * with credentials from the services password file, and anything else is fetched with an Apache
 * HttpClient GET. Every route settles on an RDF format and hands a configured statement source
 * builder to load, which decides how graph contexts are assigned. In silent mode any failure is
 * swallowed.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.S3Object;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.StatementSources;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.db.TransactionalConnectableRWConnection;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.update.LoadOperator;
import com.selrobex.drasator.security.PasswordFile;
import com.drasator.stark.Resource;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.upplication.s3fs.AmazonS3ClientFactory;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Throwables;

/**
 * Implementation of the LOAD operator.
 */
final class LoadOperatorImpl extends AbstractGraphUpdateOperator implements LoadOperator {

    /**
     * Create a LOAD operator.
     *
     * @param theConn The parent connection.
     * @param theSilent True if the operation should always 'succeed'
     * @param theSourceGraph The source graph
     * @param theDestGraph The target graph
     */
    public LoadOperatorImpl(ExecutionContext theConn, boolean theSilent, Resource theSourceGraph, Resource theDestGraph) {
        super(theConn, theSilent, theSourceGraph, theDestGraph);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        final TransactionalConnectableRWConnection aIdxConn = getConnectionToIndex();

        try {
            // The string form of the source graph resource is taken as the URI to fetch.
            URI aURI = URI.create(getSourceGraph().toString());

            final PasswordFile aPasswordFile = PasswordFile.getServicesFile();

            PasswordFile.S3Authorization aS3Auth = null;
            // Computed once so that the S3 authorization lookup and the x-amz-date header sent
            // with it use the same timestamp string.
            String now = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now());

            // Parser configuration comes from the connection properties, so every branch parses
            // with the same settings.
            final StreamStatementSources.ReusableStreamSourceCreator aCreator = StreamStatementSources.reusable(RDFFormats.TRIG, ParserConfigs.create(mExecutionContext.getConnection().getConnectionProperties()));

            // Username and password for the URI if the password file has them, otherwise null;
            // only the HTTP branch reads them.
            final PasswordAuthentication aAuth = aPasswordFile.getCredentials(aURI.toString(), null, null).orElse(null);
            final StreamStatementSources.StatementSourceBuilder aStmtSourceBuilder = aCreator.builder();

            if (aURI.getScheme().equals("file")) {
                // The format is guessed from the file name and falls back to TriG when the
                // extension is unknown.
                RDFFormat aFormat = RDFFormats.forFile(aURI.toURL().getFile()).orElse(RDFFormats.TRIG);
                load(aIdxConn, aStmtSourceBuilder.file(Paths.get(aURI).toFile()).format(aFormat));
            }
            else if (aURI.getScheme().equals("s3")) {
                // An s3 URI requires a matching password file entry; without one the load fails,
                // or is skipped in silent mode.
                aS3Auth = aPasswordFile.getS3Auth(aURI, now)
                        .orElseThrow(() -> new DrasatorException("Service password file does not contain an entry for the the S3 URL: " + aURI));

                final List<NameValuePair> aParams = URLEncodedUtils.parse(aURI.getQuery(), Charsets.UTF_8);

                // The optional protocol query parameter is upper-cased and picks the client
                // protocol; e.g. ?protocol=https yields HTTPS, and a missing parameter yields
                // HTTP.
                String aProtocol = aParams.stream()
                        .filter(pair -> pair.getName().equals("protocol"))
                        .map(NameValuePair::getValue)
                        .map(String::toUpperCase)
                        .findFirst()
                        .orElse("HTTP");

                final Properties aProps = new Properties();
                aProps.setProperty("s3fs_access_key", aS3Auth.getKey());
                aProps.setProperty("s3fs_secret_key", aS3Auth.getSecret());
                // Path-style access puts the bucket in the request path instead of the host name.
                aProps.setProperty("s3fs_path_style_access", "TRUE");
                aProps.setProperty("s3fs_protocol", aProtocol);

                AmazonS3 aS3 = new AmazonS3ClientFactory().getAmazonS3(aURI, aProps);

                // Bucket and key come from the password file entry rather than from parsing the
                // URI here.
                S3Object aObject = aS3.getObject(aS3Auth.getBucket(), aS3Auth.getResource());
                
                // A missing content type is replaced with "N/A" so the MIME lookup gets a non-null
                // string and then falls back to the resource name. If neither identifies a format,
                // an IllegalArgumentException ends the load.
                String aContentType = MoreObjects.firstNonNull(aObject.getObjectMetadata().getContentType(), "N/A");

                final String aResource = aS3Auth.getResource();
                RDFFormat aFormat = RDFFormats.forMime(aContentType)
                        .orElseGet(() -> RDFFormats
                                .forFile(aResource).orElseThrow(() -> new IllegalArgumentException("Cannot find RDF format for content type " + aContentType)));
                final String aContentEncoding = aObject.getObjectMetadata().getContentEncoding();

                // A gzip Content-Encoding on an uncompressed format switches to that format's gzip
                // variant, so a .ttl object stored gzipped is parsed as gzipped Turtle. A format
                // that is already compressed is left unchanged.
                if ("gzip".equals(aContentEncoding) && RDFFormats.compressionOf(aFormat) == FileFormat.Compression.NONE) {
                    aFormat = RDFFormats.compressedFormat(aFormat, FileFormat.Compression.GZIP);
                }

                load(aIdxConn, aStmtSourceBuilder.stream(aObject.getObjectContent()).format(aFormat));
            }
            else {
                // Using system properties lets standard JVM network settings such as proxies apply
                // to this client.
                HttpClientBuilder aClientBuilder = HttpClientBuilder.create().useSystemProperties();
                // Basic credentials are offered for any host and realm; only when there are none
                // is an S3 authorization header looked up instead.
                if (aAuth != null) {
                    CredentialsProvider aProv = new BasicCredentialsProvider();
                    aProv.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(aAuth.getUserName(), new String(aAuth.getPassword())));
                    aClientBuilder = aClientBuilder.setDefaultCredentialsProvider(aProv);
                }
                else {
                    aS3Auth = aPasswordFile.getS3Auth(aURI, now).orElse(null);
                }

                // The client closes when this block ends, so load has to read the whole response
                // body inside it.
                try (final CloseableHttpClient aClient = aClientBuilder.build()) {

                    final HttpGet aGet = new HttpGet(aURI);
                    // Lists the MIME types of each RDF format here, joined with commas, and
                    // accepts any other type at the lower priority q=0.9.
                    aGet.addHeader("Accept", Stream.of(RDFFormats.TURTLE, RDFFormats.NTRIPLES, RDFFormats.N3, RDFFormats.NQUADS, RDFFormats.RDFXML, RDFFormats.TRIG).map(theFormat -> theFormat.mimeTypes().collect(Collectors.joining(","))).collect(Collectors.joining(",")) + ",*/*;q=0.9");

                    if (aS3Auth != null) {
                        aGet.addHeader("Authorization", aS3Auth.getHeader());
                        aGet.addHeader("x-amz-date", now);
                    }

                    final HttpResponse aResp = aClient.execute(aGet);
                    StatusLine aStatusLine = aResp.getStatusLine();
                    // Any 4xx or 5xx status fails the load; the OperatorException passes through
                    // the catch below unchanged.
                    if (aStatusLine.getStatusCode() >= 400) {
                        throw new OperatorException(String.format("Error during load operation: %d %s", aStatusLine.getStatusCode(), aStatusLine.getReasonPhrase()));
                    }

                    final Header aContentTypeHeader = aResp.getFirstHeader("Content-Type");

                    // The format comes from the Content-Type header, then from the URL path's
                    // extension, and finally defaults to TriG.
                    final RDFFormat aRespFormat = aContentTypeHeader != null ? RDFFormats.forMime(aContentTypeHeader.getValue()).orElse(RDFFormats.forFile(aURI.toURL().getPath()).orElse(RDFFormats.TRIG)) : RDFFormats.forFile(aURI.toURL().getPath()).orElse(RDFFormats.TRIG);

                    load(aIdxConn, aStmtSourceBuilder.stream(aResp.getEntity().getContent()).format(aRespFormat));
                }
            }
        }
        catch (Exception e) {
            // When not silent, an OperatorException is rethrown as it is and any other exception
            // is wrapped in one; when silent, the failure is ignored and the operator just ends.
            if (!isSilent()) {
                Throwables.propagateIfInstanceOf(e, OperatorException.class);
                throw new OperatorException(e);
            }
        }

        // LOAD produces no solutions; its work is the side effect above.
        return endOfData();
    }

    /**
     * Formats that carry graph names keep them, and the destination graph is used only for
     * statements without one; triple-only formats put every statement into the destination graph.
     */
    private void load(TransactionalConnectableRWConnection conn, StreamStatementSources.StatementSourceBuilder builder) throws IOException {
        final boolean hasContexts = RDFFormats.supportsContexts(builder.getFormat());
        final StatementSource aStmtSource;
        if (hasContexts) {
            aStmtSource = StatementSources.withFallbackContext(builder.build(), getDestinationGraph());
        }
        else {
            aStmtSource = builder.context(getDestinationGraph()).build();
        }

        conn.add(aStmtSource);
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }
}
