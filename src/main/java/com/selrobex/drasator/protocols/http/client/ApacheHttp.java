package com.selrobex.drasator.protocols.http.client;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.RDFStreamSupplier;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.IteratorStatementSource;
import com.selrobex.common.rdf.impl.OneTimeStreamStatementSource;
import com.selrobex.common.rdf.impl.RDFFileReference;
import com.selrobex.common.rdf.impl.StatementIterationInputStream;
import com.selrobex.common.rdf.impl.StreamStatementSource;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.protocols.http.FileReferenceOptions;
import com.selrobex.drasator.protocols.http.JSON;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.io.WritingFailed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.io.ChunkedInputStream;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Queues;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>
 * Static utilities for working with the Apache Http library
 * </p>
 */
public final class ApacheHttp {

	private static final Logger LOGGER = LoggerFactory.getLogger(ApacheHttp.class);

	/**
	 * Throwing here also blocks instantiation through reflection.
	 */
	private ApacheHttp() {
		throw new AssertionError();
	}

	/**
	 * <p>
	 * Static utilities for working with URIs in web service clients.
	 * </p>
	 */
	public static final class URIs {

		/**
		 * Create a URI for the provided base URI with the provided name value pairs as parameters
		 */
		public static URI uri(final String theBase, final NameValuePair... thePairs) {
			return uri(theBase, Lists.newArrayList(thePairs));
		}

		public static URI uri(final java.net.URI theBase, final List<? extends NameValuePair> thePairs) {
			return uri(theBase.toString(), thePairs);
		}

		public static URI uri(final String theBase, final List<? extends NameValuePair> thePairs) {
			return URI.create(theBase + (thePairs != null && thePairs.size() > 0 ? "?" + URLEncodedUtils.format(thePairs, Charsets.UTF_8.displayName()) : ""));
		}
	}

	/**
	 * <p>
	 * Static utilities for working with HTTP {@link NameValuePair}s.
	 * </p>
	 */
	public static final class Parameters {

		public static List<NameValuePair> params(final Options theOptions) {
			final ParameterListBuilder aBuilder = Parameters.builder();
			for (Option<?> aOption : theOptions) {
				Object aValue = theOptions.get(aOption);
				// An iterable value becomes one pair per element under the same key, e.g. g1 and
				// g2 give "k=g1&k=g2". toString is called on every value and element, so none may
				// be null.
				if (aValue instanceof Iterable) {
					for (Object aObj : (Iterable<?>) aValue) {
						aBuilder.parameter(aOption.toString(), aObj.toString());
					}
				}
				else {
					aBuilder.parameter(aOption.toString(), aValue.toString());
				}
			}

			return aBuilder.build();
		}

		public static List<NameValuePair> params(final String theKey, final String theValue) {
			return ImmutableList.<NameValuePair> of(new BasicNameValuePair(theKey, theValue));
		}

		public static String format(final String theKey, final String theValue) {
			return Parameters.format(Parameters.params(theKey, theValue));
		}

		public static String format(final List<NameValuePair> theParams) {
			return URLEncodedUtils.format(theParams, Charsets.UTF_8);
		}
		
		public static ParameterListBuilder builder() {
			return new ParameterListBuilder();
		}
		
		/**
		 * <p>
		 * Aids in creating lists of {@link NameValuePair} objects.
		 * </p>
		 */
		public static class ParameterListBuilder {
			
			/**
			 * Keeps insertion order and duplicate keys. Each build() returns every pair added so
			 * far.
			 */
			private ImmutableList.Builder<NameValuePair> mBuilder = ImmutableList.builder();

			public ParameterListBuilder parameter(String theKey, String theValue) {
				mBuilder.add(new BasicNameValuePair(theKey, theValue));

				return this;
			}

			public ParameterListBuilder parameter(final String theKey, final boolean theValue) {
				return parameter(theKey, Boolean.toString(theValue));
			}

			public List<NameValuePair> build() {
				return mBuilder.build();
			}

			/**
			 * Create a {@link URI} based on the this parameter list and the provided base
			 * @param theBase the base URI
			 * @return the appropriate uri combining the provided base and the parameters being constructed
			 */
			public URI uri(String theBase) {
				return URIs.uri(theBase, build());
			}
			
