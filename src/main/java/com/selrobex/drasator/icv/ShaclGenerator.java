/*
 * Translates OWL schema axioms into SHACL node and property shapes. Statements are read as schema
 * axioms and filtered, then each axiom is passed through one AxiomVisitor, which builds one or two
 * top-level shapes per axiom and collects them in order. Class expressions are turned into
 * untargeted shapes by the EntityVisitor, which walks nested expressions recursively, while the
 * subclass side of an axiom is turned into SHACL targets by a fresh TargetGenerator. The static
 * helpers at the end build blank-node shapes, property paths, IRIs and literals, and merge nested
 * shapes into their parent. Any axiom or expression outside the handled forms raises
 * UnsupportedOperationException, which ends the whole conversion.
 */
package com.selrobex.drasator.icv;

import com.clarkparsia.pellet.api.io.OntologyReaderOptions;
import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.TermCollection;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.clarkparsia.pellet.api.term.axiom.DataFunctional;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.DisjointClasses;
import com.clarkparsia.pellet.api.term.axiom.DisjointDataProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.DisjointProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentClasses;
import com.clarkparsia.pellet.api.term.axiom.EquivalentDataProperties;
import com.clarkparsia.pellet.api.term.axiom.EquivalentObjectProperties;
import com.clarkparsia.pellet.api.term.axiom.Functional;
import com.clarkparsia.pellet.api.term.axiom.ObjectFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectInverseFunctional;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyRange;
import com.clarkparsia.pellet.api.term.axiom.PropertyDomain;
import com.clarkparsia.pellet.api.term.axiom.PropertyRange;
import com.clarkparsia.pellet.api.term.axiom.SubClassOf;
import com.clarkparsia.pellet.api.term.axiom.UnaryObjectPropertyAxiom;
import com.clarkparsia.pellet.api.term.builtins.Types;
import com.clarkparsia.pellet.api.term.entity.AllRestriction;
import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.DataAll;
import com.clarkparsia.pellet.api.term.entity.DataCardinality;
import com.clarkparsia.pellet.api.term.entity.DataHasValue;
import com.clarkparsia.pellet.api.term.entity.DataMax;
import com.clarkparsia.pellet.api.term.entity.DataMin;
import com.clarkparsia.pellet.api.term.entity.DataOneOf;
import com.clarkparsia.pellet.api.term.entity.DataSome;
import com.clarkparsia.pellet.api.term.entity.HasValue;
import com.clarkparsia.pellet.api.term.entity.InverseObjectProperty;
import com.clarkparsia.pellet.api.term.entity.Literal;
import com.clarkparsia.pellet.api.term.entity.NamedClass;
import com.clarkparsia.pellet.api.term.entity.NamedDataProperty;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.entity.NamedObjectProperty;
import com.clarkparsia.pellet.api.term.entity.NamedProperty;
import com.clarkparsia.pellet.api.term.entity.ObjectAll;
import com.clarkparsia.pellet.api.term.entity.ObjectAnd;
import com.clarkparsia.pellet.api.term.entity.ObjectCardinality;
import com.clarkparsia.pellet.api.term.entity.ObjectHasValue;
import com.clarkparsia.pellet.api.term.entity.ObjectMax;
import com.clarkparsia.pellet.api.term.entity.ObjectMin;
import com.clarkparsia.pellet.api.term.entity.ObjectNot;
import com.clarkparsia.pellet.api.term.entity.ObjectOneOf;
import com.clarkparsia.pellet.api.term.entity.ObjectOr;
import com.clarkparsia.pellet.api.term.entity.ObjectPropertyList;
import com.clarkparsia.pellet.api.term.entity.ObjectSome;
import com.clarkparsia.pellet.api.term.entity.OneOf;
import com.clarkparsia.pellet.api.term.entity.Property;
import com.clarkparsia.pellet.api.term.entity.PropertyExpression;
import com.clarkparsia.pellet.api.term.entity.QualifiedRestriction;
import com.clarkparsia.pellet.api.term.entity.SomeRestriction;
import com.clarkparsia.pellet.api.term.entity.Type;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitor;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.selrobex.common.base.Objects2;
import com.selrobex.drasator.icv.shacl.ConstraintComponents;
import com.selrobex.drasator.icv.shacl.NodeShape;
import com.selrobex.drasator.icv.shacl.PropertyPath;
import com.selrobex.drasator.icv.shacl.PropertyPaths;
import com.selrobex.drasator.icv.shacl.PropertyShape;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.icv.shacl.Targets;
import com.selrobex.drasator.reasoning.ReasoningUtils;
import com.drasator.stark.IRI;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

