package com.selrobex.drasator;

import com.drasator.stark.IRI;
import com.drasator.stark.Value;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSetMultimap;
import shadow.com.google.common.google.common.collect.Multimap;

/**
 * Immutable representation of a stored query.
 */
public final class ImmutableStoredQuery implements Serializable, StoredQuery {

	/**
	 * Kept fixed so serialized stored queries stay readable; changing it makes earlier serialized
	 * forms fail to deserialize.
	 */
	private static final long serialVersionUID = -7529237530863955266L;

	/**
	 * The name of the stored query
	 */
	private final String name;

	/**
	 * The (optional) description for the stored query
	 */
	private final String description;

	/**
	 * The query string
	 */
	private final String query;

	/**
	 * The user who created the query
	 */
	private final String creator;

	/**
	 * The database the query is registered to
	 */
	private final String database;

	/**
	 * Flag indicating if the stored query is for all users or not
	 */
	private final boolean shared;

	/**
	 * The id of the schema the stored query uses for reasoning (or null if it does not use reasoning)
	 */
	private final String schema;

	/**
	 * The annotations for this stored query
	 */
	private final ImmutableSetMultimap<IRI,Value> annotations;

	/**
	 * The trigger limit for this stored query
	 */
	private final int triggerLimit;

	/**
	 * The trigger schedule for this stored query
	 */
	private final int triggerSchedule;

	/**
	 * The trigger timeout for this stored query
	 */
	private final int triggerTimeout;

	/**
	 * The payload type for this stored query
	 */
	private final StoredQuery.TriggerPayloadType triggerPayloadType;

	/**
	 * A runtime-only flag cleared by close(). It is transient, so it is not serialized, and it
	 * takes no part in equals.
	 */
	private transient boolean mAvailable = true;

	/**
	 * A reference to the current trigger status.
	 */
	private final transient AtomicReference<TriggerStatus> mStatus = new AtomicReference<>();

	/**
	 * Name, database, creator and query are required and fail with NullPointerException and the
	 * given message. The other fields may be null. The checks run after assignment, and any
	 * failure means no instance is produced.
	 */
	private ImmutableStoredQuery(final ImmutableStoredQuery.Builder builder) {
		name = Objects.requireNonNull(builder.name, "Name cannot be null");
		description = builder.description;
		database = Objects.requireNonNull(builder.database, "Database cannot be null");
		creator = Objects.requireNonNull(builder.creator, "Creator cannot be null");
		query = Objects.requireNonNull(builder.query, "Query cannot be null");
		shared = builder.shared;
		schema = builder.schema;
		// This is a snapshot of the builder's annotations, so later builder calls do not change
		// this query.
		annotations = builder.annotations.build();
		triggerLimit = builder.triggerLimit;
		triggerSchedule = builder.triggerSchedule;
		triggerTimeout = builder.triggerTimeout;
		triggerPayloadType = builder.triggerPayloadType;

		// A status exists only if a trigger-status setter was called on the builder. Otherwise
		// getTriggerStatus returns null until setTriggerStatus is called.
		if (builder.hasTriggerStatus) {
			mStatus.set(new StoredQuery.TriggerStatus(builder.triggerLastRun, builder.triggerNextRun, builder.triggerLastChange, builder.triggerErrorMessage));
		}

		Preconditions.checkArgument(StoredQuery.isValidName(name), "Invalid name for stored query: %s", name);
		// A trigger needs a concrete database, so the builder default "*" is rejected. For
		// example, triggerSchedule(60) without database(...) throws IllegalArgumentException.
		Preconditions.checkArgument(!isTrigger() || !Objects.equals("*", database), "A trigger must be defined with a database");
	}

	/**
	 * Only clears the availability flag. Nothing else is released, and the other getters still
	 * work afterwards.
	 */
	@Override
	public void close() {
		mAvailable = false;
	}

	@Override
	public boolean isAvailable () {
		return mAvailable;
	}

	/**
	 * Rebuilds the query on deserialization so the transient fields start with their initial values.
	 */
	private Object readResolve() {
		return toBuilder().build();
	}

	@Override
	public @Nullable TriggerStatus getTriggerStatus() {
		return mStatus.get();
	}

	@Override
	public void setTriggerStatus(TriggerStatus theStatus) {
		mStatus.set(theStatus);
	}

	/**
	 * Returns the expected payload type for a trigger query.
	 * @return the expected payload type for a trigger query.
	 */
	@Override
	public StoredQuery.TriggerPayloadType getTriggerPayloadType() {
		return triggerPayloadType;
	}

	/**
	 * Returns the name of the query
	 * @return the name of the query
	 */
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getQuery() {
		return query;
	}

