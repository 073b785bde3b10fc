/*
 * Everything a client does with one database over one connection. That covers transactions (begin,
 * commit, rollback), builders for each query form, adding, removing and reading statements, and
 * export. It also covers metadata such as namespaces, size, status and options. Changes from add
 * and remove belong to the transaction opened by begin, and close rolls back whatever is still
 * open. as turns the connection into a view with more capabilities. Being AutoCloseable, a
 * connection fits try-with-resources.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.query.GraphAliases;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * A connection to a database: queries, changes made in transactions, export and the database's namespaces.
 * Connections are made with {@link ConnectionConfiguration} and must be closed.
 */
public interface Connection extends AutoCloseable {

	/**
	 * The name of the database
	 */
	String name();

	/**
	 * View this connection as a connection with more capabilities, e.g. reasoning or search
	 *
	 * @throws DrasatorException if no view of the requested type is available
	 */
	<T extends Connection> T as(Class<T> theView) throws DrasatorException;

	/**
	 * Close the connection, rolling back its open transaction
	 */
	@Override
	void close() throws DrasatorException;

	boolean isOpen();

	/**
	 * Begin a transaction
	 *
	 * @return the id of the transaction
	 */
	UUID begin() throws DrasatorException;

	/**
	 * Commit the transaction with the changes made in it
	 */
	CommitResult commit() throws DrasatorException;

	/**
	 * Roll back the transaction; nothing happens if none is open
	 */
	void rollback() throws DrasatorException;

	/**
	 * The reasoning schema of the connection, null if reasoning is off
	 */
	String getSchema();

	/**
	 * Unlike getSchema, this can fail with DrasatorException, so it may need more than the local
	 * schema field to answer.
	 */
	boolean isReasoningEnabled() throws DrasatorException;

	/**
	 * Every query form comes in two overloads. The second takes a base IRI for resolving relative
	 * IRIs in the query text.
	 */
	SelectQuery select(String theQuery) throws DrasatorException;

	SelectQuery select(String theQuery, String theBase) throws DrasatorException;

	SelectPlanQuery selectPlan(String theQuery) throws DrasatorException;

	SelectPlanQuery selectPlan(String theQuery, String theBase) throws DrasatorException;

	GraphQuery graph(String theQuery) throws DrasatorException;

	GraphQuery graph(String theQuery, String theBase) throws DrasatorException;

	PathQuery paths(String theQuery) throws DrasatorException;

	PathQuery paths(String theQuery, String theBase) throws DrasatorException;

	/**
	 * Returns a BooleanQuery; executing it tells whether the pattern has at least one solution.
	 */
	BooleanQuery ask(String theQuery) throws DrasatorException;

	BooleanQuery ask(String theQuery, String theBase) throws DrasatorException;

	UpdateQuery update(String theQuery) throws DrasatorException;

	UpdateQuery update(String theQuery, String theBase) throws DrasatorException;

	/**
	 * Add data, within the open transaction
	 */
	Adder add() throws DrasatorException;

	/**
	 * Remove data, within the open transaction
	 */
	Remover remove() throws DrasatorException;

	/**
	 * Read the statements matching a pattern
	 */
	Getter get() throws DrasatorException;

	/**
	 * Export the data of the database
	 */
	Exporter export() throws DrasatorException;

	/**
	 * Generate the data model of the database
	 */
	DataModel generateModel(DataModelFormat theInputFormat, Options theOptions) throws DrasatorException;

	/**
	 * The admin connection to the server of the database
	 */
	AdminConnection admin() throws DrasatorException;

	/**
	 * The namespaces of the database
	 */
	NamespacesInfo namespaces() throws DrasatorException;

	/**
	 * The open transactions of the database
	 */
	Collection<TxInfo> transactions() throws DrasatorException;

	/**
	 * The number of statements in the database
	 */
	long size() throws DrasatorException;

	/**
	 * The status of the database, as metric names and values
	 */
	Map<String, Object> currentStatus() throws DrasatorException;

	/**
	 * The graph aliases of the database
	 */
	GraphAliases graphAliases();

	/**
	 * The value of an option of the database
	 */
	default <T> T getOption(final MetaProperty<T> theOption) throws DrasatorException {
		// Goes through admin(), so reading one option opens the server's admin connection and
		// names this database by name(). A failure in either step surfaces as DrasatorException.
		return admin().get(name(), theOption);
	}
}
