package com.selrobex.drasator.api;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.base.Pair;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.server.InvalidConfigurationException;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Encapsulates everything needed to create a connection to a Drasator server.  Such as: server URL, user name, and password.
 */
public final class ConnectionConfiguration extends AbstractConnectionConfiguration<Connection> implements Copyable<ConnectionConfiguration> {
	/**
	 * Option for indicating if reasoning should be enabled for the connection
	 *
	 * @deprecated
	 * @see {@link #reasoning(boolean)}
	 */
	@Deprecated
	public static final Option<Boolean> REASONING_ENABLED = Option.create("reasoning", false);

	/**
	 * Option for specifying the reasoning schema
	 *
	 * @see {@link #schema(String)}
	 */
	public static final Option<String> REASONING_SCHEMA = Option.create("schema", null);

	/**
	 * Option for specifying which database to connect to
	 */
	public static final Option<String> DATABASE = Option.create("database");

	/**
	 * Option holding a UUID under the key "tx"; it is created without a default value.
	 */
	public static final Option<UUID> TX = Option.create("tx");

	/**
	 * An option which indicates the size of the internal buffer for retrieving
	 * results.  For efficiency the result set is cached partially in memory
	 */
	public static final Option<Integer> CLIENT_BUFFER_SIZE = Option.create("buffer_size", 100_000);

	/**
	 * Option for indicating whether consecutive insert/delete statements
	 * should be optimized into composite SPARQL update requests or
	 * sent to the server one at a time in the order they were passed to
	 * the client.
	 */
	public static final Option<Boolean> OPTIMIZE_MIXED_UPDATES = Option.create("mixed_updates", true);

	/**
	 * Set through exactSize(boolean); it stays false unless set.
	 */
	public static final Option<Boolean> EXACT_SIZE = Option.create("exact_size", false);

	static {
		// Values from a connection string arrive here as text. Boolean.parseBoolean ignores case,
		// so "TRUE" and "true" both give true, and any other text gives false.
		mOptionParser.registerOption(REASONING_ENABLED, input -> {
			try {
				return Boolean.parseBoolean(input.toString().toUpperCase());
			}
			catch (IllegalArgumentException e) {
				throw new IllegalArgumentException(InvalidConfigurationException.create(REASONING_ENABLED, "Must be either 'true' or 'false', but is " + input.toString()));
			}
		});

		// Any value given for the database, whatever its type, is stored as its toString() form.
		mOptionParser.registerOption(DATABASE, Object::toString);
	}

	protected ConnectionConfiguration() {
		super();
	}

	protected ConnectionConfiguration(final Options theOptions) {
		super(theOptions);
	}

	/**
	 * Makes a copy of this connection configuration.
	 *
	 * @return the copy
	 */
	@Override
	public ConnectionConfiguration copy() {
		return new ConnectionConfiguration(mOptions.copy());
	}

	/**
	 * Set the user name and password for connecting to the server.
	 *
	 * @param theUsername the user name
	 * @param thePassword the password
	 * @return this configuration object
	 */
	@Override
	public ConnectionConfiguration credentials(final String theUsername, final String thePassword) {
		return (ConnectionConfiguration) super.credentials(theUsername, thePassword);
	}

	/**
	 * @param theConnectionCredentials Connection credentials
	 * @return this configuration object
	 */
	@Override
	public ConnectionConfiguration credentials(final ConnectionCredentials theConnectionCredentials) {
		return (ConnectionConfiguration) super.credentials(theConnectionCredentials);
	}

	/**
	 * @param theSupplier supplier of the connection credentials
	 * @return this configuration object
	 */
	@Override
	public ConnectionConfiguration credentialSupplier(Supplier<ConnectionCredentials> theSupplier) {
		return (ConnectionConfiguration) super.credentialSupplier(theSupplier);
	}

	/**
	 * Set the server URL against which this connection will operate.
	 *
	 * @param theServerURL the server url
	 * @return this configuration object
	 */
	@Override
	public ConnectionConfiguration server(final String theServerURL) {
		return (ConnectionConfiguration) super.server(theServerURL);
	}

