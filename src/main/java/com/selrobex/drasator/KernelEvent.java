/*
 * Holds one event reported by the Kernel: type, database, user, IP, a typed value, a wall-clock
 * timestamp, flags and an end-of-batch marker. Events are built through KernelEventBuilder, which
 * defaults to the current time, no flags and not end of batch; create requires a type. The private
 * constructors either take the builder's fields or, for copy, pass the value through
 * Copyables.copy and copy the flag set. Equality and hashing use only type, user, IP, flags,
 * database and value, so events differing in timestamp, nano time or end-of-batch compare equal.
 */
package com.selrobex.drasator;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Copyables;

import java.io.Serializable;
import java.util.EnumSet;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>Represents an event from the {@link Kernel}</p>
 */
public final class KernelEvent<T> implements Serializable, Copyable<KernelEvent<T>> {

	private static final long serialVersionUID = -393305977833382281L;
	
	private final KernelEventType mType;
	private final String mDb;
	private final T  mValue;
	private final String mUser;
	private final String mIP;
	private final long mTimestamp;
	/**
	 * Set when each event object is constructed, so a copy or rebuilt event gets a fresh nano time
	 * while the timestamp is carried over.
	 */
	private final long mNanoTime = System.nanoTime();
	/**
	 * Taken from the builder by reference, so flags added to that builder after create also show
	 * in the event.
	 */
	private final EnumSet<Flags> mFlags;
	/**
	 * Transient, so it is not serialized and a deserialized event reads false.
	 */
	private final transient boolean mEndOfBatch;
	
	public static enum Flags {
		Failure,
		Timeout,
		Killed
	}
	
	/**
	 * Constructor
	 * 
	 * @param theBuilder the source for the state of this object
	 */
	private KernelEvent(final KernelEventBuilder<T> theBuilder) {
		mDb = theBuilder.mDb;
		mType = theBuilder.mType;
		mValue = theBuilder.mValue;
		mIP = theBuilder.mIP;
		mUser = theBuilder.mUser;
		mTimestamp = theBuilder.mTimestamp;
		mFlags = theBuilder.mFlags;
		mEndOfBatch = theBuilder.mEndOfBatch;
	}

	private KernelEvent(final KernelEvent<T> theEvent) {
		mDb = theEvent.mDb;
		mType = theEvent.mType;
		mTimestamp = theEvent.mTimestamp;
		mUser = theEvent.mUser;
		mIP = theEvent.mIP;
		// Unlike the builder constructor, the value goes through Copyables.copy and the flag set
		// is copied, so the two events do not share the set.
		mValue = Copyables.copy(theEvent.getValue());
		mFlags = EnumSet.copyOf(theEvent.mFlags);
		mEndOfBatch = theEvent.mEndOfBatch;
	}

	public String getUser() {
		return mUser;
	}

	public String getDB() {
		return mDb;
	}

	public String getIP() {
		return mIP;
	}

	public KernelEventType getType() {
		return mType;
	}

