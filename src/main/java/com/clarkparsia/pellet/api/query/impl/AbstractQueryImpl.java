/*
 * Holds the state that all query kinds share and supplies the accessors for it: a body atom,
 * default and named graph URIs, limit, offset and order conditions. Variables are derived from the
 * body on demand, not stored. Equality and hashing cover the same six fields, and the text forms
 * delegate to the SPARQL serializer. Subclasses add their own kind-specific parts and the visitor
 * accept methods.
 */
package com.clarkparsia.pellet.api.query.impl;

import com.clarkparsia.pellet.api.io.OntologyWriterOptions;
import com.clarkparsia.pellet.api.query.OrderCondition;
import com.clarkparsia.pellet.api.query.Query;
import com.clarkparsia.pellet.api.query.SPARQLSerializer;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.util.terms.TermCollector;
import com.selrobex.common.base.Options;
import com.selrobex.common.hash.HashCodeUtil;
import com.selrobex.common.util.PrefixMapping;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

public abstract class AbstractQueryImpl<ReturnType> implements Query<ReturnType> {

    /**
     * Query body
     */
    private QueryAtom body;

    /**
     * List of graph URIs
     */
    private final LinkedHashSet<String> graphURIs = Sets.newLinkedHashSet();

    /**
     * List of named graph URIs
     */
    private final LinkedHashSet<String> namedGraphURIs = Sets.newLinkedHashSet();

    /**
     * Max number of result rows
     */
    private Long limit;

    /**
     * Starting result row index
     */
    private Long offset;

    /**
     * Describes ordering of results
     */
    private final Collection<OrderCondition> orderBy = Lists.newArrayList();

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryAtom getBody() {
        return body;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Variable> getVariables() {
        // Recomputed from the current body on every call, so it reflects any later setBody.
        return TermCollector.collect(body, Variable.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setBody(QueryAtom theBody) {
        body = theBody;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getGraphURIs() {
        // Returns the live set rather than a copy, so callers' changes alter this query. The
        // named-graph set and order list below behave the same way.
        return graphURIs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addGraphURI(String theURI) {
        graphURIs.add(theURI);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeGraphURI(String theURI) {
        graphURIs.remove(theURI);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<String> getNamedGraphURIs() {
        return namedGraphURIs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNamedGraphURI(String theURI) {
        namedGraphURIs.add(theURI);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeNamedGraphURI(String theURI) {
        namedGraphURIs.remove(theURI);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getLimit() {
        return limit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getOffset() {
        return offset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLimit(Long theLimit) {
        limit = theLimit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOffset(Long theOffset) {
        offset = theOffset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addOrderBy(OrderCondition theCondition) {
        orderBy.add( theCondition );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<OrderCondition> getOrderBy() {
        return orderBy;
    }

    @Override
    public int hashCode() {
        // Fields are folded in a fixed order from seed 23. Every field read here is also compared
        // in equals, so equal queries hash alike.
        int hash = 23;

        hash = HashCodeUtil.hash(hash, body);
        hash = HashCodeUtil.hash(hash, graphURIs);
        hash = HashCodeUtil.hash(hash, namedGraphURIs);
        hash = HashCodeUtil.hash(hash, limit);
        hash = HashCodeUtil.hash(hash, offset);
        hash = HashCodeUtil.hash(hash, orderBy);

        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        else if (o == null) {
            return false;
        }
        else if (o instanceof Query) {
            Query other = (Query) o;

            // Graph URI sets compare as sets, so insertion order does not matter. Order conditions
            // compare as a list, where order does matter.
            return Objects.equal(this.body, other.getBody()) &&
                   this.graphURIs.equals(other.getGraphURIs()) &&
                   this.namedGraphURIs.equals(other.getNamedGraphURIs()) &&
                   Objects.equal(this.limit, other.getLimit()) &&
                   Objects.equal(this.offset, other.getOffset()) &&
                   this.orderBy.equals(other.getOrderBy());
        }

        return false;
    }

    @Override
    public String toString(boolean sparql11) {
        SPARQLSerializer ss = new SPARQLSerializer(Options.of(SPARQLSerializer.SPARQL11, sparql11));
        return ss.serialize(this);
    }

    @Override
    public String toString() {
        // Serializes with the SPARQL 1.1 option switched on.
        return toString(true);
    }

    @Override
    public String toString(PrefixMapping thePrefixes) {
        // Only the prefix mapping option is passed here; the SPARQL11 flag is not set by this
        // call.
        SPARQLSerializer ss = new SPARQLSerializer(Options.of(OntologyWriterOptions.PREFIX_MAPPING, thePrefixes));
        return ss.serialize(this);
    }
}
