/*
 * Writes a DataModel as RDF statements. write(OutputStream) takes the serialization format from
 * the options, requires it to be an RDF format with an available writer, and passes a handler to
 * write(RDFHandler). That method emits the namespaces, then the class and property declarations
 * from writeTypes, then the model's own statements, all between start and end. USE_OWL chooses
 * owl:Class and the OWL property types over rdfs:Class and rdf:Property. USE_SCHEMA_ORG chooses
 * schema.org domainIncludes and rangeIncludes over rdfs:domain and rdfs:range.
 */
package com.drasator.model;

import com.selrobex.common.base.Objects2;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.OWL;
import com.drasator.stark.Values;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;
import com.drasator.stark.vocabs.SchemaOrg;

import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * DataModelWriter to output Web Ontology Language (OWL) format.
 *
 */
public class DataModelOwlWriter implements DataModelWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataModelOwlWriter.class);

    /**
     * Defaults to true, so domains and ranges use the schema.org terms unless it is turned off.
     */
    public static final Option<Boolean> USE_SCHEMA_ORG = Option.create("use.schema.org", true);

    /**
     * Defaults to true, so classes and properties are typed with OWL terms unless it is turned
     * off.
     */
    public static final Option<Boolean> USE_OWL = Option.create("use.owl", true);

    @Override
    public DataModelFormat getFormat() {
        return DataModelFormat.OWL;
    }

    @Override
    public void write(OutputStream out, DataModel model, Options options) {
        // A missing format fails at once with a NullPointerException carrying this message.
        final FileFormat format = Preconditions.checkNotNull(options.get(DataModelWriterOptions.SERIALIZATION_FORMAT), "No serialization format provided");
        // The format must be an RDFFormat; an empty result from RDFWriters.to becomes an
        // IllegalArgumentException naming the format.
        final RDFHandler handler = RDFWriters.to(out, Objects2.castTo(format, RDFFormat.class, "Not a valid RDF format: %s", format))
                                             .orElseThrow(() -> new IllegalArgumentException("Unsupported RDF format provided" + format));
        write(handler, model, options);
    }

    public void write(RDFHandler handler, DataModel model, Options options) {
        final Iterable<Namespace> namespaces = options.get(DataModelWriterOptions.NAMESPACES);
        // start comes first and the namespaces next, so prefixes are declared before any statement
        // uses them; end closes the output last.
        handler.start();
        namespaces.forEach(ns -> handler.namespace(ns.prefix(), ns.iri()));
        writeTypes(handler, model, options);
        // The model's own statements follow the declarations derived from its types.
        model.getStatements().forEach(handler::handle);
        handler.end();
    }

    private IRI getClassType(boolean useOWLTypes) {
        return useOWLTypes ? OWL.CLASS : RDFS.CLASS;
    }

    private IRI getPropertyType(Property prop, boolean useOWLTypes) {
        // With OWL types on, a property whose range is a class becomes owl:ObjectProperty, and one
        // with a datatype range or no range becomes owl:DatatypeProperty. For example, a property
        // ranging over xsd:string is a DatatypeProperty. With OWL types off, every property is
        // rdf:Property.
        return useOWLTypes ? prop.getRange().map(Type::isClass).orElse(false) ? OWL.OBJECTPROPERTY : OWL.DATATYPEPROPERTY : RDF.PROPERTY;
    }

    private IRI getDomainProperty(boolean useSchemaOrg) {
        return useSchemaOrg ? SchemaOrg.DOMAIN_INCLUDES : RDFS.DOMAIN;
    }

    private IRI getRangeProperty(boolean useSchemaOrg) {
        return useSchemaOrg ? SchemaOrg.RANGE_INCLUDES : RDFS.RANGE;
    }
    public void writeTypes(RDFHandler handler, DataModel model, Options options) {
        final boolean useOWLTypes = options.get(USE_OWL);
        final boolean useSchemaOrg = options.get(USE_SCHEMA_ORG);
        for (Type type : model.getTypes()) {
            // skip datatypes; owl:Thing itself is not written, only its properties
            if (type.isDatatype()) {
                continue;
            }
            // The type name is used directly as the class IRI.
            final IRI classIRI = Values.iri(type.getName());
            // owl:Thing is matched by its string form, the same name the parser gives as a default
            // domain.
            if (!type.getName().equals(OWL.THING.toString())) {
                writeTerm(handler, type, classIRI, getClassType(useOWLTypes));

                for (Type superType : type.getSupers()) {
                    handler.handle(Values.statement(classIRI, RDFS.SUBCLASSOF, Values.iri(superType.getName())));
                }
            }

            // Properties are written for every non-datatype, owl:Thing included, so properties
            // that defaulted to owl:Thing keep it as their domain.
            for (Property prop : type.getProperties()) {
                final IRI propIRI = Values.iri(prop.getName());
                writeTerm(handler, prop, propIRI, getPropertyType(prop, useOWLTypes));
                // Each property has exactly one domain, written as one domain statement.
                handler.handle(Values.statement(propIRI, getDomainProperty(useSchemaOrg), Values.iri(prop.getDomain().getName())));
                prop.getRange().ifPresent(range -> handler.handle(Values.statement(propIRI, getRangeProperty(useSchemaOrg), Values.iri(range.getName()))));
            }
        }
    }

    private void writeTerm(RDFHandler handler, Term term, IRI termIRI, IRI typeIRI) {
        // Writes the rdf:type statement, then one rdfs:label per label, then rdfs:comment if a
        // description exists.
        handler.handle(Values.statement(termIRI, RDF.TYPE, typeIRI));
        term.getLabels().forEach(label -> handler.handle(Values.statement(termIRI, RDFS.LABEL, Values.literal(label))));
        term.getDescription().ifPresent(desc -> handler.handle(Values.statement(termIRI, RDFS.COMMENT, Values.literal(desc))));
    }
}