	@Override
	public String getCreator() {
		return creator;
	}

	@Override
	public String getDatabase() {
		return database;
	}

	/**
	 * Returns true if the query is meant to be shared among all Drasator users
	 *
	 * @return true if the query is shared
	 */
	@Override
	public boolean isShared() {
		return shared;
	}

	@Override
	public boolean isReasoning() {
		return schema != null;
	}

	/**
	 * Only a positive schedule makes this a trigger. trigger(true) on the builder sets a limit but
	 * leaves the schedule at 0, so that call alone does not make one.
	 */
	@Override
	public boolean isTrigger() {
		return getTriggerSchedule() > 0;
	}

	@Override
	public int getTriggerLimit() {
		return triggerLimit;
	}

	@Override
	public int getTriggerSchedule() {
		return triggerSchedule;
	}

	@Override
	public int getTriggerTimeout() {
		return triggerTimeout;
	}

	@Override
	public String getSchema() {
		return schema;
	}

	@Override
	public ImmutableSetMultimap<IRI,Value> getAnnotations() {
		return annotations;
	}

	/**
	 * Carries every definition field but not the trigger status or the availability flag. A query
	 * built from it starts with a null status and available.
	 */
	@Override
	public StoredQuery.Builder toBuilder() {
		return ImmutableStoredQuery.builder()
		                           .name(name)
		                           .description(description)
		                           .query(query)
		                           .creator(creator)
		                           .database(database)
		                           .shared(shared)
		                           .schema(schema)
		                           .annotations(annotations)
		                           .triggerLimit(triggerLimit)
		                           .triggerSchedule(triggerSchedule)
		                           .triggerTimeout(triggerTimeout)
		                           .triggerPayloadType(triggerPayloadType);
	}

