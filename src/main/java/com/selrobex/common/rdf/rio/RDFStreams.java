package com.selrobex.common.rdf.rio;

import com.selrobex.common.base.AutoCloser;
import com.drasator.stark.Namespace;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;
import com.drasator.stark.io.AbstractRDFHandler;
import com.drasator.stark.io.CollectingRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFHandlers;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.mutable.MutableBoolean;

import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * A factory adapter for creating {@link RDFStream} instances from common sources, e.g., files, input streams or statements.
 */
public final class RDFStreams {
	/**
	 * The estimated average number of bytes per statement.
	 */
	public static long BYTE_PER_STATEMENT = 80;

	/**
	 * There is no reason to create a new instance
	 */
	private RDFStreams() {
		// Throws even when reached through reflection, so no instance can ever exist.
		throw new AssertionError();
	}

	/**
	 * Return a new builder for the given file.
	 * 
	 * @param theFile the file to create the stream for.
	 * @return the builder to finish creating the file/stream objects for the file.
	 */
	public static RDFStreamBuilder forFile(final Path theFile) {
		return forFiles(ImmutableList.of(theFile));
	}

	/**
	 * Return a new builder for the given files.
	 * 
	 * @param theFiles the files to create the streams for.
	 * @return the builder to finish creating the file/stream objects for the file.
	 */
	public static RDFStreamBuilder forFiles(final Path... theFiles) {
		return forFiles(Arrays.asList(theFiles));
	}

	/**
	 * Return a new builder for the given files.
	 * 
	 * @param theFiles the files to create the streams for.
	 * @return the builder to finish creating the file/stream objects for the file.
	 */
	public static RDFStreamBuilder forFiles(final Collection<Path> theFiles) {
		return new RDFStreamBuilder(theFiles);
	}

	/**
	 * Return a new builder for the given input stream.
	 * 
	 * @param theStream the stream to create the objects for.
	 * @return the builder to finish creating the file/stream objects for the file.
	 */
	public static RDFStreamBuilder forStream(final InputStream theStream) {
		return new RDFStreamBuilder(theStream);
	}

	/**
	 * Return an RDF stream for the given statements with optional context.
	 * 
	 * @param theStatements the statements of the RDF data.
	 * @param theContext the optional context graph for the statements.
	 * @return the RDF stream for the given data.
	 */
	public static RDFStream forStatements(final Iterable<Statement> theStatements, Resource theContext) {
		// Only a Collection has a known size. Any other Iterable gets -1, which the stream treats
		// as an unknown count.
		int aSize = theStatements instanceof Collection<?> ? ((Collection<?>) theStatements).size() : -1;
		return new IterationStream(theStatements.iterator(), theContext, aSize);
	}

	/**
	 * Return an RDF stream for the given statements with optional context.
	 * 
	 * @param theStatements the statements of the RDF data.
	 * @param theContext the optional context graph for the statements.
	 * @return the RDF stream for the given data.
	 */
	public static RDFStream forStatements(final Iterator<Statement> theStatements, Resource theContext) {
		return new IterationStream(theStatements, theContext, -1);
	}

	/**
	 * Return an RDF stream for the given statements with optional context.
	 * 
	 * @param theStatements the statements of the RDF data.
	 * @param theContext the optional context graph for the statements.
	 * @return the RDF stream for the given data.
	 */
	public static RDFStream forStatements(final Iterator<Statement> theStatements, Resource theContext, long estimatedSize) {
		return new IterationStream(theStatements, theContext, estimatedSize);
	}

	/**
	 * Return true if ANY of the streams has an associated context.
	 * 
	 * @param theStreams the streams to test.
	 * @return true if at least one of the streams has an associated context.
	 */
	public static boolean hasContext(final Iterable<RDFStream> theStreams) {
		// Any stream built by forStatements reports true here, even when its context is null.
		return Iterables.any(theStreams, RDFStream::hasContext);
	}

