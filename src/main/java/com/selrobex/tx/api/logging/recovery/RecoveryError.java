/*
 * Immutable value describing a failed recovery as a kind from the nested enum plus a message.
 * Instances come only from the five static factories, one per kind. Callers read the kind, or ask
 * isRetryable, to decide whether to run recovery again. Equality and hashing use both fields, so
 * two errors of the same kind and text are interchangeable, for example as map keys.
 */
package com.selrobex.tx.api.logging.recovery;

import java.util.Objects;

import shadow.com.google.common.google.common.base.MoreObjects;

/**
 * Why a transaction could not be recovered, and whether recovery can be re-attempted.
 */
public final class RecoveryError {

	public enum Kind {
		/**
		 * Recovery failed in a way that must be resolved manually
		 */
		Fatal,
		/**
		 * A resource of the recovery context failed; the resources may be in-doubt
		 */
		Context,
		/**
		 * The recovery transaction was rolled back entirely; recovery can be re-attempted
		 */
		NoRecovery,
		/**
		 * The recovery transaction was in an illegal state and was rolled back; recovery can be re-attempted
		 */
		Illegal,
		/**
		 * The recovery transaction had mixed results; the resources are in-doubt
		 */
		Mixed
	}

	private final Kind mKind;

	private final String mMessage;

	/**
	 * Private, so every instance is made through a factory and always carries one of the five
	 * kinds.
	 */
	private RecoveryError(final Kind theKind, final String theMessage) {
		mKind = theKind;
		mMessage = theMessage;
	}

	public static RecoveryError fatal(final String theMessage) {
		return new RecoveryError(Kind.Fatal, theMessage);
	}

	public static RecoveryError context(final String theMessage) {
		return new RecoveryError(Kind.Context, theMessage);
	}

	public static RecoveryError noRecovery(final String theMessage) {
		return new RecoveryError(Kind.NoRecovery, theMessage);
	}

	public static RecoveryError illegal(final String theMessage) {
		return new RecoveryError(Kind.Illegal, theMessage);
	}

	public static RecoveryError mixed(final String theMessage) {
		return new RecoveryError(Kind.Mixed, theMessage);
	}

	public Kind getKind() {
		return mKind;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * @return whether the recovery of the transaction can safely be attempted again
	 */
	public boolean isRetryable() {
		// Only NoRecovery and Illegal return true. Fatal, Context and Mixed return false, since
		// those need manual resolution or leave the resources in doubt.
		return mKind == Kind.NoRecovery || mKind == Kind.Illegal;
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == this) {
			return true;
		}
		else if (theObj instanceof RecoveryError) {
			RecoveryError aError = (RecoveryError) theObj;
			// Objects.equals makes two null messages compare equal rather than throwing.
			return mKind == aError.mKind && Objects.equals(mMessage, aError.mMessage);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mKind, mMessage);
	}

	@Override
	public String toString() {
		// Prints in Guava's helper format, for example RecoveryError{kind=Mixed, message=...}.
		return MoreObjects.toStringHelper("RecoveryError").add("kind", mKind).add("message", mMessage).toString();
	}
}
