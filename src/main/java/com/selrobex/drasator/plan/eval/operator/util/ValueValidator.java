/*
 * Builds value predicates for a variable from the type it must have and the type already known for
 * it. Fixed predicates check IRI or Resource type, optionally together with Values.isValid. The
 * instance adds a general content check that also requires any literal language tag to be
 * recognized by the given LanguageHandler. createValidator picks a type check, a content check or
 * no check, depending on strictValidation and on how the known type ranks against the expected
 * one.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.util.PlanNodeVarAnalyzer;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.LanguageHandler;

import java.util.function.Predicate;

import shadow.com.google.common.google.common.base.Predicates;

/**
 * Validates the validity of values. It takes a strict validation parameter. If that's present, it verifies that the values are valid.
 * If it's not, it only checks the type of the values.
 */
public class ValueValidator {


    public static final Predicate<Value> RESOURCE_TYPE_VALIDATOR = val -> val instanceof Resource;
    public static final Predicate<Value> IRI_TYPE_VALIDATOR = val -> val instanceof IRI;

    public static final Predicate<Value> RESOURCE_CONTENT_VALIDATOR = RESOURCE_TYPE_VALIDATOR.and(val -> Values.isValid(val));
    public static final Predicate<Value> IRI_CONTENT_VALIDATOR = IRI_TYPE_VALIDATOR.and(val -> Values.isValid(val));

    public static final Predicate<Value> NOT_NULL_VALIDATOR = Predicates.notNull();
    /**
     * Null stands for the no-check result, so createValidator can return null.
     */
    public static final Predicate<Value> NO_VALIDATOR = null;

    private final boolean strictValidation;
    private final Predicate<Value> valueContentValidator;

    public ValueValidator(boolean strictValidation, LanguageHandler langHandler) {
        this.strictValidation = strictValidation;
        this.valueContentValidator = val -> Values.isValid(val) && isLanguageAbsentOrValid(val, langHandler);
    }

    private static boolean isLanguageAbsentOrValid(Value val, LanguageHandler langHandler) {
        // Literals without a language tag pass, and non-literals pass whenever they are not null.
        return val instanceof Literal ? ((Literal) val).lang().map(l -> langHandler.isRecognizedLanguage(l)).orElse(true) : val != null;
    }

    public Predicate<Value> createValidator(PlanNodeVarAnalyzer.VarType expectedType, PlanNodeVarAnalyzer.VarType actualType) {
        Predicate<Value> typeValidator;
        Predicate<Value> contentValidator;
        switch (expectedType) {
            case IRI:
                typeValidator = IRI_TYPE_VALIDATOR;
                contentValidator = IRI_CONTENT_VALIDATOR;
                break;
            case RESOURCE:
                typeValidator = RESOURCE_TYPE_VALIDATOR;
                contentValidator = RESOURCE_CONTENT_VALIDATOR;
                break;
            case VALUE:
                typeValidator = NO_VALIDATOR;
                contentValidator = valueContentValidator;
                break;
            default:
                // Only IRI, RESOURCE and VALUE can be expected; any other VarType is rejected
                // here.
                throw new IllegalArgumentException("Expected type cannot be " + expectedType);
        }
        // Unvalidated values get the content check under strict validation and the type check
        // otherwise. A known type ordered before the expected one in VarType gets only the type
        // check, and an equal or later type gets NO_VALIDATOR. For VALUE the type check is itself
        // NO_VALIDATOR, so a non-strict unvalidated value also gets null.
        return actualType == PlanNodeVarAnalyzer.VarType.UNVALIDATED ? (strictValidation ? contentValidator : typeValidator) : (actualType.compareTo(expectedType) < 0 ? typeValidator : NO_VALIDATOR);
    }
}
