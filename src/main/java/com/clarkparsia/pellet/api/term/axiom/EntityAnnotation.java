/*
 * An annotation on an entity. getSubject narrows the Term subject of Annotation to
 * AnnotationEntity, which both NamedAnnotationEntity and AnnotationEntityVariable extend.
 */
package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.AnnotationProperty;
import com.clarkparsia.pellet.api.term.entity.Entity;

/**
 * The entity annotation term of the OWL 2 structural model.
 */
public interface EntityAnnotation extends Annotation {

	AnnotationEntity getSubject();

	AnnotationProperty getProperty();

	AnnotationValue getObject();
}