public class ShaclGenerator {

    /**
     * Convert OWL2DL statements into SHACL shapes
     */
    public static List<Shape> convertStatements(Iterable<Statement> statements) {
        // Axioms are read with schema scope, and only those accepted by the constraint filter
        // reach the visitor.
        Iterable<Axiom> axioms = Sets.filter(ReasoningUtils.convertToAxioms(statements, OntologyReaderOptions.Scope.SCHEMA), new AxiomConstraintFilter());

        return convertAxioms(axioms);
    }

    /**
     * One visitor is shared by all axioms, so the returned list holds their shapes in iteration
     * order. An unsupported axiom throws part way through, and no list is returned.
     */
    public static List<Shape> convertAxioms(Iterable<Axiom> axioms) {

        AxiomVisitor visitor = new AxiomVisitor();

        for (Axiom axiom : axioms) {
            axiom.accept(visitor);
        }

        return visitor.getShapes();
    }

    /**
     * Produces the top-level shapes: every handled axiom adds its shapes to the shared list, and
     * any other axiom type falls through to defaultVisit and throws.
     */
    private static class AxiomVisitor extends BaseTermVisitorVoid {

        private final List<Shape> shapes = Lists.newArrayList();

        /**
         * Shared for all class expressions of every axiom. Its context stack is back at its
         * starting state after each call, because every ShapeContext is closed by
         * try-with-resources.
         */
        private final BaseTermVisitor<Shape> visitor = new EntityVisitor();

        public List<Shape> getShapes() {
            return shapes;
        }

        @Override
        protected void defaultVisit(Term axiom) {
            throw new UnsupportedOperationException("Cannot convert to SHACL: " + axiom);
        }

        private void addShape(Shape shape) {
            shapes.add(shape);
        }

        /**
         * The subclass side supplies the targets and the superclass side supplies the constraints.
         * Example: A subClassOf (p some B) gives a node shape targeting class A, with a nested
         * property shape on path p that has qualifiedMinCount 1 against a shape with class B.
         */
        @Override
        public void visit(SubClassOf axiom) {
            NodeShape shape = newShape();
            addTargets(shape, axiom.getSub());
            Shape result = axiom.getSuper().accept(visitor);
            addNodeConstraint(shape, result);

            addShape(shape);
        }

        @Override
        public void visit(EquivalentClasses axiom) {
            // Handled as two subclass axioms, A subClassOf B and B subClassOf A, which are each
            // fed back through this visitor, so both sides must be valid target expressions.
            reduceAxiom(axiom, ClassExpression::subClassOf);
        }

        @Override
        public void visit(DisjointClasses axiom) {
            // A disjoint B becomes A subClassOf not B plus B subClassOf not A, giving two node
            // shapes that each carry an sh:not.
            reduceAxiom(axiom, (c1, c2) -> c1.subClassOf(TermFactory.not(c2)));
        }

        /**
         * Only pairs are handled; any other size throws. The reducer builds a new axiom for each
         * direction and visits it, so each direction is handled by the matching visit method,
         * usually SubClassOf.
         */
        public <T extends Term> void reduceAxiom(TermCollection<T> axiom, BiFunction<T, T, Term> reducer) {
            if (axiom.size() != 2) {
                throw new UnsupportedOperationException("Cannot convert to SHACL: " + axiom);
            }

            Iterator<T> terms = axiom.iterator();
            T t1 = terms.next();
            T t2 = terms.next();

            reducer.apply(t1, t2).accept(this);
            reducer.apply(t2, t1).accept(this);
        }

        @Override
        public void visit(DisjointObjectProperties axiom) {
            visitDisjointProperties(axiom);
        }

        @Override
        public void visit(DisjointDataProperties axiom) {
            visitDisjointProperties(axiom);
        }

        public void visitDisjointProperties(DisjointProperties axiom) {
            handleProperties(axiom, axiom, false);
        }

        @Override
        public void visit(EquivalentObjectProperties axiom) {
            handleProperties(axiom, axiom, true);
        }

        @Override
        public void visit(EquivalentDataProperties axiom) {
            handleProperties(axiom, axiom, true);
        }

