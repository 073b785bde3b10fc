/*
 * Turns IF-THEN rule text into a reasoner Rule whose body comes from the IF clause and whose head
 * comes from the THEN clause. The text is parsed into a syntax tree and passed through the escape,
 * base, prefix and blank-node processors. A RuleVisitor then compiles each clause with the query
 * plan generator. The IF plan is scope-collapsed and walked node by node into QueryAtoms, and the
 * THEN clause yields only triple scans, which become assertion atoms. Filter and bind expressions
 * are translated into reasoner function expressions. Triple patterns and head subjects are
 * checked, and a bad rule is rejected with MalformedQuery.
 */
package com.selrobex.drasator.reasoning.rule;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.axiom.DataPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.ObjectPropertyAssertion;
import com.clarkparsia.pellet.api.term.axiom.TypeAssertion;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.Functions;
import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.LiteralVariable;
import com.clarkparsia.pellet.api.term.entity.NamedDatatype;
import com.clarkparsia.pellet.api.term.function.FunctionEval;
import com.clarkparsia.pellet.api.term.query.QueryAtom;
import com.clarkparsia.pellet.api.term.query.QueryOr;
import com.clarkparsia.pellet.api.term.rule.Rule;
import com.clarkparsia.pellet.api.term.rule.RuleFactory;
import com.clarkparsia.pellet.api.term.visitor.BaseTermVisitorVoid;
import com.clarkparsia.pellet.util.terms.TermCollector;
import com.selrobex.common.rdf.query.parser.sparql.AbstractASTVisitor;
import com.selrobex.common.rdf.query.parser.sparql.BaseDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.BlankNodeVarProcessor;
import com.selrobex.common.rdf.query.parser.sparql.PrefixDeclProcessor;
import com.selrobex.common.rdf.query.parser.sparql.StringEscapesProcessor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfThenQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfThenQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTThenClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ParseException;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilder;
import com.selrobex.common.rdf.query.parser.sparql.ast.TokenMgrError;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.SingletonNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Bound;
import com.selrobex.drasator.plan.filter.expr.Coalesce;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.If;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.expr.Not;
import com.selrobex.drasator.plan.filter.expr.Or;
import com.selrobex.drasator.plan.filter.expr.Root;
import com.selrobex.drasator.plan.filter.expr.SameTerm;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.filter.functions.Function;
import com.selrobex.drasator.plan.filter.functions.UserDefinedFunction;
import com.selrobex.drasator.plan.filter.functions.cast.CastFunction;
import com.selrobex.drasator.plan.filter.functions.datetime.DateTimeFunction;
import com.selrobex.drasator.plan.filter.functions.hash.HashFunction;
import com.selrobex.drasator.plan.filter.functions.numeric.MathFunction;
import com.selrobex.drasator.plan.filter.functions.rdfterm.RDFTermFunction;
import com.selrobex.drasator.plan.filter.functions.string.StringFunction;
import com.selrobex.drasator.plan.optimizer.ScopeCollapse;
import com.selrobex.drasator.plan.parser.QueryParserImpl;
import com.selrobex.drasator.plan.util.QueryTermRenderer;
import com.selrobex.drasator.reasoning.pellet.PelletUtils;
import com.drasator.stark.IRI;
import com.drasator.stark.Literal;
import com.drasator.stark.Namespace;
import com.drasator.stark.Namespaces;
import com.drasator.stark.Value;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.vocabs.RDF;

import java.util.List;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A parser for Drasator Rules
 *
 */
public final class SPARQLRuleSyntaxParser implements RuleSyntaxParser {

	/**
	 * Prefix declarations offered to every rule; the shorter constructors supply
	 * Namespaces.DEFAULT.
	 */
	private final Iterable<Namespace> mNamespaces;
	/**
	 * Passed unchanged to every RuleVisitor and from there to PelletUtils.parseScans; the
	 * no-argument constructor leaves it null.
	 */
	private final KnowledgeBase mKB;

	public SPARQLRuleSyntaxParser() {
		this(null);
	}

	public SPARQLRuleSyntaxParser(KnowledgeBase theKB) {
		this(Namespaces.DEFAULT, theKB);
	}

	public SPARQLRuleSyntaxParser(Iterable<Namespace> theNamespaces, KnowledgeBase theKB) {
		mNamespaces = theNamespaces;
		mKB = theKB;
	}

