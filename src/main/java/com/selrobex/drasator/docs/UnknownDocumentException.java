/*
 * Raised through DocumentStore.unknown when get or delete finds no document under a name; both
 * constructors only pass the message and cause on to the superclass.
 */
package com.selrobex.drasator.docs;

import com.selrobex.drasator.DrasatorException;

/**
 * The document store has no document with the given name.
 */
public class UnknownDocumentException extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public UnknownDocumentException(final String theMessage) {
		super(theMessage);
	}

	public UnknownDocumentException(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
