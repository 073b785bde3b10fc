/*
 * Declares the JWT property names and typed options with their defaults: no config path and no
 * signing secret (both null), JWT not disabled, no signing with the password, and signing with the
 * license turned on.
 */
package com.selrobex.drasator.security.token;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.metadata.MetaPropertyProvider;

public class ApiTokenOptions implements MetaPropertyProvider {

	public static final String PROPERTY_JWT_CONFIG = "jwt.conf";
	public static final String PROPERTY_JWT_DISABLE = "jwt.disable";
	public static final String PROPERTY_JWT_SIGN_SECRET = "jwt.sign.secret";
	public static final String PROPERTY_JWT_SIGN_WITH_PW = "jwt.sign.with.password";
	public static final String PROPERTY_JWT_SIGN_WITH_LICENSE = "jwt.sign.with.license";

	/**
	 * The (String) cast gives the null default a type, so the option is typed as String.
	 */
	public static final Option<String> JWT_CONFIG = Option.create(PROPERTY_JWT_CONFIG, (String) null);
	public static final Option<Boolean> JWT_DISABLE = Option.create(PROPERTY_JWT_DISABLE, false);
	public static final Option<String> JWT_SIGN_SECRET = Option.create(PROPERTY_JWT_SIGN_SECRET, (String) null);
	public static final Option<Boolean> JWT_SIGN_WITH_PW = Option.create(PROPERTY_JWT_SIGN_WITH_PW, false);
	public static final Option<Boolean> JWT_SIGN_WITH_LICENSE = Option.create(PROPERTY_JWT_SIGN_WITH_LICENSE, true);

}
