/*
 * Each method of LdapContext and its parent interfaces is a one-line pass-through: the same
 * arguments go to the wrapped context, and its result or NamingException comes back unchanged. The
 * wrapper keeps no state of its own. Controls and environment set through it belong to the wrapped
 * context, and contexts or enumerations it returns are not wrapped.
 */
package com.selrobex.drasator.security.ldap;

import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.ExtendedRequest;
import javax.naming.ldap.ExtendedResponse;
import javax.naming.ldap.LdapContext;

/**
 * An {@link LdapContext} that can be used in try-with-resources: every call goes to the wrapped context, and
 * {@link #close()} closes it.
 */
final class AutoCloseableLdapContext implements LdapContext, AutoCloseable {

	/**
	 * The only field. Every call, close included, reaches this one context, so closing it
	 * elsewhere also ends this wrapper.
	 */
	private final LdapContext mDelegate;

	/**
	 * Package-private, so only the ldap package creates wrappers. The argument is not checked; a
	 * null delegate fails only on the first call.
	 */
	AutoCloseableLdapContext(final LdapContext theDelegate) {
		mDelegate = theDelegate;
	}

	@Override
	public Object addToEnvironment(final String theArg0, final Object theArg1) throws NamingException {
		// Changes the wrapped context's own environment, so later calls made through the wrapper
		// and the delegate both see the change.
		return mDelegate.addToEnvironment(theArg0, theArg1);
	}

	@Override
	public void bind(final String theArg0, final Object theArg1, final Attributes theArg2) throws NamingException {
		// The String and Name overloads here, and for rebind, lookup, list and the rest, are kept
		// apart so each reaches the delegate's matching overload.
		mDelegate.bind(theArg0, theArg1, theArg2);
	}

	@Override
	public void bind(final String theArg0, final Object theArg1) throws NamingException {
		mDelegate.bind(theArg0, theArg1);
	}

	@Override
	public void bind(final Name theArg0, final Object theArg1, final Attributes theArg2) throws NamingException {
		mDelegate.bind(theArg0, theArg1, theArg2);
	}

	@Override
	public void bind(final Name theArg0, final Object theArg1) throws NamingException {
		mDelegate.bind(theArg0, theArg1);
	}

	@Override
	public void close() throws NamingException {
		// Declares NamingException rather than AutoCloseable's broader Exception, so a
		// try-with-resources over this type needs to handle only NamingException from the
		// automatic close.
		mDelegate.close();
	}

	@Override
	public String composeName(final String theArg0, final String theArg1) throws NamingException {
		return mDelegate.composeName(theArg0, theArg1);
	}

	@Override
	public Name composeName(final Name theArg0, final Name theArg1) throws NamingException {
		return mDelegate.composeName(theArg0, theArg1);
	}

	@Override
	public DirContext createSubcontext(final String theArg0, final Attributes theArg1) throws NamingException {
		// The new subcontext is returned as the delegate gives it, not wrapped, so it does not
		// close with this wrapper and is not usable in try-with-resources.
		return mDelegate.createSubcontext(theArg0, theArg1);
	}

	@Override
	public Context createSubcontext(final String theArg0) throws NamingException {
		return mDelegate.createSubcontext(theArg0);
	}

	@Override
	public DirContext createSubcontext(final Name theArg0, final Attributes theArg1) throws NamingException {
		return mDelegate.createSubcontext(theArg0, theArg1);
	}

	@Override
	public Context createSubcontext(final Name theArg0) throws NamingException {
		return mDelegate.createSubcontext(theArg0);
	}

	@Override
	public void destroySubcontext(final String theArg0) throws NamingException {
		mDelegate.destroySubcontext(theArg0);
	}

	@Override
	public void destroySubcontext(final Name theArg0) throws NamingException {
		mDelegate.destroySubcontext(theArg0);
	}

	@Override
	public ExtendedResponse extendedOperation(final ExtendedRequest theArg0) throws NamingException {
		// The request runs on the wrapped context's connection, and the response is passed back
		// unchanged.
		return mDelegate.extendedOperation(theArg0);
	}

	@Override
	public Attributes getAttributes(final String theArg0, final String[] theArg1) throws NamingException {
		return mDelegate.getAttributes(theArg0, theArg1);
	}

