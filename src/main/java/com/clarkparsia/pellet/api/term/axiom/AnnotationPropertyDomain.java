/*
 * A domain axiom for an annotation property. It extends PropertyAxiom directly rather than
 * PropertyDomain, so code that only matches PropertyDomain never sees it.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.entity.ClassExpression;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;

/**
 * The annotation property domain term of the OWL 2 structural model.
 */
public interface AnnotationPropertyDomain extends PropertyAxiom {

	AnnotationProperty getProperty();

	ClassExpression getDomain();
}
