/*
 * Converts values to and from byte streams through ByteReader and ByteWriter. Each read must
 * consume exactly the bytes its matching write produced. GENERIC covers boxed primitives, strings,
 * dates, files, Persistable and Serializable objects and a few model types: it writes an int tag
 * taken from TYPE_MAP and then a tag-specific payload, and its read switches on that tag. set and
 * list wrap an element codec with a count prefix, and uplift converts values after reading.
 * LegacySerializableConversionByteIO reads either generically tagged data or Java-serialized
 * objects, renaming their class names during resolution through TransformingObjectInputStream and
 * Rename.
 */
package com.selrobex.drasator.metadata;

import com.selrobex.common.base.DateTime;
import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.Persistable;
import com.selrobex.common.io.impl.ByteReaderInputStream;
import com.selrobex.common.io.impl.ByteWriterOutputStream;
import com.selrobex.common.io.impl.PushbackByteReader;
import com.selrobex.common.rdf.model.DrasatorIRI;
import com.selrobex.drasator.LoggedCommitResult;
import com.drasator.model.DataModelFormat;
import com.drasator.stark.Namespace;
import com.drasator.stark.Values;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.collect.ImmutableCollection;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * <p>
 * Handles reading and writing of some object {@code T} in Drasator Java Types to/from a
 * stream of bytes.
 * </p>
 */
public abstract class ByteIO<T> {

    /**
     * Insertion order matters: GENERIC.write and isGenericType walk the keys in this order, and
     * the first match wins. For example, String is also Serializable, but because it is inserted
     * earlier a string gets tag 128, not 2048. The tag values end up in stored bytes, so the read
     * side depends on them staying the same.
     */
    private static final Map<Class<?>, Integer> TYPE_MAP = Maps.newLinkedHashMap();

    static {
        TYPE_MAP.put(Integer.class, 1);
        TYPE_MAP.put(Boolean.class, 2);
        TYPE_MAP.put(Double.class, 4);
        TYPE_MAP.put(Short.class, 8);
        TYPE_MAP.put(Long.class, 16);
        TYPE_MAP.put(Float.class, 32);
        TYPE_MAP.put(Byte.class, 64);
        TYPE_MAP.put(String.class, 128);
        TYPE_MAP.put(Date.class, 256);
        TYPE_MAP.put(Persistable.class, 512);
        TYPE_MAP.put(File.class, 1024);
        // Catch-all for any serializable value not matched by an earlier key; such values get Java
        // serialization.
        TYPE_MAP.put(Serializable.class, 2048);
        TYPE_MAP.put(DateTime.class, 5092);

        // These keys come after Serializable. A value of these types that also matches an earlier
        // key is therefore written under that earlier key's tag.
        TYPE_MAP.put(LoggedCommitResult.class, 3);
        TYPE_MAP.put(DataModelFormat.class, 5);

        TYPE_MAP.put(MetaPropertyChange.class, 6);
    }

    /**
     * Read a {@link Namespace}
     */
    public static final ByteIO<Namespace> NAMESPACE = new ByteIO<Namespace>() {

        @Override
        public Namespace read(final ByteReader theReader) throws IOException {
            // Java evaluates arguments left to right, so the first string read is the prefix and
            // the second is the IRI, matching the write order below.
            return Values.namespace(theReader.readString(), theReader.readString());
        }

        @Override
        public void write(final Namespace theValue, final ByteWriter theByteWriter) throws IOException {
            theByteWriter.writeString(theValue.prefix());
            theByteWriter.writeString(theValue.iri());
        }
    };

