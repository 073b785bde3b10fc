package com.selrobex.drasator.security;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * <p>Class representing a Drasator permission.</p>
 */
public final class Permission implements Serializable {

    private static final long serialVersionUID = -7171637425581962586L;

    /**
     * Shared by every Permission in the JVM. While null, resource names are not checked.
     */
    private static Pattern resourceNamePattern = null;

    private final CoreResourceType mSubjectType;
    private final String mSubject;
    private final ActionType mActionType;
    private final SecurityResourceType mResourceType;
    private final ImmutableList<String> mResources;

    public Permission(final String theSubject, final ActionType theActionType, final SecurityResourceType theResourceType, final ImmutableList<String> theResourceNames) {
        // Applies the permission to all subject types.
        this(theSubject, theActionType, CoreResourceType.ALL, theResourceType, theResourceNames);
    }

    /**
     * Create a new Permission object, granting the user permission to act on a particular resource type
     *
     * @param theSubject      the user name
     * @param theActionType   the action the user can perform
     * @param theSubjectType  the subject type the perms apply to, {@link CoreResourceType#ALL} for all
     * @param theResourceType the resource type
     * @param theResourceNames       resource names the user can act on.  Resource name specifications are specific to the type of resource being produced.
     *                        For example, when creating a permission on a database, the specification should be a database name.
     *                        For most resource types, {@code *} can be used to represent all resources.
     */
    public Permission(final String theSubject, final ActionType theActionType, final CoreResourceType theSubjectType, final SecurityResourceType theResourceType, final ImmutableList<String> theResourceNames) {
        // Unlike the other fields, the subject type is not null-checked and may be null.
        mSubjectType = theSubjectType;
        mSubject = Preconditions.checkNotNull(theSubject);
        mActionType = Preconditions.checkNotNull(theActionType);
        mResourceType = Preconditions.checkNotNull(theResourceType);
        mResources = Preconditions.checkNotNull(theResourceNames);
        // Runs after the null check, so a null list fails with NullPointerException first.
        Preconditions.checkArgument(!theResourceNames.isEmpty(), "Must provide at least one resource name");

        // Each name must match the whole pattern. The first failing name is reported in
        // ResourceInvalidNameException.
        if (resourceNamePattern != null) {
            theResourceNames.stream()
                    .filter(it -> !resourceNamePattern.matcher(it).matches())
                    .findAny()
                    .ifPresent( r -> {
                        throw new ResourceInvalidNameException("Invalid resource name: " + r);
                    });
        }
    }

    /**
     * The resource name patter is used by {@link com.selrobex.drasator.security.ResourceType}s as a regular expression to define what
     * names of resources can be accessed.  For example, when creating a permission on a resource of type RESOURCE,
     * the pattern is used to define what valid RESOURCE names can be used.  This pattern affects all resource types.
     */
    public static void setResourceNamePattern(final Pattern theResourceNamePattern) {
        // Once set, the pattern cannot be cleared. It applies only to Permissions constructed
        // afterwards.
        Preconditions.checkNotNull(theResourceNamePattern, "Resource name regex must not be null");
        resourceNamePattern = theResourceNamePattern;
    }

    /**
     * Get the subject type
     */
    public CoreResourceType getSubjectType() {
        return mSubjectType;
    }

    /**
     * Get the subject which is granted the particular permission
     */
    public String getSubject() {
        return mSubject;
    }

    /**
     * The action which can be taken as part of this permission
     */
    public ActionType getActionType() {
        return mActionType;
    }

    /**
     * Get the list of resource names or {@code *}
     */
    public List<String> getResourceNames() {
        return mResources;
    }

    /**
     * The type of resource
     */
    public SecurityResourceType getResourceType() {
        return mResourceType;
    }

    @Override
    public boolean equals(Object theObj) {
        if (this == theObj) {
            return true;
        }

        if (theObj == null || getClass() != theObj.getClass()) {
            return false;
        }

        final Permission aPerm = (Permission) theObj;

        // Subject type is neither compared here nor hashed below, so permissions differing only in
        // subject type are equal.
        return Objects.equal(mSubject, aPerm.mSubject)
                && Objects.equal(mActionType, aPerm.mActionType)
                && Objects.equal(mResourceType, aPerm.mResourceType)
                && Objects.equal(mResources, aPerm.mResources);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mSubject, mActionType, mResourceType, mResources);
    }

    @Override
    public String toString() {
        // Resource names are joined with a backslash. For example, ["db1", "db2"] renders as
        // "db1\db2".
        return String.format("%s:%s:%s:%s", mSubject, mActionType, mResourceType, Joiner.on('\\').join(mResources));
    }
}
