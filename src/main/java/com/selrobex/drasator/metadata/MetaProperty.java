/*
 * Describes one named, typed property: its label, description, category, default and system
 * default values, allowed values, flags, and the byte, text and graph codecs that convert its
 * values. Instances come only from the static config, configList and info factories, which wrap a
 * new ConfigProperty or InfoProperty in a Builder. The Builder constructor sets the type, default,
 * collection kind, codecs and SECURE flag, chained calls then add flags and text, and build()
 * validates non-temporary properties before returning the same instance. Equality and hashing use
 * only the name.
 */
package com.selrobex.drasator.metadata;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import com.selrobex.common.base.Option;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;

public abstract class MetaProperty<T> {

	private static final Logger LOGGER = LoggerFactory.getLogger(MetaProperty.class);
	/**
	 * Equals 2^53 - 1, the largest integer a JavaScript number holds exactly; build() rejects Long
	 * defaults above it.
	 */
	private static final long MAX_JAVASCRIPT_NUMBER = 9007199254740991L; // Number.MAX_SAFE_INTEGER

	/**
	 * The sole identity of the property: equals and hashCode read nothing else.
	 */
	private final String mName;

	private String mDescription = "";
	private String mLabel;
	private String mCategory;
	private String mPermissionName;
	private T mDefaultValue;
	private T mSystemDefaultValue;
	/**
	 * Stays an empty list unless setPossibleValues runs; enum-typed properties get their constants
	 * from the Builder constructor.
	 */
	private Collection<T> mPossibleValues = Collections.emptyList();
	private Class<?> mType;
	/**
	 * Null means a single value of mType; LIST or SET means the value is that kind of collection
	 * and each element must be of mType.
	 */
	private CollectionType mCollectionType;
	/**
	 * Starts empty; Builder methods add or remove flags and the is* queries only read them.
	 */
	EnumSet<Flag> mFlags = EnumSet.noneOf(Flag.class);

	/**
	 * Null until the Builder constructor sets them; build() rejects a null TextIO or GraphIO on a
	 * non-temporary property.
	 */
	private TextIO<T> mTextIO = null;
	private GraphIO<T> mGraphIO = null;
	private ByteIO<T> mByteIO = null;

	protected MetaProperty(String theName) {
		mName = theName;
		// The label falls back to the name until setLabel or Builder.label replaces it.
		mLabel = theName;
	}

	public String getPermission() {
		// A null permission name is reported as an empty string, so callers never see null here.
		if (mPermissionName == null) {
			return "";
		}
		return mPermissionName;
	}

	public String getName() {
		return mName;
	}

	public void setLabel(final String theLabel) {
		mLabel = theLabel;
	}

	public String getLabel() {
		return mLabel;
	}