	/**
	 * Set the user name to run as.
	 *
	 * @param theUsername the user name to run as
	 * @return this configuration object
	 */
	@Override
	public ConnectionConfiguration runningAs(final String theUsername) {
		return (ConnectionConfiguration) super.runningAs(theUsername);
	}

	/**
	 * Enable or disable reasoning for the database.  When enabled without a reasoning schema,
	 * the "default" schema is used on connect.  Disabling reasoning clears the schema.
	 *
	 * @param theReasoningFlag Reasoning flag
	 * @return this configuration object
	 */
	public ConnectionConfiguration reasoning(final boolean theReasoningFlag) {
		// Turning reasoning off also drops the schema. If reasoning is later turned back on
		// without calling schema(...), connect() falls back to "default".
		mOptions.set(REASONING_ENABLED, theReasoningFlag);

		if (!theReasoningFlag) {
			mOptions.remove(REASONING_SCHEMA);
		}

		return this;
	}

	/**
	 * Set the schema which should be used for reasoning; <code>null</code> clears it.
	 *
	 * @param theSchema Reasoning schema
	 * @return this connection configuration
	 */
	public ConnectionConfiguration schema(final String theSchema) {
		// Null removes the option instead of storing null, so connect() can see that the schema is
		// absent and supply "default".
		if (theSchema == null) {
			mOptions.remove(REASONING_SCHEMA);
		}
		else {
			mOptions.set(REASONING_SCHEMA, theSchema);
		}

		return this;
	}

	/**
	 * Set whether exact sizes should be computed.
	 * @param theExactSize exact size flag
	 * @return configuration
	 */
	public ConnectionConfiguration exactSize(final boolean theExactSize) {
		mOptions.set(EXACT_SIZE, theExactSize);
		return this;
	}

	/**
	 * Set the default database for this connection.
	 *
	 * @param theDB db name or URL
	 * @return this connection configuration
	 */
	public ConnectionConfiguration database(final String theDB) {
		mOptions.set(DATABASE, theDB);
		return this;
	}


	/**
	 * Apply the configuration specified in <code>theOptions</code> to the current configuration
	 *
	 * @param theOptions options describing the desired configuration
	 * @return this configuration object
	 */
	public ConnectionConfiguration with(final Options theOptions) {
		mOptions.setAll(theOptions);
		return this;
	}

	/**
	 * Retrieve the value associated with the option <code>theOption</code>, or <code>null</code> if there isn't one.
	 *
	 * @param theOption Configuration option
	 * @param <V>       Value type
	 * @return configuration option
	 */
	public <V> V get(final Option<V> theOption) {
		return mOptions.get(theOption);
	}

	/**
	 * Connect to the server, using the options specified in this configuration object.
	 *
	 * @return the connection object.
	 * @throws DrasatorException
	 */
	@Override
	public Connection connect() throws DrasatorException {
		// The default schema is written into this configuration itself, so it is still set after
		// connect() returns.
		if (mOptions.is(REASONING_ENABLED) && !mOptions.contains(REASONING_SCHEMA)) {
			mOptions.set(REASONING_SCHEMA, "default");
		}

		// A configuration built with to(...) has no server; it fails here with this message until
		// server(...) is called.
		final String serverURL = Preconditions.checkNotNull(mOptions.get(SERVER), "No server URL has been provided");

		return DriverManager.getInstance().getConnection(serverURL + mOptions.get(DATABASE), mOptions);
	}

	/**
	 * <p>Convenience method for connecting to a server, using the provided string. Exactly
	 * equivalent to:</p>
	 * <p/>
	 * <pre>
	 * ConnectionConfiguration.from(theConnectionString).connect();
	 * </pre>
	 */
	public static Connection at(final String theConnectionString) throws DrasatorException {
		return from(theConnectionString).connect();
	}

