/*
 * Holds the S3 log location and its encryption key ARN for job monitoring, mapped to the JSON keys
 * logUri and encryptionKeyArn; null values are left out when written.
 */
package com.selrobex.drasator.externalcompute.emrserverless.job.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class S3MonitoringConfiguration implements Serializable {

    /**
     * Both values are stored as given, with no format check.
     */
    String encryptionKeyArn;
    String logUri;

    @JsonProperty("encryptionKeyArn")
    public String getEncryptionKeyArn() {
        return encryptionKeyArn;
    }

    @JsonProperty("encryptionKeyArn")
    public void setEncryptionKeyArn(String encryptionKeyArn) {
        this.encryptionKeyArn = encryptionKeyArn;
    }

    @JsonProperty("logUri")
    public String getLogUri() {
        return logUri;
    }

    @JsonProperty("logUri")
    public void setLogUri(String logUri) {
        this.logUri = logUri;
    }
}
