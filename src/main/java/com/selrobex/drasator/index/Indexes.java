package com.selrobex.drasator.index;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Options;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.cancellation.DummyCancellationPoint;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.MemoryStatementSource;
import com.selrobex.common.rdf.impl.StreamStatementSources;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.metadata.Metadata;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.filter.Expressions;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.vocabs.RDF;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;

import shadow.com.google.common.google.common.base.Function;

public final class Indexes {

	private Indexes() {
		// Thrown rather than left empty, so that even a reflective call cannot create an instance.
		throw new AssertionError();
	}

	/**
	 * Clear all the statements in the {@link IndexConnection}
	 *
	 * @param theConnection the connection to clear
	 */
	public static void clear(final IndexConnection theConnection, final CancelCheck theCheck) throws IndexException {
		// try-with-resources closes the writer before either the rollback or the commit runs.
		theConnection.begin(theCheck);
		try (IndexWriter aWriter = theConnection.getWriter()) {
			aWriter.clear();
		}
		catch (IndexException ie) {
			theConnection.rollback();
			throw ie;
		}

		theConnection.commit();
	}

	/**
	 * Clear all the statements in the {@link Index}
	 *
	 * @param theIndex the index to clear
	 */
	public static void clear(final Index theIndex, CancelCheck theCheck) throws IndexException {
		try (IndexConnection aConn = theIndex.openConnection()) {
			clear(aConn, theCheck);
		}
	}

	/**
	 * Returns the estimated number of statements in the given context
	 *
	 * @param theReader
	 *           the {@link IndexReader}
	 * @param theContext
	 *           the context
	 * @param theCheck
	 *           the {@link CancelCheck}
	 * @return the estimated size
	 */
	public static long estimatedContextSize(final IndexReader theReader, final long theContext, final CancelCheck theCheck) {
		// Only the context is fixed; subject, predicate and object are all variables. If the
		// estimate is fractional, the cast drops the fraction, so 12.7 becomes 12.
		return (long) theReader.getStatistics()
		                .getTriplePatternStatistics()
		                .estimate(theReader,
		                          Expressions.variable(SUBJECT_VAR_NAME),
		                          Expressions.variable(PREDICATE_VAR_NAME),
		                          Expressions.variable(OBJECT_VAR_NAME),
		                          QuadContexts.of(theContext),
		                          theCheck)
		                .value();
	}

	/**
	 * Remove all statements in the specified context from the given {@link IndexConnection}
	 *
	 * @param theConnection the connection
	 * @param theContext the context to remove
	 */
	public static void removeContext(final IndexConnection theConnection, final Resource theContext) throws IndexException {
		try (IndexWriter aWriter = theConnection.getWriter()) {
			removeContext(aWriter, theContext);
		}
	}

	/**
	 * Remove all statements in the specified context
	 *
	 * @param theWriter
	 *            the index
	 * @param theContext
	 *            the context to clear
	 * @throws IndexException
	 *             if there is a problem
	 */
	public static void removeContext(final IndexWriter theWriter, final Resource theContext) throws IndexException {
		// The reader stays open until the update has drained the quad iterator, because the
		// iterator's try block is nested inside it.
		try (IndexReader aReader = theWriter.getReader()) {
			// A null context maps to -1, so a null argument removes the default graph, not every
			// graph.
			long aContextID = mapValue(theContext, aReader.getMappings(), -1L);
			try (final CloseableIterator<Quad> it = find(theWriter, aReader, (Resource) null, null, null, QuadContexts.of(aContextID))) {
				// The writer also serves as the cancel check, both here and in the find above. The
				// estimate is handed to remove as the expected number of removals.
				long aEstimatedSize = Indexes.estimatedContextSize(aReader, aContextID, theWriter);
				IndexUpdaters.update(theWriter.remove(aEstimatedSize), it);
			}
		}
	}

