/*
 * Turns validation options into query text for the SHACL validator and holds the fixed SPARQL
 * templates those queries are built from. createValidateQuery writes a VALIDATE statement
 * directly. createValidateServiceQuery instead fills the parameter placeholder of the icv:validate
 * SERVICE templates, in either CONSTRUCT or SELECT form. Both paths use toStatements when
 * constraints are given, so inline shapes become RDF triples. toBindingSet maps one
 * ValidationResult onto the same variable names the service templates bind (severity, message,
 * shape, focusNode, path, valueNode, constraint, component).
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.shacl.SHACL;
import com.selrobex.drasator.icv.shacl.ShaclConstraint;
import com.selrobex.drasator.icv.shacl.ShaclWriter;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.query.hints.Toggle;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.OWL;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFWriters;
import com.drasator.stark.io.WriterOptions;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.impl.MapBindingSet;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * SHACL specific util methods.
 */
public class ShaclUtils {

    public static final List<String> VALIDATE_SERVICE_VARS = Vars.ALL;

    /**
     * The blank node _:serviceParams is a placeholder. createValidateServiceQuery appends
     * parameter predicate-object pairs after it and may insert constraint triples before it, so
     * the text must keep that exact token.
     */
    public static final String VALIDATE_SERVICE_CALL = "    SERVICE icv:validate {\n" +
      "      _:serviceParams\n" +
      "         icv:resultSeverity ?severity ;\n" +
      "         icv:resultMessage ?message ;\n" +
      "         icv:sourceShape ?shape ;\n" +
      "         icv:sourceConstraint ?constraint ;\n" +
      "         icv:sourceConstraintComponent ?component ;\n" +
      "         icv:focusNode ?focusNode ;\n" +
      "         icv:resultPath ?path ;\n" +
      "         icv:value ?valueNode ;\n" +
      "    }\n";

    /**
     * Wrapping body in OPTIONAL means a body with no rows still yields one row with ?result
     * unbound. ?conforms is then true, and the report carries only its conforms triple. Each
     * violating row gets a fresh bnode as ?result. The report bnode is keyed on now(), which
     * SPARQL evaluates once per query, so every row shares one report node.
     */
    public static String createValidateReportConstructQuery(String body) {
        return "PREFIX icv: <tag:drasator:api:icv:>\n" +
          "PREFIX sh: <http://www.w3.org/ns/shacl#> \n" +
          "CONSTRUCT {\n" +
          "    ?report a sh:ValidationReport ;\n" +
          "    sh:conforms ?conforms ;\n" +
          "    sh:result ?result .\n" +
          "    ?result \n" +
          "        a sh:ValidationResult ;\n" +
          "        sh:resultSeverity ?severity ;\n" +
          "        sh:resultMessage ?message ;\n" +
          "        sh:sourceShape ?shape ;\n" +
          "        sh:sourceConstraint ?constraint ;\n" +
          "        sh:sourceConstraintComponent ?component ;\n" +
          "        sh:focusNode ?focusNode ;\n" +
          "        sh:resultPath ?path ;\n" +
          "        sh:value ?valueNode ;\n" +
          "}\n" +
          "WHERE {\n" +
          "  OPTIONAL {\n" +
          body +
          "    BIND(bnode() as ?result)\n" +
          "  }\n" +
          "  BIND(!bound(?result) as ?conforms)\n" +
          "  BIND(bnode(sha1(str(now()))) as ?report)\n" +
          "}";
    }

    /**
     * Built once at class initialization from the shared service call, so it and
     * VALIDATE_SERVICE_SELECT bind the same variables.
     */
    public static final String VALIDATE_SERVICE_CONSTRUCT = createValidateReportConstructQuery(VALIDATE_SERVICE_CALL);

    /**
     * Returns the raw service rows without building a report, and uses the same _:serviceParams
     * placeholder as the CONSTRUCT form.
     */
    public static final String VALIDATE_SERVICE_SELECT = "PREFIX icv: <tag:drasator:api:icv:>\n" +
      "SELECT * {\n" +
      "    SERVICE icv:validate {\n" +
      "      _:serviceParams\n" +
      "         icv:resultSeverity ?severity ;\n" +
      "         icv:resultMessage ?message ;\n" +
      "         icv:sourceShape ?shape ;\n" +
      "         icv:sourceConstraint ?constraint ;\n" +
      "         icv:sourceConstraintComponent ?component ;\n" +
      "         icv:focusNode ?focusNode ;\n" +
      "         icv:resultPath ?path ;\n" +
      "         icv:value ?valueNode ;\n" +
      "    }\n" +
      "}";

