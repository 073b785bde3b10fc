/*
 * Turns a DataModel into SHACL shapes and streams them as RDF. The OutputStream entry point
 * resolves an RDF writer from the serialization format option and hands it to write(RDFHandler,
 * ...). That method first converts every type into shapes through write(DataModel, Options) and
 * serializes them with a ShaclWriter. It then emits namespaces, the shape statements and the
 * model's own statements between a single start() and end().
 */
package com.selrobex.drasator.icv;

import com.selrobex.common.base.Objects2;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ClassConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.DatatypeConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MaxCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MinCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeKind;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeKindConstraintComponent;
import com.selrobex.drasator.icv.shacl.NodeShape;
import com.selrobex.drasator.icv.shacl.PropertyPaths;
import com.selrobex.drasator.icv.shacl.PropertyShape;
import com.selrobex.drasator.icv.shacl.ShaclWriter;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.icv.shacl.Targets;
import com.drasator.model.DataModel;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelWriter;
import com.drasator.model.DataModelWriterOptions;
import com.drasator.model.Property;
import com.drasator.model.Type;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespace;
import com.drasator.stark.OWL;
import com.drasator.stark.Values;
import com.drasator.stark.io.FileFormat;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFHandler;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.vocabs.RDFS;

import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Lists;

public class ShaclDataModelWriter implements DataModelWriter {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShaclDataModelWriter.class);

    @Override
    public DataModelFormat getFormat() {
        return DataModelFormat.SHACL;
    }

    @Override
    public void write(OutputStream out, DataModel model, Options options) {
        // The format is required; without it checkNotNull throws a NullPointerException carrying
        // the message.
        FileFormat format = Preconditions.checkNotNull(options.get(DataModelWriterOptions.SERIALIZATION_FORMAT), "No serialization format provided");
        // Fails if the format is not an RDFFormat, and throws IllegalArgumentException when
        // RDFWriters offers no writer for it.
        RDFHandler handler = RDFWriters.to(out, Objects2.castTo(format, RDFFormat.class, "Not a valid RDF format: %s", format)).orElseThrow(() -> new IllegalArgumentException("Unsupported RDF format provided" + format));
        write(handler, model, options);
    }

    public void write(RDFHandler handler, DataModel model, Options options) {
        Iterable<Namespace> namespaces = options.get(DataModelWriterOptions.NAMESPACES);

        // Shapes are built and written to the ShaclWriter before handler.start(), so a failure
        // while converting the model leaves the handler untouched.
        List<Shape> shapes = write(model, options);

        ShaclWriter writer = new ShaclWriter();
        shapes.forEach(writer::writeShape);

        handler.start();

        // Caller namespaces are sent first, followed by the fixed prefixes used by SHACL output
        // and the model vocabulary.
        namespaces.forEach(ns -> handler.namespace(ns.prefix(), ns.iri()));
        handler.namespace("sh", "http://www.w3.org/ns/shacl#");
        handler.namespace("dc", "http://purl.org/dc/elements/1.1/");
        handler.namespace("model", "tag:drasator:api:model:");
        handler.namespace("dcat", "http://www.w3.org/ns/dcat#");
        handler.namespace("virtual", "virtual://");
        handler.namespace("dataService", "tag:drasator:api:model:dataService:");
        handler.namespace("serviceType", "tag:drasator:api:model:dataService:type:");

        // Shape statements come before the model's own statements, both inside the same start/end
        // pair.
        writer.getGraph()
              .graph()
              .forEach(handler::handle);

        model.getStatements().forEach(handler::handle);
        handler.end();
    }

    /**
     * Builds one NodeShape per non-datatype type other than owl:Thing, in the order getTypes()
     * returns them, each targeting instances of its own class. Supertypes become class constraints
     * on the node shape. Each property becomes a property shape on a fresh blank node whose path
     * is a single predicate.
     */
    public List<Shape> write(DataModel model, Options options) {
        List<Shape> shapes = Lists.newArrayList();

        for (Type type : model.getTypes()) {
            // owl:Thing is matched by comparing the type name with the IRI's string form.
            if (type.isDatatype() || type.getName().equals(OWL.THING.toString())) {
                continue;
            }
            IRI classIRI = Values.iri(type.getName());

            Shape shape = new NodeShape(classIRI);
            shape.addTarget(Targets.classTarget(classIRI));
            shapes.add(shape);

            // add super types
            for (Type superType : type.getSupers()) {
                shape.addConstraint(new ClassConstraintComponent(Values.iri(superType.getName())));
            }

            for (Property prop : type.getProperties()) {
                IRI propIRI =  Values.iri(prop.getName());
                PropertyShape propShape = new PropertyShape(Values.bnode(), PropertyPaths.predicate(propIRI));
                shape.addPropertyShape(propShape);

                // add range constraint
                Type range = prop.getRange().orElse(null);
                if (range != null) {
                    IRI rangeIRI = Values.iri(range.getName());
                    ConstraintComponent component;
                    // Range selection: rdfs:Literal gives nodeKind Literal, owl:Thing gives
                    // BlankNodeOrIRI, a datatype range gives a datatype constraint, and any other
                    // class gives a class constraint. A property with no range gets no range
                    // constraint.
                    if (rangeIRI.equals(RDFS.LITERAL)) {
                        component = new NodeKindConstraintComponent(NodeKind.LITERAL);
                    }
                    else if (rangeIRI.equals(OWL.THING)) {
                        component = new NodeKindConstraintComponent(NodeKind.BLANK_NODE_OR_IRI);
                    }
                    else {
                        component = range.isDatatype() ?
                                    new DatatypeConstraintComponent(rangeIRI) :
                                    new ClassConstraintComponent(rangeIRI);
                    }
                    propShape.addConstraint(component);
                }

                // add cardinality constraints
                if (prop.getMinCardinality().isPresent()) {
                    propShape.addConstraint(new MinCountConstraintComponent(prop.getMinCardinality().getAsInt()));
                }
                if (prop.getMaxCardinality().isPresent()) {
                    propShape.addConstraint(new MaxCountConstraintComponent(prop.getMaxCardinality().getAsInt()));
                }
            }
        }
        return shapes;
    }
}
