/*
 * Immutable description of a query-result format: its name, naming IRI, MIME types, file
 * extensions and charset. The first MIME type and the first extension serve as the defaults, which
 * is why the constructor requires both lists to be non-empty. Identity rests on the IRI alone, so
 * formats used as map keys or set members match by IRI whatever their names.
 */
package com.drasator.stark.query.io;

import com.drasator.stark.IRI;
import com.drasator.stark.io.FileFormat;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * A format of query results, named by an IRI. The formats are in {@link QueryResultFormats}.
 */
public final class QueryResultFormat implements FileFormat {

    private final String mName;
    private final IRI mIRI;
    private final List<String> mMimeTypes;
    private final List<String> mExtensions;
    private final Charset mCharset;

    public QueryResultFormat(@Nonnull final String theName, @Nonnull final IRI theIRI, @Nonnull final List<String> theMimeTypes,
                             @Nonnull final List<String> theExtensions) {
        // Formats made without a charset use UTF-8.
        this(theName, theIRI, theMimeTypes, theExtensions, StandardCharsets.UTF_8);
    }

    public QueryResultFormat(@Nonnull final String theName, @Nonnull final IRI theIRI, @Nonnull final List<String> theMimeTypes,
                             @Nonnull final List<String> theExtensions, @Nonnull final Charset theCharset) {
        // Guards the get(0) calls in defaultMimeType and defaultExtension, which would otherwise
        // fail on an empty list.
        Preconditions.checkArgument(!theMimeTypes.isEmpty() && !theExtensions.isEmpty(), "a format needs a MIME type and an extension");
        mName = theName;
        mIRI = theIRI;
        // Copied, so later changes to the caller's lists do not alter the format.
        mMimeTypes = ImmutableList.copyOf(theMimeTypes);
        mExtensions = ImmutableList.copyOf(theExtensions);
        mCharset = theCharset;
    }

    /**
     * The IRI that names the format.
     */
    @Nonnull
    public IRI iri() {
        return mIRI;
    }

    @Nonnull
    @Override
    public String name() {
        return mName;
    }

    @Nonnull
    @Override
    public String defaultExtension() {
        return mExtensions.get(0);
    }

    @Nonnull
    @Override
    public Stream<String> extensions() {
        return mExtensions.stream();
    }

    @Nonnull
    @Override
    public String defaultMimeType() {
        return mMimeTypes.get(0);
    }

    @Nonnull
    @Override
    public Stream<String> mimeTypes() {
        return mMimeTypes.stream();
    }

    @Nonnull
    @Override
    public Charset charset() {
        return mCharset;
    }

    @Override
    public boolean equals(final Object theObject) {
        // Two formats with the same IRI are equal even if their names, MIME types or extensions
        // differ.
        return theObject == this || (theObject instanceof QueryResultFormat && ((QueryResultFormat) theObject).mIRI.equals(mIRI));
    }

    @Override
    public int hashCode() {
        return mIRI.hashCode();
    }

    @Override
    public String toString() {
        return mName;
    }
}
