package com.selrobex.drasator.metadata;

import com.selrobex.common.dataexporter.TextTabularOutput;
import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteReaders;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.ByteWriters;
import com.selrobex.common.util.EnhancedProperties;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Statements;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Ordering;

/**
 * Conversions between a {@link com.selrobex.drasator.metadata.Metadata} and supported formats
 *
 * @see com.selrobex.drasator.metadata.PartitionedMetadata
 *
 */
public final class MetadataIO {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetadataIO.class);

    private static final Set<IRI> IGNORED_BUILTINS = ImmutableSet.of(RDF.TYPE, RDFS.LABEL);

    private MetadataIO() {
        throw new AssertionError();
    }

    public static void readProperties(Metadata theOptions, InputStream theStream) throws IOException {
        final EnhancedProperties aProps = new EnhancedProperties(theStream);
        for (Object aKey : aProps.keySet()) {
            String aStrKey = aKey.toString();
            String aStrValue = aProps.getProperty(aStrKey);
            read(theOptions, aStrKey, aStrValue);
        }
    }

    public static boolean read(Metadata theOptions, String aStrKey, String aStrValue) {
        final MetaProperty<Object> aOption = MetaProperties.get(aStrKey);
        if (aOption == null) {
            LOGGER.warn("Option not recognized " + aStrKey);
            return false;
        }
        final TextIO<Object> aTextIO = aOption.getTextIO();
        if (aTextIO == null) {
            LOGGER.warn("Reading option from configuration file not supported " + aStrKey);
            return false; // cannot read value from config text files
        }
        try {
            Object aValue = aTextIO.read(aStrValue);
            theOptions.set(aOption, aValue);
            return true;
        } catch (Exception e) {
            LOGGER.warn("Invalid value for option: " + aStrKey + "=" + aStrValue);
            return false;
        }
    }

    public static void writeProperties(Metadata theOptions, OutputStream theStream) throws IOException {
        Properties aProps = new Properties();
        for (MetaProperty<Object> aDrasatorOption : theOptions) {
            final Object aValue = theOptions.get(aDrasatorOption);
            final TextIO<Object> aTextIO = aDrasatorOption.getTextIO();
            if (aTextIO == null) {
                LOGGER.warn("Writing option to configuration file not supported " + aDrasatorOption);
                continue;
            }
            final String aStrValue = aTextIO.write(aValue);
            aProps.setProperty(aDrasatorOption.getName(), aStrValue);
        }
        aProps.store(theStream, null);
    }

    public static Metadata readGraph(Set<Statement> theGraph, Resource theResource) {
        Metadata theOptions = Metadata.create();
        readGraph(theOptions, theGraph, theResource);
        return theOptions;
    }

    public static void readGraph(Metadata theOptions, Set<Statement> theGraph, Resource theResource) {
        Iterator<Statement> aIterator = theGraph.stream().filter(Statements.matches(theResource, null, null)).iterator();
        while (aIterator.hasNext()) {
            final Statement aStmt = aIterator.next();
            final IRI aPredicate = aStmt.predicate();
            if (IGNORED_BUILTINS.contains(aPredicate)) {
                continue;
            }
            final String aStrKey = aPredicate.localName();
            final Value aRdfValue = aStmt.object();
            final MetaProperty<Object> aOption = MetaProperties.get(aStrKey);
            if (aOption == null) {
                LOGGER.debug("Skipping unrecognized option " + aStrKey);
                continue;
            }
            final GraphIO<Object> aTextIO = aOption.getGraphIO();
            if (aTextIO == null) {
                LOGGER.warn("Reading option from RDF not supported: " + aStrKey);
            }
            else {
                try {
                    Object aValue = aTextIO.read(aRdfValue, theGraph);
                    theOptions.set(aOption, aValue);
                } catch (Exception e) {
                    LOGGER.warn("Invalid value for option: " + aStrKey + "=" + aRdfValue);
                }
            }
        }
    }

    public static void writeGraph(Metadata theOptions, Set<Statement> theGraph, IRI theResource, Function<String, IRI> theVocabulary) {
        for (MetaProperty<Object> aDrasatorOption : theOptions) {
            if (aDrasatorOption.isTemporary()) {
                continue;
            }
            final GraphIO<Object> aGraphIO = aDrasatorOption.getGraphIO();
            if (aGraphIO == null) {
                LOGGER.warn("Writing option to RDF not supported " + aDrasatorOption);
                continue;
            }
            final Object aOptValue = theOptions.get(aDrasatorOption);
            try {
                String aOptionName = aDrasatorOption.getName();
                Value aValue = aGraphIO.write(aOptValue, theGraph, theResource.toString() + "_" + aOptionName);
                theGraph.add(Values.statement(theResource, theVocabulary.apply(aOptionName), aValue));
            } catch (Exception e) {
                LOGGER.warn("Cannot write value for option: " + aDrasatorOption + "=" + aOptValue, e);
            }
        }
    }

    public static int sizeInBytes(Metadata theOptions) throws IOException {
        final CalculateByteWriter aCalculateByteWriter = new CalculateByteWriter();
        for (MetaProperty<Object> aOption : theOptions) {
            if (aOption.isTemporary()) {
                continue;
            }
            final Object aValue = theOptions.get(aOption);
            if (aValue == null) {
                continue;
            }
            ByteIO<Object> aByteIO = aOption.getByteIO();
            if (aByteIO == null) {
                LOGGER.warn("Using generic writer since no byte writer found for option " + aOption);
                aByteIO = ByteIO.getGeneric();
            }
            aCalculateByteWriter.writeString(aOption.toString());
            aByteIO.write(aValue, aCalculateByteWriter);
        }
        return aCalculateByteWriter.bytesCount();
    }

    public static void write(Metadata theOptions, Path theFile) throws IOException {
        try (OutputStream aOutputStream = Files.newOutputStream(theFile)) {
            writeBytes(theOptions, ByteWriters.asByteWriter(aOutputStream));
        }
    }

    public static void writeBytes(Metadata theOptions, ByteWriter theByteWriter) throws IOException {
        for (MetaProperty<Object> aOption : theOptions) {
            if (aOption.isTemporary()) {
                continue;
            }
            final Object aValue = theOptions.get(aOption);
            if (aValue == null) {
                continue;
            }
            ByteIO<Object> aByteIO = aOption.getByteIO();
            if (aByteIO == null) {
                LOGGER.warn("Using generic writer since no byte writer found for option " + aOption);
                aByteIO = ByteIO.getGeneric();
            }
            theByteWriter.writeString(aOption.toString());
            aByteIO.write(aValue, theByteWriter);
        }
    }

    public static Metadata read(Path theFile) throws IOException {
        try (FileChannel aFileChannel = FileChannel.open(theFile, StandardOpenOption.READ);
             InputStream aInputStream = Channels.newInputStream(aFileChannel)
        ) {
            return readBytes(ByteReaders.of(aInputStream, aFileChannel.size()));
        }
    }

    public static Metadata readBytes(ByteReader aReader) throws IOException {
        Metadata aOptions = Metadata.create();
        readBytes(aOptions, aReader);
        return aOptions;
    }

    public static void readBytes(Metadata aOptions, ByteReader aReader) throws IOException {
        while (!ByteReaders.isConsumed(aReader)) {
            final String aOptionName = aReader.readString();
            MetaProperty<Object> aOption = MetaProperties.get(aOptionName);
            boolean aUnrecognized = aOption == null;
            if (aUnrecognized) {
                LOGGER.warn("Unrecognized option in the metadata: " + aOptionName);
                aOption = MetaProperty.config(aOptionName, Object.class).temporary().build();
            }
            ByteIO<Object> aByteIO = aOption.getByteIO();
            if (aByteIO == null) {
                LOGGER.warn("Using generic reader since no byte reader found for option " + aOption);
                aByteIO = ByteIO.getGeneric();
            }
            try {
                Object aVal = aByteIO.read(aReader);
                aOptions.set(aOption, aVal);
            } catch (Exception e) {
                LOGGER.warn("Ignoring option " + aOptionName + "due to error : " + e.getMessage());
            }
        }
    }

    public static void writeTable(Metadata theOptions, OutputStream theStream) {
        String[] aCols = new String[]{"Option", "Value"};
        writeTable(theOptions, theStream, MetaProperties.NAME_ORDERING, aCols);
    }

    public static void writeTable(Metadata theOptions, OutputStream theStream, Ordering<MetaProperty<?>> theOrdering, String[] theColumnNames) {
        final TextTabularOutput aOutput = new TextTabularOutput(theStream, theColumnNames);

        final Iterable<MetaProperty<Object>> aSortedOptions = (theOrdering == null) ? theOptions : theOrdering.sortedCopy(theOptions);
        for (MetaProperty<Object> aOption : aSortedOptions) {
            final Object aValue = theOptions.get(aOption);
            final TextIO<Object> aTextIO = aOption.getTextIO();
            if (aTextIO == null) {
                continue;
            }
            String aStrValue = aTextIO.write(aValue);
            // collection values are stored with a control character as separator
            aStrValue = aStrValue.replace('\u0002', ',');
            aStrValue = aStrValue.replace(",", ", ");
            aOutput.addRow(aOption.getName(), aStrValue);
        }
        aOutput.output();
    }
}
