/*
 * Maps a JSON object with two optional string keys, property1 and property2, onto two fields.
 * equals, hashCode and toString each use both fields, and NON_NULL leaves out whichever is null
 * when the object is written back.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class CustomTags implements Serializable {
    private String property1;
    private String property2;

    @JsonProperty("property1")
    public String getProperty1() { return property1; }
    @JsonProperty("property1")
    public void setProperty1(String value) { this.property1 = value; }

    @JsonProperty("property2")
    public String getProperty2() { return property2; }
    @JsonProperty("property2")
    public void setProperty2(String value) { this.property2 = value; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CustomTags)) return false;

        CustomTags otherCustomTags = (CustomTags) other;
        if (this.getProperty1() != null ? !this.getProperty1().equals(otherCustomTags.getProperty1()) : otherCustomTags.getProperty1() != null) return false;
        return this.getProperty2() != null ? this.getProperty2().equals(otherCustomTags.getProperty2()) : otherCustomTags.getProperty2() == null;
    }

    /**
     * Example: property1 "a" and property2 null give 97 * 31 + 0 = 3007. A null hashes as 0, in
     * line with equals pairing null only with null.
     */
    @Override
    public int hashCode() {
        int result = this.getProperty1() != null ? this.getProperty1().hashCode() : 0;
        result = 31 * result + (this.getProperty2() != null ? this.getProperty2().hashCode() : 0);
        return result;
    }

    /**
     * Nulls print as property1='null' with quotes, so a missing value and the text null look alike
     * in the output.
     */
    @Override
    public String toString() {
        return "CustomTags{" +
                "property1='" + property1 + '\'' +
                ", property2='" + property2 + '\'' +
                '}';
    }
}
