/*
 * Exposes a file whose path is delivered through a Future, both as a file supplier and as a
 * statement source. Each method that needs the file (statements, streams, openStream, get,
 * estimatedCount) blocks on the Future until the path is ready, and statements and streams build
 * new parsing streams from the stored format, parser options and context on each call. close
 * cancels a Future that is still pending without interrupting it, then deletes the file if asked.
 * When the Future was cancelled or failed, the file is not deleted and nothing is reported.
 */
package com.selrobex.common.rdf.impl;

import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.RDFFileSupplier;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Throwables;

/**
 * Simple flow that provides mapping to/from the file supplier and the {@link com.selrobex.common.rdf.RDFFileSupplier}.
 *
 */
public final class StreamStatementSource implements RDFFileSupplier, StatementSource {

	private static final Logger LOGGER = LoggerFactory.getLogger(StreamStatementSource.class);

	/**
	 * The file to read, but may not be available at the beginning
	 */
	private final Future<Path> mFile;

	/**
	 * The context, if present
	 */
	private final Resource mContext;

	/**
	 * The underlying format
	 */
	private final RDFFormat mFormat;

	/**
	 * Should the underlying file be deleted when we close this source?
	 */
	private final boolean mDeleteFileOnClose;

	/**
	 * The parser configuration
	 */
	private final Options mParserConfig;

	/**
	 * No argument is checked for null, and the Future is not awaited here, so construction never
	 * blocks.
	 */
	public StreamStatementSource(RDFFormat theFormat, Options theParserConfig, Future<Path> theFile, Resource theContext, boolean theDeleteFileOnClose) throws IOException {
		mContext = theContext;
		mFile = theFile;
		mFormat = theFormat;
		mDeleteFileOnClose = theDeleteFileOnClose;
		mParserConfig = theParserConfig;
	}

	@Override
	public InputStream openStream() throws IOException {
		return Files.newInputStream(get());
	}

	@Override
	public RDFFormat format() {
		return mFormat;
	}

	@Override
	public Resource getContext() {
		return mContext;
	}

	@Override
	public Options getParserConfig() {
		return mParserConfig;
	}

	@Override
	public StatementIterator statements() {
		try {
			// Once close has cancelled a pending Future, Future.get throws CancellationException,
			// which is not caught here and reaches the caller.
			return new StreamStatementIterator(RDFStreams.forFile(mFile.get()).format(mFormat).config(mParserConfig).context(mContext).build());
		}
		catch (InterruptedException e) {
			throw new UncheckedIOException(new IOException(e));
		}
		catch (ExecutionException e) {
			// A RuntimeException from the task is rethrown as is; an IOException cause is wrapped
			// directly below, and any other cause is first wrapped in a new IOException.
			Throwables.propagateIfInstanceOf(e.getCause(), RuntimeException.class);
			throw new UncheckedIOException((e.getCause() instanceof IOException) ? (IOException) e.getCause() : new IOException(e.getCause()));
		}
	}

	@Override
	public List<RDFStream> streams() {
		try {
			return RDFStreams.forFile(mFile.get()).format(mFormat).config(mParserConfig).context(mContext).build();
		}
		catch (InterruptedException e) {
			throw new UncheckedIOException(new IOException(e));
		}
		catch (ExecutionException e) {
			Throwables.propagateIfInstanceOf(e.getCause(), RuntimeException.class);
			throw new UncheckedIOException((e.getCause() instanceof IOException) ? (IOException) e.getCause() : new IOException(e.getCause()));
		}
	}

    @Override
    public void close() {
        if (!mFile.isDone()) {
            // Passing false lets a task that is already running finish; only a task that has not
            // started is prevented.
            mFile.cancel(false);
        }

        try {
            // After the cancellation above, this throws CancellationException, which skips
            // deletion; a failed task gives an IOException with the same effect.
            final Path aFile = get();

            if (mDeleteFileOnClose) {
				try {
					Files.deleteIfExists(aFile);
				}
				catch (IOException e) {
					// A failed delete is logged and close still returns normally.
					LOGGER.error("Unable to delete temporary file {}", aFile, e);
				}
			}
        }
        catch (IOException | CancellationException e) {
            // ignore here since we canceled the task above
        }
    }

	@Override
    public Path get() throws IOException {
        try {
            return mFile.get();
        }
        catch (InterruptedException e) {
            throw new IOException(e);
        }
        catch (ExecutionException e) {
            // An IOException raised by the task is rethrown unchanged rather than wrapped, so
            // callers see the original type.
            Throwables.throwIfInstanceOf(e.getCause(), IOException.class);
            throw new IOException(e.getCause());
        }
    }

	@Override
	public long estimatedCount() {
		try {
			// Blocks for the file, then estimates the count from its byte size and format; a
			// missing file or failed Future throws UncheckedIOException instead of returning an
			// estimate.
			return RDFStreams.estimatedCount(Files.size(get()), mFormat);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
