package com.selrobex.common.rdf.impl;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.drasator.stark.Resource;
import com.drasator.stark.io.ParserContext;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFWriter;
import com.drasator.stark.io.RDFWriters;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.io.ByteSource;
import shadow.com.google.common.google.common.io.MoreFiles;
import shadow.com.google.common.google.common.util.concurrent.Futures;

/**
 * Factory for creating StatementSource implementations which read from some kind of input stream.
 *
 */
public final class StreamStatementSources {

	private static final Logger LOGGER = LoggerFactory.getLogger(StreamStatementSources.class);

	/**
	 * Size threshold in bytes, default 1024 * 1024 = 1,048,576. Inputs strictly smaller than this
	 * are parsed into memory by the reusable creator, and larger or unknown sizes are streamed.
	 */
	public static final Option<Long> IN_MEMORY_LIMIT = Option.create("in.memory.limit", 1024L * 1024L);

	private StreamStatementSources() {
		// Throws so that even a reflective call cannot create an instance of this static-only
		// factory.
		throw new AssertionError("No exceptions");
	}

	/**
	 * Creates a new statement source creator using default parser configuration. This is generally
	 * only suitable for largely single-use cases where you do not intend to parse the same data twice
	 * and do not care about reproducing the same blank node identifiers. For anything else, use
	 * {@link #reusable()}.
	 *
	 * @return a statement source creator for one-time parsing needs.
	 */
	public static StatementSourceCreator oneTime() {
		return oneTime(ParserConfigs.defaults());
	}

	/**
	 * Creates a new statement source creator using the specified parser config. This is generally
	 * only suitable for largely single-use cases where you do not intend to parse the same data twice
	 * and do not care about reproducing the same blank node identifiers. For anything else, use
	 * {@link #reusable()}.
	 *
	 * @return a statement source creator for one-time parsing needs.
	 */
	public static StatementSourceCreator oneTime(Options theParserConfig) {
		return new OneTimeSourceCreator(theParserConfig);
	}

	private static final class OneTimeSourceCreator
			implements StatementSourceCreator {

		private final Options mParserConfig;

		private OneTimeSourceCreator(Options theParserConfig) {
			mParserConfig = theParserConfig;
		}

		@Override
		public StatementSource create(StatementIterator theIter, Resource theContext) throws IOException {
			return new IteratorStatementSource(theIter, theContext);
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, File theFile, Resource theContext) throws IOException {
			return create(theInputFormat, theFile, theContext, false);
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, File theFile, Resource theContext, boolean theDeleteOnClose) throws IOException {
			if (!theFile.exists()) {
				throw new FileNotFoundException(theFile.getAbsolutePath() + " does not exist, cannot create statement source");
			}

			// The caller's file is wrapped as is and never copied, so passing theDeleteOnClose as
			// true deletes the caller's own file when the source closes.
			Future<Path> aFuture = Futures.immediateFuture(theFile.toPath());

			return new StreamStatementSource(theInputFormat, mParserConfig, aFuture, theContext, theDeleteOnClose);
		}

		@Override
		public StatementSource createRef(RDFFormat theInputFormat, File theFile, Resource theContext) {
			// Uses the shared parser config unchanged, so no bnode prefix is assigned here.
			return new RDFFileReference(theFile.toPath(), theInputFormat, theContext, mParserConfig);
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, InputStream theStream, Resource theContext) {
			return new OneTimeStreamStatementSource(theInputFormat, theStream, mParserConfig, theContext);
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, ByteSource theInput, Resource theContext) throws IOException {
			// The stream is opened now, at creation time, not when statements are first read.
			return new OneTimeStreamStatementSource(theInputFormat, theInput.openBufferedStream(), mParserConfig, theContext);
		}
	}
	
	/**
	 * Create a new reusable source creator which uses TriG and the default parser configuration.
	 *
	 * @return a reusable statement source creator
	 */
	public static ReusableStreamSourceCreator reusable() {
		return reusable(RDFFormats.TRIG, ParserConfigs.defaults());
	}

	public static ReusableStreamSourceCreator reusable(RDFFormat theFormat, Options theParserConfig) {
		return new ReusableStreamSourceCreator(theFormat, theParserConfig);
	}