	/**
	 * Returns the RDF statements optionally matching the given pattern in the {@link IndexReader}
	 *
	 * @param theReader the index
	 * @return the statements
	 */
	public static CloseableIterator<Statement> statements(final IndexReader theReader) {
		// Contexts.LOCAL maps to id -2; with subject, predicate and object all null, every
		// statement under that selector is returned.
		return statements(theReader, null, null, null, Contexts.LOCAL, true);
	}

	/**
	 * Returns the RDF statements for the given quads matching the given pattern in the {@link IndexReader}
	 *
	 * @param theDict the dictionary
	 * @param theQuads the Quads
	 * @return the statements for the quads
	 */
	public static CloseableIterator<Statement> statements(final MappingDictionary theDict, final CloseableIterator<Quad> theQuads) {
		return statements(theDict, theQuads, true);
	}

	/**
	 * Returns the RDF statements for the given quads matching the given pattern in the {@link IndexReader}
	 *
	 * @param theDict the dictionary
	 * @param theQuads the Quads
	 * @param theUseCache whether to used the mapping cache
	 * @return the statements for the quads
	 */
	public static CloseableIterator<Statement> statements(final MappingDictionary theDict, final CloseableIterator<Quad> theQuads, final boolean theUseCache) {
		return CloseableIterator.transform(theQuads, Mappings.toStatements(theDict, theUseCache));
	}

	/**
	 * Find all the quads in the given IndexConnection with the given pattern in the given graphs
	 *
	 * @param theCheck the {@link CancelCheck}
	 * @param theConn the connection
	 * @param theSubj the subject
	 * @param thePred the predicate
	 * @param theObj the object
	 * @param theContexts the graphs to use
	 * @return the matching quads
	 */
	public static CloseableIterator<Quad> find(final CancelCheck theCheck, final IndexConnection theConn, final long theSubj, final long thePred,
	                                           final long theObj, final QuadContexts theContexts) {
		final IndexReader aReader = theConn.getReader();

		// The reader backs the returned iterator, so it is closed when the iterator is closed, or
		// at once if the search cannot be started.
		try {
			return CloseableIterator.onClose(find(theCheck, aReader, theSubj, thePred, theObj, theContexts), () -> IndexUtils.closeQuietly(aReader));
		}
		catch (RuntimeException e) {
			IndexUtils.closeQuietly(aReader);
			throw e;
		}
	}

	/**
	 * Return whether there are any quads in the given {@link IndexReader} index with the given pattern and graphs
	 *
	 * @param theIndex the index to search
	 * @param theSubj the subject to match
	 * @param thePred the predicate to match
	 * @param theObj the object to match
	 * @param theContext the context to match
	 * @return whether any quads match
	 */
	public static boolean ask(final IndexReader theIndex, final long theSubj, final long thePred, final long theObj, final QuadContexts theContext) {
		// Runs with the dummy cancel check, so it cannot be cancelled; only the first element is
		// probed.
		try (CloseableIterator<Quad> i = find(CancelCheck.DUMMY, theIndex, theSubj, thePred, theObj, theContext)) {
			return i.hasNext();
		}
	}

	/**
	 * Find all the quads in the given index with the given pattern in the given graphs
	 *
	 * @param theCheck the {@link CancelCheck}
	 * @param theIndex the index
	 * @param theSubj the subject
	 * @param thePred the predicate
	 * @param theObj the object
	 * @param theContexts the graphs to use
	 * @return the matching quads
	 */
	public static SkippingIterator<Quad> find(final CancelCheck theCheck, final IndexReader theIndex,
	                                          final long theSubj, final long thePred, final long theObj,
	                                          final QuadContexts theContexts) {

		// Zero ids become variables; any other id becomes a constant.
		QueryTerm s = createVar(SUBJECT_VAR_NAME, theSubj);
		QueryTerm p = createVar(PREDICATE_VAR_NAME, thePred);
		QueryTerm o = createVar(OBJECT_VAR_NAME, theObj);

		return find(theCheck, theIndex, s, p, o, theContexts);
	}

