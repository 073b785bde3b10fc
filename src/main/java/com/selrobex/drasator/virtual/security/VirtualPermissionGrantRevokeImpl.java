/*
 * Grants on virtual graphs: the name is mapped to its virtual graph term, and each grant gives the
 * user read, delete, grant and revoke on it.
 */
package com.selrobex.drasator.virtual.security;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.virtual.api.VirtualGraph;

import shadow.com.google.inject.google.inject.Inject;

public class VirtualPermissionGrantRevokeImpl extends AbstractPermissionGrantRevokeImpl
    implements VirtualPermissionGrantRevoke {

  @Inject
  public VirtualPermissionGrantRevokeImpl(Kernel kernel) {
    super(kernel, CoreResourceType.VIRTUAL_GRAPH);
  }

  @Override
  protected String toResourceName(String name) {
    return VirtualGraph.term(name).toString();
  }

  @Override
  public void grantPerms(String user, String resource) {
    // Write and execute are left out here, unlike the data source set, and each call does nothing
    // if the user already holds the permission.
    grantOrNoop(user, ActionType.READ, resource, mKernel);
    grantOrNoop(user, ActionType.DELETE, resource, mKernel);
    grantOrNoop(user, ActionType.GRANT, resource, mKernel);
    grantOrNoop(user, ActionType.REVOKE, resource, mKernel);
  }

}
