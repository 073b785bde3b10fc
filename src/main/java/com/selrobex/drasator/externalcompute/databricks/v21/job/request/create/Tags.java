/*
 * Holds two tags of a request, which Jackson maps to the JSON keys "cost-center" and "team" and
 * omits when null. The hyphen in "cost-center" cannot appear in a Java identifier, so that key
 * exists only in the annotations. equals, hashCode and toString compare or print both strings
 * null-safely.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Tags {

  private String costCenter;

  private String team;

  /**
   * Keep the annotations on this getter and setter in step; if only one changes, writing and
   * reading use different keys.
   */
  @JsonProperty("cost-center")
  public String getCostCenter() { return costCenter; }

  @JsonProperty("cost-center")
  public void setCostCenter(String value) { this.costCenter = value; }

  @JsonProperty("team")
  public String getTeam() { return team; }

  @JsonProperty("team")
  public void setTeam(String value) { this.team = value; }


  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof Tags)) return false;

    Tags otherTags = (Tags) other;

    if (getCostCenter() != null ? !getCostCenter().equals(otherTags.getCostCenter()) : otherTags.getCostCenter() != null) return false;
    return getTeam() != null ? getTeam().equals(otherTags.getTeam()) : otherTags.getTeam() == null;
  }

  @Override
  public int hashCode() {
    int result = getCostCenter() != null ? getCostCenter().hashCode() : 0;
    result = 31 * result + (getTeam() != null ? getTeam().hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "Tags{" +
      "costCenter='" + costCenter + '\'' +
      ", team='" + team + '\'' +
      '}';
  }
}
