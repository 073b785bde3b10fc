package com.selrobex.drasator.db;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.rdf.StatementIterator;
import com.selrobex.common.rdf.StatementSource;
import com.selrobex.common.rdf.impl.AbstractStatementSource;
import com.selrobex.drasator.index.IndexConnection;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexOrders;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.ReadOptions;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.index.dictionary.Mappings;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.impl.ImmutableNamespaces;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.AbstractIterator;
import shadow.com.google.common.google.common.collect.Iterators;

/**
 * <p>
 * Wraps another statement source where for each statement emit all of the properties on a blank
 * node associated with that statement (if any).  For example if we store the statement <code>s p o .</code> and
 * then also have the properties: <code>[] rdf:subject s; rdf:predicate p; rdf:object o; otherProp q.</code> the
 * iterator will emit the following statements:
 * <p>
 * <ol> <li>{@code s p o .}</li> <li>{@code [] rdf:subject s; rdf:predicate p; rdf:object
 * o; otherProp q .}</li> </ol>
 * </p>
 */
class StatementPropertiesSource extends AbstractStatementSource {

    private final StatementSource mSource;

    private final IndexConnection mIdxConnection;

    private final CancelCheck mCheck;

    StatementPropertiesSource(final StatementSource theSource, IndexConnection theIdxConnection, CancelCheck theCheck) {
        mSource = theSource;
        mIdxConnection = theIdxConnection;
        mCheck = theCheck;
    }

    @Override
    public StatementIterator statements() {
        // Property lookups read the index directly, so they need an open transaction; without one
        // this throws IllegalArgumentException before any iterator is built.
        Preconditions.checkArgument(mIdxConnection.isInTransaction(), "Accessing edge properties should be done within a database transaction");

        // Use CACHE_REUSE here because there will be multiple searches from this class.
        final IndexReader reader = mIdxConnection.getReader();

        final MappingDictionary mappings = reader.getMappings();
        // Turns index quads back into statements through the same dictionary that assigns the ids
        // looked up below.
        final Function<Quad, Statement> quadMapper = Mappings.toStatements(mappings, false);

        return new StatementIterator() {

            private final StatementIterator mStatements = mSource.statements();

            // One shared cursor in SPOC order keeps each subject's quads together and sorted by
            // subject id. This lets lookups for ascending ids move forward without reopening the
            // cursor.
            private final SkippingIterator<Quad> mAllQuads = IndexOrders.selectIterator(reader, IndexOrder.SPOC, ReadOptions.CACHE_REUSE, mCheck).contexts(QuadContexts.LOCAL).iterator();

            private Statement mStatement = null;

            private Statement mNextProperty = null;

            private Iterator<Quad> mQuadProperties = Collections.emptyIterator();

            // Subject id of the last quad taken from mAllQuads. Starting at -3 means the first
            // lookup for any id above -3 skips the reset.
            private long mLast = -3;

            @Override
            public Namespaces namespaces() {
                return ImmutableNamespaces.empty();
            }

            @Override
            public void close() throws RuntimeException {
                // Closes the wrapped statements, the shared quad cursor and the reader taken in
                // statements().
                AutoCloser.close(mStatements, mAllQuads, reader);
            }

            @Override
            public boolean hasNext() {
                // A buffered property means hasNext was already answered, so repeated calls do not
                // advance the cursors.
                if(mNextProperty != null) {
                    return true;
                }

                while (true) {

                    // The current statement's properties are drained before moving to the next
                    // statement. Only property quads are ever handed out by next().
                    if (mQuadProperties.hasNext()) {
                        mNextProperty = quadMapper.apply(mQuadProperties.next());

                        // Only checked with assertions enabled; each property must have the
                        // current statement as its subject.
                        assert mStatement.equals(mNextProperty.subject()) : "incorrect property triples for a statement!";

                        return true;
                    }
                    else if (mStatements.hasNext()) {
                        mStatement = mStatements.next();

                        // Statements whose id equals -3 get no lookup. The exhausted property
                        // iterator then sends the loop on to the next statement.
                        long id = mappings.getID(mStatement);

                        if (id != -3) {
                            mQuadProperties = getProperties(id);
                        }
                    }
                    else {
                        return false;
                    }
                }
            }

            private Iterator<Quad> getProperties(final long theSubjectId) {
                // need to reset if we are going to "search" backward or we won't find anything.  Otherwise we want to avoid
                // resetting since searches are potentially expensive.
                if (theSubjectId <= mLast) {
                    // skipTo only moves forward. An id equal to mLast also needs a reset, because
                    // that subject's first quad was already consumed. For example, after reading
                    // subject 10, looking up 7 or 10 resets, but 12 does not.
                    mAllQuads.reset();
                }

                // The (id, 0, 0) key targets the first quad for this subject, or the next subject
                // after it.
                if (!mAllQuads.skipTo(Quads.create(theSubjectId, 0L, 0L))) {
                    // no properties for this edge
                    mLast = Long.MAX_VALUE;
                    return Collections.emptyIterator();
                }

                Quad result = mAllQuads.next();

                // Recorded even when the subject does not match, so the next lookup knows whether
                // it must reset.
                mLast = result.getX();

                // skipTo landed on a later subject, so this statement has no properties.
                if (result.getX() != theSubjectId) {
                    return Collections.emptyIterator();
                }

                // prepend the statement we just got.
                return Iterators.concat(Iterators.singletonIterator(result), until(theSubjectId));
            }

            @Override
            public Statement next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }

                // Hands out the buffered property and clears it, so the next hasNext fetches a new
                // one.
                Statement s = mNextProperty;

                mNextProperty = null;

                return s;
            }

            /**
             * Iterate over mAllQuads returning statements while the subject id of the statement
             * remains equal to {@code theMaxId}.  If the subject id doesn't match then mLast is set
             * to that subject id and the iteration terminates.
             *
             * @param theMaxId the subject id to look for matches.
             */
            private Iterator<Quad> until(final long theMaxId) {
                return new AbstractIterator<Quad>() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    protected Quad computeNext() {
                        // The properties stop when the shared cursor runs out; mLast then keeps
                        // its earlier value.
                        if (!mAllQuads.hasNext()) {
                            return endOfData();
                        }

                        Quad next = mAllQuads.next();

                        if (next.getX() == theMaxId) {
                            return next;
                        }
                        else {
                            // The quad that ended this subject's run is already consumed.
                            // Recording its subject makes a later lookup for that id reset first.
                            mLast = next.getX();
                            return endOfData();
                        }
                    }
                };
            }
        };
    }

    @Override
    public long estimatedCount() {
        // Only the wrapped source's estimate; property statements are not counted.
        return mSource.estimatedCount();
    }
}
