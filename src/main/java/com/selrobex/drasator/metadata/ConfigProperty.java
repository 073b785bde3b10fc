/*
 * A property kind whose isConfig answers true; its create and write permissions come from the
 * inherited flag set.
 */
package com.selrobex.drasator.metadata;

/**
 * A property that can be configured: set when a database is created, or changed later when it is writable.
 *
 * @param <T> the type of the value
 */
public class ConfigProperty<T> extends MetaProperty<T> {

	ConfigProperty(final String theName) {
		super(theName);
	}

	@Override
	public boolean isConfig() {
		return true;
	}

	/**
	 * @return whether the value can be changed after the database is created (offline, or also while online)
	 */
	public boolean isWritable() {
		// Either write flag is enough; CREATE alone does not make a property writable.
		return mFlags.contains(Flag.WRITE) || mFlags.contains(Flag.WRITE_ONLINE);
	}

	/**
	 * @return whether the value can be given when the database is created
	 */
	public boolean isCreatable() {
		return mFlags.contains(Flag.CREATE);
	}
}
