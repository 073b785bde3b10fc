/*
 * Keeps the four pattern positions in fields and, on each read, builds a fresh select query
 * binding only the set positions as parameters. statements turns each solution into a statement,
 * and ask stops after one solution. Nothing is run until one of them is called, so the positions
 * can be changed between reads.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Getter;
import com.selrobex.drasator.api.ReadQuery;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.stream.Stream;

/**
 * Reads the statements matching a pattern with a SPARQL query over the connection; the set positions of the pattern
 * are bound as parameters of the query. The graph pattern ranges over the local graphs, the default graph with them.
 */
final class GetterImpl implements Getter {

	/**
	 * Its variables s, p, o and c are the names the parameters and bindings use.
	 */
	private static final String QUERY = "select ?s ?p ?o ?c from named <tag:drasator:api:context:local> { graph ?c { ?s ?p ?o } }";

	private final AbstractConnection mConnection;

	private Resource mSubject;

	private IRI mPredicate;

	private Value mObject;

	private Resource mContext;

	GetterImpl(final AbstractConnection theConnection) {
		mConnection = theConnection;
	}

	@Override
	public Getter subject(final Resource theSubject) {
		mSubject = theSubject;
		return this;
	}

	@Override
	public Getter predicate(final IRI thePredicate) {
		mPredicate = thePredicate;
		return this;
	}

	@Override
	public Getter object(final Value theObject) {
		mObject = theObject;
		return this;
	}

	@Override
	public Getter context(final Resource theContext) {
		mContext = theContext;
		return this;
	}

	@Override
	public Stream<Statement> statements() throws DrasatorException {
		// The result stays open while the stream is used and is closed only when the stream is
		// closed.
		final SelectQueryResult aResult = query().execute();
		return aResult.stream()
		              .map(this::toStatement)
		              .onClose(aResult::close);
	}

	@Override
	public boolean ask() throws DrasatorException {
		// One solution is enough to answer, so the query is limited to it.
		try (SelectQueryResult aResult = query().limit(1).execute()) {
			return aResult.hasNext();
		}
	}

	/**
	 * Null fields are left unbound, which leaves those variables free to match anything.
	 */
	private ReadQuery<SelectQueryResult> query() throws DrasatorException {
		final ReadQuery<SelectQueryResult> aQuery = mConnection.select(QUERY);
		if (mSubject != null) {
			aQuery.parameter("s", mSubject);
		}
		if (mPredicate != null) {
			aQuery.parameter("p", mPredicate);
		}
		if (mObject != null) {
			aQuery.parameter("o", mObject);
		}
		if (mContext != null) {
			aQuery.parameter("c", mContext);
		}
		return aQuery;
	}

	private Statement toStatement(final BindingSet theBindings) {
		// A set position is taken from the field rather than the bindings; an unbound c means a
		// default graph statement.
		return Values.statement(mSubject != null ? mSubject : theBindings.resource("s").orElseThrow(),
		                        mPredicate != null ? mPredicate : theBindings.iri("p").orElseThrow(),
		                        mObject != null ? mObject : theBindings.value("o").orElseThrow(),
		                        mContext != null ? mContext : theBindings.resource("c").orElse(Values.DEFAULT_GRAPH));
	}
}
