/*
 * An annotation is a subject, a property and a value. The subject is typed broadly as any Term
 * here, and AxiomAnnotation and EntityAnnotation narrow it to an axiom or an entity.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;

/**
 * The annotation term of the OWL 2 structural model.
 */
public interface Annotation extends Axiom {

	Term getSubject();

	AnnotationProperty getProperty();

	AnnotationValue getObject();
}
