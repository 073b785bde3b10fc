/*
 * Gives security resources an identity made of an IRI and a type, with equality, hashing and
 * string form all derived from the IRI alone.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.Resource;
import com.selrobex.drasator.security.SecurityResourceType;
import com.drasator.stark.IRI;

import shadow.com.google.common.google.common.base.Objects;

/**
 * Base class for security resources identified by an IRI.
 */
abstract class AbstractResource implements Resource {

	private final IRI mID;
	private final SecurityResourceType mType;

	AbstractResource(SecurityResourceType theType, IRI theID) {
		mID = theID;
		mType = theType;
	}

	@Override
	public IRI id() {
		return mID;
	}

	@Override
	public SecurityResourceType type() {
		return mType;
	}

	@Override
	public String toString() {
		return mID.toString();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(mID);
	}

	@Override
	public boolean equals(Object theObj) {
		// simple identity
		if (theObj == this) {
			return true;
		}
		// null cannot be equal
		else if (theObj == null) {
			return false;
        }
        else if (theObj instanceof AbstractResource) {
            AbstractResource aObj = (AbstractResource) theObj;
            // Type and concrete class are ignored: any two AbstractResource instances with equal
            // IRIs are equal, even across subclasses. The hash comparison is a cheap early exit
            // before the IRI comparison.
            return hashCode() == aObj.hashCode() && Objects.equal(id(), aObj.id());
		}
		else {
			return false;
		}
	}
}
