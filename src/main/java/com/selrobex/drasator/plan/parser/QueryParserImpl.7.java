package com.selrobex.drasator.plan.parser;
import com.selrobex.common.rdf.query.parser.sparql.AbstractASTVisitor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAdd;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTClear;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCompare;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConcat;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCopy;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCount;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCreate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatatype;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDay;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteWhere;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDrop;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEmbeddedTriplePattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFalse;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFloor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionCall;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHours;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRIFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertValidate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsBlank;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsNumeric;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLang;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLangMatches;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLoad;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMD5;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMax;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMin;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMinutes;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTModify;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMove;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNow;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNumericLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRDFLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnprefixedFunctionName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTValidateQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanException;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ValidatePlanNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.StoredFunctionDefinition;
import com.selrobex.drasator.plan.update.UpdatePlanNodes;
import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.drasator.stark.IRI;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * A parser/plan generator for SPARQL.
 *
 */
public final class QueryParserImpl implements QueryParser {

    private static final Logger LOGGER = LoggerFactory.getLogger(QueryParserImpl.class);

	private final PlanContext mPlanContext;
	
	/**
	 * Passed as the data argument whenever a child node is visited. Visitors here do not read it,
	 * except COUNT, which falls back to it only when it holds an Expression.
	 */
	private static final Object NO_DATA = null;

    /**
     * Visits SPARQL Update operations and turns each one into an update plan node. WHERE clauses
     * and VALIDATE queries are handed to the wrapped GeneratePlan, so both visitors build on the
     * same plan state.
     */
    private static final class UpdateBuilder extends VariableBuilder {

        private final GeneratePlan mPlanBuilder;

        /**
         * Holds the dataset of the latest MODIFY. It is overwritten on each MODIFY and never
         * cleared.
         */
        private UpdateQueryDataset mDataset;

        UpdateBuilder(final GeneratePlan thePlanBuilder) {
            super(thePlanBuilder.mPlanContext, true);

            mPlanBuilder = thePlanBuilder;
        }

        @Override
        public Object visit(final ASTEmbeddedTriplePattern node, final Object data) {
            // Embedded triple patterns are not turned into a plan here. The node is logged with
            // its dump and then handed to the default traversal.
            LOGGER.warn("visit() -- ASTEmbeddedTriplePattern node: " + node.dump(""));
            return defaultVisit(node, data);
        }

        @Override
        public Object visit(final ASTModify theNode, final Object theData) throws VisitorException {
            // The WITH graph is visited first because its IRI becomes the default passed to
            // createDataset. The value is null when there is no WITH clause.
            final Constant aWith = theNode.getWithClause() != null ? (Constant) theNode.getWithClause().jjtAccept(this, NO_DATA) : null;

            // This runs before the WHERE clause and the templates are visited, so it applies to
            // all of them.
            addVariableNamesForGraphQuery();

            mDataset = createDataset(theNode.getDatasetClauseList(), aWith == null ? null : (IRI) aWith.getValue().value());

            // The WITH graph becomes the current context only when the dataset reports a read
            // dataset. Both visitors get the same value, so the WHERE pattern (built by
            // mPlanBuilder) and the templates (built here) see one context.
            mCurrentContext = mDataset.isReadDatasetSpecified() ? aWith : null;
            mPlanBuilder.mCurrentContext = mCurrentContext;

            // The WHERE clause goes to the plan builder, not this visitor. A top-level scope node
            // is unwrapped before it becomes the modify's where.
            final PlanNode aWhere = PlanNodes.nodeOrScopeUnwrapped((PlanNode) theNode.getWhereClause().jjtAccept(mPlanBuilder, NO_DATA));

            // An absent DELETE or INSERT template leaves null, and null is what reaches the modify
            // builder.
            final ProjectionPlanNode aDelete;
            if (theNode.getDeleteClause() != null) {
                aDelete = (ProjectionPlanNode) theNode.getDeleteClause().jjtAccept(this, NO_DATA);
            }
            else {
                aDelete = null;
            }

            final ProjectionPlanNode aInsert;
            if (theNode.getInsertClause() != null) {
                aInsert = (ProjectionPlanNode) theNode.getInsertClause().jjtAccept(this, NO_DATA);
            }
            else {
                aInsert = null;
            }

            // Both contexts are reset once the templates are built. Without this, the next
            // operation in a sequence would inherit this WITH graph.
            mCurrentContext = null;
            mPlanBuilder.mCurrentContext = null;

            return UpdatePlanNodes.modify()
                                  .delete(aDelete)
                                  .insert(aInsert)
                                  .where(aWhere)
                                  .activeGraph(mDataset)
                                  .build();
        }