    /**
     * Tag-dispatched codec. Every case in write needs a matching case in read that consumes the
     * same payload in the same order.
     */
    private static final ByteIO<Object> GENERIC = new ByteIO<Object>() {

        @Override
        public void write(final Object theValue, final ByteWriter theByteWriter) throws IOException {
            // Stays false only when no TYPE_MAP key matches the value, which leads to the
            // IOException below.
            boolean written = false;

            for (Class<?> aCls : TYPE_MAP.keySet()) {
                if (!aCls.isInstance(theValue)) {
                    continue;
                }

                written = true;
                // Example: an Integer matches the first key, so tag 1 is written followed by the
                // four-byte int.
                int aType = TYPE_MAP.get(aCls);
                // The tag goes first so read can choose the payload format before touching the
                // data.
                theByteWriter.writeInt(aType);

                switch (aType) {
                    case 1:
                        theByteWriter.writeInt((Integer) theValue);
                        break;
                    case 2:
                        // Booleans take one byte, 1 for true and 0 for false.
                        theByteWriter.writeByte(((Boolean) theValue) ? (byte) 1 : (byte) 0);
                        break;
                    case 3:
                        LoggedCommitResult aResult = (LoggedCommitResult) theValue;
                        // Transaction id, added count and removed count, in the same order the
                        // read side passes them to the LoggedCommitResult constructor.
                        theByteWriter.writeString(aResult.getTxId());
                        theByteWriter.writeLong(aResult.getAdded());
                        theByteWriter.writeLong(aResult.getRemoved());
                        break;
                    case 4:
                        theByteWriter.writeDouble((Double) theValue);
                        break;
                    case 5:
                        DataModelFormat aFormat = (DataModelFormat) theValue;
                        theByteWriter.writeString(aFormat.getName());
                        break;
                    case 6:
                        MetaPropertyChange aChange = (MetaPropertyChange) theValue;
                        theByteWriter.writeString(aChange.getPropertyName());
                        theByteWriter.writeString(aChange.getNewValue());
                        break;
                    case 8:
                        theByteWriter.writeShort((Short) theValue);
                        break;
                    case 16:
                        theByteWriter.writeLong((Long) theValue);
                        break;
                    case 32:
                        theByteWriter.writeFloat((Float) theValue);
                        break;
                    case 64:
                        theByteWriter.writeByte((Byte) theValue);
                        break;
                    case 128:
                        theByteWriter.writeString((String) theValue);
                        break;
                    case 256:
                        theByteWriter.writeLong(((Date) theValue).getTime());
                        break;
                    case 512:
                        // The class name precedes the Persistable's own bytes so that read can
                        // instantiate the class by name before delegating to it.
                        theByteWriter.writeString(theValue.getClass().getName());
                        ((Persistable)theValue).write(theByteWriter);
                        break;
                    case 1024:
                        // Stores the absolute path, so a relative File reads back as an absolute
                        // one.
                        theByteWriter.writeString(((File) theValue).getAbsolutePath());
                        break;
                    case 2048:
                        // The object stream writes its own header and the object graph; the read
                        // side opens a matching ObjectInputStream over the same bytes.
                        ObjectOutputStream aOut = new ObjectOutputStream(new ByteWriterOutputStream(theByteWriter));
                        aOut.writeObject(theValue);
                        aOut.flush();
                        aOut.close();
                        break;
                    case 5092:
                        theByteWriter.writeLong(((DateTime) theValue).getTime());
                        break;
                }

                // Only the first matching key is used, so exactly one tag and one payload are
                // written.
                break;
            }

            if (!written) {
                throw new IOException("Unsupported class type for Option value persistence: " + theValue.getClass());
            }
        }

        @Override
        public Object read(final ByteReader aReader) throws IOException {
            int aType = aReader.readInt();
            switch (aType) {
                case 1:
                    return aReader.readInt();
                case 2:
                    // Any byte other than 1 reads back as false.
                    return aReader.readByte() == 1;
                case 3:
                    return new LoggedCommitResult(aReader.readString(), aReader.readLong(), aReader.readLong());
                case 4:
                    return aReader.readDouble();
                case 5:
                    // The format is looked up again by the name stored under tag 5.
                    return DataModelFormat.forName(aReader.readString());
                case 6:
                    return new MetaPropertyChange(aReader.readString(), aReader.readString());
                case 8:
                    return aReader.readShort();
                case 16:
                    return aReader.readLong();
                case 32:
                    return aReader.readFloat();
                case 64:
                    return aReader.readByte();
                case 128:
                    return aReader.readString();
                case 256:
                    return new Date(aReader.readLong());
                case 512:
                    try {
                        String aClassName = aReader.readString();

                        // The class must be loadable here and must be instantiable through
                        // newInstance, which calls a no-argument constructor.
                        final Class<?> aClass = Class.forName(aClassName);

                        final Persistable aPersistable = (Persistable) aClass.newInstance();
                        aPersistable.read(aReader);

                        return aPersistable;
                    } catch (IOException e) {
                        // IOExceptions from the Persistable's own read pass through unchanged.
                        // Loading, instantiation or cast failures become an IOException carrying
                        // only the original message.
                        throw e;
                    } catch (Exception e) {
                        throw new IOException(e.getMessage());
                    }
                case 1024:
                    return new File(aReader.readString());
                case 2048:
                    try {
                        final ObjectInputStream ois = new ObjectInputStream(new ByteReaderInputStream(aReader));
                        Object obj = ois.readObject();
                        // Deserialized values are passed through the legacy IRI mapping before
                        // being returned.
                        obj = mapLegacyIRIs(obj);
                        return obj;
                    } catch (ClassNotFoundException e) {
                        throw new IOException(e);
                    }
                case 5092:
                    return new DateTime(aReader.readLong());

                default:
                    // An unknown tag yields null rather than an exception.
                    return null;
            }
        }

        // Recurses into ImmutableList and ImmutableSet, converting DrasatorIRI values at any
        // nesting depth; other containers are returned untouched. Example: a list holding a
        // DrasatorIRI and the string "a" becomes a new immutable list holding Values.iri of that
        // IRI's string and "a".
        private Object mapLegacyIRIs(Object obj) {
            if (obj instanceof DrasatorIRI) {
                // legacy serialized IRIs are converted to the current IRI type
                return com.drasator.stark.Values.iri(((DrasatorIRI) obj).stringValue());
            }
            if (obj instanceof ImmutableList) {
                return ((ImmutableList<?>) obj).stream().map(this::mapLegacyIRIs).collect(ImmutableCollectors.toList());
            }
            if (obj instanceof ImmutableSet) {
                return ((ImmutableSet<?>) obj).stream().map(this::mapLegacyIRIs).collect(ImmutableCollectors.toSet());
            }
            return obj;
        }
    };

