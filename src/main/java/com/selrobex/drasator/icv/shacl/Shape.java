/*
 * Holds a shape's resource, constraints, property shapes, targets, severity, message and
 * deactivation flag. The add methods and setters change it in place, and the list getters return
 * read-only views. Two shapes are equal when their resources are equal, whatever their contents.
 */
package com.selrobex.drasator.icv.shacl;

import com.selrobex.drasator.icv.shacl.ConstraintComponents.ConstraintComponent;
import com.selrobex.drasator.icv.shacl.Targets.Target;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Represents a SHACL Shape.
 */
public abstract class Shape {

    private final Resource resource;
    /**
     * The three lists grow only through their add methods and keep insertion order. Duplicates are
     * kept.
     */
    private final List<ConstraintComponent> constraints = Lists.newArrayList();
    private final List<PropertyShape> properties = Lists.newArrayList();
    private final List<Target> targets = Lists.newArrayList();

    private IRI severity;
    /**
     * A shape is active unless setDeactivated(true) is called.
     */
    private boolean isDeactivated = false;
    private Literal message;

    protected Shape(Resource theResource) {
        resource = theResource;
    }

    /**
     * @return The type of shape that should be written to the shape resource: <tt>sh:NodeShape</tt> or <tt>sh:PropertyShape</tt>
     *         respectively.
     */
    public abstract IRI getType();

    public Resource getResource() {
        return resource;
    }

    public List<ConstraintComponent> getConstraints() {
        // The returned view is read-only but not a copy, so constraints added later show through
        // it.
        return Collections.unmodifiableList(constraints);
    }

    public void addConstraint(ConstraintComponent theConstraintComponent) {
        constraints.add(theConstraintComponent);
    }

    public List<PropertyShape> getPropertyShapes() {
        return Collections.unmodifiableList(properties);
    }

    public void addPropertyShape(PropertyShape thePropertyShape) {
        this.properties.add(thePropertyShape);
    }

    public List<Target> getTargets() {
        return Collections.unmodifiableList(targets);
    }

    public void addTarget(Target theTarget) {
        targets.add(theTarget);
    }

    public IRI getSeverity() {
        return severity;
    }

    public void setSeverity(IRI theSeverity) {
        severity = theSeverity;
    }

    public boolean isDeactivated() {
        return isDeactivated;
    }

    public void setDeactivated(boolean theDeactivated) {
        isDeactivated = theDeactivated;
    }

    public Literal getMessage() {
        return message;
    }

    public void setMessage(Literal theMessage) {
        message = theMessage;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Shape)) {
            return false;
        }
        Shape that = (Shape) obj;
        // Only the resource is compared, so two shapes for the same resource but with different
        // constraints are equal.
        return Objects.equals(resource, that.resource);
    }

    @Override
    public int hashCode() {
        // The value matches equals. A null resource makes this throw a NullPointerException.
        return resource.hashCode();
    }

    @Override
    public String toString() {
        return getResource().toString();
    }
}
