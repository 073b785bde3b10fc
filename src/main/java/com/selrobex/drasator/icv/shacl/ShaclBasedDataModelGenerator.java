/*
 * Builds a data model from SHACL shapes. Each shape with a class target becomes a type whose
 * supertypes come from its sh:class and sh:node constraints. Property shapes with a plain
 * predicate path become properties, with ranges and cardinalities inferred from their constraints.
 * When shapes are read from statements, the statements flagged as metadata by namespace, together
 * with the property-shape statements they hang off, are kept and copied into the model after all
 * types are built.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.common.base.Bool;
import com.selrobex.common.base.Options;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ClassConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ComparisonConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.DatatypeConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.HasValueConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.InConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.LanguageInConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.LengthComparisonConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MaxCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MinCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeKindConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.UniqueLangConstraintComponent;
import com.selrobex.drasator.icv.shacl.PropertyPaths.PredicatePath;
import com.drasator.model.DataModelBuilder;
import com.drasator.model.DataModelBuilder.PropertyBuilder;
import com.drasator.model.DataModelBuilder.TypeBuilder;
import com.drasator.model.DataModelFormat;
import com.drasator.model.DataModelGenerator;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.OWL;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Optional;
import shadow.com.google.common.google.common.collect.FluentIterable;
import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.Multimap;

import static com.selrobex.common.base.Bool.TRUE;
import static com.selrobex.common.base.Bool.UNKNOWN;
import static com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeKind.LITERAL;
import static shadow.com.google.common.google.common.collect.Sets.newHashSet;

/**
 * Generate a data model from a SHACL constraint set.
 */
public class ShaclBasedDataModelGenerator implements DataModelGenerator {

    private final static Logger LOGGER = LoggerFactory.getLogger(ShaclBasedDataModelGenerator.class);

    private final Iterable<Shape> shapes;

    /**
     * Holds statements copied unchanged into the model by generate; it is empty when shapes are
     * passed in directly.
     */
    private final Set<Statement> metadata;

    public ShaclBasedDataModelGenerator(final Iterable<Shape> theShapes) {
        shapes = theShapes;
        metadata = Collections.emptySet();
    }

    /**
     * Read shapes from some statements. Statements with a metadata predicate (namespace tag:drasator:api:model: or
     * http://purl.org/dc/elements/1.1/) or a metadata object (namespace http://www.w3.org/ns/prov#,
     * tag:drasator:api:model: or http://www.w3.org/ns/dcat#) are preserved in the data model.
     */
    public ShaclBasedDataModelGenerator(final Set<Statement> statements) {
        ShaclReader shaclReader = new ShaclReader();
        // Only the shapes, which are the values of the reader's map, are kept; the statement set
        // is then scanned again to find metadata.
        shapes = shaclReader.readShapes(statements).values();
        metadata = readMetadata(statements);
    }

    @Override
    public DataModelFormat getFormat() {
        return DataModelFormat.SHACL;
    }

    @Override
    public DataModelBuilder generate(final DataModelBuilder model, final Options theOpts) {
        for (Shape shape : shapes) {
            // Passing no default type means a top-level shape without a class target produces
            // nothing; such a shape contributes only when a typed shape reaches it through
            // sh:node.
            createType(model, shape, null);
        }
        // Metadata is added after every type is built, and the same builder is returned.
        metadata.forEach(model::addStatement);
        return model;
    }

    /**
     * Get class given in a class target of the shape
     */
    private Optional<IRI> getClassTarget(final Shape shape) {
        // When a shape has several class targets, the first in the shape's target order wins; the
        // result is absent if there is none.
        return FluentIterable.from(shape.getTargets())
                .filter(Targets.ClassTarget.class)
                .transform(Targets.ClassTarget::getTargetClass)
                .first();
    }

