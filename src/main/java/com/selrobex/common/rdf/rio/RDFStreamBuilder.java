package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.Objects2;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancellationPoint;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.io.Files2;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.ForwardingRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.LineSupplier;
import com.drasator.stark.io.LineSupplierParserContext;
import com.drasator.stark.io.ParserContext;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFParser;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.io.ntriples.NTParser;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;

import org.apache.commons.io.input.BOMInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.io.Closeables;
import shadow.com.google.common.google.common.io.CountingInputStream;

/**
 * A builder for {@link RDFStream} objects, reading either files or a single input stream.
 * RDF is then fed into an {@link RDFHandler handler} via the {@link #parse(RDFHandler)} method.
 * @see RDFStreams
 */
public final class RDFStreamBuilder {

	private static final Logger LOGGER = LoggerFactory.getLogger(RDFStreamBuilder.class);

	private RDFFormat mFormat;
	private Function<Path, Resource> mContexts = new ConstantResourceFunction(null);
	private Options mConfig = Options.create();
	private Collection<Path> mFiles;
	private InputStream mStream;
	private PrintStream mReporter = null;
	private CancellationPoint mCancellationPoint = null;
	private boolean mIgnoreFileErrors = false;

	private int bnodePrefixCounter = 0;

	RDFStreamBuilder(Collection<Path> theFiles) {
		mFiles = theFiles;
	}
	RDFStreamBuilder(InputStream theStream) {
		mStream = theStream;
	}

	/**
	 * Set a custom format to parse the data with instead of trying to determine the format based on filename or content
	 */
	public RDFStreamBuilder format(RDFFormat theFormat) {
		mFormat = theFormat;

		return this;
	}

	/**
	 * Set the parser options.
	 */
	public RDFStreamBuilder config(Options theConfig) {
		Preconditions.checkNotNull(theConfig, "Config cannot be null");
		mConfig = theConfig;

		return this;
	}

	/**
	 * The context that all triples of the provided RDF should belong to
	 */
	public RDFStreamBuilder context(Resource theContext) {
		return contexts(new ConstantResourceFunction(theContext));
	}

	/**
	 * A function to map a filename to the default context that all triples of that file should belong to
	 * @param theContexts a function to map a <b>file path</b> to a <b>context</b>
	 */
	public RDFStreamBuilder contexts(Function<Path, Resource> theContexts) {
		mContexts = theContexts;
		return this;
	}

	/**
	 * Set a reporter object to report errors while scanning directories
	 * @param theReporter the stream to print errors to
	 */
	public RDFStreamBuilder reporter(PrintStream theReporter) {
		mReporter = theReporter;
		return this;
	}

	/**
	 * Set whether errors while scanning a directory should be reported and skipped instead of thrown.
	 * This only takes effect when a reporter is set.
	 */
	public RDFStreamBuilder ignoreFileErrors(boolean theIgnoreFileErrors) {
		mIgnoreFileErrors = theIgnoreFileErrors;
		return this;
	}

	/**
	 * Set a {@link CancellationPoint} checked before parsing.
	 */
	public RDFStreamBuilder setCancellationPoint(CancellationPoint theCancellationPoint) {
		mCancellationPoint = theCancellationPoint;
		return this;
	}

	/**
	 * Parse the input stream(s) into a single RDF handler.
	 * @param theHandler the handler
	 * @throws InvalidRDF if any parsing error occurs
	 * @throws RDFHandlerException if the handler raises an error during parsing
	 * @throws IOException if an I/O error occurs
	 * @see RDFStream#parse(RDFHandler)
	 */
	public void parse(RDFHandler theHandler) throws InvalidRDF, RDFHandlerException, IOException {
		// Per-stream start() and end() are swallowed so that the caller's handler sees exactly one
		// start() before the first stream and one end() after the last. If a stream throws, end()
		// is never called.
		RDFHandler aHandler = new ForwardingRDFHandler(theHandler) {
			@Override
			public void start() throws RDFHandlerException {}

			@Override
			public void end() throws RDFHandlerException {}
		};

		theHandler.start();
		// The streams returned by build() are parsed one after another on the calling thread, all
		// into the same handler.
		for (RDFStream aStream : build()) {
			aStream.parse(aHandler);
		}
		theHandler.end();
	}

