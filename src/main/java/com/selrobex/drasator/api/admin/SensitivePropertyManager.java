package com.selrobex.drasator.api.admin;

import com.drasator.stark.IRI;

import java.util.Set;

/**
 * Manages the sensitive properties of a database: groups of properties whose values are hidden from users without
 * the permission to read the group. The group named by the empty string holds the database's default sensitive
 * properties.
 */
public interface SensitivePropertyManager {

	/**
	 * The names of the groups that have properties
	 */
	Set<String> getGroups();

	/**
	 * The properties of a group, empty if the group does not exist
	 */
	Set<IRI> getProperties(String theGroup);

	/**
	 * Remove a group
	 *
	 * @return whether the group existed
	 */
	boolean removeGroup(String theGroup);

	/**
	 * Replace the properties of a group; an empty set removes the group
	 */
	void setProperties(String theGroup, Set<IRI> theProperties);
}