			/**
			 * Create a {@link URI} based on the this parameter list and the provided base
			 * @param theBase the base URI
			 * @return the appropriate uri combining the provided base and the parameters being constructed
			 */
			public URI uri(java.net.URI theBase) {
				// toASCIIString escapes any non-ASCII characters in the base. The URI overload in
				// URIs uses toString, which keeps them as they are.
				return URIs.uri(theBase.toASCIIString(), build());
			}
			
			/**
			 * Create a {@link HttpEntity} containing the information in this as a 'POST' body
			 * @return the appropriate Http entity containing the parameter pairs
			 */
			public HttpEntity postBody() {
				// Pairs are sent as an application/x-www-form-urlencoded body rather than in the
				// query string.
				return new StringEntity(URLEncodedUtils.format(build(), Charsets.UTF_8.displayName()), ContentType.APPLICATION_FORM_URLENCODED);
			}
		}
	}

	/**
	 * <p>
	 * Static utilities for converting http entity responses to Java objects.
	 * </p>
	 */
	public static final class Entities {

		public static final String CHARSET_DECLARATION = "; charset=utf-8";

		private Entities() {
			throw new AssertionError();
		}

		/**
		 * Return the provided {@link HttpEntity} as a {@code long}. Care is taken to properly
		 * manage the underlying connection.
		 * 
		 * @throws IOException
		 * @throws NumberFormatException if the value could not be parsed
		 */
		public static long toLong(final HttpEntity theEntity) throws IOException,
		                                                             NumberFormatException {
			// The entity is consumed in finally so the connection is released even when parsing
			// fails. Long.parseLong rejects surrounding whitespace, so a body such as "5\n" fails.
			try {
				return Long.parseLong(EntityUtils.toString(theEntity, Charsets.UTF_8));
			}
			catch (final NumberFormatException e) {
				throw new NumberFormatException("Error parsing response as a long, " + e.getMessage());
			}
			finally {
				EntityUtils.consume(theEntity);
			}

		}

		/**
		 * Return the provided {@link HttpEntity} as a UTF-8 {@link String}. Care is taken to
		 * properly manage the underlying connection.
		 * 
		 * @throws IOException
		 */
		public static String toString(final HttpEntity theEntity) throws IOException {
			try {
				return EntityUtils.toString(theEntity, Charsets.UTF_8);
			}
			finally {
				EntityUtils.consume(theEntity);
			}
		}

		/**
		 * Return the provided {@link HttpEntity} as a {@link UUID}. Care is taken to properly
		 * manage the underlying connection.
		 * 
		 * @throws IOException
		 * @throws IllegalArgumentException if the value could not be parsed
		 */
		public static UUID toUUID(final HttpEntity theEntity) throws IOException {
			try {
				return UUID.fromString(EntityUtils.toString(theEntity, Charsets.UTF_8));
			}
			finally {
				EntityUtils.consume(theEntity);
			}
		}

		/**
		 * Return the provided {@link HttpEntity} as a boolean value. Care is taken to properly
		 * manage the underlying connection.
		 * 
		 * @throws IOException
		 */
		public static boolean toBoolean(final HttpEntity theEntity) throws IOException {
			try {
				// Any body other than a case-insensitive "true", including "true\n", yields false.
				return Boolean.valueOf(EntityUtils.toString(theEntity, Charsets.UTF_8));
			}
			finally {
				EntityUtils.consume(theEntity);
			}
		}

		/**
		 * Return the provided {@link HttpEntity} as an object of the specified type. Care is
		 * taken to properly manage the underlying connection.
		 * 
		 * @throws IOException
		 */
		public static <T> T toObject(final HttpEntity theEntity, final Class<T> theType) throws IOException {
			try {
				return JSON.fromJsonString(EntityUtils.toString(theEntity, Charsets.UTF_8), theType);
			}
			finally {
				EntityUtils.consume(theEntity);
			}
		}

