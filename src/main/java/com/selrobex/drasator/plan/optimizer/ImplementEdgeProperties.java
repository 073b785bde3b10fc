/*
 * Rewrites plan nodes that use embedded triple patterns into ordinary scans plus getStatement
 * bindings, or into empty nodes when the edge properties option is off. The visitor built for each
 * optimization run rewrites projections, path nodes, scans and binds, and returns service nodes
 * untouched. These transforms share the visitor's state: a lazily created variable-info builder
 * that hands out fresh variables, a flag reported through updatedVars, and the set of bind
 * variables that held an embedded triple pattern, which the scan transform checks when edge
 * properties are disabled.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.db.ConnectionContext;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.EmbeddedTriplePattern;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionElement;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ParentAwareExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.rdfterm.GetStatement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableList;

/**
 * Rewrite any bind or scan with an embedded triple pattern to the standard rdf representation.
 */
public class ImplementEdgeProperties extends VisitingPlanNodeOptimizer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImplementEdgeProperties.class);

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new OptimizingVisitor(OptimizingVisitor.Flag.OPTIMIZE_EXISTS) {

            // Set only by the scan and bind rewrites that introduce statement or context
            // variables, and returned by updatedVars.
            private boolean mUpdatedVars;

            // Created on first use, so a plan with nothing to rewrite never copies the context's
            // variable info; every fresh variable in this visitor comes from this single builder.
            private PlanVarInfo.Builder mVarInfoBuilder;

            // Indexes of bind targets whose expression contained an embedded triple pattern. When
            // edge properties are disabled, the scan transform empties any scan whose subject is
            // one of them, but only for bindings this same visitor has already transformed.
            private final Set<Integer> mEmbeddedTriplePatternVars = new HashSet<>();

            private PlanVarInfo.Builder getVarInfoBuilder() {
                if (mVarInfoBuilder == null) {
                    mVarInfoBuilder = PlanVarInfo.builder(theContext.getPlanVarInfo());
                }
                return mVarInfoBuilder;
            }

            // Each projection source is walked inside a Root so that a pattern forming the whole
            // source can still be replaced through its parent. For example, projecting << ?s :p ?o
            // >> AS ?t becomes projecting ?v AS ?t over a bind ?v = getStatement(?s, :p, ?o,
            // context) on the transformed argument.
            @Override
            protected PlanNode transform(ProjectionPlanNode theNode) {
                // embedded triple patterns in projections are replaced by new variables bound below the projection
                // store the replaced embedded triple pattern and their replacements
                List<Pair<Integer, Expression>> embeddedTriplePatternsToBind = new ArrayList<>();

                Set<ProjectionExpression> newProjection = Streams.stream(theNode.getProjection())
                        .map(proj -> {
                            List<ProjectionElement> elements = Streams.stream(proj)
                                    .map(el -> {
                                        Root r = new Root(el.getProjectionSource());
                                        r.accept(new ParentAwareExpressionVisitor() {
                                            @Override
                                            public void visit(EmbeddedTriplePattern theExpr) {
                                                // replace embedded triple patterns
                                                Variable newVar = getVarInfoBuilder().getNewVariable();
                                                GetStatement getCall = Expressions.getStatement(theExpr.getSubject(), theExpr.getPredicate(), theExpr.getObject(), theExpr.getContext());

                                                embeddedTriplePatternsToBind.add(Pair.create(newVar.getName(), getCall));
                                                this.getParent().replaceArg(theExpr, newVar);
                                            }
                                        });
                                        // After replacement the root holds either the original
                                        // source or, where the whole source was a pattern, the new
                                        // Variable.
                                        return new ProjectionElement((QueryTerm) r.getArg(), el.getProjectionTarget());
                                    })
                                    .collect(Collectors.toList());
                            return new ProjectionExpression(elements);
                        })
                        .collect(Collectors.toSet());

                // If nothing was replaced, the rebuilt projection set is discarded and the default
                // transform handles the node.
                if (!embeddedTriplePatternsToBind.isEmpty()) {
                    // The argument is transformed first with this same visitor so that patterns
                    // below the projection are rewritten too, and the new bind sits between that
                    // argument and the projection.
                    BindPlanNode.BindPlanNodeBuilder builder = PlanNodes.bind()
                            .arg(TransformingPlanNodeVisitor.transform(theNode.getArg(), this));

                    for (Pair<Integer, Expression> entry : embeddedTriplePatternsToBind) {
                        builder.bindTo(entry.first, entry.second);
                    }

                    return theNode.toBuilder().projection(Projection.project(newProjection)).arg(builder.build()).build();
                }
                else {
                    return super.transform(theNode);
                }
            }

            // The path is visited by this visitor, and mNode is then taken as the new path. If the
            // result has variables the original path lacked, such as statement ids, it is wrapped
            // in a projection of its non-anonymous variables, which drops the anonymous ones from
            // the path's output.
            @Override
            protected PlanNode pathVisit(PathPlanNode theOldNode, PathPlanNode.PathPlanNodeBuilder theBuilder) {
                theOldNode.getPath().accept(this);

                PlanVarInfo.Builder varBuilder = getVarInfoBuilder();
                if (!theOldNode.getPath().getAllVars().containsAll(mNode.getAllVars())) {
                    mNode = PlanNodes.projection(Projection.project(new ProjectionExpression(mNode.getAllVars()
                                                                                                    .stream()
                                                                                                    .filter(var -> !varBuilder.isAnonymous(var))
                                                                                                    .map(ProjectionElement::of)
                                                                                                    .collect(ImmutableList.toImmutableList()))), mNode);

                }
                theBuilder.path(mNode);

                return mNode;

            }

            // A scan such as << ?a :p ?b >> :q ?c becomes a scope holding the scan ?sid :q ?c and
            // a bind ?sid = getStatement(?a, :p, ?b, ?g) over the scan ?a :p ?b in ?g. Here ?sid,
            // and ?g when the pattern had no context, are new anonymous variables.
            @Override
            protected PlanNode transform(ScanNode theNode) {
                // check if there is a property in the scan
                if (theNode.getSubject() instanceof EmbeddedTriplePattern) {
                    // With the option off, such a scan is not rewritten but replaced by an empty
                    // node.
                    if (!theContext.getExecutionContext().getOptions().is(ConnectionContext.EDGE_PROPERTIES)) {
                        LOGGER.warn("a scan with an embedded triple pattern {} in a database with disabled edge properties", theNode.getSubject());
                        return createEmpty();
                    }
                    mUpdatedVars = true;
                    PlanVarInfo.Builder varBuilder = getVarInfoBuilder();
                    Variable statementIdVar = varBuilder.getNewVariable();

                    // The inner scan takes the outer scan's dataset scope together with the chosen
                    // context.
                    EmbeddedTriplePattern embeddedTriplePattern = (EmbeddedTriplePattern) theNode.getSubject();

                    // ensure we create an anonymous variable for the scan
                    varBuilder.markAsAnonymous(statementIdVar.getName());

                    // A pattern without its own context gets a fresh anonymous variable, so the
                    // inner scan and the getStatement call share the same context variable.
                    QueryTerm context = embeddedTriplePattern.getContext();
                    if (context == null) {
                        context = varBuilder.getNewVariable();
                        varBuilder.markAsAnonymous(context.getName());
                    }

                    // replace the embedded triple pattern with a statement id
                    // bind the statement id to an embedded triple pattern expression
                    BindPlanNode bindStatement = PlanNodes.bind()
                            .bindTo(statementIdVar.getName(), Expressions.getStatement(embeddedTriplePattern.getSubject(),
                                                                                       embeddedTriplePattern.getPredicate(),
                                                                                       embeddedTriplePattern.getObject(),
                                                                                       context)
                            )
                            .arg(embeddedTriplePattern.toScan().toBuilder().context(context).scope(theNode.getScope()).build())
                            .build();

                    //add the bind to the scan
                    return PlanNodes.scopeOf(theNode.toBuilder().subject(statementIdVar).build(), bindStatement);
                }

                // check if the subject is a variable and if is bound to a statement
                else if (theNode.getSubject().isVariable() && !theContext.getExecutionContext().getOptions().is(ConnectionContext.EDGE_PROPERTIES)) {

                    // Reached only with edge properties off. A scan on a variable that an earlier
                    // bind set from an embedded pattern is emptied, just as that bind itself was.
                    if (mEmbeddedTriplePatternVars.contains(theNode.getSubject().getName())) {
                        LOGGER.warn("variable {} is bound to an embedded triple pattern in a database with disabled edge properties", getVarInfoBuilder().getName(theNode.getSubject().getName()));

                        return createEmpty();
                    }

                }
                return theNode;
            }

            // Every binding expression is walked inside a Root and written back into the builder.
            // Each embedded pattern becomes a getStatement call and its scan is collected, and the
            // collected scans are then joined with the transformed argument. For example, ?t = <<
            // ?a :p ?b >> becomes ?t = getStatement(?a, :p, ?b, ?g) over a scope joining the
            // argument with the scan ?a :p ?b in ?g.
            @Override
            protected PlanNode transform(BindPlanNode theNode) {
                BindPlanNode.BindPlanNodeBuilder builder = theNode.toBuilder();

                // look for embedded triple patterns inside the expressions
                // two possibilities
                //  1) var x contains an embedded triple pattern -> replace the triple pattern with a getStatement(s,p,o) expression
                //  2) embeddedTriplePattern in the expression  -> add a statement variable and a scan inside the expression
                Set<ScanNode> embeddedScans = new HashSet<>();
                AtomicBoolean embeddedTriplePattern = new AtomicBoolean(false);
                AtomicBoolean getStatementReplaced = new AtomicBoolean(false);

                theNode.getBindings().forEach((var, expr) -> {
                    Root r = new Root(expr);
                    r.accept(new ParentAwareExpressionVisitor() {
                        @Override
                        public void visit(GetStatement theExpr) {
                            // With edge properties off, an existing getStatement call becomes an
                            // evaluation-error expression rather than emptying the node, and the
                            // flag makes the rebuilt bind be returned.
                            if (!theContext.getExecutionContext().getOptions().is(ConnectionContext.EDGE_PROPERTIES)) {
                                String msg = "Option " + ConnectionContext.EDGE_PROPERTIES + " is not enabled for this database, cannot evaluate " + theExpr;
                                this.getParent().replaceArg(theExpr, Expressions.evaluationError(msg));
                                getStatementReplaced.set(true);
                            }
                            super.visit(theExpr);
                        }

                        @Override
                        public void visit(EmbeddedTriplePattern theExpr) {
                            embeddedTriplePattern.set(true);
                            mUpdatedVars = true;

                            ScanNode embeddedScan = theExpr.toScan();
                            QueryTerm statementContext = theExpr.getContext();
                            // Without a context, the scan gets a fresh context variable and the
                            // Default dataset scope; a pattern with a context keeps whatever scope
                            // toScan gives it.
                            if (statementContext == null) {
                                statementContext = getVarInfoBuilder().getNewVariable();
                                embeddedScan = embeddedScan.toBuilder().scope(QueryDataset.Scope.Default).context(statementContext).build();
                            }

                            embeddedScans.add(embeddedScan);

                            // This is recorded even with the option off, before the whole bind is
                            // emptied below, so that scans on this variable are emptied too.
                            mEmbeddedTriplePatternVars.add(var);

                            assert !theExpr.getSubject().isConstant() || theExpr.getSubject().getIndex() != -3L;
                            assert !theExpr.getPredicate().isConstant() || theExpr.getPredicate().getIndex() != -3L;
                            assert !theExpr.getObject().isConstant() || theExpr.getObject().getIndex() != -3L;


                            // replace embedded triple pattern with (s,p,o) expression
                            GetStatement statement = Expressions.getStatement(theExpr.getSubject(), theExpr.getPredicate(), theExpr.getObject(), statementContext);
                            this.getParent().replaceArg(theExpr, statement);
                        }
                    });
                    // Every binding is written back, so the builder holds the rewritten
                    // expressions alongside the unchanged ones.
                    builder.bindTo(var, r.getArg());
                });

                // A bind containing an embedded pattern is emptied when the option is off, whereas
                // existing getStatement calls only became error expressions.
                if (!theContext.getExecutionContext().getOptions().is(ConnectionContext.EDGE_PROPERTIES) && embeddedTriplePattern.get()) {
                    LOGGER.warn("embedded triple pattern in a database with disabled edge properties");
                    return createEmpty();
                }
                else if (embeddedScans.isEmpty() && !getStatementReplaced.get()) {
                    // Nothing was rewritten, so the rebuilt bindings are discarded in favour of
                    // the default transform.
                    return super.transform(theNode);
                }
                else {
                    // The argument is transformed before being joined with the collected scans;
                    // when only error replacements happened, no scans are added.
                    ScopeNode newArg = PlanNodes.scope()
                            .join(transform(theNode.getArg(), this))
                            .addScans(embeddedScans)
                            .build();

                    return builder.arg(PlanNodes.nodeOrScopeUnwrapped(newArg)).build();
                }
            }

            // Service subplans keep any embedded patterns and getStatement calls as they are.
            @Override
            protected PlanNode transform(ServicePlanNode theNode) {
                // no rewriting inside services
                return theNode;
            }

            @Override
            protected boolean updatedVars() {
                return mUpdatedVars;
            }
        };
    }


    @Override
    public String name() {
        return "implement.edge.properties";
    }
}