    /**
     * Read type<T> from the provided {@link ByteReader}
     *
     * @throws IOException
     * 			 	           if the bytes could not be read
     */
    public abstract T read(ByteReader theByteReader) throws IOException;

    /**
     * Write object <b>theObj</b> to the {@link ByteWriter}
     *
     * @throws IOException
     * 			 	           if the bytes could not be written
     */
    public abstract void write(T theObj, ByteWriter theByteWriter) throws IOException;

    /**
     * Return a {@link ByteIO} instance for the Collection type argument. This ByteIO can
     * read and write Sets to {@link ByteReader} and {@link ByteWriter} respectively
     */
    public static <T> ByteIO<Collection<T>> set(final ByteIO<T> theIO) {
        // Elements go into an ImmutableSet builder, so duplicates in the stream collapse on read.
        // Writing follows the collection's iteration order.
        return new CollectionByteIO<T>(theIO){
            @Override
            protected ImmutableCollection.Builder<T> newBuilder() {
                return ImmutableSet.builder();
            }
        };
    }

    /**
     * Return a {@link ByteIO} instance for the Collection type argument. This ByteIO can
     * read and write Lists to {@link ByteReader} and {@link ByteWriter} respectively
     */
    public static <T> ByteIO<Collection<T>> list(final ByteIO<T> theIO) {
        return new CollectionByteIO<T>(theIO){
            @Override
            protected ImmutableCollection.Builder<T> newBuilder() {
                // The list builder keeps both stream order and duplicates.
                return ImmutableList.builder();
            }
        };
    }

    /**
     * Base class for building {@link ByteIO} instances for collections
     *
     */
    private static abstract class CollectionByteIO<T> extends ByteIO<Collection<T>>{

        /**
         * Every element is read and written through this one codec, so all elements share a single
         * format.
         */
        private final ByteIO<T> mElementIO;

        protected CollectionByteIO(final ByteIO<T> theElementIO) {
            mElementIO = theElementIO;
        }

        protected abstract ImmutableCollection.Builder<T> newBuilder();

        @Override
        public Collection<T> read(final ByteReader theReader) throws IOException {

            final ImmutableCollection.Builder<T> aBuilder = newBuilder();

            // Count prefix written by write below. A count of zero or less yields an empty
            // collection.
            final int aNum = theReader.readInt();
            for (int i = 0; i < aNum; i++) {
                aBuilder.add(mElementIO.read(theReader));
            }

            return aBuilder.build();
        }

        @Override
        public void write(final Collection<T> theList, final ByteWriter theByteWriter) throws IOException {
            // The size goes first so read knows how many elements to consume.
            theByteWriter.writeInt(theList.size());
            for (T aObj : theList) {
                mElementIO.write(aObj, theByteWriter);
            }
        }
    }

