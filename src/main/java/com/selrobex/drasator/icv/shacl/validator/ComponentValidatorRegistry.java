/*
 * Maps SHACL constraint-component IRIs to factories that build validators, each of which checks
 * value nodes and reports violations into a ValidationContext. newValidator looks up the factory
 * by the component's IRI in an immutable map. Validators built on SimpleComponentValidator judge
 * each value node in validateValueNode and then the focus node in endValidation, so counters and
 * sets filled per value node have to be complete before endValidation runs. validate(Constant)
 * answers for one node without recording results; the boolean and nested-shape validators use it
 * through child contexts that collect at most one violation. The closed and SPARQL validators
 * ignore value nodes and query the graph around the focus node at the end.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.Streams;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.drasator.icv.shacl.ConstraintComponents;
import com.selrobex.drasator.icv.shacl.NodeShape;
import com.selrobex.drasator.icv.shacl.PropertyPath;
import com.selrobex.drasator.icv.shacl.PropertyPaths;
import com.selrobex.drasator.icv.shacl.PropertyShape;
import com.selrobex.drasator.icv.shacl.SHACL;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.plan.eval.operator.util.ValueComparator;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.functions.string.LangMatches;
import com.selrobex.drasator.plan.filter.functions.string.Regex;
import com.drasator.stark.BNode;
import com.drasator.stark.Datatype;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.BindingSet;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.FluentIterable;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Registry of all builtin validator factories
 */
class ComponentValidatorRegistry {

    /**
     * Used only for trace messages about each value or focus node that satisfies or violates a
     * constraint.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ComponentValidatorRegistry.class);

    /**
     * Used by the sh:minInclusive/minExclusive/maxInclusive/maxExclusive validators to compare a
     * literal value node with the constraint's literal; an error result means the pair is not
     * comparable.
     */
    private static final LiteralComparator LITERAL_COMPARATOR = LiteralComparator.SPEC;
    /**
     * Used by the sh:lessThan and sh:lessThanOrEquals validators, which compare arbitrary values
     * rather than only literals.
     */
    private static final ValueComparator VALUE_COMPARATOR = ValueComparator.SPEC;

    /**
     * Base class for simple validators
     */
    private abstract static class AbstractComponentValidator implements ComponentValidator {

        /**
         * The validation context
         */
        protected final ValidationContext context;

        /**
         * The constraint component used to create this validator
         */
        protected final ConstraintComponents.ConstraintComponent component;

        /**
         * The context supplies the shape, focus node, Turtle writer and result sink; the component
         * supplies the IRI reported in every result built by resultFor.
         */
        AbstractComponentValidator(ValidationContext theContext, ConstraintComponents.ConstraintComponent theComponent) {
            context = theContext;
            component = theComponent;
        }

        @Override
        public IRI getConstraintIRI() {
            // The component IRI rather than the factory tells results apart: one factory serves
            // both sh:minCount and sh:maxCount, and each instance reports the IRI of the component
            // it was created for.
            return component.getIRI();
        }

        /**
         * Return a builder for a violation result
         *
         * @param valueNode The value node that violates the constraint, or {@code null} if it is focus node
         * @return the builder
         */
        ValidationResult.Builder resultFor(Value valueNode) {
            // The builder is seeded with the shape, the current focus node, the given value node
            // (possibly null) and the component IRI; callers may add a path or constraint before
            // building.
            Shape shape = context.getShape();
            ValidationResult.Builder builder = ValidationResult.builder(shape)
                    .focusNode(context.getFocusNode().getValue().value())
                    .valueNode(valueNode)
                    .component(component.getIRI());
            // Only property shapes carry a path here; for node shapes the result has none unless a
            // caller such as the closed or SPARQL validator sets one afterwards.
            if (shape instanceof PropertyShape) {
                builder = builder.path(((PropertyShape) shape).getPath());
            }

            // A message is chosen here only when the shape itself has no sh:message; a SPARQL
            // constraint's own message takes precedence over the validator's default text.
            if (shape.getMessage() == null) {
                Literal msg = null;
                if (component instanceof ConstraintComponents.SparqlConstraintComponent) {
                    msg = ((ConstraintComponents.SparqlConstraintComponent) component).getMessage();
                }
                // The validator's default text is wrapped as a plain literal; getDefaultMessage is
                // called twice, so validators that format value sets do that formatting twice.
                if (msg == null && getDefaultMessage() != null) {
                    msg = Values.literal(getDefaultMessage());
                }
                // When neither source yields text, the result is built without a message.
                if (msg != null) {
                    builder.message(msg);
                }
            }

            return builder;
        }

        /**
         * Add a violation result for the specified value node
         *
         * @param valueNode The value node that violates the constraint, or {@code null} if it is focus node
         */
        void addResult(Constant valueNode) {
            // Unwraps the Constant to its underlying value; a null argument stays null, so the
            // result has no value node, as for a failing focus node of a property shape.
            context.addResult(resultFor(valueNode == null ? null : valueNode.getValue().value()).build());
        }

