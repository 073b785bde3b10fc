/*
 * Wraps a single Spark setting for a cluster request, which Jackson writes under the dotted key
 * "spark.speculation". The field is a primitive boolean, so it is always emitted despite NON_NULL,
 * as false when unset. Equality and hashing follow that one flag.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SparkConf {

  private boolean sparkSpeculation;

  @JsonProperty("spark.speculation")
  public boolean getSparkSpeculation() {
    return sparkSpeculation;
  }

  @JsonProperty("spark.speculation")
  public void setSparkSpeculation(boolean value) {
    this.sparkSpeculation = value;
  }


  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof SparkConf)) return false;

    SparkConf otherSparkConf = (SparkConf) other;

    return getSparkSpeculation() == otherSparkConf.getSparkSpeculation();
  }

  @Override
  public int hashCode() {
    // true hashes to 1 and false to 0, matching equals.
    return (getSparkSpeculation() ? 1 : 0);
  }

  @Override
  public String toString() {
    return "SparkConf{" +
      "sparkSpeculation=" + sparkSpeculation +
      '}';
  }
}
