/*
 * Holds one cluster description read from or written to JSON by Jackson. Each private field is
 * bound to a snake_case key through paired @JsonProperty getters and setters, so the Java field
 * names never appear in the JSON. Nested values such as Autoscale, Spark, PurpleAwsAttributes,
 * CustomTags, ClusterLogConf and InitScript are separate model types that Jackson fills
 * recursively. equals and hashCode both walk all sixteen fields, so two instances compare equal
 * exactly when every field matches, and toString prints them in declaration order.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * NON_NULL drops null reference fields when writing JSON, but numWorkers and enableElasticDisk are
 * primitives and so are always written, as 0 and false when never set.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClusterSpecNewCluster implements Serializable {
    /**
     * Stays 0 when the JSON has no num_workers key, so a missing key and an explicit zero read
     * back the same.
     */
    private long numWorkers;
    private Autoscale autoscale;
    private String sparkVersion;
    /**
     * Uses the same Spark type as sparkEnvVars, so the spark_conf and spark_env_vars objects bind
     * to one shape.
     */
    private Spark sparkConf;
    private PurpleAwsAttributes awsAttributes;
    private String nodeTypeID;
    private String driverNodeTypeID;
    /**
     * The setter stores the list reference it is given, and equals and hashCode depend on the
     * element order.
     */
    private List<String> sshPublicKeys;
    private CustomTags customTags;
    private ClusterLogConf clusterLogConf;
    /**
     * Each InitScript element compares through its own equals, so two lists match only with equal
     * scripts in the same order.
     */
    private List<InitScript> initScripts;
    private Spark sparkEnvVars;
    /**
     * Stays false when enable_elastic_disk is absent from the JSON.
     */
    private boolean enableElasticDisk;
    private String driverInstancePoolID;
    private String instancePoolID;
    private String policyID;

    @JsonProperty("num_workers")
    public long getNumWorkers() { return numWorkers; }
    @JsonProperty("num_workers")
    public void setNumWorkers(long value) { this.numWorkers = value; }

    @JsonProperty("autoscale")
    public Autoscale getAutoscale() { return autoscale; }
    @JsonProperty("autoscale")
    public void setAutoscale(Autoscale value) { this.autoscale = value; }

    @JsonProperty("spark_version")
    public String getSparkVersion() { return sparkVersion; }
    @JsonProperty("spark_version")
    public void setSparkVersion(String value) { this.sparkVersion = value; }

    @JsonProperty("spark_conf")
    public Spark getSparkConf() { return sparkConf; }
    @JsonProperty("spark_conf")
    public void setSparkConf(Spark value) { this.sparkConf = value; }

    @JsonProperty("aws_attributes")
    public PurpleAwsAttributes getAwsAttributes() { return awsAttributes; }
    @JsonProperty("aws_attributes")
    public void setAwsAttributes(PurpleAwsAttributes value) { this.awsAttributes = value; }

    @JsonProperty("node_type_id")
    public String getNodeTypeID() { return nodeTypeID; }
    @JsonProperty("node_type_id")
    public void setNodeTypeID(String value) { this.nodeTypeID = value; }

    @JsonProperty("driver_node_type_id")
    public String getDriverNodeTypeID() { return driverNodeTypeID; }
    @JsonProperty("driver_node_type_id")
    public void setDriverNodeTypeID(String value) { this.driverNodeTypeID = value; }

    @JsonProperty("ssh_public_keys")
    public List<String> getSSHPublicKeys() { return sshPublicKeys; }
    @JsonProperty("ssh_public_keys")
    public void setSSHPublicKeys(List<String> value) { this.sshPublicKeys = value; }

    @JsonProperty("custom_tags")
    public CustomTags getCustomTags() { return customTags; }
    @JsonProperty("custom_tags")
    public void setCustomTags(CustomTags value) { this.customTags = value; }

    @JsonProperty("cluster_log_conf")
    public ClusterLogConf getClusterLogConf() { return clusterLogConf; }
    @JsonProperty("cluster_log_conf")
    public void setClusterLogConf(ClusterLogConf value) { this.clusterLogConf = value; }

    @JsonProperty("init_scripts")
    public List<InitScript> getInitScripts() { return initScripts; }
    @JsonProperty("init_scripts")
    public void setInitScripts(List<InitScript> value) { this.initScripts = value; }

    @JsonProperty("spark_env_vars")
    public Spark getSparkEnvVars() { return sparkEnvVars; }
    @JsonProperty("spark_env_vars")
    public void setSparkEnvVars(Spark value) { this.sparkEnvVars = value; }

    /**
     * Uses a get prefix rather than is for the boolean, and the annotation ties it to the
     * enable_elastic_disk key either way.
     */
    @JsonProperty("enable_elastic_disk")
    public boolean getEnableElasticDisk() { return enableElasticDisk; }
    @JsonProperty("enable_elastic_disk")
    public void setEnableElasticDisk(boolean value) { this.enableElasticDisk = value; }

    @JsonProperty("driver_instance_pool_id")
    public String getDriverInstancePoolID() { return driverInstancePoolID; }
    @JsonProperty("driver_instance_pool_id")
    public void setDriverInstancePoolID(String value) { this.driverInstancePoolID = value; }

    @JsonProperty("instance_pool_id")
    public String getInstancePoolID() { return instancePoolID; }
    @JsonProperty("instance_pool_id")
    public void setInstancePoolID(String value) { this.instancePoolID = value; }

    @JsonProperty("policy_id")
    public String getPolicyID() { return policyID; }
    @JsonProperty("policy_id")
    public void setPolicyID(String value) { this.policyID = value; }

    /**
     * Returns true for the same reference, and false for null or any object that fails the
     * instanceof check, which subclasses pass. It compares the primitives first, then each
     * reference field, returning false at the first mismatch. A reference field counts as equal
     * when both sides are null or when this side's equals accepts the other, so a null on only one
     * side is a mismatch.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ClusterSpecNewCluster)) return false;

        ClusterSpecNewCluster otherClusterSpecNewCluster = (ClusterSpecNewCluster) other;
        if (this.getNumWorkers() != otherClusterSpecNewCluster.getNumWorkers()) return false;
        if (this.getEnableElasticDisk() != otherClusterSpecNewCluster.getEnableElasticDisk()) return false;
        if (this.getAutoscale() != null ? !this.getAutoscale().equals(otherClusterSpecNewCluster.getAutoscale()) : otherClusterSpecNewCluster.getAutoscale() != null) return false;
        if (this.getSparkVersion() != null ? !this.getSparkVersion().equals(otherClusterSpecNewCluster.getSparkVersion()) : otherClusterSpecNewCluster.getSparkVersion() != null) return false;
        if (this.getSparkConf() != null ? !this.getSparkConf().equals(otherClusterSpecNewCluster.getSparkConf()) : otherClusterSpecNewCluster.getSparkConf() != null) return false;
        if (this.getAwsAttributes() != null ? !this.getAwsAttributes().equals(otherClusterSpecNewCluster.getAwsAttributes()) : otherClusterSpecNewCluster.getAwsAttributes() != null) return false;
        if (this.getNodeTypeID() != null ? !this.getNodeTypeID().equals(otherClusterSpecNewCluster.getNodeTypeID()) : otherClusterSpecNewCluster.getNodeTypeID() != null) return false;
        if (this.getDriverNodeTypeID() != null ? !this.getDriverNodeTypeID().equals(otherClusterSpecNewCluster.getDriverNodeTypeID()) : otherClusterSpecNewCluster.getDriverNodeTypeID() != null) return false;
        // Objects.equals gives the same null handling as the ternary checks around it, and reads
        // the fields directly rather than through getters.
        if (!Objects.equals(this.sshPublicKeys, otherClusterSpecNewCluster.sshPublicKeys)) return false;
        if (this.getCustomTags() != null ? !this.getCustomTags().equals(otherClusterSpecNewCluster.getCustomTags()) : otherClusterSpecNewCluster.getCustomTags() != null) return false;
        if (this.getClusterLogConf() != null ? !this.getClusterLogConf().equals(otherClusterSpecNewCluster.getClusterLogConf()) : otherClusterSpecNewCluster.getClusterLogConf() != null) return false;
        if (this.getInitScripts() != null ? !this.getInitScripts().equals(otherClusterSpecNewCluster.getInitScripts()) : otherClusterSpecNewCluster.getInitScripts() != null) return false;
        if (this.getSparkEnvVars() != null ? !this.getSparkEnvVars().equals(otherClusterSpecNewCluster.getSparkEnvVars()) : otherClusterSpecNewCluster.getSparkEnvVars() != null) return false;
        if (this.getDriverInstancePoolID() != null ? !this.getDriverInstancePoolID().equals(otherClusterSpecNewCluster.getDriverInstancePoolID()) : otherClusterSpecNewCluster.getDriverInstancePoolID() != null) return false;
        if (this.getInstancePoolID() != null ? !this.getInstancePoolID().equals(otherClusterSpecNewCluster.getInstancePoolID()) : otherClusterSpecNewCluster.getInstancePoolID() != null) return false;
        // The last field's result is returned directly instead of through another if, so reaching
        // this line means all fifteen earlier fields matched.
        return this.getPolicyID() != null ? this.getPolicyID().equals(otherClusterSpecNewCluster.getPolicyID()) : otherClusterSpecNewCluster.getPolicyID() == null;
    }

    /**
     * Combines the same sixteen fields that equals compares, so equal objects get equal hash
     * codes. Each step multiplies the running value by 31 and adds the next field's hash, using 0
     * for null.
     */
    @Override
    public int hashCode() {
        // Folds the 64-bit count into an int by XOR of its high and low halves, as Long.hashCode
        // does. For numWorkers 2 this gives 2, and for 4294967297 both halves are 1 and cancel to
        // 0.
        int result = (int) (this.getNumWorkers() ^ (this.getNumWorkers() >>> 32));
        result = 31 * result + (this.getAutoscale() != null ? this.getAutoscale().hashCode() : 0);
        result = 31 * result + (this.getSparkVersion() != null ? this.getSparkVersion().hashCode() : 0);
        result = 31 * result + (this.getSparkConf() != null ? this.getSparkConf().hashCode() : 0);
        result = 31 * result + (this.getAwsAttributes() != null ? this.getAwsAttributes().hashCode() : 0);
        result = 31 * result + (this.getNodeTypeID() != null ? this.getNodeTypeID().hashCode() : 0);
        result = 31 * result + (this.getDriverNodeTypeID() != null ? this.getDriverNodeTypeID().hashCode() : 0);
        result = 31 * result + (this.sshPublicKeys != null ? this.sshPublicKeys.hashCode() : 0);
        result = 31 * result + (this.getCustomTags() != null ? this.getCustomTags().hashCode() : 0);
        result = 31 * result + (this.getClusterLogConf() != null ? this.getClusterLogConf().hashCode() : 0);
        result = 31 * result + (this.getInitScripts() != null ? this.getInitScripts().hashCode() : 0);
        result = 31 * result + (this.getSparkEnvVars() != null ? this.getSparkEnvVars().hashCode() : 0);
        // Maps true to 1 and false to 0. Reordering these steps changes every hash value but keeps
        // them consistent with equals, as long as the same fields are covered.
        result = 31 * result + (this.getEnableElasticDisk() ? 1 : 0);
        result = 31 * result + (this.getDriverInstancePoolID() != null ? this.getDriverInstancePoolID().hashCode() : 0);
        result = 31 * result + (this.getInstancePoolID() != null ? this.getInstancePoolID().hashCode() : 0);
        result = 31 * result + (this.getPolicyID() != null ? this.getPolicyID().hashCode() : 0);
        return result;
    }

    /**
     * String fields are wrapped in single quotes, so a null sparkVersion prints as
     * sparkVersion='null' while a null autoscale prints as autoscale=null. Nested objects print
     * through their own toString.
     */
    @Override
    public String toString() {
        return "ClusterSpecNewCluster{" +
                "numWorkers=" + numWorkers +
                ", autoscale=" + autoscale +
                ", sparkVersion='" + sparkVersion + '\'' +
                ", sparkConf=" + sparkConf +
                ", awsAttributes=" + awsAttributes +
                ", nodeTypeID='" + nodeTypeID + '\'' +
                ", driverNodeTypeID='" + driverNodeTypeID + '\'' +
                ", sshPublicKeys=" + sshPublicKeys +
                ", customTags=" + customTags +
                ", clusterLogConf=" + clusterLogConf +
                ", initScripts=" + initScripts +
                ", sparkEnvVars=" + sparkEnvVars +
                ", enableElasticDisk=" + enableElasticDisk +
                ", driverInstancePoolID='" + driverInstancePoolID + '\'' +
                ", instancePoolID='" + instancePoolID + '\'' +
                ", policyID='" + policyID + '\'' +
                '}';
    }
}
