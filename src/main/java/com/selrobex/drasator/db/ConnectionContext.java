package com.selrobex.drasator.db;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.CommitResult;
import com.selrobex.drasator.QueryMemoryExceedsStrategy;
import com.selrobex.drasator.Schemas;
import com.selrobex.tx.api.logging.TxLog;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import shadow.com.google.common.google.common.collect.ImmutableClassToInstanceMap;
import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * {@link ConnectionContext} provides context for underlying layers of the connect engine when opening a connection to
 * the database. These options represent state flowing through the {@link ConnectableConnection API} when
 * opening underlying connections. This information allows for the underlying framework to take into account initial
 * settings for the database coming from the client API.
 *
 */
public final class ConnectionContext {

    /**
     * Values keyed by class and values keyed by string are stored separately. Option values live
     * in the string map.
     */
    private final ImmutableClassToInstanceMap<Object> mClassToInstanceMap;
    private final ImmutableMap<String, Object> mMap;

    /**
     * Option representing the name for this connection. The value should be a {@link String}.
     */
    public static final String NAME = "name";

    /**
     * Option representing the transaction id for the connection.
     */
    public static final Option<UUID> TX = Option.create("tx", (UUID) null);

    /**
     * Option representing the reasoning schema for the connection.
     */
    public static final Option<String> REASONING_SCHEMA = Option.create("reasoning.schema", Schemas.NULL);

    /**
     * Option representing whether read permission is required for the connection.
     */
    public static final Option<Boolean> MUST_HAVE_READ_PERMISSION = Option.create("mustHaveReadPermission", true);

    /**
     * {@link ExecutionContext} instance to use for the by the memory management system for resource management of this
     * connection.
     */
    public static final String MEMORY_CONTEXT = "memory.cxt";

    public static final Option<Boolean> EXTENDED_COMPARISON = Option.create("extendedComparison", true);

    public static final Option<Boolean> EDGE_PROPERTIES = Option.create("edge.properties", false);

    public static final Option<TxLog> TX_LOG = Option.create("txLog", (TxLog) null);

    /**
     * The default is a single AtomicReference created when the class loads.
     */
    public static final Option<AtomicReference<CommitResult>> COMMIT_RESULT = Option.create("commitResult", new AtomicReference<CommitResult>());

    public static final Option<Boolean> TX_MONITORING_ENABLED = Option.create("tx.monitoring.enabled", true);

    /**
     * Reuses the DatabaseOptions key name, so the context and the database option share one name.
     */
    public static final Option<String> DATABASE_NAME = Option.create(DatabaseOptions.NAME.getName(), (String) null);

    /**
     * Long.MAX_VALUE as the default leaves query memory effectively unlimited unless set.
     */
    public static final Option<Long> QUERY_MEMORY_LIMIT = Option.create(DatabaseOptions.QUERY_MEMORY_LIMIT.getName(), Long.MAX_VALUE);

    /**
     * Option representing strategy when query exceeds query memory limit.
     */
    public static final Option<QueryMemoryExceedsStrategy> QUERY_MM_EXCEEDS_STRATEGY =
        Option.create(DatabaseOptions.QUERY_MM_EXCEEDS_STRATEGY.getName(), QueryMemoryExceedsStrategy.SPILL_TO_DISK);

    public static final Option<Map<String, String>> HINTS = Option.create("query.hints", Collections.emptyMap());

    /**
     * Both maps are immutable, so an instance never changes and each append builds a new one.
     */
    private ConnectionContext(final ImmutableClassToInstanceMap<Object> theClassToInstanceMap,
                              final ImmutableMap<String, Object> theKeyedMap) {
        mClassToInstanceMap = theClassToInstanceMap;
        mMap = theKeyedMap;
    }

    /**
     * A new instance is created with all of the values obtained from this instance, with the additional value.
     * @param theValue the value to add
     * @param <T> the value type and the explicit key
     */
    public <T> ConnectionContext append(T theValue) {
        // Keyed by the runtime class, so get(SuperType.class) will not find it. A null value
        // throws NullPointerException.
        return append((Class<T>) theValue.getClass(), theValue);
    }

    /**
     * A new instance is created with all of the values obtained from this instance, with the additional value.
     */
    public <T> ConnectionContext append(Class<T> theKey, T theValue) {
        // Copies both maps into a new builder and leaves this instance untouched.
        ConnectableContextBuilder aBuilder = builder();
        aBuilder.mBuilder.putAll(mClassToInstanceMap);
        aBuilder.mKeyBuilder.putAll(mMap);
        // The Guava builder rejects a null value, and a class key already present makes build()
        // fail instead of replacing the entry.
        aBuilder.mBuilder.put(theKey, theValue);

        return aBuilder.build();
    }

    /**
     * A new instance is created with all of the values obtained from this instance, with the additional value.
     */
    public <T> ConnectionContext append(String theKey, T theValue) {

        ConnectableContextBuilder aBuilder = builder();
        aBuilder.mBuilder.putAll(mClassToInstanceMap);
        for (Map.Entry<String, Object> aEntry : mMap.entrySet()) {
            if (!aEntry.getKey().equals(theKey)) {
                aBuilder.mKeyBuilder.put(aEntry.getKey(), aEntry.getValue());
            }
        }
        // As with class keys, a null value is rejected. An existing string key is replaced by the
        // new value.
        aBuilder.mKeyBuilder.put(theKey, theValue);

        return aBuilder.build();
    }

