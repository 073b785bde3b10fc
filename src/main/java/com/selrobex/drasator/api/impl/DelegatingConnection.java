/*
 * Forwards every Connection call to one wrapped connection held from construction, returning its
 * results unchanged; the only behaviour of its own is in as, which can answer with this wrapper.
 * Subclasses add state or capabilities on top and reach the wrapped connection through
 * getConnection. Transaction, query, change and admin calls all act on the wrapped connection, so
 * wrappers around the same connection share its transaction and open state.
 */
package com.selrobex.drasator.api.impl;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.TxInfo;
import com.selrobex.drasator.api.Adder;
import com.selrobex.drasator.api.BooleanQuery;
import com.selrobex.drasator.api.Connection;
import com.selrobex.drasator.api.Exporter;
import com.selrobex.drasator.api.Getter;
import com.selrobex.drasator.api.GraphQuery;
import com.selrobex.drasator.api.NamespacesInfo;
import com.selrobex.drasator.api.PathQuery;
import com.selrobex.drasator.api.Remover;
import com.selrobex.drasator.api.SelectPlanQuery;
import com.selrobex.drasator.api.SelectQuery;
import com.selrobex.drasator.api.UpdateQuery;
import com.selrobex.drasator.api.admin.AdminConnection;
import com.selrobex.drasator.metadata.MetaProperty;
import com.selrobex.drasator.query.GraphAliases;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * A connection that passes every call to another one; views of connections extend it with their own capabilities.
 */
public abstract class DelegatingConnection implements Connection {

	/**
	 * Set once in the constructor and never replaced; it is not null-checked, so a null connection
	 * fails on the first forwarded call.
	 */
	private final Connection mConnection;

	/**
	 * Only subclasses create wrappers; the given connection is kept as is.
	 */
	protected DelegatingConnection(final Connection theConnection) {
		mConnection = theConnection;
	}

	/**
	 * The connection calls are passed to
	 */
	protected Connection getConnection() {
		return mConnection;
	}

	@Override
	public String name() {
		return mConnection.name();
	}

	/**
	 * This connection itself if it is of the requested type, otherwise the view of the wrapped connection
	 */
	@Override
	public <T extends Connection> T as(final Class<T> theView) throws DrasatorException {
		// A subclass that implements the requested view answers with itself, so its added
		// behaviour is kept.
		if (theView.isInstance(this)) {
			return theView.cast(this);
		}
		// Otherwise the wrapped connection decides how to provide the view.
		return mConnection.as(theView);
	}

	@Override
	public void close() throws DrasatorException {
		// Closing a wrapper closes the wrapped connection itself.
		mConnection.close();
	}

	@Override
	public boolean isOpen() {
		// Open exactly while the wrapped connection is open.
		return mConnection.isOpen();
	}

	@Override
	public UUID begin() throws DrasatorException {
		// Transactions are begun, committed and rolled back on the wrapped connection; the wrapper
		// keeps no transaction state of its own.
		return mConnection.begin();
	}

	@Override
	public CommitResult commit() throws DrasatorException {
		return mConnection.commit();
	}

	@Override
	public void rollback() throws DrasatorException {
		mConnection.rollback();
	}

	@Override
	public String getSchema() {
		// Reports the wrapped connection's schema; the wrapper has none of its own.
		return mConnection.getSchema();
	}

	@Override
	public boolean isReasoningEnabled() throws DrasatorException {
		return mConnection.isReasoningEnabled();
	}

	@Override
	public SelectQuery select(final String theQuery) throws DrasatorException {
		// Queries are created by the wrapped connection and returned as they are, not wrapped
		// again.
		return mConnection.select(theQuery);
	}

	@Override
	public SelectQuery select(final String theQuery, final String theBase) throws DrasatorException {
		return mConnection.select(theQuery, theBase);
	}

	@Override
	public SelectPlanQuery selectPlan(final String theQuery) throws DrasatorException {
		return mConnection.selectPlan(theQuery);
	}

	@Override
	public SelectPlanQuery selectPlan(final String theQuery, final String theBase) throws DrasatorException {
		return mConnection.selectPlan(theQuery, theBase);
	}

	@Override
	public GraphQuery graph(final String theQuery) throws DrasatorException {
		return mConnection.graph(theQuery);
	}

	@Override
	public GraphQuery graph(final String theQuery, final String theBase) throws DrasatorException {
		return mConnection.graph(theQuery, theBase);
	}

	@Override
	public PathQuery paths(final String theQuery) throws DrasatorException {
		return mConnection.paths(theQuery);
	}

	@Override
	public PathQuery paths(final String theQuery, final String theBase) throws DrasatorException {
		return mConnection.paths(theQuery, theBase);
	}

	@Override
	public BooleanQuery ask(final String theQuery) throws DrasatorException {
		return mConnection.ask(theQuery);
	}

	@Override
	public BooleanQuery ask(final String theQuery, final String theBase) throws DrasatorException {
		return mConnection.ask(theQuery, theBase);
	}

	@Override
	public UpdateQuery update(final String theQuery) throws DrasatorException {
		return mConnection.update(theQuery);
	}

	@Override
	public UpdateQuery update(final String theQuery, final String theBase) throws DrasatorException {
		return mConnection.update(theQuery, theBase);
	}

	@Override
	public Adder add() throws DrasatorException {
		// Adder, remover, getter and exporter likewise come straight from the wrapped connection.
		return mConnection.add();
	}

	@Override
	public Remover remove() throws DrasatorException {
		return mConnection.remove();
	}

	@Override
	public Getter get() throws DrasatorException {
		return mConnection.get();
	}

	@Override
	public Exporter export() throws DrasatorException {
		return mConnection.export();
	}

	@Override
	public DataModel generateModel(final DataModelFormat theInputFormat, final Options theOptions) throws DrasatorException {
		// The options are passed through untouched to model generation.
		return mConnection.generateModel(theInputFormat, theOptions);
	}

	@Override
	public AdminConnection admin() throws DrasatorException {
		return mConnection.admin();
	}

	@Override
	public NamespacesInfo namespaces() throws DrasatorException {
		return mConnection.namespaces();
	}

	@Override
	public Collection<TxInfo> transactions() throws DrasatorException {
		return mConnection.transactions();
	}

	@Override
	public long size() throws DrasatorException {
		// Size, status and options are read from the wrapped connection on every call; nothing is
		// cached here.
		return mConnection.size();
	}

	@Override
	public Map<String, Object> currentStatus() throws DrasatorException {
		return mConnection.currentStatus();
	}

	@Override
	public GraphAliases graphAliases() {
		return mConnection.graphAliases();
	}

	@Override
	public <T> T getOption(final MetaProperty<T> theOption) throws DrasatorException {
		return mConnection.getOption(theOption);
	}

	@Override
	public String toString() {
		// The same text as the wrapped connection, so a wrapper cannot be told apart from it by
		// toString.
		return mConnection.toString();
	}
}
