/*
 * Renders a parsed SPARQL syntax tree back into query or update text by walking it as a visitor.
 * render clears a shared StringWriter, starts the walk at the given node and returns the text that
 * builds up. Each visit method prints its own keywords and punctuation to a BlockWriter that wraps
 * that StringWriter, then recurses into the children, so text appears strictly in traversal order.
 * The visitChildren overloads supply separators, predicate-chosen parentheses and trailing
 * newlines, while visitBlock and the BLOCK spec open indented curly-brace groups. All output state
 * sits in instance fields, so render is synchronized and an instance renders one tree at a time.
 */
package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.io.block.BlockSpec;
import com.selrobex.common.io.block.BlockWriter;
import com.selrobex.common.io.block.Bracket;
import com.selrobex.common.io.block.TextBlockWriter;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAbs;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAdd;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTAggregate;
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
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTConstant;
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
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTEncodeForURI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTExistsFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFalse;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFloor;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionCall;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTFunctionDefinition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphGraphPattern;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphOrDefault;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphPatternGroup;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGraphRefAll;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupConcat;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTGroupCondition;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHavingClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHint;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTHours;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRIFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIf;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfThenQuery;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIfThenQueryContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIn;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInfix;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInlineData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTInsertData;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsBlank;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsLiteral;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIsNumeric;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLang;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLangMatches;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLimit;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLoad;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTLowerCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTMD5;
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
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA1;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA224;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA256;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA384;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSHA512;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSTRUUID;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSameTerm;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTSample;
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
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdate;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpdateSequence;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUpperCase;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVar;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTVia;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTWhereClause;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTYear;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.SimpleNode;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.drasator.stark.vocabs.RDF;

import java.io.StringWriter;
import java.util.List;

import shadow.com.google.common.google.common.base.Predicate;
import shadow.com.google.common.google.common.base.Predicates;
import shadow.com.google.common.google.common.base.Strings;

/**
 * Visit methods return whatever the last visited child returned, never the rendered text; the text
 * is read back only once, at the end of render.
 */
public class ASTSPARQLRenderer extends AbstractASTVisitor {
	/**
	 * Holds the whole output of one render call; render empties it first so the same instance can
	 * be reused without earlier text leaking into the next result.
	 */
	private final StringWriter mStringWriter = new StringWriter();

	/**
	 * Every print goes through this writer, which tracks nested block indentation; what it writes
	 * lands in mStringWriter, which render reads at the end.
	 */
	private final BlockWriter mWriter = new TextBlockWriter(mStringWriter);

	/**
	 * Style for every braced group (group patterns, templates, sub-selects, VALUES rows): indented
	 * content, curly brackets as markers, and a line break after both the opening and the closing
	 * bracket.
	 */
	private static final BlockSpec BLOCK = BlockSpec.INDENTED.copy().newLineAfterBegin(true).newLineAfterEnd(true).marker(Bracket.CURLY);

