/*
 * Holds a Spark JAR task from the run status JSON: main class, REPL flag, JAR location and an
 * argument list, mapped by Jackson. Unlike the other classes here, equals and hashCode treat the
 * argument list as a multiset through Commons Collections, ignoring order but counting duplicates.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SparkJarTask implements Serializable {
    private String mainClassName;
    private boolean runAsRepl;
    private String jarURI;
    /**
     * Stays null when the key is absent; a null list and an empty list compare unequal.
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

    @JsonProperty("run_as_repl")
    public boolean getRunAsRepl() {
        return runAsRepl;
    }

    @JsonProperty("run_as_repl")
    public void setRunAsRepl(boolean value) {
        this.runAsRepl = value;
    }

    @JsonProperty("jar_uri")
    public String getJarURI() {
        return jarURI;
    }

    @JsonProperty("jar_uri")
    public void setJarURI(String theJarURI) {
        this.jarURI = theJarURI;
    }

    @JsonProperty("parameters")
    public List<String> getParameters() {
        return parameters;
    }

    @JsonProperty("parameters")
    public void setParameters(List<String> theParameters) {
        this.parameters = theParameters;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SparkJarTask)) return false;
        SparkJarTask otherSparkJarTask = (SparkJarTask) other;
        // The boolean is compared first, then the two strings null-safely.
        if (getRunAsRepl() != otherSparkJarTask.getRunAsRepl()) return false;
        if (getMainClassName() != null ? !getMainClassName().equals(otherSparkJarTask.getMainClassName()) : otherSparkJarTask.getMainClassName() != null) return false;
        if (getJarURI() != null ? !getJarURI().equals(otherSparkJarTask.getJarURI()) : otherSparkJarTask.getJarURI() != null) return false;
        // isEqualCollection matches by element counts, so ["--a", "1", "--b", "2"] equals ["--b",
        // "2", "--a", "1"], but ["x", "x"] does not equal ["x"]; the explicit null check on the
        // other list keeps a null from reaching it.
        return getParameters() != null ? otherSparkJarTask.getParameters() != null && CollectionUtils.isEqualCollection(getParameters(), otherSparkJarTask.getParameters()) : otherSparkJarTask.getParameters() == null;
    }

    @Override
    public int hashCode() {
        int result = getMainClassName() != null ? getMainClassName().hashCode() : 0;
        result = 31 * result + (getRunAsRepl() ? 1 : 0);
        result = 31 * result + (getJarURI() != null ? getJarURI().hashCode() : 0);
        // Hashes the element-to-count map instead of the list, so lists that equals treats as
        // equal hash alike: ["a", "b", "a"] and ["a", "a", "b"] both give {a=2, b=1}.
        result = 31 * result + (getParameters() != null ? CollectionUtils.getCardinalityMap(getParameters()).hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SparkJarTask{" +
                "mainClassName='" + mainClassName + '\'' +
                ", runAsRepl=" + runAsRepl +
                ", jarURI='" + jarURI + '\'' +
                ", parameters=" + parameters +
                '}';
    }
}
