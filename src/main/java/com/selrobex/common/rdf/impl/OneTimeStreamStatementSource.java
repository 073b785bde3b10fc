/*
 * Wraps one input stream of serialized RDF with its format, parser options and context, and lets
 * it be consumed once: either as the raw stream through openStream, or parsed through streams or
 * statements, which both end in openStream. All these paths go through markRead, so whichever
 * comes first wins and any second read throws IllegalStateException. close closes the stream
 * whether or not it was read.
 */
package com.selrobex.common.rdf.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import com.drasator.stark.Resource;
import com.drasator.stark.io.RDFFormat;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.RDFStreamSupplier;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.selrobex.common.rdf.rio.RDFStreams;

/**
 * A statement source over an input stream of serialized RDF, which can be read only once.
 */
public final class OneTimeStreamStatementSource implements RDFStreamSupplier, StatementSource {

	private final RDFFormat mFormat;

	private final InputStream mStream;

	private final Options mParserConfig;

	private final Resource mContext;

	private boolean mRead = false;

	public OneTimeStreamStatementSource(final RDFFormat theFormat, final InputStream theStream, final Options theParserConfig,
	                                    final Resource theContext) {
		mFormat = theFormat;
		mStream = theStream;
		mParserConfig = theParserConfig;
		mContext = theContext;
	}

	/**
	 * Synchronized so two threads cannot both pass the check; the flag is never reset, so the
	 * source stays spent.
	 */
	private synchronized void markRead() {
		if (mRead) {
			throw new IllegalStateException("The statements of this source can be read only once");
		}
		mRead = true;
	}

	/**
	 * Returns the stream of this source.
	 *
	 * @throws IllegalStateException if it was already read
	 */
	@Override
	public InputStream openStream() {
		markRead();
		return mStream;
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
	public Resource getContext() {
		return mContext;
	}

	@Override
	public StatementIterator statements() {
		// Counts as the one read, because streams calls openStream before building the RDF stream
		// list.
		return StatementIterators.create(streams());
	}

	@Override
	public List<RDFStream> streams() {
		return RDFStreams.forStream(openStream()).format(mFormat).config(mParserConfig).context(mContext).build();
	}

	@Override
	public void close() throws IOException {
		mStream.close();
	}
}