    /**
     * SHACL predicates.
     */
    public static final Set<IRI> SHACL_PREDICATES = ImmutableSet.of(
        // target parameters
        SHACL.deactivated,
        SHACL.targetClass,
        SHACL.targetNode,
        SHACL.targetObjectsOf,
        SHACL.targetSubjectsOf,

        // core parameters
        SHACL.message,
        SHACL.severity,
        SHACL.conforms,
        SHACL.result,

        SHACL.shapesGraphWellFormed,
        SHACL.detail,
        SHACL.focusNode,
        SHACL.resultMessage,
        SHACL.resultPath,
        SHACL.resultSeverity,
        SHACL.sourceConstraint,
        SHACL.sourceShape,
        SHACL.sourceConstraintComponent,
        SHACL.value,
        SHACL.shapesGraph,
        SHACL.suggestedShapesGraph,
        SHACL.entailment,
        SHACL.path,
        SHACL.inversePath,
        SHACL.alternativePath,
        SHACL.zeroOrMorePath,
        SHACL.oneOrMorePath,
        SHACL.zeroOrOnePath,
        SHACL.parameter,
        SHACL.labelTemplate,
        SHACL.optional,
        SHACL.validator,
        SHACL.nodeValidator,
        SHACL.propertyValidator,
        SHACL.and,
        SHACL.closed,
        SHACL.ignoredProperties,
        SHACL.datatype,
        SHACL.disjoint,
        SHACL.equals,
        SHACL.hasValue,
        SHACL.in,
        SHACL.languageIn,
        SHACL.lessThan,
        SHACL.lessThanOrEquals,
        SHACL.maxCount,
        SHACL.maxExclusive,
        SHACL.maxInclusive,
        SHACL.maxLength,
        SHACL.minCount,
        SHACL.minExclusive,
        SHACL.minInclusive,
        SHACL.minLength,
        SHACL.node,
        SHACL.nodeKind,
        SHACL.not,
        SHACL.or,
        SHACL.flags,
        SHACL.pattern,
        SHACL.property,
        SHACL.qualifiedMaxCount,
        SHACL.qualifiedMinCount,
        SHACL.qualifiedValueShape,
        SHACL.qualifiedValueShapesDisjoint,
        SHACL.uniqueLang,
        SHACL.xone,
        SHACL.ask,
        SHACL.construct,
        SHACL.select,
        SHACL.update,
        SHACL.prefixes,
        SHACL.declare,
        SHACL.prefix,
        SHACL.namespace,
        SHACL.sparql,
        SHACL.defaultValue,
        SHACL.description,
        SHACL.group,
        SHACL.name,
        SHACL.order,
        SHACL.target,
        SHACL.returnType,
        SHACL.resultAnnotation,
        SHACL.annotationProperty,
        SHACL.annotationValue,
        SHACL.annotationVarName,
        SHACL.filterShape,
        SHACL.nodes,
        SHACL.intersection,
        SHACL.union,
        SHACL.expression,
        SHACL.rule,
        SHACL.condition,
        SHACL.subject,
        SHACL.predicate,
        SHACL.object,
        SHACL.js,
        SHACL.jsFunctionName,
        SHACL.jsLibrary,
        SHACL.jsLibraryURL,
        SHACL.customNamedGraphs,


        SHACL._class,
        SHACL._this,

        // rdf bits for SHACL lists
        RDF.FIRST,
        RDF.REST,

        // others
        OWL.IMPORTS
    );

    /**
     * SHACL classes.
     */
    public static final Set<IRI> SHACL_TYPES = ImmutableSet.of(
        RDFS.CLASS,
        OWL.CLASS
    );

