package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Exporter;
import com.drasator.stark.Resource;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Collects the export settings and checks them before handing off to the subclass. By default only
 * the local graph is exported, as TriG.
 */
public abstract class AbstractExporter implements Exporter {

	/**
	 * The contexts
	 */
	private final Set<Resource> mContexts = Sets.newHashSet(Contexts.LOCAL);
	/**
	 * The export format, possibly compressed
	 */
	private RDFFormat mFormat = RDFFormats.TRIG;
	/**
	 * The obfuscation config
	 */
	private File mObfuscationConfig = null;

	/** Exports the database on the server
	 * @param theContexts the context graphs to export
	 * @param theFormat the format of the export
	 * @param theObfuscation the obfuscation config
	 * @return the result of the server-side export
	 */
	protected abstract String serverExport(final Set<Resource> theContexts, final RDFFormat theFormat, final File theObfuscation);

	/**
	 * Export the specified contexts in the given format to the output stream
	 */
	protected abstract void export(final Set<Resource> theContexts, final RDFFormat theFormat, final OutputStream theOutput, File theObfuscation);

	/** Return true if the database has one or more named graphs
	 * @return true if the database has one or more named graphs, false otherwise
	 */
	protected abstract boolean hasContexts();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Exporter obfuscated(final File theObfuscationConfig) {
		Preconditions.checkNotNull(theObfuscationConfig);
		mObfuscationConfig = theObfuscationConfig;
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Exporter context(final Collection<Resource> theNamedGraphs) {
		Preconditions.checkNotNull(theNamedGraphs);
		// An empty collection resets to the local graph, so this method never leaves the set
		// empty.
		mContexts.clear();
		if (theNamedGraphs.isEmpty()) {
			mContexts.add(Contexts.LOCAL);
		}
		else {
			mContexts.addAll(theNamedGraphs);
		}
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Exporter context(final Resource theNG, final Resource... theOtherNamedGraphs) {
		Preconditions.checkNotNull(theNG);
		Preconditions.checkNotNull(theOtherNamedGraphs);
		// Replaces the earlier choice rather than adding to it. Duplicates collapse because the
		// store is a set.
		mContexts.clear();
		mContexts.add(theNG);
		Collections.addAll(mContexts, theOtherNamedGraphs);
		return this;
	}

	@Override
	public Exporter format(final RDFFormat theFormat) {
		Preconditions.checkNotNull(theFormat);
		mFormat = theFormat;
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toServer() throws DrasatorException {

		// The format and context mix is checked before the server export, so a bad combination
		// fails here.
		assertFormatOk();

		return serverExport(mContexts, mFormat, mObfuscationConfig);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void to(final OutputStream theOutput) throws DrasatorException {

		Preconditions.checkNotNull(theOutput);

		assertFormatOk();

		// The chosen format may carry a compression. The stream is wrapped with it, and the
		// subclass gets the uncompressed base format, so it writes plain RDF into the compressing
		// stream.
		final FileFormat.Compression aCompression = RDFFormats.compressionOf(mFormat);

		OutputStream aOutput;
		try {
			aOutput = aCompression.compress(theOutput);

			// get the non-compressed version of the format, if necessary
			RDFFormat aFormat;
			aFormat = RDFFormats.baseFormat(mFormat);

			export(mContexts, aFormat, aOutput, mObfuscationConfig);

			if (aOutput != theOutput) {
				aOutput.close();
			}
		} catch (IOException e) {
			throw new DrasatorException(e);
		}

	}
	/**
	 * Ensure that the user's choices of context and format are valid.
	 *
	 * A format without context support can only export a single context, and cannot export
	 * the local or all graphs when the database contains named graphs.
	 *
	 */
	private void assertFormatOk() throws IllegalStateException, DrasatorException {
		Preconditions.checkState(!mContexts.isEmpty(), "Cannot export to no contexts");

		final boolean aFormatHasContext = RDFFormats.supportsContexts(mFormat);
		// Formats that support named graphs accept any set of contexts.
		if (aFormatHasContext) {
			return;
		}
		if (mContexts.size() == 1) {
			final Resource aContextToExport = Iterables.getFirst(mContexts, null);

			// a single named graph can always be exported
			if (!Contexts.isAllOrLocal(aContextToExport)) {
				return;
			}

			// Local or all can be exported in a context-less format only when the database holds
			// no named graphs.
			final boolean aDbHasContexts = hasContexts();
			if (aDbHasContexts) {
				throw new IllegalStateException(String.format("Cannot export as %s, it does not support contexts but the database contains one or more named graphs", mFormat.name()));
			}
            return;
		}
		// Two or more contexts are always rejected for a format without context support.
		throw new IllegalStateException(String.format("Cannot export as %s, it does not support contexts and you have specified %s contexts to export.", mFormat.name(), mContexts.size()));
	}
}