	/**
	 * Parse the input stream(s) into a single collection.
	 * @param theCollection the target collection
	 * @return the collection provided as an argument, for easy chaining
	 * @throws InvalidRDF if any parsing error occurs
	 * @throws RDFHandlerException if the handler raises an error during parsing
	 * @throws IOException if an I/O error occurs
	 * @see RDFStream#parse(RDFHandler)
	 */
	public <T extends Collection<Statement>> T parseInto(final T theCollection) throws InvalidRDF, RDFHandlerException, IOException {
		parse(new AbstractRDFHandler() {
			@Override
			public void handle(@Nonnull Statement theStatement) {
				theCollection.add(theStatement);
			}
		});

		return theCollection;
	}

	/**
	 * Builds a list of {@link RDFStream} instances, one for each configured input source.
	 */
	public List<RDFStream> build() {
		if (mStream != null) {
			Preconditions.checkNotNull(mFormat, "No RDF format provided");

			// A stream input has no path to pass to a context function, so only a constant context
			// carries over. Any other function gives a null context here.
			Resource aContext = (mContexts instanceof ConstantResourceFunction) ? ((ConstantResourceFunction) mContexts).mContext : null;

			final List<RDFStream> aStreams = createMultiThreadedStreams((comp, queueSize) -> new LineSupplier(mStream, comp, queueSize), aContext,
			                                                            mFormat, "InputStream", 0L);

			if (!aStreams.isEmpty()) {
				return aStreams;
			}
			else {
				// An empty list means multi-threading did not apply. Note that newParserConfig()
				// was already called once above, so with a prefix "b" this stream gets "b1", not
				// "b0".
				return ImmutableList.<RDFStream>of(new RDFInputStream(mStream, aContext, newParserConfig(), mFormat, mCancellationPoint));
			}
		}
		else if (mFiles != null) {
			// Top-level paths must match a known format (false). Files found inside directories
			// are skipped when unsupported. The context function is applied only to the top-level
			// path, so every file under a directory shares that directory's context.
			return mFiles.stream().flatMap(f -> createStreams(f, mContexts.apply(f), false).stream()).collect(Collectors.toList());
		}
		else {
			throw new IllegalArgumentException("No input provided");
		}
	}

	private Options newParserConfig() {
		// Without a blank node prefix the shared mConfig itself is returned, not a copy. Callers
		// that change it must copy it first.
		String bnodePrefix = mConfig.get(ParserContext.BNODE_ID_PREFIX);

		if (bnodePrefix == null) {
			return mConfig;
		}

		Options newConfig = mConfig.copy();
		// Each call appends and advances the counter, so streams from one builder get distinct
		// blank node ids. For example, prefix "x" gives "x0", then "x1".
		newConfig.set(ParserContext.BNODE_ID_PREFIX, bnodePrefix + bnodePrefixCounter++);
		return newConfig;
	}

	private List<RDFStream> createStreams(Path theFile, Resource theContext, boolean theIgnoreUnsupported) {
		if (Files.isDirectory(theFile)) {
			try (Stream<Path> aStream = Files.list(theFile)) {
				return aStream.flatMap(aFile -> createStreams(aFile, theContext, true).stream()).collect(Collectors.toList());
			}
			catch (IOException e) {
				// A listing error is rethrown unless skipping was requested and there is a
				// reporter to print it to.
				if (!mIgnoreFileErrors || mReporter == null) {
					throw new UncheckedIOException(e);
				}
				else {
					mReporter.println("Error while scanning " + theFile + ", some contents might be skipped");
					e.printStackTrace(mReporter);
					return List.of();
				}
			}
		}
		else {
			final RDFFormat aFormat = (mFormat != null)
			                          ? mFormat
			                          : RDFFormats.forFile(Paths.get(theFile.getFileName().toString())).orElse(null);

			if (aFormat == null) {
				if (!theIgnoreUnsupported) {
					throw new IllegalArgumentException("No known format matches the file: " + theFile);
				}
				else {
					return List.of();
				}
			}

			final List<RDFStream> aStreams = createMultiThreadedStreams((comp, queueSize) -> new LineSupplier(theFile, comp, queueSize),
			                                                            theContext, aFormat, theFile.toString(), Files2.size(theFile));

			if (!aStreams.isEmpty()) {
				return aStreams;
			}

			final RDFStream aStream = new RDFFileStream(theFile, theContext, newParserConfig(), aFormat, mCancellationPoint);
			return List.of(aStream);
		}
	}