	/**
	 * The interface that defines methods for creating streaming statement sources. Implementations may
	 * support caching, memory buffers, etc. In the general, each method will need its own implementation.
	 *
	 */
	public interface StatementSourceCreator {

		/**
		 * Create a {@link StatementSource} from a {@link StatementIterator}
		 * 
		 * @param theIter
		 *            the  {@link StatementIterator} to read
		 * @param theContext
		 *            the context, can be <code>null</code>
		 * @return an appropriate source
		 * @throws IOException
		 */
		StatementSource create(StatementIterator theIter, Resource theContext) throws IOException;

		/**
		 * Create a {@link StatementSource} copy of the input; the original input should not be modified.
		 *
		 * @param theInputFormat the format of the input file
		 * @param theFile the file
		 * @param theContext the context, can be <code>null</code>
		 * @return an appropriate source
		 * @throws IOException
		 */
		StatementSource create(RDFFormat theInputFormat, File theFile, Resource theContext) throws IOException;

		/**
		 * Create a {@link StatementSource} copy of the input, using it as the "source" of the iteration.
		 *
		 * @see #create(RDFFormat, File, Resource)
		 */
		StatementSource create(RDFFormat theFormat, File theFile, Resource theContext, boolean theDeleteOnClose) throws IOException;

		/**
		 * Create a {@link StatementSource} which reads from the {@link InputStream}.
		 * 
		 * @param theInputFormat
		 *            the RDF format
		 * @param theStream
		 *            the input stream
		 * @param theContext
		 *            the context, can be <code>null</code>
		 * @return an appropriate source
		 * @throws IOException
		 */
		StatementSource create(RDFFormat theInputFormat, InputStream theStream, Resource theContext) throws IOException;

		/**
		 * A variant of {@link #create(RDFFormat, InputStream, Resource)} where the source of the data is a {@link ByteSource}.
		 * 
		 * @param theInputFormat
		 *            the RDF format
		 * @param theInput
		 *            the binary data
		 * @param theContext
		 *            the context, can be <code>null</code>
		 * @return an appropriate source
		 * @throws IOException
		 */
		StatementSource create(RDFFormat theInputFormat, ByteSource theInput, Resource theContext) throws IOException;

		/**
		 * Create a {@link StatementSource} that references the RDF file, not making a copy.
		 * 
		 * @param theInputFormat
		 *            the RDF format
		 * @param theFile
		 *            the file
		 * @param theContext
		 *            the context, can be <code>null</code>
		 * @return the source
		 * @throws IOException
		 *             if there is an error creating the {@link StatementSource}
		 */
		StatementSource createRef(RDFFormat theInputFormat, File theFile, Resource theContext) throws IOException;

		/**
		 * Creates a new builder for this creator.
		 *
		 * @return a new builder.
		 */
		default StatementSourceBuilder builder() {
			return new StatementSourceBuilder(this);
		}
	};

