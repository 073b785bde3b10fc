/*
 * Binds the cluster_log_conf object of a run status to a bean with a dbfs and an s3 part, each
 * read from and written to the JSON key of that name. An absent key leaves its field null, and
 * under NON_NULL a null field is left out when the object is written.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Objects;

/**
 * Where a cluster delivers its logs: a DBFS location or an S3 one.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClusterLogConf implements Serializable {
    private Dbfs dbfs;
    private S3 s3;

    @JsonProperty("dbfs")
    public Dbfs getDbfs() {
        return dbfs;
    }

    @JsonProperty("dbfs")
    public void setDbfs(Dbfs value) {
        this.dbfs = value;
    }

    @JsonProperty("s3")
    public S3 getS3() {
        return s3;
    }

    @JsonProperty("s3")
    public void setS3(S3 value) {
        this.s3 = value;
    }

    @Override
    public boolean equals(Object theOther) {
        if (this == theOther) {
            return true;
        }
        if (!(theOther instanceof ClusterLogConf)) {
            return false;
        }
        final ClusterLogConf aOther = (ClusterLogConf) theOther;
        // Objects.equals counts two nulls as equal, so two configurations with neither part set
        // are equal and hash alike.
        return Objects.equals(dbfs, aOther.dbfs) && Objects.equals(s3, aOther.s3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dbfs, s3);
    }

    @Override
    public String toString() {
        return "ClusterLogConf{dbfs=" + dbfs + ", s3=" + s3 + '}';
    }
}
