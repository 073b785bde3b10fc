/*
 * Builds the focus nodes that a shape's targets select. sh:targetNode values go straight into a
 * list, while class, subjects-of and objects-of targets each become a scan plan node; these nodes
 * are unioned into one plan that binds the TARGET variable. A non-empty NODES option limits both
 * kinds: listed nodes are checked one by one, and the plan is wrapped in an IN filter. The plan
 * runs against the execution context's dataset, and its solution IDs are mapped back to constants.
 * The explicit nodes are returned first, followed by the plan results.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.icv.ValidationOptions;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.icv.shacl.Targets;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.vocabs.RDF;
import com.drasator.stark.vocabs.RDFS;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.FluentIterable;
import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * SHACL target iteration using standard query plan constructs: iterating
 * on the targets, adding targets of sh:targetNode and sh:targetClass,
 * join property paths for $this.
 *
 */
final class PlanBasedTargetIteration implements TargetIteration {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlanBasedTargetIteration.class);

    /**
     * Variable id 1 carries the target node in every generated scan, and callers in the package
     * read it by this id.
     */
    static final Variable TARGET = Expressions.variable(1);

    /**
     * Variable id 2 holds the intermediate type in the subclass path. Fresh variables are numbered
     * from 3 upward.
     */
    private static final Variable SUBCLASS = Expressions.variable(2);

    private final ExecutionContext mExecCxt;
    private final Collection<Value> mNodes;
    private final boolean mSimpleTargetClass;

    /**
     * @param theExecCXt execution context used to access $nodes, $targetClassSimple, and the connection.
     */
    PlanBasedTargetIteration(ExecutionContext theExecCXt) {
        mExecCxt = theExecCXt;
        // An empty collection means no restriction: every target node is kept and no filter is
        // added.
        mNodes = theExecCXt.get(ValidationOptions.NODES);
        // with reasoning, the simple sh:targetClass scan is used
        mSimpleTargetClass = theExecCXt.get(ValidationOptions.TARGET_CLASS_SIMPLE) || isReasoning();
    }

    /**
     * Whether reasoning (entailment) is enabled for the connection
     */
    private boolean isReasoning() {
        return mExecCxt.getConnection().isReasoningEnabled();
    }

    @Override
    public CloseableIterator<Constant> getTargets(Shape theShape) {
        MappingDictionary mappings = mExecCxt.getMappings();
        PlanNode aRoot = null;
        List<Value> aNodes = Lists.newArrayList();
        for (Targets.Target aTarget : theShape.getTargets()) {
            // Reset on each target, so the first fresh variable is always 2 + 1 = 3. Reuse is
            // harmless because each scope ends up in its own union branch.
            int aFreshVar = SUBCLASS.getName() + 1;
            PlanNode aScope = null;
            if (aTarget instanceof Targets.ClassTarget) {
                Value cls = Values.iri(((Targets.ClassTarget) aTarget).getTargetClass().toString());
                Constant aClassConstant = Expressions.constant(cls, mappings.getID(cls));
                // The non-simple form follows rdf:type and then zero or more rdfs:subClassOf
                // steps. With minLength 0, a direct rdf:type c also matches.
                if (!mSimpleTargetClass) {
                    // r sh:targetClass c.
                    // r rdf:type/rdfs:subClassOf* c. # same as sh:targetClass when not simple
                    aScope = PlanNodes.scope()
                        .join(PlanNodes.scan(TARGET, Expressions.constant(RDF.TYPE, mappings.getID(RDF.TYPE)), SUBCLASS))
                        .join(PlanNodes.propertyPath()
                            .minLength(0)
                            .pathStart(SUBCLASS)
                            .pathEnd(aClassConstant)
                            .path(PlanNodes.scan(SUBCLASS, Expressions.constant(RDFS.SUBCLASSOF, mappings.getID(RDFS.SUBCLASSOF)), aClassConstant))
                            .build()).build();
                } else {
                    // r sh:targetClass c.
                    // r rdf:type c.
                    aScope = PlanNodes.scan(TARGET, Expressions.constant(RDF.TYPE, mappings.getID(RDF.TYPE)), aClassConstant);
                }
            } else if (aTarget instanceof Targets.NodeTarget) {
                Value aTargetNode = ((Targets.NodeTarget) aTarget).getTargetNode();
                // r sh:targetNode t.
                if (mNodes.isEmpty() || mNodes.contains(aTargetNode)) {
                     aNodes.add(aTargetNode);
                }
            } else if (aTarget instanceof Targets.SubjectsOfTarget) {
                // ?r p [${aFreshVar++}] .
                Value prop = Values.iri(((Targets.SubjectsOfTarget) aTarget).getProperty().toString());
                // Only the subject is kept, so the object gets a variable that is never read.
                aScope = PlanNodes.scan(TARGET, Expressions.constant(prop, mappings.getID(prop)), Expressions.variable(aFreshVar++));
            } else if (aTarget instanceof Targets.ObjectsOfTarget) {
                // [${aFreshVar++}] p ?r .
                Value prop = Values.iri(((Targets.ObjectsOfTarget) aTarget).getProperty().toString());
                aScope = PlanNodes.scan(Expressions.variable(aFreshVar++), Expressions.constant(prop, mappings.getID(prop)), TARGET);
            } else {
                // An unrecognised target subtype aborts the whole call, even if earlier targets
                // were already handled.
                throw new IllegalArgumentException("Unknown target type: " + aTarget);
            }

            if (aScope != null) {
                // The first scope becomes the root. Each later scope is unioned with everything
                // built so far.
                aRoot = aRoot == null ? aScope : PlanNodes.union(aRoot, aScope);

                if (mNodes.isEmpty()) {
                    continue;
                }

                // Each listed node is resolved to its dictionary ID, so the filter compares IDs
                // directly.
                List<Expression> aFilterNodes = FluentIterable.from(mNodes)
                        .<Expression>transform(n -> Expressions.constant(n, mappings.getID(n)))
                        .toList();
                aRoot = PlanNodes.filter(Expressions.in(TARGET, aFilterNodes), aRoot);
            }
        }

        // Explicit node targets are turned into constants lazily, with their dictionary IDs
        // attached.
        CloseableIterator<Constant> aNodesIterator = aNodes.isEmpty() ?
                CloseableIterator.empty() : CloseableIterator.toCloseable(Iterators.transform(aNodes.iterator(), n -> Expressions.constant(n, mappings.getID(n))));
        // No class, subjects-of or objects-of target was present, so no query plan is run.
        if (aRoot == null) {
            return aNodesIterator;
        }

        Plan aPlan = Plan.create(aRoot, mExecCxt.getPlan().getQueryDataset());
        SolutionIterator<?> aSolutionIterator = mExecCxt.executable(aPlan, true).executeChild();
        // The TARGET ID of each solution is turned into a constant through the dictionary.
        CloseableIterator<Constant> aPlanIterator = CloseableIterator.map(aSolutionIterator, s -> Expressions.constant(s.get(TARGET.getName()), mappings));
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Optimized plan to obtain target nodes\n{}", aPlan);
        }
        // When both sources exist, the explicit nodes are returned first and the plan results
        // after them.
        return aNodes.isEmpty() ? aPlanIterator : CloseableIterator.concat(aNodesIterator, aPlanIterator);
    }

    @Override
    public void close() {
        // nothing
    }
}
