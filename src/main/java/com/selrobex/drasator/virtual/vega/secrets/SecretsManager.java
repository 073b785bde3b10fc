/*
 * Contract for backends that return a secret's fields as a name-to-value map.
 */
package com.selrobex.drasator.virtual.vega.secrets;

import java.util.Map;

public interface SecretsManager {

  Map<String, String> getSecretValues(final SecretsKey theSecretId);
}
