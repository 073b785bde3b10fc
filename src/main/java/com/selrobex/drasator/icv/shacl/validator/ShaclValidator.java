package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.Option;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.timer.DurationFormat;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.shacl.ConstraintComponents;
import com.selrobex.drasator.icv.shacl.CyclicShapeException;
import com.selrobex.drasator.icv.shacl.PropertyPath;
import com.selrobex.drasator.icv.shacl.PropertyShape;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.icv.shacl.ValidationReport;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Stopwatch;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Validator for RDF graphs using SHACL shapes.
 */
public class ShaclValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(ShaclValidator.class);

    public static final Option<GraphMapper> GRAPH_MAPPER_OPTION = Option.create("graph.mapper", GraphMapper.none());

    /**
     * Registry of SHACL {@link com.selrobex.drasator.icv.shacl.ConstraintComponents.ConstraintComponent} validator instances
     */
    private final ComponentValidatorRegistry mValidatorRegistry = new ComponentValidatorRegistry();

    /**
     * Factory for {@link ValidationContext} instances for this validator
     */
    private final ValidationContextCreator mGetNewContext;

    /**
     * Target iteration strategy
     */
    private final TargetIteration mGetTargets;

    /**
     * To check for cancellation of a backing query
     */
    private final CancelCheck mCancelCheck;

    /**
     * Drasator connection
     */
    private final ConnectableIndexConnection mConnection;

    /**
     * Maximum number of total validation results to collect.
     */
    private final int mLimit;

    /**
     * Set of IRIs of individually specified nodes to validate, if any.
     */
    private final Collection<Value> mNodes;

    /**
     * Set of data graphs to validate.
     */
    private final Collection<IRI> mGraphs;

    /**
     * Maximum number of validation results to collect <em>per shape</em>.
     * <p>
     * Note: a value of -1 means no limit.
     */
    private final int mLimitPerShape;

    /**
     * Defines an abstraction to create validation contexts.
     */
    @FunctionalInterface
    private interface ValidationContextCreator {
        ValidationContext create(Shape theShape, ViolationsCollector theCollector, CancelCheck theCheck);
    }

    public ShaclValidator(final ExecutionContext execCxt) {
        mConnection = execCxt.getConnection().as(ConnectableIndexConnection.class).get();
        mNodes = execCxt.get(ValidationOptions.NODES);
        mGraphs = execCxt.get(ValidationOptions.GRAPHS);
        mGetTargets = new PlanBasedTargetIteration(execCxt);
        mGetNewContext = (shape, collector, check) -> new CachingValidationContext(execCxt, mConnection, shape, collector);
        mLimit = execCxt.get(ValidationOptions.COUNT_LIMIT);
        // A per-shape limit of -1 means no limit, so it is stored as Integer.MAX_VALUE and the
        // per-shape checks never trigger.
        mLimitPerShape = execCxt.get(ValidationOptions.COUNT_LIMIT_PER_SHAPE) == -1 ? Integer.MAX_VALUE : execCxt.get(ValidationOptions.COUNT_LIMIT_PER_SHAPE);
        mCancelCheck = execCxt.getMonitor();
    }

    /**
     * Validate the given shapes
     *
     * @param shapes the shapes to validate
     * @return the validation results
     */
    public ValidationReport validate(Iterable<Shape> shapes) {
        List<ValidationResult> aResults = Lists.newArrayList();
        ViolationsCollector aCollector = ViolationsCollector.toCollection(aResults);

        validate(shapes, aCollector);

        return new ValidationReport(aResults);
    }

    /**
     * Validate the given shapes
     *
     * @param shapes       the shapes to validate
     * @param theCollector where to collect validation results
     */
    public void validate(Iterable<Shape> shapes, ViolationsCollector theCollector) {
        // Both the total limit and the per-shape limit are applied to the results collected during
        // shape validation.
        ViolationsCollector aCollector = ViolationsCollector.limit(theCollector, mLimit, mLimitPerShape);

        // Warnings for unknown node IRIs go straight to the caller's collector before any shape
        // runs. If that alone fills the collector, no shape is validated.
        ShaclValidatorUtils.validateNodeIRIs(mConnection, mNodes, mGraphs, theCollector);
        if (theCollector.isFull()) {
            return;
        }

        try {
            validateCancellable(shapes, aCollector);
        } catch (RuntimeException e) {
            // check in case of runtime exception if it was due to a cancel/abort
            mCancelCheck.check();

            // The cancel check throws its own exception if the run was cancelled. Otherwise the
            // original exception propagates unchanged.
            throw e;
        }
    }

    /**
     * Validates the given shapes within a read transaction, checking for cancellation before each shape.
     */
    private void validateCancellable(Iterable<Shape> shapes, ViolationsCollector theCollector) {
        // Remember whether a transaction was already open, so that only a read transaction opened
        // here is rolled back in the finally block.
        final boolean aInTx = mConnection.isTransactionActive();

        // The caller has already applied the total and per-shape limits to this collector.
        ViolationsCollector aCollector = theCollector;

        int shapeCounter = 1;
        int targetCounter = 0;
        // The total is only known for a Collection. Other iterables log "N/A".
        String shapesSize = (shapes instanceof Collection) ? String.valueOf(((Collection<?>) shapes).size()) : "N/A";
        Stopwatch mainStopwatch = Stopwatch.createStarted();

        try {
            if (!aInTx) {
                // Reuse the caller's transaction when one is active, and open a read transaction
                // only otherwise.
                mConnection.beginRead();
            }

            mConnection.markActive();
            LOGGER.info("Validation started for {} shapes.", shapesSize);
            for (Shape shape : shapes) {
                Stopwatch aStopwatch = Stopwatch.createStarted();
                // cancel check to be sure the query hasn't been killed
                mCancelCheck.check();
                // Deactivated shapes are skipped before any context or target iterator is created,
                // and shapeCounter does not advance for them.
                if (shape.isDeactivated()) {
                    continue;
                }
                // The per-shape counter is cleared so each shape gets its own per-shape budget.
                // The total limit keeps counting across shapes.
                aCollector.resetViolationCounter();
                // Both resources are closed at the end of each shape, including when the loop
                // leaves through continue or break.
                try (ValidationContext aContext = mGetNewContext.create(shape, aCollector, mCancelCheck);
                     CloseableIterator<Constant> aTargets = mGetTargets.getTargets(shape)) {

                    int aTargetCounter = validate(aContext, aTargets, mValidatorRegistry);
                    targetCounter += aTargetCounter;

                    aStopwatch.stop();
                    LOGGER.info("\t\tValidate finished for shape {} with {} targets in {}.", shapeCounter, aTargetCounter, DurationFormat.LONG.format(aStopwatch.elapsed(TimeUnit.MILLISECONDS)));
                    if (aCollector.getViolationCounter() > 0) {
                        LOGGER.info("\t\tShape {} had {} violations during validation.", shapeCounter, aCollector.getViolationCounter());
                    }

                    // move on to the next shape if this shape hit its limit
                    if (aCollector.isViolationLimitPerShapeExceeded()) {
                        // Reaching the per-shape limit only ends this shape. The next shape still
                        // runs unless the total limit is reached.
                        continue;
                    }

                    // break if collector is full
                    if (aCollector.isFull()) {
                        // The total limit ends the whole run, and no further shapes are validated.
                        break;
                    }
                }
                shapeCounter++;
            }
        } finally {
            // reset active
            mConnection.resetActive();

            // if connection was not in tx before and a tx is still active, rollback
            if (!aInTx && mConnection.isTransactionActive()) {
                LOGGER.debug("Rolling back the transaction");
                mConnection.rollback();
            }
        }

        // end() is reached only when the loop finishes without an exception. Any exception from
        // the loop skips it.
        theCollector.end();
        LOGGER.info("Validate finished for all {} shapes with total {} targets in {}.", shapesSize, targetCounter, DurationFormat.LONG.format(mainStopwatch.elapsed(TimeUnit.MILLISECONDS)));
    }

    /**
     * Validate given (raw) focus nodes with respect to the given context's shape and the given component
     * validators.
     *
     * @param context        the current validation context
     * @param focusNodes     the focus nodes
     * @param registry       the validator registry
     * @return the number of focus nodes that were validated
     */
    private static int validate(final ValidationContext context, CloseableIterator<Constant> focusNodes, final ComponentValidatorRegistry registry) {
        // A deactivated shape validates no targets and reports a count of 0.
        if (context.getShape().isDeactivated()) {
            return 0;
        }

        int targetCount = 0;
        // Both limits are checked before each target. Targets left over once either limit is hit
        // are neither validated nor counted.
        while (focusNodes.hasNext() && !context.isViolationLimitPerShapeExceeded() && !context.isFull()) {
            final Constant focusNode = focusNodes.next();
            validateAndCheckForCycles(context, focusNode, registry);
            targetCount++;
        }

        return targetCount;
    }

    /**
     * Focus on the node and validate it, reporting a result if a cyclic shape is detected
     */
    private static void validateAndCheckForCycles(final ValidationContext context, final Constant focusNode, final ComponentValidatorRegistry registry) {
        // The context is focused before validation so a cycle result can be reported against this
        // focus node.
        context.focus(focusNode);

        try {
            validateNodeRecursively(context, focusNode, registry);
        } catch (CyclicShapeException e) {
            // A cycle becomes a validation result for the shape carried by the exception, not a
            // thrown error. Validation then carries on with the next focus node.
            context.addResult(ValidationResult.builder(e.getShape())
                    .focusNode(focusNode.getValue().value())
                    .constraint(e.getShape().getResource())
                    .message(Values.literal("Unsupported SHACL constraint: Cyclic shape detected"))
                    .build());
        }
    }

    /**
     * Validate all constraints on the node and its subproperties recursively
     *
     * @param context    the current validation context
     * @param focusNode  the current focus node
     * @param registry   the validator registry
     */
    private static void validateNodeRecursively(final ValidationContext context, final Constant focusNode, final ComponentValidatorRegistry registry) {
        context.focus(focusNode);
        validateNodeConstraints(context, focusNode, registry);
        // Property shapes are skipped once a limit has been reached by the node's own constraints.
        if (!context.isViolationLimitPerShapeExceeded() && !context.isFull()) {
            validatePropertyConstraints(context, focusNode, registry);
        }
    }

    /**
     * Validate each property constraint of the node's shape, recursively
     *
     * @param context    the current validation context
     * @param focusNode  the current focus node
     * @param registry   the validator registry
     */
    static void validatePropertyConstraints(final ValidationContext context, final Constant focusNode, final ComponentValidatorRegistry registry) {
        for (PropertyShape propertyShape : context.getShape().getPropertyShapes()) {
            if (propertyShape.isDeactivated()) {
                continue;
            }
            final ValidationContext propertyContext = context.newContext(propertyShape);
            // Nested property shapes under a property shape apply to each value reached through
            // the parent's path. Under a node shape, they apply to the focus node itself.
            if (context.getShape() instanceof PropertyShape) {
                try(final CloseableIterator<Constant> values = getValueNodes(context, focusNode)) {
                    values.forEachRemaining(value -> validateNodeRecursively(propertyContext, value, registry));
                }
            } else {
                validateNodeRecursively(propertyContext, focusNode, registry);
            }
        }
    }

    /**
     * Validate all constraint components of the node's shape
     *
     * @param context    the current validation context
     * @param focusNode  the current focus node
     * @param registry   the validator registry
     */
    static void validateNodeConstraints(final ValidationContext context, final Constant focusNode, final ComponentValidatorRegistry registry) {
        Shape shape = context.getShape();
        final List<ComponentValidator> validators = Lists.newArrayListWithExpectedSize(shape.getConstraints().size());
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Validating shape {} for focus node {}", shape, Value.lex(focusNode.getValue().value()));
        }

        // pushShape returns false when this shape is already being validated further up the
        // recursion, which signals a cycle.
        if (!context.pushShape()) {
            throw new CyclicShapeException(shape);
        }

        // Every validator is begun before any value node is read, so each one sees every value
        // node from a single pass.
        for (ConstraintComponents.ConstraintComponent constraint : shape.getConstraints()) {
            final ComponentValidator validator = registry.newValidator(context, constraint);
            validator.beginValidation();
            validators.add(validator);
        }

        if (!validators.isEmpty()) {
            // The value nodes are fetched once and each node is handed to all validators, rather
            // than doing one pass per validator.
            try (final CloseableIterator<Constant> valueNodes = getValueNodes(context, focusNode)) {
                while (valueNodes.hasNext()) {
                    final Constant valueNode = valueNodes.next();
                    if (!executeValidators(valueNode, validators, context)) {
                        break;
                    }
                }
            }

            // Once a limit is reached, endValidation is not called on the remaining validators.
            for (ComponentValidator validator : validators) {
                if (context.isViolationLimitPerShapeExceeded() || context.isFull()) {
                    break;
                }
                validator.endValidation();
            }
        }
        // This pairs with the pushShape above. It is reached only when no exception was thrown in
        // between.
        context.popShape();
    }

    /**
     * Execute the list of validators on a value node.
     *
     * @param valueNode  current value node
     * @param validators the list of validator
     * @param context    the current validation context
     *
     * @return returns true if there is still room from checking violations from more value nodes.
     */
    private static boolean executeValidators(final Constant valueNode, final Iterable<ComponentValidator> validators,
                                             final ValidationContext context) {
        for (ComponentValidator validator : validators) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Executing validator {} on {}", validator.getConstraintIRI(), Value.lex(valueNode.getValue().value()));
            }
            // Limits are checked after every validator, so one value node can stop partway through
            // the validator list.
            validator.validateValueNode(valueNode);

            // stop validating more value nodes if collector is full
            if (context.isViolationLimitPerShapeExceeded()) {
                LOGGER.debug("Shape hit violation limit, passing to validate next shape if exists.");
                return false;
            } else if (context.isFull()) {
                LOGGER.debug("Validate context is full, stopping validation");
                return false;
            }
        }
        return true;
    }

    /**
     * Get the value nodes for a property shape, or just the focus node if not a property shape
     *
     * @param context  the validation context
     * @param focusNode the current focus node. It is the root target node if the current shape is not property shape
     *                  , otherwise it is the current value node being validated
     * @return the value nodes
     */
    private static CloseableIterator<Constant> getValueNodes(final ValidationContext context, final Constant focusNode) {
        Shape shape = context.getShape();
        if (!(shape instanceof PropertyShape)) {
            // A non-property shape has exactly one value node: the focus node.
            return CloseableIterator.singleton(focusNode);
        }

        final PropertyPath path = ((PropertyShape) shape).getPath();
        final ValueNodesProvider aGetValues = context.getValueNodesProvider(path);
        LOGGER.debug("Validating value nodes for path {}", path);

        return aGetValues.getValueNodes(focusNode);
    }
}