    public static String createValidateQuery(Options theOptions) {
        StringBuilder mBuilder = new StringBuilder();
        // One renderer writes every term below, with pretty printing turned off because each term
        // is appended inline.
        TurtleValueWriter mTermRenderer = new TurtleValueWriter(Namespaces.DEFAULT, WriterOptions.defaults().set(WriterOptions.PRETTY_PRINT, false));
        if (theOptions.contains(ValidationOptions.TARGET_CLASS_SIMPLE)) {
            Toggle value = theOptions.is(ValidationOptions.TARGET_CLASS_SIMPLE) ? Toggle.ON : Toggle.OFF;
            mBuilder.append("#pragma simple.target ").append(value).append("\n");
        }

        mBuilder.append("VALIDATE");
        // isEmpty() is called on this collection later, so get must return a collection here,
        // possibly an empty one.
        Collection<Value> targetNodes = theOptions.get(ValidationOptions.NODES);
        for (Value targetNode : targetNodes) {
            mBuilder.append(" ").append(mTermRenderer.write(targetNode));
        }

        // GRAPH is emitted whenever the option is present, even when its collection yields no
        // IRIs.
        boolean containsTargetGraphs = theOptions.contains(ValidationOptions.GRAPHS);
        if (containsTargetGraphs) {
            mBuilder.append(" ").append("GRAPH");
            Collection<IRI> targetGraphs = theOptions.get(ValidationOptions.GRAPHS);
            for (IRI targetGraph : targetGraphs) {
                mBuilder.append(" ").append(mTermRenderer.write(targetGraph));
            }
        }

        // ALL is added only when there are no target nodes and the GRAPHS option is absent. Nodes
        // alone give "VALIDATE <n1> <n2>", and graphs alone give "VALIDATE GRAPH <g>".
        if (targetNodes.isEmpty() && !containsTargetGraphs) {
            mBuilder.append(" ALL");
        }

        Collection<Constraint> constraints = theOptions.get(ValidationOptions.CONSTRAINTS);
        Collection<IRI> shapes = theOptions.get(ValidationOptions.SHAPES);
        // Inline constraints take precedence: when any are given, shape IRIs only filter which
        // constraints are written, and SHAPE_GRAPHS is ignored.
        if (!constraints.isEmpty()) {
            mBuilder.append("\n");
            mBuilder.append("USING SHAPES {\n");
            // Each triple is written as "s p o ." on its own line inside the braces.
            Set<Statement> stmts = ShaclUtils.toStatements(constraints, shapes);
            for (Statement stmt : stmts) {
                mBuilder.append(mTermRenderer.write(stmt.subject()))
                  .append(" ")
                  .append(mTermRenderer.write(stmt.predicate()))
                  .append(" ")
                  .append(mTermRenderer.write(stmt.object()))
                  .append(" .\n");
            }
            mBuilder.append("}");
        }
        else if (!shapes.isEmpty()) {
            // Reached only with no constraints, so shapes are referenced by IRI and must already
            // be known to the validator.
            mBuilder.append("\n");
            mBuilder.append("USING SHAPES");
            for (IRI shape : shapes) {
                mBuilder.append(" ").append(mTermRenderer.write(shape));
            }
        }
        else if (theOptions.contains(ValidationOptions.SHAPE_GRAPHS)) {
            // Used only when neither constraints nor shape IRIs were given.
            mBuilder.append("\n");
            mBuilder.append("USING SHAPES")
              .append(" ")
              .append("GRAPH");
            Collection<IRI> shapeGraphs = theOptions.get(ValidationOptions.SHAPE_GRAPHS);
            for (IRI shapeGraph : shapeGraphs) {
                mBuilder.append(" ").append(mTermRenderer.write(shapeGraph));
            }
        }

        if (theOptions.contains(ValidationOptions.COUNT_LIMIT)) {
            int limit = theOptions.get(ValidationOptions.COUNT_LIMIT);
            // A limit of -1 means no LIMIT clause. Any other value, such as 5, appends "\nLIMIT
            // 5".
            if (limit != -1) {
                mBuilder.append("\n");
                mBuilder.append("LIMIT")
                  .append(" ")
                  .append(limit);
            }
        }

        if (theOptions.contains(ValidationOptions.COUNT_LIMIT_PER_SHAPE)) {
            int limit = theOptions.get(ValidationOptions.COUNT_LIMIT_PER_SHAPE);
            // Same rule as COUNT_LIMIT, so -1 leaves out the LIMIT PER SHAPE line.
            if (limit != -1) {
                mBuilder.append("\n");
                mBuilder.append("LIMIT PER SHAPE")
                  .append(" ")
                  .append(limit);
            }
        }

        return mBuilder.toString();
    }

    public static String createValidateServiceConstructQuery(Options theOptions) {
        return createValidateServiceQuery(VALIDATE_SERVICE_CONSTRUCT, theOptions);
    }

    public static String createValidateServiceSelectQuery(Options theOptions) {
        return createValidateServiceQuery(VALIDATE_SERVICE_SELECT, theOptions);
    }

