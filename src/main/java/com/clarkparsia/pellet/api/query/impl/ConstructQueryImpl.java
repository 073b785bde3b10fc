/*
 * A CONSTRUCT query: the shared query state plus a set of template axioms, which
 * AbstractQueryEngine instantiates once per solution binding. Both accept methods dispatch to the
 * visitor's ConstructQuery overload. Equality and hashing extend the inherited ones with the
 * template.
 */
package com.clarkparsia.pellet.api.query.impl;

import com.clarkparsia.pellet.api.query.ConstructQuery;
import com.clarkparsia.pellet.api.query.QueryVisitor;
import com.clarkparsia.pellet.api.query.QueryVisitorVoid;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.hash.HashCodeUtil;

import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableSet;

public class ConstructQueryImpl extends AbstractQueryImpl<Iterator<Axiom>> implements ConstructQuery {

    /**
     * Construct template for building output statements
     */
    private Set<Axiom> template;

    /**
     * {@inheritDoc}
     */
    @Override
    public void accept(QueryVisitorVoid theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <T> T accept(QueryVisitor<T> theVisitor) {
        // Passing this as a ConstructQuery selects the CONSTRUCT overload, whose result type
        // matches Iterator<Axiom>.
        return theVisitor.visit(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<Axiom> getConstructTemplate() {
        return template;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setConstructTemplate(Set<Axiom> theTemplate) {
        // Guava's immutable copy keeps the template safe from the caller's later edits and keeps
        // insertion order. It throws NullPointerException for a null set or a null element.
        template = ImmutableSet.copyOf(theTemplate);
    }

    @Override
    public int hashCode() {
        int hash = super.hashCode();
        // The template is added on top of the inherited hash so that it agrees with equals below.
        hash = HashCodeUtil.hash(hash, template);
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the other object to be a ConstructQuery and to match on all the shared fields
        // before the templates are compared.
        if(o instanceof ConstructQuery && super.equals(o)) {
            ConstructQuery other = (ConstructQuery)o;
            return Objects.equal(template, other.getConstructTemplate());
        }
        return false;
    }
}
