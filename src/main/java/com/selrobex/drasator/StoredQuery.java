package com.selrobex.drasator;

import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.collect.Multimap;

/**
 * Represents a stored query in the system and the metadata stored for the query.
 */
public interface StoredQuery {

	/**
	 * Default limit on number of entities to return from a trigger query
	 */
	int DEFAULT_TRIGGER_LIMIT = 1000;

	/**
	 * All database reference
	 */
	String ALL_DATABASES = "*";

	/**
	 * Strings representing names must match the following regular expression
	 *
	 * [A-Za-z]{1}[A-Za-z0-9_-]*
	 */
	Pattern VALID_NAME_PATTERN = Pattern.compile("[A-Za-z]{1}[A-Za-z0-9_-]*");

	/**
	 *  The stored query name
	 */
  String getName();

	/**
	 *  An optional description describing the purpose of the stored query
	 */
  String getDescription();

	/**
	 *  The query string to be executed for the stored query
	 */
  String getQuery();

	/**
	 *  The creator of the stored query
	 */
  String getCreator();

	/**
	 *  The database the stored query is stored in; may be defined
	 *	as "*" representing all databases
	 */
  String getDatabase();

	/**
	 *  Whether the stored query is accessible by anyone on the database,
	 *	even non-creator users
	 */
  boolean isShared();

	/**
	 *  Whether the stored query should be executed with reasoning
	 */
  boolean isReasoning();

	/**
	 * Return the trigger attribute. Whether the stored query should be automatically executed when the database is changed
	 */
	boolean isTrigger();

	/**
	 * Return the trigger limit. The maximum number of entities to trigger the stored query upon iff @isTrigger is true.
	 */
	int getTriggerLimit();

	/**
	 * Return the trigger schedule. The minimum number of seconds that must elapse before the trigger will be executed iff @isTrigger is true.
	 */
	int getTriggerSchedule();

	/**
	 * Return the trigger timeout.  The maximum number of seconds that a trigger may execute.
	 */
	int getTriggerTimeout();

	/**
	 *  The stored schema .sttl schema to attach
	 *	to the stored query
	 */
  String getSchema();

	/**
	 *  Any custom annotations for the stored query, useful
	 *	to embed user-defined metadata
	 */
  Multimap<IRI, Value> getAnnotations();

	/**
	 * Closes this stored query.
	 */
	void close();

	/**
	 * True if this StoredQuery is in a valid, working state.
	 */
	boolean isAvailable();

	/**
	 * Get the status of the timer, if any, for this stored query
	 */
	@Nullable
	TriggerStatus getTriggerStatus();

	/**
	 * Set the status of the timer, if any, for this stored query
	 */
	void setTriggerStatus(TriggerStatus theStatus);

	default StoredQuery withName(String theNewName) {
		// The result comes from toBuilder, so every other field is whatever that builder carries
		// over. This query itself is unchanged.
		return toBuilder().name(theNewName).build();
	}

	static boolean isValidName(String name) {
		// matches() requires the whole string to fit. "a-1" and "Q_2" are valid, while "1a", ""
		// and "my query" are not. A null name throws NullPointerException.
		return VALID_NAME_PATTERN.matcher(name).matches();
	}

	/**
	 * Returns a builder that can be used for modifying this stored query.
	 */
	StoredQuery.Builder toBuilder();

	/**
	 * "None" – do not include a payload with the trigger
	 * "Full" – include the full updated result in the payload
	 * "Delta" – compute the delta from the last time the trigger ran and include it in the payload
	 */
	TriggerPayloadType getTriggerPayloadType();

	/**
	 * A builder to create a new query
	 */
	interface Builder {

		/**
		 *  Sets the name of the stored query
		 */
		Builder name(String theName);

		/**
		 *  Sets the description of the stored query
		 */
		Builder description(String theDescription);

		/**
		 *  Sets the query of the stored query
		 */
		Builder query(String theQuery);

		/**
		 *  Sets the creator of the stored query
		 */
		Builder creator(String theCreator);

		/**
		 *  Sets the database to associate the stored query with
		 */
		Builder database(String theDatabase);

		/**
		 *  Sets whether the stored query is shared
		 */
		Builder shared(boolean theShared);

		/**
		 *  Sets whether the stored query uses reasoning
		 */
		Builder reasoning(boolean theReasoning);

		/**
		 *  Sets the schema to associate with the stored query
		 */
		Builder schema(String theSchema);

		/**
		 *  Set any annotations to store along with the stored query
		 */
		Builder annotations(Multimap<IRI, Value> theAnnotations);

		/**
		 * Sets whether the stored query should be executed as a trigger
		 */
		Builder trigger(boolean theTrigger);

		/**
		 * The maximum number of entities that may trigger the stored query
		 */
		Builder triggerLimit(int theLimit);

		/**
		 * Sets the minimum number of seconds that must elapse between triggers
		 */
		Builder triggerSchedule(int theSchedule);

		/**
		 * The maximum number of seconds that a trigger may execute
		 */
		Builder triggerTimeout(int theTimeout);

		/**
		 * The most recent time the trigger ran
		 */
		Builder triggerLastRun(long theLastRun);

		/**
		 * End of the most recently processed transaction
		 */
		Builder triggerLastChange(long theLastChange);

		/**
		 * Error message from last trigger run.
		 */
		Builder triggerErrorMessage(String theErrorMessage);

		/**
		 * Sets the payload type of the trigger
		 */
		Builder triggerPayloadType(TriggerPayloadType thePayloadType);

		StoredQuery build();
	}

	/**
	 * "None" – do not include a payload with the trigger
	 * "Full" – include the full updated result in the payload
	 * "Delta" – compute the delta from the last time the trigger ran and include it in the payload
	 */
	enum TriggerPayloadType {
		None,
		Full,
		Delta
	}

	/**
	 * An immutable snapshot of trigger timing. A new instance replaces the old one rather than
	 * being mutated.
	 */
	class TriggerStatus {
		public final long lastRunTime;
		public final long nextRunTime;
		public final long lastChangeTime; // end of most recently processed transaction
		public final String errorMessage;

		public TriggerStatus(long lastRunTime, long nextRunTime, long lastChangeTime, String errorMessage) {
			this.lastRunTime = lastRunTime;
			this.nextRunTime = nextRunTime;
			this.lastChangeTime = lastChangeTime;
			this.errorMessage = errorMessage;
		}

		/**
		 * Carries lastChangeTime and errorMessage forward from the previous status, so
		 * rescheduling does not lose them.
		 */
		public TriggerStatus(long lastRunTime, long theNextRunTime, TriggerStatus old) {
			this.lastRunTime = lastRunTime;
			this.nextRunTime = theNextRunTime;
			// When there is no previous status, this is 0L and errorMessage is null.
			this.lastChangeTime = old != null ? old.lastChangeTime : 0L;
			this.errorMessage = old != null ? old.errorMessage : null;
		}
	}

}
