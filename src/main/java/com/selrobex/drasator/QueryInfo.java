/*
 * Describes a running query as a kind of process. Its finer Status values map onto the coarser
 * ProcessInfo.Status. The default methods work out whether the query has started, ended or is
 * running from that status. When the status is null, they fall back on the start and end times,
 * where -1 means the event has not happened yet.
 */
package com.selrobex.drasator;

import com.selrobex.drasator.process.ProcessInfo;
import com.selrobex.drasator.process.ProcessType;

import java.util.Optional;

/**
 * Accessor for information about an executing query.
 */
public interface QueryInfo extends ProcessInfo {

	/**
	 * Query type used when monitors are created for wrapped queries.
	 */
	String DEFAULT_QUERY_TYPE = "SPARQL";

	public enum Status {
		/**
		 * Process has been accepted by the executor, but not started running
		 */
		NOT_STARTED {
			@Override
			public String toString() {
				return "Not started";
			}

			@Override
			public ProcessInfo.Status toProcessStatus() {
				return ProcessInfo.Status.NOT_STARTED;
			}
		},
		
		/**
		 * Process is running its pre-execution stage
		 */
		PRE_EXEC {
			public String toString() {
				return "Pre-execution";
			}

			@Override
			public ProcessInfo.Status toProcessStatus() {
				return ProcessInfo.Status.RUNNING;
			}
		},
		/**
		 * Process is running
		 */
		RUNNING {
			public String toString() {
				return "Running";
			}
			public ProcessInfo.Status toProcessStatus() {
				return ProcessInfo.Status.RUNNING;
			}
		},
		/**
		 * TIMEDOUT and KILLED display the same text and both map to ProcessInfo KILLED. Callers
		 * that see only the process status cannot tell them apart.
		 */
		TIMEDOUT {
			public String toString() {
				return "Terminating";
			}

			public ProcessInfo.Status toProcessStatus() {
				return ProcessInfo.Status.KILLED;
			}
		},
		KILLED {
			public String toString() {
				return "Terminating";
			}

			public ProcessInfo.Status toProcessStatus() {
				return ProcessInfo.Status.KILLED;
			}
		},
		/**
		 * Process is complete
		 */
		FINISHED {
			public String toString() {
				return "Done";
			}

			@Override
			public ProcessInfo.Status toProcessStatus() {
				return ProcessInfo.Status.FINISHED;
			}
		};

		/**
		 * Every constant overrides this method to give the process-level status shown through
		 * ProcessInfo.
		 */
		public abstract ProcessInfo.Status toProcessStatus();
	}

	Status getStatus();

	String getQuery();

	boolean isReasoningEnabled();

	String getReasoningSchema();

	long getPreExecutionTime();

	long getEndTime();

	long getTimeout();

	/**
	 * Any non-null status other than NOT_STARTED counts as started, including PRE_EXEC.
	 */
	default boolean isStarted() {
		Status aStatus = getStatus();

		return aStatus == null ? getStartTime() != -1 : aStatus != Status.NOT_STARTED;
	}

	@Deprecated
	default String getDB() {
		return getDBName();
	}

	@Override
	default ProcessType getType() {
		return ProcessType.Query;
	}

	/**
	 * With a status present, only FINISHED counts as ended. This means TIMEDOUT and KILLED queries
	 * still count as not ended, and isRunning returns true for them.
	 */
	@Override
	default boolean isEnded() {
		Status aStatus = getStatus();

		return aStatus == null ? getEndTime() != -1 : aStatus == Status.FINISHED;
	}

	@Override
	default boolean isRunning() {
		return isStarted() && !isEnded();
	}

	String getQueryType();

	Optional<String> getRenderedPlan();

	/**
	 * The verbose flag is ignored by default, and the plain rendered plan is returned.
	 */
	default Optional<String> getRenderedPlan(final boolean theVerbose) {
		return getRenderedPlan();
	}
}
