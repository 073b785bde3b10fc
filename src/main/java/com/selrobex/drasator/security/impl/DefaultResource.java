/*
 * A permission object identified by a resource type and a name, both required to be non-null.
 * create builds names from several parts.
 */
package com.selrobex.drasator.security.impl;

import com.selrobex.drasator.security.PermissionObject;
import com.selrobex.drasator.security.SecurityResourceType;

import shadow.com.google.common.google.common.base.Preconditions;

public final class DefaultResource extends AbstractNamedResource implements PermissionObject {
	public DefaultResource(SecurityResourceType theResourceType, String theName) {
		super(Preconditions.checkNotNull(theResourceType), Preconditions.checkNotNull(theName));
	}

  /**
   * Create a new resource whose name joins the given names with a backslash
   */
  public static DefaultResource create(SecurityResourceType theType, String theName, String... theNames) {
    // Example: create(t, "db", "graph", "x") gives the name db\graph\x. With no extra names, the
    // name is just theName.
    StringBuilder aBuilder = new StringBuilder(theName);
    for (String aName : theNames) {
      aBuilder.append('\\').append(aName);
    }

    return new DefaultResource(theType, aBuilder.toString());
	}
}
