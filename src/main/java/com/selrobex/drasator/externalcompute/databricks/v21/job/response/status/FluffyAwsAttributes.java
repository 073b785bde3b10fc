/*
 * Carries the availability and zone_id strings, bound by Jackson through the annotated accessors.
 * equals and hashCode compare both fields, and null fields are omitted when serialized.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class FluffyAwsAttributes implements Serializable {
    private String availability;
    private String zoneID;

    @JsonProperty("availability")
    public String getAvailability() { return availability; }
    @JsonProperty("availability")
    public void setAvailability(String value) { this.availability = value; }

    @JsonProperty("zone_id")
    public String getZoneID() { return zoneID; }
    @JsonProperty("zone_id")
    public void setZoneID(String value) { this.zoneID = value; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof FluffyAwsAttributes)) return false;

        FluffyAwsAttributes otherFluffyAwsAttributes = (FluffyAwsAttributes) other;
        // Checks availability first and stops on a mismatch, so zoneID is compared only when
        // availability agrees, including when both are null.
        if (this.getAvailability() != null ? !this.getAvailability().equals(otherFluffyAwsAttributes.getAvailability()) : otherFluffyAwsAttributes.getAvailability() != null) return false;
        return this.getZoneID() != null ? this.getZoneID().equals(otherFluffyAwsAttributes.getZoneID()) : otherFluffyAwsAttributes.getZoneID() == null;
    }

    @Override
    public int hashCode() {
        // Example: availability null and zoneID "b" give 0 * 31 + 98 = 98, while both null give 0.
        int result = this.getAvailability() != null ? this.getAvailability().hashCode() : 0;
        result = 31 * result + (this.getZoneID() != null ? this.getZoneID().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Both values print in single quotes, so a null shows as 'null'.
        return "FluffyAwsAttributes{" +
                "availability='" + availability + '\'' +
                ", zoneID='" + zoneID + '\'' +
                '}';
    }
}