	private List<RDFStream> createMultiThreadedStreams(BiFunction<FileFormat.Compression, Integer, LineSupplier> theSupplierFactory,
	                                                   Resource theContext, RDFFormat theFormat, String theName, long theLength) {
		Options aConfig = newParserConfig();

		final int aThreadCount = aConfig.get(RDFStreamOptions.THREAD_COUNT);
		final RDFFormat aBaseFormat = RDFFormats.baseFormat(theFormat);

		// All three must hold: more than one thread, a base format of N-Triples or N-Quads, and a
		// length at or above the threshold. Compressed N-Triples qualify because only the base
		// format is checked and the compression is handed to the supplier.
		if (aThreadCount > 1 && aBaseFormat != null &&
		    (RDFFormats.NTRIPLES.equals(aBaseFormat) || RDFFormats.NQUADS.equals(aBaseFormat)) &&
		    theLength >= aConfig.get(RDFStreamOptions.MULTI_THREAD_FILE_SIZE)) {
			LOGGER.info("Multi-threaded parsing enabled with {} threads", aThreadCount);
			final List<RDFStream> aStreams = new ArrayList<>();
			final int aBatchSize = aConfig.get(RDFStreamOptions.BATCH_SIZE);
			final int aQueueSize = aConfig.get(RDFStreamOptions.QUEUE_SIZE);
			final LineSupplier aLineSupplier = theSupplierFactory.apply(RDFFormats.compressionOf(theFormat), aQueueSize);
			aLineSupplier.setBatchSize(aBatchSize);

			// all streams share one supplier, so they need a common blank node prefix
			if (!aConfig.contains(ParserContext.BNODE_ID_PREFIX)) {
				// Copied because aConfig may be the builder's own mConfig. A random prefix is used
				// only when none was configured.
				aConfig = aConfig.copy();
				aConfig.set(ParserContext.BNODE_ID_PREFIX, ParserContext.getRandomBnodeIdPrefix());
			}

			for (int i = 0; i < aThreadCount; i++) {
				String aStreamName = theName + "#" + i;
				// Every stream shares this one supplier and this one config, so blank node ids
				// stay consistent across the threads.
				aStreams.add(new NTStream(aLineSupplier, aStreamName, theLength, theContext, aConfig, theFormat));
			}

			return aStreams;
		}
		else {
			// An empty list signals callers to fall back to a single-threaded stream.
			return Collections.emptyList();
		}
	}

	private static class ConstantResourceFunction implements Function<Path, Resource> {
		private final Resource mContext;

		public ConstantResourceFunction(Resource theContext) {
			mContext = theContext;
		}

		@Override
		public Resource apply(Path input) {
			return mContext;
		}
	}


	/**
	 * An {@link RDFStream} implementation aware of all the complexity of parsing various {@link RDFFormats} and context handling.
	 */
	private static abstract class RDFAbstractStream implements RDFStream {

		private final Resource mDefaultContext;
		private final Options mConfig;

		protected RDFFormat mFormat;

		protected final FileFormat.Compression mCompression;

		private final CancellationPoint mCancellationPoint;

		private CountingInputStream mCountingInputStream;

		private RDFAbstractStream(Resource theContext, Options theConfig, RDFFormat theFormat, CancellationPoint theCancellationPoint) {
			// convert default context to null
			mDefaultContext = theContext == Values.DEFAULT_GRAPH ? null : theContext;
			mConfig = theConfig;
			mFormat = theFormat;
			mCompression = RDFFormats.compressionOf(mFormat);

			// A null cancellation point becomes a no-op, so check() below needs no null test.
			mCancellationPoint = theCancellationPoint != null ? theCancellationPoint : new DummyCancellationPoint();
		}