        /**
         * The first two properties are read with no size check, so a single-member axiom fails on
         * the second next() with NoSuchElementException. Three or more members, or a second
         * property that is not named, throw UnsupportedOperationException. The type parameter T is
         * not used.
         */
        public <T extends Property> void handleProperties(Axiom axiom, Iterable<? extends Property> properties, boolean isEquivalent) {
            Iterator<? extends Property> i = properties.iterator();

            Property p1 = i.next();
            Property p2 = i.next();

            if (!i.hasNext() && p2 instanceof NamedProperty) {
                Function<IRI, ConstraintComponents.ConstraintComponent> converter = isEquivalent
                                                               ? ConstraintComponents.EqualsConstraintComponent::new
                                                               : ConstraintComponents.DisjointConstraintComponent::new;

                handleProperties(p1, p2, converter);
            }
            else {
                throw new UnsupportedOperationException("Cannot convert to SHACL: " + axiom);
            }
        }

        /**
         * The shape's path and targets both come from p1, so an inverse p1 gives path ^p and an
         * objects-of target. The constraint names p2 by its IRI, which is why p2 must be named.
         */
        private void handleProperties(Property p1, Property p2, Function<IRI, ConstraintComponents.ConstraintComponent> converter) {
            PropertyShape shape = newPropertyShape(p1);
            addTargets(shape, p1);
            shape.addConstraint(converter.apply(iri(p2)));
            addShape(shape);
        }


        @Override
        public void visit(ObjectPropertyDomain axiom) {
            visitDomain(axiom);
        }

        @Override
        public void visit(DataPropertyDomain axiom) {
            visitDomain(axiom);
        }

        /**
         * Targets every subject of the property and applies the domain's constraints to those
         * subjects directly. The property must be named here, because iri() is applied to it
         * rather than a path.
         */
        public void visitDomain(PropertyDomain axiom) {
            Shape result = axiom.getDomain().accept(visitor);
            NodeShape shape = newShape();
            shape.addTarget(Targets.subjectsOfTarget(iri(axiom.getProperty())));
            addNodeConstraint(shape, result);
            addShape(shape);
        }


        @Override
        public void visit(ObjectPropertyRange axiom) {
            visitRange(axiom);
        }

        @Override
        public void visit(DataPropertyRange axiom) {
            visitRange(axiom);
        }

        /**
         * Unlike the domain case, the range shape is a property shape, so the range's constraints
         * apply to the property's values rather than to the subject. Example: p range C gives
         * targetSubjectsOf p, path p, and sh:class C on the values.
         */
        public void visitRange(PropertyRange axiom) {
            Shape result = axiom.getRange().accept(visitor);
            PropertyShape shape = newPropertyShape(axiom.getProperty());
            shape.addTarget(Targets.subjectsOfTarget(iri(axiom.getProperty())));
            addNodeConstraint(shape, result);
            addShape(shape);
        }


        @Override
        public void visit(ObjectFunctional axiom) {
            visitFunctional(axiom);
        }

        @Override
        public void visit(ObjectInverseFunctional axiom) {
            // Rewritten as functional on the inverse. newPropertyPath then makes an inverse path,
            // and TargetGenerator flips the target to objects-of, so each object has at most one
            // subject.
            visitFunctional(((UnaryObjectPropertyAxiom)axiom).getProperty().inverse().functional());
        }

        @Override
        public void visit(DataFunctional axiom) {
            visitFunctional(axiom);
        }

        /**
         * Functional means each target node has at most one value along the property's path, hence
         * maxCount 1.
         */
        public void visitFunctional(Functional axiom) {
            Property p = axiom.getProperty();
            PropertyShape shape = newPropertyShape(p);
            addTargets(shape, p);
            shape.addConstraint(new ConstraintComponents.MaxCountConstraintComponent(Values.literal(1)));

            addShape(shape);
        }
    }

    /**
     * Builds an untargeted shape for a class or data range expression, recursing into
     * sub-expressions with this same visitor. Each visit returns a fresh blank-node shape, either
     * a node shape or a property shape; callers merge it with addNodeConstraint.
     */
    private static class EntityVisitor extends BaseTermVisitor<Shape> {

        /**
         * The innermost open ShapeContext, or null when none is open. It forms a linked stack
         * through each context's parent field.
         */
        private EntityVisitor.ShapeContext context;



        /**
         * Pushes itself as the current context on construction and pops back to the previous one
         * on close. Opening it in try-with-resources keeps push and pop paired even when a nested
         * visit throws.
         */
        private class ShapeContext<T extends Shape> implements AutoCloseable {

