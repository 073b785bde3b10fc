package com.selrobex.tx.api;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.io.DataInputProcessors;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.io.ByteSource;

/**
 * Transaction data is a container for data that is included in a transaction.  A typical transaction data will contain a format and the data.
 * <p>
 * Two transaction data are equal if their data and formats are equal.
 *
 */
public abstract class TransactionData<T, E extends TransactionDataFormat> implements Closeable {

    /**
     * Logger for logging
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TransactionData.class);

    /**
     * Shared by all instances, so ids are 1, 2, 3 and so on in creation order.
     */
    private static final AtomicLong cnt = new AtomicLong(0);

    private final long id;

    /**
     * Private constructors limit subclasses to the nested implementations.
     */
    private TransactionData() {
        this(cnt.incrementAndGet());
    }

    private TransactionData(long theId) {
        id = theId;
    }

    /**
     * Retrieve the format for the data.
     * @return the format for the data
     */
    public abstract E getFormat();

    /**
     * Retrieve the data in the transaction data.
     * @return data
     */
    public abstract T getData();

    /**
     * Returns the internal identifier for this transaction data.
     *
     * @return the identifier for this transaction data
     */
    final public long getId() {
        return id;
    }

    @Override
    public void close() {
        try {
            Object aData = getData();
            if (aData instanceof AutoCloseable) {
                AutoCloser.close((AutoCloseable) aData);
            }
        }
        catch (Throwable e) {
            // Failures while closing the data are only logged at debug level, so this close never
            // throws.
            LOGGER.debug("There was an error while closing {}", this, e);
        }
    }

    @Override
    public final int hashCode() {
        // Equality and hashing use the data and format, not the id, so entries with different ids
        // can be equal. For lazy data these calls read the source.
        return Objects.hashCode(getData(), getFormat());
    }

    @Override
    public final boolean equals(Object theObj) {
        if (theObj == null) {
            return false;
        }
        else if (theObj == this) {
            return true;
        }
        else if (theObj instanceof TransactionData) {
            TransactionData aData = (TransactionData) theObj;
            return Objects.equal(getData(), aData.getData())
                   && getFormat().equals(aData.getFormat());
        }

        return false;
    }

    @Override
    public final String toString() {
        return MoreObjects.toStringHelper("TransactionData")
                          .add("type", getFormat())
                          .add("data", getData())
                          .toString();
    }

    /**
     * Write the transaction data to an output.
     * @param theSink the location to write the data to
     * @throws IOException if the data cannot be written
     */
    public void writeTo(DataOutput theSink) throws IOException {
        getFormat().writeTo(this, theSink);
    }

    /**
     * A default implementation of the transaction data
     * @param <T> the type of the data
     * @param <E> the enum for the type of the data
     */
    private static final class DefaultTransactionData<T, E extends TransactionDataFormat> extends TransactionData<T, E> {

        private final E mType;
        private final T mData;

        /**
         * Create a new transaction data object using the specified format wrapping the specified data.
         * @param theType the format to use to describe how to write the data
         * @param theData the data that will be included in the transaction data
         */
        private DefaultTransactionData(E theType, T theData) {
            Preconditions.checkNotNull(theData);
            Preconditions.checkNotNull(theType);
            // Checked at runtime because the class bound only requires TransactionDataFormat.
            Preconditions.checkArgument(theType instanceof Enum, "Transaction data format must be an enum due to serialization constraints");
            mType = theType;
            mData = theData;
        }

        /**
         * Retrieve the data in the transaction data.
         * @return the data in the transaction data
         */
        @Override
        public T getData() {
            return mData;
        }

        /**
         * Return the format of the transaction data.
         * @return the format
         */
        @Override
        public E getFormat() {
            return mType;
        }
    }

    private static final class LazyTransactionData<T, E extends TransactionDataFormat> extends TransactionData<T, E> {

        /**
         * Must be readable more than once, because the format and the data are each read from a
         * fresh stream.
         */
        private final ByteSource mInput;
        private final Closeable mCloseable;

        private E mFormat;
        private T mData;

        private LazyTransactionData(ByteSource theInput, Closeable theCloseable) {
            super(cnt.incrementAndGet());
            mInput = theInput;
            mCloseable = theCloseable;
        }

        @Override
        public T getData() {
            // The data is read once and cached. If readFrom yields null data, later calls read the
            // source again.
            if (mData == null) {
                try (DataInputStream in = new DataInputStream(mInput.openBufferedStream())) {

                    // skip past the serialized format that precedes the data
                    DataInputProcessors.serializable().processInput(in);

                    // Relies on getFormat(), which reads the format from its own separate stream
                    // if it is not cached yet.
                    mData = (T) getFormat().readFrom(in).getData();
                }
                catch (IOException e) {
                    // IOExceptions are rethrown unchecked.
                    throw Throwables.propagate(e);
                }
            }

            return mData;
        }

        @Override
        public E getFormat() {
            if (mFormat == null) {
                // Only the leading serialized format is read here. The data after it is left
                // unread.
                try (DataInputStream in = new DataInputStream(mInput.openStream())) {

                    // The cast is unchecked: the stream is assumed to begin with a serialized E.
                    mFormat = (E) DataInputProcessors.serializable().processInput(in);
                }
                catch (IOException e) {
                    throw Throwables.propagate(e);
                }
            }

            return mFormat;
        }

        @Override
        public void close() {
            // super.close() loads the data if it is not yet read, so that it can be closed. Its
            // failures are logged and do not prevent closing mCloseable.
            super.close();

            try {
                if (mCloseable != null) {
                    mCloseable.close();
                }
            }
            catch (Throwable e) {
                LOGGER.warn("There was an error while closing {}", this, e);
            }
        }
    }

    /**
    * Factory method for creating a new transaction data using the specified type of format to describe the specified data.
    * @param theType the format of the data
    * @param theData the data to be included in the transaction
    * @param <T> the type of the data
    * @param <E> the format of the type
    * @return the new transaction data
    */
    public static <T, E extends Enum&TransactionDataFormat> TransactionData<T, E> create(E theType, T theData) {
        return new DefaultTransactionData<T, E>(theType, theData);
    }

    /**
     * Create a new transaction data that is read lazily from the input.
     * @param theInput the serialized format and data
     * @return the new transaction data
     */
    public static <T, E extends TransactionDataFormat> TransactionData create(ByteSource theInput) {
        // There is no extra resource to close along with this data.
        return new LazyTransactionData<T, E>(theInput, null);
    }

    /**
     * Create a new transaction data that is read lazily from the input.
     * @param theInput the serialized format and data
     * @param theCloseable closed along with the transaction data, may be {@code null}
     * @return the new transaction data
     */
    public static <T, E extends TransactionDataFormat> TransactionData create(ByteSource theInput, Closeable theCloseable) {
        return new LazyTransactionData<T, E>(theInput, theCloseable);
    }
}
