/*
 * Property shape whose path is fixed at construction and whose optional sh:name and sh:description
 * are mutable fields; getType is sh:PropertyShape.
 */
package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;

/**
 * A SHACL property shape: its constraints apply to the values reached from the focus nodes through its
 * path (sh:path).
 */
public class PropertyShape extends Shape {

    /**
     * Set once in the constructor and never replaced, since the class has no setter for it.
     */
    private final PropertyPath path;

    /**
     * The sh:name and sh:description of the shape; null when unset.
     */
    private String name;
    private String description;

    public PropertyShape(Resource theResource, PropertyPath thePath) {
        super(theResource);
        path = thePath;
    }

    @Override
    public IRI getType() {
        return SHACL.PropertyShape;
    }

    public PropertyPath getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    /**
     * No check is made, so passing null marks the name as unset again.
     */
    public void setName(String theName) {
        name = theName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String theDescription) {
        description = theDescription;
    }
}
