/*
 * A range axiom for a data property, whose range is a Datatype rather than a class expression.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.DataProperty;
import com.clarkparsia.pellet.api.term.entity.Datatype;

/**
 * The data property range term of the OWL 2 structural model.
 */
public interface DataPropertyRange extends PropertyRange<DataProperty, Datatype> {

	DataProperty getProperty();

	Datatype getRange();
}
