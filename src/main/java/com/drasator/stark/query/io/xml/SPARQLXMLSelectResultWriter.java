/*
 * Writes select results as SPARQL XML on top of AbstractSPARQLXMLWriter's lazy header handling.
 * variables() writes one variable element per name inside head and sets tupleVariablesFound, so
 * the later endHeader() opens a results element. Each handle() call writes a result element, with
 * a binding for each bound variable in the declared order. writeValue renders a value by its kind:
 * a uri or bnode element, a literal with xml:lang or datatype, or a statement nested recursively
 * as s, p, o and optional g elements.
 */
package com.drasator.stark.query.io.xml;

import com.selrobex.common.base.Options;
import com.drasator.stark.BNode;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultWriter;
import com.drasator.stark.query.io.QueryResultWriterFactory;
import com.drasator.stark.query.io.ResultWritingFailed;
import com.drasator.stark.query.io.SelectQueryResultWriter;
import com.drasator.stark.vocabs.XSD;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A {@link QueryResultWriter} implementation that will write SPARQL XML results for select query
 * results.
 *
 */
public final class SPARQLXMLSelectResultWriter extends AbstractSPARQLXMLWriter<BindingSet> implements SelectQueryResultWriter, SPARQLXMLConstants {

	/**
	 * The declared projection; it fixes the order of the bindings and which variables are looked
	 * up.
	 */
	private List<String> mVars = ImmutableList.of();

	/**
	 * Creates a new SPARQLXMLSelectResultWriter that will write to the supplied output stream.
	 *
	 * @param theOutputStream
	 *            The output stream to write the XML document to, must not be {@code null}.
	 * @param theOptions
	 *            The options controlling the output.
	 */
	public SPARQLXMLSelectResultWriter(@Nonnull final OutputStream theOutputStream, @Nonnull final Options theOptions) {
		super(theOutputStream, theOptions);
	}

	//
	// SelectQueryResultWriter methods
	//

	@Override
	public void variables(@Nonnull final List<String> theVars) {

		// variables() leaves head open; the first handle() or end() closes it.
		if (!documentOpen) {
			start();
		}

		if (!headerOpen) {
			startHeader();
		}

		try {
			// Set before writing, so endHeader() will open a results element.
			tupleVariablesFound = true;

			for (String name : theVars) {
				mWriter.setAttribute("name", name);
				mWriter.emptyElement("variable");
			}

			mVars = theVars;
		}
		catch (IOException e) {
			throw new ResultWritingFailed(e);
		}
	}

	@Override
	public void handle(@Nonnull final BindingSet theBindings) throws ResultWritingFailed {

		if (!documentOpen) {
			start();
		}
		if (!headerOpen) {
			startHeader();
		}
		if (!headerComplete) {
			endHeader();
		}

		// If handle() runs before variables(), endHeader() has already closed head without opening
		// results, so the row is refused.
		if (!tupleVariablesFound) {
			throw new ResultWritingFailed("Cannot write results before projection variables have been written.");
		}

		try {
			mWriter.startTag("result");

			for (String var : mVars) {
				// Unbound variables are skipped entirely, e.g. vars [s, o] with only s bound gives
				// one binding element named s.
				Value val = theBindings.get(var);
				if (val != null) {
					mWriter.setAttribute("name", var);
					mWriter.startTag("binding");

					writeValue(val);

					mWriter.endTag("binding");
				}
			}

			mWriter.endTag("result");
		}
		catch (IOException e) {
			throw new ResultWritingFailed(e);
		}
	}

	@Nonnull
	@Override
	public QueryResultFormat format() {
		return QueryResultFormats.XML;
	}

	//
	// Helper methods
	//

	private void writeValue(@Nonnull final Value theValue) throws IOException {
		if (theValue instanceof IRI) {
			writeURI((IRI) theValue);
		}
		else if (theValue instanceof BNode) {
			writeBNode((BNode) theValue);
		}
		else if (theValue instanceof Literal) {
			writeLiteral((Literal) theValue);
		}
		else if (theValue instanceof Statement) {
			writeStatement((Statement) theValue);
		}
	}

	private void writeURI(@Nonnull final IRI theIRI) throws IOException {
		mWriter.textElement("uri", theIRI.toString());
	}

	private void writeBNode(@Nonnull final BNode theBNode) throws IOException {
		mWriter.textElement("bnode", theBNode.id());
	}

	private void writeStatement(@Nonnull final Statement statement) throws IOException {
		mWriter.startTag("statement");
		mWriter.startTag("s");
		// Subject, predicate and object are written through writeValue, so a nested statement
		// recurses into another statement element.
		writeValue(statement.subject());
		mWriter.endTag("s");
		mWriter.startTag("p");
		writeValue(statement.predicate());
		mWriter.endTag("p");
		mWriter.startTag("o");
		writeValue(statement.object());
		mWriter.endTag("o");
		// The g element appears only for a named graph; statements in the default graph omit it.
		if (!Values.isDefaultGraph(statement.context())) {
			mWriter.startTag("g");
			writeValue(statement.context());
			mWriter.endTag("g");
		}
		mWriter.endTag("statement");
	}

	private void writeLiteral(@Nonnull final Literal theLiteral) throws IOException {
		if (Literal.isLanguageLiteral(theLiteral)) {
			// Write language tag
			mWriter.setAttribute("xml:lang", theLiteral.lang().get());
		}
		else {
			// Write datatype
			final IRI datatype = theLiteral.datatypeIRI();
			// xsd:string loses its datatype attribute only when the XSD_STRING_TO_PLAIN_LITERAL
			// option is on; every other datatype is written.
			boolean ignoreDatatype = datatype.equals(XSD.STRING) && xsdStringToPlainLiteral();

			if (!ignoreDatatype) {
				mWriter.setAttribute("datatype", datatype.toString());
			}
		}

		// The xml:lang or datatype attribute staged above attaches to this literal element.
		mWriter.textElement("literal", theLiteral.label());
	}

	private boolean isQName(IRI nextUri) {
		return mNamespaces.prefix(nextUri.namespace()).isPresent();
	}

	private boolean xsdStringToPlainLiteral() {
		return mOptions.get(WriterOptions.XSD_STRING_TO_PLAIN_LITERAL);
	}

	/**
	 * Creates a SPARQLXMLSelectResultWriter for the XML format.
	 */
	public static final class SPARQLXMLSelectResultWriterFactory implements QueryResultWriterFactory {
		@Nonnull
		@Override
		public QueryResultFormat format() {
			return QueryResultFormats.XML;
		}

		@Nonnull
		@Override
		public QueryResultWriter<BindingSet> create(@Nonnull final OutputStream theOutputStream, @Nonnull final Options theOptions) {
			return new SPARQLXMLSelectResultWriter(theOutputStream, theOptions);
		}
	}
}