        /**
         * Pretty print a set of values
         */
        protected String formatValues(Iterable<Value> values) {
            // Each value is rendered by the context's Turtle writer and joined with ", "; for
            // example two values written as W1 and W2 yield "{W1, W2}", and an empty iterable
            // yields "{}".
            return "{"
                    + Joiner.on(", ").join(Iterables.transform(values, context.getWriter()::write))
                    + "}";
        }

        /**
         * Pretty print a set of shapes
         */
        protected String formatShapes(Iterable<Shape> shapes) {
            // Shapes are shown by their resource, so the same braces-and-commas format applies.
            return formatValues(Iterables.transform(shapes, Shape::getResource));
        }
    }

    /**
     * Base class for validators that do not need full access to the constraint validation state
     */
    private static abstract class SimpleComponentValidator extends AbstractComponentValidator {

        SimpleComponentValidator(ValidationContext theContext, ConstraintComponents.ConstraintComponent theComponent) {
            super(theContext, theComponent);
        }

        /**
         * Check whether a value node satisfies the constraint or not
         *
         * @param valueNode the value node
         * @return {@code true} if the value node satisfies the constraint
         */
        public abstract boolean isValidValueNode(Constant valueNode);

        /**
         * Check whether a focus node satisfies the constraint or not
         *
         * @param focusNode the focus node
         * @return {@code true} if the focus node satisfies the constraint
         */
        public boolean isValidFocusNode(Constant focusNode) {
            // Accepts every focus node by default; validators that gather state over value nodes
            // (counts, hasValue) override this to give their verdict at the end.
            return true;
        }

