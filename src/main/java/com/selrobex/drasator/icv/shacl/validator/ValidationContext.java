/*
 * Holds the state for checking one shape: the query factory, the shape, the current focus node,
 * the violation collector, the value writer, and a set of shape resources that are currently being
 * validated. newContext builds a child context that shares the query factory, writer and shape set
 * and copies the parent's focus node as it is at that moment. pushShape and popShape bracket
 * nested validation, and a false result from pushShape shows that the shape is already in progress
 * higher up. Graph access always goes through SELECT queries with a fixed base IRI, and the value
 * node providers turn each ?value binding into a Constant. Class checks follow rdf:type and then
 * any number of rdfs:subClassOf steps.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.icv.shacl.PropertyPath;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.query.ReadQuery;
import com.drasator.stark.IRI;
import com.drasator.stark.OWL;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Set;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

import static com.selrobex.drasator.icv.shacl.PropertyPaths.predicate;
import static com.selrobex.drasator.icv.shacl.PropertyPaths.sequence;
import static com.selrobex.drasator.icv.shacl.PropertyPaths.zeroOrMore;

public class ValidationContext implements AutoCloseable {
    static Logger LOGGER = LoggerFactory.getLogger(ValidationContext.class);

    /**
     * Class membership path: rdf:type followed by zero or more rdfs:subClassOf steps. If x has
     * type A and A is a subclass of B, then checking x against B reaches B and succeeds.
     */
    private static final PropertyPath SHACL_TYPE = sequence(predicate(RDF.TYPE), zeroOrMore(predicate(RDFS.SUBCLASSOF)));

    final QueryFactory queryFactory;

    private final Shape shape;

    private Constant focusNode;

    /**
     * The same set object is passed to every context derived through newContext, so a shape pushed
     * in a child is seen by the parent and by sibling contexts.
     */
    private final Set<Resource> seenShapes;

    private final ViolationsCollector collector;

    private final TurtleValueWriter valueWriter;

    /**
     * Root context: it starts with an empty shape set and has no focus node until focus is called.
     */
    ValidationContext(QueryFactory theQueryFactory, Shape theShape, ViolationsCollector theCollector, TurtleValueWriter theWriter) {
        queryFactory = theQueryFactory;
        shape = theShape;
        valueWriter = theWriter;
        seenShapes = Sets.newHashSet();
        collector = theCollector;
    }

    /**
     * Child context: the focus node is copied, not shared, so a later call to focus on either
     * context leaves the other unchanged.
     */
    ValidationContext(ValidationContext theContext,
                      Shape theShape,
                      ViolationsCollector theCollector) {
        queryFactory = theContext.queryFactory;
        seenShapes = theContext.seenShapes;
        focusNode = theContext.getFocusNode();
        shape = theShape;
        valueWriter = theContext.getWriter();
        collector = theCollector;
    }

    @Override
    public void close() {
        // ignore
    }

    /**
     * Returns false when the shape's resource is already in the shared set, which lets a caller
     * stop recursion into a shape that is already being validated. A true result must be matched
     * by popShape.
     */
    boolean pushShape() {
        return seenShapes.add(shape.getResource());
    }

    /**
     * The set keeps no counts, so call this only after pushShape returned true; otherwise it drops
     * the entry that the outer validation added.
     */
    void popShape() {
        seenShapes.remove(shape.getResource());
    }

    public TurtleValueWriter getWriter() {
        return valueWriter;
    }

    /**
     * The child reports into the same collector as this context.
     */
    ValidationContext newContext(Shape shape) {
        return newContext(shape, collector);
    }

    ValidationContext newContext(Shape theShape,
                                 ViolationsCollector theCollector) {
        return new ValidationContext(this, theShape, theCollector);
    }

    void addResult(ValidationResult result) {
        collector.collect(result);
    }

    public boolean isFull() {
        return collector.isFull();
    }

    public boolean isViolationLimitPerShapeExceeded() {
        return collector.isViolationLimitPerShapeExceeded();
    }

    public Shape getShape() {
        return shape;
    }

    /**
     * Changes this context and returns it for chaining. Children created earlier keep the focus
     * node they copied.
     */
    public ValidationContext focus(Constant node) {
        focusNode = node;
        return this;
    }

    public Constant getFocusNode() {
        return focusNode;
    }

    /**
     * Relative IRIs in the query resolve against the fixed base IRI. The query is returned without
     * being run, so the caller can bind parameters first.
     */
    public ReadQuery<SelectQueryResult> select(String query) {
        return queryFactory
                .select(query, "http://api.drasator.com/");
    }

    /**
     * Runs the query at once, and the caller must close the result.
     */
    public SelectQueryResult execute(String query) {
        return queryFactory
                .select(query, "http://api.drasator.com/")
                .execute();
    }

    /**
     * owl:Thing and owl:Nothing get dedicated checkers that need no query, while every other class
     * is matched through SHACL_TYPE.
     */
    ClassCheckValidator getClassChecker(IRI theClass) {
        if (theClass.equals(OWL.THING)) {
            return ClassCheckValidator.forThing();
        }
        else if (theClass.equals(OWL.NOTHING)) {
            return ClassCheckValidator.forNothing();
        }
        else {
            return getSimpleClassChecker(theClass, SHACL_TYPE);
        }
    }

    /**
     * The checker walks the nodes reached from the instance along the path and returns true at the
     * first node equal to theClass, and false when the walk finds nothing. try-with-resources
     * closes the iterator on the early return as well.
     */
    ClassCheckValidator getSimpleClassChecker(IRI theClass, PropertyPath thePath) {
        return new ClassCheckValidator() {
            @Override
            public boolean validate(Constant theInstance) {
                try (CloseableIterator<Constant> aTypes = getValueNodesProvider(thePath).getValueNodes(theInstance)) {
                    while (aTypes.hasNext()) {
                        Constant aType = aTypes.next();
                        if (aType.getValue().value().equals(theClass)) {
                            return true;
                        }
                    }
                    return false;
                }
            }

            @Override
            public void close() {
            }
        };
    }

    private CloseableIterator<Value> getObjects(Resource subject, PropertyPath path) {
        // The subject is bound as a query parameter and the path's string form fills the
        // predicate position.
        String query = "SELECT * { ?subject " + path + " ?value }";
        return CloseableIterator.toCloseable(select(query)
                                                     .parameter("subject", subject)
                                                     .execute()
                                                     .stream()
                                                     .map(binding -> binding.get("value")));
    }

    /**
     * ?this is bound to the value of the context's current focus node. Each result row passes its
     * ?path and ?value bindings to the consumer, and the result is closed after the last row.
     */
    SPARQLChecker getSPARQLChecker(String theQueryString, Set<IRI> theNamedGraphs) {
        return new SPARQLChecker() {
            @Override
            public void validate(Constant theThis, BiConsumer<Value, Value> theViolationsConsumer) {
                Query<SelectQueryResult> query = select(theQueryString)
                        .parameter("this", focusNode.getValue().value());
                try (SelectQueryResult queryResults = query.execute()) {
                    while (queryResults.hasNext()) {
                        BindingSet bindings = queryResults.next();
                        theViolationsConsumer.accept(bindings.get("path"), bindings.get("value"));
                    }
                }
            }

            @Override
            public void close() {
                
            }
        };
    }

    /**
     * Wraps the single predicate as a one-step path.
     */
    Set<Value> getObjectSet(Constant subject, IRI predicate) {
        return getObjectSet(subject, predicate(predicate));
    }

    /**
     * Collects the values into an immutable set, so duplicate objects collapse into one entry, and
     * no match gives an empty set.
     */
    private Set<Value> getObjectSet(Constant subject, PropertyPath path) {
        ValueNodesProvider aProvider = getValueNodesProvider(path);
        ImmutableSet.Builder<Value> aValues = ImmutableSet.builder();
        try (CloseableIterator<Constant> aObjects = aProvider.getValueNodes(subject)) {
            while (aObjects.hasNext()) {
                aValues.add(aObjects.next().getValue().value());
            }
        }
        return aValues.build();
    }

    private CloseableIterator<Value> getValues(String query, String var) {
        return CloseableIterator.toCloseable(execute(query)
                                                     .stream()
                                                     .map(binding -> binding.get(var)));
    }

    /**
     * Each call to getValueNodes runs a fresh getObjects query. The focus node's value is cast to
     * Resource, so it must be a resource, and every result value is wrapped as a Constant.
     */
    public ValueNodesProvider getValueNodesProvider(PropertyPath path) {
        return new ValueNodesProvider() {
            @Override
            public CloseableIterator<Constant> getValueNodes(Constant focusNode) {
                return CloseableIterator.map(getObjects((Resource) focusNode.getValue().value(), path),
                                             value -> Expressions.constant(value, -3L));
            }

            @Override
            public void close() {
            }
        };
    }
}
