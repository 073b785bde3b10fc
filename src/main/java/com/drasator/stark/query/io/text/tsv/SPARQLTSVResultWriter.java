/*
 * Writes SPARQL select results as tab-separated text. variables() must be called first: it writes
 * one header row of "?"-prefixed names and keeps the variable list. Each handle() call then writes
 * one row with one cell per kept variable, in that order, and writeValue renders each bound value.
 * Text goes through a writer in the TSV format's charset, and end() only flushes it. start(),
 * links() and namespace() write nothing.
 */
package com.drasator.stark.query.io.text.tsv;

import com.selrobex.common.base.Options;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.XMLDatatypes;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.io.QueryResultFormat;
import com.drasator.stark.query.io.QueryResultFormats;
import com.drasator.stark.query.io.QueryResultWriter;
import com.drasator.stark.query.io.QueryResultWriterFactory;
import com.drasator.stark.query.io.ResultWritingFailed;
import com.drasator.stark.query.io.SelectQueryResultWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A SPARQL TSV {@link QueryResultWriter} implementation for writing select query results.
 * <p>
 * TSV results do not support namespaces, setting namespaces is a no-op.
 */
public final class SPARQLTSVResultWriter implements SelectQueryResultWriter {

	private final Writer mWriter;

	private final Options mOptions;

	/**
	 * The flag enforces the call order; mVars stays empty until variables() stores the projection
	 * used to lay out every row.
	 */
	private boolean mHeaderWritten = false;
	private List<String> mVars = ImmutableList.of();

	public SPARQLTSVResultWriter(final OutputStream theStream, final Options theOptions) {
		// The charset comes from format(), so the bytes match the encoding the TSV format
		// declares.
		mWriter = new OutputStreamWriter(theStream, format().charset());
		mOptions = theOptions;
	}

	@Nonnull
	@Override
	public QueryResultFormat format() {
		return QueryResultFormats.TSV;
	}

	@Override
	public void end() {
		try {
			// Only flushes buffered text; the underlying stream is left open for its owner.
			mWriter.flush();
		}
		catch (IOException e) {
			throw new ResultWritingFailed(e);
		}
	}

	@Override
	public void links(@Nonnull final List<String> theLinks) {
	}

	@Override
	public void start() {
	}

	@Override
	public void handle(@Nonnull final BindingSet theBindings) throws ResultWritingFailed {
		// A row cannot be laid out without the header's variable list, so handle() before
		// variables() fails.
		if (!mHeaderWritten) {
			throw new ResultWritingFailed("Header row is mandatory in SPARQL/TSV results");
		}

		try {
			mWriter.write(mVars.stream()
					.map(v -> theBindings.value(v).map(this::writeValue).orElse(""))
					.collect(Collectors.joining("\t")));

			// The platform line separator is used, so rows end in "\r\n" on Windows and "\n"
			// elsewhere.
			mWriter.write(System.lineSeparator());
		}
		catch (IOException e) {
			throw new ResultWritingFailed(e);
		}
	}

	/**
	 * Dispatches on the value's kind; an IOException from literal rendering is wrapped, and any
	 * kind other than literal, blank node or IRI is rejected.
	 */
	private String writeValue(@Nonnull final Value theValue) {
		try {
			if (theValue instanceof Literal) {
				return writeLiteral((Literal) theValue);
			}
			else if (theValue instanceof BNode) {
				return writeBNode((BNode) theValue);
			}
			else if (theValue instanceof IRI) {
				return writeURI((IRI) theValue);
			}
		}
		catch (IOException e) {
			throw new ResultWritingFailed(e);
		}

		throw new IllegalArgumentException("Unknown type " + theValue.getClass());
	}

	private String writeURI(@Nonnull final IRI uri) {
		// Relies on IRI.toString() for the text between the angle brackets.
		return "<" + uri.toString() + ">";
	}

	private String writeBNode(@Nonnull final BNode bNode) {
		return "_:" + bNode.id();
	}

	@Nonnull
	private String writeLiteral(@Nonnull final Literal lit) throws IOException {

		final String label = lit.label();
    // Integer, decimal and double literals are written bare in normalized lexical form; if
    // normalize rejects the label, the catch falls through to the quoted form below.
    if(Datatype.INTEGER.equals(lit.datatype()) || Datatype.DECIMAL.equals(lit.datatype()) || Datatype.DOUBLE.equals(lit.datatype())) {

      try {
				return XMLDatatypes.normalize(label, lit.datatype());
			}
      catch (IllegalArgumentException e) {
        // ignoring problems here
      }
    }

    StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("\"");
    stringBuilder.append(encodeString(label));
    stringBuilder.append("\"");

    // A language tag follows the closing quote; otherwise a "^^<datatype>" suffix is added, except
    // for xsd:string when XSD_STRING_TO_PLAIN_LITERAL is set, e.g. "abc" stays plain with the
    // option on.
    if (Literal.isLanguageLiteral(lit)) {
      stringBuilder.append("@");
      stringBuilder.append(lit.lang().get());
    }
    else if (!Datatype.STRING.equals(lit.datatype()) || !mOptions.is(WriterOptions.XSD_STRING_TO_PLAIN_LITERAL)) {
      stringBuilder.append("^^");
      final String uri = writeURI(lit.datatypeIRI());
      stringBuilder.append(uri);
    }

    return stringBuilder.toString();
	}

	private static String encodeString(final String theStr) {
		String s = theStr;
		// The backslash is escaped first so the backslashes added by the later replacements are
		// not doubled again; a tab in "a<TAB>b" becomes the four characters a, backslash, t, b.
		s = StringUtils.replace(s, "\\", "\\\\");
		s = StringUtils.replace(s, "\t", "\\t");
		s = StringUtils.replace(s, "\n", "\\n");
		s = StringUtils.replace(s, "\r", "\\r");
		s = StringUtils.replace(s, "\"", "\\\"");
		return s;
	}

	@Override
	public void namespace(@Nonnull final String prefix, @Nonnull final String iri) throws ResultWritingFailed {
	}

	@Override
	public void variables(@Nonnull final List<String> theVars) {
		// The flag is set before writing, so even if the write fails, a second call is refused.
		if (mHeaderWritten) {
			throw new ResultWritingFailed("Cannot write header to csv more than once");
		}

		mHeaderWritten = true;

		try {
			mWriter.write(theVars.stream()
					.map(s -> "?" + s)
					.collect(Collectors.joining("\t")));

			mWriter.write(System.lineSeparator());
		}
		catch (IOException e) {
			throw new ResultWritingFailed(e);
		}

		// mVars is stored only after the header is written; if the write fails, rows would see an
		// empty variable list.
		mVars = theVars;
	}

	/**
	 * Creates a new TSV writer for each output stream, with the given options.
	 */
	public static final class SPARQLTSVResultWriterFactory implements QueryResultWriterFactory {

		@Nonnull
		@Override
		public QueryResultFormat format() {
			return QueryResultFormats.TSV;
		}

		@Nonnull
		@Override
		public QueryResultWriter create(@Nonnull final OutputStream theOutputStream, @Nonnull final Options theOptions) {
			return new SPARQLTSVResultWriter(theOutputStream, theOptions);
		}
	}
}
