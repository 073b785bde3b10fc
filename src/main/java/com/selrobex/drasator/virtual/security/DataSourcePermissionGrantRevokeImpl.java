/*
 * Grants on data sources: the name is mapped to its data-source term, and each grant gives the
 * user six actions on it, each added only if the user does not already hold it.
 */
package com.selrobex.drasator.virtual.security;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.CoreResourceType;
import com.selrobex.drasator.virtual.vega.DataSource;

import shadow.com.google.inject.google.inject.Inject;

public class DataSourcePermissionGrantRevokeImpl extends AbstractPermissionGrantRevokeImpl
    implements DataSourcePermissionGrantRevoke {

  @Inject
  public DataSourcePermissionGrantRevokeImpl(Kernel kernel) {
    super(kernel, CoreResourceType.DATA_SOURCE);
  }

  @Override
  protected String toResourceName(String name) {
    return DataSource.term(name).toString();
  }

  /**
   * Full set for a data source: read, write, delete, execute, grant and revoke. Unlike the virtual
   * graph set, it includes write and execute.
   */
  @Override
  public void grantPerms(String user, String resource) {
    grantOrNoop(user, ActionType.READ, resource, mKernel);
    grantOrNoop(user, ActionType.WRITE, resource, mKernel);
    grantOrNoop(user, ActionType.DELETE, resource, mKernel);
    grantOrNoop(user, ActionType.EXECUTE, resource, mKernel);
    grantOrNoop(user, ActionType.GRANT, resource, mKernel);
    grantOrNoop(user, ActionType.REVOKE, resource, mKernel);
  }

}