        @Override
        public Object visit(final ASTMove node, final Object data) throws VisitorException {
            // Child 0 is the source and child 1 the destination. An empty graph result reaches the
            // builder as null.
            return UpdatePlanNodes.move()
                                  .silent(node.isSilent())
                                  .source(getGraph(node.jjtGetChild(0)).orElse(null))
                                  .destination(getGraph(node.jjtGetChild(1)).orElse(null))
                                  .build();
        }

        @Override
        public PlanNode visit(final ASTAdd node, final Object data) throws VisitorException {
            return UpdatePlanNodes.add()
                                  .silent(node.isSilent())
                                  .source(getGraph(node.jjtGetChild(0)).orElse(null))
                                  .destination(getGraph(node.jjtGetChild(1)).orElse(null))
                                  .build();
        }


        @Override
        public PlanNode visit(final ASTCopy node, final Object data) throws VisitorException {
            return UpdatePlanNodes.copy()
                                  .silent(node.isSilent())
                                  .source(getGraph(node.jjtGetChild(0)).orElse(null))
                                  .destination(getGraph(node.jjtGetChild(1)).orElse(null))
                                  .build();
        }

        @Override
        public PlanNode visit(final ASTCreate node, final Object data) throws VisitorException {
            return UpdatePlanNodes.create()
                                  .silent(node.isSilent())
                                  .source(getGraph(node.jjtGetChild(0)).orElse(null))
                                  .build();
        }


        @Override
        public ProjectionPlanNode visit(final ASTDeleteClause theNode, final Object nothing) throws VisitorException {
            try {
                // The visitor signature only allows VisitorException, so a PlanException is
                // wrapped.
                return updateToProjection(theNode, GraphTemplate.DELETE);
            } catch (final PlanException e) {
                throw new VisitorException(e);
            }
        }

        private enum GraphTemplate {
            DELETE,
            INSERT,
            CONSTRUCT
        }

        /**
         * Turns a template pattern into a projection over a single empty row. Scans become the
         * projected patterns, and BIND nodes among the joined nodes add their bindings. Other
         * joined nodes are ignored.
         */
        private ProjectionPlanNode toProjection(final ScopeNode theGraphPattern, final GraphTemplate theTemplate) throws PlanException {

            final Iterable<ScanNode> aBGP = theGraphPattern.getScans();

            // This map is filled both by triplePatternsToProjection and by the BIND nodes below.
            final Map<Integer, Expression> aBindings = Maps.newHashMapWithExpectedSize(3);

            final Projection aProjection = triplePatternsToProjection(aBGP, aBindings, theTemplate);

            PlanNode aArg =  PlanNodes.singleton();

            final Iterable<PlanNode> aNonScans = theGraphPattern.getJoined();

            aNonScans.forEach(n -> {
                if (n instanceof BindPlanNode) {
                    final BindPlanNode aBind = (BindPlanNode) n;
                    // putAll lets a later BIND replace an earlier entry with the same key.
                    aBindings.putAll(aBind.getBindings());
                }
            });

            // When there are no bindings, no bind node is added and the projection reads the
            // singleton directly.
            if (!aBindings.isEmpty()) {
                aArg = PlanNodes.bind()
                                .bindAll(aBindings)
                                .arg(aArg)
                                .build();
            }

            return PlanNodes.projection(aProjection, aArg);
        }

        ProjectionPlanNode updateToProjection(final SimpleNode theNode, final GraphTemplate theTemplate) throws VisitorException, PlanException {
            // All children of the clause, from index 0, are gathered into one scope by the plan
            // builder.
            return toProjection(mPlanBuilder.gatherChildren(theNode, 0), theTemplate);
        }