	/**
	 * Create a query term node for the given field; an id of 0 yields a variable
	 * @param theName the name for the field
	 * @param theID the id to use for this field
	 * @return the query term
	 */
	private static QueryTerm createVar(int theName, long theID) {
		// Zero becomes a variable; every other id, negative ones included, becomes a constant that
		// always carries RDF.VALUE. So id 42 gives constant(RDF.VALUE, 42), and terms built here
		// differ only in their id.
		Value aValue = theID != 0L ? RDF.VALUE : null;
		return aValue == null ? Expressions.variable(theName) : Expressions.constant(aValue, theID);
	}

	/**
	 * Find all the quads in the given IndexReader with the given pattern in the given context
	 *
	 * @param theCheck the {@link CancelCheck}
	 * @param theIndex the index
	 * @param theSubj the subject
	 * @param thePred the predicate
	 * @param theObj the object
	 * @param theContext the context to use
	 * @return the matching quads
	 */
	public static CloseableIterator<Quad> find(final CancelCheck theCheck, final IndexReader theIndex, final Resource theSubj, final IRI thePred, final Value theObj, final Resource theContext) {
		MappingDictionary aDict = theIndex.getMappings();
		// A null context maps to -1, the default graph.
		return find(theCheck, theIndex, theSubj, thePred, theObj, QuadContexts.of(mapValue(theContext, aDict,
		                                                                                   -1L)));
	}

	/**
	 * Find all the quads in the given IndexReader with the given pattern in the given graphs
	 *
	 * @param theCheck the {@link CancelCheck}
	 * @param theIndex the index
	 * @param theSubj the subject
	 * @param thePred the predicate
	 * @param theObj the object
	 * @param theContexts the graphs to use
	 * @return the matching quads
	 */
	public static CloseableIterator<Quad> find(final CancelCheck theCheck, final IndexReader theIndex, final Resource theSubj, final IRI thePred, final Value theObj, final QuadContexts theContexts) {
		MappingDictionary aDict = theIndex.getMappings();

		// Null values become variables. Non-null ones go through mapValue, so the 0L default is
		// never reached on this path, but the context selector ids still apply in these positions.
		QueryTerm s = createVar(SUBJECT_VAR_NAME, theSubj, aDict, 0L);
		QueryTerm p = createVar(PREDICATE_VAR_NAME, thePred, aDict, 0L);
		QueryTerm o = createVar(OBJECT_VAR_NAME, theObj, aDict, 0L);

		return find(theCheck, theIndex, s, p, o, theContexts);
	}

	/**
	 * Returns the RDF statements optionally matching the given pattern in the {@link IndexReader}
	 *
	 * @param theIndex  the index
	 * @param theSubj   the subject to match
	 * @param thePred   the predicate to match
	 * @param theObj    the object to match
	 * @param theContext   the node to match
	 * @return          the statements
	 */
	public static CloseableIterator<Statement> statements(final IndexReader theIndex, final Resource theSubj, final IRI thePred, final Value theObj, final Resource theContext) {
		return statements(theIndex, theSubj, thePred, theObj, theContext, true);
	}

	/**
	 * Returns the RDF statements optionally matching the given pattern in the {@link IndexReader}
	 *
	 * @param theIndex  the index
	 * @param theSubj   the subject to match
	 * @param thePred   the predicate to match
	 * @param theObj    the object to match
	 * @param theContext   the node to match
	 * @return          the statements
	 */
	public static CloseableIterator<Statement> statements(final IndexReader theIndex, final Resource theSubj, final IRI thePred, final Value theObj, final Resource theContext, final boolean theUseCache) {
		MappingDictionary aDict = theIndex.getMappings();
		// As in find, a null context selects the default graph (-1), not all graphs.
		return statements(theIndex, theSubj, thePred, theObj, QuadContexts.of(mapValue(theContext, aDict, -1L)), theUseCache);
	}

