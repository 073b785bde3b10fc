/*
 * Binds one repair history entry to a bean whose fields map to the snake_case JSON keys through
 * the annotated setters. Equality, hash and text take in all six fields, the state through its own
 * equals.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * One entry of the repair history of a run: the original run or a repair of it, with its time
 * span, state and the task runs it started.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RepairHistory implements Serializable {
    private String type;
    /**
     * Primitive long: a start_time or end_time absent from the JSON reads as 0 and, never being
     * null, is always written back, since NON_NULL does not drop it.
     */
    private long startTime;
    private long endTime;
    private State state;
    /**
     * Also primitive, so an absent id reads as 0 and can't be told apart from a real id of 0.
     */
    private long id;
    /**
     * The task run ids as given in the JSON array; null when the key is absent, which is not equal
     * to an empty list.
     */
    private List<Long> taskRunIds;

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(String value) {
        this.type = value;
    }

    @JsonProperty("start_time")
    public long getStartTime() {
        return startTime;
    }

    @JsonProperty("start_time")
    public void setStartTime(long value) {
        this.startTime = value;
    }

    @JsonProperty("end_time")
    public long getEndTime() {
        return endTime;
    }

    @JsonProperty("end_time")
    public void setEndTime(long value) {
        this.endTime = value;
    }

    @JsonProperty("state")
    public State getState() {
        return state;
    }

    @JsonProperty("state")
    public void setState(State value) {
        this.state = value;
    }

    @JsonProperty("id")
    public long getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(long value) {
        this.id = value;
    }

    @JsonProperty("task_run_ids")
    public List<Long> getTaskRunIds() {
        return taskRunIds;
    }

    @JsonProperty("task_run_ids")
    public void setTaskRunIds(List<Long> value) {
        this.taskRunIds = value;
    }

    @Override
    public boolean equals(Object theOther) {
        if (this == theOther) {
            return true;
        }
        if (!(theOther instanceof RepairHistory)) {
            return false;
        }
        final RepairHistory aOther = (RepairHistory) theOther;
        // Objects.equals boxes each long and compares by value, so for those fields it acts as ==.
        return Objects.equals(type, aOther.type) && Objects.equals(startTime, aOther.startTime) && Objects.equals(endTime, aOther.endTime) && Objects.equals(state, aOther.state) && Objects.equals(id, aOther.id) && Objects.equals(taskRunIds, aOther.taskRunIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, startTime, endTime, state, id, taskRunIds);
    }

    @Override
    public String toString() {
        return "RepairHistory{type=" + type + ", startTime=" + startTime + ", endTime=" + endTime + ", state=" + state + ", id=" + id + ", taskRunIds=" + taskRunIds + '}';
    }
}
