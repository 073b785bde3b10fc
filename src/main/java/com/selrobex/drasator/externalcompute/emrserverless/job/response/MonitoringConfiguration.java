/*
 * Groups the two monitoring settings of the configuration overrides, managed persistence and S3,
 * each under its own JSON key. Either may be null, and NON_NULL then omits it on serialization, so
 * only the configured settings are written.
 */
package com.selrobex.drasator.externalcompute.emrserverless.job.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MonitoringConfiguration implements Serializable {

    ManagedPersistenceMonitoringConfiguration managedPersistenceMonitoringConfiguration;
    /**
     * The S3 settings hold an encryption key ARN and a log URI, and both are optional strings.
     */
    S3MonitoringConfiguration s3MonitoringConfiguration;

    @JsonProperty("managedPersistenceMonitoringConfiguration")
    public ManagedPersistenceMonitoringConfiguration getManagedPersistenceMonitoringConfiguration() {
        return managedPersistenceMonitoringConfiguration;
    }

    @JsonProperty("managedPersistenceMonitoringConfiguration")
    public void setManagedPersistenceMonitoringConfiguration(ManagedPersistenceMonitoringConfiguration managedPersistenceMonitoringConfiguration) {
        this.managedPersistenceMonitoringConfiguration = managedPersistenceMonitoringConfiguration;
    }

    @JsonProperty("s3MonitoringConfiguration")
    public S3MonitoringConfiguration getS3MonitoringConfiguration() {
        return s3MonitoringConfiguration;
    }

    @JsonProperty("s3MonitoringConfiguration")
    public void setS3MonitoringConfiguration(S3MonitoringConfiguration s3MonitoringConfiguration) {
        this.s3MonitoringConfiguration = s3MonitoringConfiguration;
    }
}