	/**
	 * Returns the RDF statements optionally matching the given pattern in the {@link IndexReader}
	 *
	 * @param theIndex         the index
	 * @param theSubj the subject to match
	 * @param thePred the predicate to match
	 * @param theObj the object to match
	 * @param theContexts the nodes to match
	 * @return the statements
	 */
	public static CloseableIterator<Statement> statements(final IndexReader theIndex, final Resource theSubj, final IRI thePred, final Value theObj, final QuadContexts theContexts) {
		return statements(theIndex, theSubj, thePred, theObj, theContexts, true);
	}

	/**
	 * Returns the RDF statements optionally matching the given pattern in the {@link IndexReader}
	 *
	 * @param theIndex         the index
	 * @param theSubj the subject to match
	 * @param thePred the predicate to match
	 * @param theObj the object to match
	 * @param theContexts the nodes to match
	 * @return the statements
	 */
	public static CloseableIterator<Statement> statements(final IndexReader theIndex, final Resource theSubj, final IRI thePred, final Value theObj, final QuadContexts theContexts, final boolean theUseCache) {
		MappingDictionary aDict = theIndex.getMappings();

		QueryTerm s = createVar(SUBJECT_VAR_NAME, theSubj, aDict, 0L);
		QueryTerm p = createVar(PREDICATE_VAR_NAME, thePred, aDict, 0L);
		QueryTerm o = createVar(OBJECT_VAR_NAME, theObj, aDict, 0L);

		// This path always uses the dummy cancel check, so it cannot be cancelled.
		return statements(aDict, find(CancelCheck.DUMMY, theIndex, s, p, o, theContexts), theUseCache);
	}

	/**
	 * Create a query term node for the given value
	 * @param theName the name for the node
	 * @param theValue the value
	 * @param theDict the dictionary
	 * @param theDefault the default
	 * @return the query term
	 */
	private static QueryTerm createVar(int theName, Value theValue, MappingDictionary theDict, long theDefault) {
		// theDefault is never consulted here, because null values return a variable before
		// mapValue is called.
		return theValue == null ? Expressions.variable(theName) : Expressions.constant(theValue, mapValue(theValue, theDict, theDefault));
	}

	/**
	 * Map a value, using the default if the Value is null, translating if it's a special context node
	 * @param theValue the value to map
	 * @param theDict the dictionary
	 * @param theDefault the default to use
	 * @return the mapping
	 */
	private static long mapValue(Value theValue, MappingDictionary theDict, long theDefault) {
		// The checks run in this order so the three selector constants get fixed ids before any
		// dictionary lookup: DEFAULT is -1, NAMED is 0, LOCAL is -2. Every other value takes its
		// dictionary id. createVar calls this too, so the same ids apply in subject, predicate and
		// object positions.
		if (theValue == null) {
			return theDefault;
		}
		else if (theValue.equals(Contexts.DEFAULT)) {
			return -1L;
		}
		else if (theValue.equals(Contexts.NAMED)) {
			return 0L;
		}
		else if (theValue.equals(Contexts.LOCAL)) {
			return -2L;
		}
		else {
			return theDict.getID(theValue);
		}
	}

	/**
	 * Return whether there are multiple active contexts in the database
	 */
	public static boolean multipleContexts(IndexReader theIndexReader, CancelCheck theCheck) {
		// An index without a context index counts as single-context.
		ContextIndex ctxIdx = theIndexReader.getContextIndex();
		return ctxIdx != null && !ctxIdx.hasSingleContext(theCheck);
	}

