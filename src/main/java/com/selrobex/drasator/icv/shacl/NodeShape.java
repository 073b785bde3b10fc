/*
 * Node shape whose getType is sh:NodeShape; the resource goes to Shape's constructor.
 */
package com.selrobex.drasator.icv.shacl;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;

/**
 * A SHACL node shape: its constraints apply to the focus nodes themselves.
 */
public class NodeShape extends Shape {

    public NodeShape(Resource theResource) {
        super(theResource);
    }

    @Override
    public IRI getType() {
        return SHACL.NodeShape;
    }
}
