package com.selrobex.drasator.graphql;

import com.selrobex.drasator.DrasatorException;

import graphql.schema.GraphQLSchema;

/**
 * Manages the GraphQL schemas of a database, by name.
 */
public interface GraphQLSchemaManager {

    /**
     * The schema with the given name, or null if there is none
     */
    GraphQLSchema getSchema(String theSchemaName) throws DrasatorException;

    /**
     * The names of the schemas
     */
    Iterable<String> getSchemas() throws DrasatorException;

    /**
     * Adds a new schema
     */
    void addSchema(String theSchemaName, GraphQLSchema theSchema) throws DrasatorException;

    /**
     * Replaces the schema with the given name
     */
    void updateSchema(String theSchemaName, GraphQLSchema theSchema) throws DrasatorException;

    /**
     * Removes the schema with the given name
     */
    void removeSchema(String theSchemaName) throws DrasatorException;

    /**
     * Removes all the schemas
     */
    void clearSchemas() throws DrasatorException;
}
