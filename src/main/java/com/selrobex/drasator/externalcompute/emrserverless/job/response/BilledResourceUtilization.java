/*
 * Holds the billed resource usage from an EMR Serverless job response as three whole-number
 * totals, mapped to the JSON keys memoryGBHour, storageGBHour and vCPUHour.
 */
package com.selrobex.drasator.externalcompute.emrserverless.job.response;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BilledResourceUtilization implements Serializable {
    /**
     * The fields are primitive ints, so NON_NULL never omits them: a missing key leaves 0, and
     * serialization always writes all three.
     */
    int memoryGBHour;
    int storageGBHour;
    int vCPUHour;

    @JsonProperty("memoryGBHour")
    public int getMemoryGBHour() {
        return memoryGBHour;
    }

    @JsonProperty("memoryGBHour")
    public void setMemoryGBHour(int memoryGBHour) {
        this.memoryGBHour = memoryGBHour;
    }

    @JsonProperty("storageGBHour")
    public int getStorageGBHour() {
        return storageGBHour;
    }

    @JsonProperty("storageGBHour")
    public void setStorageGBHour(int storageGBHour) {
        this.storageGBHour = storageGBHour;
    }

    @JsonProperty("vCPUHour")
    public int getvCPUHour() {
        return vCPUHour;
    }

    @JsonProperty("vCPUHour")
    public void setvCPUHour(int vCPUHour) {
        this.vCPUHour = vCPUHour;
    }
}
