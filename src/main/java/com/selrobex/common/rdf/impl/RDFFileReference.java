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
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Simple implementation of {@link com.selrobex.common.rdf.RDFFileSupplier} that operates directly on a given {@link java.nio.file.Path} that
 * may be safely referenced as long as needed.
 *
 *
 */
public final class RDFFileReference implements RDFFileSupplier, StatementSource {

	/**
	 * The underlying file, guaranteed to be in absolute format
	 */
	private final Path mFile;

	/**
	 * The format of the data
	 */
	private final RDFFormat mFormat;

	/**
	 * The context of the data
	 */
	private final Resource mContext;

	/**
	 * The configured parser
	 */
	private final Options mParserConfig;

	/**
	 * Only the file and parser config are checked for null. Format and context are stored as
	 * given.
	 */
	RDFFileReference(Path theFile, RDFFormat theFormat, Resource theContext, Options theParserConfig) {
		Preconditions.checkNotNull(theFile);
		Preconditions.checkNotNull(theParserConfig);

		// Resolved against the working directory once, here, so the stored path does not change
		// meaning later.
		mFile = theFile.toAbsolutePath();
		mFormat = theFormat;
		mContext = theContext;
		mParserConfig = theParserConfig;
	}

	@Override
	public Path get() {
		return mFile;
	}

	@Override
	public Resource getContext() {
		return mContext;
	}

	@Override
	public RDFFormat format() {
		return mFormat;
	}

	@Override
	public Options getParserConfig() {
		return mParserConfig;
	}

	@Override
	public StatementIterator statements() {
		// Each call opens and parses the file again from the start.
		return StatementIterators.create(streams());
	}

    @Override
    public List<RDFStream> streams() {
        return RDFStreams.forFile(mFile).format(mFormat).config(mParserConfig).context(mContext).build();
    }

	/**
	 * Nothing to release: the file is only referenced, never owned or deleted.
	 */
	@Override
	public void close() throws IOException {

	}

	@Override
	public InputStream openStream() throws IOException {
		// The caller owns the returned stream and must close it.
		return Files.newInputStream(mFile);
	}

	@Override
	public long estimatedCount() {
		try {
			// The count is estimated from the file size and format. If the size cannot be read, -1
			// is returned.
			return RDFStreams.estimatedCount(Files.size(mFile), mFormat);
		} catch (IOException ignored) {
			return -1;
		}
	}
}