	@SuppressWarnings("UnstableApiUsage")
	public static class ReusableStreamSourceCreator
			implements StatementSourceCreator {

		private final RDFFormat mOutputFormat;
		private final Options mParserConfig;

		ReusableStreamSourceCreator(RDFFormat theOutputFormat, Options theParserConfig) {
			mOutputFormat = theOutputFormat;
			mParserConfig = theParserConfig;
		}

		/**
		 * Reuses a configured bnode prefix, so every source from this creator shares it. Otherwise
		 * each call gets a copy with a fresh random prefix, leaving the shared config untouched.
		 */
		private Options newParserConfig() {
			if (mParserConfig.contains(ParserContext.BNODE_ID_PREFIX)) {
				LOGGER.debug("Found existing bnode prefix {}", mParserConfig.get(ParserContext.BNODE_ID_PREFIX));

				return mParserConfig;
			}
			else {
				String bnodePrefixId = ParserContext.getRandomBnodeIdPrefix();
				LOGGER.debug("Parse with new bnode prefix {}", bnodePrefixId);
				return mParserConfig.copy()
					.set(ParserContext.BNODE_ID_PREFIX, bnodePrefixId);
			}
		}

		@Override
		public StatementSource create(StatementIterator theIter, Resource theContext) throws IOException {
			// The temp file is passed with delete-on-close true below, so the source owns it and
			// removes it when closed.
			Path aTemp = Files.createTempFile("statements", ".scr");

			// The iterator is fully consumed and closed here. On failure, copy has already tried
			// to delete the temp file.
			copy(theIter, aTemp);

			return new StreamStatementSource(mOutputFormat, newParserConfig(), Futures.immediateFuture(aTemp), theContext, true);
		}

		private void copy(StatementIterator theData, Path theDest) throws IOException {
			// Listing the iterator as a resource closes it on every exit, including errors, after
			// the output stream is closed.
			try (
				OutputStream aOutput = new BufferedOutputStream(Files.newOutputStream(theDest));
				StatementIterator ignored = theData
			) {
				RDFWriter aWriter = RDFWriters.to(aOutput, mOutputFormat).get();
				aWriter.start();
				while (theData.hasNext()) {
					aWriter.handle(theData.next());
				}
				// end() runs inside the try body, so the writer finishes before the output stream
				// is closed.
				aWriter.end();
			}
			catch (RDFHandlerException e) {
				// ensure we try to delete the temp file here as appropriate
				try {
					Files.delete(theDest);
				} catch (IOException theE) {
					LOGGER.error("Unable to delete temporary file {}", theDest, theE);
				}

				throw new IOException("Could not create a copy of the iteration: " + e.getMessage(), e);
			}
			catch (Exception e) {
				// ensure we try to delete the temp file here as appropriate
				try {
					Files.delete(theDest);
				} catch (IOException theE) {
					LOGGER.error("Unable to delete temporary file {}", theDest, theE);
				}

				throw new IOException("There was an error consuming the input iteration: " + e.getMessage(), e);
			}
		}

		@Override
		public StatementSource createRef(RDFFormat theInputFormat, File theFile, Resource theContext) throws IOException {
			return new RDFFileReference(theFile.toPath(), theInputFormat, theContext, newParserConfig());
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, File theFile, Resource theContext) throws IOException {
			// A file read into memory is parsed once now, so later changes to it are not seen.
			// Larger files are read in place and kept on close.
			if (Files.size(theFile.toPath()) < mParserConfig.get(IN_MEMORY_LIMIT)) {
				return readIntoMemory(theInputFormat, MoreFiles.asByteSource(theFile.toPath()), theContext);
			}
			else {
				return create(theInputFormat, theFile, theContext, false);
			}
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, File theFile, Resource theContext, boolean theDeleteOnClose) throws IOException {
			if (!theFile.exists()) {
				throw new FileNotFoundException(theFile.getAbsolutePath() + " does not exist, cannot create statement source");
			}

			Future<Path> aFuture = Futures.immediateFuture(theFile.toPath());

			return new StreamStatementSource(theInputFormat, newParserConfig(), aFuture, theContext, theDeleteOnClose);
		}

		@Override
		public StatementSource create(RDFFormat theInputFormat, InputStream theStream, Resource theContext) throws IOException {
			Path aTemp = Files.createTempFile("stream", ".scr");

			// REPLACE_EXISTING is required because createTempFile has already created the empty
			// file. Without it the copy fails with FileAlreadyExistsException. The caller's stream
			// is read to its end but is not closed here.
			Files.copy(theStream, aTemp, StandardCopyOption.REPLACE_EXISTING);

			return new StreamStatementSource(theInputFormat, newParserConfig(), Futures.immediateFuture(aTemp), theContext, true);
		}

		@Override
		public StatementSource create(RDFFormat theFormat, ByteSource theInput, Resource theContext) throws IOException {
			// An unknown size maps to false and takes the streaming path. For example, a known
			// size of 500,000 bytes is read into memory.
			if (theInput.sizeIfKnown().transform(s -> s < mParserConfig.get(IN_MEMORY_LIMIT)).or(false)) {
				return readIntoMemory(theFormat, theInput, theContext);
			}
			else {
				// Computed once outside the anonymous source, so every streams() call parses with
				// the same bnode prefix and repeated reads yield the same blank node ids.
				final Options newParserConfig = newParserConfig();
				return new AbstractStatementSource() {
					@Override
					public StatementIterator statements() {
						return new StreamStatementIterator(streams());
					}

					@Override
					public Resource getContext() {
						return theContext;
					}

					@Override
					public List<RDFStream> streams() {
						try {
							// Each call opens a new stream on the ByteSource, which lets the
							// source be iterated more than once.
							return RDFStreams.forStream(theInput.openStream())
								.format(theFormat)
								.context(theContext)
								.config(newParserConfig)
								.build();
						}
						catch (IOException e) {
							// streams() cannot throw checked exceptions, so the IOException is
							// wrapped.
							throw new UncheckedIOException(e);
						}
					}

					@Override
					public long estimatedCount() {
						// Returns -1 when the byte size is unknown.
						return theInput.sizeIfKnown()
							.transform(size -> RDFStreams.estimatedCount(size, theFormat))
							.or(-1L);
					}
				};
			}
		}

		private MemoryStatementSource readIntoMemory(RDFFormat theFormat, ByteSource theSource, Resource theContext) throws IOException {
			try (InputStream aInput = theSource.openBufferedStream()) {
				// The context is not given to the parser but is attached by MemoryStatementSource.
				// The input stream is closed once parsing completes.
				return new MemoryStatementSource(RDFStreams.forStream(aInput)
					.format(theFormat)
					.config(newParserConfig())
					.parseInto(Lists.newArrayList()),
					theContext);
			}
		}
	}