	/**
	 * Returns an iterator of quads in the index. Takes three query terms, a {@link QuadContexts}
	 * and a {@link CancelCheck}. An index of -3 on any term, or on every graph, yields an empty iterator.
	 */
	public static SkippingIterator<Quad> find(final CancelCheck theCheck, final IndexReader theIndexReader,
	                                          final QueryTerm s, final QueryTerm p,
	                                          final QueryTerm o, final QuadContexts c) {
		// A -3 id on subject, predicate or object returns an empty iterator at once, before any
		// order is chosen or the index is read.
		if (s.getIndex() == -3L || p.getIndex() == -3L || o.getIndex() == -3L || invalidGraphs(c)) {
			return SkippingIterators.emptyIterator();
		}

		// All three variable names are projected, so order selection sees subject, predicate and
		// object as outputs.
		PlanVarInfo aVars = PlanVarInfo.builder()
				.addToProjection(s.getName())
				.addToProjection(p.getName())
				.addToProjection(o.getName())
				.build();


		// No context term is passed. The last argument is true when there is no context index or
		// it reports a single context.
		IndexOrder aOrder = PlanUtil.selectOrder(theIndexReader.getOrders(),
		                                         s, p, o,
		                                         null,
		                                         toActiveGraph(c.included),
		                                         SortType.UNSORTED,
		                                         aVars,
		                                         !multipleContexts(theIndexReader, theCheck))
				.getIndexOrder();

		// The ids are fed as subject, predicate, object whatever order was selected; the contexts
		// from c restrict the graphs read.
		return IteratorBuilder
				.create(theIndexReader, aOrder, theCheck)
		    .first(s.getIndex())
		    .second(p.getIndex())
		    .third(o.getIndex())
		    .contexts(c)
		    .iterator();
	}

