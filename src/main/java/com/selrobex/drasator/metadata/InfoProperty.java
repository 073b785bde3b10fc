/*
 * A property kind that answers true to isInfo and adds nothing else.
 */
package com.selrobex.drasator.metadata;

/**
 * A property that gives information; it is never configured by users.
 *
 * @param <T> the type of the value
 */
public class InfoProperty<T> extends MetaProperty<T> {

	InfoProperty(final String theName) {
		super(theName);
	}

	@Override
	public boolean isInfo() {
		return true;
	}
}