	/**
	 * @param theRule the Drasator Rule or IF-THEN query string
	 * @return a Drasator Rule instance
	 * @throws MalformedQuery on parsing error
	 */
	@Override
	public Rule parseRule(String theRule) throws MalformedQuery {
		// A new parser is built per call. Relative IRIs in the rule resolve against the
		// "tag:drasator:api:" base.
		return new RuleParser(mNamespaces, mKB).parseRule(theRule, "tag:drasator:api:");
	}

	/**
	 * Builds the prefix map once from the namespaces, so one RuleParser can parse several rules
	 * with the same prefixes.
	 */
	public static final class RuleParser {
		private final Iterable<Namespace> mNamespaces;
		private final Map<String, String> mPrefixMap;
		private final KnowledgeBase mKB;

		public RuleParser(Iterable<Namespace> theNamespaces, KnowledgeBase theKB) {
			mNamespaces = theNamespaces;
			mPrefixMap = Maps.newHashMap();

			// If two namespaces share a prefix, the one iterated later wins because put replaces
			// the earlier IRI.
			for (Namespace ns : mNamespaces) {
				mPrefixMap.put(ns.prefix(), ns.iri());
			}
			mKB = theKB;
		}
		/**
		 * @param theRule the Drasator Rule or IF-THEN query string
		 * @param baseURI the base URI against which to resolve relative IRIs
		 * @return a Drasator Rule instance
		 * @throws MalformedQuery on parsing error or syntax error
		 */
		public Rule parseRule(String theRule, String baseURI) throws MalformedQuery {
			try {

				// The tree goes through the four processors in this order before the visitor sees
				// it, so the visitor works on the processed tree rather than raw syntax.
				ASTIfThenQueryContainer qc = SyntaxTreeBuilder.parseIfThenQuery(theRule);

				StringEscapesProcessor.process(qc);

				BaseDeclProcessor.process(qc, baseURI);

				PrefixDeclProcessor.process(qc, mPrefixMap);
				BlankNodeVarProcessor.process(qc);

				// A fresh RuleVisitor per rule keeps variable numbering and the atom slot from
				// leaking between parses.
				return (Rule)qc.jjtAccept(new RuleVisitor(mKB), null);
			}
			catch (ParseException | TokenMgrError | VisitorException e) {
				// Grammar, token and visitor errors become MalformedQuery with the original as
				// cause; a MalformedQuery raised during validation inside the visitor passes
				// through unchanged.
				throw new MalformedQuery(e.getMessage(), e);
			}
		}
	}

	/**
	 * Requires at least one atom and throws IllegalArgumentException on an empty list; a single
	 * atom is returned as is, so a one-atom branch is never wrapped in a conjunction.
	 */
	private static QueryAtom queryAnd(List<QueryAtom> atoms) {
		switch (atoms.size()) {
			case 0:
				throw new IllegalArgumentException();
			case 1:
				return atoms.get(0);
			default:
				return TermFactory.queryAnd(atoms);
		}
	}

	private static QueryAtom queryOr(QueryAtom left, QueryAtom right) {
		// Nested ORs are flattened, and the linked set keeps first-seen order while dropping
		// duplicates. For example, (A or B) with B gives OR{A, B}, and A with A collapses to plain
		// A.
		Set<QueryAtom> atoms = Sets.newLinkedHashSet();

		if (left instanceof QueryOr) {
			atoms.addAll(((QueryOr)left).getArgs());
		}
		else {
			atoms.add(left);
		}
		if (right instanceof QueryOr) {
			atoms.addAll(((QueryOr)right).getArgs());
		}
		else {
			atoms.add(right);
		}

		switch (atoms.size()) {
			case 0:
				throw new IllegalArgumentException();
			case 1:
				return atoms.iterator().next();
			default:
				return TermFactory.queryOr(atoms);
		}
	}

	/**
	 * Compiles both clauses with one shared plan generator and variable builder, so a variable has
	 * the same name in head and body.
	 */
	public static final class RuleVisitor extends AbstractASTVisitor {

		private final PlanVarInfo.Builder mBuilder;

		private final QueryParserImpl.GeneratePlan mPlanGen;

		/**
		 * Result slot for the plan walk: each plan-node visit replaces or extends it, and callers
		 * must read it right after accept returns, before visiting another node.
		 */
		private List<QueryAtom> mAtoms;

