/*
 * Serves integrity-constraint operations over an HTTP connection. Constraints are fetched with a
 * GET to the client's "icv" path and parsed as RDF, becoming either a single SHACL shape
 * constraint or a set built by ICV.constraintsFromGraph. Validation builds SPARQL queries with
 * ShaclUtils and runs them through the inherited select and graph query methods, returning
 * closeable iterators that the caller must close. The reporter adapts getValidationReport to the
 * ValidationReporter interface.
 */
package com.selrobex.drasator.protocols.http.icv.client;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.query.TupleQueryResultIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.query.GraphQueryResultIterator;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.cache.api.CacheConnectionOptions;
import com.selrobex.drasator.icv.AbstractValidationReporter;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ICV;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.ValidationReporter;
import com.selrobex.drasator.icv.api.AbstractICVConnection;
import com.selrobex.drasator.icv.api.ICVConnection;
import com.selrobex.drasator.icv.shacl.NodeShape;
import com.selrobex.drasator.icv.shacl.SHACL;
import com.selrobex.drasator.icv.shacl.ShaclConstraint;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.icv.shacl.ValidationResultReader;
import com.selrobex.drasator.icv.shacl.validator.ShaclUtils;
import com.selrobex.drasator.protocols.http.client.ApacheHttp;
import com.selrobex.drasator.protocols.http.client.Client;
import com.selrobex.drasator.protocols.http.client.HttpClient;
import com.selrobex.drasator.protocols.http.client.HttpConnection;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFParsers;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.vocabs.RDF;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;

final class ICVHttpConnection extends AbstractICVConnection implements ICVConnection {

	ICVHttpConnection(final HttpConnection theConnection) {
		super(theConnection);
	}

	@Override
	protected HttpConnection getConnection() {
		return (HttpConnection) super.getConnection();
	}

	/**
	 * Runs assertOpen before returning the connection, so getConstraints checks for a closed
	 * connection before building any request.
	 */
	HttpConnection getOpenConnection() throws DrasatorException {
		assertOpen("Connection is closed");

		return (HttpConnection) super.getConnection();
	}

	@Override
	public Set<Constraint> getConstraints() throws DrasatorException {
		HttpClient aAPI = getOpenConnection().getClient();

		final String uri = aAPI.url("icv");

		final HttpGet get = new HttpGet(uri);
		// Turtle is only requested here; readConstraints still chooses the parser from the
		// Content-Type the server actually returns.
		get.addHeader("Accept", RDFFormats.TURTLE.defaultMimeType());

		HttpResponse aResponse = null;
		try {
			aResponse = aAPI.execute(get);

			final HttpEntity aEntity = aResponse.getEntity();

			final Header aContentType = aEntity.getContentType();

			// A response without a Content-Type header passes null as the type.
			return readConstraints(aContentType == null ? null : aContentType.getValue(),
			                       aEntity.getContent());
		}
		catch (Exception e) {
			// DrasatorException, other runtime exceptions and errors are rethrown as they are; only
			// checked exceptions get wrapped below.
			Throwables.propagateIfPossible(e, DrasatorException.class);

			// Checked exceptions, such as I/O failures, are wrapped together with the operation
			// name.
			throw Client.toDrasatorException("get constraints", e);
		}
		finally {
			// Runs on every path; by this point readConstraints has already closed the content
			// stream.
			ApacheHttp.HttpResponses.consumeQuietly(aResponse);
		}
	}

	@Override
	public CloseableIterator<BindingSet> getViolationBindings(Collection<IRI> theActiveGraphs, Constraint... theConstraints)
			throws DrasatorException {
		Preconditions.checkNotNull(theActiveGraphs, "Graphs cannot be null");
		// An empty constraint array passes this check and is sent as an empty list.
		Preconditions.checkNotNull(theConstraints, "Constraints cannot be null");

		Options options = Options.create()
			.set(ValidationOptions.CONSTRAINTS, Arrays.asList(theConstraints))
			.set(ValidationOptions.GRAPHS, theActiveGraphs);

		// The whole validation is expressed as one SELECT query whose bindings describe the
		// violations; the iterator wraps its live result.
		String query = ShaclUtils.createValidateServiceSelectQuery(options);
		return new TupleQueryResultIterator(select(query, "http://api.drasator.com/").execute());
	}