            private EntityVisitor.ShapeContext<?> parent;
            private final T shape;

            private ShapeContext(T shape) {
                this.shape = shape;
                parent = context;
                context = this;
            }

            @Override
            public void close() {
                context = parent;
            }

        }

        private ShapeContext<NodeShape> newNodeContext() {
            return new ShapeContext<>(newShape());
        }

        private ShapeContext<PropertyShape> newPropertyContext(Property p) {
            return new ShapeContext<>(newPropertyShape(p));
        }

        /**
         * Any expression form without its own visit method, for example a property chain used as a
         * class, is rejected here.
         */
        @Override
        protected Shape defaultVisit(Term term) {
            throw new UnsupportedOperationException("Cannot convert to SHACL: " + term);
        }

        /**
         * Conjuncts are merged into one node shape. Example: A and (p some B) gives sh:class A
         * plus a nested property shape for p on the same shape.
         */
        @Override
        public Shape visit(ObjectAnd axiom) {
            try (ShapeContext<NodeShape> cxt = newNodeContext()) {

                for (ClassExpression cls : axiom) {
                    Shape result = cls.accept(this);
                    addNodeConstraint(cxt.shape, result);
                }

                return cxt.shape;
            }
        }

        /**
         * Disjuncts cannot be merged, so each result is kept whole as a separate shape inside a
         * single sh:or constraint.
         */
        @Override
        public Shape visit(ObjectOr axiom) {
            try (ShapeContext<NodeShape> cxt = newNodeContext()) {

                List<Shape> shapes = Lists.newArrayList();
                for (ClassExpression cls : axiom) {
                    Shape result = cls.accept(this);
                    shapes.add(result);
                }

                cxt.shape.addConstraint(new ConstraintComponents.OrConstraintComponent(shapes));
                return cxt.shape;
            }
        }

        @Override
        public Shape visit(ObjectNot axiom) {
            try (ShapeContext<NodeShape> cxt = newNodeContext()) {
                Shape result = axiom.getArg().accept(this);
                cxt.shape.addConstraint(new ConstraintComponents.NotConstraintComponent(result));
                return cxt.shape;
            }
        }

        @Override
        public Shape visit(ObjectAll axiom) {
            return visitAllRestriction(axiom);
        }

        @Override
        public Shape visit(DataAll axiom) {
            return visitAllRestriction(axiom);
        }

        /**
         * A property shape on the restriction's path. The qualification's constraints are merged
         * into it, so they must hold for every value. Example: p only B gives path p with sh:class
         * B.
         */
        public Shape visitAllRestriction(AllRestriction axiom) {
            try (ShapeContext<PropertyShape> cxt = newPropertyContext(axiom.getProperty())) {
                Shape result = axiom.getQualification().accept(this);
                addNodeConstraint(cxt.shape, result);
                return cxt.shape;
            }
        }

        @Override
        public Shape visit(ObjectOneOf axiom) {
            return visitOneOf(axiom);
        }

        @Override
        public Shape visit(DataOneOf axiom) {
            return visitOneOf(axiom);
        }

        /**
         * Literal members keep their lexical form with their language or datatype; all other
         * members must be named and become IRIs.
         */
        public Shape visitOneOf(OneOf<? extends Term> axiom) {
            try (ShapeContext<NodeShape> cxt = newNodeContext()) {
                List<Value> values = axiom.getArgs().stream().map(ShaclGenerator::value).collect(Collectors.toList());
                cxt.shape.addConstraint(new ConstraintComponents.InConstraintComponent(values));
                return cxt.shape;
            }
        }

        @Override
        public Shape visit(ObjectHasValue axiom) {
            return visitHasValue(axiom);
        }

        @Override
        public Shape visit(DataHasValue axiom) {
            return visitHasValue(axiom);
        }

        public Shape visitHasValue(HasValue axiom) {
            try (ShapeContext<PropertyShape> cxt = newPropertyContext(axiom.getProperty())) {
                cxt.shape.addConstraint(new ConstraintComponents.HasValueConstraintComponent(value(axiom.getValue())));
                return cxt.shape;
            }
        }

        /**
         * An existential restriction is treated as at least one, so p some B is handled exactly
         * like p min 1 B.
         */
        @Override
        public Shape visit(ObjectSome axiom) {
            return visitCardinality(axiom, 1, Cardinality.MIN);
        }

        @Override
        public Shape visit(DataSome axiom) {
            return visitCardinality(axiom, 1, Cardinality.MIN);
        }

