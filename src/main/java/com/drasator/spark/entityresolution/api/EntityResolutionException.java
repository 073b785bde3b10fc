/*
 * Checked exception for failed entity-resolution runs; it can carry a message, a cause, or both.
 */
package com.drasator.spark.entityresolution.api;

/**
 * Exceptions that can be thrown by {@link EntityResolutionProvider}
 * implementations.
 */
public class EntityResolutionException extends Exception {

	public EntityResolutionException(String message) {
		super(message);
	}

	/**
	 * Java picks this overload over the Throwable one for Exception arguments, but both pass the
	 * cause to the same superclass constructor.
	 */
	public EntityResolutionException(Exception e) {
		super(e);
	}

	public EntityResolutionException(Throwable e) {
		super(e);
	}

	public EntityResolutionException(String message, Throwable e) {
		super(message, e);
	}

}
