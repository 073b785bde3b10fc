/*
 * Wraps a list of PermissionsOptions for JSON transfer and converts between it and Permission
 * objects in both directions. Each conversion handles one element at a time and keeps iteration
 * order.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.security.Permission;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;
import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;

public final class PermissionList extends JsonOptionsObject {
    /**
     * Gson writes and reads this field under the key permissions instead of the field name.
     */
    @SerializedName("permissions")
    private List<PermissionsOptions> mPermissions;

    /**
     * Starts with an empty mutable list, so toPermissions on a fresh instance returns an empty
     * collection.
     */
    public PermissionList() {
        this(Lists.newArrayList());
    }

    public PermissionList(final List<PermissionsOptions> thePermissions) {
        mPermissions = thePermissions;
    }

    public List<PermissionsOptions> getPermissions() {
        return mPermissions;
    }

    public void setPermissions(final List<PermissionsOptions> thePermissions) {
        mPermissions = thePermissions;
    }

    /**
     * The same subject is given to every converted entry. If the list field is null, this throws
     * NullPointerException.
     */
    public static Collection<Permission> toPermissions(final String theSubject, final PermissionList theList) {
        List<Permission> aList = Lists.newArrayListWithExpectedSize(theList.getPermissions().size());

        for (PermissionsOptions aOpts : theList.getPermissions()) {
            aList.add(PermissionsOptions.toPermission(theSubject, aOpts));
        }
        return aList;
    }

    /**
     * No subject is passed in this direction; each Permission alone supplies what
     * toPermissionsOptions needs.
     */
    public static PermissionList toPermissionList(final Collection<Permission> thePermissions) {
        List<PermissionsOptions> aPerms = Lists.newArrayListWithExpectedSize(thePermissions.size());

        for (Permission aPerm : thePermissions) {
            aPerms.add(PermissionsOptions.toPermissionsOptions(aPerm));
        }

        return new PermissionList(aPerms);
    }
}
