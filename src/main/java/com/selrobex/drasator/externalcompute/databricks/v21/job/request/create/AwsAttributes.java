package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The AWS attributes part of the {@code Job.create} request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AwsAttributes {

    /**
     * availability Attribute in the {@code AwsAttributes} part of Databricks API.
     */
    private String availability;

    /**
     * zoneID Attribute in the {@code AwsAttributes} part of Databricks API.
     */
    private String zoneID;

    /**
     * Instantiates new Aws Attributes for create job.
     */
    public AwsAttributes() {
    }

    /**
     * @return the   availability of aws request part.
     */
    @JsonProperty("availability")
    public String getAvailability() {
        // A null value drops "availability" from the JSON entirely, because the class uses
        // NON_NULL inclusion.
        return availability;
    }

    /**
     * @param availability New availability policy in the AWS
     */
    @JsonProperty("availability")
    public void setAvailability(final String availability) {
        this.availability = availability;
    }

    /**
     * @return the zone id for the AWS.
     */
    @JsonProperty("zone_id")
    public String getZoneID() {
        return zoneID;
    }

    /**
     * @param zoneID New zone ID Attribute
     */
    @JsonProperty("zone_id")
    public void setZoneID(final String zoneID) {
        this.zoneID = zoneID;
    }

    /**
     * Two objects are equal if the getAvailability and getZoneID are equal.
     *
     * @param other Object to be compared
     * @return result of the comparison.
     */
    @Override
    public boolean equals(final Object other) {
        // instanceof rather than getClass means a subclass instance can compare equal to this
        // class.
        if (this == other) {
            return true;
        } else if (!(other instanceof AwsAttributes)) {
            return false;
        }
        final AwsAttributes otherAWSAttribute = (AwsAttributes) other;
        // This comparison is null-safe: two nulls count as equal, but null against a value does
        // not.
        if (this.getAvailability() != null ? !this.getAvailability().equals(otherAWSAttribute.getAvailability()) : otherAWSAttribute.getAvailability() != null) {
            return false;
        }
        return getZoneID() != null ? this.getZoneID().equals(otherAWSAttribute.getZoneID()) : otherAWSAttribute.getZoneID() == null;
    }

    /**
     * hashcode of the object.
     *
     * @return the   hashcode based on object fields.
     */
    @Override
    public int hashCode() {
        // Null fields contribute 0. The 31 multiplier makes field order matter, so swapping the
        // availability and zone values generally changes the hash.
        int result = this.getAvailability() != null ? this.getAvailability().hashCode() : 0;
        result = 31 * result + (this.getZoneID() != null ? this.getZoneID().hashCode() : 0);
        return result;
    }

    /**
     * toString representation of an object.
     *
     * @return String with fields representation of AwsAttributes instance.
     */
    @Override
    public String toString() {
        // Null fields print inside the quotes, as zoneID='null', which cannot be told apart from
        // the literal string "null".
        return "AwsAttributes{"
                + "availability='" + this.availability + '\''
                + ", zoneID='" + this.zoneID + '\''
                + '}';
    }
}