        @Override
        public PlanNode visit(final ASTDeleteData node, final Object nothing) throws VisitorException {
            final UpdateQueryDataset aDataset = createDataset(node.getDatasetClauseList());

            final ASTUnparsedQuadDataBlock aDataBlock = node.jjtGetChild(ASTUnparsedQuadDataBlock.class);

            // DELETE DATA and INSERT DATA share dataBlockToGraph and differ only in the boolean
            // passed. This one passes false.
            return UpdatePlanNodes.delete(dataBlockToGraph(aDataBlock.getDataBlock(), false, mPlanBuilder.mPlanContext), aDataset);
        }

        @Override
        public PlanNode visit(final ASTDeleteWhere theNode, final Object nothing) throws VisitorException {
            // As in MODIFY, this runs before the pattern is gathered.
            addVariableNamesForGraphQuery();

            final UpdateQueryDataset aDataset = createDataset(theNode.getDatasetClauseList());

            // DELETE WHERE uses one pattern twice. It is the WHERE, and the same scope is turned
            // into the DELETE template.
            final ScopeNode aWhere = mPlanBuilder.gatherChildren(theNode, 0);

            try {
                return UpdatePlanNodes.modify()
                                      .delete(toProjection(aWhere, GraphTemplate.DELETE))
                                      .where(aWhere)
                                      .activeGraph(aDataset)
                                      .build();
            }
            catch (final PlanException e) {
                throw new VisitorException(e);
            }
        }


        @Override
        public PlanNode visit(final ASTDrop node, final Object data) throws VisitorException {

            // DROP is planned exactly like CLEAR. Both produce a clear node from child 0.
            return UpdatePlanNodes.clear()
                                  .silent(node.isSilent())
                                  .source(getGraph(node.jjtGetChild(0)).orElse(null))
                                  .build();
        }

        @Override
        public PlanNode visit(final ASTInsertClause node, final Object nothing) throws VisitorException {
            try {
                return updateToProjection(node, GraphTemplate.INSERT);
            } catch (final PlanException e) {
                throw new VisitorException(e);
            }
        }

        @Override
        public PlanNode visit(final ASTInsertData node, final Object data) throws VisitorException {
            final UpdateQueryDataset aDataset = createDataset(node.getDatasetClauseList());

            final ASTUnparsedQuadDataBlock aDataBlock = node.jjtGetChild(ASTUnparsedQuadDataBlock.class);

            return UpdatePlanNodes.insert(dataBlockToGraph(aDataBlock.getDataBlock(), true, mPlanBuilder.mPlanContext), aDataset);
        }

        @Override
        public PlanNode visit(final ASTInsertValidate node, final Object data) throws VisitorException {
            // Child 0 is visited by this visitor and must yield a QueryTerm whose value is an IRI.
            // Anything else fails with a ClassCastException.
            final IRI graph = (IRI) ((QueryTerm) node.jjtGetChild(0).jjtAccept(this, NO_DATA)).getValue().value();
            final ValidatePlanNode validate = mPlanBuilder.visit(node.jjtGetChild(ASTValidateQuery.class), NO_DATA);
            // Each result row of the validation is projected as subject, predicate and object. The
            // target graph constant is bound to the context variable, so every row is inserted
            // into that graph.
            final ProjectionExpression projection = ProjectionExpression.builder()
                                                                        .add(validate.getSubjectVar())
                                                                        .add(validate.getPredicateVar())
                                                                        .add(validate.getObjectVar())
                                                                        .add(Expressions.constant(graph), validate.getContextVar())
                                                                        .build();
            final ProjectionPlanNode insertNode = PlanNodes.projection(Projection.project(projection), PlanNodes.singleton());
            // The active graph is fixed to the default read dataset and default context. The
            // target graph comes only from the projection above.
            final UpdateQueryDataset dataset = UpdateQueryDataset.create(QueryDataset.DEFAULT, ImmutableSet.of(Contexts.DEFAULT), Contexts.DEFAULT);
            return UpdatePlanNodes.modify()
                                  .activeGraph(dataset)
                                  .insert(insertNode)
                                  .where(validate)
                                  .build();
        }

