/*
 * Flattens a QueryInfo into fields that Gson exchanges as the JSON body, and turns such a body
 * back into a QueryInfo through the private Info view. Info reads the fields of the options it was
 * built from instead of copying them. Its process status falls back from the explicit value, to
 * one derived from the query status, to NOT_STARTED.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.common.base.Progress;
import com.selrobex.drasator.AbstractQueryInfo;
import com.selrobex.drasator.QueryInfo;
import com.selrobex.drasator.process.ProcessInfo;

import java.util.Optional;

/**
 * A running (or finished) query as exchanged over HTTP: the listing of queries and a single query.
 */
public final class QueryInfoOptions extends JsonOptionsObject {

	private String kernelID;

	private String id;

	private String db;

	private String user;

	private String query;

	private String queryType;

	private boolean reasoning;

	private String schema;

	/**
	 * The four times start at -1, and a body without them reads as -1, because Gson builds the
	 * object with the no-argument constructor.
	 */
	private long startTime = -1;

	private long preExecutionTime = -1;

	private long endTime = -1;

	private long timeout = -1;

	private QueryInfo.Status status;

	/**
	 * Kept apart from status so that a sent process status wins; when it is absent, Info derives
	 * it from status.
	 */
	private ProcessInfo.Status processStatus;

	private boolean managed;

	private String plan;

	public QueryInfoOptions() {
	}

	/**
	 * Takes the values of the given query; the rendered plan only if the query has one.
	 */
	public QueryInfoOptions(final QueryInfo theInfo) {
		// false asks for the non-verbose rendering of the plan.
		this(theInfo, false);
	}

	/**
	 * Takes the values of the given query with its rendered plan (verbose or not).
	 */
	public QueryInfoOptions(final QueryInfo theInfo, final boolean theVerbose) {
		kernelID = theInfo.getKernelID();
		id = theInfo.getID();
		db = theInfo.getDBName();
		user = theInfo.getUser();
		query = theInfo.getQuery();
		queryType = theInfo.getQueryType();
		reasoning = theInfo.isReasoningEnabled();
		schema = theInfo.getReasoningSchema();
		startTime = theInfo.getStartTime();
		preExecutionTime = theInfo.getPreExecutionTime();
		endTime = theInfo.getEndTime();
		timeout = theInfo.getTimeout();
		status = theInfo.getStatus();
		processStatus = theInfo.getProcessStatus();
		managed = theInfo.isManaged();
		// orElse(null) leaves plan null when there is no rendered plan, and Info maps that back to
		// an empty Optional.
		plan = theInfo.getRenderedPlan(theVerbose).orElse(null);
	}

	public String getID() {
		return id;
	}

	public QueryInfo toQueryInfo() {
		// The view shares this object instead of copying its fields.
		return new Info(this);
	}

	/**
	 * A snapshot of a query read from the server.
	 */
	private static final class Info extends AbstractQueryInfo {
		private final QueryInfoOptions mOptions;

		private Info(final QueryInfoOptions theOptions) {
			mOptions = theOptions;
		}

		@Override
		public QueryInfo.Status getStatus() {
			return mOptions.status;
		}

		@Override
		public String getQuery() {
			return mOptions.query;
		}

		@Override
		public boolean isReasoningEnabled() {
			return mOptions.reasoning;
		}

		@Override
		public String getReasoningSchema() {
			return mOptions.schema;
		}

		@Override
		public long getPreExecutionTime() {
			return mOptions.preExecutionTime;
		}

		@Override
		public long getEndTime() {
			return mOptions.endTime;
		}

		@Override
		public long getTimeout() {
			return mOptions.timeout;
		}

		@Override
		public String getQueryType() {
			return mOptions.queryType;
		}

		@Override
		public Optional<String> getRenderedPlan() {
			return Optional.ofNullable(mOptions.plan);
		}

		@Override
		public String getKernelID() {
			return mOptions.kernelID;
		}

		@Override
		public String getID() {
			return mOptions.id;
		}

		@Override
		public String getDBName() {
			return mOptions.db;
		}

		@Override
		public String getUser() {
			return mOptions.user;
		}

		@Override
		public long getStartTime() {
			return mOptions.startTime;
		}

		@Override
		public ProcessInfo.Status getProcessStatus() {
			// The fallbacks run in order: the explicit process status, then the one derived from
			// the query status, then NOT_STARTED when neither is known. For example, a body with
			// only a query status still gives a process status.
			if (mOptions.processStatus != null) {
				return mOptions.processStatus;
			}
			return mOptions.status == null ? ProcessInfo.Status.NOT_STARTED : mOptions.status.toProcessStatus();
		}

		@Override
		public Optional<Progress> progress() {
			// Progress is not part of the body, so a query read back never reports any.
			return Optional.empty();
		}
	}
}