    /**
     * New instance with value.
     *
     * @param theKey the option
     * @param theValue the value to associate with option key
     * @param <T>     the {@link Option} type
     * @return new instance with additional option set
     */
    public <T> ConnectionContext append(Option<T> theKey, T theValue) {
        // The key is the Option's toString(), the same key get(Option) reads.
        return append(theKey.toString(), theValue);
    }

    /**
     * Returns true whether a non-null value is associated, by its key, with this context.
     *
     * @param theKey the key
     */
    public boolean has(String theKey) {
        // The maps cannot hold nulls, so a present key always has a non-null value.
        return mMap.containsKey(theKey);
    }

    /**
     * Returns true whether a non-null value is associated, by its key, with this context.
     *
     * @param theClass the key
     */
    public <T> boolean has(Class<T> theClass) {
        return mClassToInstanceMap.containsKey(theClass);
    }

    /**
     * Returns an {@link Optional} of the value associated with the {@code key}, or
     * {@link Optional#empty()} if the key is not associated with this context.
     * <p>
     * Note: The values are contextual and in-memory, so there is no checking to ensure that the values
     * actually make sense for the key. Clients shall use this and related methods with care.
     * </p>
     *
     * @param theKey the name of the property to retrieve.
     * @return An Optional with the value associated with the key, or Optional#empty if no association exists.
     */
    public <T> Optional<T> get(final String theKey) {
        // The cast is unchecked, so a wrong T fails only where the caller uses the value.
        return (Optional<T>) Optional.ofNullable(mMap.get(theKey));
    }

    /**
     * Gets the value associated with the supplied {@code key}.
     * <p>
     * Note: This method requires its contract, and clients shall use it with care.
     * </p>
     *
     * @param theKey the option
     * @return the associated value or default if none set
     */
    public <T> T get(final Option<T> theKey) {
        // Falls back to the Option's default when the key is absent. The cast is unchecked.
        return (T) mMap.getOrDefault(theKey.toString(), theKey.getDefaultValue());
    }

    /**
     * Returns the required value for the key as the specific type.
     * <p>
     * Note: Clients should use this method with care.
     * </p>
     *
     * @param theKey   the key to retrieve
     * @param theType  the required type for the value. {@code}
     * @param <T>      the type parameter
     * @return aValue  the value associated with the {@code key}
     * @throws java.lang.IllegalArgumentException when the key does not exist, or an unassignable (from a java standpoint) type is requested
     */
    public <T> T require(final String theKey, final Class<T> theType) {
        // An absent key and a null value are the same case here, because the map holds no nulls.
        Object aValue = mMap.get(theKey);
        if (aValue == null) {
            throw new IllegalArgumentException("Unknown key value provided: " + theKey);
        }
        // Subtypes are accepted. For example, an Integer value satisfies Number.class.
        if (!theType.isAssignableFrom(aValue.getClass())) {
            throw new IllegalArgumentException("Key exists, but is not of the required type");
        }
        return theType.cast(aValue);
    }

    /**
     * Returns an {@link Optional} of a value that is associated with this the key represented by the class.
     *
     * @param theType the type
     * @param <T> the generic type representing the key and value type.
     * @return an {@link Optional} with the value when present or an absent {@code Optional} when there is no
     * entry for this type
     */
    public <T> Optional<T> get(final Class<T> theType) {
        // Exact lookup: only a value stored under this very class is found, not one stored under a
        // subclass.
        return Optional.ofNullable(mClassToInstanceMap.getInstance(theType));
    }

    /*
     * Get when the caller knows that the type exists; throws IllegalArgumentException otherwise
     */
    public <T> T require(final Class<T> theType) {
        // Throws IllegalArgumentException with no message when the class is absent.
        return get(theType).orElseThrow(IllegalArgumentException::new);
    }

    /*
     * Builder for creating new context instances
     */
    public static ConnectableContextBuilder builder() {
        return new ConnectableContextBuilder();
    }

    public static ConnectionContext empty() {
        return ConnectionContext.builder().build();
    }

    public static <T> ConnectionContext of(final T theValue) {
        // Keyed by the runtime class. A null value throws NullPointerException.
        return of((Class<T>) theValue.getClass(), theValue);
    }

    public static <T> ConnectionContext of(final Class<T> theKey, final T theValue) {
        return ConnectionContext.builder().put(theKey, theValue).build();
    }

    public static class ConnectableContextBuilder {

        /**
         * Maps a class type T to a sub-type of T, while still using the Map API.
         */
        private final ImmutableClassToInstanceMap.Builder<Object> mBuilder;
        private final ImmutableMap.Builder<String, Object> mKeyBuilder;

        public ConnectableContextBuilder() {
            mBuilder = ImmutableClassToInstanceMap.builder();
            mKeyBuilder = ImmutableMap.builder();
        }

        /**
         * A null value is rejected here, while a repeated key fails only when build() runs.
         */
        public <T> ConnectableContextBuilder put(final Class<T> type, final T value) {
            mBuilder.put(type, value);
            return this;
        }

        public <T> ConnectableContextBuilder put(final Option<T> option, final T value) {
            // Stores under getName(), while append(Option, ...) and get(Option) use toString().
            return put(option.getName(), value);
        }

        public <T> ConnectableContextBuilder put(final String key, final T value) {
            mKeyBuilder.put(key, value);
            return this;
        }

        public ConnectionContext build() {
            return new ConnectionContext(mBuilder.build(), mKeyBuilder.build());
        }
    }
}
