/*
 * Implements the schema and consistency queries of ReasoningConnection on top of a wrapped
 * connection. Each request becomes a SPARQL string built by ReasoningAPIUtils, which runs through
 * this object's own ask or select. The result is then negated or turned into an IRI list.
 * Single-statement and inconsistency explanations are routed into the explain overload that takes
 * axioms.
 */
package com.selrobex.drasator.api.reasoning;

import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.impl.DelegatingConnection;
import com.selrobex.drasator.reasoning.DrasatorExplainer;
import com.drasator.stark.Axioms;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;

import java.util.Collection;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>
 * An abstract implementation may be handy if some of the default methods in {@link
 * ReasoningConnection} need to be overrided.
 * </p>
 */
public abstract class AbstractReasoningConnection extends DelegatingConnection implements ReasoningConnection {

    public AbstractReasoningConnection(final Connection theConnection) {
        super(theConnection);

        // Only checked when the JVM runs with assertions enabled; it states the precondition that
        // the wrapped connection already has reasoning turned on.
        assert theConnection.isReasoningEnabled();
    }

    @Override
    public final DrasatorExplainer explain(final Statement theStmt) {
       // The statement is wrapped in a one-element set so it goes through the same axiom-based
       // explain path as larger inputs.
       return explain(Axioms.fromStatements(ImmutableSet.of(theStmt)));
    }

    @Override
    public final DrasatorExplainer explainInconsistency() {
        return explain(DrasatorExplainer.INCONSISTENCY);
    }

    @Override
    public final boolean isSatisfiable(final IRI theClass) throws DrasatorException {
        // The ask query tests whether the class is a subclass of owl:Nothing; a true answer means
        // unsatisfiable, hence the negation.
        return !ask(ReasoningAPIUtils.getSatisfiabilityQuery(theClass)).execute();
    }

    @Override
    public final Collection<IRI> getClasses() throws DrasatorException {
        // The same variable name goes to the query builder and to the extractor; if they differed,
        // no binding would yield an IRI.
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllClassesQuery("class")), "class");
    }

    @Override
    public final Collection<IRI> getUnsatisfiableClasses() throws DrasatorException {
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllUnsatisfiableClassesQuery("class")), "class");
    }

    @Override
    public final Collection<IRI> getObjectProperties() throws DrasatorException {
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllObjectPropertiesQuery("property")), "property");
    }

    @Override
    public final Collection<IRI> getDataProperties() throws DrasatorException {
        return ReasoningAPIUtils.toURICollection(select(ReasoningAPIUtils.getAllDataPropertiesQuery("property")), "property");
    }

    @Override
    public final boolean isConsistent() throws DrasatorException {
        // The no-argument form checks consistency over the LOCAL context set only.
        return isConsistent(ContextSets.LOCAL);
    }

    @Override
    public SchemaManager getSchemaManager() {
        // A new manager is built on each call, so it reads the database options as they stand at
        // that moment.
        return new DefaultSchemaManager(this);
    }
}