		private final KnowledgeBase mKB;

		public RuleVisitor(KnowledgeBase theKB) {
			mBuilder = PlanVarInfo.builder();
			mPlanGen = new QueryParserImpl.GeneratePlan(PlanContext.create(), mBuilder);

			mKB = theKB;
		}

		@Override
		public List<QueryAtom> visit(ASTIfClause node, Object data) throws VisitorException {
			// Only the first child of the IF clause is compiled, and its result is treated as a
			// PlanNode.
			final PlanNode aPlanNode = (PlanNode)node.jjtGetChild(0).jjtAccept(mPlanGen, null);

			// Nested scopes are collapsed first, so a ScopeNode can carry its scans and joined
			// nodes directly.
			ScopeCollapse.collapse(aPlanNode).accept(new BasePlanNodeVisitor() {

				@Override
				public void visit(ScopeNode theNode) {
					// Iterables.transform is lazy, so validateScan runs on each scan as parseScans
					// iterates, and the first bad pattern aborts the conversion.
					Iterable<ScanNode> aValidatedScans = Iterables.transform(theNode.getScans(), RuleVisitor.this::validateScan);
					List<QueryAtom> aAtoms = PelletUtils.parseScans(aValidatedScans, mBuilder::getName, mKB);

					// Process the joined nodes and add their atoms to those of the scans
					for (PlanNode aNode : theNode.getJoined()) {
						// Visiting a joined node overwrites mAtoms, so its atoms are copied into
						// aAtoms before the next node is visited.
						aNode.accept(this);

						aAtoms.addAll(mAtoms);
					}
					mAtoms = aAtoms;
				}

				@Override
				public void visit(BindPlanNode theNode) {
					// The argument is visited first, so mAtoms holds its atoms and the bind atoms
					// are appended after them.
					theNode.getArg().accept(this);

					// At this point, all of the atoms contain the variables to bind
					DrasatorExpressionToPelletExpression aVisitor = new DrasatorExpressionToPelletExpression(mBuilder);

					for (Map.Entry<Integer, Expression> aEntry : theNode.getBindings().entrySet()) {
						aEntry.getValue().accept(aVisitor);
						com.clarkparsia.pellet.api.term.function.Expression aExpr = aVisitor.getExpression();

						// The target is an individual variable only when the bound expression is a
						// function call whose name ends in UUID; any other expression, e.g. ?a +
						// 1, binds a literal variable.
						boolean aLiteral = !(aExpr instanceof FunctionEval) || !((FunctionEval)aExpr).getFunction().getName().endsWith("UUID");
						String aName = mBuilder.getName(aEntry.getKey());
						mAtoms.add(TermFactory.bind(aExpr, aLiteral
						                                   ? TermFactory.literalVariable(aName)
						                                   : TermFactory.individualVariable(aName)));
					}
				}

				@Override
				public void visit(FilterPlanNode theNode) {
					// A separate expression visitor is used, so translating the constraint before
					// visiting the argument leaves mAtoms untouched.
					DrasatorExpressionToPelletExpression aVisitor = new DrasatorExpressionToPelletExpression(mBuilder);
					theNode.getConstraint().accept(aVisitor);
					theNode.getArg().accept(this);

					// The filter atom is appended after the argument's atoms; the constraint must
					// translate to a FunctionEval, otherwise the cast fails.
					mAtoms.add(TermFactory.filter((FunctionEval)aVisitor.getExpression()));
				}

				@Override
				public void visit(UnionPlanNode theNode) {
					// Each branch's atoms are AND-ed and the branches are then OR-reduced.
					// Branches A, B and C give queryOr(queryOr(A, B), C), which flattens to OR{A,
					// B, C}; with no children, get() throws NoSuchElementException.
					QueryAtom atom = theNode.getChildNodes()
												 .stream()
					                             .map(child -> {
													 child.accept(this);
													 return queryAnd(mAtoms);
				                             }).reduce(SPARQLRuleSyntaxParser::queryOr).get();

					mAtoms = Lists.newArrayList(atom);
				}

				@Override
				public void visitJoin(JoinPlanNode theNode) {
					// Only outer joins are accepted; an inner join fails with
					// IllegalArgumentException.
					Preconditions.checkArgument(theNode.isOuter());

					theNode.getLeft().accept(this);
					QueryAtom aLeft = queryAnd(mAtoms);
					theNode.getRight().accept(this);
					QueryAtom aRight = queryAnd(mAtoms);

					// Left and right are each collapsed to one atom, giving the left conjunction
					// followed by OPTIONAL of the right.
					mAtoms = Lists.newArrayList(aLeft, TermFactory.queryOptional(aRight));
				}

				@Override
				public void visit(SingletonNode theNode) {
					// An empty pattern contributes no atoms; a caller passing this list to
					// queryAnd gets IllegalArgumentException.
					mAtoms = Lists.newArrayList();
				}

				@Override
				public void visit(ScanNode theNode) {
					// A bare scan is wrapped in a scope so it reuses the scope handling, including
					// validation.
					visit(PlanNodes.scopeOf(theNode));
				}

				@Override
				protected void defaultVisit(PlanNode theNode) {
					// Any other plan operator stops the walk, and parseRule reports it as
					// MalformedQuery.
					throw new VisitorException("Unsupported operator: " + theNode.getType());
				}
			});

			return mAtoms;
		}