	public void setDescription(final String theDescription) {
		mDescription = theDescription;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getCategory() {
		return mCategory;
	}

	public void setCategory(final String theCategory) {
		mCategory = theCategory;
	}

	protected void setType(final Class<?> theType) {
		mType = theType;
	}

	public Class<?> getType() {
		return mType;
	}

	public CollectionType getCollectionType() {
		return mCollectionType;
	}

	void setCollectionType(CollectionType theCollectionType) {
		mCollectionType = theCollectionType;
	}

	public T getDefaultValue() {
		return mDefaultValue;
	}

	void setDefaultValue(final T theValue) {
		mDefaultValue = theValue;
	}

	public Collection<T> getPossibleValues() {
		return mPossibleValues;
	}

	void setPossibleValues(final Collection<T> theValues) {
		// ImmutableList.copyOf keeps later changes to the caller's collection out of this
		// property, and it throws NullPointerException on a null collection or null element.
		mPossibleValues = ImmutableList.copyOf(theValues);
	}

	public T getSystemDefaultValue() {
		return mSystemDefaultValue;
	}

	void setSystemDefaultValue(final T theSystemDefaultValue) {
		mSystemDefaultValue = theSystemDefaultValue;
	}

	public boolean isConfig() {
		return false;
	}

	public boolean isInfo() {
		return false;
	}

	public boolean isSecure() {
		return mFlags.contains(Flag.SECURE);
	}

	public boolean isTemporary() {
		return mFlags.contains(Flag.TEMPORARY);
	}

	public boolean isDatabase() {
		return mFlags.contains(Flag.DATABASE);
	}

	public boolean isDiskIndex() {
		return mFlags.contains(Flag.DISK);
	}

	public boolean isMemoryIndex() {
		return mFlags.contains(Flag.MEMORY);
	}

	public boolean isIndex() {
		// Non-short-circuit OR, so both checks run; Builder.index() sets both flags at once.
		return isDiskIndex() | isMemoryIndex();
	}

	public boolean isReadable() {
		return mFlags.contains(Flag.READ);
	}

	public boolean isServer() {
		return mFlags.contains(Flag.SERVER);
	}

	public boolean isWritableOnline() {
		return mFlags.contains(Flag.WRITE_ONLINE);
	}

	public ByteIO<T> getByteIO() {
		return mByteIO;
	}

	protected void setByteIO(ByteIO<T> theByteIO) {
		mByteIO = theByteIO;
	}

	public TextIO<T> getTextIO() {
		return mTextIO;
	}

	public void setTextIO(TextIO<T> theTextIO) {
		mTextIO = theTextIO;
	}

	public GraphIO<T> getGraphIO() {
		return mGraphIO;
	}

	protected void setGraphIO(GraphIO<T> theGraphIO) {
		mGraphIO = theGraphIO;
	}

	/**
	 * @return an option with the name and the default value of this property
	 */
	public Option<T> asOption() {
		return Option.create(mName, mDefaultValue);
	}

	/**
	 * A null value fails both branches, because isInstance(null) is false. For a LIST of Integer,
	 * [1, 2] passes, [1, "a"] fails on the element check, and a Set fails on the kind check before
	 * the cast is reached; an empty list passes.
	 */
	public boolean isValid(T theValue) {
		if (mCollectionType == null) {
			return mType.isInstance(theValue);
		} else {
			return mCollectionType.isInstance(theValue) && Iterables.all((Collection<?>) theValue, Predicates.instanceOf(mType));
		}
	}

	@Override
	public int hashCode() {
		// Derived from the name alone, to stay consistent with equals.
		return 17 * mName.hashCode();
	}

	@Override
	public boolean equals(final Object other) {
		// Two properties with the same name are equal even when their types, flags or subclasses
		// differ.
		return other instanceof MetaProperty && mName.equals(((MetaProperty) other).mName);
	}

	@Override
	public String toString() {
		return mName;
	}

	/**
	 * The default must be non-null because its runtime class becomes the property type;
	 * config("x", 5) gets type Integer.
	 */
	public static <T> Builder<T, ConfigProperty<T>> config(String theName, T theDefaultValue) {
		if (theDefaultValue == null) {
			throw new NullPointerException("Default value cannot be null. Use config(String, Class<T>) instead.");
		}
		return new Builder<>(new ConfigProperty<>(theName), theDefaultValue, theDefaultValue.getClass(), false);
	}

	/**
	 * The default stays null, so get-style lookups fall back to null unless a value is set.
	 */
	public static <T> Builder<T, ConfigProperty<T>> config(String theName, Class<T> theClass) {
		return new Builder<>(new ConfigProperty<>(theName), null, theClass, false);
	}

	public static <T> Builder<T, ConfigProperty<T>> config(String theName, Class<T> theClass, T theDefaultValue) {
		return new Builder<>(new ConfigProperty<T>(theName), theDefaultValue, theClass, false);
	}

	/**
	 * Here theClass is the element type; whether LIST, SET or neither applies is decided in the
	 * Builder from the default's runtime class.
	 */
	public static <T> Builder<Collection<T>, ConfigProperty<Collection<T>>> config(String theName, Class<T> theClass,
	                                                                               Collection<T> theDefaultValue) {
		return new Builder<>(new ConfigProperty<>(theName), theDefaultValue, theClass, true);
	}

	public static <T> Builder<List<T>, ConfigProperty<List<T>>> configList(final String theName, final Class<T> theClass,
	                                                                       List<T> theDefaultValue) {
		return new Builder<>(new ConfigProperty<List<T>>(theName), theDefaultValue, theClass, true);
	}

	public static <T> Builder<T, InfoProperty<T>> info(String theName, T theDefaultValue) {
		// No null check here, so a null default fails with NullPointerException at getClass().
		return new Builder<>(new InfoProperty<>(theName), theDefaultValue, theDefaultValue.getClass(), false);
	}

	public static <T> Builder<T, InfoProperty<T>> info(String theName, Class<T> theClass) {
		return new Builder<>(new InfoProperty<>(theName), null, theClass, false);
	}

	public static <T> Builder<Collection<T>, InfoProperty<Collection<T>>> info(String theName, Class<T> theClass,
	                                                                           Collection<T> theDefaultValue) {
		return new Builder<>(new InfoProperty<>(theName), theDefaultValue, theClass, true);
	}

	private enum CollectionType {
		LIST(List.class),
		SET(Set.class);

		private final Class<?> mType;

		private CollectionType(Class<?> theType) {
			mType = theType;
		}

		private boolean isInstance(Object theObj) {
			return mType.isInstance(theObj);
		}
	}

	protected enum Flag {
		READ,
		WRITE,
		WRITE_ONLINE,
		CREATE,
		MEMORY,
		DISK,
		DATABASE,
		SECURE,
		TEMPORARY,
		SERVER
	}

	/**
	 * Holds one property instance and mutates it in place; build() returns that same instance, so
	 * builder calls made after build() still change it.
	 */
	public static class Builder<T, P extends MetaProperty<T>> {
		private final P mOption;

		private Builder(P theOption, T theDefaultValue, Class<?> theClass, boolean isCollection) {
			// The collection kind comes from the default value's runtime type and only for
			// collection factories; a null default or a collection that is neither List nor Set
			// leaves both false.
			boolean isList = isCollection && theDefaultValue instanceof List;
			boolean isSet = isCollection && theDefaultValue instanceof Set;
			mOption = theOption;
			mOption.setDefaultValue(theDefaultValue);
			mOption.setType(theClass);
			// With isList and isSet both false the property is treated as a single value of
			// theClass.
			mOption.setCollectionType(isList ? CollectionType.LIST : (isSet ? CollectionType.SET : null));
			// Raw cast because the generic ByteIO is not typed to T; build() later checks that the
			// generic codec supports the type.
			mOption.setByteIO((ByteIO) ByteIO.getGeneric());
			// For a List default with element class String, this selects
			// TextIO.forList(String.class) and GraphIO.forList(String.class); any of these
			// factories may return null, which build() reports.
			TextIO aTextIO = isList ? TextIO.forList(theClass) : (isSet ? TextIO.forSet(theClass) : TextIO.forClass(theClass));
			GraphIO aGraphIO = isList ? GraphIO.forList(theClass) : (isSet ? GraphIO.forSet(theClass) : GraphIO.forClass(theClass));
			mOption.setTextIO(aTextIO);
			mOption.setGraphIO(aGraphIO);
			// Every property starts secure; only nonsecure() clears it.
			mOption.mFlags.add(Flag.SECURE);
			// theClass is the element class for collections, so a list of enums also gets the enum
			// constants; a later possibleValues() call replaces them.
			if (theClass.isEnum()) {
				mOption.setPossibleValues((Collection) ImmutableList.copyOf(theClass.getEnumConstants()));
			}
		}

		public Builder<T, P> secure() {
			mOption.mFlags.add(Flag.SECURE);
			return this;
		}

		public Builder<T, P> nonsecure() {
			mOption.mFlags.remove(Flag.SECURE);
			return this;
		}

		public Builder<T, P> byteIO(ByteIO<T> theByteIO) {
			mOption.setByteIO(theByteIO);
			return this;
		}

		public Builder<T, P> textIO(TextIO<T> theTextIO) {
			mOption.setTextIO(theTextIO);
			return this;
		}

		public Builder<T, P> graphIO(GraphIO<T> theGraphIO) {
			mOption.setGraphIO(theGraphIO);
			return this;
		}

		public Builder<T, P> readable() {
			mOption.mFlags.add(Flag.READ);
			return this;
		}

		public Builder<T, P> creatable() {
			// The subclass check runs at call time, so only the InfoProperty factories make this
			// throw.
			if (mOption instanceof InfoProperty) {
				throw new UnsupportedOperationException("InfoProperty cannot be creatable");
			}

			mOption.mFlags.add(Flag.CREATE);
			return this;
		}

		public Builder<T, P> writable() {
			if (mOption instanceof InfoProperty) {
				throw new UnsupportedOperationException("InfoProperty cannot be writable");
			}

			mOption.mFlags.add(Flag.WRITE);
			return this;
		}

		public Builder<T, P> writableWhileOnline() {
			if (mOption instanceof InfoProperty) {
				throw new UnsupportedOperationException("InfoProperty cannot be writable");
			}

			mOption.mFlags.add(Flag.WRITE_ONLINE);
			return this;
		}

		public Builder<T, P> server() {
			if (mOption instanceof InfoProperty) {
				throw new UnsupportedOperationException("InfoProperty cannot be a server property");
			}

			mOption.mFlags.add(Flag.SERVER);
			return this;
		}

		public Builder<T, P> database() {
			mOption.mFlags.add(Flag.DATABASE);
			return this;
		}

		public Builder<T, P> index() {
			// Sets DISK then MEMORY, making both isDiskIndex and isMemoryIndex true.
			return diskIndex().memoryIndex();
		}

		public Builder<T, P> diskIndex() {
			mOption.mFlags.add(Flag.DISK);
			return this;
		}

		public Builder<T, P> memoryIndex() {
			mOption.mFlags.add(Flag.MEMORY);
			return this;
		}

		public Builder<T, P> temporary() {
			mOption.mFlags.add(Flag.TEMPORARY);
			return this;
		}

		public Builder<T, P> label(final String theLabel) {
			mOption.setLabel(theLabel);
			return this;
		}

		public Builder<T, P> description(final String theDescription) {
			mOption.setDescription(theDescription);
			return this;
		}

		public Builder<T, P> category(final String theCategory) {
			mOption.setCategory(theCategory);
			return this;
		}

		public Builder<T, P> systemDefaultValue(final T theValue) {
			mOption.setSystemDefaultValue(theValue);
			return this;
		}

		public Builder<T, P> possibleValues(Collection<T> theValues) {
			mOption.setPossibleValues(theValues);
			return this;
		}

		public P build() {
			// Temporary properties skip every check below.
			if (!mOption.isTemporary()) {
				String msg = null;
				// The type check applies only while the generic ByteIO is still installed; a
				// custom ByteIO bypasses it.
				if (mOption.getByteIO().equals(ByteIO.getGeneric()) && !ByteIO.isGenericType(mOption.getType())) {
					msg = String.format("Option %s needs a custom ByteIO implementation because %s is not supported by the generic implementation",
					                    mOption.getName(), mOption.getType());
				}
				else if (mOption.getTextIO() == null) {
					msg = String.format("Option %s needs a custom TextIO implementation because %s is not supported by default",
					                    mOption.getName(), mOption.getType());
				}
				else if (mOption.getGraphIO() == null) {
					msg = String.format("Option %s needs a custom GraphIO implementation because %s is not supported by default",
					                    mOption.getName(), mOption.getType());
				}
				else if (!mOption.isReadable()) {
					// Each non-temporary property must be marked readable, or else temporary, to
					// build.
					msg = String.format("Option %s is neither temporary nor readable", mOption.getName());
				}
				else if (mOption.getDefaultValue() instanceof Long && (Long) mOption.getDefaultValue() > MAX_JAVASCRIPT_NUMBER) {
					msg = String.format("Option %s is using a default value that cannot be represented in Javascript", mOption.getName());
				}
				// Only the first failing check in the chain is reported; it is logged and then
				// thrown as IllegalArgumentException.
				if (msg != null) {
					LOGGER.error(msg);
					throw new IllegalArgumentException(msg);
				}
			}
			return mOption;
		}
	}
}
