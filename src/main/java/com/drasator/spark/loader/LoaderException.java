/*
 * Unchecked, so loader code can throw it without declaring it; it carries a message and, when
 * wrapping a failure, its cause.
 */
package com.drasator.spark.loader;

/**
 * A loader could not read its arguments, its properties file, its SQL or its mappings.
 */
public class LoaderException extends RuntimeException {

    public LoaderException(String message) {
        super(message);
    }

    public LoaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
