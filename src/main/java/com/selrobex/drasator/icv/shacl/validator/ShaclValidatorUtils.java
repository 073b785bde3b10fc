/*
 * Loads SHACL shapes from the database or from caller-supplied constraints, narrows them to
 * requested shape IRIs, and runs a ShaclValidator over them under license limits. runValidation
 * resolves a filter-aware graph mapper and a query dataset from the options, fills unset options
 * from connection defaults, and rebuilds the execution context before validating. Warnings for
 * unknown node IRIs and unknown shape IRIs go into the same collector as violations. The iterator
 * form of runValidation runs the collector-based form as a task on a shared executor, with the
 * calling thread's security subject bound.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.common.base.HandlerBackedIterator;
import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.rio.TurtleValueWriter;
import com.selrobex.common.util.concurrent.SharedExecutor;
import com.selrobex.drasator.ContextSets;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.DrasatorLicenseException;
import com.selrobex.drasator.db.index.ConnectableIndexConnection;
import com.selrobex.drasator.icv.Constraint;
import com.selrobex.drasator.icv.ICVLimit;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.shacl.SHACL;
import com.selrobex.drasator.icv.shacl.ShaclConstraint;
import com.selrobex.drasator.icv.shacl.ShaclReader;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.icv.shacl.ValidationResult;
import com.selrobex.drasator.plan.GraphFilter;
import com.selrobex.drasator.plan.GraphMapper;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.cache.CachedActiveGraph;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.query.QueryFactory;
import com.selrobex.drasator.query.hints.Toggle;
import com.selrobex.drasator.query.hints.ValidateHints;
import com.selrobex.drasator.security.ActionType;
import com.drasator.stark.ExtractionQuery;
import com.drasator.stark.IRI;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.QueryResults;
import com.drasator.stark.query.SelectQueryResult;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;

import shadow.com.google.common.google.common.collect.FluentIterable;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

public class ShaclValidatorUtils {

    /**
     * SHACL Query.
     */
    private static final String SHACL_QUERY = ExtractionQuery.generate(ShaclUtils.SHACL_TYPES, ShaclUtils.SHACL_PREDICATES);

    public static List<Shape> getShapes(QueryFactory qf, Collection<IRI> shapeGraphs) throws DrasatorException {

        // An empty shape-graph collection falls back to the local context, so callers get the
        // local shapes rather than none.
        try (GraphQueryResult gqr = qf
                .graph(SHACL_QUERY, "http://www.w3.org/ns/shacl#")
                .dataset(Datasets.of(shapeGraphs.isEmpty() ? ImmutableSet.of(Contexts.LOCAL) : shapeGraphs))
                .execute()) {

            // All matching statements are read into memory before parsing, because the reader
            // needs the complete set to assemble each shape.
            final List<Statement> stmts = QueryResults.toList(gqr);
            final ShaclReader aReader = new ShaclReader();

            // Shapes with no targets are dropped here, so they are never counted against the
            // license limit or validated.
            return aReader.readShapes(stmts).values().stream()
                    .filter(sh -> !sh.getTargets().isEmpty())
                    .collect(Collectors.toList());
        }
    }

    /**
     * Get SHACL constraints from the DB for the given shape graphs
     *
     * @param qf           the query factory to run the query
     * @param shapeGraphs  the constraint graphs
     * @return set of constraints
     */
    public static Set<Constraint> getConstraints(QueryFactory qf, Collection<IRI> shapeGraphs) throws DrasatorException {

       // Each shape is wrapped as a ShaclConstraint; the result is a set, so equal constraints
       // collapse into one element.
       return getShapes(qf, shapeGraphs).stream()
               .map(ShaclConstraint::new)
               .collect(Collectors.toSet());
    }

    /**
     * Validate the provided node IRIs against the local data, reporting a warning for each unknown node.
     * <p>
     * A node is known if it appears as the subject or the object of a triple.
     * <p>
     * NB: Datasets containing virtual graphs will skip validation.
     *
     * @param qf         the query factory to run the query
     * @param nodeIRIs   the nodes to check
     * @param dataGraphs the data graphs
     * @param collector  where to collect the warnings
     */
    public static void validateNodeIRIs(final QueryFactory qf, final Collection<Value> nodeIRIs, final Collection<IRI> dataGraphs, final ViolationsCollector collector) {
        // The dataGraphs argument only decides whether to skip; the query below always runs over
        // all local graphs.
        if (nodeIRIs.isEmpty() || QueryDataset.areVGsInvolved(dataGraphs)) {
            return;
        }

        // Each node is rendered in Turtle syntax with the default namespaces so that it can be
        // pasted straight into the VALUES block.
        final TurtleValueWriter tvw = new TurtleValueWriter(Namespaces.DEFAULT);
        final String values = nodeIRIs.stream()
                .map(tvw::write)
                .collect(Collectors.joining(" "));

        // Reasoning is switched off so that only asserted triples count; a node is returned only
        // if it appears neither as subject nor as object of any triple.
        final String query = "SELECT ?node { #pragma reasoning off \n" +
                "   VALUES ?node {" + values + "}" +
                "   FILTER NOT EXISTS {" +
                "      { ?node ?p ?o }" +
                "      UNION" +
                "      { ?s ?p ?node }" +
                "   }"
                + "}";

        try (final SelectQueryResult result = qf.select(query, "http://api.drasator.com/").dataset(Datasets.ALL_LOCAL).execute()) {
            while (result.hasNext()) {
                // Each row is one unknown node; for example, given two IRIs of which one appears
                // in the data, exactly one warning is collected.
                final Value unknownNode = result.next().get("node");

                // The warning has no shape, only a focus node, severity and message.
                collector.collect(ValidationResult.builder()
                        .focusNode(unknownNode)
                        .severity(SHACL.Warning)
                        .message(Values.literal("Unrecognized node: " + unknownNode))
                        .build()
                );
            }
        }
    }

    public static List<Shape> filterShapesToValidate(final Iterable<Shape> allShapes, final Iterable<IRI> shapeIRIs, final ViolationsCollector collector) {
        // The set doubles as a worklist: matched IRIs are removed, so whatever remains afterwards
        // was never found.
        final Set<IRI> shapesToValidate = Sets.newHashSet(shapeIRIs);
        final boolean isValidatingAllShapes = shapesToValidate.isEmpty();

        // remove returns true only on the first match, so if two shapes share a resource IRI, only
        // the first is kept; with an empty request every shape passes and the set stays empty.
        final List<Shape> filteredShapes = FluentIterable.from(allShapes)
                .filter(c -> isValidatingAllShapes || shapesToValidate.remove(c.getResource()))
                .toList();

        // remaining IRIs represent shapes that weren't found; report a warning
        for (IRI shapeIRI : shapesToValidate) {
            collector.collect(ValidationResult.builder()
                    .shape(shapeIRI)
                    .severity(SHACL.Warning)
                    .message(Values.literal("Unrecognized shape IRI: " + shapeIRI))
                    .build());
        }

        // The returned list keeps the order of allShapes, not the order of the requested IRIs.
        return filteredShapes;
    }

    public static QueryDataset toDataset(final Collection<IRI> theGraphs, final GraphMapper theMapper) {
        QueryDataset dataset;
        // The checks run from most general to most specific: all or local graphs, then the default
        // graph alone, then an explicit list.
        if (Contexts.isAllOrLocal(theGraphs)) {
            dataset = QueryDataset.ALL_LOCAL;
        } else if (ContextSets.DEFAULT_ONLY.equals(theGraphs)) {
            dataset = QueryDataset.DEFAULT;
        } else {
            // Any other graph list is used as both default and named graphs, so patterns with and
            // without GRAPH clauses see the same data.
            dataset = QueryDataset.builder()
                    .defaultGraphs(theGraphs)
                    .namedGraphs(theGraphs)
                    .build();
        }

        // The mapper is applied last, so every branch, including the two constants, passes through
        // it.
        return dataset.map(theMapper);
    }

    public static CloseableIterator<ValidationResult> runValidation(final ExecutionContext execContext, final Options options) {
        // The subject is captured on the calling thread, because the task below may run on an
        // executor thread that has none.
        final Subject subject = ThreadContext.getSubject();
        return new HandlerBackedIterator<>(handler -> {
            // The executor runs the task on the caller's thread when it is saturated; that
            // thread keeps its own subject afterwards.
            final Subject aPrevious = ThreadContext.getSubject();
            // Binding the captured subject makes security checks inside validation see the
            // caller's identity.
            ThreadContext.bind(subject);
            try {
                runValidation(execContext, options, handler::accept);
            } finally {
                // The previous state is restored exactly: unbound if none was bound, otherwise the
                // earlier subject, so the executor thread is left as it was found.
                if (aPrevious == null) {
                    ThreadContext.unbindSubject();
                } else {
                    ThreadContext.bind(aPrevious);
                }
            }
        }, SharedExecutor.get(), execContext.getMonitor(), 1024);
    }

    private static <T> void copyOptionValue(final Options source, final Option<T> option, final Options target) {
        // Explicit caller options take precedence; the connection default is copied only when the
        // option is absent.
        if (!target.contains(option)) {
            target.set(option, source.get(option));
        }
    }

    public static void runValidation(final ExecutionContext theContext, final Options options,
                                     final ViolationsCollector collector) {
        final ConnectableIndexConnection conn = theContext.getConnection()
                .as(ConnectableIndexConnection.class)
                .orElseThrow(() -> new OperatorException("An index connection was not found"));

        // Shape graphs and external constraints are two mutually exclusive sources of shapes, so
        // supplying both is rejected before any work is done.
        if (options.contains(ValidationOptions.CONSTRAINTS) && options.contains(ValidationOptions.SHAPE_GRAPHS)) {
            throw new DrasatorException("Shape graphs and external constraints cannot be provided at the same time");
        }

        final ExecutionContext.Builder builder = theContext.toBuilder();
        final GraphFilter filter = theContext.getGraphFilter();
        // Reads go through a mapper that applies the context's graph filter for READ, and the same
        // mapper is stored in the options for later use by the validator.
        final GraphMapper mapper = GraphMapper.filterAware(theContext.getGraphMapper(), filter, ActionType.READ);

        // This mutates the caller's options object, as do the copyOptionValue calls below.
        options.set(ShaclValidator.GRAPH_MAPPER_OPTION, mapper);

        final QueryDataset dataset = ShaclValidatorUtils.toDataset(options.get(ValidationOptions.GRAPHS), mapper);
        // The plan keeps its node and variable info, but its dataset is replaced with the graphs
        // being validated.
        builder.plan(Plan.create(theContext.getPlan().getNode(), dataset, theContext.getPlan().getVarInfo()));

        final Options defaults = theContext.getConnection().getConnectionProperties();
        ShaclValidatorUtils.copyOptionValue(defaults, ValidationOptions.SHAPE_GRAPHS, options);
        ShaclValidatorUtils.copyOptionValue(defaults, ValidationOptions.COUNT_LIMIT_PER_SHAPE, options);
        ShaclValidatorUtils.copyOptionValue(defaults, ValidationOptions.TARGET_CLASS_SIMPLE, options);

        // License limits come from the connection properties, never from the per-call options, so
        // callers cannot raise them.
        final ICVLimit limit = defaults.get(ICVLimit.OPTION);

        final Collection<IRI> shapeGraphs = options.get(ValidationOptions.SHAPE_GRAPHS);
        Collection<Shape> shapes;

        final Collection<Constraint> constraints = options.get(ValidationOptions.CONSTRAINTS);
        if (!constraints.isEmpty()) {
            // External constraints need an explicit license allowance; each one is cast to
            // ShaclConstraint to obtain its shape.
            if (!limit.getAllowExternalConstraints()) {
                throw new DrasatorLicenseException("Validating external constraints not allowed by license. " +
                        "Only constraints added to the database can be used for validation.");
            }
            shapes = constraints.stream().map(c -> ((ShaclConstraint) c).getShape()).collect(Collectors.toList());

        } else {
            final Collection<IRI> shapeIRIs = options.get(ValidationOptions.SHAPES);
            // Unknown requested shape IRIs produce warnings in the collector before validation
            // starts.
            shapes = ShaclValidatorUtils.getShapes(conn, shapeGraphs);
            shapes = ShaclValidatorUtils.filterShapesToValidate(shapes, shapeIRIs, collector);
        }

        // The count is taken after target-less shapes are dropped and after filtering, so only
        // shapes that will actually be validated count; reaching the limit exactly is allowed.
        if (shapes.size() > limit.getConstraintSizeLimit()) {
            throw new DrasatorLicenseException("Number of constraints exceed the limit allowed by license: " + limit.getConstraintSizeLimit());
        }

        // The validator reads its nodes, graphs and limits from this rebuilt context, which also
        // caches active graphs for the same dataset.
        final ShaclValidator validator = new ShaclValidator(builder.setAll(options)
                                                                    .activeGraphCache(CachedActiveGraph.of(dataset))
                                                                    .build());
        validator.validate(shapes, collector);
    }

    public static Plan createValidatePlan(final Options options) {
        PlanNode node = PlanNodes.validate().options(options).build();
        // The simple-target hint is added only when the option was set explicitly; its value then
        // chooses ON or OFF.
        if (options.contains(ValidationOptions.TARGET_CLASS_SIMPLE)) {
            final Toggle value = options.is(ValidationOptions.TARGET_CLASS_SIMPLE) ? Toggle.ON : Toggle.OFF;
            node = PlanNodes.hint(node, ValidateHints.SIMPLE_TARGET.create(value));
        }
        return Plan.create(node, QueryDataset.ALL);
    }
}
