/*
 * Binds a managed persistence monitoring object to a bean of two fields, each mapped to the JSON
 * key of its name; unset fields stay null and are left out when written.
 */
package com.selrobex.drasator.externalcompute.emrserverless.job.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Whether a job run keeps its logs in EMR's managed storage, and the key that encrypts them.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ManagedPersistenceMonitoringConfiguration implements Serializable {
    /**
     * A Boolean, so there are three cases: true, false, and null when the key is absent.
     */
    private Boolean enabled;
    private String encryptionKeyArn;

    @JsonProperty("enabled")
    public Boolean getEnabled() {
        return enabled;
    }

    @JsonProperty("enabled")
    public void setEnabled(Boolean value) {
        this.enabled = value;
    }

    @JsonProperty("encryptionKeyArn")
    public String getEncryptionKeyArn() {
        return encryptionKeyArn;
    }

    @JsonProperty("encryptionKeyArn")
    public void setEncryptionKeyArn(String value) {
        this.encryptionKeyArn = value;
    }
}
