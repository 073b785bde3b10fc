/*
 * Holds a run's status as Jackson reads it from and writes it to JSON: two state strings, a
 * cancelled-or-timed-out flag and a message. Each property maps through the snake_case names on
 * its paired accessors, and the NON_NULL rule leaves null strings out on output. equals and
 * hashCode cover the same four fields, and Task uses equals when it compares its own state.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class State implements Serializable {
	private String lifeCycleState;
	private String resultState;
	/**
	 * Primitive, so a JSON object without this key leaves it false, and it is always written, even
	 * when false.
	 */
	private boolean userCancelledOrTimedout;
	/**
	 * Starts as an empty string rather than null, so it is written out unless a caller sets it to
	 * null, and a JSON object without state_message keeps this default.
	 */
	private String stateMessage = "";

	@JsonProperty("life_cycle_state")
	public String getLifeCycleState() { return lifeCycleState; }

	@JsonProperty("life_cycle_state")
	public void setLifeCycleState(String value) { this.lifeCycleState = value; }

	@JsonProperty("result_state")
	public String getResultState() { return resultState; }

	@JsonProperty("result_state")
	public void setResultState(String value) { this.resultState = value; }


	@JsonProperty("user_cancelled_or_timedout")
	public boolean getUserCancelledOrTimedout() { return userCancelledOrTimedout; }

	@JsonProperty("user_cancelled_or_timedout")
	public void setUserCancelledOrTimedout(boolean value) { this.userCancelledOrTimedout = value; }

	@JsonProperty("state_message")
	public String getStateMessage() { return stateMessage; }

	@JsonProperty("state_message")
	public void setStateMessage(String value) { this.stateMessage = value; }


	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if ((other instanceof State) == false)
			return false;
		State otherStats = (State) other;

		if (this.getUserCancelledOrTimedout() != otherStats.getUserCancelledOrTimedout())
			return false;

		// Null-safe: two nulls match, a null against a value fails, otherwise String.equals
		// decides.
		if (this.getLifeCycleState() != null ? !this.getLifeCycleState().equals(otherStats.getLifeCycleState()) : otherStats.getLifeCycleState() != null)
			return false;

		if (this.getResultState() != null ? !this.getResultState().equals(otherStats.getResultState()) : otherStats.getResultState() != null)
			return false;

		return (this.getStateMessage() != null ? this.getStateMessage().equals(otherStats.getStateMessage()) : otherStats.getStateMessage() == null);

	}

	@Override
	public int hashCode() {
		int result = (this.getLifeCycleState() != null ? this.getLifeCycleState().hashCode() : 0);
		result = 31 * result + (this.getResultState() != null ? this.getResultState().hashCode() : 0);
		// The flag adds 1 or 0 before the last multiply. With both state strings and the message
		// null and the flag true, the steps give 0, 0, 1, then 31.
		result = 31 * result + (this.getUserCancelledOrTimedout() ? 1 : 0);
		result = 31 * result + (this.getStateMessage() != null ? this.getStateMessage().hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "State{" +
				"lifeCycleState='" + lifeCycleState + '\'' +
				", resultState='" + resultState + '\'' +
				", userCancelledOrTimedout=" + userCancelledOrTimedout +
				", stateMessage='" + stateMessage + '\'' +
				'}';
	}
}
