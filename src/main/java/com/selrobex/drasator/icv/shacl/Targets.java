/*
 * Builds the four kinds of SHACL target through static factories. Each kind is a ValueTarget that
 * pairs one fixed SHACL predicate with one value, and toRDF writes that pair onto a shape resource
 * through a ResourceBuilder. The subclass constructors are private, so the factories are the only
 * way to make a target. Equality looks at the concrete class and the value, which is enough
 * because each subclass always passes the same predicate.
 */
package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.util.ResourceBuilder;

import java.util.Objects;

/**
 * The targets of SHACL shapes: how the focus nodes of a shape are selected.
 */
public final class Targets {

    /**
     * Throwing here means even a reflective call cannot make an instance. The class only holds
     * factories and nested types.
     */
    private Targets() {
        throw new AssertionError();
    }

    /**
     * sh:targetClass: the instances of the class
     */
    public static ClassTarget classTarget(IRI theClass) {
        return new ClassTarget(theClass);
    }

    /**
     * sh:targetNode: the node itself
     */
    public static NodeTarget nodeTarget(Value theNode) {
        return new NodeTarget(theNode);
    }

    /**
     * sh:targetSubjectsOf: the subjects of the property
     */
    public static SubjectsOfTarget subjectsOfTarget(IRI theProperty) {
        return new SubjectsOfTarget(theProperty);
    }

    /**
     * sh:targetObjectsOf: the objects of the property
     */
    public static ObjectsOfTarget objectsOfTarget(IRI theProperty) {
        return new ObjectsOfTarget(theProperty);
    }

    /**
     * A target of a shape.
     */
    public interface Target {

        /**
         * Writes the target as a property of the shape resource
         */
        void toRDF(ResourceBuilder theShape);
    }

    /**
     * A target given by one value and the SHACL property that states it.
     */
    private abstract static class ValueTarget<T extends Value> implements Target {

        /**
         * Left out of equals and hashCode, because the subclass already fixes it.
         */
        private final IRI predicate;

        protected final T value;

        private ValueTarget(IRI thePredicate, T theValue) {
            predicate = thePredicate;
            value = theValue;
        }

        @Override
        public void toRDF(ResourceBuilder theShape) {
            theShape.addProperty(predicate, value);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            // This compares exact classes, not instanceof. ClassTarget(:p) and
            // SubjectsOfTarget(:p) hold the same IRI but are not equal.
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            return Objects.equals(value, ((ValueTarget<?>) obj).value);
        }

        @Override
        public int hashCode() {
            // The class is mixed in so the hash agrees with equals. Two kinds of target over one
            // IRI then usually hash apart.
            return Objects.hash(getClass(), value);
        }

        @Override
        public String toString() {
            // Gives the local name of the predicate and the value in parentheses, such as
            // targetClass(...).
            return predicate.localName() + "(" + value + ")";
        }
    }

    public static class ClassTarget extends ValueTarget<IRI> {

        private ClassTarget(IRI theClass) {
            super(SHACL.targetClass, theClass);
        }

        public IRI getTargetClass() {
            return value;
        }
    }

    /**
     * Typed as Value, not IRI, because sh:targetNode may name any node, literals included. The
     * other three kinds take IRIs only.
     */
    public static class NodeTarget extends ValueTarget<Value> {

        private NodeTarget(Value theNode) {
            super(SHACL.targetNode, theNode);
        }

        public Value getTargetNode() {
            return value;
        }
    }

    public static class SubjectsOfTarget extends ValueTarget<IRI> {

        private SubjectsOfTarget(IRI theProperty) {
            super(SHACL.targetSubjectsOf, theProperty);
        }

        public IRI getProperty() {
            return value;
        }
    }

    public static class ObjectsOfTarget extends ValueTarget<IRI> {

        private ObjectsOfTarget(IRI theProperty) {
            super(SHACL.targetObjectsOf, theProperty);
        }

        public IRI getProperty() {
            return value;
        }
    }
}
