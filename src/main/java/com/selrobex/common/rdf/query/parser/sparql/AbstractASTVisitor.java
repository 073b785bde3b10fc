/*
 * Gives every node type of the SPARQL syntax tree a visit method with no behaviour of its own:
 * each casts the node to SimpleNode and calls visit(SimpleNode, Object), which calls defaultVisit,
 * which passes this visitor to the node's childrenAccept and returns what that returns. Because
 * the generic visit is called virtually, a subclass changes the treatment of every node type it
 * does not override by overriding visit(SimpleNode) or defaultVisit, and handles chosen node types
 * by overriding their own methods. An override that neither calls super nor visits the children
 * itself stops the walk at that node.
 */
package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAbs;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAdd;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAnd;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAskQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAvg;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBNodeFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBaseDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBind;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingSet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingValue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBindingsClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBlankNodePropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBound;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCeil;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTClear;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCoalesce;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCollection;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCompare;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConcat;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstraint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstruct;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstructQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTContains;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCopy;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCount;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCreate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTCustomAggregate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatasetClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDatatype;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDay;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDeleteWhere;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribe;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDescribeQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTDrop;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEmbeddedTriplePattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEncodeForURI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTExistsFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFalse;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFloor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionCall;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinitions;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphOrDefault;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphPatternGroup;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphRefAll;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphRefs;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupConcat;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupCondition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHavingClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHours;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRIFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRIRefs;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIf;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfThenQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfThenQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIn;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInfix;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInlineData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertValidate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsBlank;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsNumeric;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLang;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLangMatches;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLimit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLimitPerShape;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLoad;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLowerCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMD5;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMapping;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMappings;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMax;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMaxLength;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMin;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMinusGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMinutes;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTModify;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMonth;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMove;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNot;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNotExistsFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNotIn;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNow;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTNumericLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTObjectList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOffset;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOptionalGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOr;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOrderClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOrderCondition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathAlternative;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathElt;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathMod;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathNegatedPropertySet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathOneInPropertySet;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathProjection;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathSpec;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPathTerminal;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPrefixDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTProjectionElem;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyList;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPropertyListPath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQuadsNotTriples;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRDFLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRand;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRegexExpression;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTReplace;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTRuleAggregation;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA1;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA224;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA256;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA384;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA512;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSTRUUID;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSameTerm;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSample;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTScope;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSeconds;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelect;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSelectQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTServiceGraphPattern;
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
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTThenClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTimezone;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubject;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTriplesSameSubjectPath;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTrue;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTTz;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUUID;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnionGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnnest;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnprefixedFunctionName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpperCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTValidateQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTValidateShapesClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTValidateTargetClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVarOrBlankNodeOrIriOrLit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVia;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTYear;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilderVisitor;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;

/**
 * Base class of the visitors of the SPARQL syntax tree. Every visit falls back to
 * {@link #visit(SimpleNode, Object)}, which visits the children in order and returns the result of
 * the last one (the data when there are none); subclasses override the nodes they handle.
 */
public abstract class AbstractASTVisitor implements SyntaxTreeBuilderVisitor {

	/**
	 * Visits the children of the node, handing each the result of the previous one.
	 */
	public Object defaultVisit(final SimpleNode node, final Object data) throws VisitorException {
		// The node decides how its children are visited; this class keeps no fields, so one
		// visitor instance can walk several trees.
		return node.childrenAccept(this, data);
	}

	@Override
	public Object visit(final SimpleNode node, final Object data) throws VisitorException {
		// Every typed visit ends here unless overridden, so overriding this one method changes the
		// fallback for all node types at once.
		return defaultVisit(node, data);
	}

	/**
	 * A query container gets no handling of its own; override this to act once per container,
	 * before or after its children are walked.
	 */
	@Override
	public Object visit(final ASTQueryContainer node, final Object data) throws VisitorException {
		// The cast is what selects visit(SimpleNode); calling visit(node, data) without it would
		// pick this same overload and recurse until the stack overflows. Every method below relies
		// on the same cast.
		return visit((SimpleNode) node, data);
	}