    /**
     * Options are rendered as Turtle predicate-object pairs ending in ";\n". Appending them right
     * after _:serviceParams lets the template's own "icv:resultSeverity ?severity ;" lines
     * continue the same subject. With SHAPES holding one IRI, the result reads "_:serviceParams
     * icv:shape <S>;\n" followed by the template's pairs.
     */
    public static String createValidateServiceQuery(String template, Options theOptions) {
        StringBuilder sb = new StringBuilder();

        addServiceParam(sb, "icv:shape", theOptions, ValidationOptions.SHAPES);
        addServiceParam(sb, "icv:shapesGraph", theOptions, ValidationOptions.SHAPE_GRAPHS);
        addServiceParam(sb, "icv:dataGraph", theOptions, ValidationOptions.GRAPHS);
        addServiceParam(sb, "icv:targetNode", theOptions, ValidationOptions.NODES);

        Collection<Constraint> constraints = theOptions.get(ValidationOptions.CONSTRAINTS);
        // Constraints are serialized as N-Triples and placed before the placeholder, separated by
        // a blank line. The placeholder survives this replacement, so the parameter replacement
        // below still finds it.
        if (!constraints.isEmpty()) {
            Set<Statement> stmts = toStatements(constraints, theOptions.get(ValidationOptions.SHAPES));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            RDFWriters.write(out, RDFFormats.NTRIPLES, stmts);
            template = template.replace("_:serviceParams", out + "\n\n" + "_:serviceParams");
        }

        // The template holds _:serviceParams once at this point, so replace() adds the parameters
        // in exactly one place.
        return template.replace("_:serviceParams", "_:serviceParams " + sb);
    }

    /**
     * Values are joined with " , " between the parameter name and ";\n". Two target nodes a and b
     * give "icv:targetNode a , b;\n". An absent option adds nothing.
     */
    private static <T extends Value> void addServiceParam(StringBuilder sb, String param, Options options, Option<Collection<T>> option) {
        // Unlike createValidateQuery, this renderer keeps default writer options.
        TurtleValueWriter writer = new TurtleValueWriter(Namespaces.DEFAULT);

        if (options.contains(option)) {
            sb.append(options.get(option)
              .stream()
              .map(writer::write)
              .collect(Collectors.joining(" , ", param + " ", ";\n")));
        }
    }

    /**
     * Convert the provided validation result as a BindingSet (which could be
     * one of the output bindings for the SHACL service).
     */
    public static BindingSet toBindingSet(ValidationResult result) {
        // Each getter result goes through addProperty, so a null field leaves its variable unbound
        // rather than failing.
        MapBindingSet bindings = new MapBindingSet();
        addProperty(bindings, "severity", result.getSeverity());
        addProperty(bindings, "message", result.getMessage());
        addProperty(bindings, "shape", result.getShape());
        addProperty(bindings, "focusNode", result.getFocusNode());
        // The path is not a Value, so it is bound as a plain literal of its toString() form.
        if (result.getPath() != null) {
            addProperty(bindings, "path", Values.literal(result.getPath().toString()));
        }
        addProperty(bindings, "valueNode", result.getValueNode());
        addProperty(bindings, "constraint", result.getConstraint());
        addProperty(bindings, "component", result.getComponent());
        return bindings;
    }

    /**
     * Null values are skipped because an unbound variable is how an absent result field is
     * represented.
     */
    private static void addProperty(MapBindingSet bindings, String var, Value value) {
        if (value != null) {
            bindings.add(var, value);
        }
    }

    /**
     * Converts the specified {@link Constraint} to a set of RDF {@link Statement statements} for use in a SPARQL query.
     *
     * Only constraints whose shape IRI is in the specified {@code shapes} parameter are included; if {@code shapes} is empty, all are included.
     *
     * @param constraints the constraints to convert
     * @param shapes the shape identifiers, the constraints for which will be included in the output
     *
     * @return the statements which can be serialized as SHACL shapes
     */
    public static Set<Statement> toStatements(Collection<Constraint> constraints, Collection<IRI> shapes) {
        // A Set argument is used as it is. Any other collection is copied into a hash set so the
        // filter below gets hashed lookups.
        Set<IRI> shapeSet = shapes instanceof Set ? (Set<IRI>) shapes : Sets.newHashSet(shapes);

        ShaclWriter writer = new ShaclWriter();

        // Every constraint is cast to ShaclConstraint, so any other Constraint type throws
        // ClassCastException. An empty shapeSet keeps all shapes.
        constraints.stream()
                .map(ShaclConstraint.class::cast)
                .map(ShaclConstraint::getShape)
                .filter(shape -> shapeSet.isEmpty() || shapeSet.contains(shape.getResource()))
                .forEach(writer::writeShape);

        // Returns the statements the writer built up from every shape that passed the filter.
        return writer.getGraph().graph();
    }
}