	@Override
	public Attributes getAttributes(final String theArg0) throws NamingException {
		return mDelegate.getAttributes(theArg0);
	}

	@Override
	public Attributes getAttributes(final Name theArg0, final String[] theArg1) throws NamingException {
		return mDelegate.getAttributes(theArg0, theArg1);
	}

	@Override
	public Attributes getAttributes(final Name theArg0) throws NamingException {
		return mDelegate.getAttributes(theArg0);
	}

	@Override
	public Control[] getConnectControls() throws NamingException {
		// Reports the delegate's connect controls; reconnect is the call that replaces them.
		return mDelegate.getConnectControls();
	}

	@Override
	public Hashtable<?, ?> getEnvironment() throws NamingException {
		// Returns the delegate's table as it comes; this class makes no copy of its own.
		return mDelegate.getEnvironment();
	}

	@Override
	public String getNameInNamespace() throws NamingException {
		return mDelegate.getNameInNamespace();
	}

	@Override
	public NameParser getNameParser(final String theArg0) throws NamingException {
		return mDelegate.getNameParser(theArg0);
	}

	@Override
	public NameParser getNameParser(final Name theArg0) throws NamingException {
		return mDelegate.getNameParser(theArg0);
	}

	@Override
	public Control[] getRequestControls() throws NamingException {
		// Request controls live on the delegate, so the ones set through setRequestControls here
		// are the ones returned.
		return mDelegate.getRequestControls();
	}

	@Override
	public Control[] getResponseControls() throws NamingException {
		// Holds the controls of the delegate's latest response, so read it straight after the call
		// it belongs to; any later operation replaces it.
		return mDelegate.getResponseControls();
	}

	@Override
	public DirContext getSchemaClassDefinition(final String theArg0) throws NamingException {
		return mDelegate.getSchemaClassDefinition(theArg0);
	}

	@Override
	public DirContext getSchemaClassDefinition(final Name theArg0) throws NamingException {
		return mDelegate.getSchemaClassDefinition(theArg0);
	}

	@Override
	public DirContext getSchema(final String theArg0) throws NamingException {
		return mDelegate.getSchema(theArg0);
	}

	@Override
	public DirContext getSchema(final Name theArg0) throws NamingException {
		return mDelegate.getSchema(theArg0);
	}

	@Override
	public NamingEnumeration<Binding> listBindings(final String theArg0) throws NamingException {
		// The enumeration is the delegate's own. close() here closes only the context, so the
		// caller closes the enumeration separately.
		return mDelegate.listBindings(theArg0);
	}

	@Override
	public NamingEnumeration<Binding> listBindings(final Name theArg0) throws NamingException {
		return mDelegate.listBindings(theArg0);
	}

	@Override
	public NamingEnumeration<NameClassPair> list(final String theArg0) throws NamingException {
		return mDelegate.list(theArg0);
	}

	@Override
	public NamingEnumeration<NameClassPair> list(final Name theArg0) throws NamingException {
		return mDelegate.list(theArg0);
	}

	@Override
	public Object lookupLink(final String theArg0) throws NamingException {
		return mDelegate.lookupLink(theArg0);
	}

	@Override
	public Object lookupLink(final Name theArg0) throws NamingException {
		return mDelegate.lookupLink(theArg0);
	}

	@Override
	public Object lookup(final String theArg0) throws NamingException {
		return mDelegate.lookup(theArg0);
	}

	@Override
	public Object lookup(final Name theArg0) throws NamingException {
		return mDelegate.lookup(theArg0);
	}

	@Override
	public void modifyAttributes(final String theArg0, final ModificationItem[] theArg1) throws NamingException {
		mDelegate.modifyAttributes(theArg0, theArg1);
	}

	@Override
	public void modifyAttributes(final String theArg0, final int theArg1, final Attributes theArg2) throws NamingException {
		mDelegate.modifyAttributes(theArg0, theArg1, theArg2);
	}

	@Override
	public void modifyAttributes(final Name theArg0, final ModificationItem[] theArg1) throws NamingException {
		mDelegate.modifyAttributes(theArg0, theArg1);
	}

	@Override
	public void modifyAttributes(final Name theArg0, final int theArg1, final Attributes theArg2) throws NamingException {
		mDelegate.modifyAttributes(theArg0, theArg1, theArg2);
	}

