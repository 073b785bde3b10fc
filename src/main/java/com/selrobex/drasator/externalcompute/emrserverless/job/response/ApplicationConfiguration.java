/*
 * Binds one configuration object of a job run to a bean; its configurations field holds more of
 * the same type, so Jackson reads a tree of any depth. Absent keys stay null and are left out when
 * written, and instances compare by identity.
 */
package com.selrobex.drasator.externalcompute.emrserverless.job.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Map;

/**
 * One configuration override of a job run: a classification (such as spark-defaults) with its
 * properties and nested configurations.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApplicationConfiguration implements Serializable {
    private String classification;
    private Map<String, String> properties;
    /**
     * Null when the key is absent and empty when the JSON gives [], so code walking the tree must
     * check for null at each level.
     */
    private ApplicationConfiguration[] configurations;

    @JsonProperty("classification")
    public String getClassification() {
        return classification;
    }

    @JsonProperty("classification")
    public void setClassification(String value) {
        this.classification = value;
    }

    @JsonProperty("properties")
    public Map<String, String> getProperties() {
        return properties;
    }

    @JsonProperty("properties")
    public void setProperties(Map<String, String> value) {
        this.properties = value;
    }

    @JsonProperty("configurations")
    public ApplicationConfiguration[] getConfigurations() {
        return configurations;
    }

    @JsonProperty("configurations")
    public void setConfigurations(ApplicationConfiguration[] value) {
        this.configurations = value;
    }
}