	private Set<Constraint> readConstraints(final String theContentType, final InputStream theContent) throws DrasatorException {
		// Falls back to Turtle when the MIME type is not recognized, so a reply with an unknown
		// type is still parsed as Turtle.
		RDFFormat aFormat = RDFFormats.forMime(theContentType).orElse(RDFFormats.TURTLE);

		try {
			Set<Statement> aStatements = RDFParsers.read(theContent, aFormat);
			
			// Because orElse takes an already computed value, ICV.constraintsFromGraph runs even
			// when a SHACL shape is found, and its result is then discarded.
			return readShaclConstraint(aStatements)
			    .map(Collections::singleton)
			    .orElse(ICV.constraintsFromGraph(aStatements));
		}
		catch (IOException e) {
			throw new DrasatorException("Error getting content in response to validate", e);
		}
		catch (InvalidRDF e) {
			throw new DrasatorException("Parse error reading constraints", e);
		}
		finally {
			try {
				// The stream is closed whatever happened. A close failure is only logged, so it
				// cannot replace the result or the original exception.
				theContent.close();
			}
			catch (IOException e) {
				LOGGER.error("There was an error closing the stream containing the constraints", e);
			}
		}
	}
	
  /**
   * Recognizes only a graph of exactly one triple. The triple {ex:S rdf:type sh:Shape} on its own
   * yields a ShaclConstraint for ex:S, but the same triple alongside any second statement yields
   * empty.
   */
  private Optional<Constraint> readShaclConstraint(Set<Statement> theStatements) {
    if (theStatements.size() == 1) {
      Statement aStmt = theStatements.iterator().next();
      Resource s = aStmt.subject();
      IRI p = aStmt.predicate();
      Value o = aStmt.object();
      if (p.equals(RDF.TYPE) && o.equals(SHACL.Shape)) {
        return Optional.of(new ShaclConstraint(new NodeShape(s)));
      }
    }
    return Optional.empty();
  }

	@Override
	public StatementIterator getValidationReport(final Collection<IRI> theActiveGraphs, final Options theOptions, Constraint... theConstraints)
			throws DrasatorException {
		Preconditions.checkNotNull(theActiveGraphs, "Graphs cannot be null");
		Preconditions.checkNotNull(theConstraints, "Constraints cannot be null");

		// GRAPHS is set on the result of copy(), not on theOptions; the caching flag below is
		// still read from theOptions.
		Options aOptions = theOptions.copy()
		                             .set(ValidationOptions.GRAPHS, theActiveGraphs);

		// With no constraints passed, CONSTRAINTS stays as theOptions had it. Every reporter call
		// below relies on this.
		if (theConstraints.length > 0) {
			aOptions.set(ValidationOptions.CONSTRAINTS, Arrays.asList(theConstraints));
		}

		GraphQuery aQuery = graph(ShaclUtils.createValidateQuery(aOptions));
		// When caching is not enabled in the caller's options, this hint tells the query not to
		// use a cached dataset.
		if (!theOptions.is(CacheConnectionOptions.CACHING_ENABLED)) {
			aQuery.hint("cached.dataset.name", "none");
		}
		return new GraphQueryResultIterator(aQuery.execute());
	}

	@Override
	public ValidationReporter reporter() {
		return new AbstractValidationReporter() {
			@Override
			public StatementIterator report(Options options) {
				// Graphs come from the options and no constraints are passed, so the constraints
				// are chosen only by what the options carry.
				return ICVHttpConnection.this.getValidationReport(options.get(ValidationOptions.GRAPHS), options);
			}

			@Override
			protected void report(Options options, RDFHandler handler) throws DrasatorException {
				// The report iterator is closed once every statement has reached the handler, or
				// earlier if the handler throws.
				try (StatementIterator report = report(options)) {
					report.forEachRemaining(handler::handle);
				}
			}

			@Override
			protected CloseableIterator<ValidationResult> results(Options options) {
        // Wraps the open report iterator in a ValidationResultReader, which yields the results.
        return new ValidationResultReader(report(options));
      }

		};
	}
}