	/**
	 * Requires an exact class match. Compares shared, name, query, creator, description, database,
	 * trigger limit and schedule; schema, annotations, timeout, payload type and status are
	 * ignored.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		ImmutableStoredQuery that = (ImmutableStoredQuery) obj;

		if (shared != that.shared) return false;
		if (!name.equals(that.name)) return false;
		if (!query.equals(that.query)) return false;
		if (!creator.equals(that.creator)) return false;
		if (!Objects.equals(description, that.description)) return false;
		if (!Objects.equals(database, that.database)) return false;
		return (triggerLimit == that.triggerLimit && triggerSchedule == that.triggerSchedule);
	}

	/**
	 * The name-only hash stays consistent because equal queries always have equal names.
	 */
	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return "StoredQuery{" +
		       "name='" + name + '\'' +
		       ", description='" + description + '\'' +
		       ", query='" + query + '\'' +
		       ", creator='" + creator + '\'' +
		       ", database='" + database + '\'' +
		       ", shared=" + shared +
		       ", reasoning=" + (schema != null) +
		       ", schema=" + schema +
		       ", annotations=" + annotations +
		       '}';
	}

	public static ImmutableStoredQuery.Builder builder() {
		return new ImmutableStoredQuery.Builder();
	}

	/**
	 * Build Stored Query
	 */
	public static class Builder implements StoredQuery.Builder {

		private String name;
		private String description;
		private String query;
		private String creator;
		/**
		 * The "*" default names no specific database. It is accepted for plain queries but
		 * rejected for triggers at build time.
		 */
		private String database = "*";
		private boolean shared = false;
		private String schema = Schemas.NULL;
		private ImmutableSetMultimap.Builder<IRI, Value> annotations = ImmutableSetMultimap.builder();
		private int  triggerLimit = 0;
		private int  triggerSchedule = 0;
		private int  triggerTimeout = 0;
		private StoredQuery.TriggerPayloadType triggerPayloadType = StoredQuery.TriggerPayloadType.None;
		private boolean hasTriggerStatus = false;
		private long triggerLastRun = 0;
		private long triggerNextRun = 0;
		private long triggerLastChange = 0;

		private String triggerErrorMessage = null;

		public Builder() {
		}

		/**
		 * Initialize a Builder instance with an existing StoredQuery object.
		 * @param theStoredQuery the query to start with
		 */
		public Builder(final StoredQuery theStoredQuery) {
			name = theStoredQuery.getName();
			description = theStoredQuery.getDescription();
			query = theStoredQuery.getQuery();
			creator = theStoredQuery.getCreator();
			database = theStoredQuery.getDatabase();
			shared = theStoredQuery.isShared();
			schema = theStoredQuery.getSchema();
			annotations.putAll(theStoredQuery.getAnnotations());
			triggerLimit = theStoredQuery.getTriggerLimit();
			triggerSchedule = theStoredQuery.getTriggerSchedule();
			triggerTimeout = theStoredQuery.getTriggerTimeout();
			triggerPayloadType = theStoredQuery.getTriggerPayloadType();
		}

		@Override
		public ImmutableStoredQuery.Builder name(final String name) {
			this.name = name;
			return this;
		}

		@Override
		public ImmutableStoredQuery.Builder description(final String description) {
			this.description = description;
			return this;
		}


		@Override
		public ImmutableStoredQuery.Builder database(final String database) {
			this.database = database;
			return this;
		}

		@Override
		public ImmutableStoredQuery.Builder creator(final String creator) {
			this.creator = creator;
			return this;
		}

		@Override
		public ImmutableStoredQuery.Builder query(final String query) {
			this.query = query;
			return this;
		}

		@Override
		public ImmutableStoredQuery.Builder shared(final boolean shared) {
			this.shared = shared;
			return this;
		}

		@Override
		public ImmutableStoredQuery.Builder reasoning(final boolean reasoning) {
			// Enabling keeps an existing non-null schema, else it uses "default"; disabling resets
			// to Schemas.NULL. So schema("s").reasoning(true) keeps "s".
			this.schema = reasoning ? MoreObjects.firstNonNull(schema, "default") : Schemas.NULL;
			return this;
		}

		@Override
		public ImmutableStoredQuery.Builder schema (String schema) {
			this.schema = schema;
			return this;
		}

		/**
		 * Sets an annotation on the query
		 *
		 * @param property the property to set
		 * @param value the value of the property
		 *
		 * @return this builder, with the property set
		 */
		public ImmutableStoredQuery.Builder annotation(final IRI property, final Value value) {
			this.annotations.put(property, value);
			return this;
		}

		@Override
		public ImmutableStoredQuery.Builder annotations(final Multimap<IRI, Value> annotations) {
			// Null is ignored, and entries are added rather than replacing existing ones; call
			// clearAnnotations first to replace them. Repeated property-value pairs collapse to
			// one.
			if (annotations != null) {
				this.annotations.putAll(annotations);
			}
			return this;
		}

		/**
		 * Clears all annotations
		 *
		 * @return this builder, with no annotations
		 */
		public ImmutableStoredQuery.Builder clearAnnotations() {
			// Replaced with a fresh builder, so all annotations added earlier are dropped.
			this.annotations = ImmutableSetMultimap.builder();
			return this;
		}

		@Override
		public ImmutableStoredQuery.Builder trigger(boolean isTrigger) {
			// A positive limit already set is kept; otherwise enabling sets it to 1000. Disabling
			// sets the limit to 0. The schedule is left untouched either way.
			if (isTrigger && this.triggerLimit <= 0) {
				this.triggerLimit = 1000;
			}
			else if (!isTrigger) {
				this.triggerLimit = 0;
			}
			return this;
		}

		@Override
		public ImmutableStoredQuery.Builder triggerLimit(int triggerLimit) {
			this.triggerLimit = triggerLimit;
			return this;
		}

		@Override
		public ImmutableStoredQuery.Builder triggerSchedule(int triggerFrequency) {
			this.triggerSchedule = triggerFrequency;
			return this;
		}

		@Override
		public ImmutableStoredQuery.Builder triggerTimeout(int triggerTimeout) {
			this.triggerTimeout = triggerTimeout;
			return this;
		}

		@Override
		public ImmutableStoredQuery.Builder triggerPayloadType(StoredQuery.TriggerPayloadType payloadType) {
			this.triggerPayloadType = payloadType;
			return this;
		}

		@Override
		public ImmutableStoredQuery.Builder triggerLastRun(long lastRun) {
			// Any trigger-status setter marks the status as present; fields that were not set stay
			// 0 or null.
			this.hasTriggerStatus = true;
			this.triggerLastRun = lastRun;
			return this;
		}

		/**
		 * Sets the next run for a trigger query.
		 * @return this builder, with the next run value set
		 */
		public ImmutableStoredQuery.Builder triggerNextRun(long lastRun) {
			this.hasTriggerStatus = true;
			this.triggerNextRun = lastRun;
			return this;
		}

		@Override
		public StoredQuery.Builder triggerLastChange(long lastChange) {
			this.hasTriggerStatus = true;
			this.triggerLastChange = lastChange;
			return this;
		}

		@Override
		public StoredQuery.Builder triggerErrorMessage(String errorMessage) {
			this.hasTriggerStatus = true;
			this.triggerErrorMessage = errorMessage;
			return this;
		}

		@Override
		public ImmutableStoredQuery build() {
			// Validation happens here, so build may throw NullPointerException or
			// IllegalArgumentException. The builder can be built again, because each build takes
			// its own annotation snapshot.
			return new ImmutableStoredQuery(this);
		}
	}
}
