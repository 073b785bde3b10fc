package com.selrobex.drasator.index;

import com.carrotsearch.hppc.LongArrayList;
import com.carrotsearch.hppc.LongHashSet;
import com.carrotsearch.hppc.LongScatterSet;
import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Streams;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.AbstractSkippingIterator;
import com.selrobex.common.collect.LongIterators;
import com.selrobex.common.collect.SkippingIterable;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.collect.SkippingLongIterator;
import com.selrobex.common.collect.TransformingLongIterator;
import com.selrobex.common.io.Flusher;
import com.selrobex.common.primitives.AbstractSkippingLongIterator;
import com.selrobex.common.primitives.ArrayUtil;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorExecutor;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;
import com.selrobex.drasator.index.statistics.IndexSizeStatistics;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.QueryDatasetTranslators;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.vocabs.RDF;

import java.io.File;
import java.io.Flushable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongPredicate;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;
import java.util.stream.LongStream;

import net.openhft.hashing.LongHashFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;

public final class IndexUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexUtils.class);

    /**
     * Builds a skip target from a node id and a context.
     */
    interface BiLongFunction<T> {
        T apply(long x, long context);
    }

    /**
     * Context count at or above which a wildcard scan over a node-first ternary order runs in one
     * pass instead of per graph.
     */
    static final int NAMED_GRAPH_THRESHOLD = 100;

    private IndexUtils() {
    }

    public static File getDataDir(File theIndexDir) {
        return theIndexDir;
    }

    /**
     * With no error this throws only if the rollback fails.
     */
    public static void rollbackAndRethrow(final IndexConnection conn) {
        rollbackAndRethrow(conn, null);
    }

    /**
     * Returns true only when this call began the transaction, so the caller knows it owns the
     * commit. An open transaction is reused. A begin failure is passed through errMapper and the
     * mapped throwable is thrown.
     */
    public static <T extends Throwable> boolean beginOrThrow(IndexConnection conn, Function<IndexException, T> errMapper) throws T {
        if (conn.isInTransaction()) {
            return false;
        } else {
            try {
                conn.begin();
            } catch (IndexException e) {
                throw errMapper.apply(e);
            }
            return true;
        }
    }

    public static <T extends Throwable> void prepareOrThrow(IndexConnection conn, Function<IndexException, T> errMapper) throws T {
        try {
            conn.prepare();
        } catch (IndexException e) {
            throw errMapper.apply(e);
        }
    }

    public static <T extends Throwable> CommitResult commitOrThrow(IndexConnection conn, Function<IndexException, T> errMapper) throws T {
        try {
            return conn.commit();
        } catch (IndexException e) {
            throw errMapper.apply(e);
        }
    }

    /**
     * Rolls back only an open transaction. A rollback failure is added as suppressed to error, or
     * becomes the error when error is null. Unchecked throwables are rethrown as they are and
     * checked ones are wrapped in DrasatorException. With no error and a successful rollback it
     * returns normally.
     */
    public static void rollbackAndRethrow(final IndexConnection conn, final Throwable error) {
        Throwable result = error;

        try {
            if (conn.isInTransaction()) {
                conn.rollback();
            }
        } catch (Exception e) {
            if (result != null) {
                result.addSuppressed(e);
            } else {
                result = e;
            }
        }

        if (result != null) {
            Throwables.throwIfUnchecked(result);
            throw new DrasatorException(result);
        }
    }

    /**
     * Utility function to compute a hash over the data in the given graphs
     *
     * @param conn the connection
     * @param graphs the graphs to compute the hash over
     * @param check a cancellation check
     * @return the hash value for the data
     * @see #computeHash(IndexConnection, long[], CancelCheck)
     */
    public static String computeHash(IndexConnection conn, Collection<IRI> graphs, CancelCheck check) {
        QuadContexts graphIDs = QueryDatasetTranslators.basic().translate(QueryDataset.of(graphs), QueryDataset.Scope.Default, conn.getMappings());
        // Wildcard graph sets are rejected; only explicit ids are hashed.
        Preconditions.checkArgument(!graphIDs.isWildcard(), "Computing hashes over wildcard graphs is not supported");
        return computeHash(conn, graphIDs.included, check);
    }

    /**
     * Utility function to compute a hash over the given graph ids.
     *
     * @param conn the connection
     * @param graphs the graphs to compute the hash over
     * @param check a cancellation check
     * @return the hash value for the particular graphs
     * @see #computeHash(IndexConnection, Collection, CancelCheck)
     */
    public static String computeHash(IndexConnection conn, long[] graphs, CancelCheck check) {
        return read(conn, reader -> {
            // PSO is preferred, but selectOrder may settle on another available order.
            final IndexOrder idxOrder = IndexOrders.selectOrder(reader, IndexOrder.PSO);
            try (SkippingIterator<Quad> quads = IteratorBuilder.create(reader, idxOrder, check)
                                                               .contexts(QuadContexts.of(graphs))
                                                               .iterator();
                 CloseableIterator<Statement> stmts = Indexes.statements(conn.getMappings(), quads)) {
                return computeHash(stmts);
            }
        });
    }

    public static String computeHash(Iterator<Statement> i) {
        final ValueHasher hasher = new ValueHasher(LongHashFunction.xx());

        while (i.hasNext()) {
            final Statement s = i.next();
            hasher.hash(s);
        }

        // Long.toHexString does not pad, so the result has 1 to 16 lowercase hex digits.
        return Long.toHexString(hasher.hash());
    }

    /**
     * The open transaction is rolled back whether action succeeds or fails. Any throwable from
     * action is rethrown after the rollback.
     */
    public static void doAndRollback(IndexConnection idxConn, RunAction action) {
        Throwable err = null;
        try {
            action.run();
        } catch (Throwable t) {
            err = t;
        } finally {
            rollbackAndRethrow(idxConn, err);
        }
    }

    public interface RunAction {
        void run() throws IndexException;
    }

    /**
     * Start a transaction, if there isn't already one being run in this thread.
     */
    public static boolean initTx(IndexConnection theConnection) throws IndexException {
        // This is the reverse of beginOrThrow's result: true means a transaction was already open
        // and the caller must not commit it.
        boolean aInTx = theConnection.isInTransaction();
        if (!aInTx) {
            theConnection.begin(CancelCheck.DUMMY);
        }
        return aInTx;
    }

    /**
     * Take in a consumer that function that reads data and returns an object of the generified type {@code O}.
     * This encapsulates getting the reader and ensuring its closed.
     */
    public static <O> O read(IndexConnection theConn, Function<IndexReader, O> theConsumer) {
        // The reader is closed inside the transaction, before doInTx commits it.
        return doInTx(theConn,  theIndexConnection -> {
            try (IndexReader aReader = theIndexConnection.getReader()) {
                return theConsumer.apply(aReader);
            }
        });
    }

    /**
     * Performs the {@code theConsumer} against the given {@code theConn}.
     * If a transaction is already open, it simply uses it, and doesn't close the transaction; if one is not open,
     * then it starts one before the {@code theConsumer} and commits it after the {@code theConsumer} is done.
     */
    public static <O> O doInTx(IndexConnection theConn, IndexTask<O> theConsumer) {
        return doInTx(theConn, CancelCheck.DUMMY, theConsumer);
    }

    /**
     * Performs the {@code theConsumer} against the given {@code theConn}.
     * If a transaction is already open, it simply uses it, and doesn't close the transaction; if one is not open,
     * then it starts one before the {@code theConsumer} and commits it after the {@code theConsumer} is done.
     */
    public static <O> O doInTx(IndexConnection theConn, CancelCheck theCheck, IndexTask<O> theConsumer) {
        // doTx records whether this call owns the transaction. An outer transaction is used and
        // left to its owner on both success and failure.
        boolean doTx = !theConn.isInTransaction();
        try {
            if (doTx) {
                theConn.begin(theCheck);
            }

            return theConsumer.compute(theConn);
        }
        catch (Exception e) {
            RuntimeException err = e instanceof RuntimeException ? (RuntimeException) e : new DrasatorException(e);

            if (doTx) {
                // Cleared before the rollback so the finally block does not commit a transaction
                // that is being rolled back.
                doTx = false;
                // a rollback error is added as suppressed to the original error, which is rethrown
                rollbackAndRethrow(theConn, err);
            }

            // Reached only for a borrowed transaction, which stays open for its owner to roll
            // back.
            throw err;
        }
        finally {
            // The commit runs after a normal return. A commit failure surfaces as DrasatorException
            // in place of the result.
            if (doTx) {
                IndexUtils.commitOrThrow(theConn, DrasatorException::new);
            }
        }
    }

    public static <T> T doInTx(Index theIndex, IndexReadingTask<T, IndexReader> theTask) throws IndexException {
        // A fresh connection is opened for each call and closed when the task finishes.
        try (IndexConnection aConnection = theIndex.openConnection()) {
            return readInTx(aConnection, theTask);
        }
    }

    public static <O> O readInTx(IndexConnection theConn, IndexReadingTask<O, IndexReader> theTask) throws IndexException {
        // inTx is true when the caller already had a transaction. Only a transaction begun here is
        // committed or rolled back.
        boolean inTx = initTx(theConn);
        try {
            try (IndexReader aReader = theConn.getReader()) {
                O aResult = theTask.compute(aReader);
                if (!inTx) {
                    // The commit happens while the reader is still open. A commit failure falls
                    // into the catch, which then rolls back.
                    theConn.commit();
                }
                return aResult;
            }
        } catch (Exception e) {
            if (!inTx) {
                theConn.rollback();
            }
            // IndexException passes through unchanged; anything else is wrapped.
            Throwables.throwIfInstanceOf(e, IndexException.class);
            throw new IndexException(e);
        }
    }

    /**
     * Closes the given index swallowing any exception that is raised.  An error message will be logged if an error is caught.
     */
    public static void closeQuietly(Index theIndex) {
        // null is ignored. Only IndexException is swallowed and logged; other exceptions
        // propagate. The overloads below behave the same way.
        try {
            if (theIndex != null) {
                theIndex.close();
            }
        }
        catch (IndexException e) {
            LOGGER.warn("There was an error while closing an index quietly, may not have been successfully closed.  The error message was {}", e.getMessage());
        }
    }

    /**
     * Closes the given reader swallowing any exception that is raised.  An error message will be logged if an error is caught.
     */
    public static void closeQuietly(IndexReader theReader) {
        try {
            if (theReader != null) {
                theReader.close();
            }
        }
        catch (IndexException e) {
            LOGGER.warn("There was an error while closing a IndexReader quietly, may not have been successfully closed.  The error message was {}", e.getMessage());
        }
    }

    /**
     * Closes the given writer swallowing any exception that is raised.  An error message will be logged if an error is caught.
     */
    public static void closeQuietly(IndexWriter theWriter) {
        try {
            if (theWriter != null) {
                theWriter.close();
            }
        }
        catch (IndexException e) {
            LOGGER.warn("There was an error while closing a IndexWriter quietly, may not have been successfully closed.  The error message was {}", e.getMessage());
        }
    }

    /**
     * Closes the given connection swallowing any exception that is raised.  An error message will be logged if an error is caught.
     */
    public static void closeQuietly(IndexConnection theWriter) {
        try {
            if (theWriter != null) {
                theWriter.close();
            }
        }
        catch (IndexException e) {
            LOGGER.warn("There was an error while closing a connection quietly, may not have been successfully closed.  The error message was {}", e.getMessage());
        }
    }

    public static MutableTernaryIndex createTernaryIndex(IndexedCollection<Quad> theBaseCollection, IndexOrder theOrder) {
        return new TernaryIndexImpl(theBaseCollection, theOrder);
    }

    public static MutableBinaryIndex createBinaryIndex(IndexedCollection<BinaryCount> theBaseCollection, IndexOrder theOrder) {
        return new BinaryIndexImpl(theBaseCollection, theOrder);
    }

    public static MutableUnaryIndex createUnaryIndex(IndexedCollection<UnaryCount> theBaseCollection, IndexOrder theOrder) {
        return new UnaryIndexImpl(theBaseCollection, theOrder);
    }

    public static MutableContextIndex createContextIndex(IndexedCollection<ContextCount> theBaseCollection) {
        return new ContextIndexImpl(theBaseCollection);
    }

    /**
     * With ASYNC_FLUSH the flusher runs on the shared DrasatorExecutor; otherwise flushes run on
     * the calling thread.
     */
    public static Flusher flusher(Flushable theFlushable) {
        return IndexOptions.ASYNC_FLUSH ? Flusher.async(theFlushable, DrasatorExecutor.get())
                                        : Flusher.sync(theFlushable);
    }

    /**
     * Picks the index by arity. An order that is neither ternary, binary nor unary yields the
     * context index. The cast is unchecked, so T must match the element type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends SupportsContext> NaryIndex<T> getNaryIndex(IndexGroup theGroup, IndexOrder aOrder) {
        @SuppressWarnings("rawtypes")
        NaryIndex aIndex = null;

        if (aOrder.isTernary()) {
            aIndex = theGroup.getTernaryIndex(aOrder);
        }
        else if (aOrder.isBinary()) {
            aIndex = theGroup.getBinaryIndex(aOrder);
        }
        else if (aOrder.isUnary()) {
            aIndex = theGroup.getUnaryIndex(aOrder);
        }
        else {
            aIndex = theGroup.getContextIndex();
        }

        return aIndex;
    }

    /**
     * Requires strictly increasing elements under the iterable's own comparator. The first equal
     * or descending pair throws IllegalStateException naming both elements. An empty or
     * single-element iterable passes.
     */
    public static <T> void verifyIndexOrder(SkippingIterable<T> theIndex) throws IllegalStateException {
        Comparator<T> comp = theIndex.comparator();
        T prev = null;
        try (CloseableIterator<T> aIter = theIndex.iterator()) {
            while (aIter.hasNext()) {
                T curr = aIter.next();
                if (prev != null) {
                    int cmp = comp.compare(prev, curr);
                    Preconditions.checkState(cmp != 0, "Duplicate elements: %s = %s", prev, curr);
                    Preconditions.checkState(cmp < 0, "Incorrect order: %s > %s", prev, curr);
                }
                prev = curr;
            }
        }
    }

    /**
     * Creates an iterator over a ternary index for the specified attributes.  This will return a skipping iterator
     * that can be used to skip forward with the relevant index.
     */
    public static SkippingLongIterator ternaryIndexLongIterator(final IndexReader theReader,
                                                                IndexOrder theOrder,
                                                                final IndexOrder.Field theProjection,
                                                                final long s,
                                                                final long p,
                                                                final long o,
                                                                final QuadContexts theContexts,
                                                                final CancelCheck theCancelCheck) {
        // The order is resolved first because skippability depends on the order actually used.
        final IndexOrder aOrder = IndexOrders.selectOrder(theReader, theOrder);
        final boolean aCanSkip = canSkip(theReader, aOrder, theContexts.included);

        // One mutable target is shared by every skip. The bound positions are set once here and
        // each skip overwrites only the projected position, so a returned target must not be kept
        // across skips.
        final MutableQuad aSkipTarget = Quads.mutable(0, 0, 0, 0);

        final IteratorBuilder<Quad> aBuilder = IndexOrders.selectIterator(theReader, aOrder, theCancelCheck).contexts(theContexts);

        if (s != 0L) {
            aSkipTarget.setX(s);
            aBuilder.first(s);
        }

        if (p > 0L) {
            aSkipTarget.setY(p);
            aBuilder.second(p);
        }

        if (o > 0L) {
            aSkipTarget.setZ(o);
            aBuilder.third(o);
        }

        final SkippingIterator<Quad> i = aBuilder.contexts(theContexts).iterator();

        switch(theProjection) {
            case S: {
                // The projected position must be unbound (0); projecting a constant is rejected.
                Preconditions.checkArgument(s == 0L, "Cannot project constant %s", theProjection);
                return new TransformingLongIterator<Quad>(i, aCanSkip) {

                    @Override
                    protected long getLong(Quad theValue) {
                        return theValue.getX();
                    }

                    @Override
                    protected Quad getSkipTarget(long theValue) {
                        aSkipTarget.setX(theValue);
                        return aSkipTarget;
                    }
                };
            }
            case P: {
                Preconditions.checkArgument(p == 0L, "Cannot project constant %s", theProjection);
                return new TransformingLongIterator<Quad>(i, aCanSkip) {

                    @Override
                    protected long getLong(Quad theValue) {
                        return theValue.getY();
                    }

                    @Override
                    protected Quad getSkipTarget(long theValue) {
                        aSkipTarget.setY(theValue);
                        return aSkipTarget;
                    }
                };
            }
            case O: {
                Preconditions.checkArgument(o == 0L, "Cannot project constant %s", theProjection);
                return new TransformingLongIterator<Quad>(i, aCanSkip) {

                    @Override
                    protected long getLong(Quad theValue) {
                        return theValue.getZ();
                    }

                    @Override
                    protected Quad getSkipTarget(long theValue) {
                        aSkipTarget.setZ(theValue);
                        return aSkipTarget;
                    }
                };
            }
            default: {
                throw new IllegalArgumentException("Cannot project " + theProjection);
            }
        }
    }

    /**
     * Returns an iterator over a binary index for the specified attributes.
     */
    public static SkippingLongIterator binaryIndexLongIterator(final IndexReader theReader,
                                                               IndexOrder theOrder,
                                                               final long theValue,
                                                               final QuadContexts theContexts,
                                                               final CancelCheck theCancelCheck) {
        final IndexOrder aOrder = IndexOrders.selectOrder(theReader, theOrder);

        final SkippingIterator<BinaryCount> i = IndexOrders.selectIterator(theReader, aOrder, theCancelCheck)
                                                          .first(theValue)
                                                          .contexts(theContexts)
                                                          .iterator();

        final boolean aCanSkip = canSkip(theReader, aOrder, theContexts.included);

        return new TransformingLongIterator<BinaryCount>(i, aCanSkip) {

            // Skip targets keep the first position fixed to theValue and change only the second.
            final MutableBinaryCount aSkipTarget = BinaryCounts.mutable(theValue, 0, 0);

            @Override
            protected long getLong(BinaryCount theValue) {
                return theValue.getY();
            }

            @Override
            protected BinaryCount getSkipTarget(long theValue) {
                aSkipTarget.setY(theValue);
                return aSkipTarget;
            }
        };
    }

    public static SkippingLongIterator unaryIndexLongIterator(final IndexReader theReader,
                                                              final IndexOrder theOrder,
                                                              final QuadContexts theContexts,
                                                              final CancelCheck theCheck) {
        final IndexOrder aOrder = IndexOrders.selectOrder(theReader, theOrder);

        final SkippingIterator<UnaryCount> i = IteratorBuilder.create(theReader, aOrder, theCheck)
                                               .contexts(theContexts)
                                               .iterator();

        boolean aCanSkip = canSkip(theReader, aOrder, theContexts.included);

        return new TransformingLongIterator<UnaryCount>(i, aCanSkip) {

            final MutableUnaryCount aSkipTarget = UnaryCounts.mutable(0, 0);

            @Override
            protected long getLong(UnaryCount theValue) {
                return theValue.getX();
            }

            @Override
            protected UnaryCount getSkipTarget(long theValue) {
                aSkipTarget.setX(theValue);
                return aSkipTarget;
            }
        };
    }

    /**
     * Skipping by value is allowed in two cases. The first is a reader with several contexts, a
     * non-wildcard context list, a context-first order and exactly one context. The second is a
     * single-context reader or wildcard contexts, with an order that is not context-first. The
     * ternary operator binds loosest, so the two negations joined by && form its condition. In a
     * context-first order over several contexts, values restart at each context, so a skip by
     * value could pass values of later contexts.
     */
    private static boolean canSkip(IndexReader theReader, IndexOrder theOrder, long[] theContexts) {
        boolean aSingleContext = theReader.hasSingleContext();

        return
            !aSingleContext &&
            ! ID.isWildcard(theContexts)
                ? theOrder.isContextFirst() &&
                    theContexts.length == 1
                : !theOrder.isContextFirst();
    }

    /**
     * Flips a context-first order to context-last when preferContextLast holds, then lets
     * IndexOrders pick an available order. Callers treat a null result as no usable index.
     */
    private static IndexOrder selectOrder(IndexReader theReader, long[] theContexts, IndexOrder theOrder) {
        if (preferContextLast(theReader, theContexts) && theOrder.isContextFirst()) {
            theOrder = theOrder.flipContext();
        }
        return IndexOrders.selectOrder(theReader, theOrder);
    }
    public static SkippingIterator<UnaryCount> subjectsWithContexts(final IndexReader theReader, QuadContexts theContexts, final CancelCheck theCancelCheck) {
        // The lambda rebuilds a skip target from a node and a context, with the other positions 0.
        return resourcesWithContexts(theReader, theContexts, IndexOrder.SC, IndexOrder.SPOC, Quad::getX, (s,c) -> Quads.create(s, 0L, 0L, c), theCancelCheck);
    }

    public static SkippingIterator<UnaryCount> subjects(final IndexReader theReader, QuadContexts theContexts, final CancelCheck theCancelCheck) {
        return resources(theReader, theContexts, IndexOrder.SC, IndexOrder.SPOC, Quad::getX, (s,c) -> Quads.create(s, 0L, 0L, c), theCancelCheck);
    }

    public static SkippingIterator<UnaryCount> predicatesWithContexts(final IndexReader theReader, QuadContexts theContexts, final CancelCheck theCancelCheck) {
        return resourcesWithContexts(theReader, theContexts, IndexOrder.PC, IndexOrder.PSOC, Quad::getY, (p,c) -> Quads.create(0L, p, 0L, c), theCancelCheck);
    }

    public static SkippingIterator<UnaryCount> predicates(final IndexReader theReader, QuadContexts theContexts, final CancelCheck theCancelCheck) {
        return resources(theReader, theContexts, IndexOrder.PC, IndexOrder.PSOC, Quad::getY, (p,c) -> Quads.create(0L, p, 0L, c), theCancelCheck);
    }

    public static SkippingIterator<UnaryCount> objectsWithContexts(final IndexReader theReader, QuadContexts theContexts, final CancelCheck theCancelCheck) {
        return resourcesWithContexts(theReader, theContexts, IndexOrder.OC, IndexOrder.OSPC, Quad::getZ, (o,c) -> Quads.create(0L, 0L, o, c), theCancelCheck);

    }

    public static SkippingIterator<UnaryCount> objects(final IndexReader theReader, QuadContexts theContexts, final CancelCheck theCancelCheck) {
        return resources(theReader, theContexts, IndexOrder.OC, IndexOrder.OSPC, Quad::getZ, (o,c) -> Quads.create(0L, 0L, o, c), theCancelCheck);
    }

    /**
     * Accepts ids that are positive, not in theFilteredNodes and map to an IRI. The dictionary
     * lookup comes last, so the cheaper checks reject first.
     */
    public static LongPredicate getIRIFilter(final MappingDictionary theDict, LongSet theFilteredNodes) {
        return c -> c > 0L && !theFilteredNodes.contains(c) && theDict.getValue(c) instanceof IRI;
    }

    /**
     * With a context term each node keeps its contexts; without one, each node appears once. The
     * filter tests only the node id.
     */
    public static SkippingIterator<UnaryCount> nodes(final IndexReader theReader,
                                                     QuadContexts theActiveGraph,
                                                     LongPredicate theFilter,
                                                     QueryTerm theContext,
                                                     CancelCheck theCancelCheck){
        SkippingIterator<UnaryCount> aNodesInContexts;
        // Ordering logic:
        //     If we have a context, we iterate nodes together with their contexts.
        //     If we don't, then we iterate nodes with the contexts dropped.

        if (theContext != null) {
            aNodesInContexts = nodesInContexts(theReader, theActiveGraph, theCancelCheck);
        }
        else {
            aNodesInContexts = nodes(theReader, theActiveGraph, theCancelCheck);
        }
        if (theFilter != null) {
            aNodesInContexts = SkippingIterators.filter(aNodesInContexts, c -> theFilter.test(c.getX()));
        }
        return aNodesInContexts;

    }

    /**
     * Decides whether a context-first order should be flipped to context-last. With a wildcard it
     * takes at least MANY_CONTEXTS entries in the C index. With explicit graphs it takes at least
     * min(C-index size, 1000) requested ids. Example: a store with 5 contexts and 5 requested
     * graphs gives true; a store with 5000 contexts gives true only from 1000 requested graphs on.
     */
    private static boolean preferContextLast(IndexReader theReader,
                                             long[] theNamedGraphs) {

        final int MANY_CONTEXTS = 1000;

        long aContextsNo = theReader.getStatistics().getIndexSizeStatistics()
                                                    .getIndexSize(theReader, IndexOrder.C);

        if (ID.isWildcard(theNamedGraphs)) {
            return aContextsNo >= MANY_CONTEXTS;
        }
        else {
            return theNamedGraphs.length >= Math.min(aContextsNo, MANY_CONTEXTS);
        }
    }

    /**
     * With a wildcard the contexts are read from the C index without counts; otherwise the
     * requested ids are returned directly.
     */
    public static SkippingLongIterator getContexts(final IndexReader theReader, final QuadContexts theNamedGraphs, final CancelCheck theCancelCheck) {
        if (theNamedGraphs.isWildcard()) {
            final SkippingIterator<ContextCount> aCxtIter = IteratorBuilder.create(theReader, IndexOrder.C, IteratorBuilder.CountsRequired.No, theCancelCheck)
                                                                           .contexts(theNamedGraphs)
                                                                           .iterator();

            Preconditions.checkArgument(aCxtIter != null, "Context iterator should be available");

            return new AbstractSkippingLongIterator() {

                @Override
                public long computeSkipTo(long theValue) {
                    return !aCxtIter.skipTo(ContextCounts.create(0, theValue))
                            ? endOfData()
                            : aCxtIter.next().getContext();
                }

                @Override
                protected long computeNext() {
                    return aCxtIter.hasNext()
                            ? aCxtIter.next().getContext()
                            : endOfData();
                }

                @Override
                protected void performReset() {
                    aCxtIter.reset();
                }

                @Override
                public void close() {
                    aCxtIter.close();
                }
            };
        }
        else {
            assert (theNamedGraphs.excluded.isEmpty());
            return LongIterators.forArray(theNamedGraphs.included);
        }
    }

    /**
     * Returns the contexts in which theNode occurs as subject or object. It ranges over the merged
     * node/context scan when there is an SC index, many graphs, or a wildcard without a C index.
     * Otherwise it probes SPO and OSP once per candidate graph.
     */
    public static SkippingLongIterator contextsForNode(final IndexReader theReader, final long theNode, QuadContexts theNamedGraphs, final CancelCheck theCancelCheck) {

        if (theReader.getOrders().contains(IndexOrder.SC) || preferContextLast(theReader, theNamedGraphs.included) ||
            (theNamedGraphs.isWildcard() && !theReader.getOrders().contains(IndexOrder.C))) {

            final SkippingIterator<UnaryCount> aContexts = nodesInContexts(theReader, theNamedGraphs, theCancelCheck);

            // The range runs on the same node from context -2 to Long.MAX_VALUE, covering every
            // context of that node, including the -1 that toIDs gives the default graph.
            return LongIterators.forSkippingIterator(
                    SkippingIterators.iterateRange(aContexts, UnaryCounts.create(theNode, 0L, -2L),
                                                   UnaryCounts.create(theNode, 0L, Long.MAX_VALUE)),
                                                   SupportsContext::getContext,
                                                   c -> UnaryCounts.create(theNode, 0L, c));
        }
        else {

            final long[] aContexts;

            try (SkippingIterator<Quad> aSubjects = IteratorBuilder.create(theReader, IndexOrder.SPO, theCancelCheck).first(theNode).contexts(theNamedGraphs).iterator();
                 SkippingIterator<Quad> aObjects = IteratorBuilder.create(theReader, IndexOrder.OSP, theCancelCheck).third(theNode).contexts(theNamedGraphs).iterator()) {

                // Matches compare only the node position and the context, so any quad of the node
                // in that graph counts.
                final Predicate<Quad> aSubjectExistence = SkippingIterators.sortedContains(aSubjects,
                                                                     (theG1, theG2) -> theG1.getX() == theG2.getX() && theG1.getContext() == theG2.getContext());

                final QuadTransformer aOSPTransformer = QuadTransformers.getTransformer(IndexOrder.OSP);

                final Predicate<Quad> aObjectExistence = SkippingIterators.sortedContains(aObjects,
                                                                                          (theG1, theG2) -> aOSPTransformer.getX(theG1) == aOSPTransformer.getX(theG2) && theG1.getContext() == theG2.getContext()
                );

                // The object probe runs only when the subject probe misses.
                LongPredicate aGraphCheck = theGraph -> aSubjectExistence.test(Quads.create(theNode, 0L, 0L, theGraph)) ||
                                                        aObjectExistence.test(aOSPTransformer.create(theNode, 0L, 0L, theGraph));
                // now go through all the contexts and filter with the aGraphCheck predicate
                if (theNamedGraphs.isWildcard()) {
                    try (SkippingIterator<ContextCount> aContextIter = IteratorBuilder.create(theReader, IndexOrder.C, theCancelCheck)
                                                                                     .contexts(theNamedGraphs)
                                                                                     .iterator()) {
                        aContexts = Streams.stream(aContextIter, theReader.estimatedSize())
                                           .mapToLong(SupportsContext::getContext)
                                           .filter(aGraphCheck)
                                           .toArray();
                    }
                }
                else {
                    // Only included is read here; excluded is expected to be empty, which the
                    // assert checks only when assertions are enabled.
                    assert (theNamedGraphs.excluded.isEmpty());
                    aContexts = LongStream.of(theNamedGraphs.included)
                                          .filter(aGraphCheck)
                                          .toArray();
                }
            }
            // The array was filled before the probe iterators were closed, so the result holds no
            // open scan.
            return LongIterators.forArray(aContexts);
        }
    }

    public static SkippingIterator<UnaryCount> nodesInContexts(final IndexReader theReader,
                                                               QuadContexts theContexts,
                                                               final CancelCheck theCancelCheck) {
        return SkippingIterators.union(IndexComparators.Unary.FIRST,
                                       subjectsWithContexts(theReader, theContexts, theCancelCheck),
                                       objectsWithContexts(theReader, theContexts, theCancelCheck));

    }

    public static SkippingIterator<UnaryCount> nodes(final IndexReader theReader,
                                                     QuadContexts theContexts,
                                                     final CancelCheck theCancelCheck){
        // Merged with FIRST_NOC because the inputs carry no meaningful context.
        return SkippingIterators.union(IndexComparators.Unary.FIRST_NOC,
                                       subjects(theReader, theContexts, theCancelCheck),
                                       objects(theReader, theContexts, theCancelCheck));
    }

    /**
     * Keeps only the first entry of each node. After node n it skips to (n + 1, 0, -2), past every
     * remaining context of n. The returned element keeps that first entry's count and context.
     */
    private static SkippingIterator<UnaryCount> dropContexts(SkippingIterator<UnaryCount> theNodesInContexts) {
        return new AbstractSkippingIterator<UnaryCount>(theNodesInContexts.comparator()) {

            // -3L marks that no element has been returned yet. Reset restores it so the first read
            // after a reset does not skip.
            private long mCurrentNode = -3L;

            @Override
            public UnaryCount computeSkipTo(UnaryCount theTarget) {
                if (theNodesInContexts.skipTo(theTarget)) {
                    final UnaryCount aNext = theNodesInContexts.next();
                     mCurrentNode = aNext.getX();
                     return aNext;
                }
                else {
                    return endOfData();
                }
            }

            @Override
            protected UnaryCount computeNext() {
                if (!theNodesInContexts.hasNext()) {
                    return endOfData();
                }
                else if (mCurrentNode == -3L) {
                    final UnaryCount aNext = theNodesInContexts.next();
                    mCurrentNode = aNext.getX();
                    return aNext;
                }
                else {
                    UnaryCount aTarget = UnaryCounts.create(mCurrentNode + 1, 0L, -2L);
                    if (!theNodesInContexts.skipTo(aTarget)) {
                        return endOfData();
                    }
                    final UnaryCount aNext = theNodesInContexts.next();
                    mCurrentNode = aNext.getX();
                    return aNext;
                }
            }

            @Override
            public void close() {
                super.close();
                theNodesInContexts.close();
            }

            @Override
            public void performReset() {
                mCurrentNode = -3L;
                theNodesInContexts.reset();
            }
        };
    }

    /**
     * Yields one UnaryCount per distinct node of a node-first quad scan. A quad rebuilt by
     * theInvTransformer at context 0 jumps past the rest of each node's quads.
     */
    private static SkippingIterator<UnaryCount> dropContexts(SkippingIterator<Quad> theQuads, ToLongFunction<Quad> theGetX, BiLongFunction<Quad> theInvTransformer) {
        return new AbstractSkippingIterator<UnaryCount>(IndexComparators.Unary.FIRST) {

            private long mCurrentNode = -3L;

            @Override
            public UnaryCount computeSkipTo(UnaryCount theTarget) {
                // Taking the maximum with mCurrentNode + 1 keeps a skip from returning the node
                // already returned.
                Quad aTarget = theInvTransformer.apply(Math.max(mCurrentNode+1, theTarget.getX()), 0L);
                if (!theQuads.skipTo(aTarget)) {
                    return endOfData();
                }
                Quad aNext = theQuads.next();
                mCurrentNode = theGetX.applyAsLong(aNext);
                return UnaryCounts.create(mCurrentNode, 0L);
            }

            @Override
            protected UnaryCount computeNext() {
                if (!theQuads.hasNext()) {
                    return endOfData();
                }
                else if (mCurrentNode == -3L) {
                    final Quad aNext = theQuads.next();
                    mCurrentNode = theGetX.applyAsLong(aNext);
                    return UnaryCounts.create(mCurrentNode, 0L);
                }
                else {
                    if (!theQuads.skipTo(theInvTransformer.apply(mCurrentNode+1, 0L))) {
                        return endOfData();
                    }
                    final Quad aNext = theQuads.next();
                    mCurrentNode = theGetX.applyAsLong(aNext);
                    return UnaryCounts.create(mCurrentNode, 0L);
                }
            }

            @Override
            public void close() {
                super.close();
                theQuads.close();
                // Closing also resets the node marker.
                mCurrentNode = -3L;
            }

            @Override
            public void performReset() {
                mCurrentNode = -3L;
                theQuads.reset();
            }
        };
    }


    /**
     * Scans a node position together with its contexts, ordered by node. It uses a unary index
     * when one is usable and a ternary index otherwise. Context-first indexes are scanned per
     * graph and merged.
     */
    private static SkippingIterator<UnaryCount> resourcesWithContexts(final IndexReader theReader,
                                                            QuadContexts theContexts,
                                                            IndexOrder theUnaryOrder,
                                                            IndexOrder theTernaryOrder,
                                                            ToLongFunction<Quad> theGetX,
                                                            BiLongFunction<Quad> theInvTransformer,
                                                            final CancelCheck theCancelCheck) {
        final IndexOrder aUnaryOrder = selectOrder(theReader, theContexts.included, theUnaryOrder);

        if (aUnaryOrder != null) {
            // We have a unary index to scan
            if (aUnaryOrder.isContextFirst()
                    && !theReader.hasSingleContext()
                    && !theContexts.isSingleton()) {
                // we need to scan a context-first index which is a more expensive double scan
                return getNodeOrderedUnaryIterator(theReader, aUnaryOrder, theContexts, theCancelCheck);
            }
            else {
                return IteratorBuilder.create(theReader, aUnaryOrder, theCancelCheck).contexts(theContexts).iterator();
            }
        }
        else {
            // There is no applicable unary index, scan a ternary node-first index projecting quads into unary counts
            IndexOrder aTernaryOrder = selectOrder(theReader, theContexts.included, theTernaryOrder);

            if (aTernaryOrder.isContextFirst()) {
                // we need to scan a context-first index which is a more expensive triple scan
                return getNodeOrderedUnaryIterator(theReader, aTernaryOrder, theContexts, theGetX, theInvTransformer, theCancelCheck);
            }

            final IndexSizeStatistics aStatistics = theReader.getStatistics().getIndexSizeStatistics();

            // A single pass is taken only for the wildcard, and only when the estimated size is at
            // most 1,000,000 or there are at least NAMED_GRAPH_THRESHOLD contexts. Otherwise the
            // node-first order is flipped to context-first and scanned per graph.
            if (theContexts.isWildcard() &&
                    (theReader.estimatedSize() <= 1000000 ||
                            aStatistics.getIndexSize(theReader, IndexOrder.C) >= NAMED_GRAPH_THRESHOLD)) {
                // for all contexts over a small index or many named graphs, do a single non-batched scan with the ternary index

                final SkippingIterator<Quad> aQuads = IndexOrders.selectIterator(theReader, aTernaryOrder, theCancelCheck)
                                                                 .contexts(theContexts)
                                                                 .iterator();
                return getNodeOrderedUnaryIterator(aQuads, theGetX, theInvTransformer);
            }
            else {
                return getNodeOrderedUnaryIterator(theReader, aTernaryOrder.flipContext(), theContexts, theGetX, theInvTransformer, theCancelCheck);
            }

        }
    }

    /**
     * Compute a projection over resource position where we have to drop contexts
     */
    private static SkippingIterator<UnaryCount> resources(IndexReader theReader,
                                                                     QuadContexts theContexts,
                                                                     IndexOrder theUnaryOrder,
                                                                     IndexOrder theTernaryOrder,
                                                                     ToLongFunction<Quad> theGetX,
                                                                     BiLongFunction<Quad> theInvTransformer,
                                                                     final CancelCheck theCancelCheck) {
        final IndexOrder aUnaryOrder = selectOrder(theReader, theContexts.included, theUnaryOrder);

        if (aUnaryOrder != null) {
            // We have a unary index to scan
            if (aUnaryOrder.isContextFirst()
                    && !theReader.hasSingleContext()
                    && !theContexts.isSingleton()) {
                // we need to scan a context-first index which is a more expensive double scan
                return dropContexts(getNodeOrderedUnaryIterator(theReader, aUnaryOrder, theContexts, theCancelCheck));
            }
            else {
                return dropContexts(IteratorBuilder.create(theReader, aUnaryOrder, theCancelCheck).contexts(theContexts).iterator());
            }
        }
        else {
            // There is no applicable unary index, scan a ternary node-first index projecting quads into unary counts
            IndexOrder aTernaryOrder = selectOrder(theReader, theContexts.included, theTernaryOrder);

            if (aTernaryOrder.isContextFirst()) {
                // we need to scan a context-first index which is a more expensive triple scan
                return dropContexts(getNodeOrderedUnaryIterator(theReader, aTernaryOrder, theContexts, theGetX, theInvTransformer, theCancelCheck));
            }

            final SkippingIterator<Quad> aQuads = IndexOrders.selectIterator(theReader, aTernaryOrder, theCancelCheck)
                                                             .contexts(theContexts)
                                                             .iterator();

            return dropContexts(aQuads, theGetX, theInvTransformer);
        }
    }

    /**
     * Runs one scan per graph, projects each to distinct nodes and merges them by node. With a
     * wildcard the graphs are first gathered by a full pass over SPO, and one iterator stays open
     * per graph.
     */
    private static SkippingIterator<UnaryCount> getNodeOrderedUnaryIterator(final IndexReader theReader,
                                                                            final IndexOrder theTernaryOrder,
                                                                            QuadContexts theContexts,
                                                                            final ToLongFunction<Quad> theGetX,
                                                                            final BiLongFunction<Quad> theInvTransformer,
                                                                            final CancelCheck theCancelCheck) {
        final long[] aGraphs = theContexts.isWildcard()
                ? collectGraphsFromSPO(theReader, theContexts, theCancelCheck)
                : theContexts.included;

        SkippingIterator<UnaryCount>[] aPartitions = LongStream.of(aGraphs).mapToObj(theGraph -> {
            SkippingIterator<Quad> aQuads = getQuadsPartition(theReader, theTernaryOrder, theGraph, theCancelCheck);
            return projectToUnaryCount(aQuads, theGraph, theGetX, theInvTransformer);
        }).toArray(SkippingIterator[]::new);

        return SkippingIterators.union(IndexComparators.Unary.FIRST, aPartitions);
    }

    /**
     * Reads objects of a fixed predicate with one POS scan per graph, merged by node. Skip targets
     * keep the predicate fixed.
     */
    private static SkippingIterator<UnaryCount> getObjectIterator(final IndexReader theReader,
                                                                  final long thePredicate,
                                                                  QuadContexts theContexts,
                                                                  final CancelCheck theCancelCheck) {
        final long[] aGraphs = theContexts.isWildcard()
                ? collectGraphsFromSPO(theReader, theContexts, theCancelCheck)
                : theContexts.included;

        SkippingIterator<UnaryCount>[] aPartitions = LongStream.of(aGraphs).mapToObj(theGraph -> {
            SkippingIterator<Quad> aQuads = IteratorBuilder.create(theReader, IndexOrder.POS, theCancelCheck)
                                                           .second(thePredicate)
                                                           .contexts(QuadContexts.of(theGraph))
                                                           .iterator();
            return projectToUnaryCount(aQuads, theGraph, Quad::getZ, (o, c) -> Quads.create(0L, thePredicate, o, c));
        }).toArray(SkippingIterator[]::new);

        return SkippingIterators.union(IndexComparators.Unary.FIRST, aPartitions);
    }

    private static  SkippingIterator<UnaryCount> getNodeOrderedUnaryIterator(final IndexReader theReader,
                                                                             final IndexOrder theUnaryOrder,
                                                                             QuadContexts theContexts,
                                                                             final CancelCheck theCancelCheck) {
        // Wildcard graphs come from the C index here rather than from SPO.
        final long[] aGraphs = theContexts.isWildcard()
                ? collectGraphsFromC(theReader, theContexts, theCancelCheck)
                : theContexts.included;

        SkippingIterator<UnaryCount>[] aPartitions = LongStream.of(aGraphs)
                .mapToObj(theGraph -> getUnaryCountsPartition(theReader, theUnaryOrder, theGraph, theCancelCheck))
                .toArray(SkippingIterator[]::new);

        return SkippingIterators.union(IndexComparators.Unary.FIRST, aPartitions);
    }

    /**
     * Yields each distinct node of a single-graph partition once, as (node, count 1, theContext),
     * by skipping to node + 1 after every hit.
     */
    private static SkippingIterator<UnaryCount> projectToUnaryCount(SkippingIterator<Quad> theQuads, long theContext, ToLongFunction<Quad> theGetX, BiLongFunction<Quad> theInvTransformer) {
        return new AbstractSkippingIterator<UnaryCount>(IndexComparators.Unary.FIRST) {

            private long mCurrentNode = -1L;

            @Override
            protected UnaryCount computeNext() {
                final Quad aNext;
                // A negative node means nothing has been read yet, so the first quad is taken
                // without a skip.
                if (mCurrentNode < 0L) {
                    aNext = theQuads.hasNext() ? theQuads.next() : null;
                }
                else {
                    aNext = theQuads.skipTo(theInvTransformer.apply(mCurrentNode + 1, theContext))
                            ? theQuads.next()
                            : null;
                }
                if (aNext == null) {
                    return endOfData();
                }
                else {
                    mCurrentNode = theGetX.applyAsLong(aNext);
                    return UnaryCounts.create(mCurrentNode, 1, aNext.getContext());
                }
            }

            @Override
            protected UnaryCount computeSkipTo(UnaryCount theTarget) {
                // a target context past this partition's context means the target node itself is already passed
                final long aX = theTarget.getContext() <= theContext ? theTarget.getX() : theTarget.getX() + 1;
                // Example: in the partition for context 5, a target (node 10, context 7) skips to
                // node 11, while (node 10, context 3) skips to node 10.
                if (theQuads.skipTo(theInvTransformer.apply(aX, theContext))) {
                    final Quad aNext = theQuads.next();
                    mCurrentNode = theGetX.applyAsLong(aNext);
                    return UnaryCounts.create(mCurrentNode, 1, theContext);
                }
                else {
                    return endOfData();
                }
            }

            @Override
            protected void performReset() {
                theQuads.reset();
                mCurrentNode = -1L;
            }

            @Override
            public void close() {
                super.close();
                theQuads.close();
            }
        };
    }

    private static SkippingIterator<Quad> getQuadsPartition(IndexReader theReader,
                                                            IndexOrder theTernaryOrder,
                                                            long theGraph,
                                                            final CancelCheck theCancelCheck) {
        return IteratorBuilder.create(theReader, theTernaryOrder, theCancelCheck)
                              .contexts(QuadContexts.of(theGraph))
                              .iterator();
    }

    /**
     * A node-first order is returned unchanged. A context-first one is wrapped so that it reports
     * the comparator of the flipped, node-first order, which the union over partitions merges by.
     * Within one graph both orders list the same nodes in the same sequence.
     */
    private static SkippingIterator<UnaryCount> getUnaryCountsPartition(IndexReader theReader,
                                                                        IndexOrder theUnaryOrder,
                                                                        long theGraph,
                                                                        final CancelCheck theCancelCheck) {
        final SkippingIterator<UnaryCount> aUnary = IteratorBuilder.create(theReader, theUnaryOrder, theCancelCheck)
                                                                   .contexts(QuadContexts.of(theGraph))
                                                                   .iterator();
        if (!theUnaryOrder.isContextFirst()) {
            return aUnary;
        }
        else {
            return new AbstractSkippingIterator<UnaryCount>(IndexComparators.Unary.get(theUnaryOrder.flipContext())) {

                @Override
                protected UnaryCount computeNext() {
                    return aUnary.hasNext()
                            ? aUnary.next()
                            : endOfData();
                }

                @Override
                protected UnaryCount computeSkipTo(UnaryCount theTarget) {
                    // A wildcard or earlier target context is rewritten to this graph, since every
                    // element here carries theGraph as its context.
                    if (ID.isWildcard(theTarget.getContext()) || theTarget.getContext() < theGraph) {
                        return aUnary.skipTo(UnaryCounts.create(theTarget.getX(), theTarget.getCount(), theGraph))
                               ? aUnary.next()
                               : null;
                    }
                    else if (theTarget.getContext() == theGraph) {
                        return aUnary.skipTo(theTarget)
                               ? aUnary.next()
                               : null;
                    }
                    else { // target.getContext() > theGraph
                        return null;
                    }
                }

                @Override
                protected void performReset() {
                    aUnary.reset();
                }

                @Override
                public void close() {
                    aUnary.close();
                    super.close();
                }
            };
        }
    }

    private static long[] collectGraphsFromC(final IndexReader theReader,
                                             QuadContexts theContexts,
                                             final CancelCheck theCancelCheck) {
        try (SkippingIterator<ContextCount> aIterator = IteratorBuilder.create(theReader, IndexOrder.C, theCancelCheck).contexts(theContexts).iterator()) {
            // The capacity hint is the C-index size statistic for a wildcard, otherwise the number
            // of requested graphs. The statistic is narrowed to int.
            LongArrayList aGraphs = new LongArrayList(
                    theContexts.isWildcard()
                            ? (int) theReader.getStatistics().getIndexSizeStatistics().getIndexSize(theReader, IndexOrder.C)
                            : theContexts.included.length);
            aIterator.forEachRemaining(c -> aGraphs.add(c.getContext()));
            return aGraphs.toArray();
        }
    }

    private static long[] collectGraphsFromSPO(final IndexReader theReader,
                                               QuadContexts theContexts,
                                               final CancelCheck theCancelCheck) {
        try (SkippingIterator<Quad> aIterator = IteratorBuilder.create(theReader, IndexOrder.SPO, theCancelCheck).contexts(theContexts).iterator()) {
            // An empty scan returns an empty array without allocating a list.
            if (!aIterator.hasNext()) {
                return new long[0];
            }
            LongArrayList aGraphs = new LongArrayList();
            Quad aQuad;
            // Walks distinct contexts with skip targets that set only the context. After finding
            // context c, the next target is max(c + 1, 1). Example: contexts {-1, 4, 9} give
            // targets -1, 1, 5 and 10 and collect -1, 4, 9; context 0 is never targeted.
            for (long aLast = -1L; aIterator.skipTo(Quads.create(0, 0, 0, aLast)); aLast = Math.max(aQuad.getContext() + 1, 1)) {
                aQuad = aIterator.next();
                aGraphs.add(aQuad.getContext());
            }
            return aGraphs.toArray();
        }
    }

    /**
     * Convert a Quad Index Iterator into a Unary iterator, assuming the quad index is sorted in node->context or context->node order
     */
    static SkippingIterator<UnaryCount> getNodeOrderedUnaryIterator(final SkippingIterator<Quad> theQuads, final ToLongFunction<Quad> theGetX, final BiLongFunction<Quad> theInvTransformer) {

        // Regroups a scan whose node values never decrease into one element per distinct (node,
        // context) pair, each with count 1. A node's contexts come out in ascending order. For
        // quads (s1,g2), (s1,g1), (s1,g2), (s2,g1) it yields (s1,g1), (s1,g2), (s2,g1).
        return new AbstractSkippingIterator<UnaryCount>(IndexComparators.Unary.FIRST) {

            // mPreviousNode is the node whose contexts are being handed out. mCurrentNode is the
            // next node: its first quad was already consumed and its context already sits in
            // mSeenContexts. -1 in both means no quad has been read yet.
            private long mPreviousNode = -1L;

            private long mCurrentNode = -1L;

            private final LongHashSet mSeenContexts = new LongScatterSet(16);

            private SkippingLongIterator mUniqueContexts = null;

            @Override
            protected UnaryCount computeNext() {
                while (true) {
                    if (mUniqueContexts != null) {
                        if (mUniqueContexts.hasNext()) {
                            long aCxt = mUniqueContexts.next();
                            return UnaryCounts.create(mPreviousNode, 1, aCxt);
                        }
                    }

                    mPreviousNode = mCurrentNode;

                    while (true) {
                        if (!theQuads.hasNext()) {
                            // At the end of input the last node's contexts may still be pending.
                            // Returning true lets the outer loop emit them, and the following pass
                            // reaches endOfData.
                            if (prepareContexts()) {
                                break;
                            }
                            return endOfData();
                        }
                        else {
                            final Quad aNext = theQuads.next();
                            final long aX = theGetX.applyAsLong(aNext);
                            // The very first quad starts the first group.
                            if (mPreviousNode < 0L) {
                                mPreviousNode = aX;
                            }

                            if (aX > mPreviousNode) {
                                // The pending contexts must become mUniqueContexts before this
                                // quad's context is added. Adding it first would attribute the
                                // next node's context to the current node.
                                prepareContexts();
                                mCurrentNode = aX;
                                mSeenContexts.add(aNext.getContext());
                                break;
                            }
                            else {
                                mSeenContexts.add(aNext.getContext());
                            }
                        }
                    }
                }
            }

            /**
             * @return true if there are contexts to be returned
             */
            boolean prepareContexts() {
                // Returns false when nothing is pending, which lets the caller tell a finished
                // stream from a final group.
                if (mSeenContexts.isEmpty()) {
                    return false;
                } else {
                    long[] aContexts = mSeenContexts.toArray();
                    // The set holds each context once, and sorting restores ascending context
                    // order within the node.
                    Arrays.sort(aContexts);
                    mUniqueContexts = LongIterators.forArray(aContexts);
                    mSeenContexts.clear();
                    return true;
                }
            }

            private UnaryCount nextGreater(UnaryCount theTarget) {
                UnaryCount aNext;
                do {
                    aNext = computeNext();
                    if (aNext == null) {
                        // Advances until an element is not below the target. A null from
                        // computeNext means the stream is exhausted.
                        return endOfData();
                    }
                } while (comparator().compare(aNext, theTarget) < 0);
                return aNext;
            }

            @Override
            protected UnaryCount computeSkipTo(final UnaryCount theTarget) {
                // A target on the node being emitted, or with node 0, is reached by walking
                // forward element by element, which keeps the prepared contexts.
                if (theTarget.getX() == 0L || theTarget.getX() == mPreviousNode) {
                    // A cheaper version is requested within the same node or no specific node requested at all
                    return nextGreater(theTarget);
                } else  if (theTarget.getX() <= mCurrentNode) {
                    // Requested node is within the lastly read context block
                    mUniqueContexts = null;
                    // Drops the remaining contexts of the previous node. The next node's first
                    // context is already in mSeenContexts, so the walk resumes from that node.
                    return nextGreater(theTarget);
                }
                else {
                    // When the target lies beyond every node read so far, all state is cleared and
                    // the underlying scan is repositioned with a quad built from the target's node
                    // and context.
                    mUniqueContexts = null;
                    mCurrentNode = -1;
                    mPreviousNode = -1;
                    mSeenContexts.clear();
                    Quad aTarget = theInvTransformer.apply(theTarget.getX(), theTarget.getContext());
                    if (!theQuads.skipTo(aTarget)) {
                        return endOfData();
                    }
                    Quad aNext = theQuads.next();
                    boolean aDone = false;
                    // Consumes every quad of the target node and keeps only contexts at or after
                    // the target's context, so nothing ordered before the target is emitted.
                    // Example: target (node 7, context 4) over quads (7,2), (7,5), (9,1) keeps
                    // context 5 for node 7 and stops with node 9 pending.
                    while (theGetX.applyAsLong(aNext) <= theTarget.getX()) {
                        mPreviousNode = theGetX.applyAsLong(aNext);
                        if (aNext.getContext() >= theTarget.getContext()) {
                            mSeenContexts.add(aNext.getContext());
                        }
                        if (theQuads.hasNext()) {
                            aNext = theQuads.next();
                        }
                        else {
                            aDone = true;
                            break;
                        }
                    }
                    prepareContexts();

                    // If the scan ended on the target node there is no following node to seed.
                    // Otherwise the quad just read starts the next group.
                    if (!aDone) {
                        mCurrentNode = theGetX.applyAsLong(aNext);
                        mSeenContexts.add(aNext.getContext());
                    }
                    return computeNext();
                }
            }

            @Override
            protected void performReset() {
                theQuads.reset();
                mCurrentNode = -1L;
                mPreviousNode = -1L;
                mSeenContexts.clear();
                mUniqueContexts = null;
            }

            @Override
            public void close() {
                super.close();
                theQuads.close();
            }
        };

    }

    /*
     * Translates binary counts (predicate is constant) to unary counts (object first) retaining the context order
     */
    private static SkippingIterator<UnaryCount> objectsFromBinaryCounts(SkippingIterator<BinaryCount> theBinaryIter, IndexOrder theBinaryOrder, final long thePredicate) {
        // Maps (predicate, object) counts to object counts, keeping count and context. The inverse
        // rebuilds a binary skip target with thePredicate. The comparator follows the binary
        // order, so elements keep the sequence the underlying scan returns.
        final BinaryTransformer aBinaryTransformer = BinaryTransformers.getTransformer(theBinaryOrder);
        return SkippingIterators.transform(theBinaryIter,
                binary -> UnaryCounts.create(aBinaryTransformer.getY(binary), binary.getCount(), binary.getContext()),
                unary -> aBinaryTransformer.create(thePredicate, unary.getX(), unary.getCount(), unary.getContext()),
                theBinaryOrder.isContextFirst() ? IndexComparators.Unary.CFIRST : IndexComparators.Unary.FIRST);

    }

    public static SkippingIterator<UnaryCount> types(final IndexReader theReader, QuadContexts theContexts, final CancelCheck theCancelCheck) {
        final MappingDictionary aDict = theReader.getMappings();

        long rdfTypeIndex = aDict.getID(RDF.TYPE);
        // When the dictionary returns -3L for RDF.TYPE no scan is made and the result is empty.
        if (rdfTypeIndex == -3L) {
            return SkippingIterators.emptyIterator();
        }
        try {
            // Ordered object scan over POC
            return objectsFromBinaryCounts(IteratorBuilder.create(theReader, IndexOrder.POC, IteratorBuilder.CountsRequired.No, theCancelCheck)
                            .first(rdfTypeIndex).contexts(theContexts).iterator(), IndexOrder.POC, rdfTypeIndex);
        }
        catch (IllegalArgumentException e) {
            // No POC: fall back to a scan over POSC or a per-graph scan over POS

            final IndexSizeStatistics aStatistics = theReader.getStatistics().getIndexSizeStatistics();

            // Same thresholds as the ternary fallback in resourcesWithContexts.
            if (theContexts.isWildcard() &&
                    (theReader.estimatedSize() <= 1000000 ||
                            aStatistics.getIndexSize(theReader, IndexOrder.C) >= NAMED_GRAPH_THRESHOLD)) {
                // for all contexts over a small index or many named graphs, do a single non-batched scan with the ternary index

                final SkippingIterator<Quad> aQuads = IndexOrders.selectIterator(theReader, IndexOrder.POSC, theCancelCheck)
                                                                  .second(rdfTypeIndex)
                                                                  .contexts(theContexts)
                                                                  .iterator();
                return getNodeOrderedUnaryIterator(aQuads, Quad::getZ, (o, c) -> Quads.create(0L, rdfTypeIndex, o, c));
            }
            else {
                // otherwise, scan objects per graph and union them ordered by object and context
                return getObjectIterator(theReader, rdfTypeIndex, theContexts, theCancelCheck);
            }
        }
    }

    /**
     * Return the IDs of the incoming graphs, sorted.
     * @param	theGraphs	collection of graphs.
     * @param	theDict		mapping dictionary to map URIs to IDs.
     * @return	array of ids.
     */
    public static long[] toIDs(Collection<? extends Resource> theGraphs, MappingDictionary theDict) {
        // null and empty both yield ID.NO_GRAPHS.
        final int aGraphCount = theGraphs == null ? 0 : theGraphs.size();

        if (aGraphCount == 0) {
            return ID.NO_GRAPHS;
        }

        long[] namedGraphs = new long[aGraphCount];
        int aMappedCount = 0;

        for (Resource aGraph : theGraphs) {
            // ALL or LOCAL anywhere in the collection wins at once, even after other graphs were
            // mapped.
            if (Contexts.isAllOrLocal(aGraph)) {
                return ID.ALL_GRAPHS;
            }

            // NAMED widens to all graphs only if DEFAULT is also present, wherever it appears.
            if (Contexts.NAMED.equals(aGraph)) {
                if (theGraphs.contains(Contexts.DEFAULT)) {
                    return ID.ALL_GRAPHS;
                }
                else {
                    return ID.ALL_NAMED_GRAPHS;
                }
            }

            final long aGraphID;

            if (Contexts.DEFAULT.equals(aGraph)) {
                // The default graph gets -1, which sorts before any positive id.
                aGraphID = -1L;
            }
            else {
                aGraphID = theDict.getID(aGraph);
            }

            // IDs equal to -3L are dropped and the array is trimmed. Example: DEFAULT, a graph
            // mapped to 7 and one mapped to -3L give [-1, 7].
            if (aGraphID != -3L) {
                namedGraphs[aMappedCount++] = aGraphID;
            }
        }

        if (aMappedCount < aGraphCount) {
            namedGraphs = ArrayUtil.copyOf(namedGraphs, aMappedCount);
        }

        // Sorted ascending; duplicate ids are kept.
        Arrays.sort(namedGraphs);
        return namedGraphs;
    }

    private static BiFunction<Long, Quad, Quad> setContextToQuad() {
        return (theContext, theQuad)
                -> Quads.create(theQuad.getX(), theQuad.getY(),theQuad.getZ(), theContext);
    }

    private static BiFunction<Long, BinaryCount, BinaryCount> setContextToBinaryCount() {
        return (theContext, theElement)
                -> BinaryCounts.create(theElement.getX(), theElement.getY(), theElement.getCount(), theContext);
    }
    private static BiFunction<Long, UnaryCount, UnaryCount> setContextToUnaryCount() {
        return (theContext, theElement)
                -> UnaryCounts.create(theElement.getX(), theElement.getCount(), theContext);
    }

    private static BiFunction<Long, ContextCount, ContextCount> setContext() {
        return (theContext, theElement)
                -> ContextCounts.create(theContext, theElement.getCount());
    }

    /**
     * Returns a function that copies an element with a new context, chosen by arity: 1 unary, 2
     * binary, 3 quad. Any other arity is treated as a context count. The casts are unchecked, so T
     * must match the order's element type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T extends SupportsContext> BiFunction <Long, T, T> setContext(IndexOrder theOrder) {
        switch(theOrder.getArity()) {
            case 1: return (BiFunction<Long, T, T>) (BiFunction) setContextToUnaryCount();
            case 2: return (BiFunction<Long, T, T>) (BiFunction) setContextToBinaryCount();
            case 3: return (BiFunction<Long, T, T>) (BiFunction) setContextToQuad();
            default: return (BiFunction<Long, T, T>) (BiFunction) setContext();
        }
    }

    /**
     * Call rollback on the given connection, passing any encountered error to the given {@code errSink}.
     *
     * @param connection the connection to rollback
     * @param errSink the exception handler for any encountered error during rollback
     */
    public static void rollback(IndexConnection connection, Consumer<Throwable> errSink) {
        // Any throwable, from checking or from rolling back, goes to errSink and is never thrown.
        try {
            if (connection.isInTransaction()) {
                connection.rollback();
            }
        }
        catch (Throwable t) {
            errSink.accept(t);
        }
    }

    /** Return the last committed transaction id for the given {@code reader} */
    public static UUID getLastTxID(IndexReader reader) {
        return reader.getIndexMetadata().get(IndexOptions.LAST_COMMITTED_TX);
    }
}