	/**
	 * Returns true when every included graph id is -3, and also when the array is empty, because
	 * the loop then never runs. In both cases find returns an empty iterator. A single id other
	 * than -3 among them keeps the search going.
	 */
	private static boolean invalidGraphs(QuadContexts theGraphs) {
		for (long aCxt : theGraphs.included) {
			if (aCxt != -3L) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Builds the dataset that is handed only to order selection in find; the QuadContexts given to
	 * the iterator builder decide which graphs are read. Arrays.equals compares element by
	 * element, so the same ids in another order fall through to the last branch.
	 */
	private static ScopedDataset toActiveGraph(long[] theGraphs) {
		if (Arrays.equals(theGraphs, ID.ALL_GRAPHS)) {
			return new ScopedDataset(QueryDataset.ALL_LOCAL, QueryDataset.Scope.Default);
		}
		else if (Arrays.equals(theGraphs, ID.NO_CONTEXT_GRAPHS)) {
			return new ScopedDataset(QueryDataset.DEFAULT, QueryDataset.Scope.Default);
		}
		else if (Arrays.equals(theGraphs, ID.ALL_NAMED_GRAPHS)) {
			return new ScopedDataset(QueryDataset.ALL_LOCAL, QueryDataset.Scope.Named);
		}
		else {
			// Any graph list outside the three known shapes is described as a single named graph;
			// the IRI is never mapped to an id here.
			return new ScopedDataset(QueryDataset.builder().namedGraphs(Values.iri("urn:a")).build(),
			                         QueryDataset.Scope.Named);
		}
	}

	/**
	 * The statement's own context is used; a null context maps to -1, so only the default graph is
	 * searched.
	 */
	public static boolean contains(final IndexReader theIndex, final Statement theStatement) {
		try (CloseableIterator<Quad> aCloseableIterator = find(new DummyCancellationPoint(), theIndex, theStatement.subject(), theStatement.predicate(), theStatement.object(), theStatement.context())) {
			return aCloseableIterator.hasNext();
		}
	}

	public static boolean contains(final CancelCheck theCheck, final IndexReader theIndexReader,
	                               final QueryTerm s, final QueryTerm p,
	                               final QueryTerm o, final QuadContexts c) {
		try (SkippingIterator<Quad> iter = find(theCheck, theIndexReader, s, p, o, c)) {
			return iter.hasNext();
		}
	}


	private static void add(final IndexWriter theIndex, final RDFFormat theFormat, final InputStream theStream) throws IOException, IndexException {
		add(theIndex, theFormat, theStream, null);
	}

	public static void add(final IndexWriter theIndex, final RDFFormat theFormat, final String theInput, final Resource theContext) throws IOException, IndexException {
		add(theIndex, theFormat, toStream(theInput), theContext);
	}

	private static void add(final IndexWriter theIndex, final RDFFormat theFormat, final InputStream theStream, final Resource theContext) throws IOException, IndexException {
		// Strict parser settings apply unless a config is supplied.
		add(theIndex, theFormat, theStream, theContext, ParserConfigs.strict());
	}

	private static void add(final IndexWriter theIndex, final RDFFormat theFormat, final InputStream theStream, final Resource theContext, final Options theConfig) throws IOException, IndexException {
		add(theIndex, StreamStatementSources.oneTime(theConfig).create(theFormat, theStream, theContext));
	}

	public static void add(final IndexConnection theConn, final StatementSource theStmtSource) throws IndexException {
		// No begin or commit here; the caller owns the transaction, unlike add(Index,
		// StatementSource).
		try (IndexWriter aWriter = theConn.getWriter()) {
			add(aWriter, theStmtSource);
		}
	}

	/**
	 * Add the statements from the given source to the given writer
	 *
	 * @param theIndex the writer to update
	 * @param theStmtSource the source of statements
	 * @throws IndexException if there is an error
	 */
	public static void add(final IndexWriter theIndex, final StatementSource theStmtSource) throws IndexException {
		theIndex.add(theStmtSource);
	}

	/**
	 * Add the statements in the given graph to the index writer
	 *
	 * @param theIndex the writer to use
	 * @param theGraph the statements
	 */
	public static void add(final IndexWriter theIndex, final Iterable<Statement> theGraph) throws IndexException {
		add(theIndex, new MemoryStatementSource(theGraph));
	}

	/**
	 * Remove all the statements in the source from the index
	 *
	 * @param theIndex the writer to use
	 * @param theStmtSource the source of statements to remove
	 * @throws IndexException if there is an error
	 */
	public static void remove(final IndexWriter theIndex, final StatementSource theStmtSource) throws IndexException {
		theIndex.remove(theStmtSource);
	}

	public static void remove(final IndexWriter theIndex, final Iterable<Statement> theGraph) throws IndexException {
		remove(theIndex, new MemoryStatementSource(theGraph));
	}

	public static void remove(final IndexConnection theConn, final StatementSource theStmtSource) throws IndexException {
		// The commit runs only after the try block has closed the writer.
		theConn.begin();
		try (IndexWriter aWriter = theConn.getWriter()) {
			remove(aWriter, theStmtSource);
		}
		theConn.commit();
	}

	public static void remove(final IndexConnection theConn, final Resource theSubj, final IRI thePred, final Value theObj, final Resource theContext) throws IndexException {
		// Resources close in reverse order: writer, then quads, then reader. A null context maps
		// to -1, so only the default graph is searched.
		try (IndexReader aReader = theConn.getReader();
		     CloseableIterator<Quad> aQuads = find(new DummyCancellationPoint(), aReader, theSubj, thePred, theObj, theContext);
		     IndexWriter aWriter = theConn.getWriter()) {

			IndexUpdaters.update(aWriter.remove(), aQuads);
		}
	}

	public static void add(final Index theIndex, final Set<Statement> theGraph) throws IndexException {
		add(theIndex, new MemoryStatementSource(theGraph));
	}

	/**
	 * Convert the given string into an input stream
	 *
	 * @param theInput the input to convert
	 * @return the input stream
	 */
	private static InputStream toStream(final String theInput) {
		// The string is encoded with the JVM default charset, so the bytes the parser reads depend
		// on the platform.
		return new ByteArrayInputStream(theInput.getBytes(Charset.defaultCharset()));
	}

	private static InputStream toStream(final Path thePath) throws IOException {
		return new BufferedInputStream(Files.newInputStream(thePath));
	}

	public static void add(final Index theIndex, final RDFFormat theFormat, final String theInput) throws IOException, IndexException {
		add(theIndex, theFormat, toStream(theInput));
	}

	public static void add(final Index theIndex, final RDFFormat theFormat, final Path thePath) throws IOException, IndexException {
		try (InputStream aStream = toStream(thePath)) {
			add(theIndex, theFormat, aStream);
		}
	}

	private static void add(final Index theIndex, final RDFFormat theFormat, final InputStream theStream) throws IOException, IndexException {
		add(theIndex, theFormat, theStream, ParserConfigs.strict());
	}

	public static void add(final Index theIndex, final RDFFormat theFormat, final String theInput, final Options theConfig) throws IOException, IndexException {
		add(theIndex, theFormat, toStream(theInput), theConfig);
	}

	private static void add(final Index theIndex, final RDFFormat theFormat, final InputStream theStream, final Options theConfig) throws IOException, IndexException {
		add(theIndex, StreamStatementSources.oneTime(theConfig).create(theFormat, theStream, null));
	}

	public static void add(final Index theIndex, final RDFFormat theFormat, final File theFile) throws IOException, IndexException {
		add(theIndex, theFile, theFormat, null);
	}

	public static void add(final Index theIndex, final File theFile) throws IOException, IndexException {
		add(theIndex, theFile, null);
	}

	public static void add(final Index theIndex, final File theFile,
	                       final Resource theContext) throws IOException, IndexException {
		// The format comes from the file extension and falls back to TriG when none is recognised.
		add(theIndex, theFile,
		    RDFFormats.forFile(theFile.toPath()).orElse(RDFFormats.TRIG),
		    theContext);
	}

	public static void add(final Index theIndex, final File theFile,
	                       final RDFFormat theFormat,
	                       final Resource theContext) throws IOException, IndexException {
		// The one-time source is closed after the add, whether or not the add fails.
		try (StatementSource aSource = StreamStatementSources.oneTime().create(theFormat,
		                                                                       theFile,
		                                                                       theContext)) {
			add(theIndex, aSource);
		}
	}

	/**
	 * Store the statements specified by a {@link StatementSource} in the index within a single transaction.
	 *
	 * @param theIndex     the index
	 * @param theSource    the source of the statements
	 */
	public static void add(final Index theIndex, final StatementSource theSource) throws IndexException {
		// All statements from the source go into one transaction. Any exception, runtime ones
		// included, triggers a rollback and is rethrown, and the connection is closed afterwards.
		try (IndexConnection aConn = theIndex.openConnection()) {
			aConn.begin();
			try {
				add(aConn, theSource);
				aConn.commit();
			} catch (final Exception e) {
				IndexUtils.rollbackAndRethrow(aConn, e);
			}
		}
	}

	public static void update(final IndexUpdater<Quad> aUpdater, final StatementSource mSource,
	                          final Function<Statement, Quad> theMapper) throws IndexException {
		// finish runs only after every statement has been passed to the updater; if one fails,
		// finish is skipped but the iterator still closes.
		try (StatementIterator aStmtIter = mSource.statements()) {
			while (aStmtIter.hasNext()) {
				final Statement aStmt = aStmtIter.next();
				aUpdater.value(theMapper.apply(aStmt));
			}

			aUpdater.finish();
		}
		catch (final Exception e) {
			// Every failure, an IndexException included, is wrapped in a new IndexException.
			throw new IndexException(e);
		}
	}

	public static <V> void setOption(final Index theIdx,
	                                        final MetaProperty<V> theProperty,
	                                        final V theValue) throws IndexException {
			// The options are copied and only the copy is changed, so the index's metadata stays
			// as it was until updateMetadata replaces it.
			final Metadata aIdxMeta = theIdx.getOptions().copy();
			aIdxMeta.set(theProperty, theValue);

			theIdx.updateMetadata(aIdxMeta);

	}

	/**
	 * The three variable names must stay distinct, since find projects all three.
	 */
	private static final int SUBJECT_VAR_NAME = 1;
	private static final int PREDICATE_VAR_NAME = 2;
	private static final int OBJECT_VAR_NAME = 3;
}
