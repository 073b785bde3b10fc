/*
 * Picks one SecretsManager backend from the "secrets.manager" option and answers single-field
 * lookups against the secret named by "secrets.key" and "secrets.version". The backend is built
 * once in the constructor. Each backend receives the full Properties and reads its own keys. Every
 * call to get fetches the whole secret map again, so no value is cached between calls.
 */
package com.selrobex.drasator.virtual.vega.secrets;

import com.selrobex.drasator.DrasatorException;

import java.util.Map;
import java.util.Properties;

public class SecretsLookup {
  public static final String AWS = "aws";
  public static final String AZURE = "azure";
  public static final String GOOGLE = "google";
  public static final String VAULT = "vault";

  public static final String USERNAME = "username";
  public static final String PASSWORD = "password";

  private final String mKey;
  private final String mVersion;
  private SecretsManager mSecretsManager;

  public SecretsLookup(Properties theOptions) {
    String secretMgr = theOptions.getProperty("secrets.manager");
    mKey = theOptions.getProperty("secrets.key");
    mVersion = theOptions.getProperty("secrets.version");

    // A missing "secrets.manager" property makes the switch on a null string throw
    // NullPointerException. Unknown names throw DrasatorException.
    switch (secretMgr) {
      case AWS:
        mSecretsManager =  new AwsSecretsManagerClient(theOptions);
        break;
      case AZURE:
        mSecretsManager = new AzureKeyVaultClient(theOptions);
        break;
      case GOOGLE:
        mSecretsManager = new GoogleSecretsManagerClient(theOptions);
        break;
      case VAULT:
        mSecretsManager = new HashiCorpVaultClient(theOptions);
        break;
      default:
        throw new DrasatorException("Unknown or unsupported secrets manager specified.");
    }
  }

  /**
   * Returns null when the backend's map has no entry for the key, e.g. get(PASSWORD) on a secret
   * that holds only a username.
   */
  public String get(final String theKey) {
    Map<String, String> secrets = mSecretsManager.getSecretValues(new SecretsKey(mKey, mVersion));
    return secrets.get(theKey);
  }

}