	@Override
	public LdapContext newInstance(final Control[] theArg0) throws NamingException {
		// Returns the delegate's new context unwrapped. It is not closed by this wrapper's
		// close(); wrap it in another AutoCloseableLdapContext to get the same handling.
		return mDelegate.newInstance(theArg0);
	}

	@Override
	public void rebind(final String theArg0, final Object theArg1, final Attributes theArg2) throws NamingException {
		mDelegate.rebind(theArg0, theArg1, theArg2);
	}

	@Override
	public void rebind(final String theArg0, final Object theArg1) throws NamingException {
		mDelegate.rebind(theArg0, theArg1);
	}

	@Override
	public void rebind(final Name theArg0, final Object theArg1, final Attributes theArg2) throws NamingException {
		mDelegate.rebind(theArg0, theArg1, theArg2);
	}

	@Override
	public void rebind(final Name theArg0, final Object theArg1) throws NamingException {
		mDelegate.rebind(theArg0, theArg1);
	}

	@Override
	public void reconnect(final Control[] theArg0) throws NamingException {
		// Reconnects the same delegate with new connect controls; the wrapper keeps that delegate,
		// so later calls use the new connection.
		mDelegate.reconnect(theArg0);
	}

	@Override
	public Object removeFromEnvironment(final String theArg0) throws NamingException {
		// Counterpart to addToEnvironment, acting on the same delegate environment.
		return mDelegate.removeFromEnvironment(theArg0);
	}

	@Override
	public void rename(final String theArg0, final String theArg1) throws NamingException {
		mDelegate.rename(theArg0, theArg1);
	}

	@Override
	public void rename(final Name theArg0, final Name theArg1) throws NamingException {
		mDelegate.rename(theArg0, theArg1);
	}

	@Override
	public NamingEnumeration<SearchResult> search(final String theArg0, final String theArg1, final Object[] theArg2, final SearchControls theArg3) throws NamingException {
		// The overloads taking an Object array let the delegate fill {i} placeholders in the
		// filter from the array. The plain-filter overloads pass the filter text exactly as given.
		return mDelegate.search(theArg0, theArg1, theArg2, theArg3);
	}

	@Override
	public NamingEnumeration<SearchResult> search(final String theArg0, final String theArg1, final SearchControls theArg2) throws NamingException {
		return mDelegate.search(theArg0, theArg1, theArg2);
	}

	@Override
	public NamingEnumeration<SearchResult> search(final String theArg0, final Attributes theArg1, final String[] theArg2) throws NamingException {
		// The attribute-matching overloads take no SearchControls, so scope and limits are left to
		// the delegate.
		return mDelegate.search(theArg0, theArg1, theArg2);
	}

	@Override
	public NamingEnumeration<SearchResult> search(final String theArg0, final Attributes theArg1) throws NamingException {
		return mDelegate.search(theArg0, theArg1);
	}

	@Override
	public NamingEnumeration<SearchResult> search(final Name theArg0, final String theArg1, final Object[] theArg2, final SearchControls theArg3) throws NamingException {
		return mDelegate.search(theArg0, theArg1, theArg2, theArg3);
	}

	@Override
	public NamingEnumeration<SearchResult> search(final Name theArg0, final String theArg1, final SearchControls theArg2) throws NamingException {
		return mDelegate.search(theArg0, theArg1, theArg2);
	}

	@Override
	public NamingEnumeration<SearchResult> search(final Name theArg0, final Attributes theArg1, final String[] theArg2) throws NamingException {
		return mDelegate.search(theArg0, theArg1, theArg2);
	}

	@Override
	public NamingEnumeration<SearchResult> search(final Name theArg0, final Attributes theArg1) throws NamingException {
		return mDelegate.search(theArg0, theArg1);
	}

	@Override
	public void setRequestControls(final Control[] theArg0) throws NamingException {
		// Sets controls on the delegate for its later requests; they stay until set again, since
		// the wrapper keeps no copy.
		mDelegate.setRequestControls(theArg0);
	}

	@Override
	public void unbind(final String theArg0) throws NamingException {
		// Removes the binding through the delegate; the String and Name forms differ only in how
		// the name is given.
		mDelegate.unbind(theArg0);
	}

	@Override
	public void unbind(final Name theArg0) throws NamingException {
		mDelegate.unbind(theArg0);
	}

}