	/**
	 * Return the estimated total length of the collection of RDF streams.
	 * 
	 * @param theStreams the streams to get the total length of
	 * @return the total length of all the streams.
	 */
	public static long length(final Iterable<RDFStream> theStreams) {
		long aLength = 0;
		for (RDFStream aStream : theStreams) {
			// Streams with an unknown count add -80 each (see IterationStream.length), which
			// lowers the total.
			aLength += aStream.length();
		}
		return aLength;
	}

	/**
	 * Return the estimated total number of triples for all the streams
	 * 
	 * @param theStreams the streams to get the total number of triples for
	 * @return the total number of triples of all the streams.
	 */
	public static long estimatedCount(final Iterable<RDFStream> theStreams) {
		long aLength = 0;
		for (RDFStream aStream : theStreams) {
			aLength += aStream.estimatedCount();
		}
		return aLength;
	}

	/**
	 * Return the estimated number of triples from the given number of bytes. If the format is compressed, an estimated
	 * x10 factor is used.
	 * 
	 * @param theBytes the estimated number of bytes
	 * @param theFormat the format (the compression is important)
	 * @return the estimated number of statements
	 */
	public static long estimatedCount(long theBytes, final RDFFormat theFormat) {
		// Integer division rounds down. 8000 bytes gives 100 statements, or 1000 when compressed,
		// and anything under 80 bytes gives 0.
		long aEstimate = ((theBytes) / BYTE_PER_STATEMENT);
		if (RDFFormats.compressionOf(theFormat) != null) {
			// compressed input is assumed to hold roughly ten times as many statements per byte
			aEstimate *= 10;
		}
		return aEstimate;
	}

	/**
	 * Returns a formatted RDF parse exception message.
	 * 
	 * @param theStream the stream being parsed
	 * @param theError the RDF parsing error
	 * @return the formatted message
	 */
	public static String formatParseException(final RDFStream theStream, final Exception theError) {
		// Some exceptions carry no message, so fall back to toString to avoid printing "null".
		String aMessage = theError.getMessage() != null ? theError.getMessage() : theError.toString();
		if (theError instanceof NoSuchFileException) {
			// The file path is more useful than the exception's own message here.
			aMessage = String.format("No such file or directory: %s", ((NoSuchFileException) theError).getFile());
		}
		// The empty stream's name is never prefixed, and a null stream just yields the bare
		// message.
		return theStream != null && theStream != EMPTY
		                             ? theStream.getName() + ": " + aMessage
		                             : aMessage;
	}

	/**
	 * The empty stream.
	 */
	public static final RDFStream EMPTY = RDFStreamBase.EMPTY;

	/**
	 * Parses all the {@link RDFStream}s and calls the handler with each triple from each stream. The streams are closed
	 * afterwards.
	 *
	 * @param theStreams the streams to parse
	 * @param theHandler the handler to call with the results
	 * @throws InvalidRDF
	 * @throws IOException
	 */
	public static void parse(final List<RDFStream> theStreams, final RDFHandler theHandler) throws InvalidRDF, IOException {
		// Parsing stops at the first stream that throws. The remaining streams are still closed by
		// the finally block, but they are never parsed.
		try {
			for (RDFStream aRDFStream : theStreams) {
				aRDFStream.parse(theHandler);
			}
		}
		finally {
			AutoCloser.close(theStreams);
		}
	}

	/**
	 * Parses all the {@link RDFStream}s and collects all the distinct triples in memory as a set
	 *
	 * @param theStreams the streams to parse
	 * @return the statements
	 * @throws IOException
	 * @throws InvalidRDF
	 */
	public static Set<Statement> parse(final List<RDFStream> theStreams) throws InvalidRDF, IOException {
		// Because the result is a set, duplicate statements across streams appear once.
		CollectingRDFHandler<Set<Statement>> aHandler = RDFHandlers.toSet();
		parse(theStreams, aHandler);
		return aHandler.result();
	}