		@Override
		public Rule visit(ASTIfThenQuery node, Object data) throws VisitorException {
			final Map<String, Value> bindings = Maps.newHashMap();

			// The IF clause is visited before the THEN clause, and both register variables in the
			// same builder.
			List<QueryAtom> aBody = visit(node.getIfClause(), bindings),
				aHead = visit(node.getThenClause(), bindings);

			// Variables the body binds as literals, e.g. through BIND of a non-UUID expression.
			final Set<LiteralVariable> literalVars = TermCollector.collect(aBody, LiteralVariable.class);

			for (QueryAtom aQueryAtom : aHead) {
				aQueryAtom.accept(new BaseTermVisitorVoid() {
					private void assertIndividual(Individual ind) {
						// A head subject naming a body literal variable is rejected. For example,
						// a body with BIND(?a + 1 AS ?n) and a head ?n a :C fails here.
						if (ind.isVariable() && literalVars.contains(TermFactory.literalVariable(ind.getName()))) {
							throw new MalformedQuery(String.format("Invalid rule, ?%s is bound to a literal value in the subject position of a BGP.", ind.getName()));
						}
					}

					@Override
					public void visit(TypeAssertion atom) {
						assertIndividual(atom.getIndividual());
					}

					@Override
					public void visit(DataPropertyAssertion atom) {
						assertIndividual(atom.getSubject());
					}

					@Override
					public void visit(ObjectPropertyAssertion atom) {
						assertIndividual(atom.getSubject());
					}
				});
			}

			// The head and body atoms are combined into the Rule only after every head atom has
			// passed the check.
			return RuleFactory.head(aHead).body(aBody);
		}

		@Override
		public Rule visit(ASTIfThenQueryContainer node, Object data) throws VisitorException {
			// The container only delegates to its IF-THEN child and returns that Rule.
			return ((Rule)node.jjtGetChild(ASTIfThenQuery.class).jjtAccept(this, data));
		}

		@Override
		public List<QueryAtom> visit(ASTThenClause node, Object data) throws VisitorException {
			// The THEN children are compiled into a fresh scope, and only the scans of the closed
			// scope become head atoms.
			mPlanGen.openScope();
			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				node.jjtGetChild(i).jjtAccept(mPlanGen, null);
			}

			final Iterable<ScanNode> aScans = PlanNodes.scopeOrNodeWrapped(mPlanGen.closeScope(null)).getScans();

			// All head scans are validated before any conversion, and the first invalid pattern
			// throws.
			aScans.forEach(this::validateScan);

			return PelletUtils.parseScans(aScans, mBuilder::getName, mKB);
		}

		/**
		 * Rejects a literal constant as subject, a variable predicate, and an rdf:type pattern
		 * whose object is a variable; it returns its input so it can be used as a transform
		 * function.
		 */
		private ScanNode validateScan(ScanNode theScan) {
			if (theScan.getSubject().isConstant() && theScan.getSubject().getValue().value() instanceof Literal) {
				throw new MalformedQuery("Invalid rule, a literal value is used as the subject of a triple pattern: " +
										 "" + formatScan(theScan));
			}
			else if (theScan.getPredicate().isVariable()) {
				throw new MalformedQuery("Invalid rule, a variable is used as the predicate of a triple pattern: " +
										 formatScan(theScan));
			}
			else if (theScan.getPredicate().getValue().value().equals(RDF.TYPE) && theScan.getObject().isVariable()) {
				throw new MalformedQuery("Invalid rule, a variable is used as the predicate of a triple pattern: " +
										 formatScan(theScan));
			}

			return theScan;
		}

