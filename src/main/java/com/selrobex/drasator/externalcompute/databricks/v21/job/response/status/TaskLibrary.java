/*
 * Wraps a single jar string that Jackson maps under the key jar and leaves out on output when
 * null. equals and hashCode compare that one string null-safely, which Task relies on when it
 * compares library lists.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.response.status;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TaskLibrary implements Serializable {
	private String jar;

	@JsonProperty("jar")
	public String getJar() { return jar; }

	@JsonProperty("jar")
	public void setJar(String value) { this.jar = value; }

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if ((other instanceof TaskLibrary) == false)
			return false;
		TaskLibrary otherTaskLibrary = (TaskLibrary) other;

		return (this.getJar() != null ? this.getJar().equals(otherTaskLibrary.getJar()) : otherTaskLibrary.getJar() == null);

	}

	@Override
	public int hashCode() {
		// A null jar hashes to 0, which stays consistent with equals, since two null jars are
		// equal.
		return (this.getJar() != null ? this.getJar().hashCode() : 0);
	}

	@Override
	public String toString() {
		return "TaskLibrary{" +
				"jar='" + jar + '\'' +
				'}';
	}
}