		/**
		 * Return the provided {@link HttpEntity} as an object of the specified type. Care is
		 * taken to properly manage the underlying connection.
		 * 
		 * @param theType The expected response type
		 * @throws IOException
		 */
		public static <T> T toObject(final HttpEntity theEntity, final Type theType) throws IOException {
			try {
				return JSON.fromJsonString(EntityUtils.toString(theEntity, Charsets.UTF_8), theType);
			}
			finally {
				EntityUtils.consume(theEntity);
			}
		}

		public static HttpEntity create(final String theContent, final String theContentType) {
			Preconditions.checkNotNull(theContent);
			Preconditions.checkNotNull(theContentType);
			
			// The text is encoded as UTF-8, but the caller's content type is used exactly as
			// given, with no charset appended.
			StringEntity aEntity = new StringEntity(theContent, Charsets.UTF_8);
			aEntity.setContentType(theContentType);
			
			return aEntity;
		}
		
		public static HttpEntity create(final InputStream theStream, final String theContentType) {
			Preconditions.checkNotNull(theStream);
			Preconditions.checkNotNull(theContentType);
			
			// A BasicHttpEntity wraps the stream as-is, so the body can be sent only once and its
			// length is unknown.
			BasicHttpEntity aEntity = new BasicHttpEntity();
			aEntity.setContent(theStream);
			aEntity.setContentType(theContentType);
			return aEntity;
		}
		
		public static HttpEntity create(final StatementSource source, final RDFFormat defaultFormat) {
			// A file reference is sent as a JSON description of the file rather than as the file's
			// bytes.
			if (source instanceof RDFFileReference) {
				final FileReferenceOptions aOpts = new FileReferenceOptions((RDFFileReference) source);
				final StringEntity aEntity = new StringEntity(aOpts.toJsonString(), Charsets.UTF_8);
				aEntity.setContentType("application/json" + CHARSET_DECLARATION);
				return aEntity;
			}
			// Handle the case where the data is compressed already in the file format we support.
			if (source instanceof RDFStreamSupplier) {
				final RDFStreamSupplier supplier = (RDFStreamSupplier) source;
				final RDFFormat format = supplier.format();
				final FileFormat.Compression compression = RDFFormats.compressionOf(format);
				final boolean aDecompressFirst;

				// gzip data is sent as-is with a gzip content encoding, only zip and bzip2 need decompressing
				aDecompressFirst = compression == FileFormat.Compression.ZIP || compression == FileFormat.Compression.BZIP2;

				try {
					// When ZIP or BZIP2 data needs decompressing, control falls through to the
					// statement writer below and the data is re-serialized in the default format.
					if (!aDecompressFirst) {
						if (source instanceof RDFFileSupplier) {
							final FileEntity aEntity = new FileEntity(((RDFFileSupplier) source).get().toFile());
							return create(aEntity, format);
						}
						else {
							final InputStreamEntity aEntity = new InputStreamEntity(supplier.openStream());
							return create(aEntity, format);
						}
					}
				}
				catch (IOException e) {
					throw new DrasatorException(e);
				}
			}

			// otherwise write the statements out in the default format
			return create(new StatementSourceEntity(source, defaultFormat), defaultFormat);
		}

		/**
		 * Every RDF body is labelled as UTF-8. A GZIP format also sets Content-Encoding to gzip,
		 * so the compressed bytes are sent as they are.
		 */
		private static HttpEntity create(final AbstractHttpEntity theEntity, final RDFFormat theFormat) {
			theEntity.setContentType(theFormat.defaultMimeType() + CHARSET_DECLARATION);

			final FileFormat.Compression aCompression = RDFFormats.compressionOf(theFormat);

			final boolean aGzip = aCompression == FileFormat.Compression.GZIP;

			if (aGzip) {
				theEntity.setContentEncoding("gzip");
			}

			return theEntity;
		}
	}

	/**
	 * Entity that serializes a statement source on demand, in the given format.
	 */
	private static class StatementSourceEntity extends AbstractHttpEntity {
		private final StatementSource mSource;
		private final RDFFormat mFormat;

		private StatementSourceEntity(final StatementSource theSource, final RDFFormat theFormat) {
			mSource = theSource;
			mFormat = theFormat;
		}

