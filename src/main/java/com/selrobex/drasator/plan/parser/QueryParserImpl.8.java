package com.selrobex.drasator.plan.parser;

import com.selrobex.common.base.Option;
import com.selrobex.common.base.Options;
import com.selrobex.common.rdf.query.SPARQLUpdateDataBlockParser;
import com.selrobex.common.rdf.query.parser.sparql.AbstractASTVisitor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAbs;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAnd;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAvg;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBNodeFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBound;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCeil;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCoalesce;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTContains;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCustomAggregate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEmbeddedTriplePattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEncodeForURI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTExistsFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupConcat;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIf;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIn;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInfix;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLowerCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMonth;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNot;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNotExistsFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNotIn;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRand;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRegexExpression;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTReplace;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA1;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA256;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA384;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA512;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSTRUUID;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSameTerm;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSample;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSeconds;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrAfter;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrBefore;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrDt;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrEnds;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrLang;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrLen;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTStrStarts;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTString;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSubstr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSum;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTimezone;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTrue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTz;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUUID;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpperCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTYear;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.selrobex.common.rdf.rio.ParserConfigs;
import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.plan.PlanContext;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.In;
import com.selrobex.drasator.plan.filter.functions.FunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.FunctionRegistry;
import com.selrobex.drasator.plan.filter.functions.StoredFunctionDefinition;
import com.selrobex.drasator.plan.filter.functions.rdfterm.BNodeFunction;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.Values;
import com.drasator.stark.io.CollectingRDFHandler;
import com.drasator.stark.io.InvalidRDF;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFHandlerException;
import com.drasator.stark.io.RDFHandlers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import shadow.com.google.common.google.common.base.Throwables;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * Translates SPARQL abstract syntax tree nodes into filter expressions, keeps query-local
 * function definitions, and parses update data blocks.
 */
public final class QueryParserImpl implements QueryParser {

	/**
	 * Passed to child visits from toExpression, so those children get no inherited data. Only
	 * ASTInfix passes a real value down, to IN and NOT IN.
	 */
	private static final Object NO_DATA = null;

	/**
	 * Visitor that turns expression AST nodes into Expression or Aggregate objects. Graph patterns
	 * and new variables are delegated to the variable builder.
	 */
	private static final class ExpressionBuilder extends AbstractASTVisitor {

		private final VariableBuilder mVarBuilder;

		private ExpressionBuilder(final VariableBuilder theVarBuilder) {
			mVarBuilder = theVarBuilder;
		}