	public T getValue() {
		return mValue;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	@VisibleForTesting
	public long getNanoTime() {
		return mNanoTime;
	}
	

	public EnumSet<Flags> getFlags() {
		// Returns a copy so callers cannot change this event's flags.
		return EnumSet.copyOf(mFlags);
	}

	public boolean isEndOfBatch() {
		return mEndOfBatch;
	}

	public boolean is(Flags theFlag) {
		return mFlags.contains(theFlag);
	}
	
	@Override
	public int hashCode() {
		// Uses the same fields as equals; timestamp, nano time and end-of-batch are left out of
		// both.
		return Objects.hashCode(mType, mUser, mIP, mFlags, mDb, mValue);
	}
	
	@Override
	public String toString() {
		return String.format("KernelEvent[type=%s, user=%s, ip=%s, db=%s, value=%s, flags=%s]", getType(), getUser(), getIP(), getDB(), getValue(), getFlags());
	}

	@Override
	public KernelEvent<T> copy() {
		return new KernelEvent<T>(this);
	}

	@Override
	public boolean equals(final Object theObject) {
		if (theObject == this) {
			return true;
		}

		if (theObject == null) {
			return false;
		}

		// Requires the exact same class; the type parameter is not checked, only the values.
		if (theObject.getClass().equals(getClass())) {
			final KernelEvent<?> aEvent = (KernelEvent<?>) theObject;
			return mType == aEvent.getType() &&
				   Objects.equal(mUser, aEvent.mUser) &&
				   Objects.equal(mIP, aEvent.mIP) &&
				   Objects.equal(mFlags, aEvent.mFlags)&&
				   Objects.equal(mDb, aEvent.mDb) &&
				   Objects.equal(mValue, aEvent.mValue);
		}
		return false;
	}

    public KernelEventBuilder<T> toBuilder() {
        // The value goes through Copyables.copy and the flags are copied, so changes made on the
        // builder do not reach this event; nano time is not carried over.
        return builder(mType, Copyables.copy(mValue)).user(mUser)
                                                      .ip(mIP)
                                                      .flags(EnumSet.copyOf(mFlags))
                                                      .db(mDb)
                                                      .timestamp(mTimestamp)
                                                      .endOfBatch(mEndOfBatch);
    }

    /**
     * Creates a new KernelEvent with the provided type and a null value and with all other fields initialized
     * to default values
     */
    public static KernelEvent<?> of(final KernelEventType theType) {
        // The value stays null and the type parameter is unbound, hence the wildcard return type.
        return builder(theType).create();
    }

    /**
     * Creates a new builder for constructing KernelEvents. The caller is
     * free to mutate the object after this call, but if they do so, the results
     * are undefined.
     *
     * @param  theType  the type of event
     * @param  theValue the value associated with the event
     */
	public static <T> KernelEventBuilder<T> builder(KernelEventType theType, T theValue) {
       return new KernelEventBuilder<T>(theType).value(theValue);
	}
	
    /**
     * Creates a new builder for constructing KernelEvents. The caller is
     * free to mutate the object after this call, but if they do so, the results
     * are undefined.
     *
     * @param  theType  the type of event
     */
    public static <T> KernelEventBuilder<T> builder(KernelEventType theType) {
       return new KernelEventBuilder<T>(theType);
	}

    public static class KernelEventBuilder<T> {
        private String mUser = null;
        private String mIP = null;
        private KernelEventType mType;
        private T mValue;
        private String mDb = null;
        /**
         * Defaults to the time the builder is created, not the time create is called.
         */
        private long mTimestamp = System.currentTimeMillis();
        private EnumSet<Flags> mFlags = EnumSet.noneOf(Flags.class);
        private boolean mEndOfBatch = false;

        KernelEventBuilder(final KernelEventType theType) {
            mType = theType;
        }

        public KernelEventBuilder<T> db(final String theDb) {
            mDb = theDb;
            return this;
        }

        public KernelEventBuilder<T> user(final String theUser) {
            mUser = theUser;
            return this;
        }

        public KernelEventBuilder<T> timestamp(final long theDate) {
            mTimestamp = theDate;
            return this;
        }

        public KernelEventBuilder<T> ip(final String theIP) {
            mIP = theIP;
            return this;
        }

        public KernelEventBuilder<T> type(final KernelEventType theType) {
            mType = theType;
            return this;
        }

        public KernelEventBuilder<T> value(final T theValue) {
            mValue = theValue;
            return this;
        }

        public KernelEventBuilder<T> flag(final Flags theFlag) {
           // Adds to the current set, while flags and failure replace it, e.g. flag(Timeout) then
           // failure() leaves only Failure.
           mFlags.add(theFlag);
           return this;
        }

        public KernelEventBuilder<T> flags(final EnumSet<Flags> theFlags) {
            mFlags = theFlags;
            return this;
        }

        public KernelEventBuilder<T> failure() {
            return flags(EnumSet.of(Flags.Failure));
        }

        public KernelEventBuilder<T> endOfBatch(final boolean eob) {
            mEndOfBatch = eob;
            return this;
        }

        public KernelEventBuilder<T> endOfBatch() {
            return endOfBatch(true);
        }

        public KernelEvent<T> create() {
            // A null type is the only state rejected, including one set through type(null) after
            // construction.
            Preconditions.checkState(mType != null, "Must specify a type for the kernel event");
            return new KernelEvent<T>(this);
        }
    }

}
