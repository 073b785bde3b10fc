/*
 * Describes a query together with the settings it runs under: dataset, variable parameters,
 * reasoning flag and timeout. Each setter returns a Query, so calls can be chained. The parameter
 * overloads let a variable be bound from common Java types as well as from a Value.
 * removeParameter drops such a binding.
 */
package com.drasator.stark.query;

import com.drasator.stark.Value;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A query: its text, language and base IRI, with the dataset, parameters (values bound to variables),
 * reasoning and timeout it is run with.
 */
public interface Query {

    @Nonnull
    String string();

    @Nonnull
    QueryLanguage language();

    @Nonnull
    String baseIRI();

    @Nonnull
    Dataset dataset();

    /**
     * Sets the dataset the query runs against; Dataset describes what each of its sets selects.
     */
    @Nonnull
    Query dataset(@Nonnull Dataset theDataset);

    /**
     * The values bound to variables of the query.
     */
    @Nonnull
    Map<String, Value> parameters();

    @Nonnull
    Query parameter(@Nonnull String theName, @Nonnull Object theValue);

    @Nonnull
    Query parameter(@Nonnull String theName, @Nonnull Value theValue);

    @Nonnull
    Query parameter(@Nonnull String theName, @Nonnull URI theValue);

    @Nonnull
    Query parameter(@Nonnull String theName, int theValue);

    @Nonnull
    Query parameter(@Nonnull String theName, long theValue);

    @Nonnull
    Query parameter(@Nonnull String theName, float theValue);

    @Nonnull
    Query parameter(@Nonnull String theName, double theValue);

    @Nonnull
    Query parameter(@Nonnull String theName, short theValue);

    @Nonnull
    Query parameter(@Nonnull String theName, boolean theValue);

    @Nonnull
    Query parameter(@Nonnull String theName, byte theValue);

    @Nonnull
    Query parameter(@Nonnull String theName, @Nonnull String theValue);

    @Nonnull
    Query parameter(@Nonnull String theName, @Nonnull Date theValue);

    @Nonnull
    Query parameter(@Nonnull String theName, @Nonnull GregorianCalendar theValue);

    /**
     * Drops the value that the parameter methods bound to that name.
     */
    @Nonnull
    Query removeParameter(@Nonnull String theName);

    boolean reasoning();

    @Nonnull
    Query reasoning(boolean theEnabled);

    /**
     * The timeout in milliseconds, -1 if none.
     */
    long timeout();

    /**
     * Takes the timeout together with its unit, unlike timeout(), which is in milliseconds.
     */
    @Nonnull
    Query timeout(long theTimeout, @Nonnull TimeUnit theUnit);
}
