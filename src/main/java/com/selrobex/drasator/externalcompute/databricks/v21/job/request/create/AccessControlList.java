/*
 * A Jackson bean for one access-control entry, mapping four properties to user_name, group_name,
 * service_principal_name and permission_level. NON_NULL omits unset properties, so setting one
 * principal field and a level yields an object with exactly those two keys. Nothing here checks
 * that only one principal is set or that the level is a known value; both are sent as given.
 * equals and hashCode compare all four fields, so two entries that differ only in permission are
 * distinct.
 */
package com.selrobex.drasator.externalcompute.databricks.v21.job.request.create;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * One entry of the access control list of a Databricks job request: who (a user, a group or a
 * service principal) gets which permission level.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AccessControlList {
    /**
     * The three principal fields are alternatives within one entry; the ones left null are not
     * written.
     */
    private String userName;
    private String groupName;
    private String servicePrincipalName;
    private String permissionLevel;

    @JsonProperty("user_name")
    public String getUserName() {
        return userName;
    }

    @JsonProperty("user_name")
    public void setUserName(String value) {
        this.userName = value;
    }

    @JsonProperty("group_name")
    public String getGroupName() {
        return groupName;
    }

    @JsonProperty("group_name")
    public void setGroupName(String value) {
        this.groupName = value;
    }

    @JsonProperty("service_principal_name")
    public String getServicePrincipalName() {
        return servicePrincipalName;
    }

    @JsonProperty("service_principal_name")
    public void setServicePrincipalName(String value) {
        this.servicePrincipalName = value;
    }

    @JsonProperty("permission_level")
    public String getPermissionLevel() {
        return permissionLevel;
    }

    @JsonProperty("permission_level")
    public void setPermissionLevel(String value) {
        this.permissionLevel = value;
    }

    @Override
    public boolean equals(Object theOther) {
        if (this == theOther) {
            return true;
        }
        if (!(theOther instanceof AccessControlList)) {
            return false;
        }
        final AccessControlList aOther = (AccessControlList) theOther;
        return Objects.equals(userName, aOther.userName) && Objects.equals(groupName, aOther.groupName) && Objects.equals(servicePrincipalName, aOther.servicePrincipalName) && Objects.equals(permissionLevel, aOther.permissionLevel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userName, groupName, servicePrincipalName, permissionLevel);
    }

    @Override
    public String toString() {
        return "AccessControlList{userName=" + userName + ", groupName=" + groupName + ", servicePrincipalName=" + servicePrincipalName + ", permissionLevel=" + permissionLevel + '}';
    }
}