        @Override
        public Shape visit(ObjectMin axiom) {
            return visitCardinality(axiom, axiom.getCardinality(), Cardinality.MIN);
        }

        @Override
        public Shape visit(DataMin axiom) {
            return visitCardinality(axiom, axiom.getCardinality(), Cardinality.MIN);
        }

        @Override
        public Shape visit(ObjectMax axiom) {
            return visitCardinality(axiom, axiom.getCardinality(), Cardinality.MAX);
        }

        @Override
        public Shape visit(DataMax axiom) {
            return visitCardinality(axiom, axiom.getCardinality(), Cardinality.MAX);
        }

        @Override
        public Shape visit(ObjectCardinality axiom) {
            return visitCardinality(axiom, axiom.getCardinality(), Cardinality.EXACT);
        }

        @Override
        public Shape visit(DataCardinality axiom) {
            return visitCardinality(axiom, axiom.getCardinality(), Cardinality.EXACT);
        }

        enum Cardinality { MIN, MAX, EXACT }


        /**
         * MIN adds only a minimum, MAX only a maximum, and EXACT both with the same count.
         * Example: p exactly 2 B gives qualifiedMinCount 2 and qualifiedMaxCount 2, both against
         * the shape of B; without a qualification, plain sh:minCount 2 and sh:maxCount 2.
         */
        public Shape visitCardinality(QualifiedRestriction axiom, int count, Cardinality cardinality) {
            try (ShapeContext<PropertyShape> cxt = newPropertyContext(axiom.getProperty())) {

                com.drasator.stark.Literal lit = Values.literal(count);

                if (axiom.isQualified()) {
                    // The qualification shape is built once and shared by both the min and max
                    // components.
                    final Shape result = axiom.getQualification().accept(this);

                    if (cardinality != Cardinality.MAX) {
                        cxt.shape.addConstraint(new ConstraintComponents.QualifiedMinCountConstraintComponent(lit, result));
                    }

                    if (cardinality != Cardinality.MIN) {
                        cxt.shape.addConstraint(new ConstraintComponents.QualifiedMaxCountConstraintComponent(lit, result));
                    }
                }
                else {
                    if (cardinality != Cardinality.MAX) {
                        cxt.shape.addConstraint(new ConstraintComponents.MinCountConstraintComponent(Values.literal(count)));
                    }

                    if (cardinality != Cardinality.MIN) {
                        cxt.shape.addConstraint(new ConstraintComponents.MaxCountConstraintComponent(Values.literal(count)));
                    }
                }

                return cxt.shape;
            }
        }

        /**
         * A named class becomes an sh:class check on the focus node. The class IRI is used as it
         * stands, with no special handling.
         */
        @Override
        public Shape visit(NamedClass cls) {
            try (ShapeContext<NodeShape> cxt = newNodeContext()) {
                cxt.shape.addConstraint(new ConstraintComponents.ClassConstraintComponent(iri(cls)));
                return cxt.shape;
            }
        }

        @Override
        public Shape visit(NamedDatatype datatype) {
            try (ShapeContext<NodeShape> cxt = newNodeContext()) {
                cxt.shape.addConstraint(new ConstraintComponents.DatatypeConstraintComponent(iri(datatype)));
                return cxt.shape;
            }
        }

    }

    /**
     * Turns the subclass side of an axiom into SHACL targets. A fresh instance is used per call,
     * so the list holds only that term's targets. Anything other than named classes, unions of
     * them, and existentials with a top filler throws.
     */
    private static class TargetGenerator extends BaseTermVisitorVoid {

        private List<Targets.Target> targets = Lists.newArrayList();

        @Override
        protected void defaultVisit(Term term) {
            throw new UnsupportedOperationException("Cannot convert target to SHACL: " + term);
        }

        @Override
        public void visit(NamedClass cls) {
            targets.add(Targets.classTarget(iri(cls)));
        }

        /**
         * A union targets the union of the disjuncts' focus nodes, so every disjunct adds its own
         * targets to the list.
         */
        @Override
        public void visit(ObjectOr or) {
            for(ClassExpression cls : or) {
                cls.accept(this);
            }
        }

        @Override
        public void visit(ObjectSome some) {
            handleRestriction(some);
        }

        @Override
        public void visit(DataSome some) {
            handleRestriction(some);
        }

