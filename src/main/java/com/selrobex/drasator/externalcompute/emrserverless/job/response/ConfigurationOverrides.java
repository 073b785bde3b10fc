/*
 * Bean for the configuration overrides of an EMR Serverless job, holding an array of application
 * configurations and one monitoring configuration. NON_NULL leaves out whichever of them is null
 * when the object is written back to JSON.
 */
package com.selrobex.drasator.externalcompute.emrserverless.job.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ConfigurationOverrides implements Serializable {

    /**
     * The getter and setter pass the array through as is, so callers share the same array and can
     * change it.
     */
    ApplicationConfiguration[] applicationConfiguration;
    MonitoringConfiguration monitoringConfiguration;

    @JsonProperty("applicationConfiguration")
    public ApplicationConfiguration[] getApplicationConfiguration() {
        return applicationConfiguration;
    }

    @JsonProperty("applicationConfiguration")
    public void setApplicationConfiguration(ApplicationConfiguration[] applicationConfiguration) {
        this.applicationConfiguration = applicationConfiguration;
    }

    @JsonProperty("monitoringConfiguration")
    public MonitoringConfiguration getMonitoringConfiguration() {
        return monitoringConfiguration;
    }

    @JsonProperty("monitoringConfiguration")
    public void setMonitoringConfiguration(MonitoringConfiguration monitoringConfiguration) {
        this.monitoringConfiguration = monitoringConfiguration;
    }
}
