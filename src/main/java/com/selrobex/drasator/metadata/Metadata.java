package com.selrobex.drasator.metadata;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.OptionFunction;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Keys are MetaProperty instances, which compare by name, so two property objects with one name
 * share one entry.
 */
public final class Metadata implements MetadataLookup, Copyable<Metadata>, Iterable<MetaProperty<Object>> {

	/**
	 * Shared by every empty() call and backed by an empty map, so calling set with a non-null
	 * value on it throws UnsupportedOperationException.
	 */
	@SuppressWarnings({"unchecked"})
	private static final Metadata EMPTY = new Metadata(Collections.<MetaProperty<Object>, Object>emptyMap());

	/**
	 * The options.
	 */
	private final Map<MetaProperty<Object>, Object> mMap;

	private Metadata() {
		// The concurrent map holds no null keys or values, which is why set removes an entry
		// instead of storing null.
		this(Maps.<MetaProperty<Object>, Object>newConcurrentMap());
	}

	private Metadata(final Map<MetaProperty<Object>, Object> theMap) {
		mMap = theMap;
	}

	@Override
	public Iterator<MetaProperty<Object>> iterator() {
		return mMap.keySet().iterator();
	}

	/**
	 * @see Copyable#copy()
	 */
	@Override
	public Metadata copy() {
		// Shallow: values are shared with this instance, and a copy of an immutable view is
		// mutable again.
		Map<MetaProperty<Object>, Object> aMap = Maps.newConcurrentMap();
		aMap.putAll(mMap);
		return new Metadata(aMap);
	}

	/**
	 * Returns an unmodifiable view of this object. It has the same properties and values as this object, but
	 * cannot be modified through the returned instance.
	 *
	 * @return an unmodifiable view of this object
	 */
	public Metadata immutable() {
		// A view, not a copy: later changes to this instance show through the returned one.
		return new Metadata(Collections.unmodifiableMap(mMap));
	}

	/**
	 * Returns an empty, immutable Metadata instance
	 *
	 * @return an empty Metadata instance
	 * @see #immutable()
	 */
	public static Metadata empty() {
		return EMPTY;
	}

	/**
	 * Creates a {@link Metadata} with the given MetaProperty key and value.
	 *
	 * @param key   the key for the MetaProperty to be added to the metadata
	 * @param val   the value to associate with the given MetaProperty
	 * @param <V>   the type of the property value
	 * @return      an immutable, read-only Metadata containing a single MetaProperty and value
	 */
	@SuppressWarnings({"unchecked"})
	public static <V> Metadata of(MetaProperty<V> key, V val) {
		// Backed by a singleton map, so the result can't be modified. A null val is stored as is:
		// contains reports it, but get still falls back to the defaults.
		return new Metadata(Collections.<MetaProperty<Object>, Object>singletonMap((MetaProperty) key, val));
	}

	/**
	 * Creates a new and empty {@link Metadata} object.
	 *
	 * @return a new and empty options
	 */
	public static Metadata create() {
		return new Metadata();
	}

	/**
	 * Returns {@code true} if the given {@link MetaProperty} is defined in the backing map.
	 *
	 * @param option the option being checked for presence.
	 * @return {@code true} if the option has a value in the map.
	 */
	public <V> boolean contains(final MetaProperty<V> option) {
		return mMap.containsKey(option);
	}

	/**
	 * Returns the value for the given {@link MetaProperty}. If none was set, the property's default value
	 * is returned.
	 *
	 * @param option the option being requested.
	 * @return the option's set value.
	 */
	@Override
	public <V> V get(final MetaProperty<V> option) {
		return get(option, null);
	}

	/**
	 * Returns the value for the given {@link MetaProperty}. If none was set, the given defaults are consulted,
	 * and if they have no value either, the property's default value is returned.
	 *
	 * @param option        the option being requested.
	 * @param theDefaults   an optional set of default values to use for looking up properties.
	 * @param <V>           the type of the option.
	 * @return  the option's set value.
	 */
	@SuppressWarnings({"unchecked"})
	public <V> V get(final MetaProperty<V> option, final OptionFunction theDefaults) {
		// A missing or null entry counts as unset. The defaults are looked up by property name,
		// and the cast is unchecked, so a value of the wrong type fails only where the caller uses
		// it.
		Object value = mMap.get(option);
		if (value == null) {
			if (theDefaults != null) {
				value = theDefaults.get(Option.create(option.getName()));
			}
			if (value == null) {
				value = option.getDefaultValue();
			}
		}
		return (V) value;
	}

	/**
	 * Sets the given value as the value of the given {@link MetaProperty}. If the value is {@code null},
	 * the {@code option} will be removed from the backing map.
	 *
	 * @param option The option being set
	 * @param value  The value being set to the given option, which may be {@code null}
	 * @param <V>    The type of the value being set.
	 * @return       this object, as a convenience.
	 */
	@SuppressWarnings({"unchecked"})
	public <V> Metadata set(final MetaProperty<V> option, final V value) {
		Preconditions.checkNotNull(option);

		if (value == null) {
			mMap.remove(option);
		}
		else {
			mMap.put((MetaProperty) option, value);
		}

		return this;
	}

	/**
	 * Sets all the values from the given {@link Metadata} on the instance.
	 *
	 * @param theOtherMap the options to set
	 * @param <V> The value of the options
	 * @return this object, with the new data added
	 */
	@SuppressWarnings({"unchecked"})
	public <V> Metadata setAll(final Metadata theOtherMap) {
		// Entries from theOtherMap overwrite existing ones with the same property name.
		mMap.putAll(theOtherMap.mMap);

		return this;
	}

	/**
	 * Removes the given {@link MetaProperty} and its value from the backing map if present.
	 *
	 * @param option the option being removed.
	 * @return       the previous value associated with {@code option}, or
	 * the default value for that {@code option} if none existed.
	 */
	@SuppressWarnings({"unchecked"})
	public <V> V remove(final MetaProperty<V> option) {
		Object oldValue = mMap.remove(option);

		// A caller can't tell a removed value from an absent one that has a default.
		return oldValue != null ? (V) oldValue : option.getDefaultValue();
	}

	/**
	 * Removes all the options from the internal map.
	 */
	public void clear() {
		mMap.clear();
	}

	/**
	 * Returns the number of properties with values explicitly set in this object.
	 *
	 * @return the current number of options.
	 */
	public int size() {
		return mMap.size();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Map equality compares contents, so an immutable view equals its source while the
		// contents match.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Metadata aDrasatorOptions = (Metadata) o;

		return Objects.equal(mMap, aDrasatorOptions.mMap);

	}

	@Override
	public int hashCode() {
		return mMap != null ? mMap.hashCode() : 0;
	}

	@Override
	public String toString() {
		return mMap.toString();
	}
}