    /**
     * Get class given in Target in a shape or specified by sh:class in constraints.
     */
    private Optional<IRI> getClassTarget(final NodeConstraintComponent constraint) {
        Shape shape = constraint.getArg();
        // A class target on the referenced shape takes precedence over its sh:class constraints;
        // the fallback is computed even when a target exists, because Optional.or receives a
        // value.
        return getClassTarget(shape).or(FluentIterable.from(shape.getConstraints())
                .filter(ClassConstraintComponent.class)
                .transform(ClassConstraintComponent::getClassIRI)
                .first());
    }

    /**
     * Create a new type from a shape. If the given shape does not specify a class in the Target,
     * return the existing defaultType builder. This handles the case where a sh:node constraint is used.
     * Also handles when a class is specified in constraints with sh:class.
     */
    private TypeBuilder createType(final DataModelBuilder model, final Shape shape, final TypeBuilder defaultType) {
        final Optional<IRI> target = getClassTarget(shape);
        final TypeBuilder type;
        // Without a class target, the shape's constraints and properties are merged into
        // defaultType, so an untyped sh:node shape adds its properties to the type that references
        // it.
        if (! target.isPresent()) {
            // Return null if there is no class target and no default type
            if (defaultType == null) {
                return null;
            }
            type = defaultType;
        }
        else {
            final String name = target.get().toString();
            // The type is named by the IRI's string form, and newClass is called once per shape,
            // so two shapes targeting the same class both pass the same name.
            type = model.newClass(name);
        }

        // Handle sh:class and sh:node constraints
        for (ConstraintComponent constraint : shape.getConstraints()) {
            if (constraint instanceof NodeConstraintComponent) {
                NodeConstraintComponent nodeConstraint = (NodeConstraintComponent) constraint;
                Optional<IRI> nodeType = getClassTarget(nodeConstraint);
                if (nodeType.isPresent()) {
                    // A node shape that has a class becomes a supertype instead of being expanded.
                    type.addSuper(nodeType.get().toString());
                }
                else {
                    // The untyped node shape is expanded into the current type; the call returns
                    // that same builder, so its result is not needed.
                    createType(model, nodeConstraint.getArg(), type);
                }
            }
            else if (constraint instanceof ClassConstraintComponent) {
                IRI classIRI = ((ClassConstraintComponent)constraint).getClassIRI();
                type.addSuper(classIRI.toString());
            }
        }

        for (PropertyShape propertyShape : shape.getPropertyShapes()) {
            final PropertyPath path = propertyShape.getPath();
            // A property shape with any other path, such as an inverse or a sequence, adds no
            // property.
            if (path instanceof PredicatePath) {
                final String prop = ((PredicatePath) path).getPredicate().toString();
                final PropertyBuilder builder = type.newProperty(prop);
                // range holds an explicit class or datatype, while datatype records what other
                // constraints imply about literal values and is used only when no range is found.
                String range = null;
                Bool datatype = UNKNOWN;
                for (ConstraintComponent c : propertyShape.getConstraints()) {
                    if (c instanceof ClassConstraintComponent) {
                        // sh:class and sh:datatype both overwrite range, so when both are present
                        // the later constraint in iteration order wins.
                        range = ((ClassConstraintComponent) c).getClassIRI().toString();
                    }
                    else if (c instanceof DatatypeConstraintComponent) {
                        range = ((DatatypeConstraintComponent) c).getDatatypeIRI().toString();
                        // A datatype range is also registered as a datatype in the model.
                        model.newDatatype(range);

                    }
                    else if (c instanceof NodeConstraintComponent) {
                        // sh:node sets the range only if no earlier constraint did, and a later
                        // sh:class or sh:datatype still overrides it.
                        if (range == null) {
                            final Optional<IRI> rangeType = getClassTarget((NodeConstraintComponent) c);
                            if (rangeType.isPresent()) {
                                range = rangeType.get().toString();
                            }
                        }
                    }
                    else if (c instanceof MinCountConstraintComponent) {
                        builder.minCardinality(Literal.intValue(((MinCountConstraintComponent) c).getCount()));
                    }
                    else if (c instanceof MaxCountConstraintComponent) {
                        builder.maxCardinality(Literal.intValue(((MaxCountConstraintComponent) c).getCount()));
                    }
                    else if (c instanceof ComparisonConstraintComponent ||
                            c instanceof LengthComparisonConstraintComponent ||
                            c instanceof LanguageInConstraintComponent ||
                            c instanceof UniqueLangConstraintComponent) {
                        // these constraints imply literal values
                        datatype = TRUE;
                    }
                    else if (c instanceof NodeKindConstraintComponent) {
                        // Each of these constraints replaces the earlier verdict instead of
                        // combining with it, so the last one in iteration order decides.
                        datatype = Bool.valueOf(((NodeKindConstraintComponent) c).getNodeKind() == LITERAL);
                    }
                    else if (c instanceof HasValueConstraintComponent) {
                        datatype = Bool.valueOf(((HasValueConstraintComponent) c).getValue() instanceof Literal);
                    }
                    else if (c instanceof InConstraintComponent) {
                        // allMatch is true for an empty sh:in list, so an empty list marks the
                        // property as a literal.
                        datatype = Bool.valueOf(((InConstraintComponent) c).getValues().stream().allMatch(v -> v instanceof Literal));
                    }
                }

                // For example, a property with only sh:minLength has no range but datatype TRUE,
                // which gives rdfs:Literal; sh:in with one IRI and one literal gives FALSE and so
                // owl:Thing; with neither kind of constraint no range is set.
                if (range == null && datatype.isKnown()) {
                    IRI rangeIRI = datatype.isTrue() ? RDFS.LITERAL : OWL.THING;
                    range = rangeIRI.toString();
                }

                if (range != null) {
                    builder.range(range);
                }
            }
        }
        return type;
    }