	/**
	 * Takes the lock because both writers are instance fields. A VisitorException from anywhere in
	 * the walk surfaces as an unchecked IllegalArgumentException, and the partial text is not
	 * returned.
	 */
	public synchronized String render(Node node) {
		try {
			// Truncating the buffer to length zero resets it in place, so the writer wrapping it
			// keeps working on the same buffer.
			mStringWriter.getBuffer().setLength(0);
			node.jjtAccept(this, null);
			return mStringWriter.toString();
		}
		catch (VisitorException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Prints the function name given in data, an opening parenthesis, the children joined by ", "
	 * and a closing parenthesis. For substr with children ?s, 1 and 3 this gives substr(?s, 1, 3);
	 * a node without children, such as now, gives now().
	 */
	public Object visitFunctionArgs(final SimpleNode node, final String data) throws VisitorException {
		mWriter.print(data);
		mWriter.print("(");
		// Only aggregate nodes carry a distinct flag, so avg over ?x with distinct set renders as
		// avg(DISTINCT ?x); other functions never get the keyword.
		if (node instanceof ASTAggregate && ((ASTAggregate) node).isDistinct()) {
			mWriter.print("DISTINCT ");
		}
		// Children are visited with no prefix; the value of the last child is handed back to the
		// caller.
		final Object o = visitChildren(node, null, ", ", false);
		mWriter.print(")");
		return o;
	}

	/**
	 * Visits one optional node with an optional leading keyword. A null node prints nothing, not
	 * even the keyword, which lets callers pass clauses that may be absent.
	 */
	public Object visitNode(final SimpleNode node, final String data) throws VisitorException {
		if (node == null) {
			return null;
		}
		if (data != null) {
			mWriter.write(data);
		}
		return node.jjtAccept(this, null);
	}

	/**
	 * Wraps the node's children in a braced block, leaving the node's own visit method out, so the
	 * node's keywords must come from the data prefix.
	 */
	public Object visitChildrenBlock(final SimpleNode node, final String data) throws VisitorException {
		return visitBlock(node, data, false);
	}

	/**
	 * Wraps the node's own visit in a braced block, so anything that visit prints lands inside the
	 * braces.
	 */
	public Object visitNodeBlock(final SimpleNode node, final String data) throws VisitorException {
		return visitBlock(node, data, true);
	}

	/**
	 * The prefix is printed before the opening bracket, for example "OPTIONAL " followed by { ...
	 * }. beginBlock and endBlock must stay paired or the indentation of all later output drifts. A
	 * null node prints neither prefix nor braces and yields null.
	 */
	public Object visitBlock(final SimpleNode node, final String data, final boolean visitNode) throws VisitorException {
		Object o;
		if (node != null) {
			if (data != null) {
				mWriter.print(data);
			}
			mWriter.beginBlock(BLOCK);
			o = visitNode ? node.jjtAccept(this, null) : visitChildren(node, null, false);
			mWriter.endBlock();
		}
		else {
			o = null;
		}

		return o;
	}

	/**
	 * Shorthand: starts at child 0 with no separator and no parentheses.
	 */
	public Object visitChildren(final SimpleNode node, Object data, final boolean newline) throws VisitorException {
		return visitChildren(node, data, 0, "", newline);
	}

	/**
	 * Shorthand: starts at child 0 with the given separator and no parentheses.
	 */
	public Object visitChildren(final SimpleNode node, Object data, final String sep, final boolean newline) throws VisitorException {
		return visitChildren(node, data, 0, sep, newline);
	}

	/**
	 * Shorthand that parenthesizes nothing, since the predicate rejects every child.
	 */
	public Object visitChildren(final SimpleNode node, Object data, final int start, final String sep, final boolean newline) throws
			VisitorException {
		return visitChildren(node, data, start, sep, newline, Predicates.alwaysFalse());
	}


	/**
	 * Core child walk. A non-null data is printed as a prefix first. Children from start onward
	 * follow, with sep written between them but not before the first, and each child the predicate
	 * accepts is wrapped in parentheses. An optional newline ends the walk. Example: children ?a,
	 * ?b with sep " TO " give "?a TO ?b". When no child is visited, the method returns the data
	 * argument unchanged.
	 */
	public Object visitChildren(final SimpleNode node, Object data, final int start, final String sep, final boolean newline, final Predicate<? super Node> requiresParen) throws VisitorException {
		if (node == null) {
			return null;
		}
		if (data != null) {
			mWriter.print(data);
		}
		final int n = node.jjtGetNumChildren();
		// A start past the last child skips the loop, so the result is just the prefix and the
		// optional newline.
		for (int i = start; i < n; i++) {
			if (i > start) {
				mWriter.print(sep);
			}

			final Node childNode = node.jjtGetChild(i);
			final boolean paren = requiresParen.apply(childNode);
			if (paren) {
				mWriter.print("(");
			}

			// Each child is visited with null data so it prints no inherited prefix; data then
			// holds the child's result and becomes the return value.
			data = childNode.jjtAccept(this, null);

			if (paren) {
				mWriter.print(")");
			}
		}
		// The newline is written once after all children, even when there were none.
		if (newline) {
			mWriter.println();
		}
		return data;
	}

	@Override
	public Object visit(final ASTAbs node, final Object data) throws VisitorException {
		// Numeric and date functions below all render as name(args) through visitFunctionArgs,
		// using the lowercase name passed in.
		return visitFunctionArgs(node, "abs");
	}

	@Override
	public Object visit(final ASTUpdateSequence node, final Object data) throws VisitorException {
		// Update operations are joined by ";" plus a newline, and one more newline closes the
		// sequence.
		return visitChildren(node, data, ";\n", true);
	}

	@Override
	public Object visit(final ASTBindingValue node, final Object data) throws VisitorException {
		// A VALUES cell without a child is an unbound value and prints as UNDEF; otherwise the
		// child term prints.
		if (node.jjtGetNumChildren() == 0) {
			mWriter.print("UNDEF");
		}
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTInlineData node, final Object data) throws VisitorException {
		// Inline VALUES inside a pattern and a trailing bindings clause share visitValues and
		// render identically.
		return visitValues(node, data);
	}

	@Override
	public Object visit(final ASTUpdateContainer node, final Object data) throws VisitorException {
		// The update container only emits its children in order, such as prologue declarations
		// followed by the update sequence.
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTAdd node, final Object data) throws VisitorException {
		// ADD, like COPY and MOVE below, prints its keyword, an optional SILENT, then the source
		// and target graph joined by " TO ", for example ADD SILENT <a> TO DEFAULT, ending the
		// line.
		mWriter.print("ADD ");
		if (node.isSilent()) {
			mWriter.print("SILENT ");
		}
		return visitChildren(node, data, " TO ", true);
	}

	@Override
	public Object visit(final ASTBindingSet node, final Object data) throws VisitorException {
		// One VALUES row: terms joined by single spaces inside parentheses, such as (1 "x" UNDEF),
		// ending the line.
		mWriter.print("(");
		final Object o = visitChildren(node, data, " ", false);
		mWriter.println(")");
		return o;
	}

	@Override
	public Object visit(final ASTClear node, final Object data) throws VisitorException {
		// CLEAR, like DROP, prints an optional SILENT and then lets the graph reference child
		// print its own GRAPH, NAMED, DEFAULT or ALL keyword.
		mWriter.print("CLEAR ");
		if (node.isSilent()) {
			mWriter.print("SILENT ");
		}
		return visitChildren(node, data, true);
	}

	@Override
	public Object visit(final ASTCopy node, final Object data) throws VisitorException {
		mWriter.print("COPY ");
		if (node.isSilent()) {
			mWriter.print("SILENT ");
		}
		return visitChildren(node, data, " TO ", true);
	}

	@Override
	public Object visit(final ASTCreate node, final Object data) throws VisitorException {
		// CREATE prints the GRAPH keyword itself because its child is only the graph IRI.
		mWriter.print("CREATE ");
		if (node.isSilent()) {
			mWriter.print("SILENT ");
		}
		mWriter.print("GRAPH ");
		return visitChildren(node, data, true);
	}

	@Override
	public Object visit(final ASTDeleteClause node, final Object data) throws VisitorException {
		// DELETE template in braces; the prefix goes before the opening bracket.
		return visitChildrenBlock(node, "DELETE ");
	}

	@Override
	public Object visit(final ASTDeleteData node, final Object data) throws VisitorException {
		// DELETE DATA block; the quad data is rendered by the children inside the braces.
		return visitChildrenBlock(node, "DELETE DATA ");
	}

	@Override
	public Object visit(final ASTDeleteWhere node, final Object data) throws VisitorException {
		// DELETE WHERE takes one braced pattern that is both template and match.
		return visitChildrenBlock(node, "DELETE WHERE ");
	}

	@Override
	public Object visit(final ASTDrop node, final Object data) throws VisitorException {
		mWriter.print("DROP ");
		if (node.isSilent()) {
			mWriter.print("SILENT ");
		}
		return visitChildren(node, data, true);
	}

	@Override
	public Object visit(final ASTGraphOrDefault node, final Object data) throws VisitorException {
		// A graph target with no child stands for the default graph; with a child, only the
		// child's IRI prints.
		if (node.jjtGetNumChildren() == 0) {
			mWriter.print("DEFAULT ");
		}
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTUnparsedQuadDataBlock node, final Object data) throws VisitorException {
		// The quad data text is written unchanged and no children are visited, so the block's
		// content never passes through this renderer.
		mWriter.write(node.getDataBlock());
		return null;
	}

	@Override
	public Object visit(final ASTGraphRefAll node, final Object data) throws VisitorException {
		// Keyword choice goes by flags in order: the default flag gives DEFAULT, else the named
		// flag gives NAMED, else no child gives ALL, else GRAPH followed by the child IRI.
		mWriter.print(node.isDefault() ? "DEFAULT " : (node.isNamed() ? "NAMED " : (node.jjtGetNumChildren() == 0 ? "ALL " : "GRAPH ")));
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTInfix node, final Object data) throws VisitorException {
		// Infix nodes add no text of their own; their children are concatenated with no separator.
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTInsertClause node, final Object data) throws VisitorException {
		// INSERT template in braces, printed between DELETE and USING by the ASTModify visit.
		return visitChildrenBlock(node, "INSERT ");
	}

	@Override
	public Object visit(final ASTInsertData node, final Object data) throws VisitorException {
		return visitChildrenBlock(node, "INSERT DATA ");
	}

	@Override
	public Object visit(final ASTLoad node, final Object data) throws VisitorException {
		mWriter.print("LOAD ");
		if (node.isSilent()) {
			mWriter.print("SILENT ");
		}
		// LOAD prints the source IRI and, when there is a second child, " INTO GRAPH " before the
		// target; a single child prints with no separator.
		return visitChildren(node, data, " INTO GRAPH ", true);
	}

	/**
	 * The order WITH, DELETE, INSERT, USING, WHERE follows update syntax. The WITH graph may be an
	 * IRI or a QName. Any part that is absent prints nothing, because visitNode ignores null nodes.
	 */
	@Override
	public Object visit(final ASTModify node, final Object data) throws VisitorException {
		visitNode(node.jjtGetChild(ASTIRI.class), "WITH ");
		visitNode(node.jjtGetChild(ASTQName.class), "WITH ");

		// The newline is written even when no WITH clause exists, so a modify operation then
		// starts with a blank line.
		mWriter.println();
		visitNode(node.getDeleteClause(), null);
		visitNode(node.getInsertClause(), null);
		// USING clauses are stored as dataset clauses but rendered here with a USING prefix
		// instead of through their own visit method, which would print FROM.
		for (ASTDatasetClause aUsing : node.jjtGetChildren(ASTDatasetClause.class)) {
			visitChildren(aUsing, aUsing.isNamed() ? "USING NAMED " : "USING ", true);
		}
		return visitNode(node.getWhereClause(), "WHERE ");
	}

	@Override
	public Object visit(final ASTMove node, final Object data) throws VisitorException {
		mWriter.print("MOVE ");
		if (node.isSilent()) {
			mWriter.print("SILENT ");
		}
		return visitChildren(node, data, " TO ", true);
	}

	@Override
	public Object visit(final ASTNow node, final Object data) throws VisitorException {
		// Each date and time accessor maps to its lowercase function name with its one argument,
		// for example year(?d).
		return visitFunctionArgs(node, "now");
	}

	@Override
	public Object visit(final ASTYear node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "year");
	}

	@Override
	public Object visit(final ASTMonth node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "month");
	}

