/*
 * Base for the SPARQL XML writers, driving a small state machine over four flags. The flags let
 * any entry point (links, end, or a subclass's handle/variables) run first: missing steps are
 * emitted lazily, namely the optional XML declaration, the opening sparql and head elements, and
 * the closing head element followed by results when variables were seen. Namespaces registered
 * through namespace() become xmlns attributes only if they are added before start() runs. end()
 * closes whatever is open and finishes the document.
 */
package com.drasator.stark.query.io.xml;

import com.selrobex.common.base.Options;
import com.drasator.stark.impl.NamespacesImpl;
import com.drasator.stark.query.io.QueryResultWriter;
import com.drasator.stark.query.io.QueryResultWriterOptions;
import com.drasator.stark.query.io.ResultWritingFailed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Base class for SPARQL XML results outputters
 *
 */
public abstract class AbstractSPARQLXMLWriter<T> implements QueryResultWriter<T>, SPARQLXMLConstants {

	protected final XMLWriter mWriter;

	protected final Options mOptions;

	/**
	 * documentOpen marks that start() has staged the root attributes, headerOpen that sparql and
	 * head are open, headerComplete that head is closed, and tupleVariablesFound that a results
	 * element must be opened and closed.
	 */
	protected boolean documentOpen = false;
	protected boolean headerOpen = false;
	protected boolean headerComplete = false;
	protected boolean tupleVariablesFound = false;

	/**
	 * Collected until start(), which copies every entry onto the root element as an xmlns
	 * attribute.
	 */
	protected final NamespacesImpl mNamespaces = new NamespacesImpl();

	/**
	 * Creates a new AbstractSPARQLXMLWriter that will write to the supplied output stream.
	 *
	 * @param theOutputStream
	 *            The output stream to write the XML document to, must not be {@code null}.
	 */
	public AbstractSPARQLXMLWriter(@Nonnull final OutputStream theOutputStream, @Nonnull final Options theOptions) {
		mWriter = new XMLWriter(theOutputStream);
		// Pretty-printing is set here and again in start(), from the same option.
		mWriter.setPrettyPrint(theOptions.is(QueryResultWriterOptions.PRETTY_PRINT));
		mOptions = theOptions;
	}

	@Override
	public final void links(@Nonnull final List<String> theLinks) throws ResultWritingFailed {
		if (!documentOpen) {
			start();
		}
		if (!headerOpen) {
			startHeader();
		}
		try {
			for (String name : theLinks) {
				// The href attribute is staged before each empty link element, so each link gets
				// its own attribute.
				mWriter.setAttribute("href", name);
				mWriter.emptyElement("link");
			}
		}
		catch (IOException e) {
			throw new ResultWritingFailed(e);
		}
	}

	void startHeader() throws ResultWritingFailed {
		if (!documentOpen) {
			start();
		}
		if (!headerOpen) {
			try {
				// The xmlns attributes staged in start() attach to this sparql element.
				mWriter.startTag("sparql");
				mWriter.startTag("head");
				headerOpen = true;
			}
			catch (IOException e) {
				throw new ResultWritingFailed(e);
			}
		}
	}

	void endHeader() throws ResultWritingFailed {
		if (!documentOpen) {
			start();
		}
		if (!headerOpen) {
			startHeader();
		}
		if (!headerComplete) {
			try {
				mWriter.endTag("head");

				// Only a subclass that declared variables gets a results wrapper; boolean results
				// go straight after head.
				if (tupleVariablesFound) {
					mWriter.startTag("results");
				}
				headerComplete = true;
			}
			catch (IOException e) {
				throw new ResultWritingFailed(e);
			}
		}
	}

	@Override
	public final void namespace(@Nonnull String prefix, @Nonnull String iri) throws ResultWritingFailed {
		mNamespaces.add(prefix, iri);
	}

	@Override
	public final void start() throws ResultWritingFailed {

		// Runs only once, resetting the other flags so the header steps start from scratch.
		if (!documentOpen) {
			documentOpen = true;
			headerOpen = false;
			headerComplete = false;
			tupleVariablesFound = false;

			try {
				mWriter.setPrettyPrint(mOptions.is(QueryResultWriterOptions.PRETTY_PRINT));
				if (mOptions.is(QueryResultWriterOptions.INCLUDE_XML_PI)) {
					mWriter.startDocument();
				}
				mWriter.setAttribute("xmlns", "http://www.w3.org/2005/sparql-results#");
				// Only namespaces registered before this point are emitted.
				mNamespaces.forEach(ns -> {
					mWriter.setAttribute("xmlns:" + ns.prefix(), ns.iri());
				});
			}
			catch (IOException ioe) {
				throw new ResultWritingFailed(ioe);
			}
		}
	}

	@Override
	public final void end() throws ResultWritingFailed {
		try {

			if (!documentOpen) {
				start();
			}
			if (!headerOpen) {
				startHeader();
			}
			if (!headerComplete) {
				endHeader();
			}
			// Closes the results element that endHeader opened for variable-based output.
			if (tupleVariablesFound) {
				mWriter.endTag("results");
			}

			mWriter.endTag("sparql");
			mWriter.endDocument();
		}
		catch (IOException ioe) {
			throw new ResultWritingFailed(ioe);
		}
	}
}
