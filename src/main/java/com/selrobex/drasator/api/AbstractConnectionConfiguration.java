/*
 * Builds a connection's options. The fluent setters write into the inherited mOptions and return
 * this, typed as this class, so calls chain. A shared static OptionParser turns name=value pairs
 * from connection strings into typed options. The static initializer registers the server, user
 * name, password and run-as options, each converted with toString. CONNECTION_TYPE is not
 * registered, so parsed pairs with that name are dropped.
 */
package com.selrobex.drasator.api;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.collect.Maps;

/**
 * A connection configuration: the server to connect to, the login and the other options of the connection.
 *
 * @param <T> the type of connection created
 */
public abstract class AbstractConnectionConfiguration<T> extends LoginConnectionConfiguration<T> {

	/**
	 * The URL of the server
	 */
	public static final Option<String> SERVER = Option.create("server");

	/**
	 * The user that a superuser's connection acts as
	 */
	public static final Option<String> RUN_AS_USER = Option.create("run_as");

	/**
	 * The kind of client making the connection, sent along with its requests
	 */
	public static final Option<String> CONNECTION_TYPE = Option.create("connection_type");

	/**
	 * Parses the options given as {@code name=value} pairs in connection strings
	 */
	protected static final OptionParser mOptionParser = new OptionParser();

	static {
		mOptionParser.registerOption(SERVER, Object::toString);
		mOptionParser.registerOption(USERNAME, Object::toString);
		mOptionParser.registerOption(PASSWORD, Object::toString);
		mOptionParser.registerOption(RUN_AS_USER, Object::toString);
	}

	protected AbstractConnectionConfiguration() {
		super();
	}

	protected AbstractConnectionConfiguration(final Options theOptions) {
		super(theOptions);
	}

	@Override
	public <V> AbstractConnectionConfiguration<T> set(final Option<V> theOption, final V theValue) {
		// These overrides only narrow the return type, so a chain such as set(...).server(...)
		// keeps this class's methods; the state stays in the parent.
		super.set(theOption, theValue);
		return this;
	}

	@Override
	public AbstractConnectionConfiguration<T> credentials(final String theUsername, final String thePassword) {
		super.credentials(theUsername, thePassword);
		return this;
	}

	@Override
	public AbstractConnectionConfiguration<T> credentials(final String theAPIToken) {
		super.credentials(theAPIToken);
		return this;
	}

	@Override
	public AbstractConnectionConfiguration<T> credentials(final ConnectionCredentials theConnectionCredentials) {
		super.credentials(theConnectionCredentials);
		return this;
	}

	@Override
	public AbstractConnectionConfiguration<T> credentialSupplier(final Supplier<ConnectionCredentials> theSupplier) {
		super.credentialSupplier(theSupplier);
		return this;
	}

	/**
	 * Set the URL of the server
	 */
	public AbstractConnectionConfiguration<T> server(final String theServerURL) {
		// the database name is appended to the server URL to connect to it
		mOptions.set(SERVER, theServerURL.endsWith("/") ? theServerURL : theServerURL + "/");
		return this;
	}

	/**
	 * Act as the given user; only a superuser may do so
	 */
	public AbstractConnectionConfiguration<T> runningAs(final String theUsername) {
		mOptions.set(RUN_AS_USER, theUsername);
		return this;
	}

	/**
	 * Turns {@code name=value} pairs into options, each value converted by the function registered for its option.
	 * Pairs whose name has no registered option are left out.
	 */
	protected static final class OptionParser {

		/**
		 * A concurrent map, so the one static parser can be read from several threads.
		 */
		private final Map<String, Pair<Option<?>, Function<Object, ?>>> mOptions = Maps.newConcurrentMap();

		/**
		 * Register an option with the function that converts its text values
		 */
		public <V> void registerOption(final Option<V> theOption, final Function<Object, V> theConverter) {
			// Keyed by option name, so registering another option under the same name replaces the
			// earlier one and its converter.
			mOptions.put(theOption.getName(), Pair.create(theOption, theConverter));
		}

		/**
		 * Convert the pairs to options
		 */
		@SuppressWarnings("unchecked")
		public Options getOptions(final Iterable<Pair<String, String>> thePairs) {
			final Options aOptions = Options.create();
			for (Pair<String, String> aPair : thePairs) {
				// The lookup uses the exact name; a pair with an unknown name is skipped without
				// error.
				final Pair<Option<?>, Function<Object, ?>> aEntry = mOptions.get(aPair.first);
				if (aEntry != null) {
					// The unchecked cast lets one map hold options of different value types. It
					// holds because registerOption pairs each option with a converter of its own
					// value type.
					aOptions.set((Option<Object>) aEntry.first, aEntry.second.apply(aPair.second));
				}
			}
			return aOptions;
		}
	}
}