	/**
	 * A utility class for building {@link StatementSource} through {@link StatementSourceCreator}s. Since the statement source
	 * creators can accept a variety of inputs (such as a {@link File}, {@link InputStream}, or {@link ByteSource}) this is simply a
	 * utility class for generically assembling the right inputs and calling the right creation method. The builder can be reused
	 * and multiple sources can be built off a single set of properties.
	 *
	 * <br>
	 * Generally speaking, instead of instantiating one of these directly, it's best to get one by doing one of the following:
	 *
	 * <pre>
	 * StreamStatementSources.oneTime().builder()
	 * StreamStatementSources.reusable().builder()
	 * instance.builder()
	 * </pre>
	 */
	public static class StatementSourceBuilder {

		private final StatementSourceCreator creator;

		private File file;

		private InputStream stream;

		private ByteSource source;

		private RDFFormat format;

		private Resource context;

		public StatementSourceBuilder(StatementSourceCreator creator) {
			this.creator = creator;
		}

		/**
		 * At most one of file, stream and byte source may be set. Format and context can be set at
		 * any time.
		 */
		public StatementSourceBuilder file(File file) {
			Preconditions.checkState(stream == null, "Cannot set both file and stream at the same time");
			Preconditions.checkState(source == null, "Cannot set both file and byte source at the same time");

			this.file = file;

			return this;
		}

		public StatementSourceBuilder stream(InputStream stream) {
			Preconditions.checkState(file == null, "Cannot set both stream and file at the same time");
			Preconditions.checkState(source == null, "Cannot set both stream and byte source at the same time");

			this.stream = stream;

			return this;
		}

		public StatementSourceBuilder source(ByteSource source) {
			Preconditions.checkState(file == null, "Cannot set both byte source and file at the same time");
			Preconditions.checkState(stream == null, "Cannot set both byte source and stream at the same time");

			this.source = source;

			return this;
		}

		public StatementSourceBuilder format(RDFFormat format) {
			this.format = format;
			return this;
		}

		public StatementSourceBuilder context(Resource context) {
			this.context = context;
			return this;
		}

		public StatementSource build() throws IOException {
			// The check order is file, then stream, then byte source. If none is set, create is
			// called with a null ByteSource.
			if (file != null) {
				return creator.create(format, file, context);
			}
			else if (stream != null) {
				return creator.create(format, stream, context);
			}
			else {
				return creator.create(format, source, context);
			}
		}

		public File getFile() {
			return file;
		}

		public InputStream getStream() {
			return stream;
		}

		public ByteSource getSource() {
			return source;
		}

		public RDFFormat getFormat() {
			return format;
		}

		public Resource getContext() {
			return context;
		}
	}
}