        /**
         * Only an unrestricted existential such as p some Thing maps to a target, the subjects of
         * p. defaultVisit throws for any other filler, so the property line is only reached for a
         * top filler.
         */
        private void handleRestriction(SomeRestriction restriction) {
            Type type = restriction.getQualification();
            if (!Types.isTop(type)) {
                defaultVisit(restriction);
            }

            restriction.getProperty().accept(this);
        }

        @Override
        public void visit(NamedDataProperty p) {
            targets.add(Targets.subjectsOfTarget(iri(p)));
        }

        @Override
        public void visit(NamedObjectProperty p) {
            targets.add(Targets.subjectsOfTarget(iri(p)));
        }

        /**
         * Peels nested inverses and flips the flag once per layer, so an odd count targets objects
         * and an even count targets subjects. Example: inverse(inverse(p)) ends with inverse false
         * and gives targetSubjectsOf p.
         */
        @Override
        public void visit(InverseObjectProperty inv) {
            boolean inverse = false;
            Property p = inv;

            while (p instanceof InverseObjectProperty) {
                p = ((InverseObjectProperty)p).getProperty();
                inverse = !inverse;
            }

            IRI iri = iri(p);
            if (inverse) {
                targets.add(Targets.objectsOfTarget(iri));
            }
            else {
                targets.add(Targets.subjectsOfTarget(iri));
            }
        }

        /**
         * Only the first link of a chain is used to pick targets, so the target is the subjects,
         * or objects, of that first property.
         */
        @Override
        public void visit(ObjectPropertyList p) {
            p.getFirst().accept(this);
        }
    }

    /**
     * Each shape gets a fresh blank node as its identifier, so shapes are never shared between
     * calls.
     */
    private static NodeShape newShape() {
        return new NodeShape(Values.bnode());
    }

    private static PropertyShape newPropertyShape(PropertyExpression p) {
        return newPropertyShape(newPropertyPath(p));
    }

    private static PropertyShape newPropertyShape(PropertyPath p) {
        return new PropertyShape(Values.bnode(), p);
    }

    /**
     * Built recursively, so inverses and chains can nest. Example: the inverse of the chain (p, q)
     * gives inverse(sequence(p, q)), that is ^(p/q). Any other expression must be a named term to
     * become a predicate path.
     */
    private static PropertyPath newPropertyPath(PropertyExpression p) {
        if (p instanceof InverseObjectProperty) {
            return PropertyPaths.inverse(newPropertyPath(((InverseObjectProperty)p).getProperty()));
        }
        else if (p instanceof ObjectPropertyList) {
            List<PropertyPath> paths = ((ObjectPropertyList)p).getArgs()
                                                              .stream()
                                                              .map(ShaclGenerator::newPropertyPath)
                                                              .collect(Collectors.toList());

            return PropertyPaths.sequence(paths);
        }
        else {
            return PropertyPaths.predicate(iri(p));
        }
    }

    private static Value value(Term value) {
        return value instanceof Literal
               ? literal((Literal) value)
               : iri(value);
    }

    /**
     * Only named terms carry an IRI; the cast is given a message that names the offending term.
     */
    private static IRI iri(Term term) {
        NamedTerm named = Objects2.castTo(term, NamedTerm.class, "Expecting a named term but got: %s", term);

        return Values.iri(named.getName());
    }

    /**
     * A literal with a language tag keeps the tag and drops the datatype; any other literal is
     * typed with its datatype's IRI.
     */
    private static com.drasator.stark.Literal literal(Literal literal) {
        return literal.hasLanguage() ? Values.literal(literal.getLexicalValue(), literal.getLanguage())
                           : Values.literal(literal.getLexicalValue(), iri(literal.getDatatype()));
    }

    /**
     * The targets are collected before any is added, so a term that throws part way through adds
     * no targets to the shape.
     */
    public static void addTargets(Shape shape, Term term) {
        TargetGenerator gen = new TargetGenerator();
        term.accept(gen);
        gen.targets.forEach(shape::addTarget);
    }

    /**
     * A nested property shape is attached as it is. A nested node shape is flattened: its
     * constraints and property shapes move to the outer shape, and its own blank node is dropped.
     * No targets are lost this way, because EntityVisitor never adds targets to the shapes it
     * returns.
     */
    private static void addNodeConstraint(Shape shape, Shape node) {
        if (node instanceof PropertyShape) {
            shape.addPropertyShape((PropertyShape)node);
        }
        else {
            node.getConstraints().forEach(shape::addConstraint);
            node.getPropertyShapes().forEach(shape::addPropertyShape);
        }
    }
}
