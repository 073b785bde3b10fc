package com.selrobex.drasator.api.impl;

import com.selrobex.common.rdf.StatementSource;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.IO;
import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>An implementation of the {@link IO} interface.</p>
 *
 */
final class IOImpl implements IO {

	/**
	 * Base resource passed to every parse. It stays null until context(...) is called.
	 */
	private Resource mBase = null;
	private RDFFormat mFormat;
	private boolean mServerSide = false;
	private final AbstractConnection mConn;
	private final IOListener mChanges;

	/**
	 * Create a new instance
	 *
	 * @param theConn the parent connection
	 * @param theDataHandler the data handler for the changes
	 */
	IOImpl(final AbstractConnection theConn, final IOListener theDataHandler) {
		mConn = theConn;
		mChanges = theDataHandler;
	}

	@Override
	public IO format(final RDFFormat theFormat) throws DrasatorException {
		assertOpenConnection();
		mFormat = theFormat;
		return this;
	}

	@Override
	public IO stream(final InputStream theStream) throws DrasatorException {
		assertOpenConnection();
		assertFormat();
		try {
			// Streams need a format set through format(...); none is guessed here. Any failure
			// while creating or processing the source is wrapped in a DrasatorException.
			StatementSource aSrc = mConn.statementSourceCreator().create(mFormat, theStream, mBase);
			mChanges.processChange(aSrc);
			return this;
		}
		catch(Exception e) {
			throw new DrasatorException(e);
		}
	}

	@Override
	public IO context(final Resource theBase) {
		mBase = theBase;
		return this;
	}

	@Override
	public IO file(final Path theFile) throws DrasatorException {
		assertOpenConnection();

		// A local copy, so a format guessed for one file is never kept in mFormat for later calls.
		RDFFormat aFormat = mFormat;

		if (aFormat == null) {
			// With no format set, the format is guessed from the file name. If none matches,
			// aFormat stays null.
			aFormat = RDFFormats.forFile(theFile.toFile(), aFormat);
		}

		try {
			if (isServerSide()) {
				// On the server side only a reference to the path is handed on. Whether it is a
				// file or a directory is not checked here, and aFormat may still be null.
				mChanges.processChange(mConn.statementSourceCreator().createRef(aFormat, theFile.toFile(), mBase));
			}
			else if (theFile.toFile().isFile()) {
				// Fails with a NullPointerException naming the file when no format was set and
				// none could be guessed.
				Preconditions.checkNotNull(aFormat, "No format specified for " + theFile);
				mChanges.processChange(mConn.statementSourceCreator().create(aFormat, theFile.toFile(), mBase));
			}
			else {
				// Anything that is not a regular file is listed as a directory. An entry passes
				// when a format was set or its name yields one, and each passing entry goes
				// through file() again, so a passing subdirectory is walked too.
				try (Stream<Path> files = Files.list(theFile)) {
					Iterator<Path> aIterator = files
						.filter((aFile) -> mFormat != null || RDFFormats.forFile(aFile).isPresent())
							.iterator();

					while(aIterator.hasNext()) {
						file(aIterator.next());
					}
				}
			}
		}
		catch (IOException e) {
			throw new DrasatorException(e);
		}

		return this;
	}

	private boolean isServerSide() {
		try {
			return mServerSide;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public IO serverSide() {
		// There is no call that turns server-side mode back off.
		mServerSide = true;
		return this;
	}

	/**
	 * Asserts that the parent connection has not been closed, or throws an exception otherwise
	 *
	 * @throws DrasatorException if the parent connection has been closed
	 */
	private void assertOpenConnection() throws DrasatorException {
		if (!mConn.isOpen()) {
			throw new IllegalStateException("Cannot complete IO operation, parent connection has been closed");
		}
	}

	/**
	 * Asserts that a {@link RDFFormat} has been set, otherwise we can't parse and so throw an exception
	 *
	 * @throws DrasatorException if no RDF format has been set
	 */
	private void assertFormat() throws DrasatorException {
		if (mFormat == null) {
			throw new DrasatorException("Cannot complete IO operation, no RDF format for IO has been specified");
		}
	}

	interface IOListener {
		void processChange(StatementSource theSource) throws DrasatorException;
	}
}