		@Override
		public Expression visit(final ASTMonth node, final Object data) throws VisitorException {
			return Expressions.month(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTRand node, final Object data) throws VisitorException {
			return Expressions.rand(childrenToExpressions(node));
		}

		@Override
		public Expression visit(final ASTLowerCase node, final Object data) throws VisitorException {
			return Expressions.lowerCase(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTRegexExpression node, final Object data) throws VisitorException {
			return Expressions.regex(childrenToExpressions(node));
		}

		@Override
		public Expression visit(final ASTReplace node, final Object data) throws VisitorException {
			return Expressions.replace(childrenToExpressions(node));
		}

		/**
		 * Normalizes whatever a child visit returns. An Expression is used as is and a Value
		 * becomes a constant. An Integer is a variable index, not a numeric literal. Any other
		 * result, including null, is rejected.
		 */
		private Expression toExpression(final Node theNode) throws VisitorException {
			final Object aResult = theNode.jjtAccept(this, NO_DATA);

			if (aResult instanceof Expression) {
				return (Expression) aResult;
			}
			else if (aResult instanceof Value) {
				return Expressions.constant((Value) aResult);
			}
			else if (aResult instanceof Integer) {
				return Expressions.variable((Integer) aResult);
			}
			else if (aResult instanceof ASTEmbeddedTriplePattern) {
				throw new UnsupportedOperationException("May need to implement this. It's not clear at the moment if this is possible.");
			}
			else {
				throw new IllegalArgumentException("Unexpected child result");
			}
		}

		/**
		 * Argument order follows child order, which positional functions such as regex, replace
		 * and substr rely on.
		 */
		private List<Expression> childrenToExpressions(final SimpleNode theNode) throws VisitorException {
			final List<Expression> aArgs = new ArrayList<Expression>();
			for (final Node aNode : theNode.jjtGetChildren()) {
				aArgs.add(toExpression(aNode));
			}
			return aArgs;
		}

		@Override
		public Expression visit(final ASTSameTerm node, final Object data) throws VisitorException {
			return Expressions.sameTerm(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		/**
		 * Aggregates carry the DISTINCT flag from the node.
		 */
		@Override
		public Aggregate visit(final ASTSample node, final Object data) throws VisitorException {
			return Aggregates.sample(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(final ASTSeconds node, final Object data) throws VisitorException {
			return Expressions.seconds(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTBNodeFunc node, final Object data) throws VisitorException {
			BNodeFunction aFunc = new BNodeFunction();
			// Arguments are set only when present. A zero-argument BNODE keeps the function's
			// default state.
			if (node.jjtGetNumChildren() > 0) {
				aFunc.setArgs(childrenToExpressions(node));
			}
			return aFunc;
		}

		@Override
		public Expression visit(final ASTBound node, final Object data) throws VisitorException {
			// The argument's result is cast directly instead of going through toExpression, so it
			// must already be an Expression.
			return Expressions.bound((Expression) node.getArg().jjtAccept(this, data));
		}

		@Override
		public Object visit(final ASTIf node, final Object data) throws VisitorException {
			// At least three children are required. Any children beyond the third are ignored.
			if (node.jjtGetNumChildren() < 3) {
				throw new QueryParseException("IF construction missing required number of arguments");
			}
			return Expressions.If(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)), toExpression(node.jjtGetChild(2)));
		}

		@Override
		public Expression visit(final ASTCeil node, final Object data) throws VisitorException {
			return Expressions.ceiling(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Object visit(final ASTOr node, final Object data) throws VisitorException {
			return Expressions.or(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(final ASTCoalesce node, final Object data) throws VisitorException {
			return Expressions.coalesce(childrenToExpressions(node));
		}

		@Override
		public Object visit(final ASTNot node, final Object data) throws VisitorException {
			return Expressions.not(toExpression(node.jjtGetChild(0)));
		}

		/**
		 * The NOT EXISTS graph pattern is built into a PlanNode by the variable builder, not by
		 * this visitor. That node is then wrapped in exists and negated.
		 */
		@Override
		public Object visit(final ASTNotExistsFunc node, final Object data) throws VisitorException {
			final PlanNode aNode = (PlanNode) node.jjtAccept(mVarBuilder, data);

			return Expressions.not(Expressions.exists(aNode));
		}

		/**
		 * The graph pattern is built into a PlanNode by the variable builder, not by this visitor.
		 */
		@Override
		public Object visit(final ASTExistsFunc node, final Object data) throws VisitorException {
			final PlanNode aNode = (PlanNode) node.jjtAccept(mVarBuilder, data);

			return Expressions.exists(aNode);
		}

		/**
		 * NOT IN expects the left operand as data, cast to Expression. With no listed values the
		 * result is always true. A single value is built by the variable builder as a QueryTerm
		 * rather than through toExpression.
		 */
		@Override
		public Object visit(final ASTNotIn node, final Object data) throws VisitorException {
			final int aSize = node.jjtGetNumChildren();
			Expression aVar = (Expression) data;
			if (aSize == 0) {
				return Expressions.True();
			}
			else if (aSize == 1) {
				QueryTerm aArg = (QueryTerm) node.jjtGetChild(0).jjtAccept(mVarBuilder, data);

				return Expressions.ne(aVar, aArg, this::isResource);
			}

			Expression aExpr = null;

			// conjunction of inequalities, one per listed value
			for (int i = aSize-1; i >= 0; i--) {
				Expression aChild = Expressions.ne(aVar,
					toExpression(node.jjtGetChild(i)), this::isResource);
				aExpr = aExpr == null
						? aChild
						: Expressions.and(aChild, aExpr);
			}

			return aExpr;
		}

		@Override
		public Object visit(final ASTIn node, final Object data) throws VisitorException {
			final int aSize = node.jjtGetNumChildren();
			List<Expression> aOperands = Lists.newArrayListWithExpectedSize(aSize);

			for (int i = 0; i < aSize; i++) {
				aOperands.add(toExpression(node.jjtGetChild(i)));
			}

			return new In((Expression) data, aOperands);
		}

		@Override
		public Expression visit(final ASTInfix node, final Object data) throws VisitorException {
			// Child 0 is evaluated first and its raw result is passed as the data argument to
			// child 1. This is how IN and NOT IN receive their left operand, so the two calls must
			// stay nested in this order.
			return (Expression) node.jjtGetChild(1).jjtAccept(this, node.jjtGetChild(0).jjtAccept(this, data));
		}

		@Override
		public Expression visit(final ASTSHA1 node, final Object data) throws VisitorException {
			return Expressions.sha1(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTSHA256 node, final Object data) throws VisitorException {
			return Expressions.sha256(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTSHA384 node, final Object data) throws VisitorException {
			return Expressions.sha384(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTSHA512 node, final Object data) throws VisitorException {
			return Expressions.sha512(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTStr node, final Object data) throws VisitorException {
			return Expressions.str(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTStrAfter node, final Object data) throws VisitorException {
			return Expressions.substringAfter(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(final ASTStrBefore node, final Object data) throws VisitorException {
			return Expressions.substringBefore(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(final ASTStrDt node, final Object data) throws VisitorException {
			return Expressions.strDt(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(final ASTStrEnds node, final Object data) throws VisitorException {
			return Expressions.strEnds(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(final ASTString node, final Object data) throws VisitorException {
			return Expressions.constant(Values.literal(node.getValue()));
		}

		@Override
		public Expression visit(final ASTStrLang node, final Object data) throws VisitorException {
			return Expressions.strLang(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(final ASTStrLen node, final Object data) throws VisitorException {
			return Expressions.stringLength(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTStrStarts node, final Object data) throws VisitorException {
			return Expressions.strStarts(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Expression visit(final ASTSTRUUID node, final Object data) throws VisitorException {
			return Expressions.strUUID();
		}

		@Override
		public Object visit(final ASTUUID node, final Object data) throws VisitorException {
			return Expressions.uuid();
		}

		@Override
		public Expression visit(final ASTSubstr node, final Object data) throws VisitorException {
			return Expressions.substring(childrenToExpressions(node));
		}

		@Override
		public Aggregate visit(final ASTSum node, final Object data) throws VisitorException {
			return Aggregates.sum(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(final ASTTimezone node, final Object data) throws VisitorException {
			return Expressions.timezone(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTTrue node, final Object data) throws VisitorException {
			return Expressions.True();
		}

		@Override
		public Expression visit(final ASTTz node, final Object data) throws VisitorException {
			return Expressions.tz(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTUpperCase node, final Object data) throws VisitorException {
			return Expressions.upperCase(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTYear node, final Object data) throws VisitorException {
			return Expressions.year(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTAbs node, final Object data) throws VisitorException {
			return Expressions.abs(toExpression(node.jjtGetChild(0)));
		}

		@Override
		public Expression visit(final ASTAnd node, final Object data) throws VisitorException {
			return Expressions.and(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Aggregate visit(final ASTAvg node, final Object data) throws VisitorException {
			return Aggregates.avg(toExpression(node.jjtGetChild(0)), node.isDistinct());
		}

		@Override
		public Expression visit(final ASTContains node, final Object data) throws VisitorException {
			return Expressions.stringContains(toExpression(node.jjtGetChild(0)), toExpression(node.jjtGetChild(1)));
		}

		@Override
		public Object visit(final ASTEncodeForURI node, final Object data) throws VisitorException {
			return Expressions.encodeForURI(toExpression(node.jjtGetChild(0)));
		}

		/**
		 * Arguments are translated before the function lookup. Fresh variables for the function
		 * come from the variable builder.
		 */
		@Override
		public Aggregate visit(final ASTCustomAggregate node, final Object data) throws VisitorException {
			final List<Expression> aArgs = new ArrayList<Expression>();

			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				aArgs.add(toExpression(node.jjtGetChild(i)));
			}

			try {
				Expression aFunction = FunctionRegistry.Instance.get(node.getURI(), aArgs, mVarBuilder::getNewVariable);
				if (!(aFunction instanceof Aggregate)) {
					throw new QueryParseException(node.getURI() + " is not an aggregate");
				}

				return (Aggregate) aFunction;
			}
			catch (Exception e) {
				Throwables.propagateIfInstanceOf(e, QueryParseException.class);

				throw new QueryParseException("Unknown custom aggregate", e);
			}
		}

		@Override
		public Object visit(final ASTMath node, final Object data) throws VisitorException {
			Expression aLeft = toExpression(node.jjtGetChild(0));
			Expression aRight = toExpression(node.jjtGetChild(1));

			// Only the four arithmetic operators are expected here. Any other operator value is
			// treated as impossible.
			switch (node.getOperator()) {
				case Divide:
					return Expressions.divide(aLeft, aRight);
				case Subtract:
					return Expressions.subtract(aLeft, aRight);
				case Multiply:
					return Expressions.multiply(aLeft, aRight);
				case Add:
					return Expressions.add(aLeft, aRight);
				default:
					throw new AssertionError();
			}
		}

		@Override
		public Aggregate visit(final ASTGroupConcat node, final Object data) throws VisitorException {
			// The separator is optional. With fewer than two children a null separator is passed.
			return Aggregates.groupConcat(toExpression(node.jjtGetChild(0)),
			                              node.jjtGetNumChildren() >= 2
			                              ? toExpression(node.jjtGetChild(1))
			                              : null,
			                              node.isDistinct());
		}
	}

	/**
	 * Query-local function definitions take precedence over the delegate registry. Lookups ignore
	 * case because keys are stored lower-cased.
	 */
	private static class LocalFunctionRegistry implements FunctionRegistry {

		private final FunctionRegistry mRegistry;

		private final Map<String, StoredFunctionDefinition> mFunctions = Maps.newHashMap();

		private final List<StoredFunctionDefinition> mDefinitionOrder = Lists.newArrayList();

		private LocalFunctionRegistry(final FunctionRegistry theRegistry) {
			mRegistry = theRegistry;
		}

		/**
		 * Every name of a definition maps to it. A later definition with the same name replaces
		 * the earlier one in the map, but both stay in the definition order list.
		 */
		private void add(final StoredFunctionDefinition theDefn) {
			for (String aName : theDefn.getNames()) {
				mFunctions.put(aName.toLowerCase(), theDefn);
			}

			mDefinitionOrder.add(theDefn);
		}

		@Override
		public FunctionDefinition get(final String theName) {
			FunctionDefinition aDefn = mFunctions.get(theName.toLowerCase());

			// Falls back to the delegate with the name as given, not lower-cased, when no local
			// definition matches.
			return aDefn != null
					? aDefn
					: mRegistry.get(theName);
		}

		/**
		 * Iterates only the local definitions, in hash order, not the delegate's. A definition
		 * registered under several names appears once per name.
		 */
		@Override
		public Iterator<FunctionDefinition> iterator() {
			return (Iterator<FunctionDefinition>) (Iterator) mFunctions.values().iterator();
		}

		/**
		 * Returns the live list in the order definitions were added, including any that were later
		 * shadowed.
		 */
		public List<StoredFunctionDefinition> getLocalFunctions() {
			return mDefinitionOrder;
		}
	}

	/**
	 * Parse the statements from a trig data block
	 *
	 * @param theExpr       the block of data to parse
	 * @param theBNodesLegal whether blank nodes are allowed in the block
	 * @param theContext    the context used to parse the data
	 * @return the set of all statements parsed from the block
	 * @throws QueryParseException if the block cannot be read or parsed
	 */
	private static Set<Statement> dataBlockToGraph(final String theExpr,
	                                               final boolean theBNodesLegal,
	                                               final PlanContext theContext)
			throws QueryParseException {
		// Statements are collected into a set, so duplicates in the block collapse to one.
		CollectingRDFHandler<Set<Statement>> aGraph = RDFHandlers.toSet();
		final SPARQLUpdateDataBlockParser aBlockParser = new SPARQLUpdateDataBlockParser();
		aBlockParser.setAllowBlankNodes(theBNodesLegal);

		Options aParserOptions = Options.create();
		// Copies each database parser option from the plan context so the block is parsed with the
		// same settings as the database.
		for (Option aOption : DatabaseOptions.PARSER_OPTIONS.values()) {
			aParserOptions.set(aOption, theContext.get(aOption));
		}

		// The parser receives the options returned here, not the raw copy built above.
		aParserOptions = ParserConfigs.create(aParserOptions);

		try {
			// The text is encoded with the TriG charset so the bytes match what the parser
			// decodes.
			aBlockParser.parse(new ByteArrayInputStream(theExpr.getBytes(RDFFormats.TRIG.charset())),
			                   aGraph,
			                   aParserOptions);
		}
		catch (IOException e) {
			// Read failures and parse failures both surface as QueryParseException, with the
			// cause's message appended.
			throw new QueryParseException("Unexpected error reading from an update data block: " + e.getMessage(), e);
		}
		catch (InvalidRDF | RDFHandlerException e) {
			throw new QueryParseException("Data block for update operation could not be parsed: " + e.getMessage(), e);
		}

		return aGraph.result();
	}

}
