/*
 * Turns Shape objects into RDF statements collected in a GraphBuilder. writeShape writes the
 * shape's type, targets, deactivation flag, path, name, description, severity and message. It then
 * hands each constraint to that constraint's own toRDF together with this writer, and recurses
 * into nested property shapes. The graph is kept across calls, so several shapes accumulate in one
 * graph that getGraph returns.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.drasator.icv.shacl.ConstraintComponents.ConstraintComponent;
import com.selrobex.drasator.icv.shacl.Targets.ClassTarget;
import com.selrobex.drasator.icv.shacl.Targets.Target;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.BooleanLiteral;
import com.drasator.stark.util.GraphBuilder;
import com.drasator.stark.util.ResourceBuilder;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

/**
 * Write SHACL Core {@link Shape}s to an RDF graph.
 */
public class ShaclWriter {

    private final GraphBuilder graph;

    public ShaclWriter() {
        this(new GraphBuilder());
    }

    public ShaclWriter(GraphBuilder theGraph) {
        graph = theGraph;
    }

    public void writeShape(Shape shape) {
        ResourceBuilder shapeRes = graph.resource(shape.getResource());

        // Only node shapes get their type written here. A property shape is written without any
        // rdf:type statement.
        if (shape instanceof NodeShape) {
            shapeRes.addProperty(RDF.TYPE, shape.getType());
        }

        for (Target target : shape.getTargets()) {
            // A class target that points at the shape's own resource is written back as the shape
            // being an rdfs:Class. ShaclReader turns that form into the same class target again.
            if (target instanceof ClassTarget && ((ClassTarget) target).getTargetClass().equals(shape.getResource())) {
                // implicit
                shapeRes.addProperty(RDF.TYPE, RDFS.CLASS);
            }
            else {
                target.toRDF(shapeRes);
            }
        }

        if (shape.isDeactivated()) {
            shapeRes.addProperty(SHACL.deactivated, BooleanLiteral.TRUE);
        }

        if (shape instanceof PropertyShape) {
            PropertyShape prop = (PropertyShape) shape;
            // The path is written as statements about the shape resource, and nested path nodes go
            // through graph::add.
            PropertyPaths.writePath(graph::add, shapeRes.subject(), SHACL.path, prop.getPath());
            addProperty(shapeRes, SHACL.name, prop.getName());
            addProperty(shapeRes, SHACL.description, prop.getDescription());
        }

        addProperty(shapeRes, SHACL.severity, shape.getSeverity());
        addProperty(shapeRes, SHACL.message, shape.getMessage());

        for (ConstraintComponent component : shape.getConstraints()) {
            component.toRDF(shapeRes, this);
        }

        // The parent links to each property shape first, and the property shape's own statements
        // are then written recursively. A property shape shared by several parents is written once
        // for each parent.
        for (PropertyShape property : shape.getPropertyShapes()) {
            shapeRes.addProperty(SHACL.property, property.getResource());
            writeShape(property);
        }
    }

    /**
     * Null values add nothing. A non-null string is written as a plain literal.
     */
    private void addProperty(ResourceBuilder resource, IRI property, String value) {
        if (value != null) {
            resource.addProperty(property, Values.literal(value));
        }
    }

    private void addProperty(ResourceBuilder resource, IRI property, Value value) {
        if (value != null) {
            resource.addProperty(property, value);
        }
    }

    public GraphBuilder getGraph() {
        return graph;
    }
}
