/*
 * Keeps the name a resource was created with. The id is computed once in the constructor from the
 * type and name and handed to the base class, so a subclass only has to pass its type.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.NamedResource;
import com.selrobex.drasator.security.SecurityResourceType;

/**
 * Base class for named security resources, whose id is derived from their type and name.
 */
abstract class AbstractNamedResource extends AbstractResource implements NamedResource {

	private final String mName;

	AbstractNamedResource(final SecurityResourceType theType, final String theName) {
		super(theType, ResourceId.id(theType, theName));
		mName = theName;
	}

	@Override
	public String name() {
		return mName;
	}
}