		private String formatScan(ScanNode theScan) {
			// The renderer uses the generator's variable info so that variables in error messages
			// print with their query names.
			QueryTermRenderer renderer = new QueryTermRenderer(mPlanGen.getVarInfo());
			return "(" + renderer.render(theScan.getSubject()) + " " + renderer.render(theScan.getPredicate()) + " " + renderer.render(theScan.getObject()) + ")";
		}
	}

	/**
	 * Visitor of query expressions that produces {@code Expression} instances
	 */
	private static final class DrasatorExpressionToPelletExpression extends BaseExpressionVisitor {
		/**
		 * The current expression
		 */
		private com.clarkparsia.pellet.api.term.function.Expression mExpr;
		/**
		 * Mapping information about query terms and variables to/from indices
		 */
		private final PlanVarInfo.Builder mVarInfoBuilder;

		/**
		 * Create a new DrasatorExpressionToPelletExpression
		 * @param theVarInfoBuilder the mapping from variables to indices
		 */
		DrasatorExpressionToPelletExpression(PlanVarInfo.Builder theVarInfoBuilder) {
			mVarInfoBuilder = theVarInfoBuilder;
		}

		/**
		 * @return the current expression
		 */
		public com.clarkparsia.pellet.api.term.function.Expression getExpression() {
			return mExpr;
		}

		/**
		 * Translate the given expression by performing a full traversal using the visitor
		 * @param theExpression expression to translate
		 * @return the current translated expression
		 */
		private com.clarkparsia.pellet.api.term.function.Expression translate(final Expression theExpression) {
			theExpression.accept(this);
			return mExpr;
		}

		@Override
		public void visit(And theExpr) {
			// Arguments are translated depth-first through args before the builtin is applied.
			mExpr = Functions.AND.eval(args(theExpr));
		}

		@Override
		public void visit(Bound theExpr) {
			mExpr = Functions.BOUND.eval(args(theExpr));
		}

		@Override
		public void visit(CastFunction theExpr) {
			visitFunction(theExpr);
		}

		@Override
		public void visit(Coalesce theExpr) {
			mExpr = Functions.COALESCE.eval(args(theExpr));
		}

		@Override
		public void visit(DateTimeFunction theExpr) {
			visitFunction(theExpr);
		}

		@Override
		public void visit(Exists theExpr) {
			// EXISTS has no translation, and the exception is not converted to MalformedQuery by
			// parseRule.
			throw new UnsupportedOperationException();
		}

		@Override
		public void visit(HashFunction theExpr) {
			visitFunction(theExpr);
		}

		@Override
		public void visit(If theExpr) {
			mExpr = Functions.IF.eval(args(theExpr));
		}

		@Override
		public void visit(In theExpr) {
			mExpr = Functions.IN.eval(args(theExpr));
		}

		@Override
		public void visit(MathFunction theExpr) {
			visitFunction(theExpr);
		}

		@Override
		public void visit(Not theExpr) {
			mExpr = Functions.NOT.eval(args(theExpr));
		}

		@Override
		public void visit(Or theExpr) {
			mExpr = Functions.OR.eval(args(theExpr));
		}

		@Override
		public void visit(RDFTermFunction theExpr) {
			visitFunction(theExpr);
		}

		@Override
		public void visit(Root theExpr) {
			// Root is handled by the base visitor.
			super.visit(theExpr);
		}

		@Override
		public void visit(SameTerm theExpr) {
			mExpr = Functions.SAME_TERM.eval(args(theExpr));
		}

		@Override
		public void visit(StringFunction theExpr) {
			visitFunction(theExpr);
		}

		@Override
		public void visit(UserDefinedFunction theFunction) {
			visitFunction(theFunction);
		}

		/**
		 * Visit the given function. A name without a prefix is resolved against the SPARQL function namespace.
		 * @param theFunction function to visit
		 */
		private void visitFunction(Function theFunction) {
			String aName = theFunction.getName();
			// A name without a colon is placed in the SPARQL function namespace, e.g. strlen
			// becomes that namespace followed by strlen; a name with a colon such as ex:f is used
			// as is.
			String aFuncURI = !aName.contains(":")
			                           ? Functions.NS.SPARQL.toString() + aName
			                           : aName;

			// The function is looked up by URI together with the call's argument count.
			com.clarkparsia.pellet.api.term.function.Function aFunction = TermFactory.function(aFuncURI, theFunction.getArgs().size());

			// Zero-arity functions are evaluated with no argument list.
			mExpr = aFunction.getArity() == 0
			        ? aFunction.eval()
			        : aFunction.eval(args(theFunction));
		}

		@Override
		public void visit(Variable theProvider) {
			// Every variable in an expression becomes an individual variable, whatever kind of
			// value it holds.
			mExpr = TermFactory.individualVariable(mVarInfoBuilder.getName(theProvider.getName()));
		}

		@Override
		public void visit(Constant theExpr) {
			mExpr = createEntity(theExpr.getValue().value());
		}

		@Override
		public void visit(Compare theExpr) {
			mExpr = compareOp(theExpr.getOp()).eval(args(theExpr));
		}

		/**
		 * Translate the arguments of the given expression
		 * @param theExpression expression to translate
		 * @return a list of translated arguments
		 */
		private List<com.clarkparsia.pellet.api.term.function.Expression> args(final Expression theExpression) {
			// Each argument visit overwrites mExpr, so its value is copied into the list at once,
			// and the list keeps the source argument order.
			final List<com.clarkparsia.pellet.api.term.function.Expression> aArgs = Lists.newArrayListWithCapacity(theExpression.getArgs().size());
			for(Expression aArg : theExpression.getArgs()) {
				aArg.accept(this);
				aArgs.add(mExpr);
			}
			return aArgs;
		}

		/**
		 * Maps from query compare operator to builtin function
		 * @param op compare operator
		 * @return builtin function
		 */
		private com.clarkparsia.pellet.api.term.function.Function compareOp(Compare.Op op) {
			switch (op) {
				case EQ:
					return Functions.EQUAL;
				case NE:
					return Functions.NOT_EQUAL;
				case LT:
					return Functions.LESS_THAN;
				case LTE:
					return Functions.LESS_THAN_OR_EQUAL;
				case GT:
					return Functions.GREATER_THAN;
				case GTE:
					return Functions.GREATER_THAN_OR_EQUAL;
				default:
					// Reached only for an operator other than the six comparisons.
					throw new AssertionError();
			}
		}

		private Entity createEntity(Value value) {
			if (value instanceof IRI) {
				// The IRI's string form becomes the individual's name.
				return TermFactory.namedIndividual(value.toString());
			}
			else if (value instanceof Literal) {
				Literal lit = (Literal)value;
				String lexicalForm = lit.label();

				IRI datatypeURI = lit.datatypeIRI();

				// A language-tagged literal keeps its tag, and its datatype IRI is not used.
				if (Literal.isLanguageLiteral(lit)) {
					return TermFactory.literal(lexicalForm, lit.lang().get());
				}
				else {
					// A datatype unknown to Datatypes becomes a new named datatype, and its
					// lexical form is kept unchanged.
					NamedDatatype datatype = Datatypes.get(datatypeURI.toString());

					if (datatype == null) {
						datatype = TermFactory.namedDatatype(datatypeURI.toString());
					}
					else {
						// For normalizedString, each tab, newline or carriage return becomes one
						// space, so "a\tb" becomes "a b". Other known datatypes except xsd:string
						// are trimmed, so " 42 " becomes "42".
						if (datatype.equals(Datatypes.NORMALIZED_STRING)) {
							lexicalForm = lexicalForm.replaceAll("\\t|\\n|\\r", " ");
						}
						else if (!datatype.equals(Datatypes.STRING)) {
							// TODO: Technically this isn't correct since whitespace may be significant in
							// other datatypes
							lexicalForm = lexicalForm.trim();
						}
					}

					return TermFactory.literal(lexicalForm, datatype);
				}
			}
			else {
				// Any Value that is neither an IRI nor a Literal cannot be turned into an entity.
				throw new UnsupportedOperationException();
			}
		}
	}
}
