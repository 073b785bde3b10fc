/*
 * Wraps read and update queries so that each execute, profile or explain call first attaches an
 * execution monitor made by the KernelQueryManager. The monitor carries the user, database, schema
 * and timeout given at creation. Both wrappers keep this context in a shared MonitorInitializer,
 * and build a new monitor on every call rather than once. If a query runs inside an active
 * transaction, the monitor is linked to that transaction's process monitor. A failure then cancels
 * the whole transaction.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.db.TransactionalConnectableConnection;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.profiler.ProfiledQueryResult;
import com.selrobex.drasator.process.ProcessMonitor;
import com.selrobex.drasator.query.DelegatingReadQuery;
import com.selrobex.drasator.query.DelegatingUpdateQuery;
import com.selrobex.drasator.query.OnQueryEnd;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.ReadQuery;
import com.selrobex.drasator.query.UpdateQuery;
import com.drasator.stark.query.QueryExecutionFailure;
import com.drasator.stark.query.QueryResult;

final class MonitoredQuery {

	/**
	 * Any query that is not a ReadQuery is cast to UpdateQuery. The wrapper type therefore follows
	 * only that instanceof test.
	 */
	static Query<?> create(final Query<?> query, final TransactionalConnectableConnection conn, KernelQueryManager manager, final String user, final String db, final String schema, long timeout) {
		return query instanceof ReadQuery
		                                  ? new MonitoredReadQuery<>((ReadQuery<?>)query, conn, manager, user, db, schema, timeout)
		                                  : new MonitoredUpdateQuery((UpdateQuery)query, conn, manager, user, db, schema, timeout);
	}

	private static final class MonitoredReadQuery<T extends QueryResult<?>> extends DelegatingReadQuery<T> {

		private final MonitorInitializer mInitializer;

		public MonitoredReadQuery(final ReadQuery<T> theQuery, final TransactionalConnectableConnection theConn, KernelQueryManager theManager, final String theUser, final String theDatabase, final String theSchema, final long theTimeout) {
			super(theQuery);

			mInitializer = new MonitorInitializer(theManager, theConn, theUser, theDatabase, theSchema, theTimeout);
		}

		@Override
		public T execute() throws QueryExecutionFailure {
			// The monitor is replaced just before the delegate runs, so each run is registered
			// with the manager under its own monitor.
			setMonitor(mInitializer.createMonitor(this));
			return super.execute();
		}

		@Override
		public T execute(OnQueryEnd onEnd) throws QueryExecutionFailure {
			setMonitor(mInitializer.createMonitor(this));
			return super.execute(onEnd);
		}

		@Override
		public ProfiledQueryResult<?, T> profile(final OnQueryEnd endOfQuery) throws QueryExecutionFailure {
			setMonitor(mInitializer.createMonitor(this));
			return super.profile(endOfQuery);
		}

		@Override
		public String explain(boolean theVerbose) throws QueryExecutionFailure {
			setMonitor(mInitializer.createMonitor(this));
			return super.explain(theVerbose);
		}

		/**
		 * A query timeout of -1 means none was set on the query itself. In that case the timeout
		 * given at creation is returned instead.
		 */
		@Override
		public long getTimeout() {
			long timeout = super.getTimeout();
			if (timeout != -1) {
				return timeout;
			}
			else {
				return mInitializer.mTimeout;
			}
		}
	}

	private static final class MonitoredUpdateQuery extends DelegatingUpdateQuery {

		private final MonitorInitializer mInitializer;

		public MonitoredUpdateQuery(final UpdateQuery theQuery, final TransactionalConnectableConnection theConn, KernelQueryManager theManager, final String theUser, final String theDatabase, final String theSchema, final long theTimeout) {
			super(theQuery);

			mInitializer = new MonitorInitializer(theManager, theConn, theUser, theDatabase, theSchema, theTimeout);
		}

		@Override
		public Void execute() throws QueryExecutionFailure {
			setMonitor(mInitializer.createMonitor(this));
			return super.execute();
		}

		@Override
		public Void execute(OnQueryEnd onEnd) throws QueryExecutionFailure {
			setMonitor(mInitializer.createMonitor(this));
			return super.execute(onEnd);
		}

		@Override
		public String explain() throws QueryExecutionFailure {
			setMonitor(mInitializer.createMonitor(this));
			return super.explain();
		}

		@Override
		public long getTimeout() {
			long timeout = super.getTimeout();
			if (timeout != -1) {
				return timeout;
			}
			else {
				return mInitializer.mTimeout;
			}
		}
	}

	/**
	 * Holds the connection context captured when the query was wrapped. Both wrapper kinds read it
	 * to build monitors and to supply the fallback timeout.
	 */
	private static final class MonitorInitializer {
		private final KernelQueryManager mManager;
		private final TransactionalConnectableConnection mConn;
		private final String mUser;
		private final String mDatabase;
		private final String mSchema;
		private final long mTimeout;

		MonitorInitializer(final KernelQueryManager theManager, final TransactionalConnectableConnection theConn, final String theUser, final String theDatabase, final String theSchema, final long theTimeout) {
			mManager = theManager;
			mConn = theConn;
			mUser = theUser;
			mDatabase = theDatabase;
			mSchema = theSchema;
			mTimeout = theTimeout;
		}

		/**
		 * The query text and timeout are read once, here. The suppliers passed on then return
		 * these fixed values, even if the query changes later. Example: the query timeout is -1
		 * and mTimeout is 30000, so the monitor reports 30000.
		 */
		private ExecutionMonitor createMonitor(final Query<?> query) {
			String queryStr = query.toString();
			long timeout = query.getTimeout() != -1 ? query.getTimeout() : mTimeout;
			// A monitor exists only while a transaction is active. Outside a transaction it is
			// null, and the error callback does nothing.
			ProcessMonitor aMonitor = mConn.isTransactionActive() ? mConn.getTransactionMonitor() : null;

			return mManager.createExecutionMonitor(
			                        aMonitor,
			                        QueryInfo.DEFAULT_QUERY_TYPE,
			                        query.getID(),
							                () -> queryStr,
							                () -> timeout,
							                mDatabase,
							                mUser,
							                mSchema, (err) -> {
								// Cancelling the transaction monitor stops later work in the same
								// transaction once this query fails. The error's message is
								// carried into the cancel reason.
								if (aMonitor != null) {
									aMonitor.cancel("Transaction aborted due to a previous error: " + err.getMessage());
								}
							});
		}
	}
}