		/**
		 * getContent and writeTo each read the source again from the start, so a resend is correct
		 * only if the source can be read more than once.
		 */
		@Override
		public boolean isRepeatable() {
			return !(mSource instanceof OneTimeStreamStatementSource || mSource instanceof IteratorStatementSource);
		}

		@Override
		public long getContentLength() {
			// A length of -1 means unknown; HttpClient then sends the body chunked.
			return -1;
		}

		@Override
		public InputStream getContent() {
			return new StatementIterationInputStream(mSource.statements(), mFormat);
		}

		@Override
		public void writeTo(final OutputStream theOutputStream) throws IOException {
			// An unsupported format fails with IllegalArgumentException before anything is
			// written.
			final RDFWriter aWriter = RDFWriters.to(theOutputStream, mFormat)
				.orElseThrow(() -> new IllegalArgumentException("Unsupported RDF format provided"));
			try {
				RDFStreams.parse(mSource.streams(), aWriter);
			} catch (WritingFailed e) {
				// I/O failures wrapped by the writer are unwrapped so callers see an IOException;
				// any other cause is rethrown as the WritingFailed itself.
				if (e.getCause() instanceof IOException) {
					throw (IOException) e.getCause();
				} else {
					throw e;
				}
			}
		}

		@Override
		public boolean isStreaming() {
			// Reported as streaming only for a StreamStatementSource.
			return mSource instanceof StreamStatementSource;
		}
	}

	public static final class HttpRequests {
		private HttpRequests() {
			throw new AssertionError();
		}

		public static void accept(final HttpMessage theMessage, final String theAccept) {
			Preconditions.checkNotNull(theMessage);
			Preconditions.checkNotNull(theAccept);

			// Adds a header, so any Accept headers already present are kept.
			theMessage.addHeader(new BasicHeader("Accept", theAccept));
		}

		public static void appendURIParameter(final HttpMessage message, final String theParam, final String theValue) {
			// Only HttpRequestBase exposes a settable URI; any other message type is rejected.
			if (message instanceof HttpRequestBase) {
				try {
					final URIBuilder aBuilder = new URIBuilder(((HttpRequestBase) message).getURI());
				
					// Appends the parameter even if the name is already present, and existing
					// parameters are kept.
					aBuilder.addParameter(theParam, theValue);
					
					((HttpRequestBase) message).setURI(aBuilder.build());
				}
				catch (URISyntaxException e) {
					// The URI was already parsed once, so rebuilding it is not expected to fail.
					throw new AssertionError(e);
				}
			}
			else {
				throw new IllegalArgumentException();
			}
		}
	}

	public static final class HttpResponses {

		private HttpResponses() {
			throw new AssertionError();
		}

		/**
		 * Draining the entity before closing lets the connection be reused.
		 */
		public static void consume(final HttpResponse theResponse) throws IOException {
			final HttpEntity aEntity = theResponse.getEntity();
			if (aEntity != null) {
				EntityUtils.consume(aEntity);
			}
			
			close(theResponse);
		}

		/**
		 * Responses that are not closeable are left as they are.
		 */
		public static void close(final HttpResponse theResponse) throws IOException {
			if (theResponse instanceof CloseableHttpResponse) {
				((CloseableHttpResponse) theResponse).close();
			}
		}

		/**
		 * Null-safe and never throws; any failure is only logged.
		 */
		public static void consumeQuietly(final HttpResponse theResponse) {
			if (theResponse == null) {
				return;
			}
			
			final HttpEntity aEntity = theResponse.getEntity();

			try {
				if (aEntity != null) {
					EntityUtils.consumeQuietly(aEntity);
				}
				
				close(theResponse);
			}
			catch (final Exception e) {
				LOGGER.warn("Unexpected error closing response", e);
			}
		}

		public static String toString(final HttpResponse theResponse) throws IOException {
			return toString(theResponse, Charsets.UTF_8);
		}

		public static String toString(final HttpResponse theResponse, final Charset theCharset) throws IOException {
			try {
				return EntityUtils.toString(theResponse.getEntity(), theCharset);
			}
			finally {
				close(theResponse);
			}
		}
		
