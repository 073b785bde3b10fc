/*
 * Wraps a NamingEnumeration so it can be the resource of a try-with-resources block: every method
 * passes straight to the wrapped enumeration, so the enumeration is closed even when iteration
 * stops early or throws.
 */
package com.selrobex.drasator.security.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * A {@link NamingEnumeration} that can be used in try-with-resources: it delegates to the wrapped enumeration and
 * closes it in {@link #close()}.
 */
final class AutoCloseableNamingEnumeration<T> implements NamingEnumeration<T>, AutoCloseable {

	/**
	 * The enumeration that all calls go to; this wrapper owns it, since close() closes it.
	 */
	private final NamingEnumeration<T> mDelegate;

	AutoCloseableNamingEnumeration(final NamingEnumeration<T> theDelegate) {
		mDelegate = theDelegate;
	}

	@Override
	public T next() throws NamingException {
		return mDelegate.next();
	}

	@Override
	public boolean hasMore() throws NamingException {
		return mDelegate.hasMore();
	}

	@Override
	public boolean hasMoreElements() {
		return mDelegate.hasMoreElements();
	}

	@Override
	public T nextElement() {
		return mDelegate.nextElement();
	}

	@Override
	public void close() throws NamingException {
		mDelegate.close();
	}
}