        @Override
        public void validateValueNode(Constant valueNode) {
            // Each failing value node produces a separate result carrying that value node.
            if (! isValidValueNode(valueNode)) {
                // The guard avoids computing the lexical form when trace logging is off.
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Value node {} violates the constraint {}", Value.lex(valueNode.getValue().value()), getConstraintIRI());
                }
                addResult(valueNode);
            }
            else {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Value node {} satisfies the constraint {}", Value.lex(valueNode.getValue().value()), getConstraintIRI());
                }
            }
        }

        @Override
        public void endValidation() {
            // Overrides of isValidFocusNode read state collected in isValidValueNode, so this must
            // run after every value node of the focus node has been fed in.
            if (! isValidFocusNode(context.getFocusNode())) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Focus node {} violates the constraint {}", Value.lex(context.getFocusNode().getValue().value()), getConstraintIRI());
                }
                // For a node shape the focus node is itself the value node, so it is reported as
                // such; for a property shape the result has no value node.
                addResult(context.getShape() instanceof NodeShape ? context.getFocusNode() : null);
            }
            else {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Focus node {} satisfies the constraint {}", Value.lex(context.getFocusNode().getValue().value()), getConstraintIRI());
                }
            }
        }

        @Override
        public boolean validate(Constant theNode) {
            // Runs only the per-value test: nothing is recorded and the focus-node test is
            // skipped, which is what the and/or/xone/not combinators rely on.
            return isValidValueNode(theNode);
        }
    }

    /**
     * Base class for validators that have to perform verification on nested shapes
     */
    private static abstract class RecursiveComponentValidator extends SimpleComponentValidator {

        /**
         * Inner validator registry
         */
        private final ComponentValidatorRegistry mValidatorRegistry;

        RecursiveComponentValidator(ValidationContext theContext, ConstraintComponents.ConstraintComponent theComponent) {
            super(theContext, theComponent);
            // Each recursive validator owns a registry instance, which is passed to ShaclValidator
            // as the lookup for the nested shape's constraints; the factories themselves are
            // static.
            mValidatorRegistry = new ComponentValidatorRegistry();
        }

        /**
         * Check whether a value node is valid with respect to the given shape
         *
         * @param theValueNode the value node
         * @param theShape     the shape
         * @return {@code true} if the value node is valid
         */
        protected boolean isValid(Constant theValueNode, Shape theShape) {
            // Validate value node against the shape, using a separate checker instance
            ValidationContext aNewContext = context.newContext(theShape, ViolationsCollector.counter(1)).focus(theValueNode);
            // The child context collects at most one violation; once it is full the node is
            // already invalid, so property constraints are not checked.
            ShaclValidator.validateNodeConstraints(aNewContext, theValueNode, mValidatorRegistry);
            if (aNewContext.isFull()) {
                return false;
            }
            // Property constraints run only after node constraints passed; the node is valid when
            // neither pass filled the collector.
            ShaclValidator.validatePropertyConstraints(aNewContext, theValueNode, mValidatorRegistry);
            return !aNewContext.isFull();
        }
    }

    /**
     * Consumer for SHACL-SPARQL constraint violations
     */
    private interface SPARQLViolationsConsumer {

        /**
         * Process a single SHACL-SPARQL violation
         *
         * @param error     error message if the constraint is invalid, or {@code null} if it is well-formed
         * @param path      path of the constraint violation
         * @param valueNode value node of the constraint violation
         */
        void consume(String error, PropertyPath path, Value valueNode);
    }

    /**
     * Factory for {@code sh:and} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.AndConstraintComponent> AND_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                // Each argument shape is checked as an sh:node constraint in its own child
                // context; the first failing shape returns false, and an empty argument list
                // returns true.
                @Override
                public boolean isValidValueNode(Constant value) {
                    for (Shape aShape : constraint.getArgs()) {
                        ValidationContext aContext = context.newContext(aShape);
                        // NODE_CONSTRAINT_FACTORY is declared further down; the field is read only
                        // when this method runs, after class initialization has assigned it.
                        ComponentValidator aValidator = NODE_CONSTRAINT_FACTORY.newValidator(aContext, new ConstraintComponents.NodeConstraintComponent(aShape));
                        if (! aValidator.validate(value)) {
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                public String getDefaultMessage() {
                    // Lists every argument shape by its resource, using the braces format from
                    // formatShapes.
                    return "Value must satisfy all the shapes " + formatShapes(constraint.getArgs());
                }
            };

    /**
     * Factory for {@code sh:or} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.OrConstraintComponent> OR_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                // Returns true at the first argument shape the value satisfies, skipping the rest;
                // an empty argument list returns false.
                @Override
                public boolean isValidValueNode(Constant value) {
                    for (Shape aShape : constraint.getArgs()) {
                        ValidationContext aContext = context.newContext(aShape);
                        ComponentValidator aValidator = NODE_CONSTRAINT_FACTORY.newValidator(aContext, new ConstraintComponents.NodeConstraintComponent(aShape));
                        if (aValidator.validate(value)) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public String getDefaultMessage() {
                    // Lists every argument shape by its resource, using the braces format from
                    // formatShapes.
                    return "Value must satisfy at least one of the shapes " + formatShapes(constraint.getArgs());
                }
            };

    /**
     * Factory for {@code sh:xone} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.NaryBooleanConstraintComponent> XONE_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                // aValidated records whether a shape has already matched; a second match returns
                // false immediately, so with three shapes where the first and third match, the
                // loop stops at the third with false; no match also gives false.
                @Override
                public boolean isValidValueNode(Constant value) {
                    boolean aValidated = false;
                    for (Shape aShape : constraint.getArgs()) {
                        ValidationContext aContext = context.newContext(aShape);
                        ComponentValidator aValidator = NODE_CONSTRAINT_FACTORY.newValidator(aContext, new ConstraintComponents.NodeConstraintComponent(aShape));
                        if (aValidator.validate(value)) {
                            if (aValidated) {
                                return false;
                            }
                            aValidated = true;
                        }
                    }
                    return aValidated;
                }

                @Override
                public String getDefaultMessage() {
                    // Lists every argument shape by its resource, using the braces format from
                    // formatShapes.
                    return "Value must satisfy exactly one of the shapes " + formatShapes(constraint.getArgs());
                }
            };

    /**
     * Factory for {@code sh:not} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.NotConstraintComponent> NOT_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                // Only the first argument shape is used; the value is valid exactly when the
                // nested sh:node check fails.
                @Override
                public boolean isValidValueNode(Constant value) {
                    Shape aShape = constraint.getArgs().get(0);
                    ValidationContext aContext = context.newContext(aShape);
                    ComponentValidator aValidator = NODE_CONSTRAINT_FACTORY.newValidator(aContext, new ConstraintComponents.NodeConstraintComponent(aShape));
                    return !aValidator.validate(value);
                }

                @Override
                public String getDefaultMessage() {
                    // Names the single negated shape through the context's Turtle writer.
                    return "Value must not satisfy the shape "
                            + context.getWriter().write(constraint.getArgs().get(0).getResource());
                }
            };

    /**
     * Factory for {@code sh:minCount} and {@code sh:maxCount} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.CountConstraintComponent> COUNT_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                // Number of value nodes this validator instance has seen.
                private long count = 0;

                @Override
                public boolean isValidValueNode(Constant value) {
                    // Every value node counts and none fails on its own; the verdict is made on
                    // the total in isValidFocusNode.
                    count++;
                    return true;
                }

                @Override
                public boolean isValidFocusNode(Constant focusNode) {
                    // Long.compare yields the sign of count minus the limit; for example one value
                    // against a count of 2 gives -1, which fails any comparison that needs a
                    // non-negative result.
                    return constraint.getComparison().satisfied(Long.compare(count, Literal.longValue(constraint.getCount())));
                }

                @Override
                public String getDefaultMessage() {
                    // The count literal is read as a long, the same way isValidFocusNode reads it,
                    // so the text shows the operator and the limit used there.
                    return "There must be " + constraint.getComparison().op() + " " + Literal.longValue(constraint.getCount()) + " values";
                }
            };

    /**
     * Factory for {@code sh:qualifiedMinCount} and {@code sh:qualifiedMaxCount} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.QualifiedCountConstraintComponent> QUALIFIED_COUNT_CONSTRAINT_FACTORY = (context, constraint) ->
            new RecursiveComponentValidator(context, constraint) {
                // Number of value nodes that conform to the qualified shape.
                private long count = 0;

                @Override
                public boolean isValidValueNode(Constant value) {
                    // The nested check uses a child context, so the value node's own nested
                    // violations never become results here; the value node itself always passes
                    // and only the count matters.
                    if (isValid(value, constraint.getShape())) {
                        count++;
                    }
                    return true;
                }

                @Override
                public boolean isValidFocusNode(Constant focusNode) {
                    // Judged like the plain count validator, but only conforming value nodes were
                    // counted.
                    return constraint.getComparison().satisfied(Long.compare(count, Literal.longValue(constraint.getCount())));
                }

                @Override
                public String getDefaultMessage() {
                    return "There must be " + constraint.getComparison().op() + " " + Literal.longValue(constraint.getCount()) + " values that satisfy the shape "
                            + context.getWriter().write(constraint.getShape().getResource());
                }
            };

    /**
     * Factory for literal comparison constraint validators: {@code sh:minExclusive}, {@code sh:minInclusive},
     * {@code sh:maxExclusive} and {@code sh:maxInclusive}
     */
    private static final ComponentValidatorFactory<ConstraintComponents.ComparisonConstraintComponent> COMPARISON_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                @Override
                public boolean isValidValueNode(Constant value) {
                    // A non-literal value node gets an error instead of a comparison, and errors
                    // fail, so an IRI or blank node violates any of these four constraints.
                    ValueOrError.Int comparisonResult = value.getValue().value() instanceof Literal ?
                            LITERAL_COMPARATOR.compare((Literal) value.getValue().value(), constraint.getCompareValue())
                            : ValueOrError.Int.Error;
                    // For example, if the comparator orders a value of 3 before a limit of 5 it
                    // returns a negative int, which passes a "less than" comparison and fails a
                    // "greater than" one.
                    return !comparisonResult.isError() && constraint.getComparison().satisfied(comparisonResult.intValue());
                }

                @Override
                public String getDefaultMessage() {
                    return "Value must be " + constraint.getComparison().op() + " "
                            + context.getWriter().write(constraint.getCompareValue());
                }
            };

    /**
     * Factory for length comparison constraint validators: {@code sh:minLength} and {@code sh:maxLength}
     */
    private static final ComponentValidatorFactory<ConstraintComponents.LengthComparisonConstraintComponent> LENGTH_COMPARISON_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                @Override
                public boolean isValidValueNode(Constant value) {
                    // Blank nodes always fail; other values compare the length of their lexical
                    // form with the limit, so "abc" against a length of 2 gives Integer.compare(3,
                    // 2) = 1.
                    return !(value.getValue().value() instanceof BNode) && constraint.getComparison().satisfied(Integer.compare(Value.lexLength(value.getValue().value()), Literal.intValue(constraint.getLength())));
                }

                @Override
                public String getDefaultMessage() {
                    // The limit is printed as a long although the check reads it as an int.
                    return "Length must be " + constraint.getComparison().op() + " " + Literal.longValue(constraint.getLength());
                }
            };

    /**
     * Factory for {@code sh:equals} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.EqualsConstraintComponent> EQUALS_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                // Computed once when the validator is created: the focus node's objects of the
                // other property, or an empty set for a literal focus node, which cannot be a
                // subject.
                private final Set<Value> otherValues = context.getFocusNode().getValue().value() instanceof Resource
                        ? context.getObjectSet(context.getFocusNode(), constraint.getProperty())
                        : Collections.emptySet();
                // Distinct value nodes seen so far, compared with otherValues in endValidation.
                private final Set<Value> values = Sets.newHashSet();

                @Override
                public boolean isValidValueNode(Constant value) {
                    // A repeated value passes without a second check; a new value passes only if
                    // the other property has it too, so with other values {a} the value nodes a
                    // and b give a pass and a failure.
                    return !values.add(value.getValue().value()) || otherValues.contains(value.getValue().value());
                }

                @Override
                public void endValidation() {
                    // Replaces the base endValidation: every value of the other property never
                    // seen as a value node yields a result carrying that value, so other values
                    // {a, c} with value nodes {a} report c.
                    for (Value missing : Sets.difference(otherValues, values)) {
                        ValidationResult aResult = resultFor(missing).build();
                        context.addResult(aResult);
                    }
                }

                @Override
                public String getDefaultMessage() {
                    // Names the other property through the context's Turtle writer.
                    return "Set of values should be equal to the set of values of the property " + context.getWriter().write(constraint.getProperty());
                }
            };

    /**
     * Factory for {@code sh:disjoint} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.DisjointConstraintComponent> DISJOINT_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                // Computed once when the validator is created; a literal focus node gets an empty
                // set, so every value passes.
                private final Set<Value> otherValues = context.getFocusNode().getValue().value() instanceof Resource
                        ? context.getObjectSet(context.getFocusNode(), constraint.getProperty())
                        : Collections.emptySet();

                @Override
                public boolean isValidValueNode(Constant value) {
                    // Fails any value node that is also a value of the other property for the same
                    // focus node.
                    return !otherValues.contains(value.getValue().value());
                }

                @Override
                public String getDefaultMessage() {
                    // Names the other property through the context's Turtle writer.
                    return "Set of values should be disjoint from the set of values of the property " + context.getWriter().write(constraint.getProperty());
                }
            };

    /**
     * Factory for value comparison constraint validators: {@code sh:lessThan} and {@code sh:lessThanOrEqual}
     */
    private static final ComponentValidatorFactory<ConstraintComponents.PropertyComparisonConstraintComponent> PROPERTY_COMPARISON_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                // Computed once when the validator is created; a literal focus node gets an empty
                // set.
                private final Set<Value> otherValues = context.getFocusNode().getValue().value() instanceof Resource
                        ? context.getObjectSet(context.getFocusNode(), constraint.getProperty())
                        : Collections.emptySet();

                @Override
                public boolean isValidValueNode(Constant value) {
                    // Every other value must satisfy the comparison; over an empty set
                    // Iterables.all returns true, so focus nodes without values of the other
                    // property pass.
                    return Iterables.all(otherValues, otherValue -> satisfied(value.getValue().value(), otherValue));
                }

                private boolean satisfied(Value value, Value otherValue) {
                    // An error from the comparator, as for an incomparable pair, counts as a
                    // failure.
                    ValueOrError.Int cmp = VALUE_COMPARATOR.compare(value, otherValue);
                    return !cmp.isError() && constraint.getComparison().satisfied(cmp.intValue());
                }

                @Override
                public String getDefaultMessage() {
                    // Names the other property through the context's Turtle writer.
                    return "Value must be " + constraint.getComparison().op() + " the values of the property " + context.getWriter().write(constraint.getProperty());
                }
            };

    /**
     * Factory for {@code sh:class} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.ClassConstraintComponent> CLASS_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                @Override
                public boolean isValidValueNode(Constant value) {
                    // Literals fail outright; resources are checked by the class checker the
                    // context supplies for the class IRI.
                    return value.getValue().value() instanceof Resource
                            && context.getClassChecker(constraint.getClassIRI()).validate(value);
                }

                @Override
                public String getDefaultMessage() {
                    return "Value must have type " + context.getWriter().write(constraint.getClassIRI());
                }
            };

    /**
     * Factory for {@code sh:datatype} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.DatatypeConstraintComponent> DATATYPE_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                @Override
                public boolean isValidValueNode(Constant value) {
                    // The datatype IRI must match exactly and the literal must be valid for it, so
                    // an ill-typed literal of the right datatype still fails.
                    return value.getValue().value() instanceof Literal
                            && ((Literal) value.getValue().value()).datatypeIRI().equals(constraint.getDatatypeIRI())
                            && Values.isValid((Literal) value.getValue().value());
                }

                @Override
                public String getDefaultMessage() {
                    return "Value must have datatype " + context.getWriter().write(constraint.getDatatypeIRI());
                }
            };

    /**
     * Factory for {@code sh:in} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.InConstraintComponent> IN_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                @Override
                public boolean isValidValueNode(Constant value) {
                    // Membership is decided by the contains method of the constraint's collection
                    // of values.
                    return constraint.getValues().contains(value.getValue().value());
                }

                @Override
                public String getDefaultMessage() {
                    // Lists every allowed value through formatValues.
                    return "Value must be in the set " + formatValues(constraint.getValues());
                }
            };

    /**
     * Factory for {@code sh:languageIn} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.LanguageInConstraintComponent> LANG_IN_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                // Only literal entries are kept, reduced to their labels; any non-literal entry in
                // the constraint is silently dropped.
                private final List<String> languages = FluentIterable.from(constraint.getLanguages())
                        .filter(Literal.class)
                        .transform(Literal::label)
                        .toList();

                @Override
                public boolean isValidValueNode(Constant constant) {
                    Value value = constant.getValue().value();
                    // Only rdf:langString literals can pass, and only those are asked for their
                    // tag; every other value fails.
                    if (value instanceof Literal
                            && ((Literal) value).datatype().equals(Datatype.LANG_STRING)) {
                        String lang = ((Literal) value).lang().get();
                        // An exact tag match is tried first, then SPARQL langMatches with each
                        // entry as a range, so the tag "en-US" passes for the range "en".
                        return languages.contains(lang)
                                || Iterables.any(languages, langRange -> LangMatches.langMatches(lang, langRange).isTrue());
                    }
                    return false;
                }

                @Override
                public String getDefaultMessage() {
                    // Relies on List.toString, giving text such as "[en, fr]".
                    return "Value must have one of the following languages: " + languages;
                }
            };

    /**
     * Factory for {@code sh:uniqueLang} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.UniqueLangConstraintComponent> UNIQUE_LANG_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                // Number of value nodes whose language tag was already taken by an earlier value
                // node.
                private int errors;

                {
                    errors = 0;
                }

                // Language tags seen so far for this validator.
                private final Set languages = Sets.newHashSet();

                @Override
                public boolean isValidValueNode(Constant constant) {
                    Value value = constant.getValue().value();
                    if (value instanceof Literal
                            && ((Literal) value).datatype().equals(Datatype.LANG_STRING)) {
                        // Set.add returns false on a repeat, so three literals tagged "en" add 0,
                        // 1 and 1, leaving errors at 2; values without a tag are ignored.
                        errors += languages.add(((Literal) value).lang().get()) ? 0 : 1;
                    }
                    return true;
                }

                @Override
                public void endValidation() {
                    // Replaces the base endValidation: one result per duplicate tag, each without
                    // a value node.
                    for (int i = 0; i < errors; i++) {
                        ValidationResult aResult = resultFor(null).build();
                        context.addResult(aResult);
                    }
                }

                @Override
                public String getDefaultMessage() {
                    return "Value should have a unique language";
                }
            };

    /**
     * Factory for {@code sh:nodeKind} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.NodeKindConstraintComponent> NODE_KIND_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {

                // The allowed node kinds, fixed for the life of the validator.
                private final ConstraintComponents.NodeKind mNodeKind = constraint.getNodeKind();

                @Override
                public boolean isValidValueNode(Constant theNode) {
                    Value value = theNode.getValue().value();
                    // IRIs are tested with isIRI, literals with isLiteral, and any other value is
                    // treated as a blank node.
                    return value instanceof IRI
                            ? mNodeKind.isIRI()
                            : (value instanceof Literal
                            ? mNodeKind.isLiteral()
                            : mNodeKind.isBlankNode());
                }

                @Override
                public String getDefaultMessage() {
                    return "Value must be " + mNodeKind;
                }
            };

    /**
     * Factory for {@code sh:hasValue} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.HasValueConstraintComponent> HAS_VALUE_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                // Becomes true at the first value node equal to the required value and stays true.
                private boolean hasValue = false;

                @Override
                public boolean isValidValueNode(Constant value) {
                    hasValue = hasValue || constraint.getValue().equals(value.getValue().value());
                    return true;
                }

                @Override
                public boolean isValidFocusNode(Constant node) {
                    // A focus node with no value nodes fails, since the flag is still false.
                    return hasValue;
                }

                @Override
                public String getDefaultMessage() {
                    return "Value must be " + context.getWriter().write(constraint.getValue());
                }
            };

    /**
     * Factory for {@code sh:pattern} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.PatternConstraintComponent> PATTERN_CONSTRAINT_FACTORY = (context, constraint) ->
            new SimpleComponentValidator(context, constraint) {
                // One Regex function instance per validator, reused for every value node.
                private Regex regex = new Regex();

                @Override
                public boolean isValidValueNode(Constant value) {
                    // Blank nodes never match. The lexical form of any other value is passed to the
                    // SPARQL REGEX function, and any result other than an effective boolean true,
                    // including an error, counts as a failure.
                    return !(value.getValue().value() instanceof BNode)
                            && EvalUtil.ebv(regex.evaluate(Values.literal(Value.lex(value.getValue().value())), constraint.getPattern(), constraint.getFlags())).isTrue();
                }

                @Override
                public String getDefaultMessage() {
                    // Flags are mentioned only when they differ from NO_FLAGS.
                    return "Value must match the pattern '" + constraint.getPattern().label() + "'"
                            + (constraint.getFlags().equals(ConstraintComponents.PatternConstraintComponent.NO_FLAGS) ? "" : " with flags " + constraint.getFlags().label());
                }
            };

    /**
     * Factory for {@code sh:closed} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.ClosedConstraintComponent> CLOSED_CONSTRAINT_FACTORY = (context, constraint) ->
            new AbstractComponentValidator(context, constraint) {
                // Predicates that may appear on the focus node: those allowed by the paths of the
                // shape's property shapes, plus the sh:ignoredProperties.
                private final Set<Value> allowedProperties;

                {
                    Shape shape = context.getShape();
                    allowedProperties = Streams
                            .concat(shape.getPropertyShapes().stream().flatMap(sh -> sh.getPath().getAllowedProperties().stream()),
                                    constraint.getIgnoredProperties().stream())
                            .collect(Collectors.toSet());
                }

                // Value nodes play no part; the check runs on the focus node's outgoing triples.
                @Override
                public void validateValueNode(Constant focusNode) {
                }

                @Override
                public boolean validate(Constant theNode) {
                    // The check runs against the context's focus node, and the handler only
                    // records that a violating triple exists.
                    MutableBoolean aViolations = new MutableBoolean(false);
                    validate((path, value) -> aViolations.setTrue());
                    return aViolations.isFalse();
                }

                @Override
                public void endValidation() {
                    // Each violating triple becomes a result whose value node is the object and
                    // whose path is the predicate.
                    validate((path, valueNode) -> context.addResult(resultFor(valueNode).path(path).build()));
                }

                private void validate(BiConsumer<PropertyPath, Value> theViolationHandler) {
                    // Nothing is checked unless sh:closed is true and the focus node is a
                    // resource, since a literal cannot be a subject.
                    if (constraint.isClosed()
                            && context.getFocusNode().getValue().value() instanceof Resource) {
                        TurtleValueWriter valueWriter = context.getWriter();
                        // Values written as W1 and W2 give "FILTER(?path NOT IN (W1,W2))"; an
                        // empty set gives an empty NOT IN list.
                        String filter = allowedProperties.stream()
                                .map(context.getWriter()::write)
                                .collect(Collectors.joining(",", "FILTER(?path NOT IN (", "))"));
                        // Selects every predicate and object of the focus node that the filter
                        // does not exclude.
                        String query = "SELECT ?path ?valueNode { "
                                + valueWriter.write(context.getFocusNode().getValue().value())
                                + " ?path ?valueNode " + filter
                                + "}";
                        // try-with-resources closes the query result even if a handler throws.
                        try (SelectQueryResult queryResults = context.execute(query)) {
                            while (queryResults.hasNext()) {
                                BindingSet bindings = queryResults.next();
                                // Each predicate is wrapped as a single-step path before reaching
                                // the handler.
                                theViolationHandler.accept(PropertyPaths.predicate((IRI) bindings.get("path")), bindings.get("valueNode"));
                            }
                        }
                    }
                }

                @Override
                public String getDefaultMessage() {
                    return "Value must not have any properties other than those specified";
                }
            };

    /**
     * Factory for {@code sh:sparql} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.SparqlConstraintComponent> SPARQL_CONSTRAINT_FACTORY = (context, constraint) ->
            new AbstractComponentValidator(context, constraint) {

                // Null for node shapes, in which case propertyPath is null too and no $PATH
                // substitution happens.
                private final PropertyShape propertyShape = context.getShape() instanceof PropertyShape
                        ? (PropertyShape) context.getShape() : null;
                private final PropertyPath propertyPath = propertyShape != null ? propertyShape.getPath() : null;

                @Override
                public void validateValueNode(Constant focusNode) {
                }

                @Override
                public void endValidation() {
                    // Each violation is reported with its path and the sh:sparql constraint
                    // resource; when the query is unsupported, the message is replaced by the
                    // checker's error text.
                    validate((error, path, value) -> {
                        ValidationResult.Builder aBuilder = resultFor(value)
                                .path(path)
                                .constraint(constraint.getResource());
                        if (error != null) {
                            aBuilder.message(Values.literal("Invalid SHACL constraint: " + error));
                        }
                        context.addResult(aBuilder.build());
                    });
                }

                @Override
                public boolean validate(Constant theNode) {
                    // Any reported violation, including an unsupported query, makes this return
                    // false.
                    MutableBoolean aViolations = new MutableBoolean(false);
                    validate((error, path, value) -> aViolations.setTrue());
                    return aViolations.isFalse();
                }

                private void validate(SPARQLViolationsConsumer theViolationHandler) {
                    // Each declared namespace becomes a line such as "PREFIX ex: <iri>", and the
                    // constraint's query is appended right after the last one.
                    String queryStr = constraint.getNamespaces().stream()
                            .map(ns -> "PREFIX " + ns.prefix() + ": <" + ns.iri() + ">")
                            .collect(Collectors.joining("\n"))
                            + constraint.getQuery();
                    if (propertyShape != null) {
                        // Only substitute $PATH in the query body
                        int index = queryStr.indexOf('{');
                        queryStr = queryStr.substring(0, index)
                                + queryStr.substring(index).replaceAll("\\$PATH", propertyPath.toString());
                    }
                    // The checker is obtained from the context for this query text and the
                    // constraint's named graphs.
                    SPARQLChecker aChecker = context.getSPARQLChecker(queryStr, constraint.getNamedGraphs());
                    // A non-null value is the error message for a query the checker cannot run; it
                    // is reported as a single violation with no path or value node.
                    if (aChecker.isUnsupported() != null) {
                        theViolationHandler.consume(aChecker.isUnsupported(), null, null);
                    }
                    else {
                        aChecker.validate(context.getFocusNode(), (pathValue, value) -> {
                            // A missing path from the query falls back to the shape's path; a path
                            // it returns must be an IRI and becomes a single-step path.
                            PropertyPath path = pathValue == null ? propertyPath : PropertyPaths.predicate((IRI) pathValue);
                            // A missing value node falls back to the focus node.
                            theViolationHandler.consume(null, path, value != null ? value : context.getFocusNode().getValue().value());
                        });
                    }
                }

                @Override
                public String getDefaultMessage() {
                    return "Value must satisfy the SPARQL constraint";
                }
            };

    /**
     * Factory for {@code sh:node} constraint validators
     */
    private static final ComponentValidatorFactory<ConstraintComponents.NodeConstraintComponent> NODE_CONSTRAINT_FACTORY = (context, constraint) ->
            new RecursiveComponentValidator(context, constraint) {
                @Override
                public boolean isValidValueNode(Constant theValueNode) {
                    // Valid when the value node has no violation against the argument shape,
                    // checked in a child context.
                    return isValid(theValueNode, constraint.getArg());
                }

                @Override
                public String getDefaultMessage() {
                    // Names the argument shape through the context's Turtle writer.
                    return "Value must satisfy the shape " + context.getWriter().write(constraint.getArg().getResource());
                }
            };

    /**
     * The map of built-in validator factories
     */
    private static final Map<IRI, ComponentValidatorFactory> BUILTIN_VALIDATORS = ImmutableMap.<IRI, ComponentValidatorFactory>builder()
            .put(SHACL.MinCountConstraintComponent, COUNT_CONSTRAINT_FACTORY)
            .put(SHACL.MaxCountConstraintComponent, COUNT_CONSTRAINT_FACTORY)
            .put(SHACL.QualifiedMinCountConstraintComponent, QUALIFIED_COUNT_CONSTRAINT_FACTORY)
            .put(SHACL.QualifiedMaxCountConstraintComponent, QUALIFIED_COUNT_CONSTRAINT_FACTORY)

            .put(SHACL.MinInclusiveConstraintComponent, COMPARISON_CONSTRAINT_FACTORY)
            .put(SHACL.MinExclusiveConstraintComponent, COMPARISON_CONSTRAINT_FACTORY)
            .put(SHACL.MaxInclusiveConstraintComponent, COMPARISON_CONSTRAINT_FACTORY)
            .put(SHACL.MaxExclusiveConstraintComponent, COMPARISON_CONSTRAINT_FACTORY)

            .put(SHACL.MinLengthConstraintComponent, LENGTH_COMPARISON_CONSTRAINT_FACTORY)
            .put(SHACL.MaxLengthConstraintComponent, LENGTH_COMPARISON_CONSTRAINT_FACTORY)

            .put(SHACL.LessThanConstraintComponent, PROPERTY_COMPARISON_CONSTRAINT_FACTORY)
            .put(SHACL.LessThanOrEqualsConstraintComponent, PROPERTY_COMPARISON_CONSTRAINT_FACTORY)

            .put(SHACL.ClassConstraintComponent, CLASS_CONSTRAINT_FACTORY)
            .put(SHACL.DatatypeConstraintComponent, DATATYPE_CONSTRAINT_FACTORY)
            .put(SHACL.InConstraintComponent, IN_CONSTRAINT_FACTORY)
            .put(SHACL.LanguageInConstraintComponent, LANG_IN_CONSTRAINT_FACTORY)
            .put(SHACL.UniqueLangConstraintComponent, UNIQUE_LANG_CONSTRAINT_FACTORY)
            .put(SHACL.HasValueConstraintComponent, HAS_VALUE_CONSTRAINT_FACTORY)
            .put(SHACL.NodeKindConstraintComponent, NODE_KIND_CONSTRAINT_FACTORY)
            .put(SHACL.PatternConstraintComponent, PATTERN_CONSTRAINT_FACTORY)
            .put(SHACL.ClosedConstraintComponent, CLOSED_CONSTRAINT_FACTORY)

            .put(SHACL.SPARQLConstraintComponent, SPARQL_CONSTRAINT_FACTORY)

            .put(SHACL.NodeConstraintComponent, NODE_CONSTRAINT_FACTORY)
            .put(SHACL.AndConstraintComponent, AND_CONSTRAINT_FACTORY)
            .put(SHACL.OrConstraintComponent, OR_CONSTRAINT_FACTORY)
            .put(SHACL.NotConstraintComponent, NOT_CONSTRAINT_FACTORY)
            .put(SHACL.XoneConstraintComponent, XONE_CONSTRAINT_FACTORY)

            .put(SHACL.EqualsConstraintComponent, EQUALS_CONSTRAINT_FACTORY)
            .put(SHACL.DisjointConstraintComponent, DISJOINT_CONSTRAINT_FACTORY)

            .build();

    /**
     * Create a new validator for given constraint
     *
     * @param context    the validation context
     * @param constraint the constraint
     * @return a validator for the constraint
     */
    ComponentValidator newValidator(ValidationContext context, ConstraintComponents.ConstraintComponent constraint) {
        // Uses the raw factory type, so the component is passed without its generic type being
        // checked.
        ComponentValidatorFactory factory = BUILTIN_VALIDATORS.get(constraint.getIRI());
        // An IRI without a built-in factory makes Guava's checkNotNull throw a
        // NullPointerException carrying this message.
        Preconditions.checkNotNull(factory, "Unsupported constraint: " + constraint.getIRI());
        // Every call creates a new validator instance, so per-instance state such as counts and
        // seen values starts empty.
        return factory.newValidator(context, constraint);
    }
}