		protected abstract InputStream openInputStream() throws IOException;

		/**
		 * Parse the input stream(s) and report triples and namespaces to the provided handler.
		 * @param theHandler the handler to report triples and namespaces
		 */
		@Override
		public void parse(RDFHandler theHandler) throws InvalidRDF, IOException, RDFHandlerException {
			// Counting wraps the raw stream before any decompression, so bytesRead() reports
			// compressed bytes. Each parse() replaces the counter.
			mCountingInputStream = new CountingInputStream(openInputStream());
			InputStream aInput = mCountingInputStream;
			try {
				if (mCompression == FileFormat.Compression.ZIP) {
					ZipInputStream aZipInput = new ZipInputStream(new BufferedInputStream(aInput));
					aInput = aZipInput;

					InputStream aStream = new FilterInputStream(aZipInput) {
						@Override
						public void close() {
							// keep the zip stream open for the next entry
						}
					};

					ZipEntry aZipEntry;
					while ((aZipEntry = aZipInput.getNextEntry()) != null) {
						// When the configured format names a base format, every entry is parsed
						// with it. Unknown-extension entries and directories are skipped only when
						// the base format is unknown.
						RDFFormat aFormat = RDFFormats.baseFormat(mFormat);

						if (aFormat == RDFFormats.UNKNOWN_BASE_FORMAT) {
							aFormat = RDFFormats.forFile(Paths.get(aZipEntry.getName())).orElse(null);
							if(aZipEntry.isDirectory() || aFormat == null) {
								continue;
							}
						}

						// aStream ignores close(), so a parser that closes its input does not end
						// the zip stream before getNextEntry().
						parse(theHandler, aStream, aFormat);
					}
				}
				else {
					// Only uncompressed input is buffered here. ZIP was buffered above, and other
					// compressions are unwrapped in the inner parse.
					if (mCompression == FileFormat.Compression.NONE) {
						aInput = new BufferedInputStream(aInput);
					}
					parse(theHandler, aInput, mFormat);
				}
			}
			finally {
				try {
					// Closing the outermost wrapper also closes the counting and underlying
					// streams. A close failure is only logged so it cannot hide an exception from
					// parsing.
					aInput.close();
				}
				catch (IOException e) {
					LOGGER.warn("Error closing the stream", e);
				}
			}
		}

		private void parse(RDFHandler theHandler, InputStream theStream, RDFFormat theFormat) throws InvalidRDF, RDFHandlerException, IOException {
			mCancellationPoint.check();

			// For a zip entry the detected format may itself be compressed, for example a gzip
			// file inside the archive, and it is unwrapped here.
			FileFormat.Compression aComp = RDFFormats.compressionOf(theFormat);
			if (aComp != null) {
				theStream = aComp.decompress(theStream);
			}

			RDFFormat aFormat = RDFFormats.baseFormat(theFormat);

			// Fails when no parser is registered for the base format.
			RDFParser theParser = RDFParsers.forFormat(aFormat).get();

			// The byte order mark is dropped, not kept, and only for text formats; binary input is
			// passed unchanged.
			if (!(aFormat == RDFFormats.BINARY || aFormat instanceof RDFFormat.BinaryRDFFormat)) {
				// remove BOM
				theStream = new BOMInputStream(theStream, false);
			}

			theParser.parse(theStream, theHandler, mConfig);
		}

		@Override
		public Resource getContext() {
			return mDefaultContext;
		}

		/**
		 * A stream has contexts if a default context was set, its format supports contexts, or its compression may hold any format.
		 */
		@Override
		public boolean hasContext() {
			return mDefaultContext != null || RDFFormats.supportsContexts(mFormat) || (mCompression != null && mCompression.supportsUnknownBaseFormat());
		}

		@Override
		public void close() throws IOException {
			// Nothing to close if parse() was never called.
			if (mCountingInputStream != null) {
				Closeables.close(mCountingInputStream, true);
			}
		}

		@Override
		public long bytesRead() {
			return (mCountingInputStream == null) ? 0 : mCountingInputStream.getCount();
		}