	/**
	 * Collect all the namespaces into a list, stopping at the first statement. Note that this is notoriously unreliable as
	 * the {@link RDFFormat}s do not consistently enforce that all namespace declarations appear prior to any statements.
	 * This should realistically only be used for the text based formats.
	 *
	 * @param theStreams the streams to collect the namespaces on
	 * @return the list of the namespaces
	 * @throws InvalidRDF
	 */
	public static List<Namespace> parseNamespaces(final List<RDFStream> theStreams) throws InvalidRDF {
		final List<Namespace> aNamespaces = Lists.newArrayList();
		final MutableBoolean mFinished = new MutableBoolean(false);

		try {
			// Goes through parse(List, RDFHandler), so the streams are closed even when parsing is
			// cut short.
			parse(theStreams, new AbstractRDFHandler() {
				@Override
				public void namespace(@Nonnull final String prefix, @Nonnull final String uri) throws RDFHandlerException {
					aNamespaces.add(Values.namespace(prefix, uri));
				}

				@Override
				public void handle(@Nonnull final Statement theStmt) throws RDFHandlerException {
					mFinished.setTrue();
					// Throwing is the only way to stop the parser at the first statement. The flag
					// lets the catch block tell this deliberate stop apart from a real failure.
					throw new RDFHandlerException("Importing namespaces finished");
				}
			});
		}
		catch (Exception e) {
			// After a deliberate stop, the exception is swallowed and the namespaces seen so far
			// are returned. Otherwise an RDFHandlerException or unchecked exception is rethrown as
			// is, and anything else is wrapped.
			if (mFinished.isFalse()) {
				Throwables.propagateIfPossible(e, RDFHandlerException.class);
				throw new RuntimeException(e);
			}
		}

		return aNamespaces;
	}

	private static class IterationStream implements RDFStream {
		private final Iterator<Statement> mStatements;
		private final Resource mContext;
		private final long mEstimatedCount;
		private final boolean mCountUnknown;
		private int mCurrentCount;

		public IterationStream(Iterator<Statement> theStatements, Resource theContext, long theEstimatedCount) {
			mStatements = theStatements;
			// The default graph is stored as null, so getContext returns null for it.
			mContext = theContext == Values.DEFAULT_GRAPH ? null : theContext;
			// Any negative estimate means unknown. getName then shows "?" instead of the number.
			mCountUnknown = theEstimatedCount < 0;
			mEstimatedCount = theEstimatedCount;
			mCurrentCount = 0;
		}

		@Override
		public void close() throws IOException {
			try {
				// Only an iterator that is itself AutoCloseable holds anything to release.
				if (mStatements instanceof AutoCloseable) {
					AutoCloser.close((AutoCloseable) mStatements);
				}
			}
			catch (Throwable e) {
				// Unchecked exceptions and IOExceptions pass through unchanged. Anything else is
				// wrapped so that close only throws IOException.
				Throwables.propagateIfPossible(e, IOException.class);
				throw new IOException(e);
			}
		}

		@Override
		public void parse(RDFHandler theHandler) throws IOException, InvalidRDF {
			try {
				theHandler.start();
				while (mStatements.hasNext()) {
					// The count is raised before handling, so a statement whose handling throws is
					// still counted in bytesRead.
					mCurrentCount++;
					theHandler.handle(mStatements.next());
				}
				theHandler.end();
			}
			catch (Throwable e) {
				// IOException and unchecked exceptions are rethrown unchanged, and InvalidRDF is
				// rethrown next. Any other checked exception becomes an RDFHandlerException.
				Throwables.propagateIfPossible(e, IOException.class);
				Throwables.propagateIfInstanceOf(e, InvalidRDF.class);
				throw new RDFHandlerException(e);
			}
		}

		@Override
		public boolean hasContext() {
			// Always true, including when the context is null for the default graph.
			return true;
		}

		@Override
		public String getName() {
			return String.format("Memory stream (%s triples)", mCountUnknown ? "?" : mEstimatedCount);
		}

		@Override
		public Resource getContext() {
			return mContext;
		}

		@Override
		public long bytesRead() {
			// For example, 5 statements handled gives 5 * 80 = 400 bytes.
			return mCurrentCount * BYTE_PER_STATEMENT;
		}

		@Override
		public long length() {
			// An unknown count (-1) gives -80 here.
			return mEstimatedCount * BYTE_PER_STATEMENT;
		}

		@Override
		public long estimatedCount() {
			return mEstimatedCount;
		}
	}
}
