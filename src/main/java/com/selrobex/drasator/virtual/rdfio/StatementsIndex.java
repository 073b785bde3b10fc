/*
 * Indexes a set of statements by subject, then by predicate, so loaders can rebuild an entity from
 * its stored graph. The of factory builds the nested map once; every lookup reads it through a
 * shared empty multimap for unknown subjects. Single-value lookups throw DrasatorException when
 * nothing is found, while stream and set lookups return empty results, and typed variants cast
 * each object.
 */
package com.selrobex.drasator.virtual.rdfio;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.SetMultimap;

/**
 * Index of helpful statement streams
 */
public class StatementsIndex {
    /**
     * Default for unknown subjects; it is only read here, and get on it yields an empty
     * collection.
     */
    private final static SetMultimap<IRI, Statement> EMPTY = HashMultimap.create();

    private final Map<IRI, SetMultimap<IRI, Statement>> spIndexedStatements;

    /**
     * Keeps the given map itself, so later changes to it show through lookups.
     */
    public StatementsIndex(Map<IRI, SetMultimap<IRI, Statement>> theSpIndexedStatements) {
        this.spIndexedStatements = theSpIndexedStatements;
    }

    public static StatementsIndex of(Collection<Statement> statements) {
        Map<IRI, SetMultimap<IRI, Statement>> spIndexedStatements = new HashMap<>();
        statements.forEach(stmt -> {
            // Subjects are cast to IRI, so a statement with any other kind of subject throws
            // ClassCastException; the set multimap keeps each statement once.
            SetMultimap<IRI, Statement> pIndexed = spIndexedStatements.computeIfAbsent((IRI) stmt.subject(), s -> HashMultimap.create());
            pIndexed.put(stmt.predicate(), stmt);
        });

        return new StatementsIndex(spIndexedStatements);
    }

    public Literal lookupLiteral(IRI subject, IRI predicate) {
        // A value that is not a Literal throws ClassCastException, in addition to the
        // missing-value error from lookupValue.
        return (Literal) lookupValue(subject, predicate);
    }

    public String lookupString(IRI subject, IRI predicate) {
        return Value.lex(lookupLiteral(subject, predicate));
    }

    /**
     * Lookup name for given subject and predicate.  Strip
     * long URI to simple name.
     * @param name      The name
     * @param predicate The predicate of the name statement
     * @return the name value (without URI prefix, if present)
     */
    public String lookupName(IRI name, IRI predicate) {
        return lookupIri(name, predicate).localName();
    }

    public IRI lookupIri(IRI subject, IRI predicate) {
        return (IRI) lookupValue(subject, predicate);
    }

    public Value lookupValue(IRI subject, IRI predicate) {
        // When several values exist, which one is returned is unspecified because the multimap has
        // no order. When none exist, DrasatorException is thrown.
        return lookupValues(subject, predicate).findFirst().orElseThrow(() -> new DrasatorException("Missing required " + predicate + " value for " + subject));
    }

    public Stream<Literal> lookupLiterals(IRI theSubject, IRI thePredicate) {
        // Returns an empty stream when the subject or predicate is absent; a wrong value kind only
        // throws ClassCastException when the stream is consumed.
        return spIndexedStatements.getOrDefault(theSubject, EMPTY).get(thePredicate).stream().map(Statement::object).map(Literal.class::cast);
    }

    public Stream<IRI> lookupIris(IRI subject, IRI predicate) {
        return spIndexedStatements.getOrDefault(subject, EMPTY).get(predicate).stream().map(Statement::object).map(IRI.class::cast);
    }

    public String lookupNullableString(IRI theSubject, IRI thePredicate) {
        // Unlike lookupString this gives null when no value exists; with several values an
        // arbitrary one is returned.
        return lookupValues(theSubject, thePredicate).map(Literal.class::cast).map(Value::lex).findFirst().orElse(null);
    }

    public Stream<Value> lookupValues(IRI theSubject, IRI thePredicate) {
        return spIndexedStatements.getOrDefault(theSubject, EMPTY).get(thePredicate).stream().map(Statement::object);
    }

    /**
     * Collects distinct objects, so duplicate objects stored in different contexts count once.
     */
    public Set<Value> lookupValuesSet(IRI theSubject, IRI thePredicate) {
        return spIndexedStatements.getOrDefault(theSubject, EMPTY).get(thePredicate).stream().map(Statement::object).collect(Collectors.toSet());
    }
}