		@Override
		public long estimatedCount() {
			return RDFStreams.estimatedCount(length(), mFormat);
		}

		@Override
		public String toString() {
			return getName();
		}
	}

	private static class RDFInputStream extends RDFAbstractStream {
		private final InputStream mStream;
		private final long mLength;

		private RDFInputStream(InputStream theStream, Resource theContext, Options theConfig, RDFFormat theFormat, CancellationPoint theCancellationPoint) {
			super(theContext, theConfig, theFormat, theCancellationPoint);
			mStream = theStream;
			// available() is only a count of bytes readable without blocking, captured once at
			// construction. An IOException yields 0.
			mLength = available(theStream);

		}

		private static long available(InputStream theStream) {
			try {
				return theStream.available();
			}
			catch (IOException e) {
				return 0L;
			}
		}

		@Override
		protected InputStream openInputStream() {
			return mStream;
		}

		@Override
		public String getName() {
			return ((mFormat == null) ? "RDF" :  mFormat.name()) + "Stream";
		}

		@Override
		public long length() {
			return mLength;
		}

		@Override
		public void close() throws IOException {
			// This closes the caller's stream even if parse() never ran.
			Closeables.close(mStream, true);
		}
	}

	private static class RDFFileStream extends RDFAbstractStream {
		private final Path mFile;

		private RDFFileStream(Path theFile, Resource theContext, Options theConfig, RDFFormat theFormat, CancellationPoint theCancellationPoint) {
			super(theContext, theConfig, theFormat, theCancellationPoint);
			mFile = theFile;
		}

		@Override
		protected InputStream openInputStream() throws IOException {
			return Files.newInputStream(mFile);
		}

		@Override
		public String getName() {
			return mFile.toString();
		}

		@Override
		public long length() {
			// The file size is read again on every call.
			return Files2.size(mFile);
		}
	}

	/**
	 * Stream parsing N-Triples or N-Quads from a {@link LineSupplier} shared with other streams,
	 * each taking batches of lines that the NTParser can then parse.
	 */
	private static class NTStream extends RDFStreamBase {

		private final LineSupplier mLineSupplier;

		private final String mName;
		private final long mLength;

		private final Resource mDefaultContext;

		protected final Options mConfig;

		protected RDFFormat mFormat;

		private NTStream(LineSupplier theLineSupplier, String theName, long theLength, Resource theContext, Options theConfig, RDFFormat theFormat) {
			mLineSupplier = theLineSupplier;
			mName = theName;
			mLength = theLength;
			mDefaultContext = theContext;
			mConfig = theConfig;
			mFormat = theFormat;
		}


		@Override
		public String getName() {
			return mName;
		}

		@Override
		public long length() {
			return mLength;
		}

		@Override
		public long bytesRead() {
			return mLineSupplier.bytesRead();
		}

		@Override
		public long estimatedCount() {
			return RDFStreams.estimatedCount(length(), mFormat);
		}

		@Override
		public Resource getContext() {
			return mDefaultContext;
		}

		@Override
		public boolean hasContext() {
			return mDefaultContext != null || RDFFormats.supportsContexts(mFormat);
		}

		@Override
		public void parse(RDFHandler theHandler) throws IOException, RDFHandlerException {

			RDFParser aRegisteredParser = RDFParsers.forFormat(RDFFormats.baseFormat(mFormat)).orElse(null);

			// Fails with the given message if the parser registered for the format is not an
			// NTParser.
			NTParser aParser = Objects2.castTo(aRegisteredParser, NTParser.class, "Expecting NTriples or NQuads parser but got: {}", aRegisteredParser);

			try {
				mLineSupplier.start();

				LineSupplierParserContext aContext = new LineSupplierParserContext(mLineSupplier, theHandler, mConfig);

				aParser.parse(aContext);
			}
			finally {
				// Stopped in finally so the shared supplier is released even when parsing fails.
				mLineSupplier.stop();
			}
		}

		/**
		 * Nothing to close here: the shared supplier is stopped at the end of parse().
		 */
		@Override
		public void close() throws IOException {
		}
	}
}
