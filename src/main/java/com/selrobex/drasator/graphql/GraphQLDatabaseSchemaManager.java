/*
 * Stores each schema as one SDL statement whose subject is built from the checked schema name.
 * Reads look that statement up by subject, predicate and graph. Add, update and remove first test
 * for it through text(), then write through change(), which owns a transaction only when it could
 * begin one.
 */
package com.selrobex.drasator.graphql;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.Connection;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Statement;
import com.drasator.stark.Values;

import graphql.schema.GraphQLSchema;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * <p>Keeps the GraphQL schemas of a database in the database: each schema is its SDL text, a literal of the resource
 * {@code tag:drasator:api:graphql:schema:NAME} in the graph {@link #SCHEMAS_GRAPH}. Changes are made in a transaction of
 * the connection unless one is open already.</p>
 */
public final class GraphQLDatabaseSchemaManager implements GraphQLSchemaManager {

    /**
     * The graph of the schemas
     */
    public static final IRI SCHEMAS_GRAPH = Values.iri("tag:drasator:api:graphql:schemas");

    /**
     * The prefix of every schema IRI; getSchemas cuts exactly its length off each subject to get
     * back the name.
     */
    private static final String SCHEMA_NS = "tag:drasator:api:graphql:schema:";

    /**
     * The property of the SDL text of a schema
     */
    private static final IRI SDL = Values.iri("tag:drasator:api:graphql:sdl");

    private final Connection mConnection;

    public GraphQLDatabaseSchemaManager(Connection theConnection) {
        mConnection = theConnection;
    }

    @Override
    public GraphQLSchema getSchema(String theSchemaName) throws DrasatorException {
        // Parses the stored text with GraphQLSchemas.read; a name with no statement gives null
        // rather than an exception.
        return text(theSchemaName).map(GraphQLSchemas::read).orElse(null);
    }

    @Override
    public Iterable<String> getSchemas() throws DrasatorException {
        try (Stream<Statement> aStatements = mConnection.get().predicate(SDL).context(SCHEMAS_GRAPH).statements()) {
            // Matches on predicate and graph only, so every stored schema comes back; for the
            // subject tag:drasator:api:graphql:schema:orders this gives orders, and the names are
            // sorted before being returned.
            return aStatements.map(theStmt -> theStmt.subject().toString().substring(SCHEMA_NS.length()))
                              .sorted()
                              .collect(Collectors.toList());
        }
    }

    @Override
    public void addSchema(String theSchemaName, GraphQLSchema theSchema) throws DrasatorException {
        // Refuses to overwrite: adding a name that already has text throws and leaves the stored
        // text unchanged.
        if (text(theSchemaName).isPresent()) {
            throw new DrasatorException("A GraphQL schema named " + theSchemaName + " exists already");
        }
        write(theSchemaName, theSchema);
    }

    @Override
    public void updateSchema(String theSchemaName, GraphQLSchema theSchema) throws DrasatorException {
        // Update and remove both require stored text; a missing name throws before any change is
        // made.
        if (text(theSchemaName).isEmpty()) {
            throw new DrasatorException("There is no GraphQL schema named " + theSchemaName);
        }
        write(theSchemaName, theSchema);
    }

    @Override
    public void removeSchema(String theSchemaName) throws DrasatorException {
        if (text(theSchemaName).isEmpty()) {
            throw new DrasatorException("There is no GraphQL schema named " + theSchemaName);
        }
        // Removes every SDL statement of the subject in the graph, whatever its object.
        change(() -> mConnection.remove().statements(resource(theSchemaName), SDL, null, SCHEMAS_GRAPH));
    }

    @Override
    public void clearSchemas() throws DrasatorException {
        change(() -> mConnection.remove().context(SCHEMAS_GRAPH));
    }

    private void write(String theSchemaName, GraphQLSchema theSchema) {
        // The text is made (and so checked) before the transaction
        final Literal aText = Values.literal(GraphQLSchemas.write(theSchema));
        change(() -> {
            // Removing before adding leaves exactly one SDL statement for the name, so text()
            // finds the new one; both steps run inside the same change.
            mConnection.remove().statements(resource(theSchemaName), SDL, null, SCHEMAS_GRAPH);
            mConnection.add().statement(resource(theSchemaName), SDL, aText, SCHEMAS_GRAPH);
        });
    }

    private Optional<String> text(String theSchemaName) {
        try (Stream<Statement> aStatements = mConnection.get().subject(resource(theSchemaName)).predicate(SDL).context(SCHEMAS_GRAPH).statements()) {
            return aStatements.map(theStmt -> ((Literal) theStmt.object()).label()).findFirst();
        }
    }

    private static IRI resource(String theSchemaName) {
        // Every method that takes a name reaches this check through text() before anything is
        // written; for example my-schema.v1 passes, while an empty name or one with a space or
        // colon throws IllegalArgumentException.
        if (theSchemaName == null || theSchemaName.isEmpty() || !theSchemaName.matches("[-_0-9A-Za-z.]+")) {
            throw new IllegalArgumentException("Invalid GraphQL schema name: " + theSchemaName);
        }
        return Values.iri(SCHEMA_NS + theSchemaName);
    }

    /**
     * Makes the change in a transaction of its own unless the connection has one open
     */
    private void change(Runnable theChange) {
        // A transaction opened by the caller is left to the caller
        boolean aOwnTx;
        try {
            mConnection.begin();
            aOwnTx = true;
        }
        catch (IllegalStateException | DrasatorException e) {
            // Either exception is taken to mean a transaction is already open; the change then
            // runs inside it and is neither committed nor rolled back here.
            aOwnTx = false;
        }
        try {
            theChange.run();
            if (aOwnTx) {
                mConnection.commit();
            }
        }
        catch (RuntimeException e) {
            // Any runtime failure, including one thrown by commit, rolls back an owned transaction
            // before it is rethrown.
            if (aOwnTx) {
                mConnection.rollback();
            }
            throw e;
        }
    }
}
