/*
 * Holds a job's schedule from the run status JSON as three strings mapped by Jackson. Values are
 * stored as received; nothing here parses the cron expression or checks the time zone.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Schedule {
    /**
     * Stays null when its key is absent, and is then omitted on output.
     */
    private String quartzCronExpression;
    private String timezoneID;
    private String pauseStatus;

    @JsonProperty("quartz_cron_expression")
    public String getQuartzCronExpression() {
        return quartzCronExpression;
    }

    @JsonProperty("quartz_cron_expression")
    public void setQuartzCronExpression(String value) {
        this.quartzCronExpression = value;
    }

    @JsonProperty("timezone_id")
    public String getTimezoneID() {
        return timezoneID;
    }

    @JsonProperty("timezone_id")
    public void setTimezoneID(String value) {
        this.timezoneID = value;
    }

    @JsonProperty("pause_status")
    public String getPauseStatus() {
        return pauseStatus;
    }

    @JsonProperty("pause_status")
    public void setPauseStatus(String value) {
        this.pauseStatus = value;
    }

    /**
     * Two schedules are equal only when all three strings match, with null matching only null.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Schedule)) return false;
        Schedule otherSchedule = (Schedule) other;
        if (getQuartzCronExpression() != null ? !getQuartzCronExpression().equals(otherSchedule.getQuartzCronExpression()) : otherSchedule.getQuartzCronExpression() != null) return false;
        if (getTimezoneID() != null ? !getTimezoneID().equals(otherSchedule.getTimezoneID()) : otherSchedule.getTimezoneID() != null) return false;
        return getPauseStatus() != null ? getPauseStatus().equals(otherSchedule.getPauseStatus()) : otherSchedule.getPauseStatus() == null;
    }

    /**
     * Combines the three string hashes with the multiply-by-31 pattern, using 0 for a null string.
     */
    @Override
    public int hashCode() {
        int result = getQuartzCronExpression() != null ? getQuartzCronExpression().hashCode() : 0;
        result = 31 * result + (getTimezoneID() != null ? getTimezoneID().hashCode() : 0);
        result = 31 * result + (getPauseStatus() != null ? getPauseStatus().hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Each field prints quoted, so a null one appears as 'null'.
        return "Schedule{" +
                "quartzCronExpression='" + quartzCronExpression + '\'' +
                ", timezoneID='" + timezoneID + '\'' +
                ", pauseStatus='" + pauseStatus + '\'' +
                '}';
    }
}
