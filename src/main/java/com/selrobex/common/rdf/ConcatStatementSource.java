/*
 * Joins several statement sources into one by sending each StatementSource call to every member
 * and merging the answers. statements() splits the members into stream-backed ones, read through
 * one StreamStatementIterator, and the rest, read through their own iterators, then chains these
 * in a MultiStatementIterator. close() reaches every member even when some of them fail.
 */
package com.selrobex.common.rdf;

import com.selrobex.common.rdf.impl.StreamStatementIterator;
import com.selrobex.common.rdf.impl.StreamStatementSource;
import com.selrobex.common.rdf.rio.RDFStream;
import com.drasator.stark.Resource;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * <p>A statement source which is composed of one or more statement sources using
 * their natural order.
 * </p>
 *
 */
final class ConcatStatementSource implements StatementSource {

    private final ImmutableList<StatementSource> mSources;

    public ConcatStatementSource(final List<StatementSource> theSources) {
        // The caller's list is copied into an immutable list, so later changes to it are not seen;
        // Guava rejects null elements here.
        mSources = ImmutableList.copyOf(theSources);
    }

    public Iterator<StatementSource> sources() {
        return mSources.iterator();
    }

    @Override
    public void close() throws IOException {
        final StringBuilder aBuilder = new StringBuilder();
        boolean aExceptionThrown = false;

        // Each close runs even after an earlier one failed; the messages are joined by newlines
        // and reported in one IOException once all members have been tried, and a null message is
        // appended as the text null.
        for (StatementSource aSrc : mSources) {
            try {
                aSrc.close();
            } catch (Exception e) {
                aExceptionThrown = true;
                aBuilder.append(e.getMessage()).append("\n");
            }
        }

        if (aExceptionThrown) {
            throw new IOException("Multiple exceptions were thrown, messages were: " + aBuilder.toString().trim());
        }
    }

    @Override
    public StatementIterator statements() {
        final List<StatementIterator> aIterList = Lists.newArrayListWithExpectedSize(mSources.size());
        final List<RDFStream> aStreams = Lists.newArrayListWithExpectedSize(mSources.size());
        // For example, with sources [A stream-backed, B plain, C stream-backed], the result yields
        // B's statements first, then A's and C's through one stream iterator.
        for (StatementSource aSrc : mSources) {
            if (aSrc instanceof StreamStatementSource) {
                aStreams.addAll(aSrc.streams());
            } else {
                aIterList.add(aSrc.statements());
            }
        }

        if (!aStreams.isEmpty()) {
            final StreamStatementIterator aStreamIter = new StreamStatementIterator(aStreams);
            // With only stream-backed sources the stream iterator is returned unwrapped; with no
            // sources at all, an empty MultiStatementIterator results.
            if (aIterList.isEmpty()) {
                return aStreamIter;
            } else {
                aIterList.add(aStreamIter);
            }
        }

        return new MultiStatementIterator(aIterList);
    }

    @Override
    public Resource getContext() {
        // Since statements can come from different contexts, there's no one context
        // so just return null
        return null;
    }

    @Override
    public List<RDFStream> streams() {
        final List<RDFStream> aStreams = Lists.newArrayList();
        for (StatementSource aSource : mSources) {
            aStreams.addAll(aSource.streams());
        }

        return aStreams;
    }

    @Override
    public long estimatedCount() {
        // Sums the members' estimates, so a source with no members reports 0.
        return mSources.stream().mapToLong(StatementSource::estimatedCount).sum();
    }

    @Override
    public boolean containsVirtual() {
        return mSources.stream().anyMatch(StatementSource::containsVirtual);
    }

    @Override
    public boolean inMemory() {
        // True when every member is in memory, which includes the case of no members.
        return Iterables.all(mSources, StatementSource::inMemory);
    }
}