	/**
	 * Splits off the property string (starting with ";" if it exists) from theBuffer.
	 * theBuffer is modified to not include the returned property string.
	 *
	 * @param theBuffer the URL string with the property string at the end optionally
	 * @return the stripped off property string.  If no ";" can be found then empty is returned
	 */
	private static String stripPropertyString(final StringBuffer theBuffer) {
		final int start = theBuffer.indexOf(";");

		if (start == -1) {
			return "";
		}

		final String aPropString = theBuffer.substring(start + 1, theBuffer.length());

		theBuffer.replace(start, theBuffer.length(), "");

		return aPropString;
	}

	/**
	 * Convert the property string representation into the options object.
	 *
	 * @param theProps property string
	 * @return options
	 */
	private static Options parseOptions(final String theProps) {
		final List<Pair<String, String>> pairs = Lists.newArrayList();

		// Blank segments are skipped. Segments without a value, such as "a" or "a=", split into
		// fewer than two parts and are dropped. Only the text between the first and second "=" is
		// kept, so "a=b=c" yields the value "b".
		for (String aPair : theProps.split(";")) {
			aPair = aPair.trim();

			if (aPair.length() == 0) {
				continue;
			}

			final String[] kv = aPair.split("=");

			if (kv.length == 0 || kv.length < 2) {
				continue;
			}

			final String theOptionName = kv[0].trim();
			final String theOptionValue = kv[1].trim();

			pairs.add(Pair.create(theOptionName, theOptionValue));
		}

		return mOptionParser.getOptions(pairs);
	}

	/**
	 * <p>Creates a configuration from the provided string. The
	 * connection string must be of the following form:</p>
	 * <p/>
	 * <pre>
	 * &lt;protocol>:&lt;URL>;&lt;options>
	 * </pre>
	 * <p/>
	 * <p>The connection string parses into three parts, protocol, URL, and options.
	 * First, the protocol specifies which driver should be used for connecting to
	 * the database.  The URL then follows the protocol then:</p>
	 * <p/>
	 * <pre>
	 * &lt;protocol>:&lt;server URL>/&lt;Database Name>;&lt;options>
	 * </pre>
	 *
	 * @param theConnectionString the connection string
	 * @return a new {@link ConnectionConfiguration} based on the string
	 */
	public static ConnectionConfiguration from(final String theConnectionString) {
		final ConnectionConfiguration aConfiguration = new ConnectionConfiguration();

		final StringBuffer aURL = new StringBuffer(theConnectionString);
		final String aPropsStr = stripPropertyString(aURL);

		// Options from the string are applied first, so a database given there takes precedence
		// over the URL path.
		aConfiguration.mOptions.setAll(parseOptions(aPropsStr));

		// The database may already have been given in the options
		if (!aConfiguration.mOptions.contains(DATABASE)) {
			// take the database name from the last path segment of the URL
			final int aStart = aURL.lastIndexOf("/") + 1;
			// stripPropertyString has already cut the buffer at its first ";", so none remains and
			// aEnd is always the buffer length.
			final int aEnd = (aURL.indexOf(";") != -1) ? aURL.indexOf(";") : aURL.length();

			final String aName = aURL.substring(aStart, aEnd);

			aConfiguration.database(aName);

			// The name is always a suffix of the URL. If the URL ends with "/", the name is empty,
			// the database becomes "" and nothing is removed. If the URL has no "/", the whole URL
			// becomes the database name and the server becomes "".
			if (aURL.toString().endsWith(aName)) {
				aURL.replace(aURL.lastIndexOf(aName), aURL.length(), "");
			}
		}

		// The server keeps its trailing "/", which is what connect() relies on when it appends the
		// database.
		aConfiguration.server(aURL.toString());

		return aConfiguration;
	}

	/**
	 * Creates a configuration object with the database set to theDBName
	 *
	 * @param theDBName database name or URL
	 * @return configuration
	 */
	public static ConnectionConfiguration to(final String theDBName) {
		// No server is set here, so server(...) must be called before connect().
		final ConnectionConfiguration aConfig = new ConnectionConfiguration();

		aConfig.database(theDBName);

		return aConfig;
	}
}
