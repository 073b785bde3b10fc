/*
 * Builds shape objects from a collection of RDF statements and parses SHACL validation reports.
 * readShapes first indexes every statement by subject, then sends each statement through
 * processTriple, which dispatches on the predicate. For each subject it creates or reuses one
 * Shape through addShape and attaches targets, constraints, severity and message to it. The
 * object, objects, readPath and readPathList helpers all query the stmtsBySubject index, so they
 * work only after that index is filled. readReport refills the same index from report statements.
 * readShapes returns the internal shapes map itself, which the next readShapes call clears.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.common.base.ImmutableCollectors;
import com.selrobex.common.base.Objects2;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.AndConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ClassConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.ClosedConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.DatatypeConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.DisjointConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.EqualsConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.HasValueConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.InConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.LanguageInConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.LessThanConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.LessThanOrEqualsConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MaxCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MaxExclusiveConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MaxInclusiveConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MaxLengthComparisonConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MinCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MinExclusiveConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MinInclusiveConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.MinLengthComparisonConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NodeKindConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.NotConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.OrConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.PatternConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.QualifiedMaxCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.QualifiedMinCountConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.SparqlConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.UniqueLangConstraintComponent;
import com.selrobex.drasator.icv.shacl.ConstraintComponents.XoneConstraintComponent;
import com.drasator.stark.Graphs;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.OWL;
import com.drasator.stark.RDFLists;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.StatementPattern;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.impl.BooleanLiteral;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.HashMultimap;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Multimap;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Extract SHACL Core {@link Shape}s by interpreting an input RDF graph.
 */