		public static long toLong(final HttpResponse theResponse) throws IOException {
			try {
				return Entities.toLong(theResponse.getEntity());
			}
			finally {
				close(theResponse);
			}
		}

		public static boolean toBoolean(final HttpResponse theResponse) throws IOException {
			try {
				return Entities.toBoolean(theResponse.getEntity());
			}
			finally {
				close(theResponse);
			}
		}

		public static UUID toUUID(final HttpResponse theResponse) throws IOException {
			try {
				return Entities.toUUID(theResponse.getEntity());
			}
			finally {
				close(theResponse);
			}
		}

		public static <T> T toObject(final HttpResponse theResponse, final Class<T> theType) throws IOException {
			try {
				return Entities.toObject(theResponse.getEntity(), theType);
			}
			finally {
				close(theResponse);
			}
		}

		public static <T> T toObject(final HttpResponse theResponse, final Type theType) throws IOException {
			try {
				return Entities.toObject(theResponse.getEntity(), theType);
			}
			finally {
				close(theResponse);
			}
		}

		public static <T> T handleResponse(final HttpResponse theResponse, final Function<InputStream, T> theHandler) throws IOException {
			try {
        // The handler must finish reading the stream before it returns, because the response is
        // closed right after.
        return theHandler.apply(theResponse.getEntity().getContent());
      }
			finally {
				close(theResponse);
			}
		}

		/**
		 * Return the {@link Header HTTP footers} from the provided {@link HttpResponse}, which
		 * {@link HttpEntity entity} are chunks. 
		 * 
		 * @param response the HTTP message for which the footers should be retrieved
		 * 
		 * @return an array of {@code Header}s. Empty if none could be found.
		 */
		public static Header[] getHttpTrailers(final HttpResponse response) {
			// HttpResponse gives no access to the trailers and the fields holding them are private,
			// so the wrapped entities and streams are searched by reflection for the ChunkedInputStream
			final HttpEntity entity = response.getEntity();
			// Only a chunked entity can carry trailers, so any other entity returns the empty
			// array without searching.
			if (entity != null && entity.isChunked()) {
				final Set<Object> visited = Sets.newHashSet();
				final Deque<Object> todo = Queues.newArrayDeque();
				ChunkedInputStream stream = null;

				todo.add(response.getEntity());
				// Breadth-first search that stops at the first ChunkedInputStream reached; an
				// empty queue means none was found. The visited set keeps field cycles between
				// wrappers from being queued forever.
				while (true) {
					final Object next = todo.poll();
					if (next == null) {
						break;
					} else if (next instanceof ChunkedInputStream) {
						stream = (ChunkedInputStream) next;
						break;
					} else {
						Class<?> clazz = next.getClass();

						do {
							for (final Field field : clazz.getDeclaredFields()) {
								final Class<?> fieldType = field.getType();

								// Only fields whose declared type is an InputStream or an
								// HttpEntity are followed; other fields are never read.
								if (InputStream.class.isAssignableFrom(fieldType) || HttpEntity.class.isAssignableFrom(fieldType)) {
									field.setAccessible(true);

									try {
										final Object value = field.get(next);

										if (value != null && visited.add(value)) {
											todo.add(value);
										}
									}
									catch (Exception e) {
										// A field that cannot be read is logged and skipped, and
										// the search carries on with the rest of the queue.
										LOGGER.info("Error inspecting the field {} of {}", field, clazz, e);
									}
								}
							}
							// The superclass walk stops at the first superclass that is neither an
							// InputStream nor an HttpEntity, so fields declared there or above it
							// are not searched.
							clazz = clazz.getSuperclass();
						} while (clazz != null && (InputStream.class.isAssignableFrom(clazz) || HttpEntity.class.isAssignableFrom(clazz)));
					}
				}

				return stream == null ? NO_TRAILERS : stream.getFooters();
			}

			return NO_TRAILERS;
		}
		
		/**
		 * Shared zero-length result; being empty, it can be handed to every caller.
		 */
		private static final Header[] NO_TRAILERS = new Header[0];
	}
}
