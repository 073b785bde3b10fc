package com.selrobex.drasator.security;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Maps;

public final class SecurityResourceTypes {

	private static final Logger LOGGER = LoggerFactory.getLogger(SecurityResourceTypes.class);

	/**
	 * Keyed by type id. The core types are seeded in the static block, so they are always present
	 * and cannot be displaced by register().
	 */
	private static final Map<String, SecurityResourceType> TYPE_MAP = Maps.newHashMap();

	static {
		for (CoreResourceType aType : CoreResourceType.values()) {
			TYPE_MAP.put(aType.id(), aType);
		}
	}

	public static void register(SecurityResourceType theType) {
		// An id already held by an unequal type is refused with a warning. Registering an equal
		// type again just overwrites it with itself.
		if (TYPE_MAP.containsKey(theType.id()) && !TYPE_MAP.get(theType.id()).equals(theType)) {
			LOGGER.warn("{} cannot be registered, there is already an existing type with the id {}.", theType, theType.id());
			return;
		}

		TYPE_MAP.put(theType.id(), theType);
	}

	public static boolean isRegistered(SecurityResourceType theType) {
		return TYPE_MAP.containsKey(theType.id()) && TYPE_MAP.get(theType.id()).equals(theType);
	}

	/**
	 * Return a {@link SecurityResourceType} for the given string 
	 * 
	 * @param theName the string  
	 * @return a resource type for the given string. It will be a registered type if the given string is equal to a registered type's id
	 */
	public static SecurityResourceType get(String theName) {
		SecurityResourceType aResult = TYPE_MAP.get(theName);
		// An unknown name yields an unregistered type whose id is that name.
		return aResult == null ? new UnregisteredType(theName) : aResult;
	}

	/**
	 * A type known only by its id: equal to the types of the same id, and written as its id (resource IRIs are
	 * made from the type's string form)
	 */
	private static final class UnregisteredType implements SecurityResourceType {

		private final String mId;

		private UnregisteredType(final String theId) {
			mId = theId;
		}

		@Override
		public String id() {
			return mId;
		}

		@Override
		public boolean equals(final Object theObj) {
			return theObj instanceof UnregisteredType && ((UnregisteredType) theObj).mId.equals(mId);
		}

		@Override
		public int hashCode() {
			return mId.hashCode();
		}

		@Override
		public String toString() {
			return mId;
		}
	}

	public static Collection<SecurityResourceType> types() {
		return TYPE_MAP.values();
	}
}
