/*
 * A Jackson bean mapped to the path and recursive keys. NON_NULL leaves out any unset property, so
 * a body with only a path carries no recursive key at all. equals and hashCode use both fields.
 */
package com.selrobex.drasator.externalcompute.databricks.v20.dbfs;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * The body of the DBFS 2.0 delete call: the path to delete, and whether a directory is deleted
 * with its contents.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DatabricksFileDelete {
    private String path;
    /**
     * Boolean rather than boolean, so that null, which is not sent, stays distinct from an
     * explicit false.
     */
    private Boolean recursive;

    @JsonProperty("path")
    public String getPath() {
        return path;
    }

    @JsonProperty("path")
    public void setPath(String value) {
        this.path = value;
    }

    @JsonProperty("recursive")
    public Boolean getRecursive() {
        return recursive;
    }

    @JsonProperty("recursive")
    public void setRecursive(Boolean value) {
        this.recursive = value;
    }

    @Override
    public boolean equals(Object theOther) {
        if (this == theOther) {
            return true;
        }
        if (!(theOther instanceof DatabricksFileDelete)) {
            return false;
        }
        final DatabricksFileDelete aOther = (DatabricksFileDelete) theOther;
        return Objects.equals(path, aOther.path) && Objects.equals(recursive, aOther.recursive);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, recursive);
    }

    @Override
    public String toString() {
        return "DatabricksFileDelete{path=" + path + ", recursive=" + recursive + '}';
    }
}
