/*
 * Binds ten snake_case JSON keys to fields, six long values and four strings, with value equality
 * and a debug string over all of them. Jackson fills the fields through the annotated setters when
 * reading and reads them back through the getters when writing. NON_NULL can only drop the string
 * fields. A long field always has a value, so it is written even when its key was absent from the
 * input and it stayed 0. equals and hashCode use the same ten fields, which keeps them consistent
 * with each other.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PurpleAwsAttributes implements Serializable {
    /**
     * Long fields start at 0 and stay 0 when the input omits their key, so a stored 0 cannot be
     * told apart from an absent value.
     */
    private long firstOnDemand;
    private String availability;
    /**
     * The Java name zoneID maps to the JSON key zone_id through the annotations on its accessors,
     * not through the field name.
     */
    private String zoneID;
    private String instanceProfileArn;
    private long spotBidPricePercent;
    private String ebsVolumeType;
    private long ebsVolumeCount;
    private long ebsVolumeSize;
    private long ebsVolumeIops;
    private long ebsVolumeThroughput;

    @JsonProperty("first_on_demand")
    public long getFirstOnDemand() {
        return firstOnDemand;
    }

    @JsonProperty("first_on_demand")
    public void setFirstOnDemand(long value) {
        this.firstOnDemand = value;
    }

    @JsonProperty("availability")
    public String getAvailability() {
        return availability;
    }

    @JsonProperty("availability")
    public void setAvailability(String value) {
        this.availability = value;
    }

    @JsonProperty("zone_id")
    public String getZoneID() {
        return zoneID;
    }

    @JsonProperty("zone_id")
    public void setZoneID(String value) {
        this.zoneID = value;
    }

    @JsonProperty("instance_profile_arn")
    public String getInstanceProfileArn() {
        return instanceProfileArn;
    }

    @JsonProperty("instance_profile_arn")
    public void setInstanceProfileArn(String value) {
        this.instanceProfileArn = value;
    }

    @JsonProperty("spot_bid_price_percent")
    public long getSpotBidPricePercent() {
        return spotBidPricePercent;
    }

    @JsonProperty("spot_bid_price_percent")
    public void setSpotBidPricePercent(long value) {
        this.spotBidPricePercent = value;
    }

    @JsonProperty("ebs_volume_type")
    public String getEbsVolumeType() {
        return ebsVolumeType;
    }

    @JsonProperty("ebs_volume_type")
    public void setEbsVolumeType(String value) {
        this.ebsVolumeType = value;
    }

    @JsonProperty("ebs_volume_count")
    public long getEbsVolumeCount() {
        return ebsVolumeCount;
    }

    @JsonProperty("ebs_volume_count")
    public void setEbsVolumeCount(long value) {
        this.ebsVolumeCount = value;
    }

    @JsonProperty("ebs_volume_size")
    public long getEbsVolumeSize() {
        return ebsVolumeSize;
    }

    @JsonProperty("ebs_volume_size")
    public void setEbsVolumeSize(long value) {
        this.ebsVolumeSize = value;
    }

    @JsonProperty("ebs_volume_iops")
    public long getEbsVolumeIops() {
        return ebsVolumeIops;
    }

    @JsonProperty("ebs_volume_iops")
    public void setEbsVolumeIops(long value) {
        this.ebsVolumeIops = value;
    }

    @JsonProperty("ebs_volume_throughput")
    public long getEbsVolumeThroughput() {
        return ebsVolumeThroughput;
    }

    @JsonProperty("ebs_volume_throughput")
    public void setEbsVolumeThroughput(long value) {
        this.ebsVolumeThroughput = value;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof PurpleAwsAttributes))
            return false;
        PurpleAwsAttributes otherPurpleAwsAttributes = (PurpleAwsAttributes) other;
        // The six long fields are compared first with plain ==, then the four strings null-safely.
        // This order only decides which mismatch ends the check, not the result.
        if (this.getFirstOnDemand() != otherPurpleAwsAttributes.getFirstOnDemand())
            return false;
        if (this.getSpotBidPricePercent() != otherPurpleAwsAttributes.getSpotBidPricePercent())
            return false;
        if (this.getEbsVolumeCount() != otherPurpleAwsAttributes.getEbsVolumeCount())
            return false;
        if (this.getEbsVolumeSize() != otherPurpleAwsAttributes.getEbsVolumeSize())
            return false;
        if (this.getEbsVolumeIops() != otherPurpleAwsAttributes.getEbsVolumeIops())
            return false;
        if (this.getEbsVolumeThroughput() != otherPurpleAwsAttributes.getEbsVolumeThroughput())
            return false;
        // A null string matches only a null string in the other object, and a non-null one defers
        // to String.equals, which is case-sensitive.
        if (this.getAvailability() != null ? !this.getAvailability().equals(otherPurpleAwsAttributes.getAvailability()) : otherPurpleAwsAttributes.getAvailability() != null)
            return false;
        if (this.getZoneID() != null ? !this.getZoneID().equals(otherPurpleAwsAttributes.getZoneID()) : otherPurpleAwsAttributes.getZoneID() != null)
            return false;
        if (this.getInstanceProfileArn() != null ? !this.getInstanceProfileArn().equals(otherPurpleAwsAttributes.getInstanceProfileArn()) : otherPurpleAwsAttributes.getInstanceProfileArn() != null)
            return false;
        // Reaching this last string check means the other nine fields matched, so it decides the
        // result.
        return this.getEbsVolumeType() != null ? this.getEbsVolumeType().equals(otherPurpleAwsAttributes.getEbsVolumeType()) : otherPurpleAwsAttributes.getEbsVolumeType() == null ? true : false;
    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XORing its upper and lower 32 bits, the same as
        // Long.hashCode. For example, 5 gives 5 ^ 0 = 5, and 1L << 32 gives 1 once the cast drops
        // the high bits.
        int result = (int) (this.getFirstOnDemand() ^ (this.getFirstOnDemand() >>> 32));
        // Each further field is added as 31 * result plus its hash, with a null string counting as
        // 0. The hash therefore depends on field order as well as values, and it wraps silently on
        // int overflow.
        result = 31 * result + (this.getAvailability() != null ? this.getAvailability().hashCode() : 0);
        result = 31 * result + (this.getZoneID() != null ? this.getZoneID().hashCode() : 0);
        result = 31 * result + (this.getInstanceProfileArn() != null ? this.getInstanceProfileArn().hashCode() : 0);
        result = 31 * result + (int) (this.getSpotBidPricePercent() ^ (this.getSpotBidPricePercent() >>> 32));
        result = 31 * result + (this.getEbsVolumeType() != null ? this.getEbsVolumeType().hashCode() : 0);
        result = 31 * result + (int) (this.getEbsVolumeCount() ^ (this.getEbsVolumeCount() >>> 32));
        result = 31 * result + (int) (this.getEbsVolumeSize() ^ (this.getEbsVolumeSize() >>> 32));
        result = 31 * result + (int) (this.getEbsVolumeIops() ^ (this.getEbsVolumeIops() >>> 32));
        result = 31 * result + (int) (this.getEbsVolumeThroughput() ^ (this.getEbsVolumeThroughput() >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null prints as 'null' and looks the
        // same as the literal text null.
        return "PurpleAwsAttributes{" +
                "firstOnDemand=" + firstOnDemand +
                ", availability='" + availability + '\'' +
                ", zoneID='" + zoneID + '\'' +
                ", instanceProfileArn='" + instanceProfileArn + '\'' +
                ", spotBidPricePercent=" + spotBidPricePercent +
                ", ebsVolumeType='" + ebsVolumeType + '\'' +
                ", ebsVolumeCount=" + ebsVolumeCount +
                ", ebsVolumeSize=" + ebsVolumeSize +
                ", ebsVolumeIops=" + ebsVolumeIops +
                ", ebsVolumeThroughput=" + ebsVolumeThroughput +
                '}';
    }
}
