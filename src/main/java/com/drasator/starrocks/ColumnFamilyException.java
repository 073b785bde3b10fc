package com.drasator.starrocks;

/**
 * Unchecked exception for column family failures. The constructors mirror those of
 * RuntimeException.
 */
public class ColumnFamilyException extends RuntimeException {
    /**
     * <p>Constructs a {@code ColumnFamilyException} with no specified detail
     * message.</p>
     */
    public ColumnFamilyException() {
        super();
    }

    /**
     * <p>Constructs a {@code ColumnFamilyException} with the specified detail
     * message.</p>
     *
     * @param message Detail Message
     */
    public ColumnFamilyException(String message) {
        super(message);
    }

    /**
     * <p>Constructs a {@code ColumnFamilyException} with the specified detail
     * message and cause.</p>
     * <p/>
     * <p><b>Note</b> that the detail message associated with {@code cause} is
     * <i>not</i> automatically incorporated into this exception's detail
     * message.</p>
     *
     * @param message Detail message
     * @param cause   Cause
     */
    public ColumnFamilyException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * <p>Constructs a {@code ColumnFamilyException} with the specified
     * cause.</p>
     *
     * @param cause Cause
     */
    public ColumnFamilyException(Throwable cause) {
        super(cause);
    }

    /**
     * <p>Constructs a {@code ColumnFamilyException} with the specified detail
     * message, cause, suppression enabled or disabled, and writable stack
     * trace enabled or disabled.</p>
     *
     * @param message            Detail message
     * @param cause              Cause
     * @param enableSuppression  Enable suppression
     * @param writableStackTrace Writable stack trace
     */
    public ColumnFamilyException(String message,
                                 Throwable cause,
                                 boolean enableSuppression,
                                 boolean writableStackTrace) {
        // If enableSuppression is false, suppressed exceptions are dropped. If writableStackTrace
        // is false, no stack trace is captured.
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
