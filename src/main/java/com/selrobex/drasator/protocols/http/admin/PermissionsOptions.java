/*
 * Converts between a Permission and its HTTP form, in both directions. toPermission resolves the
 * action text with ActionType.fromString and the resource type id with SecurityResourceTypes.get.
 * toPermissionsOptions stores the action's constant name and the resource type's id. In the JSON
 * the resource type and the names appear under resource_type and resource.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.security.ActionType;
import com.selrobex.drasator.security.Permission;
import com.selrobex.drasator.security.SecurityResourceTypes;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * One permission as exchanged over HTTP: the action, the resource type and the resource names. The subject (user or
 * role) is the path of the request.
 */
public final class PermissionsOptions extends JsonOptionsObject {

	private String action;

	/**
	 * The JSON member is resource_type, not the field name.
	 */
	@SerializedName("resource_type")
	private String resourceType;

	/**
	 * The JSON member is the singular resource, although it holds a list of names.
	 */
	@SerializedName("resource")
	private List<String> resources;

	public String getAction() {
		return action;
	}

	public void setAction(final String theAction) {
		action = theAction;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(final String theResourceType) {
		resourceType = theResourceType;
	}

	public List<String> getResources() {
		return resources;
	}

	public void setResources(final List<String> theResources) {
		resources = theResources;
	}

	/**
	 * The permission these options describe, granted to the given subject.
	 */
	public static Permission toPermission(final String theSubject, final PermissionsOptions theOptions) {
		return new Permission(theSubject,
		                      ActionType.fromString(theOptions.getAction()),
		                      SecurityResourceTypes.get(theOptions.getResourceType()),
		                      theOptions.getResources() == null ? ImmutableList.of() : ImmutableList.copyOf(theOptions.getResources()));
	}

	public static PermissionsOptions toPermissionsOptions(final Permission thePermission) {
		PermissionsOptions aOptions = new PermissionsOptions();
		// The constant name is written here and fromString reads it back, so the round trip
		// depends on fromString accepting that name.
		aOptions.setAction(thePermission.getActionType().name());
		aOptions.setResourceType(thePermission.getResourceType().id());
		// The permission's list is stored as it is, not copied.
		aOptions.setResources(thePermission.getResourceNames());
		return aOptions;
	}
}
