/*
 * A range axiom for an object property, whose range is a class expression, unlike the Datatype
 * range used for data properties.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.ObjectProperty;

/**
 * The object property range term of the OWL 2 structural model.
 */
public interface ObjectPropertyRange extends PropertyRange<ObjectProperty, ClassExpression> {

	ObjectProperty getProperty();

	ClassExpression getRange();
}