    /**
     * Returns true if the {@link #ByteIO} implements reading and writing for the provided
     * type.
     */
    public static boolean isGenericType(final Class<?> theType) {
        for (Class<?> aCls : TYPE_MAP.keySet()) {
            // isAssignableFrom accepts the key itself and any subtype. For example, ArrayList is
            // accepted through Serializable, just as GENERIC.write would accept an ArrayList
            // instance.
            if (aCls.isAssignableFrom(theType)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Return an instance of the Generic {@link ByteIO} using a {@link Object} bound
     */
    public static ByteIO<Object> getGeneric() {
        // Shared single instance; it holds no state beyond the static TYPE_MAP.
        return ByteIO.GENERIC;
    }

    /**
     * Uplift the bytes in type FROM to a bytes in type TO. This is to support migration of
     * types
     *
     *
     * @param theByteIO
     * 			 	          the {@link ByteIO} which reads instances of type V
     * @param theFunc
     * 			 	          the function to uplift V -> T
     */
    public static <T, V> ByteIO<T> uplift(final ByteIO<V> theByteIO, final Function<V, T> theFunc) {
        // The returned codec only reads: it applies theFunc to whatever theByteIO decodes, and its
        // write always throws UnsupportedOperationException.
        return new ByteIO<T>() {

            @Override
            public T read(final ByteReader theReader) throws IOException {
                return theFunc.apply(theByteIO.read(theReader));
            }

            @Override
            public void write(final T theValue, final ByteWriter theByteWriter) throws IOException {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Return a {@link #ByteIO} instance which converts a legacy Java serialized object from
     * one type to another
     *
     *
     * @param theOld
     * 			 	          the old java class type
     * @param theNew
     * 			 	          the new java class type
     */
    public static <T> ByteIO<T> legacySerializable(final String theOld, final String theNew) {
        // Passing null as the new codec makes reads and writes fall back to GENERIC.
        return legacySerializable(theOld, theNew, null);
    }

    /**
     * Return a {@link #ByteIO} instance which converts a legacy Java serialized object from
     * one type to a modern byte serialized form
     *
     *
     * @param theOld
     * 			 	          the old java class type
     * @param theNew
     * 			 	          the new java class type
     * @param theNewByteIO
     * 			 	          the new ByteIO to use, if null then the generic ByteIO is used
     */
    public static <T> ByteIO<T> legacySerializable(final String theOld, final String theNew, final ByteIO<T> theNewByteIO) {
        // Delegates to the three-argument factory of the nested class, which keeps the old and new
        // names for class renaming.
        return LegacySerializableConversionByteIO.create(theOld, theNew, theNewByteIO);
    }

    /**
     * {@link ByteIO} implementation which converts a legacy Java serialized object from one
     * type to another on the fly
     *
     *
     */
    public static final class LegacySerializableConversionByteIO<T> extends ByteIO<T> {

        /**
         * Class-name prefixes. Names starting with mOld are rewritten by substituting mNew.
         */
        private final String mOld;
        private final String mNew;
        /**
         * When null, GENERIC handles every non-serialized value in both directions.
         */
        private final ByteIO<T> mNewByteIO;

        private LegacySerializableConversionByteIO(final String theOld, final String theNew) {
            this(theOld, theNew, null);
        }

        private LegacySerializableConversionByteIO(final String theOld, final String theNew, final ByteIO<T> theNewByteIO) {
            mNewByteIO = theNewByteIO;
            mOld = theOld;
            mNew = theNew;
        }

        /**
         * Create a new {@link LegacySerializableConversionByteIO} from theOld and theNew string
         * classpaths
         */
        public static <T> LegacySerializableConversionByteIO<T> create(final String theOld, final String theNew) {
            return new LegacySerializableConversionByteIO<T>(theOld, theNew);
        }

        /**
         * Create a new {@link LegacySerializableConversionByteIO} from theOld and theNew string
         * classpaths, use theNewIO to read and write the new form
         */
        public static <T> LegacySerializableConversionByteIO<T> create(final String theOld, final String theNew, final ByteIO<T> theNewIO) {
            return new LegacySerializableConversionByteIO<T>(theOld, theNew, theNewIO);
        }

        @Override
        public T read(final ByteReader aReader) throws IOException {
            // This four-byte tag decides between the plain codec path and the legacy Java
            // serialization path.
            int aType = aReader.readInt();
            if (aType != 2048) {
                // The delegate starts by reading the tag itself, so the tag's four bytes are
                // supplied again through PushbackByteReader, big-endian from Ints.toByteArray.
                // Example: tag 128 is given back as 0, 0, 0, 128.
                return mNewByteIO != null ? mNewByteIO.read(new PushbackByteReader(aReader, Ints.toByteArray(aType))) : (T) ByteIO.getGeneric().read(new PushbackByteReader(aReader, Ints.toByteArray(aType)));
            }
            else {
                try {
                    // Only descriptors whose class names start with mOld are renamed. Example:
                    // with mOld "com.a" and mNew "com.b", a stream class "com.a.Foo" resolves as
                    // "com.b.Foo", while others resolve normally.
                    final ObjectInputStream ois = new TransformingObjectInputStream(new ByteReaderInputStream(aReader), isObjectInPackage(mOld), new Rename(mOld, mNew));
                    return (T)ois.readObject();
                } catch (ClassNotFoundException e) {
                    // A missing class surfaces as an IOException carrying only its message.
                    throw new IOException(e.getMessage());
                }
            }
        }

        private Predicate<ObjectStreamClass> isObjectInPackage(final String thePkg) {
            // Null descriptors never match.
            return theObjectStreamClass -> theObjectStreamClass != null && theObjectStreamClass.getName().startsWith(thePkg);
        }

        @Override
        public void write(final T theValue, final ByteWriter theByteWriter) throws IOException {
            // Writing never produces the old form. Values tagged 2048 by GENERIC are
            // Java-serialized, so on read they go through the renaming stream; all other tags go
            // to the delegate.
            if (mNewByteIO == null){
                ByteIO.getGeneric().write(theValue, theByteWriter);
            }
            else {
                mNewByteIO.write(theValue, theByteWriter);
            }
        }
    }

    /**
     * Rename a serialized class from theToFind package to theReplace package
     *
     */
    private static final class Rename implements Function<ObjectStreamClass, ObjectStreamClass> {

        /**
         * Text to find in class names and the text that replaces it.
         */
        private final String mToFind;
        private final String mReplace;

        private Rename(final String theToFind, final String theReplace) {
            mReplace = theReplace;
            mToFind = theToFind;
        }

        /**
         * replace mToFind with mReplace in the class name of the {@link ObjectStreamClass} instance
         */
        @Override
        public ObjectStreamClass apply(final ObjectStreamClass theObjectStreamClass) {
            try {
                // String.replace substitutes every occurrence of mToFind, not only the leading
                // one. The renamed class must be loadable here, and its descriptor comes from
                // ObjectStreamClass.lookup on that class.
                return theObjectStreamClass != null && theObjectStreamClass.getName().contains(mToFind) ? ObjectStreamClass.lookup(Class.forName(theObjectStreamClass.getName().replace(mToFind, mReplace))) : theObjectStreamClass;
            } catch (ClassNotFoundException e) {
                // A missing renamed class escapes resolveClass as an unchecked RuntimeException
                // rather than as ClassNotFoundException.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * {@link ObjectInputStream} which renames {@link ObjectStreamClass} classes on the fly
     *
     */
    public static final class TransformingObjectInputStream extends ObjectInputStream {

        /**
         * Decides which descriptors go through mMapping; all others resolve unchanged.
         */
        private final Predicate<ObjectStreamClass> mFilter;
        private final Function<ObjectStreamClass, ObjectStreamClass> mMapping;

        public TransformingObjectInputStream(InputStream theInputStream, final Predicate<ObjectStreamClass> theFilter, final Function<ObjectStreamClass, ObjectStreamClass> theMapping) throws IOException {
            super(theInputStream);
            mFilter = theFilter;
            mMapping = theMapping;
        }

        @Override
        protected Class<?> resolveClass(final ObjectStreamClass theObjectStreamClass) throws IOException, ClassNotFoundException {
            if (mFilter.test(theObjectStreamClass)) {
                // The mapped descriptor goes to the default resolution, which loads the class
                // named by that descriptor.
                return super.resolveClass(mMapping.apply(theObjectStreamClass));
            }
            else {
                return super.resolveClass(theObjectStreamClass);
            }
        }
    }

}
