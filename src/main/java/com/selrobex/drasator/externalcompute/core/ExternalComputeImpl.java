/*
 * Maps a provider type to a new provider instance for Databricks, Spark or EMR Serverless, and
 * rejects any other type with ExternalComputeException. Every call builds a fresh provider, so the
 * singleton factory keeps no state shared between callers.
 */
package com.selrobex.drasator.externalcompute.core;

import com.selrobex.drasator.externalcompute.ExternalCompute;
import com.selrobex.drasator.externalcompute.ExternalComputeException;
import com.selrobex.drasator.externalcompute.ExternalComputeProvider;
import com.selrobex.drasator.externalcompute.ExternalComputeProviderType;
import com.selrobex.drasator.externalcompute.databricks.DatabricksComputeProvider;
import com.selrobex.drasator.externalcompute.emrserverless.EMRServerlessComputeProvider;
import com.selrobex.drasator.externalcompute.spark.SparkComputeProvider;

import shadow.com.google.inject.google.inject.Singleton;

@Singleton
public class ExternalComputeImpl implements ExternalCompute {

  @Override
  public ExternalComputeProvider getExternalComputeProvider(ExternalComputeProviderType externalComputeProviderType)
      throws ExternalComputeException {
    // A null type throws NullPointerException here, before the default branch is reached.
    switch (externalComputeProviderType) {
      case DATABRICKS:
        return new DatabricksComputeProvider();
      case SPARK:
        return new SparkComputeProvider();
      case EMR_SERVERLESS:
        return new EMRServerlessComputeProvider();
      default:
        // The rejected type goes into the message, for example "External compute of type: X not
        // supported".
        throw new ExternalComputeException(String.format("External compute of type: %s not supported", externalComputeProviderType));
    }
  }

}
