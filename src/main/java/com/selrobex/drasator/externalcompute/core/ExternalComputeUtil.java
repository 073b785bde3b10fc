/*
 * Static helpers that turn a compute data source's Properties into connection details. One builds
 * the Drasator server details: the host URL, a user name and a newly issued API token. The other
 * builds the external cluster details from the JDBC credentials and host name. The cluster builder
 * writes the provider type into the caller's Properties. It then attaches that same object as the
 * cluster's compute properties, so later readers see the added platform key.
 */
package com.selrobex.drasator.externalcompute.core;

import com.selrobex.drasator.Kernel;
import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.ExternalComputeProviderType;
import com.selrobex.drasator.externalcompute.request.ExternalClusterDetails;
import com.selrobex.drasator.externalcompute.request.DrasatorServerDetails;

import java.util.Base64;
import java.util.Properties;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

public class ExternalComputeUtil {

  /**
   * Reads the Drasator URL and user from the properties. The user falls back to the current Shiro
   * subject, and a freshly issued API token serves as the password.
   */
  public static DrasatorServerDetails buildDrasatorServerDetails(Properties computeDataSourceProperties, Kernel theKernel)
      throws ExternalComputeException {
    // The subject is read before any checks, but it is only consulted when no user name is
    // configured.
    Subject subject = ThreadContext.getSubject();
      
    String drasatorHostUrl = (String) computeDataSourceProperties.get("drasator.host.url");
    if(drasatorHostUrl == null || drasatorHostUrl.isEmpty()){
      throw new ExternalComputeException("Drasator host url can not be null or empty");
    }
    // An explicit drasator.user.name wins. If it is absent or empty, the principal of the subject
    // bound to this thread is used.
    String drasatorUserName = (String) computeDataSourceProperties.get("drasator.user.name");
    if(drasatorUserName == null || drasatorUserName.isEmpty()){
      // For example, with no drasator.user.name and a subject whose principal is "alice", the user
      // becomes "alice". With no subject or no principal it becomes null, which the next check
      // rejects.
      drasatorUserName = subject != null && subject.getPrincipal() != null ? subject.getPrincipal().toString() : null;
    }
    if (drasatorUserName == null || drasatorUserName.isEmpty()) {
      throw new ExternalComputeException("Drasator user name can not be null or empty");
    }
    // Each call mints a new token for the user. The token's bytes (platform default charset) are
    // Base64-encoded and used as the password, not the raw token text.
    String drasatorPassword = Base64.getEncoder()
        .encodeToString(theKernel.getApiTokenManager().createNewToken(drasatorUserName).getBytes());
    return new DrasatorServerDetails(drasatorHostUrl, drasatorUserName, drasatorPassword);
  }

  public static ExternalClusterDetails buildExternalClusterDetails(String computeDataSource, Properties computeDataSourceProperties,
      ExternalComputeProviderType externalComputeProviderType)
      throws ExternalComputeException {
    // This mutates the Properties passed in. The key is added before the external.compute check,
    // so it stays even when the method then throws.
    computeDataSourceProperties.put("drasator.external.compute.platform",
        externalComputeProviderType.toString());
    // The user name, password and host name are read without checks and may be null in the
    // resulting details.
    String externalComputeUserName = (String) computeDataSourceProperties.get("jdbc.username");
    String externalComputeUserPassword = (String) computeDataSourceProperties.get("jdbc.password");
    String externalComputeHostName = (String) computeDataSourceProperties.get("external.compute.host.name");
    String externalCompute = (String) computeDataSourceProperties.get("external.compute");
    // Only the exact, case-sensitive string "true" passes. "TRUE", " true" or a missing property
    // all throw.
    if (externalCompute == null || externalCompute.compareTo("true") != 0) {
      throw new ExternalComputeException(
          String.format("external.compute property for the compute datasource: %s not set to true",
              computeDataSource));
    }
    ExternalClusterDetails externalClusterDetails = new ExternalClusterDetails(externalComputeHostName, externalComputeUserName,
        externalComputeUserPassword);
    externalClusterDetails.setComputeProperties(computeDataSourceProperties);
    return externalClusterDetails;
  }
  
  public static boolean isExternalComputeDatasource(String computeSource) {
     return !computeSource.contains("drasator.external.compute.platform");
  }
}