	/**
	 * Update sequences get no handling of their own; each child is still visited through
	 * childrenAccept.
	 */
	@Override
	public Object visit(final ASTUpdateSequence node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * An if-then query container falls through to defaultVisit, so only its children matter unless
	 * this is overridden.
	 */
	@Override
	public Object visit(final ASTIfThenQueryContainer node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Function definitions as a group fall through; override here to see the group rather than
	 * each definition.
	 */
	@Override
	public Object visit(final ASTFunctionDefinitions node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTMappings is walked like a plain node, so nothing is recorded for the group itself.
	 */
	@Override
	public Object visit(final ASTMappings node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * A BASE declaration has no effect here; a subclass resolving relative IRIs has to override
	 * this.
	 */
	@Override
	public Object visit(final ASTBaseDecl node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * PREFIX declarations are passed over, so this visitor records no prefixes unless a subclass
	 * handles this node.
	 */
	@Override
	public Object visit(final ASTPrefixDecl node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTHint nodes pass through unchanged; their children are the only thing visited.
	 */
	@Override
	public Object visit(final ASTHint node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * A single function definition falls back to the child walk like every other node.
	 */
	@Override
	public Object visit(final ASTFunctionDefinition node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Function calls are neither evaluated nor checked here; defaultVisit just descends into them.
	 */
	@Override
	public Object visit(final ASTFunctionCall node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTUnprefixedFunctionName goes to the generic walk; override it to act on the name node
	 * itself.
	 */
	@Override
	public Object visit(final ASTUnprefixedFunctionName node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * SELECT queries get no special case; returning childrenAccept's result passes the data back
	 * up to the caller.
	 */
	@Override
	public Object visit(final ASTSelectQuery node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * The SELECT clause is walked, not interpreted; projection handling needs an override here or
	 * at ASTProjectionElem.
	 */
	@Override
	public Object visit(final ASTSelect node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Each projection element falls through; a subclass collecting projected variables would
	 * override this.
	 */
	@Override
	public Object visit(final ASTProjectionElem node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * CONSTRUCT queries fall through to defaultVisit like SELECT and ASK queries.
	 */
	@Override
	public Object visit(final ASTConstructQuery node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * The CONSTRUCT template is walked as plain children; no statements are built here.
	 */
	@Override
	public Object visit(final ASTConstruct node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * WHERE clauses route to visit(SimpleNode), so overriding that generic method also catches
	 * them.
	 */
	@Override
	public Object visit(final ASTWhereClause node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTScope gets the default child walk; nothing is opened or closed around it here.
	 */
	@Override
	public Object visit(final ASTScope node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Group graph patterns recurse through defaultVisit; groups nested inside are reached the same
	 * way.
	 */
	@Override
	public Object visit(final ASTGraphPatternGroup node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * DESCRIBE queries take the generic path; override this to treat them apart from the other
	 * query forms.
	 */
	@Override
	public Object visit(final ASTDescribeQuery node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * The DESCRIBE clause is passed to the child walk without inspection.
	 */
	@Override
	public Object visit(final ASTDescribe node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASK queries use the fallback too, so all the query forms behave alike unless overridden.
	 */
	@Override
	public Object visit(final ASTAskQuery node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Dataset clauses add nothing to the data here; the graphs they name are only visited as
	 * children.
	 */
	@Override
	public Object visit(final ASTDatasetClause node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * GROUP BY falls through; override here to see all grouping conditions as one clause.
	 */
	@Override
	public Object visit(final ASTGroupClause node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Each grouping condition is walked like a plain node.
	 */
	@Override
	public Object visit(final ASTGroupCondition node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * HAVING clauses reach defaultVisit; their constraints are walked as children.
	 */
	@Override
	public Object visit(final ASTHavingClause node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Constraints are not evaluated here, only descended into.
	 */
	@Override
	public Object visit(final ASTConstraint node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ORDER BY is a plain node to this visitor; its conditions are visited as children.
	 */
	@Override
	public Object visit(final ASTOrderClause node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * A single ordering condition falls back to the child walk.
	 */
	@Override
	public Object visit(final ASTOrderCondition node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * LIMIT values are not read here; a subclass needing the number has to override this.
	 */
	@Override
	public Object visit(final ASTLimit node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * OFFSET is treated like LIMIT: passed to the generic walk unread.
	 */
	@Override
	public Object visit(final ASTOffset node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * The bindings clause falls through, so its rows are visited only as nested children.
	 */
	@Override
	public Object visit(final ASTBindingsClause node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * One binding row takes the default path like any other node.
	 */
	@Override
	public Object visit(final ASTBindingSet node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * A binding value is walked, not converted; override this to turn it into a value.
	 */
	@Override
	public Object visit(final ASTBindingValue node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTPathQuery has no special handling; its parts are walked as children.
	 */
	@Override
	public Object visit(final ASTPathQuery node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTPathSpec falls through to defaultVisit like the nodes above it.
	 */
	@Override
	public Object visit(final ASTPathSpec node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Path terminals use the same fallback as every other node.
	 */
	@Override
	public Object visit(final ASTPathTerminal node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTVia is walked as a plain node unless a subclass overrides it.
	 */
	@Override
	public Object visit(final ASTVia node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Whatever ASTMaxLength holds is ignored unless a subclass overrides this.
	 */
	@Override
	public Object visit(final ASTMaxLength node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTPathProjection falls back to the child walk.
	 */
	@Override
	public Object visit(final ASTPathProjection node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTValidateQuery takes the generic route like the standard query forms.
	 */
	@Override
	public Object visit(final ASTValidateQuery node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTValidateTargetClause is walked without interpretation.
	 */
	@Override
	public Object visit(final ASTValidateTargetClause node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTIRIRefs passes through; each node under it is still visited.
	 */
	@Override
	public Object visit(final ASTIRIRefs node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTGraphRefs passes through exactly as ASTIRIRefs does.
	 */
	@Override
	public Object visit(final ASTGraphRefs node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTValidateShapesClause falls through to defaultVisit.
	 */
	@Override
	public Object visit(final ASTValidateShapesClause node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTLimitPerShape is ignored unless overridden, the same as ASTLimit.
	 */
	@Override
	public Object visit(final ASTLimitPerShape node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTIfThenQuery is walked as a plain node; overriding the container alone leaves this on the
	 * fallback.
	 */
	@Override
	public Object visit(final ASTIfThenQuery node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTIfClause gets the default child walk.
	 */
	@Override
	public Object visit(final ASTIfClause node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTRuleAggregation falls back to visit(SimpleNode).
	 */
	@Override
	public Object visit(final ASTRuleAggregation node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTThenClause gets the same fallback as ASTIfClause.
	 */
	@Override
	public Object visit(final ASTThenClause node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * A single ASTMapping falls through; override here rather than at ASTMappings to see each one.
	 */
	@Override
	public Object visit(final ASTMapping node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * An update container is handled like a query container: only its children are visited.
	 */
	@Override
	public Object visit(final ASTUpdateContainer node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * LOAD is not carried out by walking; this only descends into the node.
	 */
	@Override
	public Object visit(final ASTLoad node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * CLEAR falls back to the generic walk.
	 */
	@Override
	public Object visit(final ASTClear node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * DROP falls back to the generic walk, as CLEAR does.
	 */
	@Override
	public Object visit(final ASTDrop node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * CREATE falls through; override this to act on the graph it names.
	 */
	@Override
	public Object visit(final ASTCreate node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ADD, MOVE and COPY each take the default route unless overridden separately.
	 */
	@Override
	public Object visit(final ASTAdd node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * MOVE is handled exactly like ADD here; overriding ADD does not change it.
	 */
	@Override
	public Object visit(final ASTMove node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * COPY is handled exactly like ADD here; overriding ADD does not change it.
	 */
	@Override
	public Object visit(final ASTCopy node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * INSERT DATA reaches defaultVisit; its data block is visited only as a child.
	 */
	@Override
	public Object visit(final ASTInsertData node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * DELETE DATA is walked like INSERT DATA; no blank-node rule is applied by this visitor.
	 */
	@Override
	public Object visit(final ASTDeleteData node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * An unparsed quad data block is just descended into; its text is not parsed by this visitor.
	 */
	@Override
	public Object visit(final ASTUnparsedQuadDataBlock node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * DELETE WHERE falls through to the child walk.
	 */
	@Override
	public Object visit(final ASTDeleteWhere node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTInsertValidate takes the default route.
	 */
	@Override
	public Object visit(final ASTInsertValidate node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Modify operations fall through, with their clauses walked as children.
	 */
	@Override
	public Object visit(final ASTModify node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * The DELETE clause of a modify is walked, not applied.
	 */
	@Override
	public Object visit(final ASTDeleteClause node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * The INSERT clause is walked the same way as the DELETE clause.
	 */
	@Override
	public Object visit(final ASTInsertClause node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Graph-or-default targets fall back to the child walk.
	 */
	@Override
	public Object visit(final ASTGraphOrDefault node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTGraphRefAll gets the default handling, like ASTGraphRefs.
	 */
	@Override
	public Object visit(final ASTGraphRefAll node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Quads blocks are descended into without any grouping by graph.
	 */
	@Override
	public Object visit(final ASTQuadsNotTriples node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * OPTIONAL patterns get no special handling here; they are walked like any group.
	 */
	@Override
	public Object visit(final ASTOptionalGraphPattern node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * GRAPH patterns are walked without tracking the current graph.
	 */
	@Override
	public Object visit(final ASTGraphGraphPattern node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * SERVICE patterns are only descended into; this visitor makes no remote call.
	 */
	@Override
	public Object visit(final ASTServiceGraphPattern node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * BIND falls through, so the bound variable is seen only as a child node.
	 */
	@Override
	public Object visit(final ASTBind node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTUnnest is handled like BIND: the generic walk unless overridden.
	 */
	@Override
	public Object visit(final ASTUnnest node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Inline VALUES data is walked through its children only.
	 */
	@Override
	public Object visit(final ASTInlineData node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * MINUS patterns reach defaultVisit like OPTIONAL ones.
	 */
	@Override
	public Object visit(final ASTMinusGraphPattern node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * UNION patterns are walked as plain children; no results are combined here.
	 */
	@Override
	public Object visit(final ASTUnionGraphPattern node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Triples with a shared subject fall back to the child walk.
	 */
	@Override
	public Object visit(final ASTTriplesSameSubject node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Property lists are descended into without building triples.
	 */
	@Override
	public Object visit(final ASTPropertyList node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * IRIs are not resolved here; override this to read the node's value.
	 */
	@Override
	public Object visit(final ASTIRI node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Object lists take the same route as property lists.
	 */
	@Override
	public Object visit(final ASTObjectList node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Path variants of the triple nodes behave like the plain ones; each needs its own override.
	 */
	@Override
	public Object visit(final ASTTriplesSameSubjectPath node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTPropertyListPath is handled like ASTPropertyList.
	 */
	@Override
	public Object visit(final ASTPropertyListPath node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Path alternatives fall back to the generic walk.
	 */
	@Override
	public Object visit(final ASTPathAlternative node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Path sequences fall back to the generic walk as well.
	 */
	@Override
	public Object visit(final ASTPathSequence node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * A path element is descended into without applying any modifier.
	 */
	@Override
	public Object visit(final ASTPathElt node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Path modifiers are left unapplied by the fallback.
	 */
	@Override
	public Object visit(final ASTPathMod node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Negated property sets are walked as plain nodes.
	 */
	@Override
	public Object visit(final ASTPathNegatedPropertySet node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Each member of a property set gets the default walk.
	 */
	@Override
	public Object visit(final ASTPathOneInPropertySet node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Blank node property lists get no fresh blank node here; they are only walked.
	 */
	@Override
	public Object visit(final ASTBlankNodePropertyList node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Collections are walked without expanding them into first/rest triples.
	 */
	@Override
	public Object visit(final ASTCollection node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Embedded triple patterns fall through to defaultVisit.
	 */
	@Override
	public Object visit(final ASTEmbeddedTriplePattern node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTVarOrBlankNodeOrIriOrLit is a pass-through to its children.
	 */
	@Override
	public Object visit(final ASTVarOrBlankNodeOrIriOrLit node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Variables are not collected here; a subclass gathering variable names overrides this.
	 */
	@Override
	public Object visit(final ASTVar node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Logical OR is walked, not evaluated.
	 */
	@Override
	public Object visit(final ASTOr node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Logical AND is walked, not evaluated, like OR.
	 */
	@Override
	public Object visit(final ASTAnd node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Comparisons reach defaultVisit without any check of operand types.
	 */
	@Override
	public Object visit(final ASTCompare node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * IN lists are descended into without testing membership.
	 */
	@Override
	public Object visit(final ASTIn node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTInfix takes the generic route.
	 */
	@Override
	public Object visit(final ASTInfix node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * NOT IN is handled like IN, but overriding IN leaves this on the fallback.
	 */
	@Override
	public Object visit(final ASTNotIn node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Arithmetic nodes are walked; no value is computed.
	 */
	@Override
	public Object visit(final ASTMath node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Negation falls back to the child walk.
	 */
	@Override
	public Object visit(final ASTNot node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Custom aggregates are neither looked up nor checked here.
	 */
	@Override
	public Object visit(final ASTCustomAggregate node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * STR and the other built-in calls below all reach defaultVisit unchanged.
	 */
	@Override
	public Object visit(final ASTStr node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * LANG is walked like STR.
	 */
	@Override
	public Object visit(final ASTLang node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * LANGMATCHES falls through without evaluation.
	 */
	@Override
	public Object visit(final ASTLangMatches node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * DATATYPE falls through without evaluation.
	 */
	@Override
	public Object visit(final ASTDatatype node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * BOUND is walked; nothing records whether the variable is bound.
	 */
	@Override
	public Object visit(final ASTBound node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * IRI() falls back to the child walk.
	 */
	@Override
	public Object visit(final ASTIRIFunc node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * BNODE() creates no blank node here; it is only walked.
	 */
	@Override
	public Object visit(final ASTBNodeFunc node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * RAND is walked like any other function node, so nothing random happens here.
	 */
	@Override
	public Object visit(final ASTRand node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ABS, CEIL and FLOOR share the fallback but are overridden separately.
	 */
	@Override
	public Object visit(final ASTAbs node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * CEIL is handled like ABS.
	 */
	@Override
	public Object visit(final ASTCeil node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * FLOOR is handled like ABS.
	 */
	@Override
	public Object visit(final ASTFloor node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * CONCAT is walked, not evaluated.
	 */
	@Override
	public Object visit(final ASTConcat node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * SUBSTR falls through; its argument count is not checked here.
	 */
	@Override
	public Object visit(final ASTSubstr node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * STRLEN falls back to the child walk.
	 */
	@Override
	public Object visit(final ASTStrLen node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * REPLACE falls through like REGEX does.
	 */
	@Override
	public Object visit(final ASTReplace node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * UCASE falls back to the child walk.
	 */
	@Override
	public Object visit(final ASTUpperCase node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * LCASE is handled like UCASE.
	 */
	@Override
	public Object visit(final ASTLowerCase node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ENCODE_FOR_URI falls through unevaluated.
	 */
	@Override
	public Object visit(final ASTEncodeForURI node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * CONTAINS and the string tests that follow take the default route.
	 */
	@Override
	public Object visit(final ASTContains node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * STRSTARTS is handled like CONTAINS.
	 */
	@Override
	public Object visit(final ASTStrStarts node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * STRENDS is handled like CONTAINS.
	 */
	@Override
	public Object visit(final ASTStrEnds node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * STRBEFORE falls through unevaluated.
	 */
	@Override
	public Object visit(final ASTStrBefore node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * STRAFTER is handled like STRBEFORE.
	 */
	@Override
	public Object visit(final ASTStrAfter node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * YEAR and the other date accessors below share the fallback.
	 */
	@Override
	public Object visit(final ASTYear node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * MONTH is handled like YEAR.
	 */
	@Override
	public Object visit(final ASTMonth node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * DAY is handled like YEAR.
	 */
	@Override
	public Object visit(final ASTDay node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * HOURS is handled like YEAR.
	 */
	@Override
	public Object visit(final ASTHours node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * MINUTES is handled like YEAR.
	 */
	@Override
	public Object visit(final ASTMinutes node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * SECONDS is handled like YEAR.
	 */
	@Override
	public Object visit(final ASTSeconds node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * TIMEZONE falls back to the child walk.
	 */
	@Override
	public Object visit(final ASTTimezone node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * ASTTz is handled like ASTTimezone but has its own overload to override.
	 */
	@Override
	public Object visit(final ASTTz node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * NOW falls through; no clock is read here.
	 */
	@Override
	public Object visit(final ASTNow node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * UUID generates nothing here; it is only walked.
	 */
	@Override
	public Object visit(final ASTUUID node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * STRUUID is handled like UUID.
	 */
	@Override
	public Object visit(final ASTSTRUUID node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * MD5 and the SHA variants below are walked, never hashed.
	 */
	@Override
	public Object visit(final ASTMD5 node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * SHA1 is handled like MD5.
	 */
	@Override
	public Object visit(final ASTSHA1 node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * SHA224 is handled like MD5.
	 */
	@Override
	public Object visit(final ASTSHA224 node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * SHA256 is handled like MD5.
	 */
	@Override
	public Object visit(final ASTSHA256 node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * SHA384 is handled like MD5.
	 */
	@Override
	public Object visit(final ASTSHA384 node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * SHA512 is handled like MD5.
	 */
	@Override
	public Object visit(final ASTSHA512 node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * COALESCE falls through without choosing an argument.
	 */
	@Override
	public Object visit(final ASTCoalesce node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * IF falls through without choosing a branch.
	 */
	@Override
	public Object visit(final ASTIf node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * STRLANG falls back to the child walk.
	 */
	@Override
	public Object visit(final ASTStrLang node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * STRDT is handled like STRLANG.
	 */
	@Override
	public Object visit(final ASTStrDt node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * sameTerm falls through unevaluated.
	 */
	@Override
	public Object visit(final ASTSameTerm node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * isIRI and the type tests below share the fallback.
	 */
	@Override
	public Object visit(final ASTIsIRI node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * isBlank is handled like isIRI.
	 */
	@Override
	public Object visit(final ASTIsBlank node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * isLiteral is handled like isIRI.
	 */
	@Override
	public Object visit(final ASTIsLiteral node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * isNumeric is handled like isIRI.
	 */
	@Override
	public Object visit(final ASTIsNumeric node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * REGEX falls through; no pattern is compiled here.
	 */
	@Override
	public Object visit(final ASTRegexExpression node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * EXISTS is walked into, so its inner pattern is visited as a child.
	 */
	@Override
	public Object visit(final ASTExistsFunc node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * NOT EXISTS is handled like EXISTS.
	 */
	@Override
	public Object visit(final ASTNotExistsFunc node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * SUM and the other aggregates below take the default route.
	 */
	@Override
	public Object visit(final ASTSum node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * MIN is handled like SUM.
	 */
	@Override
	public Object visit(final ASTMin node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * MAX is handled like SUM.
	 */
	@Override
	public Object visit(final ASTMax node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * AVG is handled like SUM.
	 */
	@Override
	public Object visit(final ASTAvg node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * SAMPLE is handled like SUM.
	 */
	@Override
	public Object visit(final ASTSample node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * COUNT is handled like SUM.
	 */
	@Override
	public Object visit(final ASTCount node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * GROUP_CONCAT is handled like SUM; its separator is not read.
	 */
	@Override
	public Object visit(final ASTGroupConcat node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * RDF literals are not converted to values here.
	 */
	@Override
	public Object visit(final ASTRDFLiteral node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Numeric literals are not parsed into numbers here.
	 */
	@Override
	public Object visit(final ASTNumericLiteral node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * true literals fall back to the child walk.
	 */
	@Override
	public Object visit(final ASTTrue node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * false literals are handled like true ones.
	 */
	@Override
	public Object visit(final ASTFalse node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * String nodes are walked, not unescaped.
	 */
	@Override
	public Object visit(final ASTString node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Prefixed names are not expanded here, since no prefixes are recorded by default.
	 */
	@Override
	public Object visit(final ASTQName node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}

	/**
	 * Blank nodes get no label or id here; they are only walked.
	 */
	@Override
	public Object visit(final ASTBlankNode node, final Object data) throws VisitorException {
		return visit((SimpleNode) node, data);
	}
}
