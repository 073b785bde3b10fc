/*
 * Streams a concise bounded description of a resource by walking outward from it, breadth first,
 * through every graph of the dataset. For each resource taken from the queue, one CONSTRUCT query
 * returns all statements with that resource as subject, keeping their graph. Blank-node objects
 * are queued to be described in turn. If the dataset holds any node typed rdf:Statement, each
 * returned statement also triggers a lookup of matching reification nodes, and new ones are queued
 * too. The queue and visited set are shared with a lazy iterator, so the walk only advances as the
 * caller consumes the stream.
 */
package com.selrobex.drasator.plan.describe;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Disposables;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.drasator.stark.BNode;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.vocabs.RDF;

import java.util.Queue;
import java.util.Set;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Queues;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * <p>The concise bounded description strategy is one of the predefined strategies to calculate a
 * DESCRIBE query.</p>
 */
public final class CBDDescribeStrategy implements DescribeStrategy {

	/**
	 * The static name of this strategy, {@code cbd}
	 */
	public static final String NAME = "cbd";
	/**
	 * Variable names in the queries, without the leading '?', used to bind a resource or a
	 * statement's parts as query parameters.
	 */
	private static final String SUBJECT = "subj";
	private static final String PREDICATE = "pred";
	private static final String OBJECT = "obj";

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public Stream<Statement> describe(QueryFactory theQueryFactory, Dataset theDataset, Resource theValue) throws DrasatorException {
		// Blank nodes and reification nodes are added here when first queued, so cycles among them
		// end the walk rather than looping; the start value itself is never added.
		Set<Resource> aVisited = Sets.newHashSet();
		Queue<Resource> aTodo = Queues.newArrayDeque();
		// Default graphs are folded in as named graphs because every pattern below matches only
		// inside 'graph ?g'. Without this, statements in the default graphs would never be found.
		Dataset aDataset = Datasets.builder().namedGraphs(Iterables.concat(theDataset.defaultGraphs(), theDataset.namedGraphs())).build();

		final String aStatementPattern = "graph ?g { ?subj ?pred ?obj }";
		// One ASK up front decides whether per-statement reification lookups are worth running.
		// Null means none are run, which computeNext checks. The query binds ?subj, ?pred and ?obj
		// to one statement and returns the statement nodes ?s in the same graph.
		final Query<GraphQueryResult> aReificationQuery = checkReification(theQueryFactory, aDataset)
			? theQueryFactory.graph("construct { graph ?g { ?s a rdf:Statement } } where {  graph ?g { ?s a rdf:Statement ; rdf:subject ?subj; rdf:predicate ?pred; rdf:object ?obj } }", "tag:drasator:api:").dataset(aDataset)
			: null;
		// Only ?subj is bound per call, so the query yields every statement of that subject across
		// all graphs.
		final Query<GraphQueryResult> aCBDQuery = theQueryFactory.graph("construct { "
			+ aStatementPattern
			+ " } where { "
			+ aStatementPattern
			+ " }", "tag:drasator:api:").dataset(aDataset);

		// The queue starts with just the described value, which is expanded first.
		aTodo.add(theValue);

		// The iterator is marked as created here and as released in close. Closing the stream must
		// close the result currently being read.
		return Streams.stream(Disposables.markCreated(new CloseableIterator.AbstractCloseableIterator<Statement>() {
			// Starts empty, so the first computeNext falls straight through to polling the queue.
			private CloseableIterator<Statement> mStatements = CloseableIterator.empty();

			@Override
			public void close() {
				Disposables.markReleased(this);
				mStatements.close();
			}

			@Override
			protected Statement computeNext() {
				// Drains the current subject's result before moving to the next queued resource.
				// The loop ends only when both the result and the queue are empty.
				while(true) {
					if (mStatements.hasNext()) {
						Statement aNext = mStatements.next();
						// Queues the statement's blank-node object before returning it, so the
						// walk extends as statements are consumed.
						addToQueue(aNext, aTodo, aVisited);
						if (aReificationQuery != null) {
							// Runs once per returned statement and is closed by try-with-resources
							// before the statement is handed back.
							try(GraphQueryResult aResults = aReificationQuery.parameter(SUBJECT, aNext.subject()).parameter(PREDICATE, aNext.predicate()).parameter(OBJECT, aNext.object()).execute()) {
								while(aResults.hasNext()) {
									final Resource aStatementNode = aResults.next().subject();
									if (aVisited.add(aStatementNode)) {
										aTodo.add(aStatementNode);
									}
								}
							}
						}
						return aNext;
					}

					Resource aNext = aTodo.poll();
					if (aNext == null) {
						return endOfData();
					}

					// The previous subject's result is closed before being replaced. Otherwise
					// every result but the last would stay open.
					mStatements.close();
					mStatements = runCBDQuery(aCBDQuery, aNext);
				}
			}
		}));
	}

	/**
	 * The result is empty-safe: an ASK that yields no value counts as false, so reification
	 * lookups are skipped.
	 */
	private boolean checkReification(QueryFactory theQueryFactory, Dataset theDataset) {
		try (BooleanQueryResult r = theQueryFactory.ask("ask { graph ?g { ?s a <" + RDF.STATEMENT + "> }}", "tag:drasator:api:").dataset(theDataset).execute()) {
			return r.hasNext() ? r.next() : false;
		}
	}

	/**
	 * Wraps the open result so that closing the iterator closes the underlying query result.
	 */
	private CloseableIterator<Statement> runCBDQuery(Query<GraphQueryResult> theCBDQuery, Resource theResource) {
		final GraphQueryResult aResults = theCBDQuery.parameter(SUBJECT, theResource).execute();
		return Disposables.markCreated(new CloseableIterator.AbstractCloseableIterator<Statement>() {
			@Override
			public void close() {
				Disposables.markReleased(this);
				aResults.close();
			}

			@Override
			protected Statement computeNext() {
				if (aResults.hasNext()) {
					return aResults.next();
				}
				else {
					return endOfData();
				}
			}
		});
	}

	/**
	 * Only blank-node objects are followed, and only the first time each is seen. For example, 'a
	 * p _:b' queues _:b, but a later 'c q _:b' does not queue it again.
	 */
	private void addToQueue(Statement theStatement, Queue<Resource> theQueue, Set<Resource> theVisited) {
		// only blank node objects are expanded further
		if (theStatement.object() instanceof BNode && theVisited.add((Resource) theStatement.object())) {
				theQueue.add((Resource) theStatement.object());
		}
	}

	@Override
	public String toString()  {
		return "Describe-CBD";
	}
}
