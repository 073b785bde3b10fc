package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The new cluster part of the {@code Job.create} request attributes of the API call.
 */

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NewCluster {

    /**
     * sparkVersion to be updated in job cluster
     */
    private String sparkVersion;

    /**
     * nodeTypeID to be updated in job cluster
     */
    private String nodeTypeID;

    /**
     * sparkConf to be updated in job cluster
     */
    private SparkConf sparkConf;

    /**
     * awsAttributes to be updated in job cluster
     */
    private AwsAttributes awsAttributes;

    /**
     * {@code Autoscale} to be updated in job cluster
     */
    private AutoScale autoscale;

    /**
     * New Instance for {@code NewCluster} of the API call.
     */
    public NewCluster() {
    }

    /**
     * @return the   new cluster runtime for the {@code Job.create} API call.
     */
    @JsonProperty("spark_version")
    public String getSparkVersion() {
        // A null version omits "spark_version" from the JSON under NON_NULL inclusion.
        return sparkVersion;
    }

    /**
     * @param sparkVersion New cluster runtime information in the JSON request.
     */
    @JsonProperty("spark_version")
    public void setSparkVersion(final String sparkVersion) {
        this.sparkVersion = sparkVersion;
    }

    /**
     * @return the   new nodeTypeID value in {@code Job.create} API call.
     */
    @JsonProperty("node_type_id")
    public String getNodeTypeID() {
        return nodeTypeID;
    }

    /**
     * @param nodeTypeID new Node Type Id value in the request
     */
    @JsonProperty("node_type_id")
    public void setNodeTypeID(final String nodeTypeID) {
        this.nodeTypeID = nodeTypeID;
    }

    /**
     * @return the   new {@code SparkConf} value for the DataBricks job instance in {@code Job.create} API call.
     */
    @JsonProperty("spark_conf")
    public SparkConf getSparkConf() {
        // Null for any of the nested parts, spark_conf, aws_attributes or autoscale, drops that
        // key rather than sending an empty value.
        return sparkConf;
    }

    /**
     * @param sparkConf new value of SparkConf
     */
    @JsonProperty("spark_conf")
    public void setSparkConf(final SparkConf sparkConf) {
        this.sparkConf = sparkConf;
    }

    /**
     * @return the   new {@code AwsAttributes} value in {@code Job.create} API call.
     */
    @JsonProperty("aws_attributes")
    public AwsAttributes getAwsAttributes() {
        return awsAttributes;
    }

    /**
     * @param awsAttributes new value of AwsAttributes
     */
    @JsonProperty("aws_attributes")
    public void setAwsAttributes(final AwsAttributes awsAttributes) {
        this.awsAttributes = awsAttributes;
    }


    /**
     * @return the   new {@code AutoScale} Value for DataBricks Job.
     */
    @JsonProperty("autoscale")
    public AutoScale getAutoscale() {
        return autoscale;
    }

    /**
     * @param autoscale new value of autoscale
     */
    @JsonProperty("autoscale")
    public void setAutoscale(final AutoScale autoscale) {
        // The AutoScale is stored by reference. Later changes to it change this cluster's equals
        // and hashCode.
        this.autoscale = autoscale;
    }


    /**
     * Two objects are equal if all their cluster attributes are equal.
     *
     * @param other Object to be compared
     * @return result of the comparison.
     */
    @Override
    public boolean equals(final Object other) {
        // instanceof rather than getClass means a subclass instance can compare equal to a plain
        // NewCluster.
        if (this == other) {
            return true;
        } else if (!(other instanceof NewCluster)) {
            return false;
        }
        final NewCluster otherNewCluster = (NewCluster) other;
        // The five attributes are compared in declaration order, each null-safely: two nulls
        // match, but null against a value does not. Nested parts use their own equals.
        if (this.getSparkVersion() != null ? !this.getSparkVersion().equals(otherNewCluster.getSparkVersion()) : otherNewCluster.getSparkVersion() != null) {
            return false;
        } else if (this.getNodeTypeID() != null ? !this.getNodeTypeID().equals(otherNewCluster.getNodeTypeID()) : otherNewCluster.getNodeTypeID() != null) {
            return false;
        }
        else if (this.getSparkConf() != null ? !this.getSparkConf().equals(otherNewCluster.getSparkConf()) : otherNewCluster.getSparkConf() != null) {
            return false;
        }
        else if (this.getAwsAttributes() != null ? !this.getAwsAttributes().equals(otherNewCluster.getAwsAttributes()) : otherNewCluster.getAwsAttributes() != null) {
            return false;
        }
        else {
            return this.getAutoscale() != null ? this.getAutoscale().equals(otherNewCluster.getAutoscale()) : otherNewCluster.getAutoscale() == null;
        }

    }

    /**
     * hashcode of the object.
     *
     * @return the   hashcode based on object fields.
     */
    @Override
    public int hashCode() {
        // This folds the same five fields as equals with the 31 multiplier, with null giving 0.
        // Adding a field to one method without the other breaks the equals and hashCode contract.
        int result = this.getSparkVersion() != null
                     ? this.getSparkVersion().hashCode() : 0;
        result = 31 * result + (this.getNodeTypeID() != null
                                ? this.getNodeTypeID().hashCode() : 0);
        result = 31 * result + (this.getSparkConf() != null
                                ? this.getSparkConf().hashCode() : 0);
        result = 31 * result + (this.getAwsAttributes() != null
                                ? this.getAwsAttributes().hashCode() : 0);
        result = 31 * result + (this.getAutoscale() != null
                                ? this.getAutoscale().hashCode() : 0);
        return result;
    }

    /**
     * toString representation of an object.
     *
     * @return String with fields representation of newCluster instance.
     */
    @Override
    public String toString() {
        // Strings are quoted and nested parts print through their own toString. The output
        // therefore nests, for example autoscale=AutoScale{minWorkers=2, maxWorkers=8}.
        return "NewCluster{"
                + "sparkVersion='" + this.sparkVersion
                + '\''
                + ", nodeTypeID='" + this.nodeTypeID
                + '\''
                + ", sparkConf=" + this.sparkConf
                + ", awsAttributes=" + this.awsAttributes
                + ", autoscale=" + this.autoscale
                + '}';
    }
}
