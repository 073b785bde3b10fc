/*
 * Mutable holder for a secret id and a version id, handed to SecretsManager.getSecretValues; the
 * Vault client reads only the secret id.
 */
package com.selrobex.drasator.virtual.vega.secrets;

public class SecretsKey {

  private String mSecretId;

  private String mVersionId;

  public SecretsKey(final String theSecretId, final String theVersionId) {
    mSecretId = theSecretId;
    mVersionId = theVersionId;
  }

  public String getSecretId() {
    return mSecretId;
  }

  public void setSecretId(final String theSecretId) {
    mSecretId = theSecretId;
  }

  public String getVersionId() {
    return mVersionId;
  }

  public void setVersionId(final String theVersionId) {
    mVersionId = theVersionId;
  }
}
