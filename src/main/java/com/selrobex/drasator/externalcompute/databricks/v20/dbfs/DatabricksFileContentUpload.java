/*
 * A Jackson bean whose three properties map to the path, contents and overwrite keys. With
 * NON_NULL, any property left null is omitted from the JSON instead of being sent as null. That is
 * why overwrite is a Boolean: null leaves the key out, while false states it explicitly. equals
 * and hashCode compare all three fields.
 */
package com.selrobex.drasator.externalcompute.databricks.v20.dbfs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The body of the DBFS 2.0 put call with inline contents: the target path, the base64-encoded
 * contents and whether an existing file is replaced.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DatabricksFileContentUpload {
    private String path;
    /**
     * Stored and written exactly as set. Nothing here base64-encodes, so callers pass text that is
     * already encoded, and toString prints all of it, so its output grows with the file.
     */
    private String contents;
    private Boolean overwrite;

    @JsonProperty("path")
    public String getPath() {
        return path;
    }

    @JsonProperty("path")
    public void setPath(String value) {
        this.path = value;
    }

    @JsonProperty("contents")
    public String getContents() {
        return contents;
    }

    @JsonProperty("contents")
    public void setContents(String value) {
        this.contents = value;
    }

    @JsonProperty("overwrite")
    public Boolean getOverwrite() {
        return overwrite;
    }

    @JsonProperty("overwrite")
    public void setOverwrite(Boolean value) {
        this.overwrite = value;
    }

    @Override
    public boolean equals(Object theOther) {
        if (this == theOther) {
            return true;
        }
        if (!(theOther instanceof DatabricksFileContentUpload)) {
            return false;
        }
        final DatabricksFileContentUpload aOther = (DatabricksFileContentUpload) theOther;
        return Objects.equals(path, aOther.path) && Objects.equals(contents, aOther.contents) && Objects.equals(overwrite, aOther.overwrite);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, contents, overwrite);
    }

    @Override
    public String toString() {
        return "DatabricksFileContentUpload{path=" + path + ", contents=" + contents + ", overwrite=" + overwrite + '}';
    }
}
