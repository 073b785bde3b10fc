/*
 * Unchecked exception thrown by the write path when CSV conversion, mapping reads or Spark aborts
 * fail.
 */
package com.drasator.spark.datasource.write;

public class DrasatorWriteException extends RuntimeException {
	public DrasatorWriteException(String theMessage) {
		super(theMessage);
	}

	public DrasatorWriteException(String theMessage, Throwable theCause) {
		super(theMessage, theCause);
	}
}
