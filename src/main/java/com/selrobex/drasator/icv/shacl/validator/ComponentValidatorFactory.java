/*
 * Given the shared validation context and one component of type C, returns a new validator. Being
 * functional, a lambda or constructor reference can serve as a factory.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.icv.shacl.ConstraintComponents;

/**
 * Creates the validators of a kind of constraint component.
 */
@FunctionalInterface
interface ComponentValidatorFactory<C extends ConstraintComponents.ConstraintComponent> {

    ComponentValidator newValidator(final ValidationContext theContext, final C theComponent);
}
