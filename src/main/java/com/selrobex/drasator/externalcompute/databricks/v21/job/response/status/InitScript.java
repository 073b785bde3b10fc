/*
 * Describes one init script as up to three optional nested objects under the dbfs, file and S3
 * keys. Nothing here requires exactly one of them to be set, and NON_NULL omits the unset ones on
 * output. Equality, hashing and printing cover all three.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class InitScript implements Serializable {
    private Dbfs dbfs;
    /**
     * Reuses the Dbfs type, so the file and dbfs keys bind to the same nested shape.
     */
    private Dbfs file;
    private S3 s3;

    @JsonProperty("dbfs")
    public Dbfs getDbfs() { return dbfs; }
    @JsonProperty("dbfs")
    public void setDbfs(Dbfs value) { this.dbfs = value; }

    @JsonProperty("file")
    public Dbfs getFile() { return file; }
    @JsonProperty("file")
    public void setFile(Dbfs value) { this.file = value; }

    /**
     * The JSON key is the uppercase S3, unlike the lowercase dbfs and file keys, and input must
     * use that spelling as annotated.
     */
    @JsonProperty("S3")
    public S3 getS3() { return s3; }
    @JsonProperty("S3")
    public void setS3(S3 value) { this.s3 = value; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof InitScript)) return false;

        InitScript otherInitScript = (InitScript) other;
        if (this.getDbfs() != null ? !this.getDbfs().equals(otherInitScript.getDbfs()) : otherInitScript.getDbfs() != null) return false;
        if (this.getFile() != null ? !this.getFile().equals(otherInitScript.getFile()) : otherInitScript.getFile() != null) return false;
        return this.getS3() != null ? this.getS3().equals(otherInitScript.getS3()) : otherInitScript.getS3() == null;
    }

    /**
     * Hash steps follow dbfs, then file, then s3, each 0 when null. An instance with only dbfs set
     * hashes to dbfs.hashCode() * 961, wrapping on int overflow.
     */
    @Override
    public int hashCode() {
        int result = this.getDbfs() != null ? this.getDbfs().hashCode() : 0;
        result = 31 * result + (this.getFile() != null ? this.getFile().hashCode() : 0);
        result = 31 * result + (this.getS3() != null ? this.getS3().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "InitScript{" +
                "dbfs=" + dbfs +
                ", file=" + file +
                ", s3=" + s3 +
                '}';
    }
}
