package com.selrobex.drasator.security.shiro;

import org.apache.shiro.realm.Realm;

/**
 * Creates a Shiro realm. Modules contribute factories to a set; the server uses those named in its realms option,
 * in the order given there.
 */
public interface RealmFactory {

	/**
	 * The name by which the realm is selected in the configuration
	 */
	String getName();

	/**
	 * Create a new realm
	 */
	Realm create();
}
