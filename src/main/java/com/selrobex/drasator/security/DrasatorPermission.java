/*
 * Lets subclasses supply a permission's parts directly, so that Shiro's wildcard implication runs
 * over them without parsing a permission string.
 */
package com.selrobex.drasator.security;

import java.util.List;
import java.util.Set;

import org.apache.shiro.authz.permission.WildcardPermission;

/**
 * A Shiro wildcard permission whose parts (action, resource type, resource name) are given by the subclass rather
 * than parsed from a string. Implication is Shiro's part by part wildcard matching over {@link #getParts()}.
 */
public abstract class DrasatorPermission extends WildcardPermission {

	private static final long serialVersionUID = 1L;

	/**
	 * This constructor leaves the parent's own parsed parts unset, so implication rests entirely
	 * on the overriding getParts.
	 */
	protected DrasatorPermission() {
	}

	/**
	 * The parts of this permission, each a set of lowercase tokens
	 */
	@Override
	public abstract List<Set<String>> getParts();
}