	@Override
	public Object visit(final ASTDay node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "day");
	}

	@Override
	public Object visit(final ASTHours node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "hours");
	}

	@Override
	public Object visit(final ASTTz node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "tz");
	}

	@Override
	public Object visit(final ASTMinutes node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "minutes");
	}

	@Override
	public Object visit(final ASTSeconds node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "seconds");
	}

	@Override
	public Object visit(final ASTTimezone node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "timezone");
	}

	@Override
	public Object visit(final ASTAnd node, final Object data) throws VisitorException {
		// Operands that are disjunctions get parentheses because && binds tighter than ||.
		// Children (?a || ?b) and ?c give (?a || ?b) && ?c; without the parentheses, reparsing
		// would read ?a || (?b && ?c).
		return visitChildren(node, data, 0, " && ", false, Predicates.instanceOf(ASTOr.class));
	}

	@Override
	public Object visit(final ASTAskQuery node, final Object data) throws VisitorException {
		// ASK is followed directly by the dataset and WHERE children, with no separator between
		// them.
		mWriter.print("ASK ");
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTAvg node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "avg");
	}

	@Override
	public Object visit(final ASTMD5 node, final Object data) throws VisitorException {
		// Hash functions keep their uppercase names, for example SHA256(?x).
		return visitFunctionArgs(node, "MD5");
	}

	@Override
	public Object visit(final ASTSHA1 node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "SHA1");
	}

	@Override
	public Object visit(final ASTSHA224 node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "SHA224");
	}

	@Override
	public Object visit(final ASTSHA256 node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "SHA256");
	}

	@Override
	public Object visit(final ASTSHA384 node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "SHA384");
	}

	@Override
	public Object visit(final ASTSHA512 node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "SHA512");
	}

	@Override
	public Object visit(final ASTBaseDecl node, final Object data) throws VisitorException {
		// The base IRI comes from the node's own value and is wrapped in angle brackets, and the
		// line ends right after; any children are still visited with no prefix.
		mWriter.print("BASE <");
		mWriter.print(node.getIRI());
		mWriter.println(">");
		return visitChildren(node, null, false);
	}

	@Override
	public Object visit(final ASTBind node, final Object data) throws VisitorException {
		// Renders BIND(expr AS ?v): the expression and variable children are joined by " AS ", and
		// the line ends after the closing parenthesis.
		mWriter.print("BIND(");
		final Object o = visitChildren(node, data, " AS ", false);
		mWriter.println(")");
		return o;
	}

	@Override
	public Object visit(final ASTUnnest node, final Object data) throws VisitorException {
		// Same shape as BIND, with the UNNEST keyword.
		mWriter.print("UNNEST(");
		final Object o = visitChildren(node, data, " AS ", false);
		mWriter.println(")");
		return o;
	}

	@Override
	public Object visit(final ASTBindingsClause node, final Object data) throws VisitorException {
		return visitValues(node, data);
	}

	/**
	 * Writes the variable header and then the rows in a braced block, for example VALUES (?x ?y) {
	 * (1 2) (3 UNDEF) }. Variables and rows are picked out of the children by type, so each group
	 * keeps its own order whatever else the node holds. Each row visit receives the previous row's
	 * result as data.
	 */
	public Object visitValues(final SimpleNode node, Object data) throws VisitorException {
		mWriter.print("VALUES (");
		boolean first = true;
		for (Node n : node.jjtGetChildren(ASTVar.class)) {
			if (first) {
				first = false;
			}
			else {
				mWriter.print(" ");
			}
			n.jjtAccept(this, data);
		}
		mWriter.print(") ");

		// The rows go in a BLOCK, so each row lands on its own indented line, since ASTBindingSet
		// ends every row with a newline.
		mWriter.beginBlock(BLOCK);
		for (Node n : node.jjtGetChildren(ASTBindingSet.class)) {
			if (first) {
				first = false;
			}
			else {
				mWriter.print(" ");
			}
			data = n.jjtAccept(this, data);
		}
		mWriter.endBlock();
		return data;
	}

	@Override
	public Object visit(final ASTBlankNode node, final Object data) throws VisitorException {
		// A blank node without an ID is the anonymous form []; one with an ID prints as _:
		// followed by the ID, for example _:b0.
		if (node.getID() == null) {
			mWriter.write("[]");
		}
		else {
			mWriter.write("_:");
			mWriter.write(node.getID());
		}
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTBlankNodePropertyList node, final Object data) throws VisitorException {
		// An inline blank node with properties: the property list children print between square
		// brackets, such as [ <p> ?o ].
		mWriter.print("[");
		final Object o = visitChildren(node, data, false);
		mWriter.print("]");
		return o;
	}

	@Override
	public Object visit(final ASTBNodeFunc node, final Object data) throws VisitorException {
		// bnode with an optional argument; with no child this gives bnode().
		return visitFunctionArgs(node, "bnode");
	}

	@Override
	public Object visit(final ASTBound node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "bound");
	}

	@Override
	public Object visit(final ASTCeil node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "ceil");
	}

	@Override
	public Object visit(final ASTCoalesce node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "coalesce");
	}

	@Override
	public Object visit(final ASTConcat node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "concat");
	}

	@Override
	public Object visit(final ASTContains node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "contains");
	}

	@Override
	public Object visit(final ASTCollection node, final Object data) throws VisitorException {
		// An RDF collection: members joined by single spaces inside parentheses, such as (1 2 3).
		mWriter.print("(");
		final Object o = visitChildren(node, data, " ", false);
		mWriter.print(")");
		return o;
	}

	@Override
	public Object visit(final ASTCompare node, final Object data) throws VisitorException {
		// The operator symbol is the separator exactly as the operator gives it, with no spaces
		// added, so any spacing comes from getSymbol.
		return visitChildren(node, data, node.getOperator().getSymbol(), false);
	}

	@Override
	public Object visit(final ASTConstraint node, final Object data) throws VisitorException {
		// The same node class serves FILTER and HAVING; only the parent type decides which keyword
		// is printed.
		boolean havingClause = node.jjtGetParent() instanceof ASTHavingClause;
		mWriter.print(havingClause ? "HAVING " : "FILTER ");

		boolean notExists = node.jjtGetChild(0) instanceof ASTNotExistsFunc;
		boolean exists = node.jjtGetChild(0) instanceof ASTExistsFunc;
		boolean regular = !exists || !notExists;

		if (regular) {
			mWriter.print("(");
		}
		// The constraint's children are joined by single spaces.
		final Object o = visitChildren(node, data, " ", false);
		if (regular) {
			mWriter.println(")");
		}
		return o;
	}

	@Override
	public Object visit(final ASTConstruct node, final Object data) throws VisitorException {
		// The CONSTRUCT template goes in braces; the WHERE clause that follows is a sibling child
		// of the query node.
		return visitChildrenBlock(node, "CONSTRUCT ");
	}

	@Override
	public Object visit(final ASTConstructQuery node, final Object data) throws VisitorException {
		// Query containers print nothing themselves; their children (prologue, clauses, modifiers)
		// print in tree order.
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTCount node, final Object data) throws VisitorException {
		// COUNT is written by hand rather than through visitFunctionArgs so the wildcard can
		// print, giving count(*) or count(distinct ?x); the distinct keyword here is lowercase.
		mWriter.print("count(");
		if (node.isDistinct()) {
			mWriter.print("distinct ");
		}
		if (node.isWildcard()) {
			mWriter.print("*");
		}
		final Object o = visitChildren(node, data, false);
		mWriter.print(")");
		return o;
	}

	@Override
	public Object visit(final ASTCustomAggregate node, final Object data) throws VisitorException {
		// The aggregate URI is printed raw after "agg:" and before " (", so for a URI u it gives
		// agg:u (distinct ?x).
		mWriter.print("agg:" + node.getURI() + " (");
		if (node.isDistinct()) {
			mWriter.print("distinct ");
		}
		final Object o = visitChildren(node, data, false);
		mWriter.print(")");
		return o;
	}

	@Override
	public Object visit(final ASTDatasetClause node, final Object data) throws VisitorException {
		// FROM or FROM NAMED, then the graph IRI and a newline, so each dataset clause takes one
		// line.
		mWriter.print("FROM ");
		if (node.isNamed()) {
			mWriter.print("NAMED ");
		}
		return visitChildren(node, data, " ", true);
	}

	@Override
	public Object visit(final ASTDatatype node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "datatype");
	}

	@Override
	public Object visit(final ASTDescribe node, final Object data) throws VisitorException {
		// DESCRIBE lists its resources joined by single spaces on one line.
		mWriter.print("DESCRIBE ");
		return visitChildren(node, data, " ", true);
	}

	@Override
	public Object visit(final ASTDescribeQuery node, final Object data) throws VisitorException {
		// DESCRIBE queries, like CONSTRUCT queries, print only their children in order.
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTExistsFunc node, final Object data) throws VisitorException {
		// EXISTS is followed by its group pattern child, which prints its own braces.
		mWriter.print("EXISTS ");
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTEncodeForURI node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "encode_for_uri");
	}

	@Override
	public Object visit(final ASTFalse node, final Object data) throws VisitorException {
		mWriter.print("false");
		// The boolean keyword prints in lowercase; any children follow with no separator.
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTFloor node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "floor");
	}

	@Override
	public Object visit(final ASTFunctionCall node, final Object data) throws VisitorException {
		// Child 0 is the function name, an IRI, QName or unprefixed name. Arguments start at child
		// 1 and are joined by "," with no space, giving for example <f>(?a,?b).
		node.jjtGetChild(0).jjtAccept(this, data);
		mWriter.print("(");
		final Object o = visitChildren(node, data, 1, ",", false);
		mWriter.print(")");
		return o;
	}

	@Override
	public Object visit(final ASTGraphGraphPattern node, final Object data) throws VisitorException {
		// Child 0 is the graph name or variable and child 1 the pattern, which goes inside a
		// BLOCK.
		mWriter.print("GRAPH ");
		node.jjtGetChild(0).jjtAccept(this, data);
		mWriter.print(" ");
		mWriter.beginBlock(BLOCK);
		final Object o = node.jjtGetChild(1).jjtAccept(this, data);
		mWriter.endBlock();
		return o;
	}

	@Override
	public Object visit(final ASTGraphPatternGroup node, final Object data) throws VisitorException {
		// An empty prefix keeps a bare group pattern to just its braced block.
		return visitChildrenBlock(node, "");
	}

	@Override
	public Object visit(final ASTGroupClause node, final Object data) throws VisitorException {
		// GROUP BY conditions are joined by single spaces and end the line.
		mWriter.print("GROUP BY ");
		return visitChildren(node, data, " ", true);
	}

	/**
	 * "group_concat(", with "distinct " for a distinct aggregate, is passed as the prefix, and
	 * "; separator=" sits between children. With an expression and a separator string, this gives
	 * group_concat(?x; separator=", ").
	 */
	@Override
	public Object visit(final ASTGroupConcat node, final Object data) throws VisitorException {
		// Children are visited with no further data; the closing parenthesis is added here.
		final Object o = visitChildren(node, node.isDistinct() ? "group_concat(distinct " : "group_concat(", "; separator=", false);
		mWriter.print(")");
		return o;
	}

	@Override
	public Object visit(final ASTGroupCondition node, final Object data) throws VisitorException {
		// Each group condition is wrapped in parentheses; with a second child the result is (expr
		// AS ?v).
		mWriter.print("(");
		final Object o = visitChildren(node, data, " AS ", false);
		mWriter.print(")");
		return o;
	}

	@Override
	public Object visit(final ASTHavingClause node, final Object data) throws VisitorException {
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTIf node, final Object data) throws VisitorException {
		// IF is the one function name here printed in uppercase; its three arguments follow in
		// parentheses.
		return visitFunctionArgs(node, "IF");
	}

	@Override
	public Object visit(final ASTIn node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, " IN ");
	}

	/**
	 * The rdf:type IRI is printed as the keyword a where it is a predicate: the verb of a property
	 * list or a step of a property path. Every other IRI is printed in angle brackets.
	 */
	@Override
	public Object visit(final ASTIRI node, final Object data) throws VisitorException {
		final Node aParent = node.jjtGetParent();
		// The identity check against getVerb() means rdf:type in an object position of a property
		// list keeps its angle-bracket form.
		if (node.getValue().equals(RDF.TYPE.toString())
		    && (aParent instanceof ASTPathElt || aParent instanceof ASTPathOneInPropertySet
		        || (aParent instanceof ASTPropertyList && ((ASTPropertyList) aParent).getVerb() == node))) {
			mWriter.print("a");
		}
		else {
			mWriter.print("<");
			mWriter.print(node.getValue());
			mWriter.print(">");
		}
		// An IRI normally has no children, so this usually adds nothing to the output.
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTIRIFunc node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "iri");
	}

	@Override
	public Object visit(final ASTIsBlank node, final Object data) throws VisitorException {
		// Term-type tests keep their mixed-case names, for example isBlank(?x).
		return visitFunctionArgs(node, "isBlank");
	}

	@Override
	public Object visit(final ASTIsIRI node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "isIRI");
	}

	@Override
	public Object visit(final ASTIsLiteral node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "isLiteral");
	}

	@Override
	public Object visit(final ASTIsNumeric node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "isNumeric");
	}

	@Override
	public Object visit(final ASTLang node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "lang");
	}

	@Override
	public Object visit(final ASTLangMatches node, final Object data) throws VisitorException {
		// langMatches takes two arguments, printed as langMatches(lang(?x), "en").
		return visitFunctionArgs(node, "langMatches");
	}

	@Override
	public Object visit(final ASTLimit node, final Object data) throws VisitorException {
		mWriter.print("LIMIT ");
		// LIMIT prints the node's value and ends the line; there is no separate child for the
		// number.
		mWriter.println(node.getValue());
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTLowerCase node, final Object data) throws VisitorException {
		// Case functions use the short names lcase and ucase.
		return visitFunctionArgs(node, "lcase");
	}

	@Override
	public Object visit(final ASTMath node, final Object data) throws VisitorException {
		// Arithmetic is parenthesized at every level, with spaces around the symbol, so nesting
		// keeps its grouping without precedence rules: ?a plus (?b times 2) renders as (?a + (?b *
		// 2)).
		mWriter.print("(");
		final Object o = visitChildren(node, data, " " + node.getOperator().getSymbol() + " ", false);
		mWriter.print(")");
		return o;
	}

	@Override
	public Object visit(final ASTMax node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "max");
	}

	@Override
	public Object visit(final ASTMin node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "min");
	}

	@Override
	public Object visit(final ASTMinusGraphPattern node, final Object data) throws VisitorException {
		mWriter.print("MINUS ");
		// MINUS passes null rather than data as prefix, and the group pattern child supplies the
		// braces.
		return visitChildren(node, null, false);
	}

	@Override
	public Object visit(final ASTNot node, final Object data) throws VisitorException {
		mWriter.print("!");
		// A negated conjunction or disjunction keeps its parentheses, as in !(?a && ?b), because !
		// binds tighter; any other operand, such as bound(?x), follows the ! directly.
		return visitChildren(node, data, 0, "", false, Predicates.or(Predicates.instanceOf(ASTOr.class), Predicates.instanceOf(ASTAnd.class)));
	}

	@Override
	public Object visit(final ASTNotExistsFunc node, final Object data) throws VisitorException {
		// NOT EXISTS is followed by its braced group pattern child.
		mWriter.print("NOT EXISTS ");
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTNotIn node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, " NOT IN ");
	}

	@Override
	public Object visit(final ASTNumericLiteral node, final Object data) throws VisitorException {
		// The literal's lexical form is printed as stored, so a value like 1.0e3 keeps its form
		// and is not normalized.
		String num = node.getValue();
		mWriter.print(num);
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTObjectList node, final Object data) throws VisitorException {
		// Objects sharing one subject and predicate are joined by " , ", as in ?s <p> ?a , ?b.
		return visitChildren(node, data, " , ", false);
	}

	@Override
	public Object visit(final ASTOffset node, final Object data) throws VisitorException {
		// OFFSET prints the node's value and ends the line, in the same way as LIMIT.
		mWriter.print("OFFSET ");
		mWriter.println(node.getValue());
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTOptionalGraphPattern node, final Object data) throws VisitorException {
		// OPTIONAL is printed as the prefix of its braced group.
		return visitChildrenBlock(node, "OPTIONAL ");
	}

	@Override
	public Object visit(final ASTOr node, final Object data) throws VisitorException {
		// Conjunction operands are parenthesized inside a disjunction, so the grouping the tree
		// holds shows in the text.
		return visitChildren(node, data, 0, " || ", false, Predicates.instanceOf(ASTAnd.class));
	}

	@Override
	public Object visit(final ASTOrderClause node, final Object data) throws VisitorException {
		mWriter.print("ORDER BY ");
		return visitChildren(node, data, " ", true);
	}

	@Override
	public Object visit(final ASTOrderCondition node, final Object data) throws VisitorException {
		// Parentheses are needed only for an ascending key whose children are not all variables.
		// Children [?x] give 1 variable of 1 child, so ?x prints bare; a child str(?x) gives 0 of
		// 1, so (str(?x)) prints; a descending ?x gives DESC(?x).
		boolean needsParen = (node.isAscending() && (node.jjtGetChildren(ASTVar.class).size() != node.jjtGetNumChildren()));
		if (!node.isAscending()) {
			mWriter.print("DESC(");
		}
		else {
			if (needsParen) {
				mWriter.print("(");
			}
		}

		final Object o = visitChildren(node, data, false);
		// One closing parenthesis serves both the DESC( form and the plain grouping form.
		if (!node.isAscending() || needsParen) {
			mWriter.print(")");
		}
		return o;
	}

	@Override
	public Object visit(final ASTPathAlternative node, final Object data) throws VisitorException {
		// Path alternatives are joined by "|" with no spaces.
		return visitChildren(node, data, "|", false);
	}

	/**
	 * Path parts that print without parentheses inside a path element: IRIs, QNames and modifiers.
	 * Anything else, such as a sequence or alternative, gets parentheses, so an inverse sequence
	 * with + prints as ^(<p>/<q>)+ and the modifier attaches to the whole group.
	 */
	Predicate<Node> atomic = new Predicate<Node>() {
		@Override
		public boolean apply(final Node node) {
			return node instanceof ASTIRI || node instanceof ASTQName || node instanceof ASTPathMod;
		}
	};

	@Override
	public Object visit(final ASTPathElt node, final Object data) throws VisitorException {
		// The inverse marker precedes the element, before any parenthesized group.
		if (node.isInverse()) {
			mWriter.print("^");
		}

		return visitChildren(node, data, 0, "", false, Predicates.not(atomic));
	}

	@Override
	public Object visit(final ASTPathMod node, final Object data) throws VisitorException {
		// Bounds map to the modifier: lower 0 with upper 1 is ?, lower 0 with any other upper is
		// *, and any nonzero lower is +. Bounds (0,1) give ?, and (1,n) gives + whatever n is.
		mWriter.print((node.getLowerBound() == 0) ? ((node.getUpperBound() == 1) ? "?" : "*") : "+");
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTPathNegatedPropertySet node, final Object data) throws VisitorException {
		// A negated property set is always written in parenthesized form, even with one member,
		// for example !(<p>|^<q>).
		mWriter.print("!(");
		final Object o = visitChildren(node, data, 0, "|", false);
		mWriter.print(")");
		return o;
	}

	@Override
	public Object visit(final ASTPathOneInPropertySet node, final Object data) throws VisitorException {
		// An inverse member of a negated set gets ^ before its IRI.
		if (node.isInverse()) {
			mWriter.print("^");
		}
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTPathSequence node, final Object data) throws VisitorException {
		// Sequence steps are joined by "/" with no spaces.
		return visitChildren(node, data, "/", false);
	}

	@Override
	public Object visit(final ASTPrefixDecl node, final Object data) throws VisitorException {
		// PREFIX ex: then the namespace IRI child in angle brackets, ending the line.
		mWriter.print("PREFIX ");
		mWriter.print(node.getPrefix());
		mWriter.print(": ");
		return visitChildren(node, data, true);
	}

	@Override
	public Object visit(final ASTProjectionElem node, final Object data) throws VisitorException {

		// An aliased projection is wrapped as (expr AS ?v); a plain variable prints bare.
		if (node.hasAlias()) {
			mWriter.print("(");
		}
		final Object o = visitChildren(node, data, " AS ", false);

		if (node.hasAlias()) {
			mWriter.print(")");
		}

		return o;
	}

	@Override
	public Object visit(final ASTPropertyList node, final Object data) throws VisitorException {
		// Prints the verb, a space and the object list, then follows the chain through
		// getNextPropertyList, ending each line with " ;". ?s <p> ?o ; <q> ?o2 comes out as two
		// lines. Recursion depth grows with the chain length, and the final " ." is written by
		// appendTriples.
		node.getVerb().jjtAccept(this, data);
		mWriter.print(" ");
		node.getObjectList().jjtAccept(this, data);

		ASTPropertyList next = node.getNextPropertyList();
		if (next != null) {
			mWriter.println(" ;");
			next.jjtAccept(this, data);
		}

		return null;
	}

	@Override
	public Object visit(final ASTPropertyListPath node, final Object data) throws VisitorException {
		// Same chained rendering as the plain property list, for the path-capable variant whose
		// verb may be a property path.
		node.getVerb().jjtAccept(this, data);
		mWriter.print(" ");
		node.getObjectList().jjtAccept(this, data);

		ASTPropertyListPath next = node.getNextPropertyList();
		if (next != null) {
			mWriter.println(" ;");
			next.jjtAccept(this, data);
		}

		return null;
	}

	@Override
	public Object visit(final ASTQName node, final Object data) throws VisitorException {
		// A prefixed name prints exactly as parsed, as prefix:local.
		mWriter.print(node.getValue());
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTQueryContainer node, final Object data) throws VisitorException {
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTRand node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "rand");
	}

	@Override
	public Object visit(final ASTRDFLiteral node, final Object data) throws VisitorException {
		// Children are the lexical string and an optional datatype joined by "^^", for example
		// "5"^^<dt>. A language tag that is neither null nor empty is appended as @en.
		final Object o = visitChildren(node, data, "^^", false);
		if (!Strings.isNullOrEmpty(node.getLang())) {
			mWriter.print("@");
			mWriter.append(node.getLang());
		}

		return o;
	}

	@Override
	public Object visit(final ASTRegexExpression node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "regex");
	}

	@Override
	public Object visit(final ASTReplace node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "replace");
	}

	@Override
	public Object visit(final ASTSameTerm node, final Object data) throws VisitorException {
		// A sameTerm node's children are emitted with no name, parentheses or separator of their
		// own.
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTSample node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "sample");
	}

	@Override
	public Object visit(final ASTSelect node, final Object data) throws VisitorException {
		// DISTINCT wins over REDUCED when both flags are set. A wildcard prints *, then projection
		// elements are joined by spaces, and the line ends.
		mWriter.append("SELECT ");
		if (node.isDistinct()) {
			mWriter.append("DISTINCT ");
		}
		else if (node.isReduced()) {
			mWriter.append("REDUCED ");
		}

		if (node.isWildcard()) {
			mWriter.append("*");
		}
		final Object o = visitChildren(node, data, " ", false);
		mWriter.println();
		return o;
	}

	@Override
	public Object visit(final ASTPathQuery node, final Object data) throws VisitorException {
		// Terminals are taken by type in child order: the first is the start and the second the
		// end. The output order is path spec, optional dataset, START, END, VIA and optional MAX
		// LENGTH.
		List<ASTPathTerminal> aTerminals = node.jjtGetChildren(ASTPathTerminal.class);

		// PathSpec
		node.jjtGetChild(0).jjtAccept(this, data);

		// Dataset
		ASTDatasetClause aDataset = node.jjtGetChild(ASTDatasetClause.class);
		// The dataset clause is optional and prints FROM lines through its own visit.
		if (aDataset != null) {
			aDataset.jjtAccept(this, data);
		}

		// START PathTerminal END PathTerminal Via
		mWriter.append("START ");
		// At least two terminal children must exist; get(1) throws otherwise.
		aTerminals.get(0).jjtAccept(this, data);

		mWriter.append(" END ");
		aTerminals.get(1).jjtAccept(this, data);

		// The VIA clause is written right after the end terminal with no line break.
		node.jjtGetChild(ASTVia.class).jjtAccept(this, data);

		// MaxLength
		Node aMaxLength = node.jjtGetChild(ASTMaxLength.class);
		if (aMaxLength != null) {
			aMaxLength.jjtAccept(this, data);
		}

		return null;
	}

	@Override
	public Object visit(final ASTVia node, final Object data) throws VisitorException {
		// " VIA " carries its own leading space because the end terminal before it prints none.
		mWriter.append(" VIA ");
		return super.visit(node, data);
	}

	@Override
	public Object visit(final ASTPathTerminal node, final Object data) throws VisitorException {
		// Child 0 is the terminal's variable. An optional second child that is a constant is bound
		// with " = ", giving START ?s = <a>; any other second child follows directly with no
		// separator.
		node.jjtGetChild(0).jjtAccept(this, data);
		if (node.jjtGetNumChildren() > 1) {
			Node aTerminal = node.jjtGetChild(1);

			if (aTerminal instanceof ASTConstant) {
				mWriter.append(" = ");
				aTerminal.jjtAccept(this, data);
			}
			else {
				aTerminal.jjtAccept(this, data);
			}
		}
		return null;
	}

	@Override
	public Object visit(final ASTMaxLength node, final Object data) throws VisitorException {
		// The length value prints followed by a trailing space before the base visitor handles the
		// node.
		mWriter.append("MAX LENGTH ").append(String.valueOf(node.getValue())).append(' ');
		return super.visit(node, data);
	}

	@Override
	public Object visit(final ASTPathSpec node, final Object data) throws VisitorException {
		mWriter.append("PATHS ");

		// A non-shortest search prints ALL, and a cyclic one adds CYCLIC, for example PATHS ALL
		// CYCLIC.
		if (!node.isShortest()) {
			mWriter.append("ALL ");
		}

		if (node.isCyclic()) {
			mWriter.append("CYCLIC ");
		}

		return super.visit(node, data);
	}

	@Override
	public Object visit(final ASTSelectQuery node, final Object data) throws VisitorException {
		// The top-level query directly under the query container prints bare. Any other select,
		// such as a subquery inside a pattern, is wrapped in braces so it reads as { SELECT ... }.
		final boolean needsBlock = !(node.jjtGetParent() instanceof ASTQueryContainer);
		if (needsBlock) {
			mWriter.beginBlock(BLOCK);
		}
		final Object o = visitChildren(node, data, false);
		if (needsBlock) {
			mWriter.endBlock();
		}
		return o;
	}

	@Override
	public Object visit(final ASTServiceGraphPattern node, final Object data) throws VisitorException {
		// SERVICE, optional SILENT, then the endpoint and the pattern joined by a space; the
		// keyword text is handed in as the prefix.
		String clause = "SERVICE ";
		if (node.isSilent()) {
			clause = clause + "SILENT ";
		}

		return visitChildren(node, clause, " ", false);
	}

	@Override
	public Object visit(final ASTStr node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "str");
	}

	@Override
	public Object visit(final ASTStrAfter node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "strafter");
	}

	@Override
	public Object visit(final ASTStrBefore node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "strbefore");
	}

	@Override
	public Object visit(final ASTStrDt node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "strdt");
	}

	@Override
	public Object visit(final ASTStrEnds node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "strends");
	}

	@Override
	public Object visit(final ASTString node, final Object data) throws VisitorException {
		String label = node.getValue();

		char quoteChar;

		// The choice only selects the delimiter: text with a newline, carriage return or tab is
		// written between three double quotes, anything else between one double quote.
		if (label.indexOf('\n') >= 0 || label.indexOf('\r') >= 0 || label.indexOf('\t') >= 0) {
			// prefer long form for creating strings that contain tabs or linebreaks
			quoteChar = '"';
		}
		else {
			// use 1-form quotes by default
			quoteChar = '\'';
		}

		// Unescaping first and then escaping every quote keeps already-escaped quotes from being
		// escaped twice: a\"b"c becomes a"b"c and then a\"b\"c.
		label = label.replace("\\\"", "\"");
		label = label.replace("\"", "\\\"");

		String delim;
		if (quoteChar == '"') {
			delim = "\"\"\"";
		}
		else {
			delim = "\"";
		}

		mWriter.print(delim);
		mWriter.write(label);
		mWriter.print(delim);

		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTUUID node, final Object data) throws VisitorException {
		// uuid and struuid take no arguments and render as uuid() and struuid().
		return visitFunctionArgs(node, "uuid");
	}

	@Override
	public Object visit(final ASTSTRUUID node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "struuid");
	}

	@Override
	public Object visit(final ASTStrLang node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "strlang");
	}

	@Override
	public Object visit(final ASTStrLen node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "strlen");
	}

	@Override
	public Object visit(final ASTStrStarts node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "strstarts");
	}

	@Override
	public Object visit(final ASTSubstr node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "substr");
	}

	@Override
	public Object visit(final ASTSum node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "sum");
	}

	@Override
	public Object visit(final ASTTriplesSameSubject node, final Object data) throws VisitorException {
		// Plain and path triple blocks share appendTriples.
		return appendTriples(node, data);
	}

	@Override
	public Object visit(final ASTTriplesSameSubjectPath node, final Object data) throws VisitorException {
		return appendTriples(node, data);
	}

	/**
	 * Prints the subject (child 0). When a property list follows, it goes after a space in an
	 * indented block and the statement closes with " .", giving ?s <p> ?o . A subject with no
	 * property list, such as a bare [ ... ] node, just ends the line.
	 */
	public Object appendTriples(final SimpleNode node, final Object data) throws VisitorException {
		Object o = node.jjtGetChild(0).jjtAccept(this, data);

		if (node.jjtGetNumChildren() > 1) {
			mWriter.print(" ");
			// This block uses the writer's default spec, so it indents the continuation lines of a
			// property list without printing braces.
			mWriter.beginBlock();
			o = node.jjtGetChild(1).jjtAccept(this, data);
			mWriter.println(" .");
			mWriter.endBlock();
		}
		else {
			mWriter.println();
		}
		return o;
	}

	@Override
	public Object visit(final ASTQuadsNotTriples node, final Object data) throws VisitorException {
		// A graph-scoped block of quads in update data or templates: GRAPH, the graph name, then
		// the triples in braces.
		mWriter.print("GRAPH ");
		node.jjtGetChild(0).jjtAccept(this, data);
		mWriter.print(" ");
		mWriter.beginBlock(BLOCK);
		final Object o = node.jjtGetChild(1).jjtAccept(this, data);
		mWriter.endBlock();
		return o;
	}

	@Override
	public Object visit(final ASTTrue node, final Object data) throws VisitorException {
		mWriter.print("true");
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTUnionGraphPattern node, Object data) throws VisitorException {
		// Each branch goes in its own braces with a UNION line between branches and no keyword
		// before the first, so two branches give { A } UNION { B }. Each branch's result is passed
		// as data to the next.
		final int n = node.jjtGetNumChildren();
		for (int i = 0; i < n; i++) {
			if (i > 0) {
				mWriter.println("UNION");
			}
			mWriter.beginBlock(BLOCK);
			final Node childNode = node.jjtGetChild(i);
			data = childNode.jjtAccept(this, data);
			mWriter.endBlock();
		}
		return data;
	}

	public Object visit(final ASTUpdate node, final Object data) throws VisitorException {
		// An update node prints only its children, such as its prologue and operation.
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTUpperCase node, final Object data) throws VisitorException {
		return visitFunctionArgs(node, "ucase");
	}

	@Override
	public Object visit(final ASTVar node, final Object data) throws VisitorException {
		// A variable prints as ? followed by its name, for example ?x.
		mWriter.print('?');
		mWriter.print(node.getName());
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTWhereClause node, final Object data) throws VisitorException {
		// WHERE, then the group pattern child, which supplies the braces.
		mWriter.print("WHERE ");
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final SimpleNode node, final Object data) throws VisitorException {
		// Fallback for node types without their own visit method: children print in order with no
		// added text.
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTIfThenQueryContainer node, final Object data) throws VisitorException {
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTIfThenQuery node, final Object data) throws VisitorException {
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTIfClause node, final Object data) throws VisitorException {
		// IF, then the condition children with no separator.
		mWriter.print("IF ");
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTThenClause node, final Object data) throws VisitorException {
		mWriter.print("THEN ");
		// THEN content is braced unless its parent is a query container, which is the same rule
		// ASTSelectQuery uses.
		final boolean needsBlock = !(node.jjtGetParent() instanceof ASTQueryContainer);
		if (needsBlock) {
			mWriter.beginBlock(BLOCK);
		}
		final Object o = visitChildren(node, data, false);
		if (needsBlock) {
			mWriter.endBlock();
		}
		return o;
	}

	@Override
	public Object visit(final ASTUnprefixedFunctionName node, final Object data) throws VisitorException {
		// The function name prints raw, with no brackets or prefix.
		mWriter.print(node.getFunctionName());
		return visitChildren(node, data, false);
	}

	@Override
	public Object visit(final ASTFunctionDefinition node, final Object data) throws VisitorException {
		// FUNCTION, the name from child 0, then the body statements from child 1 onward joined by
		// ";" inside a BLOCK, ending with a newline.
		mWriter.print("FUNCTION ");
		node.jjtGetChild(0).jjtAccept(this, data);
		mWriter.print(" ");
		mWriter.beginBlock(BLOCK);
		final Object o = visitChildren(node, data, 1, ";", true);
		mWriter.endBlock();
		return o;
	}

	@Override
	public Object visit(final ASTHint node, final Object data) throws VisitorException {
		mWriter.append(' ');
		mWriter.append("#pragma ");
		mWriter.append(node.getKey());
		mWriter.append(' ');
		mWriter.append(node.getValue()).println();
		return super.visit(node, data);
	}
}
