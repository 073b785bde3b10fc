/*
 * A Jackson bean mapping a jar task to main_class_name, jar_uri and parameters. NON_NULL omits any
 * of them that is left null, so a task naming only its main class writes a single key. equals and
 * hashCode compare all three fields.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * The jar task of a Databricks job request: the main class to run from the task's libraries and
 * the arguments passed to its main method.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SparkJarTask {
    private String mainClassName;
    private String jarUri;
    /**
     * The list is kept by reference, not copied, so later changes to the caller's list show up
     * here and in the JSON. A null list is omitted, while an empty one is written as []. equals
     * compares the lists element by element, in order.
     */
    private List<String> parameters;

    @JsonProperty("main_class_name")
    public String getMainClassName() {
        return mainClassName;
    }

    @JsonProperty("main_class_name")
    public void setMainClassName(String value) {
        this.mainClassName = value;
    }

    @JsonProperty("jar_uri")
    public String getJarUri() {
        return jarUri;
    }

    @JsonProperty("jar_uri")
    public void setJarUri(String value) {
        this.jarUri = value;
    }

    @JsonProperty("parameters")
    public List<String> getParameters() {
        return parameters;
    }

    @JsonProperty("parameters")
    public void setParameters(List<String> value) {
        this.parameters = value;
    }

    @Override
    public boolean equals(Object theOther) {
        if (this == theOther) {
            return true;
        }
        if (!(theOther instanceof SparkJarTask)) {
            return false;
        }
        final SparkJarTask aOther = (SparkJarTask) theOther;
        return Objects.equals(mainClassName, aOther.mainClassName) && Objects.equals(jarUri, aOther.jarUri) && Objects.equals(parameters, aOther.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mainClassName, jarUri, parameters);
    }

    @Override
    public String toString() {
        return "SparkJarTask{mainClassName=" + mainClassName + ", jarUri=" + jarUri + ", parameters=" + parameters + '}';
    }
}