    private HashSet<Statement> readMetadata(final Set<Statement> statements) {
        final HashSet<Statement> metadata = newHashSet();

        // Indexes statements by subject so the statements about a metadata statement's subject can
        // be looked up without a rescan.
        Multimap<Resource, Statement> stmtsBySubject = HashMultimap.create();

        statements.forEach(stmt -> stmtsBySubject.put(stmt.subject(), stmt));

        for (Statement stmt : statements) {
            if (isMetadataPredicate(stmt) || isMetadataObject(stmt)) {
                metadata.add(stmt);
                // Add metadata statements about paths and such
                final Collection<Statement> subjStmts = stmtsBySubject.get(stmt.subject());
                // A subject that has sh:path is treated as a property shape. To keep the metadata
                // attached to it, the sh:property links pointing at it and its own sh:path,
                // sh:datatype and sh:class statements are kept too; the sh:property scan runs over
                // all statements for each such metadata statement.
                if (subjStmts.stream().anyMatch(s -> s.predicate().equals(SHACL.path))) {
                    // add property statement too
                    statements
                            .stream()
                            .filter(s -> s.predicate().equals(SHACL.property) && s.object().equals(stmt.subject()))
                            .forEach(metadata::add);
                    subjStmts
                            .stream()
                            .filter(s -> s.predicate().equals(SHACL.path) || s.predicate().equals(SHACL.datatype) || s.predicate().equals(SHACL._class))
                            .forEach(metadata::add);
                }
            }
        }

        // Statements matched more than once appear only once, because the result is a set.
        return metadata;
    }

    private boolean isMetadataPredicate(final Statement stmt) {
        String namespace = stmt.predicate().namespace();
        // Requires an exact string match on the predicate's namespace, so an IRI in a longer
        // namespace under these prefixes does not count.
        return namespace.equals("tag:drasator:api:model:")
                || namespace.equals("http://purl.org/dc/elements/1.1/");
    }

    private boolean isMetadataObject(final Statement stmt) {
        if (stmt.object() instanceof IRI) {
            String namespace = ((IRI) stmt.object()).namespace();
            return namespace.equals("http://www.w3.org/ns/prov#")
                    || namespace.equals("tag:drasator:api:model:")
                    || namespace.equals("http://www.w3.org/ns/dcat#");
        }
        // A literal or blank-node object never counts as a metadata object.
        return false;
    }

}
