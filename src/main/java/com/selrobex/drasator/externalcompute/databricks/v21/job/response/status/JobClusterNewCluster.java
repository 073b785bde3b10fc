/*
 * Holds the cluster spec nested inside JobCluster, with the spark_version, node_type_id,
 * spark_conf, aws_attributes and autoscale keys, each bound by Jackson to its field. Unlike
 * ClusterSpecNewCluster it has no primitive fields, so every unset field is null and NON_NULL
 * leaves it out of the JSON. equals and hashCode walk the same five fields and delegate to the
 * nested types for sparkConf, awsAttributes and autoscale.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class JobClusterNewCluster implements Serializable {
    private String sparkVersion;
    private String nodeTypeID;
    /**
     * Typed as SparkConf, not the Spark type ClusterSpecNewCluster uses, so the same spark_conf
     * key binds to different classes in the two specs.
     */
    private SparkConf sparkConf;
    /**
     * Uses FluffyAwsAttributes, with its availability and zone_id fields, where
     * ClusterSpecNewCluster uses PurpleAwsAttributes.
     */
    private FluffyAwsAttributes awsAttributes;
    /**
     * Shares the Autoscale type with ClusterSpecNewCluster.
     */
    private Autoscale autoscale;

    @JsonProperty("spark_version")
    public String getSparkVersion() { return sparkVersion; }
    @JsonProperty("spark_version")
    public void setSparkVersion(String value) { this.sparkVersion = value; }

    @JsonProperty("node_type_id")
    public String getNodeTypeID() { return nodeTypeID; }
    @JsonProperty("node_type_id")
    public void setNodeTypeID(String value) { this.nodeTypeID = value; }

    @JsonProperty("spark_conf")
    public SparkConf getSparkConf() { return sparkConf; }
    @JsonProperty("spark_conf")
    public void setSparkConf(SparkConf value) { this.sparkConf = value; }

    @JsonProperty("aws_attributes")
    public FluffyAwsAttributes getAwsAttributes() { return awsAttributes; }
    @JsonProperty("aws_attributes")
    public void setAwsAttributes(FluffyAwsAttributes value) { this.awsAttributes = value; }

    @JsonProperty("autoscale")
    public Autoscale getAutoscale() { return autoscale; }
    @JsonProperty("autoscale")
    public void setAutoscale(Autoscale value) { this.autoscale = value; }

    /**
     * Compares fields in declaration order and returns false at the first mismatch. Two nulls
     * count as equal and a null against a value counts as unequal. Subclasses also pass the
     * instanceof check.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof JobClusterNewCluster)) return false;

        JobClusterNewCluster otherJobClusterNewCluster = (JobClusterNewCluster) other;
        if (this.getSparkVersion() != null ? !this.getSparkVersion().equals(otherJobClusterNewCluster.getSparkVersion()) : otherJobClusterNewCluster.getSparkVersion() != null) return false;
        if (this.getNodeTypeID() != null ? !this.getNodeTypeID().equals(otherJobClusterNewCluster.getNodeTypeID()) : otherJobClusterNewCluster.getNodeTypeID() != null) return false;
        if (this.getSparkConf() != null ? !this.getSparkConf().equals(otherJobClusterNewCluster.getSparkConf()) : otherJobClusterNewCluster.getSparkConf() != null) return false;
        if (this.getAwsAttributes() != null ? !this.getAwsAttributes().equals(otherJobClusterNewCluster.getAwsAttributes()) : otherJobClusterNewCluster.getAwsAttributes() != null) return false;
        return this.getAutoscale() != null ? this.getAutoscale().equals(otherJobClusterNewCluster.getAutoscale()) : otherJobClusterNewCluster.getAutoscale() == null;
    }

    /**
     * Example: with only sparkVersion set, to a string of hash h, each of the four later steps
     * multiplies by 31, giving h * 923521 with int overflow wrapping.
     */
    @Override
    public int hashCode() {
        int result = this.getSparkVersion() != null ? this.getSparkVersion().hashCode() : 0;
        result = 31 * result + (this.getNodeTypeID() != null ? this.getNodeTypeID().hashCode() : 0);
        result = 31 * result + (this.getSparkConf() != null ? this.getSparkConf().hashCode() : 0);
        result = 31 * result + (this.getAwsAttributes() != null ? this.getAwsAttributes().hashCode() : 0);
        result = 31 * result + (this.getAutoscale() != null ? this.getAutoscale().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String fields print in quotes, so a null one shows as 'null', while nested objects print
        // through their own toString and show null without quotes.
        return "JobClusterNewCluster{" +
                "sparkVersion='" + sparkVersion + '\'' +
                ", nodeTypeID='" + nodeTypeID + '\'' +
                ", sparkConf=" + sparkConf +
                ", awsAttributes=" + awsAttributes +
                ", autoscale=" + autoscale +
                '}';
    }
}