public class ShaclReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShaclReader.class);

    /**
     * Statements grouped by subject. readShapes and readReport fill it, and every lookup helper
     * queries it. A HashMultimap stores an identical subject/statement pair once, and its
     * iteration order is unspecified.
     */
    private final Multimap<Resource, Statement> stmtsBySubject = HashMultimap.create();
    /**
     * One Shape per subject resource. addShape fills it lazily, so a resource referenced from
     * several statements always maps to the same Shape instance.
     */
    private final Map<Resource, Shape> shapes = Maps.newHashMap();

    public Map<Resource, Shape> readShapes(Collection<Statement> statements) {
        // Both maps are reset so that shapes and statements from an earlier call cannot leak into
        // this one; readReport may also have replaced the index.
        shapes.clear();
        stmtsBySubject.clear();

        Set<Value> unsupportedPredicates = Sets.newHashSet();

        // This indexing pass must finish before the processing pass below. addShape and the option
        // lookups query the index, so an sh:path or sh:qualifiedValueShape that appears later in
        // the input would otherwise be missed.
        for (Statement stmt : statements) {
            stmtsBySubject.put(stmt.subject(), stmt);

            if (stmt.predicate().equals(SHACL.parameter)) {
                // custom parameter, collect the path it declares
                object(stmt.object(), SHACL.path).ifPresent(unsupportedPredicates::add);
            }
        }

        for (Statement stmt : statements) {
            // Each statement is handled on its own, so one malformed triple does not stop the rest
            // from being read. A shape already created by addShape before the failure stays in the
            // map. For example, a parent shape whose sh:property object has no sh:path is still
            // created.
            try {
                processTriple(stmt, statements);
            }
            catch (Exception e) {
                // Failures caught here include ClassCastException when an object has the wrong RDF
                // kind and NoSuchElementException when a required companion property is absent.
                LOGGER.warn("Invalid SHACL statement: " + stmt, e);
            }
        }

        // Add any RDFS or OWL classes as implicit target class declarations.
        for (Shape shape : shapes.values()) {
            Resource shapeRes = shape.getResource();
            Collection<Statement> shapeTriples = stmtsBySubject.get(shapeRes);

            // Only resources that already became shapes during the processing pass are checked. A
            // class with no SHACL statements of its own does not get a shape.
            boolean isImplictTarget = Iterables.any(shapeTriples, statement -> statement.predicate().equals(RDF.TYPE) &&
                                                                               (statement.object().equals(RDFS.CLASS) || statement.object().equals(OWL.CLASS)));

            if (isImplictTarget) {
                // The shape targets its own class, so the instances of the class are validated
                // against the shape.
                shape.addTarget(Targets.classTarget((IRI) shapeRes));
            }
        }

        return shapes;
    }

    /**
     * Predicates that match no branch are ignored without any message. Every matched branch calls
     * addShape on the subject, so any subject with a recognised predicate becomes a shape. A cast
     * on an object of the wrong kind throws, and readShapes catches and logs the exception.
     */
    private void processTriple(Statement stmt, Collection<Statement> statements) {
        Resource shapeRes = stmt.subject();

        if (stmt.predicate().equals(SHACL.property)) {
            // property shape
            Shape shape = addShape(shapeRes);
            // addShape builds a PropertyShape only when the object has an sh:path statement. An
            // object without a path becomes a NodeShape, and this cast then fails after the parent
            // shape has already been registered.
            PropertyShape propertyShape = (PropertyShape) addShape(Objects2.castTo(stmt.object(),
                                                                                   Resource.class,
                                                                                   "Expected a resource for sh:property but found: ",
                                                                                   stmt.object()));
            shape.addPropertyShape(propertyShape);
        }
        else if (stmt.predicate().equals(SHACL.severity)) {
            // severity
            Shape shape = addShape(shapeRes);
            // Severity, message and deactivation are single values. When a subject has several
            // such statements, whichever is processed last overwrites the earlier ones.
            shape.setSeverity((IRI) stmt.object());
        }
        else if (stmt.predicate().equals(SHACL.message)) {
            Shape shape = addShape(shapeRes);
            shape.setMessage((Literal) stmt.object());
        }
        else if (stmt.predicate().equals(SHACL.deactivated)) {
            Shape shape = addShape(shapeRes);
            // Only an object equal to the boolean true literal deactivates the shape. Any other
            // object, including a non-boolean value, sets the flag to false.
            shape.setDeactivated(BooleanLiteral.TRUE.equals(stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.targetClass)) {
            // target class
            Shape shape = addShape(shapeRes);
            shape.addTarget(Targets.classTarget((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.targetNode)) {
            // target node
            Shape shape = addShape(shapeRes);
            shape.addTarget(Targets.nodeTarget(stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.targetSubjectsOf)) {
            // target subjects of
            Shape shape = addShape(shapeRes);
            shape.addTarget(Targets.subjectsOfTarget((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.targetObjectsOf)) {
            // target objects of
            Shape shape = addShape(shapeRes);
            shape.addTarget(Targets.objectsOfTarget((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL._class)) {
            // class constraint
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new ClassConstraintComponent((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.hasValue)) {
            // has value constraint
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new HasValueConstraintComponent(stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.datatype)) {
            // datatype constraint
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new DatatypeConstraintComponent((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.nodeKind)) {
            // node kind constraint
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new NodeKindConstraintComponent((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.minCount)) {
            // min count constraint
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MinCountConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.maxCount)) {
            // max count constraint
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MaxCountConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.qualifiedMinCount) || stmt.predicate().equals(SHACL.qualifiedMaxCount)) {
            // qualified min/max count constraint
            boolean isMin = stmt.predicate().equals(SHACL.qualifiedMinCount);

            // The minimum and maximum statements each look up sh:qualifiedValueShape on the same
            // subject. Because addShape caches shapes, both components share one argument Shape
            // instance.
            Shape shape = addShape(shapeRes);
            // A missing sh:qualifiedValueShape makes get() throw NoSuchElementException. If there
            // are several, findAny picks one of them in no defined order.
            Shape arg = addShape(object(shapeRes, SHACL.qualifiedValueShape, Resource.class).get());

            // When sh:qualifiedValueShapesDisjoint is absent, the value defaults to false.
            Boolean disjoint = object(shapeRes, SHACL.qualifiedValueShapesDisjoint, Literal.class)
                    .map(Literal::booleanValue)
                    .orElse(Boolean.FALSE);

            shape.addConstraint(isMin
                                ? new QualifiedMinCountConstraintComponent((Literal) stmt.object(), arg, disjoint)
                                : new QualifiedMaxCountConstraintComponent((Literal) stmt.object(), arg, disjoint));
        }
        else if (stmt.predicate().equals(SHACL.minInclusive)) {
            // min inclusive
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MinInclusiveConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.minExclusive)) {
            // min exclusive
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MinExclusiveConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.maxInclusive)) {
            // max inclusive
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MaxInclusiveConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.maxExclusive)) {
            // max exclusive
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MaxExclusiveConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.minLength)) {
            // min length
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MinLengthComparisonConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.maxLength)) {
            // max length
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new MaxLengthComparisonConstraintComponent((Literal) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.equals)) {
            // equals
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new EqualsConstraintComponent((IRI) stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.disjoint)) {
            // disjoint
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new DisjointConstraintComponent((IRI)stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.lessThan)) {
            // less than
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new LessThanConstraintComponent((IRI)stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.lessThanOrEquals)) {
            // less than or equals
            Shape shape = addShape(shapeRes);
            shape.addConstraint(new LessThanOrEqualsConstraintComponent((IRI)stmt.object()));
        }
        else if (stmt.predicate().equals(SHACL.pattern)) {
            // pattern
            Shape shape = addShape(shapeRes);
            // sh:flags is read from the same subject as sh:pattern. When it is absent, NO_FLAGS is
            // used; a non-literal value makes the cast throw.
            Literal flags = object(shapeRes, SHACL.flags).map(Literal.class::cast).orElse(PatternConstraintComponent.NO_FLAGS);

            shape.addConstraint(new PatternConstraintComponent((Literal) stmt.object(), flags));
        }
        else if (stmt.predicate().equals(SHACL.closed)) {
            // closed
            Shape shape = addShape(shapeRes);

            // The component is added even when sh:closed is false, and it carries that flag
            // instead of being skipped.
            final boolean isClosed = Literal.booleanValue((Literal) stmt.object());

            // sh:ignoredProperties is read as an RDF list from the full input collection. The raw
            // List cast treats every member as an IRI. With no such property the list is empty.
            List<IRI> ignoredProps = (List) object(shapeRes, SHACL.ignoredProperties)
                    .map(obj -> RDFLists.fromStatements((Resource) obj, statements))
                    .orElse(ImmutableList.of());

            shape.addConstraint(new ClosedConstraintComponent(isClosed, ignoredProps));
        }
        else if (stmt.predicate().equals(SHACL.uniqueLang)) {
            // unique lang
            Shape shape = addShape(shapeRes);

            final boolean isUnique = Literal.booleanValue((Literal) stmt.object());

            shape.addConstraint(new UniqueLangConstraintComponent(isUnique));
        }
        else if (stmt.predicate().equals(SHACL.in)) {
            // in
            Shape shape = addShape(shapeRes);

            // The list head is followed through rdf:first/rdf:rest statements in the collection
            // passed to readShapes. sh:languageIn below uses the same lookup.
            List<Value> values = RDFLists.fromStatements((Resource) stmt.object(), statements);

            shape.addConstraint(new InConstraintComponent(values));
        }
        else if (stmt.predicate().equals(SHACL.languageIn)) {
            // In Language
            Shape shape = addShape(shapeRes);

            List<Value> languages = RDFLists.fromStatements((Resource) stmt.object(), statements);

            shape.addConstraint(new LanguageInConstraintComponent(languages));
        }
        else if (stmt.predicate().equals(SHACL.node)) {
            // node
            Shape shape = addShape(shapeRes);
            // The referenced shape is registered even if it has no statements of its own. It then
            // becomes a NodeShape, unless it has an sh:path.
            Shape arg = addShape((Resource) stmt.object());

            shape.addConstraint(new NodeConstraintComponent(arg));
        }
        else if (stmt.predicate().equals(SHACL.sparql)) {
            // sparql
            Shape shape = addShape(shapeRes);

            Resource res = (Resource) stmt.object();

            // sh:select is required, and get() throws NoSuchElementException when it is missing.
            // The query text is the lexical form of the literal.
            String query = object(res, SHACL.select).map(Value::lex).get();

            // The namespace stream is lazy, so a conflicting prefix declaration throws only here,
            // during collect. When sh:prefixes is absent, the namespace list is empty.
            List<Namespace> namespaces = object(res, SHACL.prefixes)
                    .map(this::readNamespaces)
                    .orElse(Stream.empty())
                    .collect(ImmutableCollectors.toList());

            Literal message = Objects2.castTo(object(res, SHACL.message).orElse(null), Literal.class, "Message should be a literal");

            // Each named-graph value is turned into an IRI from its string form.
            Set<IRI> namedGraphs = objects(res, SHACL.customNamedGraphs)
                    .map(g -> Values.iri(g.toString()))
                    .collect(Collectors.toSet());

            shape.addConstraint(new SparqlConstraintComponent(res, query, namespaces, message, namedGraphs));
        }
        else if (stmt.predicate().equals(SHACL.not)) {
            // not
            Shape shape = addShape(shapeRes);

            Shape arg = addShape((Resource) stmt.object());

            shape.addConstraint(new NotConstraintComponent(arg));
        }
        else if (stmt.predicate().equals(SHACL.and)) {
            // and
            Shape shape = addShape(shapeRes);

            // Each member of the RDF list is registered as a shape, in list order. The or and xone
            // branches below build their argument lists the same way.
            List<Shape> args = RDFLists.fromStatements((Resource) stmt.object(), statements)
                                       .stream()
                                       .map(val -> addShape((Resource) val))
                                       .collect(Collectors.toList());

            shape.addConstraint(new AndConstraintComponent(args));
        }
        else if (stmt.predicate().equals(SHACL.or)) {
            // or
            Shape shape = addShape(shapeRes);

            List<Shape> args = RDFLists.fromStatements((Resource) stmt.object(), statements)
                                       .stream()
                                       .map(val -> addShape((Resource) val))
                                       .collect(Collectors.toList());

            shape.addConstraint(new OrConstraintComponent(args));
        }
        else if (stmt.predicate().equals(SHACL.xone)) {
            // xone
            Shape shape = addShape(shapeRes);

            List<Shape> args = RDFLists.fromStatements((Resource) stmt.object(), statements)
                                       .stream()
                                       .map(val -> addShape((Resource) val))
                                       .collect(Collectors.toList());

            shape.addConstraint(new XoneConstraintComponent(args));
        }
    }

    /**
     * Whether the new shape is a PropertyShape or a NodeShape is decided once, when it is first
     * created, by checking the index for an sh:path statement. Later statements never change that
     * kind. The orElse argument is always evaluated, but the NodeShape it builds is discarded when
     * a path exists.
     */
    private Shape addShape(Resource shapeRes) {
        Shape shape = shapes.get(shapeRes);
        if (shape == null) {
            shape = object(shapeRes, SHACL.path)
                    .map(pathRes -> (Shape) new PropertyShape(shapeRes, readPath(pathRes)))
                    .orElse(new NodeShape(shapeRes));

            shapes.put(shapeRes, shape);
        }
        return shape;
    }

    /**
     * The error message names the expected class, the actual class, the predicate's local name and
     * the value. It is formatted for each value present, before castTo runs.
     */
    private <T extends Value> Optional<T> object(Value subj, IRI pred, Class<T> cls) {
        final String msg = "Excepting a %s but found %s for sh:%s: %s";
        return object(subj, pred).map(v -> Objects2.castTo(v, cls, String.format(msg, cls.getSimpleName(), v.getClass().getSimpleName(), pred.localName(), v)));
    }

    /**
     * With several objects for the same predicate, the index's unspecified iteration order decides
     * which one is returned.
     */
    private Optional<Value> object(Value subj, IRI pred) {
        return objects(subj, pred).findAny();
    }

    private Stream<Value> objects(Value subj, IRI pred) {
        // castTo checks that the subject is a Resource, since only resources key the index.
        // Matching is then restricted to that subject's statements with the given predicate.
        Resource res = Objects2.castTo(subj, Resource.class, "Expecting a resource but found %s: %s", subj.getClass(), subj);
        return Graphs.matching(stmtsBySubject.get(res), StatementPattern.sp(res, pred))
                     .map(Statement::object);
    }

    private Collection<Statement> statementsBySubject(Value subj) {
        Resource res = Objects2.castTo(subj, Resource.class, "Expecting a resource but found %s: %s", subj.getClass(), subj);
        return stmtsBySubject.get(res);
    }

    /**
     * Starts a fresh visited set, so namespaces imported from other prefix resources are followed
     * from this resource.
     */
    public Stream<Namespace> readNamespaces(Value prefixes) {
        return readNamespaces(prefixes, Sets.newHashSet());
    }

    public Stream<Namespace> readNamespaces(Value prefixes, Set<Value> alreadyImported) {
        // The map is local to this call, so a prefix that clashes across resources linked by
        // owl:imports is not detected.
        Map<String, String> seen = Maps.newHashMap();

        Stream<Namespace> namespaces = objects(prefixes, SHACL.declare)
                .map(declaration -> {
                    // Each sh:declare entry needs both sh:prefix and sh:namespace. A missing one
                    // makes get() throw when the stream is consumed.
                    String prefix = object(declaration, SHACL.prefix).map(Value::lex).get();
                    String ns = object(declaration, SHACL.namespace).map(Value::lex).get();

                    String old = seen.put(prefix, ns);
                    // Namespaces that differ only in letter case count as the same declaration.
                    // Repeating the same prefix/namespace pair is allowed.
                    if (old != null && !old.equalsIgnoreCase(ns)) {
                        throw new IllegalArgumentException("Multiple declarations for prefix " + prefix);
                    }

                    return Values.namespace(prefix, ns);
                });

        // The current resource is marked as visited before its imports are followed. For example,
        // if A imports B and B imports A, reading A visits B, and B's import of A is then filtered
        // out, so the recursion ends.
        alreadyImported.add(prefixes);

        // The imported resources are read inside flatMap, so the recursion runs lazily, only while
        // the combined stream is consumed.
        Stream<Namespace> importedNamespaces = objects(prefixes, OWL.IMPORTS)
                .filter(theValue -> !alreadyImported.contains(theValue))
                .flatMap(theValue -> readNamespaces(theValue, alreadyImported));

        return Stream.concat(namespaces, importedNamespaces);
    }

    public PropertyPath readPath(Value path) {
        // A plain IRI is a single-predicate path. Anything else must be a path node with indexed
        // statements.
        if (path instanceof IRI) {
            return PropertyPaths.predicate((IRI) path);
        }

        // Only the first statement of the path node decides the path kind, and the index gives no
        // defined order. For example, a node [sh:inversePath ex:p] becomes
        // inverse(predicate(ex:p)).
        Iterator iterator = statementsBySubject(path).iterator();
        if (iterator.hasNext()) {
            Statement stmt = (Statement) iterator.next();

            if (stmt.predicate().equals(SHACL.inversePath)) {
                // The nested path is read recursively, so path kinds compose, for example an
                // inverse of a one-or-more path.
                return PropertyPaths.inverse(readPath(stmt.object()));
            }
            else if (stmt.predicate().equals(SHACL.zeroOrMorePath)) {
                return PropertyPaths.zeroOrMore(readPath(stmt.object()));
            }
            else if (stmt.predicate().equals(SHACL.zeroOrOnePath)) {
                return PropertyPaths.zeroOrOne(readPath(stmt.object()));
            }
            else if (stmt.predicate().equals(SHACL.oneOrMorePath)) {
                return PropertyPaths.oneOrMore(readPath(stmt.object()));
            }
            else if (stmt.predicate().equals(SHACL.alternativePath)) {
                return PropertyPaths.alternative(readPathList(stmt.object()));
            }
            else {
                // Any other first predicate, such as rdf:first, treats the node itself as the head
                // of an RDF list of sequence steps.
                return PropertyPaths.sequence(readPathList(path));
            }
        }

        // A non-IRI node with no statements in the index cannot be read as a path.
        throw new IllegalArgumentException("Invalid property path " + path);
    }

    private PropertyPath[] readPathList(Value path) {
        // Unlike processTriple, which takes the caller's collection, this reads the list from
        // every statement in the index. Each member is then parsed recursively with readPath.
        List<Value> list = RDFLists.fromStatements((Resource) path, stmtsBySubject.values());

        return list.stream().map(v -> readPath(v)).toArray(n -> new PropertyPath[n]);
    }

    /**
     * Parse a SHACL validation report from RDF statements.
     */
    public ValidationReport readReport(Iterable<Statement> statements) {
        return readReport(statements.iterator());
    }

    /**
     * Parse a SHACL validation report from RDF statements.
     */
    public ValidationReport readReport(Iterator<Statement> statements) {
        // Replacing the index leaves the shapes map untouched, but later path or option lookups
        // see only the report statements.
        stmtsBySubject.clear();
        statements.forEachRemaining((statement) -> stmtsBySubject.put(statement.subject(), statement));

        List<ValidationResult> results = Lists.newArrayList();

        // Each sh:result statement, from any subject, yields one result. Their order follows the
        // index's iteration and is not defined.
        for (Statement stmt : stmtsBySubject.values()) {
            if (stmt.predicate().equals(SHACL.result)) {
                Resource resource = (Resource) stmt.object();

                // Each missing result property becomes null. A value of the wrong RDF kind makes
                // its cast throw, and this method does not catch that exception.
                ValidationResult result = ValidationResult.builder()
                        .path(object(resource, SHACL.resultPath)
                                .map(this::readPath)
                                .orElse(null))
                        .focusNode(object(resource, SHACL.focusNode).orElse(null))
                        .valueNode(object(resource, SHACL.value).orElse(null))
                        .shape((Resource) object(resource, SHACL.sourceShape).orElse(null))
                        .constraint((Resource) object(resource, SHACL.sourceConstraint).orElse(null))
                        .component((IRI) object(resource, SHACL.sourceConstraintComponent).orElse(null))
                        .message((Literal) object(resource, SHACL.resultMessage).orElse(null))
                        .severity((IRI) object(resource, SHACL.resultSeverity).orElse(null))
                        .build();

                results.add(result);
            }
        }

        return new ValidationReport(results);
    }
}
