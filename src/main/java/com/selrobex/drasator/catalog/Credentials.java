/*
 * Holds login values in a string map keyed by the name constants below, plus at most one
 * ExternalSecret kept apart from the map. Callers fill it with set or add and read it back with
 * get.
 */
package com.selrobex.drasator.catalog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Credentials implements Serializable {
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String TOKEN = "token";
	public static final String CLIENT_ID = "clientId";
	public static final String CLIENT_SECRET = "clientSecret";
	public static final String SECRET = "secret";

	private ExternalSecret mSecret;
	private final Map<String, String> mValues = new HashMap<String, String>();

	/**
	 * Returns the map's live key view, so later puts show up in it.
	 */
	public Set<String> getKeys() {
		return mValues.keySet();
	}

	public String get(String key) { 
		return mValues.get(key);
	}

	/**
	 * Returns the value this key held before, or null if it had none; add does the same put but
	 * drops that value.
	 */
	public String set(String key, String value) { 
		return mValues.put(key, value);
	}
	
	public void add(String key, String value) {
		mValues.put(key, value);
	}

	public void addSecret(ExternalSecret theSecret) {
		mSecret = theSecret;
	}

	public ExternalSecret getSecret() {
		return mSecret;
	}

	public boolean hasSecret() {
		return mSecret != null;
	}

}
