/*
 * Holds the S3 destination settings found in a run's status JSON, mapped by Jackson through
 * snake_case keys on each getter and setter. equals and hashCode both cover all seven fields, and
 * toString prints them all.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Null strings are left out on output, but enableEncryption is a primitive and is always written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class S3 implements Serializable {
    private String destination;
    private String region;
    private String endpoint;
    /**
     * Reads as false when the JSON lacks enable_encryption, the same as an explicit false.
     */
    private boolean enableEncryption;
    private String encryptionType;
    private String kmsKey;
    private String cannedACL;

    @JsonProperty("destination")
    public String getDestination() {
        return destination;
    }

    @JsonProperty("destination")
    public void setDestination(String value) {
        this.destination = value;
    }

    @JsonProperty("region")
    public String getRegion() {
        return region;
    }

    @JsonProperty("region")
    public void setRegion(String value) {
        this.region = value;
    }

    @JsonProperty("endpoint")
    public String getEndpoint() {
        return endpoint;
    }

    @JsonProperty("endpoint")
    public void setEndpoint(String value) {
        this.endpoint = value;
    }

    @JsonProperty("enable_encryption")
    public boolean getEnableEncryption() {
        return enableEncryption;
    }

    @JsonProperty("enable_encryption")
    public void setEnableEncryption(boolean value) {
        this.enableEncryption = value;
    }

    @JsonProperty("encryption_type")
    public String getEncryptionType() {
        return encryptionType;
    }

    @JsonProperty("encryption_type")
    public void setEncryptionType(String value) {
        this.encryptionType = value;
    }

    @JsonProperty("kms_key")
    public String getKmsKey() {
        return kmsKey;
    }

    @JsonProperty("kms_key")
    public void setKmsKey(String value) {
        this.kmsKey = value;
    }

    @JsonProperty("canned_acl")
    public String getCannedACL() {
        return cannedACL;
    }

    @JsonProperty("canned_acl")
    public void setCannedACL(String value) {
        this.cannedACL = value;
    }

    /**
     * Compares the boolean first, then each string null-safely, so two objects whose fields are
     * all null are equal.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof S3)) return false;
        S3 otherS3 = (S3) other;
        if (getEnableEncryption() != otherS3.getEnableEncryption()) return false;
        if (getDestination() != null ? !getDestination().equals(otherS3.getDestination()) : otherS3.getDestination() != null) return false;
        if (getRegion() != null ? !getRegion().equals(otherS3.getRegion()) : otherS3.getRegion() != null) return false;
        if (getEndpoint() != null ? !getEndpoint().equals(otherS3.getEndpoint()) : otherS3.getEndpoint() != null) return false;
        if (getEncryptionType() != null ? !getEncryptionType().equals(otherS3.getEncryptionType()) : otherS3.getEncryptionType() != null) return false;
        if (getKmsKey() != null ? !getKmsKey().equals(otherS3.getKmsKey()) : otherS3.getKmsKey() != null) return false;
        return getCannedACL() != null ? getCannedACL().equals(otherS3.getCannedACL()) : otherS3.getCannedACL() == null;
    }

    @Override
    public int hashCode() {
        // Seeds the hash with destination's hash, or 0 when it is null, then folds in the
        // remaining fields in declaration order.
        int result = getDestination() != null ? getDestination().hashCode() : 0;
        result = 31 * result + (getRegion() != null ? getRegion().hashCode() : 0);
        result = 31 * result + (getEndpoint() != null ? getEndpoint().hashCode() : 0);
        // Adds 1 for true and 0 for false; this stays consistent with equals, which compares the
        // same flag.
        result = 31 * result + (getEnableEncryption() ? 1 : 0);
        result = 31 * result + (getEncryptionType() != null ? getEncryptionType().hashCode() : 0);
        result = 31 * result + (getKmsKey() != null ? getKmsKey().hashCode() : 0);
        result = 31 * result + (getCannedACL() != null ? getCannedACL().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Quotes each string field, so a missing destination prints as destination='null'.
        return "S3{" +
                "destination='" + destination + '\'' +
                ", region='" + region + '\'' +
                ", endpoint='" + endpoint + '\'' +
                ", enableEncryption=" + enableEncryption +
                ", encryptionType='" + encryptionType + '\'' +
                ", kmsKey='" + kmsKey + '\'' +
                ", cannedACL='" + cannedACL + '\'' +
                '}';
    }
}