        @Override
        public PlanNode visit(final ASTLoad node, final Object data) throws VisitorException {
            // The LOAD destination is optional and is read only when a second child exists.
            // Otherwise it is null.
            return UpdatePlanNodes.load()
            		              .silent(node.isSilent())
            		              .source(getGraph(node.jjtGetChild(0)).orElse(null))
                                  .destination(node.jjtGetNumChildren() > 1 ? getGraph(node.jjtGetChild(1)).orElse(null) : null)
                                  .build();
        }

        @Override
        public PlanNode visit(final ASTClear node, final Object data) throws VisitorException {
            return UpdatePlanNodes.clear()
                                  .silent(node.isSilent())
                                  .source(getGraph(node.jjtGetChild(0)).orElse(null))
                                  .build();
        }

        @Override
        public StoredFunctionDefinition visit(final ASTFunctionDefinition node, final Object nothing) throws VisitorException {
            return mPlanBuilder.visit(node, NO_DATA);
        }

        @Override
        public PlanNode visit(final ASTUnparsedQuadDataBlock node, final Object data) throws VisitorException {
            // Data blocks are consumed by their parent INSERT DATA or DELETE DATA, never visited
            // directly.
            throw new UnsupportedOperationException();
        }

        @Override
        public PlanNode visit(final ASTUpdateContainer node, final Object data) throws VisitorException {
            // Containers and sequences are not planned by this visitor. Reaching one here throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public PlanNode visit(final ASTUpdateSequence node, final Object data) throws VisitorException {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Builds filter expressions and aggregates. Terms and variables are delegated to the
     * VariableBuilder, so both share variable naming and term handling.
     */
    private static final class ExpressionBuilder extends AbstractASTVisitor {
        
        private final VariableBuilder mVarBuilder;

        private final LocalFunctionRegistry mFunctionRegistry;

        ExpressionBuilder(final VariableBuilder theVarBuilder, FunctionRegistry theFunctionRegistry) {
            mVarBuilder = theVarBuilder;
            // Each builder wraps the given registry in its own LocalFunctionRegistry rather than
            // using it directly.
            mFunctionRegistry = new LocalFunctionRegistry(theFunctionRegistry);
        }


		@Override
		public Object visit(ASTEmbeddedTriplePattern node, Object data) {
            return mVarBuilder.visit(node, data);
		}


		@Override
		public Variable visit(ASTVar theNode, Object data) throws VisitorException {
			return mVarBuilder.visit(theNode, NO_DATA);
		}


		@Override
		public Constant visit(ASTRDFLiteral theNode, Object data) throws VisitorException {
            return mVarBuilder.visit(theNode, data);
		}


		@Override
		public Constant visit(ASTBlankNode theNode, Object data) throws VisitorException {
            return mVarBuilder.visit(theNode, data);
		}


		@Override
		public Constant visit(ASTNumericLiteral theNode, Object data) throws VisitorException {
            return mVarBuilder.visit(theNode, data);
		}


		@Override
		public Constant visit(ASTIRI theNode, Object data) throws VisitorException {
            return mVarBuilder.visit(theNode, data);
		}


		@Override
		public Object visit(ASTUnprefixedFunctionName theNode, Object data) throws VisitorException {
            // The incoming data is replaced with null before delegating.
            return mVarBuilder.visit(theNode, null);
		}


		@Override
		public Expression visit(ASTCompare node, Object data) throws VisitorException {
            Expression aLeft = toExpression(node.jjtGetChild(0));
            Expression aRight = toExpression(node.jjtGetChild(1));
            // Only EQ and NE receive the isResource test. The ordering operators are built without
            // it.
            switch (node.getOperator()) {
                case EQ:
                    return Expressions.eq(aLeft, aRight, this::isResource);
                case NE:
                    return Expressions.ne(aLeft, aRight, this::isResource);
                case GTE:
                    return Expressions.gte(aLeft, aRight);
                case GT:
                    return Expressions.gt(aLeft, aRight);
                case LTE:
                    return Expressions.lte(aLeft, aRight);
                case LT:
                    return Expressions.lt(aLeft, aRight);
                default:
                    // Any operator other than the six handled above is rejected instead of being
                    // ignored.
                    throw new IllegalArgumentException("Unrecognized comparison operator: " + node.getOperator());
            }
		}
		
        /**
         * A constant answers from its own isResource. A variable is checked through the variable
         * info builder. Any other expression counts as not a resource.
         */
        private boolean isResource(final Expression theValue) {
            return theValue instanceof Constant ?
                       ((Constant) theValue).isResource() :
                       theValue instanceof Variable ? 
                           mVarBuilder.mVarInfoBuilder.isVarWithEqualityAsIdentity(((Variable) theValue).getName()) :
                           false;
        }


		@Override
		public Expression visit(ASTConcat node, Object data) throws VisitorException {
			return Expressions.concat(childrenToExpressions(node));
		}


		@Override
		public Aggregate visit(ASTCount node, Object data) throws VisitorException {
            // A wildcard takes priority over a child expression, and a child over the passed data.
            // If none applies, count receives a null expression.
            Expression aExpr = null;

            if (node.isWildcard()) {
                aExpr = Expressions.asterisk();
            }
            else if (node.jjtGetNumChildren() > 0) {
                aExpr = toExpression(node.jjtGetChild(0));
            }
            else if (data instanceof Expression) {
                aExpr = (Expression) data;
            }

            return Aggregates.count(aExpr, node.isDistinct());
		}


		@Override
		public Expression visit(ASTHours node, Object data) throws VisitorException {
            return Expressions.hours(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTFalse node, Object data) throws VisitorException {
			return Expressions.False();
		}


		@Override
		public Expression visit(ASTFloor node, Object data) throws VisitorException {
            return Expressions.floor(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTFunctionCall node, Object data) throws VisitorException {
            List<Expression> aArgs = Lists.newArrayList();

            // Child 0 is the function IRI and must be a Constant. Children 1 onward are the
            // arguments, kept in order.
            Constant aIRI = (Constant) toExpression(node.jjtGetChild(0));

            for (int i=1; i < node.jjtGetNumChildren(); i++) {
                aArgs.add(toExpression(node.jjtGetChild(i)));
            }

            // The function is looked up by the IRI's lexical form. getNewVariable is supplied so
            // the registry can mint fresh variables.
            return mFunctionRegistry.get(Value.lex(aIRI.getValue().value()), aArgs, mVarBuilder::getNewVariable);
		}


		/**
		 * The node's base URI is passed as a constant alongside the argument, so the iri
		 * expression has it at evaluation time.
		 */
		@Override
		public Expression visit(ASTIRIFunc node, Object data) throws VisitorException {
            // wrap this in an iri expr
            return Expressions.iri(
              Expressions.constant(Values.iri(node.getBaseURI())),
              toExpression(node.jjtGetChild(0)));

		}


		@Override
		public Expression visit(ASTIsBlank node, Object data) throws VisitorException {
            return Expressions.isBNode(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTIsIRI node, Object data) throws VisitorException {
            return Expressions.isIRI(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTIsLiteral node, Object data) throws VisitorException {
            return Expressions.isLiteral(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTIsNumeric node, Object data) throws VisitorException {
            return Expressions.isNumeric(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTLang node, Object data) throws VisitorException {
            return Expressions.lang(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTLangMatches node, Object data) throws VisitorException {
            return Expressions.langMatches(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));		
        }


		@Override
		public Aggregate visit(ASTMax node, Object data) throws VisitorException {
            return Aggregates.max(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}


		@Override
		public Expression visit(ASTMD5 node, Object data) throws VisitorException {
            return Expressions.md5(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Aggregate visit(ASTMin node, Object data) throws VisitorException {
            return Aggregates.min(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}


		@Override
		public Expression visit(ASTNow node, Object data) throws VisitorException {
            return Expressions.now();
		}


		@Override
		public Expression visit(ASTDatatype node, Object data) throws VisitorException {
            return Expressions.datatype(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTDay node, Object data) throws VisitorException {
            return Expressions.day(toExpression(node.jjtGetChild(0)));
		}


		@Override
		public Expression visit(ASTMinutes node, Object data) throws VisitorException {
            return Expressions.minutes(toExpression(node.jjtGetChild(0)));
		}
    }

}
